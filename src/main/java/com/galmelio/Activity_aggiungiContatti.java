/*
 * Lets the user search for users by name on the server and open the public profile of one of the
 * results. onCreate builds the list and its adapter around listRows, and onCreateOptionsMenu wires
 * the search view and opens it at once. Submitting a query sends a SEARCH_USER request through
 * ServerRequest, which is handed listRows, the adapter, the progress bar and a fade-out animation.
 * Clearing the text or collapsing the search view copies temporaryListRows back into listRows.
 * Tapping a row passes that row's fields to Activity_profilo_pubblico.
 */
package com.galmelio;

import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.galmelio.Adapters.ListAdapter_contatto;
import com.galmelio.AppManagement.DataStructures;
import com.galmelio.AppManagement.ExternalStorageManagement;
import com.galmelio.AppManagement.ServerRequest;
import com.galmelio.AppManagement.UserConstants;

import java.util.ArrayList;
import java.util.TreeMap;

public class Activity_aggiungiContatti extends Activity{
	/**
	 * Rows the adapter displays. The adapter holds this same instance, so the code changes it in
	 * place (clear, add, addAll) and then calls notifyDataSetChanged, rather than assigning a new
	 * list.
	 */
	private ArrayList<TreeMap<String, String>> listRows=null;
	/**
	 * Rows that restoreListViewData copies back into listRows when the search is cleared or
	 * collapsed.
	 */
	private ArrayList<TreeMap<String, String>> temporaryListRows=null;
	private TreeMap<String, Bitmap> BitmapList=null;
	private ListAdapter_contatto adapter;
	private AsyncTask<String, Void, String> richiestaServer;
	/**
	 * Set at construction to the activity itself, so the anonymous listeners below can reach it
	 * without qualifying this.
	 */
	private Context context=this;
	private Animation fadeOutAnimation;
	private ProgressBar pb;
	private AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int positionSelected,
				long id) {
			// richiedo il profilo pubblico dell'utente
			Intent i = new Intent(Activity_aggiungiContatti.this, Activity_profilo_pubblico.class);
			// The nine values go in a fixed order, and since the list has no keys, their position
			// is the only thing that identifies each one.
			ArrayList<String> info_utente=new ArrayList<String>(10);
			// positionSelected indexes listRows, the list the adapter shows, so it picks the row
			// that was tapped.
			TreeMap<String,String> t = listRows.get(positionSelected);
			info_utente.add(t.get("idUtente"));
			info_utente.add(t.get("permessiUtente"));
			info_utente.add(t.get("attivo"));
			info_utente.add(t.get("nomeUtente"));
			info_utente.add(t.get("specializzazione"));
			info_utente.add(t.get("eta"));
			info_utente.add(t.get("citta"));
			info_utente.add(t.get("nazionalita"));
			info_utente.add(t.get("immagineProfilo"));
			i.putStringArrayListExtra("infoUtente", info_utente);
			startActivity(i);
			
		}

	};
	private SearchView.OnQueryTextListener searchQueryTextListener=new SearchView.OnQueryTextListener(){

		@Override
		public boolean onQueryTextChange(String newText) {
			// Only an emptied query restores the list. Typing does not filter; a search runs only
			// on submit.
			if(newText.length()==0){
				//ripristino i dati nella lista
				restoreListViewData();
			}

			// Returning false leaves the SearchView's default behaviour in place.
			return false;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			updateListViewFromServer(query);

			// Returning false lets the SearchView also run its default submit action, which can
			// launch the searchable intent set up in onCreateOptionsMenu.
			return false;
		}

	};

	MenuItem.OnActionExpandListener ActionExpandListener = new MenuItem.OnActionExpandListener(){

		@Override
		public boolean onMenuItemActionCollapse(MenuItem item) {
			//ripristino i dati nella lista
			restoreListViewData();
			// Returning true lets the collapse go ahead after the list has been restored.
			return true;
		}

		@Override
		public boolean onMenuItemActionExpand(MenuItem item) {
			return true;
		}

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aggiungi_contatti);
		final ListView lista_chat=(ListView)findViewById(R.id.lista_chat);
		listRows=new ArrayList<TreeMap<String, String>>(10);
		temporaryListRows=new ArrayList<TreeMap<String, String>>(10);
		BitmapList=new TreeMap<String, Bitmap>();
		pb = (ProgressBar)findViewById(R.id.progressBar_main);
		//inizializzo le animazioni
		fadeOutAnimation = AnimationUtils.loadAnimation(context,android.R.anim.fade_out);

		ExternalStorageManagement.initialize();

		//setto l'action bar
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.actionbar_title_aggiungi_contatti));
		actionBar.setLogo(R.drawable.ic_launcher);
		actionBar.setHomeButtonEnabled(true);

		// The adapter gets the shared bitmap cache from DataStructures, not this activity's own
		// BitmapList.
		adapter = new ListAdapter_contatto(listRows,DataStructures.BitmapList,this);
		lista_chat.setAdapter(adapter);
		lista_chat.setOnItemClickListener(onItemClickListener);
		// Asks for the menu to be rebuilt, which runs onCreateOptionsMenu and so sets up the
		// search view.
		invalidateOptionsMenu();
	}

	
	private void updateListViewContent(String query){
		if(listRows!=null){
			listRows.clear();
			for(TreeMap<String,String> t : temporaryListRows){
				// Case-insensitive substring match on the name, for example query "ros" keeps a
				// row named "Rossi".
				if(t.get("nomeUtente").toLowerCase().contains(query.toLowerCase()))
					listRows.add(t);
			}
			adapter.notifyDataSetChanged();
		}
	}
	private void updateListViewFromServer(String query) {
		if(listRows!=null){
			listRows.clear();
			// The bar is shown here and passed to the request with the fade-out animation.
			pb.setVisibility(View.VISIBLE);
			pb.startAnimation(AnimationUtils.loadAnimation(context,android.R.anim.fade_in));
			// Each entry is a name/value pair sent as a request parameter.
			ArrayList<String[]> list=new ArrayList<String[]>(10);
			list.add(new String[]{"request","SEARCH_USER"});
			list.add(new String[]{"id_utente",UserConstants.id_utente});
			list.add(new String[]{"search",query});
			ServerRequest serverRequest=new ServerRequest(this, list);
			serverRequest.setListRows(listRows);
			serverRequest.setTemporaryListRows(null);
			serverRequest.setAdapter(adapter, "contatto");
			serverRequest.setTypeOfConnection("leggiContatto");
			serverRequest.setAnimation(fadeOutAnimation);
			serverRequest.setProgressBar(pb);
			serverRequest.execute();
		}
	}
	/**
	 * Clears before adding, so listRows ends up as an exact copy of temporaryListRows, not an
	 * append.
	 */
	private void restoreListViewData() {
		listRows.clear();
		listRows.addAll(temporaryListRows);
		adapter.notifyDataSetChanged();
		// Only a hint to the runtime; nothing depends on a collection actually happening.
		System.gc();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_aggiungi_contatti, menu);
		//quando creo gli elementi nell'action bar creo anche la searchbar
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		//prendo l'oggetto searchview
		SearchView searchView =(SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setOnQueryTextListener(searchQueryTextListener);
		searchView.setQueryHint(getResources().getString(R.string.query_hint));

		//ora setto il comportamento dell'item search al principio dell'app
		MenuItem item=menu.findItem(R.id.action_search);
		// The listener is attached before expandActionView, so a later collapse is reported and
		// restores the list.
		item.setOnActionExpandListener(ActionExpandListener);
		//il menu si apre in automatico per l'utente
		item.expandActionView();

		//cambio l'icona di menu search
		int searchImgId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
		ImageView v = (ImageView) searchView.findViewById(searchImgId);
		v.setImageResource(R.drawable.ic_action_search);
		//get the internal EditText widget of the search view
		int id = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
		View searchPlate = searchView.findViewById(id);
		// The plate and its text view are looked up by name and may be absent, so each lookup is
		// checked before it is used.
		if (searchPlate!=null)
		{
			int searchTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
			TextView searchText = (TextView) searchPlate.findViewById(searchTextId);
			if (searchText!=null)
			{
				searchText.setTextColor(Color.WHITE);
				searchText.setHintTextColor(Color.WHITE);
			}
		}
		// Returning true is what makes the inflated menu, and the search view with it, appear.
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id){

		case android.R.id.home:
			// l'icona dell'app nell'action bar chiude l'activity
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onBackPressed(){
		super.onBackPressed();

	}

	@Override
	public void onResume(){
		super.onResume();
	}
}
