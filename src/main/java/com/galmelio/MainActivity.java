/*
 * Home screen that lists the user's latest chats, fetched through ServerRequest into two row
 * lists, and hosts search, the options menu and a rotating banner. onCreate builds the list and
 * sends the first GET_LAST_CHAT request for rows 0 to last_to. It also sends a count request whose
 * callback puts the unread total into the le_tue_chat menu title. Searching replaces the shown
 * rows with server results, and restoreListViewData copies the saved rows back. A Handler
 * alternates showBanner and hideBanner every five seconds until onDestroy removes both callbacks.
 */
package com.galmelio;

import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmelio.Adapters.ListAdapter;
import com.galmelio.AppManagement.BannerManager;
import com.galmelio.AppManagement.DataStructures;
import com.galmelio.AppManagement.ExternalStorageManagement;
import com.galmelio.AppManagement.ResponseFromServer;
import com.galmelio.AppManagement.SQLiteHandler;
import com.galmelio.AppManagement.ServerRequest;
import com.galmelio.AppManagement.SimpleServerRequest;
import com.galmelio.AppManagement.ThumbnailCreator;
import com.galmelio.AppManagement.UserConstants;
import com.galmelio.AppManagement.Utils;

import java.util.ArrayList;
import java.util.TreeMap;

public class MainActivity extends Activity implements PopupMenu.OnMenuItemClickListener {
	
	/**
	 * Set true by onCreate, onResume and onPause and false only in onDestroy, so it reads true
	 * from creation until destruction of this activity.
	 */
	static public boolean isMainActivityStarted = false;
	/** Numero totale dei messaggi non letti*/
	public static int numMessaggiTotali=0;
	
	private SimpleServerRequest request_num_messaggi;
	/**
	 * Checked by onResume: when set, the chat list is reloaded once and the flag is cleared; it is
	 * static and protected, so other classes in the package can set it before this activity
	 * resumes.
	 */
	protected static boolean REFRESH;	
	private SQLiteHandler db;
	/**
	 * Rows the adapter shows, each a map from field names such as titolo and idChat to string
	 * values; search and restore change its contents in place, so the adapter keeps working on the
	 * same list object.
	 */
	private ArrayList<TreeMap<String, String>> listRows=null;
	/**
	 * Second list handed to the chat-loading requests; restoreListViewData copies it back into
	 * listRows when the search text is cleared or the search view closes.
	 */
	private ArrayList<TreeMap<String, String>> temporaryListRows=null;
	protected Context context=this;
	
	
    private ListAdapter adapter;
    private Animation fadeOutAnimation;
    private ProgressBar pb;
    private TextView nessuna_chat;
    private Menu menu;

	protected int maxCount=8;
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	protected boolean playServiceIsOk=false;
	/**
	 * Upper bound of the GET_LAST_CHAT range, which every request here starts from 0; it begins at
	 * 6 and grows by 6 on each footer tap.
	 */
	protected int last_to=6;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_main);
		// Inizializza la classe per l'accesso alla memoria esterna
		 ExternalStorageManagement.initialize();
		 
		 // Writes the defaults declared in the settings XML into the shared preferences; with
		 // readAgain false this happens only the first time, so values the user changed are kept.
		 PreferenceManager.setDefaultValues(this, R.xml.settings,false);

		// controlla se la classe si sta avviando per la prima volta 
		// e nel caso apri un dialog che avvisa l'utente
		try{
			// If the intent carries no extras, getExtras returns null and this call throws; the
			// catch below logs it and onCreate continues. The dialog appears only when
			// first_access is present.
			String def=getIntent().getExtras().getString("first_access");
			if(def != null){
				
				// Users whose permessi equal student in any letter case get the student notice;
				// every other role gets the medical-doctor notice.
				if(UserConstants.permessi.equalsIgnoreCase("student")){
    				Utils.showDialog(context, getResources().getString(R.string.avviso),getResources().getString(R.string.avviso_student));
				}
    			else{
    				Utils.showDialog(context, getResources().getString(R.string.avviso),getResources().getString(R.string.avviso_medical_doctor));
    			}
		    	
			}
		}
		catch(Exception e){Log.d("Doctor chat debug", "Non ci sono extras in MainActivity");}

		 
		 isMainActivityStarted=true;
		 db=new SQLiteHandler(context);
		 db.initialize();
		 
		 new BannerManager(context);

			nessuna_chat = (TextView) findViewById(R.id.textview_nessuna_chat);
			
			final ListView lista_chat = (ListView) findViewById(R.id.lista_chat);
			
			pb=(ProgressBar)findViewById(R.id.progressBar_main);
			
			fadeOutAnimation=AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			listRows = new ArrayList<TreeMap<String, String>>(10);
			temporaryListRows=new ArrayList<TreeMap<String, String>>(10);
			
	        ActionBar actionBar = getActionBar();
	        actionBar.setTitle(getResources().getString(R.string.actionbar_title_home));
	        actionBar.setLogo(R.drawable.ic_launcher );


			
			// Sets a new adapter to provide the data for the ListView
			adapter = new ListAdapter(listRows, DataStructures.BitmapList,context);		

			  // Must add the footer before setting the adapter
			lista_chat.addFooterView(LayoutInflater.from(this).inflate(R.layout.footer, null));

			// imposta il listener della lista alla classe mainActivity
			lista_chat.setOnItemClickListener(chatListener);

			lista_chat.setAdapter(adapter);
			
			lista_chat.setOnScrollListener(scrollListener);

			// costruisci la richiesta e mandala al server per ricevere la lista di chat
			ArrayList<String[]> list=new ArrayList<String[]>(10);
			// Asks for chats 0 to last_to, so 0 to 6 on first load; the setters hand the request
			// the two row lists, adapter, empty-chat label, fade-out animation and progress bar it
			// works on.
			list.add(new String[] {"request" ,"GET_LAST_CHAT"});
			list.add(new String[] {"from" ,"0"});
			list.add(new String[] {"to" ,""+last_to});
			ServerRequest serverRequest=new ServerRequest(this, list);
			serverRequest.setListRows(listRows);
			serverRequest.setTemporaryListRows(temporaryListRows);
			serverRequest.setNessunaChat(nessuna_chat);
			serverRequest.setAdapter(adapter, "chat");
			serverRequest.setTypeOfConnection("leggiChat");
			serverRequest.setAnimation(fadeOutAnimation);
			serverRequest.setProgressBar(pb);
			serverRequest.execute();
			
			ArrayList<String[]> parameters=new ArrayList<String[]>(4); 
			parameters.add(new String[]{"request","GET_NEW_MESSAGES_COUNT"});
			parameters.add(new String[]{"id_utente",UserConstants.id_utente});
			
			// The count may come back before or after the menu exists: setOptionTitle returns
			// early while menu is null, so onCreateOptionsMenu repeats the update once this
			// request has finished. With 3 unread messages the title becomes the le_tue_chat
			// string followed by (3).
			request_num_messaggi=new SimpleServerRequest(context, parameters, new ResponseFromServer() {
				
				@Override
				public void ReceivedResponseFromServer(Object response) {
					String JSONString =(String)response;
					Log.d("Doctor chat debug", "Risposta: "+response);
					Utils.updateNumMessaggiTotali(JSONString, db);
					if(numMessaggiTotali>0){
						setOptionTitle(R.id.le_tue_chat, getResources().getString(R.string.le_tue_chat)+" ("+numMessaggiTotali+")");
					}
				}
			});
			request_num_messaggi.execute();
		
		// Istanzia il banner
	    final Animation showAnimation = AnimationUtils.loadAnimation( context, R.anim.bottom_to_top);
	    final Animation hideAnimation = AnimationUtils.loadAnimation( context, R.anim.top_to_bottom);
	    final ImageView banner=(ImageView) findViewById(R.id.banner);
	    // Starts hidden; the first showBanner run makes it visible 5 seconds after onCreate.
	    banner.setVisibility(View.INVISIBLE);
	    h=new Handler();
	    
	    // Runnable utilizzati per la gestione del banner pubblicitario
		banner.setOnClickListener(new bannerClick());
		showBanner = new Runnable() {

        public void run() {
        	// Decodes the banner image only once and caches it in the shared
        	// DataStructures.BitmapList under bannerName, scaled with 300 and 45 dp in pixels as
        	// the target size.
        	if(!DataStructures.BitmapList.containsKey(BannerManager.bannerName)){
    			DataStructures.BitmapList.put(BannerManager.bannerName, ThumbnailCreator.createScaledBitmapMantainingAspectRatio(
    					context,
    					ExternalStorageManagement.GALMELIO_IMAGE_PATH+BannerManager.bannerName,
    					300, Utils.getPixelFromDp(45,context)));
        	} 
        	banner.setImageBitmap(DataStructures.BitmapList.get(BannerManager.bannerName));
        	banner.setVisibility(View.VISIBLE);
        	banner.startAnimation(showAnimation);
            // Hides the banner 5 seconds after it appears; hideBanner in turn reposts showBanner 5
            // seconds later, giving a 10-second cycle.
            h.postDelayed(hideBanner, 5000);
           

        }
    };
    
    hideBanner = new Runnable() {

        public void run() {
        	// When bannerName is nessuno nothing is cleared or reposted, so the cycle ends here
        	// and the last image stays on screen.
        	if(!BannerManager.bannerName.equals("nessuno")){
        		banner.setImageDrawable(null);
                banner.startAnimation(hideAnimation);
                h.postDelayed(showBanner, 5000);
        	}
        }};
        // onDestroy removes both runnables, so the loop started here stops with the activity.
        h.postDelayed(showBanner, 5000);
        Log.d("Memory usage:",String.valueOf(Utils.getUsedMemorySize()));
	}

	
	
	/**
	 * @param text  testo da cercare nei titoli delle chat
     * aggiorna la lista della home con una lista che e' un sottoinsieme delle chat presenti.
    * 
     */
	private void updateListViewContent(String text){
		// Keeps the rows of temporaryListRows whose titolo contains text, ignoring case; an empty
		// text keeps every row. Example: text ca keeps a row titled Caso clinico.
		if(listRows!=null){
			listRows.clear();
			for(TreeMap<String, String> t : temporaryListRows){
				if(t.get("titolo").toLowerCase().contains(text.toLowerCase()))
					listRows.add(t);
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Aggiorna la lista della home effettuando una richiesta al server con argomento di ricerca dato da text
	 * @param text  testo da cercare
	 */
	private void updateListViewFromServer(String text){
		// Clears the shown rows at once so only search results appear, and passes null as the
		// temporary list, so the search request gets no reference to the rows restoreListViewData
		// copies back.
		if(listRows!=null){
			listRows.clear();
			
			pb.setVisibility(View.VISIBLE);
			pb.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));

			ArrayList<String[]> list=new ArrayList<String[]>(10);
			list.add(new String[] {"request" ,"SEARCH_CHAT"});
			list.add(new String[] {"search" ,text });
			ServerRequest serverRequest=new ServerRequest(this, list);
			serverRequest.setListRows(listRows);
			serverRequest.setTemporaryListRows(null);
			serverRequest.setAdapter(adapter, "chat");
			serverRequest.setTypeOfConnection("leggiChat");
			serverRequest.setAnimation(fadeOutAnimation);
			serverRequest.setProgressBar(pb);
			serverRequest.execute();

		}
	}
	
	private void restoreListViewData(){
		// Refills the same listRows object the adapter holds, so notifyDataSetChanged is enough to
		// redraw; System.gc only asks the VM to collect.
		listRows.clear();
		listRows.addAll(temporaryListRows);
		adapter.notifyDataSetChanged();
		System.gc();
	}
	
	private void setOptionTitle(int id, String title)
	{
	    // Before onCreateOptionsMenu there is no menu yet: onCreateOptionsMenu sets the title then.
	    if(menu==null)
	    	return;
	    MenuItem item = menu.findItem(id);
	    item.setTitle(title);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Stored so setOptionTitle, called later from the unread-count callback, can reach the
		// menu.
		this.menu=menu;
		// Covers the case where the count arrived before the menu existed and setOptionTitle
		// skipped it.
		if(numMessaggiTotali>0 && request_num_messaggi.getStatus()==AsyncTask.Status.FINISHED)
			setOptionTitle(R.id.le_tue_chat, getResources().getString(R.string.le_tue_chat)+" ("+numMessaggiTotali+")");
		// Associate searchable configuration with the SearchView
	    SearchManager searchManager =
	           (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	    SearchView searchView =
	            (SearchView) menu.findItem(R.id.action_search).getActionView();
	    searchView.setSearchableInfo(
	            searchManager.getSearchableInfo(getComponentName()));
	    searchView.setOnQueryTextListener(searchQueryTextListener);

	    MenuItem item= menu.findItem(R.id.action_search);
	    item.setOnActionExpandListener(ActionExpandListener);
	    
	    // modifica l'icona della lente d'ingrandimento
        int magId = getResources().getIdentifier("android:id/search_mag_icon", null, null); 
        // The SearchView's inner icon and text views have no ids in the public R class, so their
        // ids are looked up by name at run time.
        ImageView magImage = (ImageView) searchView.findViewById(magId); 
        magImage.setImageResource(R.drawable.ic_action_search);

	    
	    // modifica il colore del testo del searchbar
	    int id = searchView.getContext()
	            .getResources()
	              .getIdentifier("android:id/search_plate", null, null);
	    View searchPlate = searchView.findViewById(id);
	    // The text and hint turn white only when both the search plate and its text view are
	    // found.
	    if (searchPlate!=null) {
	      int searchTextId = searchPlate.getContext().getResources()
	          .getIdentifier("android:id/search_src_text", null, null);
	      TextView searchText = (TextView) searchPlate.findViewById(searchTextId);
	      if (searchText!=null) {
	        searchText.setTextColor(Color.WHITE);
	        searchText.setHintTextColor(Color.WHITE);
	      }
	    }
	    return true;
	}

	

	/**
	 * Submitting a query searches on the server; clearing the text to empty restores the saved
	 * rows. Returning false leaves the SearchView's own handling in place.
	 */
	private SearchView.OnQueryTextListener searchQueryTextListener = new SearchView.OnQueryTextListener() {
		
		@Override
		public boolean onQueryTextSubmit(String query) {
			
    		updateListViewFromServer(query);
			return false;
		}
		
		@Override
		public boolean onQueryTextChange(String newText) {
			if(newText.length()==0)
				restoreListViewData();
			return false;
		}
		
	};
	
	MenuItem.OnActionExpandListener ActionExpandListener
	 = new MenuItem.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
        	return true;  // Return true to expand action view
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
        	// Closing the search view puts the saved rows back whatever was searched.
        	restoreListViewData();
        	
            return true;  // Return true to collapse action view
            }
    };

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Each menu entry opens its own activity; all entries but the add-contact one then reach
		// the superclass call, whose result is returned.
		Intent i;
		switch (id) {
		    case R.id.le_tue_chat:
		    	i = new Intent(this, Activity_tue_chat.class);
		        startActivity(i);
		        break;
			case R.id.i_tuoi_contatti :
		    	i = new Intent(this, Activity_contatti.class);
				startActivity(i);
				break;
			case R.id.profilo :
				i=new Intent(this, Activity_profilo_privato.class);
				startActivity(i);
				break;
			case R.id.impostazioni :
				i=new Intent(this, SettingsActivity.class);
				startActivity(i);
				break;

			case R.id.nuovo_caso :
				startActivity(new Intent(this, Activity_crea_caso.class));
				break;
			case R.id.nuovo_gruppo :
				startActivity(new Intent(this, Activity_crea_gruppo.class));
				break;
			case R.id.action_aggiungi_contatto :
				Intent intent = new Intent(this, Activity_aggiungiContatti.class);
				startActivity(intent);
				// Returns true directly, so the superclass never sees this item.
				return true;

			default :
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Clicks on the popup reach onMenuItemClick because this activity is set as its listener.
	 */
	public void showPopupMenu(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		popup.setOnMenuItemClickListener(this);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.search_results, popup.getMenu());
		popup.show();
	}


	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean result=true;
		
		switch (item.getItemId()) {
	    case R.id.chat_pubblica:
	        Toast.makeText(this, "Chat pubblica", Toast.LENGTH_LONG).show();
	        break;

	    case R.id.chat_privata:
	    	
	        Toast.makeText(this, "Chat privata", Toast.LENGTH_LONG).show();
	        break;
	    default:
	    	// Unknown ids return false so the click is not treated as handled.
	    	result=false;
		}
		
		return result;
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Do some landscape stuff
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Do some portrait stuff
		}
		super.onConfigurationChanged(newConfig);
	}
	private AdapterView.OnItemClickListener chatListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, final View view,int position, long id) {
			
			
				// il footer carica altre chat
				if(position == listRows.size()){
					// The footer sits after the last row, so its position equals listRows.size():
					// with 6 rows, rows are 0 to 5 and the footer is 6. The log shows last_to
					// before the increment, such as 6 to 12, while the request asks for 0 to 12.
					Log.d("Doctor chat debug", "Carico altre chat da "+String.valueOf(last_to)+" a "+String.valueOf(last_to+6));
					ArrayList<String[]> list=new ArrayList<String[]>(10);
					list.add(new String[] {"request" ,"GET_LAST_CHAT"});
					list.add(new String[] {"from" ,"0"});
					// last_to grows by 6 before it is read, so successive taps request 0 to 12,
					// then 0 to 18; unlike the other loads, no empty-chat label is set here.
					list.add(new String[] {"to" ,""+ (last_to+=6)});
					ServerRequest serverRequest=new ServerRequest(context, list);
					serverRequest.setListRows(listRows);
					serverRequest.setTemporaryListRows(temporaryListRows);
					serverRequest.setAdapter(adapter, "chat");
					serverRequest.setTypeOfConnection("leggiChat");
					serverRequest.setAnimation(fadeOutAnimation);
					serverRequest.setProgressBar(pb);
					serverRequest.execute();
				}
	            // Row taps open Activity_chat with the row's fields as extras and parent set to
	            // home.
	            if (position < listRows.size()) {
	            	// Dammi la prossima chat direttamente dalla data structure che contiene i dati
	            	TreeMap<String, String> tm=listRows.get(position);
	    			Intent i=new Intent(MainActivity.this, Activity_chat.class);
	    			i.putExtra("idChat", tm.get("idChat"));
	    			i.putExtra("nomeChat", tm.get("titolo"));
	    			i.putExtra("immaginePubblica", tm.get("immaginePubblica"));
	    			i.putExtra("tipoChat",  tm.get("tipoChat"));
	    			i.putExtra("amministratore",  tm.get("amministratore"));
	    			i.putExtra("tipoChat2",  tm.get("tipoChat2"));
	    			i.putExtra("quesito",  tm.get("quesito"));
	    			i.putExtra("parent",  "home");
	    			startActivity(i);
					
	            }
		}
	};
	
	private AbsListView.OnScrollListener scrollListener=new AbsListView.OnScrollListener() {
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	};


	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume(){
		super.onResume();
		isMainActivityStarted=true;
		Utils.cleanUp();
		
		// Reloads the same 0 to last_to range, so rows added through the footer stay loaded, then
		// clears REFRESH so the reload runs once per setting.
		if(REFRESH){
			ArrayList<String[]> list=new ArrayList<String[]>(10);
			list.add(new String[] {"request" ,"GET_LAST_CHAT"});
			list.add(new String[] {"from" ,"0"});
			list.add(new String[] {"to" ,""+ last_to});
			ServerRequest serverRequest=new ServerRequest(this, list);
			serverRequest.setListRows(listRows);
			serverRequest.setTemporaryListRows(temporaryListRows);
			serverRequest.setNessunaChat(nessuna_chat);
			serverRequest.setAdapter(adapter, "chat");
			serverRequest.setTypeOfConnection("leggiChat");
			serverRequest.setAnimation(fadeOutAnimation);
			serverRequest.setProgressBar(pb);
			serverRequest.execute();
			REFRESH=false;
		}
		
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isMainActivityStarted=true;
		Utils.cleanUp();
	}

	@Override
	protected void onDestroy() {
		// Both callbacks are removed because each runnable keeps reposting the other on h.
		isMainActivityStarted=false;	
		h.removeCallbacks(showBanner);
		h.removeCallbacks(hideBanner);
		System.gc();
		super.onDestroy();
	}

	/**
	 * Assigned in onCreate, where each runnable posts the other on h.
	 */
	private Runnable showBanner, hideBanner;
	private Handler h;

	
	private class bannerClick implements View.OnClickListener
		{
		@Override
		public void onClick(View v) {
			// Opens bannerLink with ACTION_VIEW, so whatever app handles that URI shows it.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BannerManager.bannerLink)));
		}
	}
	
}
