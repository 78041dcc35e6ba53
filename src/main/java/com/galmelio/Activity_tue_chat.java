package com.galmelio;

import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import com.galmelio.Adapters.ListAdapter;
import com.galmelio.AppManagement.BlueDialogV2;
import com.galmelio.AppManagement.DataStructures;
import com.galmelio.AppManagement.ExternalStorageManagement;
import com.galmelio.AppManagement.JSONParserManager;
import com.galmelio.AppManagement.ResponseFromServer;
import com.galmelio.AppManagement.ServerRequest;
import com.galmelio.AppManagement.SimpleServerRequest;
import com.galmelio.AppManagement.UserConstants;
import com.galmelio.AppManagement.Utils;
import com.galmelio.AppManagement.onSendingRequestListener;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Lists the user's chats. listRows is what the ListView shows and is narrowed by searches.
 * temporaryListRows keeps the full set that searches filter from and that restores the list
 * afterwards.
 */
public class Activity_tue_chat extends Activity implements PopupMenu.OnMenuItemClickListener{
	
	private ListAdapter adapter;
	
	//Questo array può cambiare e modificarsi in caso di utilizzo del searchview
	private ArrayList< TreeMap<String,String> > listRows = null;
	
	//Questo array invece serve a fare una copia temporanea 1:1 di listRows perchè quando viene modificato adapter.notifyDataSetChanged()
	//cambia anche questo array: questo viene fatto perchè se si effettua una nuova ricerca, questo diventa la lista principale da cui fare la ricerca
	private ArrayList< TreeMap<String,String> > temporaryListRows = null;
	
	//Contesto
	protected Context context = this;
	
	//Dialog di conferma per leaver una chat
	protected BlueDialogV2 bd;
	
	//Variabili per leaver una chat
	protected String deletingIdChat = "0";
	/**
	 * Index into listRows as shown at long-click time, so during a search it points into the
	 * filtered list, not the full one.
	 */
	protected int deletingPosition;
	
	//Listener per alert dialog e toast
	protected View.OnClickListener continuaListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			//Rimuovo chat
			ArrayList<String[]> list = new ArrayList<String[]>(10);
			list.add(new String[]{"request","REMOVE_CHAT"});
			list.add(new String[]{"id_utente",UserConstants.id_utente});
			list.add(new String[]{"id_chat",deletingIdChat});
			
			ServerRequest serverRequest = new ServerRequest(context, list);
			serverRequest.setGenericRequest();
			serverRequest.setAnimation(bd.getAnimation());
			serverRequest.setProgressBar(bd.getProgressBar());
			serverRequest.setDialog(bd);
			serverRequest.setToastText("Sei stato rimosso dalla chat");
			serverRequest.execute();
			
			// Remove by position from the shown list first, then drop the same map from the full
			// copy. TreeMap equality compares entries, so the first map in temporaryListRows with
			// identical entries is removed. Both lists change as soon as the request is started,
			// not when its reply arrives.
			TreeMap<String,String> removedChat = listRows.remove(deletingPosition);
			temporaryListRows.remove(removedChat);
			adapter.notifyDataSetChanged();
			
		}
		
	};
	protected View.OnClickListener dismissListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			bd.dismiss();
		}
	};
	
	//Search listener search_pubblica
	private SearchView.OnQueryTextListener searchQueryTextListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextSubmit(String query) {
			
			// Matching is case-insensitive: the query is lowercased here and again inside
			// updateListViewContent.
			updateListViewContent(query.toLowerCase());
			// Returning false lets the SearchView also run its default submit action.
			return false;
			
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			
			//Questo è l'evento che si scatena quando si cambia query
			//Quando la query è vuota, devo rimostrare la lista principale.
			if(newText.length() == 0)
			{
				// Typing does not filter; only submit does. Clearing the field brings back the
				// full list.
				restoreListViewData();
				
			}
			
			return false;
		}
		
	};
	
	//Per capire quando è stata chiusa la searchview
	MenuItem.OnActionExpandListener ActionExpandListener= new MenuItem.OnActionExpandListener() {
		
		@Override
		public boolean onMenuItemActionExpand(MenuItem item) {
			return true;
		}
		
		@Override
		public boolean onMenuItemActionCollapse(MenuItem item) {
			// Closing the search view always restores the full list; returning true lets the
			// collapse go ahead.
			restoreListViewData();
			return true;
		}
	};
	
	//Listener short click sulla listview
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			
			//Apro Activity_chat
			TreeMap<String,String> clickedChat = listRows.get(position); 
			Intent i = new Intent(Activity_tue_chat.this,Activity_chat.class);
			i.putExtra("idChat",clickedChat.get("idChat"));
			i.putExtra("immaginePubblica", clickedChat.get("immaginePubblica"));
			i.putExtra("tipoChat", clickedChat.get("tipoChat"));
			i.putExtra("tipoChat2", clickedChat.get("tipoChat2"));
			i.putExtra("amministratore", clickedChat.get("amministratore"));
			
			// Every row must carry tipoChat2, or this throws. Private chats are named after the
			// other user, the others after their titolo.
			if(clickedChat.get("tipoChat2").equalsIgnoreCase("privata"))
			{
				i.putExtra("nomeChat", clickedChat.get("nomeUtente"));
			}
			else
			{
				i.putExtra("nomeChat", clickedChat.get("titolo"));
			}
				
			startActivity(i);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tue_chat);
		ListView lista_chat = (ListView) findViewById(R.id.lista_chat);
		LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout_nessuna_chat_pubblica);
		
		//Inizializza
		listRows = new ArrayList< TreeMap<String,String> >(10);
		temporaryListRows = new ArrayList< TreeMap<String,String> >(10);
		
		final ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar_main);
		final Animation fadeOutAnimation = AnimationUtils.loadAnimation(Activity_tue_chat.this,android.R.anim.fade_out);
		
		//Inizializza
		ExternalStorageManagement.initialize();
		
		//Opzioni actionbar
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.actionbar_title_tue_chat));
		actionBar.setLogo(R.drawable.ic_launcher);
		actionBar.setHomeButtonEnabled(true);
		
		//Parametri per il conteggio dei messaggi non visualizzati
		final ArrayList<String[]> parameters = new ArrayList<String[]>(4);
		parameters.add(new String[] {"request","GET_NEW_MESSAGES_COUNT"});
		parameters.add(new String[] {"id_utente",UserConstants.id_utente});
		
		// listRows is handed to the adapter and afterwards only cleared and refilled, never
		// reassigned. Each change to it is followed by notifyDataSetChanged.
		adapter = new ListAdapter(listRows,DataStructures.BitmapList,Activity_tue_chat.this);
		lista_chat.setAdapter(adapter);
		lista_chat.setOnItemClickListener(onItemClickListener);
		
		//Listener hold
		lista_chat.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				
				//Imposto i listener (mostro il popip blu() e ottengo idchat
				bd = new BlueDialogV2(context,R.layout.popup_blu_standard);
				bd.setOkListener(continuaListener);
				bd.setDismissListener(dismissListener);
				bd.initialize(R.layout.popup_blu_standard);
				bd.setContentText("Vuoi eliminare la chat "+listRows.get(position).get("titolo")+" ?");
				bd.setPositiveButtonText("Elimina");
				bd.setNegativeButtonText("Annulla");
				bd.setCanceledOnTouchOutside(false);
				bd.setCancelable(false);
				bd.show();
				// The OK listener reads these two fields, so they must be set for every long click
				// before OK can be pressed.
				deletingIdChat = listRows.get(position).get("idChat");
				deletingPosition = position;
				Log.d("Doctor chat debug", "Elimino chat con nome="+listRows.get(position).get("titolo"));
				
				return true;
				
			}
		});
		
		//Recupero tutte la chat da fare visualizzare
		//Seconda richiesta: Get followed chat
		final ArrayList<String[]> list_chat = new ArrayList<String[]>(10);
		list_chat.add(new String[] {"id_utente",UserConstants.id_utente});
		list_chat.add(new String[] {"request","GET_FOLLOWED_CHAT"});
		
		//Prima richiesta: contatti; al termine parte la richiesta delle chat seguite
		final ArrayList<String[]> list_contacts = new ArrayList<String[]>(10);
		list_contacts.add(new String[] {"id_utente",UserConstants.id_utente});
		list_contacts.add(new String[] {"request","GET_CONTACTS"});
		
		Log.d("Doctor chat debug","Invio richiesta con idutente="+UserConstants.id_utente);
		
		//Chat: fine lettura JSon
		final SimpleServerRequest serverRequest_chat = new SimpleServerRequest(Activity_tue_chat.this,list_chat,new ResponseFromServer() {
			
			@Override
			public void ReceivedResponseFromServer(Object JsonString) {
				
				//Fine
				pb.startAnimation(fadeOutAnimation);
				pb.setVisibility(View.INVISIBLE);
				adapter.notifyDataSetChanged();
				
				Utils.checkNumMessaggi(context, listRows);
				
			}
		});
		
		//Leggo le chat dal JSON e inserisco i bitmap in una hashmap
		serverRequest_chat.setBeforeSendingRequestBlock(new onSendingRequestListener() {
			
			@Override
			public void onSendingRequest(Object... objects) {
				
				Log.d("Doctor chat debug", "Seconda richiesta = "+(String)objects[0]);
				// objects[0] is parsed as the chat JSON. The chats are appended after the contacts
				// kept by the first step.
				listRows.addAll(JSONParserManager.leggiChatJSON((String)objects[0]));
				// Copies everything now in listRows, contacts included, so after loading the full
				// copy equals the shown list.
				temporaryListRows.addAll(listRows);
				
				Utils.loadBitmaps(context, listRows);
				
			}
		});
		
		//Contatti
		final SimpleServerRequest serverRequest_contact = new SimpleServerRequest(Activity_tue_chat.this,list_contacts,new ResponseFromServer() {
			
			@Override
			public void ReceivedResponseFromServer(Object JsonString) {
				
					serverRequest_chat.execute();

			}
		});
		
		//Mostro la progress bar e filtro i contatti
		serverRequest_contact.setBeforeSendingRequestBlock(new onSendingRequestListener() {
			
			@Override
			public void onSendingRequest(Object... objects) {
				
					Log.d("Doctor chat debug","prima richiesta= "+(String)objects[0]);
					
					//Progress in modo che non possa cliccare
					pb.setVisibility(View.VISIBLE);
					
					//Pulisco la lista
					listRows.clear();
					// Both lists start empty on every load, so a reload does not duplicate rows.
					temporaryListRows.clear();

					//Trasferisco i contatti (id_chat != '' e numeroMessaggi>0) nella lista generale della listView
					ArrayList<TreeMap<String,String>> tmp_listRows = JSONParserManager.leggiContattiJSON((String)objects[0]);
					
					for(TreeMap<String,String> t : tmp_listRows)
					{
						// Keeps only contacts that have a non-empty idChat and a numeroMessaggi
						// other than "0". Both keys must be present.
						if(!t.get("idChat").equalsIgnoreCase("") && !t.get("numeroMessaggi").equalsIgnoreCase("0"))
							{listRows.add(t);}
					}

			}
		});
				
		// Starts the chain. invalidateOptionsMenu makes the system call onCreateOptionsMenu again,
		// which attaches the search listeners.
		serverRequest_contact.execute();
		invalidateOptionsMenu();
		
	}
	
	//Search
	private void updateListViewContent(String query){
		
		if(listRows!=null)
		{
			listRows.clear();
			
			//Per la ricerca, lavoro sulla copia
			for(TreeMap<String, String> t : temporaryListRows)
			{
				// Rows with titoloAccademico are matched on it, nome or cognome, and those three
				// keys must then be present. Other rows are matched on titolo only.
				if(t.get("titoloAccademico") != null)
				{
					if(t.get("titoloAccademico").toLowerCase().contains(query.toLowerCase()) ||
						t.get("nome").toLowerCase().contains(query.toLowerCase()) ||
						t.get("cognome").toLowerCase().contains(query.toLowerCase()))
					{
						listRows.add(t);
					}
				}
				else
				{
					if(t.get("titolo").toLowerCase().contains(query.toLowerCase()))
					{
						listRows.add(t);
					}
				}
					
			}
				
			
		}
		adapter.notifyDataSetChanged();
	}
	
	//Metodo per resettare i dati della listView
	private void restoreListViewData()
	{
		//Nelle varie ricerche, ho lavorato sulla listRows sostituendone il contenuto, ora la ripristino da temporaryListRows
		listRows.clear();
		// Clear before refilling, or the full set would be appended to the filtered rows.
		listRows.addAll(temporaryListRows);
		adapter.notifyDataSetChanged();
		System.gc();
	}
		
	//Seconda parte del search
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.menu_tue_chat, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setOnQueryTextListener(searchQueryTextListener);
		MenuItem item = menu.findItem(R.id.action_search);
		item.setOnActionExpandListener(ActionExpandListener);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		switch(id)
		{	
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void showPopupMenu(View v) {
	    PopupMenu popup = new PopupMenu(this, v);
	    popup.setOnMenuItemClickListener(this);
	    MenuInflater inflater = popup.getMenuInflater();
	    inflater.inflate(R.menu.search_results, popup.getMenu());
	    popup.show();
	}

	//popup menu listener
	@Override
	public boolean onMenuItemClick(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.chat_pubblica:
	        	Toast.makeText(this,"Chat pubblica",Toast.LENGTH_LONG).show();
	            return true;
	        case R.id.chat_privata:
	        	Toast.makeText(this,"Chat privata",Toast.LENGTH_LONG).show();
	            return true;
	        default:
	            return false;
	    }
	}
	
	@Override
	public void onBackPressed()
	{

			super.onBackPressed();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        if(adapter!=null)
        {
        	adapter.notifyDataSetChanged();
        }
    }
}
