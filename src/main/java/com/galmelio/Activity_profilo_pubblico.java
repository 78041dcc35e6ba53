/*
 * Shows another user's public profile from a string list passed in the launching Intent, then
 * loads that user's followed chats from the server and keeps only those whose "tipoChat2" is
 * "caso". onCreate fills the header views and wires the listeners, then sends a GET_FOLLOWED_CHAT
 * request. The request's callback parses the rows into listRows, decodes their images into the
 * shared DataStructures.BitmapList cache and refreshes the adapter. Tapping the photo opens a
 * BlueDialogV2 whose OK listener sends CREATE_SINGLE_CHAT, and releasing the add-contact button
 * sends ADD_CONTACT and shows a toast chosen by the reply. The dialog field bd is created only by
 * the photo click and is read by both dialog listeners.
 */
package com.galmelio;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galmelio.Adapters.ListAdapter;
import com.galmelio.AppManagement.BlueDialogV2;
import com.galmelio.AppManagement.DataStructures;
import com.galmelio.AppManagement.ExternalStorageManagement;
import com.galmelio.AppManagement.JSONParserManager;
import com.galmelio.AppManagement.ResponseFromServer;
import com.galmelio.AppManagement.ServerRequest;
import com.galmelio.AppManagement.SimpleServerRequest;
import com.galmelio.AppManagement.ThumbnailCreator;
import com.galmelio.AppManagement.UserConstants;
import com.galmelio.AppManagement.Utils;
import com.galmelio.AppManagement.onSendingRequestListener;

import java.util.ArrayList;
import java.util.TreeMap;

public class Activity_profilo_pubblico extends Activity implements PopupMenu.OnMenuItemClickListener {
	
	/**
	 * Rows shown in the list, each a map of chat fields such as "idChat" or "titolo". The same
	 * instance is given to the adapter, so it is cleared and refilled in place and never replaced.
	 */
	private ArrayList<TreeMap<String, String>> listRows = null;
	/**
	 * La mappa contiene i Bitmap associati a ogni immagine, utile in più occasioni per salvare memoria
	 */
	private TreeMap<String, Bitmap> BitmapList = null;
	private ListAdapter adapter;
	/**
	 * Kept so that the anonymous listeners below can pass the activity as a Context without
	 * qualifying this.
	 */
	private Context context = this;
	/**
	 * bd: finestra di attesa
	 */
	protected BlueDialogV2 bd;
	protected Activity activity = this;
	/**
	 * idUtente: id dell'utente di cui si vuole leggere le chat seguite
	 */
	private String idUtente;
	private String nomeUtente;
	/**
	 * Positional profile data from the Intent. The code reads index 0 as the user id, 3 as the
	 * name, 4 to 7 as specialization, age, city and nationality, and 8 as the photo file name.
	 */
	private ArrayList<String> userInfo;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profilo_pubblico);
		final ListView lista_chat = (ListView)findViewById(R.id.lista_chat_seguite);
		FrameLayout aggiungi_utente = (FrameLayout)findViewById(R.id.bottone_aggiungi_ai_contatti);
		ImageView foto_profilo = (ImageView)findViewById(R.id.foto_profilo);
		TextView nomeUtente1 = (TextView)findViewById(R.id.txt_profilo_nome_utente1);
		TextView nomeUtente2 = (TextView)findViewById(R.id.txt_profilo_nome_utente2);
		TextView specializzazione = (TextView)findViewById(R.id.txt_profilo_specializzazione);
		TextView eta = (TextView)findViewById(R.id.txt_profilo_eta);
		TextView citta = (TextView)findViewById(R.id.txt_profilo_citta);
		TextView nazionalita = (TextView)findViewById(R.id.txt_profilo_nazionalita);
		final ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar_main);
		final Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		String path;
		
		aggiungi_utente.setOnTouchListener(cambiaColoreBottone);
		
		//Leggo i dati sull'utente
		Bundle extras = getIntent().getExtras();
		// Precondition: the caller must put an "infoUtente" list with at least nine entries.
		// Otherwise the extras lookup or one of the get calls below throws.
		userInfo = extras.getStringArrayList("infoUtente");
		idUtente = userInfo.get(0);
		nomeUtente = userInfo.get(3);
		//Imposto i dati sull'utente
		nomeUtente1.setText(userInfo.get(3));
		nomeUtente2.setText(getResources().getString(R.string.chat_seguite_da) + userInfo.get(3));
		specializzazione.setText(userInfo.get(4));
		eta.setText(getResources().getString(R.string._eta) + userInfo.get(5));
		citta.setText(getResources().getString(R.string._citta) + userInfo.get(6));
		nazionalita.setText(userInfo.get(7));
		path = userInfo.get(8);
		// The photo is decoded at 120x120 only when Utils.isImage accepts the name; otherwise the
		// layout's own image stays.
		if(Utils.isImage(path))
			foto_profilo.setImageBitmap(ThumbnailCreator.decodeFile(this, ExternalStorageManagement.GALMELIO_IMAGE_PATH + path, 120, 120));
		
		//Tocco sulla foto: propongo una chat privata con l'utente
		foto_profilo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is built on every tap and replaces bd, so the dismiss and continue
				// listeners always act on the latest one.
				bd = new BlueDialogV2(context,R.layout.popup_blu_standard);
				bd.setOkListener(continuaClickListener);
				bd.setDismissListener(dismissListener);
				bd.initialize(R.layout.popup_blu_standard);
				bd.setContentText("Vuoi iniziare una chat privata con "+nomeUtente+" ?");
				bd.show();
			}
		});
		
		//Inizializzo le strutture dati
		listRows = new ArrayList<TreeMap<String, String>>(10);
		BitmapList = new TreeMap<String, Bitmap>();//Lista di bitmap
		
		//Inizializzo la gestione della memoria esterna
		ExternalStorageManagement.initialize();
		//Estraggo l'ActionBar corrente
		ActionBar actionBar = getActionBar();
		
		//Imposto la scritta dell'ActionBar e l'icona
		actionBar.setTitle(nomeUtente1.getText());
		actionBar.setLogo(R.drawable.ic_launcher);
		actionBar.setHomeButtonEnabled(true);
		
		//Creo l'Adapter per la lista delle chat
		adapter = new ListAdapter(listRows, DataStructures.BitmapList, this);
		lista_chat.setAdapter(adapter);
		lista_chat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		    {
		        // Creo l'intent che mi lancia l'activity della chat
		        TreeMap<String, String> clickedChat = listRows.get(position);
		        Intent i=new Intent(Activity_profilo_pubblico.this,Activity_chat.class);
		        //Metto i dati sulla chat cliccata nel bundle da trasferire all'Activity della chat
		        i.putExtra("idChat", clickedChat.get("idChat"));
		        i.putExtra("nomeChat", clickedChat.get("titolo"));
		        i.putExtra("immaginePubblica", clickedChat.get("immaginePubblica"));
		        i.putExtra("tipoChat", clickedChat.get("tipoChat"));
		        i.putExtra("amministratore", clickedChat.get("amministratore"));
		        i.putExtra("tipoChat2", clickedChat.get("tipoChat2"));
		        i.putExtra("quesito", clickedChat.get("quesito"));
		        i.putExtra("parent", "home");
		        startActivity(i);			        
		    }
		});
				
		//Creo la richiesta per il caricamento delle chat seguite da parte dell'utente
		ArrayList<String[]> list = new ArrayList<String[]>(10);
		// Request parameters are name/value pairs; "request" selects the server operation.
		list.add(new String[]{"id_utente", idUtente});
		list.add(new String[]{ "request", "GET_FOLLOWED_CHAT" });
		Log.d("Doctor chat debug", "Invio richiesta con idutente=" + idUtente);
		SimpleServerRequest s = new SimpleServerRequest(context, list, new ResponseFromServer() {
			
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void ReceivedResponseFromServer(Object response) 
			{
				// The progress bar shown before sending is faded out once any response arrives.
				pb.setAnimation(fadeOutAnimation);
				pb.setVisibility(ProgressBar.INVISIBLE);
				
				// Clearing first keeps a repeated response from appending duplicate rows.
				listRows.clear();
				listRows.addAll(JSONParserManager.leggiChatJSON((String)response));
				
				//Tengo nella lista solo i casi, di cui carico le immagini
				ArrayList<TreeMap<String, String>> chatDaRimuovere = new ArrayList<TreeMap<String,String>>();
				for(TreeMap<String, String> t : listRows)
				{
					// If a row has no "tipoChat2", get returns null and equalsIgnoreCase throws.
					// The exception is caught and printed, so such a row is kept and its images
					// are still loaded.
					try
					{
						if(!t.get("tipoChat2").equalsIgnoreCase("caso"))
						{
							chatDaRimuovere.add(t);//Se non si tratta di un caso la chat verrà rimossa
							continue;
						}
					}
					catch(Exception e){e.printStackTrace();}
					String filename = t.get("immaginePubblica");
					// Each file name is decoded once, because the shared cache is checked first.
					// Public chat images are scaled to fit 200x200 keeping aspect ratio; message
					// and profile images are decoded at 120x120.
					if(Utils.isImage(filename) && !DataStructures.BitmapList.containsKey(filename))
						DataStructures.BitmapList.put(filename, ThumbnailCreator.createScaledBitmapMantainingAspectRatio(context, ExternalStorageManagement.GALMELIO_IMAGE_PATH+filename, 200, 200));
					filename = t.get("nomeImmagine");
					if(Utils.isImage(filename) && !DataStructures.BitmapList.containsKey(filename))
						DataStructures.BitmapList.put(filename, ThumbnailCreator.decodeFile(context, ExternalStorageManagement.GALMELIO_IMAGE_PATH+filename, 120, 120));
					filename = t.get("immagineProfilo");
					if(Utils.isImage(filename) && !DataStructures.BitmapList.containsKey(filename))
						DataStructures.BitmapList.put(filename, ThumbnailCreator.decodeFile(context, ExternalStorageManagement.GALMELIO_IMAGE_PATH+filename, 120, 120));
				}//for(TreeMap<String, String> t : listRows)
				// remove(Object) drops the first map equal by content, so if two rows are
				// identical each collected copy removes one of them and the counts still match.
				for(TreeMap<String, String> t : chatDaRimuovere)
					listRows.remove(t);
				// Called only after filtering, so the list never shows the non-"caso" rows.
				adapter.notifyDataSetChanged();
			}
		});
		// Runs before the request goes out, making the progress bar visible until the response
		// callback hides it.
		s.setBeforeSendingRequestBlock(new onSendingRequestListener() {
			
			@Override
			public void onSendingRequest(Object...objects) 
			{
				pb.setVisibility(ProgressBar.VISIBLE);
			}
		});
		s.execute();
		
	}//protected void onCreate(Bundle savedInstanceState) 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	
		// The inflated menu holds the add-contact action handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.menu_contatti, menu);
		return true;
	}
	
	/**
	 * Esegue i comandi in funzione del tipo di pressione dell'utente
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean risultato = false;
		// Handle item selection
		switch (item.getItemId()) 
		{
			// setHomeButtonEnabled(true) in onCreate makes the action bar icon send
			// android.R.id.home, which closes this screen.
			case android.R.id.home:
				finish();
	     		risultato = true;
	     		break;
			case R.id.action_aggiungi_contatto:
				//Apro l'activity per aggiungere contatti
				Intent i = new Intent(this, Activity_aggiungiContatti.class);
				startActivity(i);
				risultato = true;
				break;
			default:
				// Any other item is left to the default handling, and its result is returned.
				risultato = super.onOptionsItemSelected(item);
		}
		return risultato;
	}
	
	/**
	 * Closes the dialog currently held in bd; it is set as the dismiss listener of each dialog the
	 * photo click creates.
	 */
	protected View.OnClickListener dismissListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			bd.dismiss();			
		}
	};
	
	/**
	 * Anchors a popup with the search_results menu to v; its item clicks arrive in onMenuItemClick
	 * because this activity is the listener.
	 */
	public void showPopupMenu(View v) 
	{
	    PopupMenu popup = new PopupMenu(this, v);
	    // This activity implements OnMenuItemClickListener
	    popup.setOnMenuItemClickListener(this);
	    MenuInflater inflater = popup.getMenuInflater();
	    inflater.inflate(R.menu.search_results, popup.getMenu());
	    popup.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) 
	{
		// Both chat items fall through to result = true and are only consumed, with no further
		// action; any other id returns false.
		boolean result = false;
		switch (item.getItemId()) 
		{
			case R.id.chat_pubblica:
			case R.id.chat_privata:
	            result = true;
		}
		return result;
	}
	
	private View.OnClickListener continuaClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			// The ids are joined with a comma, current user first; with UserConstants.id_utente
			// "12" and idUtente "34" this gives "12,34".
			String idUtenti = UserConstants.id_utente + "," + idUtente;
			//Creo la richiesta per la chat singola con l'utente
			ArrayList<String[]> list = new ArrayList<String[]>(10);
			list.add(new String[]{ "request", "CREATE_SINGLE_CHAT" });
			list.add(new String[]{ "id_utenti", idUtenti });
			list.add(new String[]{ "nome", nomeUtente });//Mando il nome che accomuna i due utenti
			// The specialty is sent as "0" for a one-to-one chat.
			list.add(new String[]{ "specialty", "0" });
			Log.d("Doctor chat debug", "Creo gruppo con id_utenti=" + idUtenti);
			ServerRequest serverRequest = new ServerRequest(context, list);
			// The request is put in group-creation mode and given the open dialog's animation,
			// progress bar and the dialog itself, plus this activity. bd must therefore be the
			// dialog the photo click showed.
			serverRequest.setCreateGroupMode();
			serverRequest.setAnimation(bd.getAnimation());
			serverRequest.setProgressBar(bd.getProgressBar());
			serverRequest.setDialog(bd);
			serverRequest.setActivity(activity);
			serverRequest.execute();
		}
	};
	
	/**
	 * Gives the add-contact button a pressed colour and click sound on touch down and restores the
	 * normal colour on release. The ADD_CONTACT request is sent only on release.
	 */
	View.OnTouchListener cambiaColoreBottone = new View.OnTouchListener() {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
                boolean risultato = false;
                int touchEvent = event.getActionMasked();
                switch(touchEvent) {
                        case MotionEvent.ACTION_CANCEL:
                                break;
                        case MotionEvent.ACTION_DOWN:
                        	v.setBackgroundColor(getResources().getColor(R.color.azzurro_barra2));
                        	v.playSoundEffect(SoundEffectConstants.CLICK);
                        	// Returning true on ACTION_DOWN is what lets this listener receive the
                        	// matching ACTION_UP.
                        	risultato = true;
                        	break;
                        case MotionEvent.ACTION_UP:
                        	v.setBackgroundColor(getResources().getColor(R.color.azzurro_barra));
                        	risultato = true;
                        	// Dispatches by view id; only the add-contact button triggers a
                        	// request.
                        	switch(v.getId())
                            {
	                            case R.id.bottone_aggiungi_ai_contatti:
	                            	ArrayList<String[]> list = new ArrayList<String[]>(10);
	                    			list.add(new String[]{ "request", "ADD_CONTACT" });
	                    			list.add(new String[]{ "id_richiedente", UserConstants.id_utente });
	                    			list.add(new String[]{ "id_contatto", idUtente });
	                    			SimpleServerRequest req = new SimpleServerRequest(context, list, new ResponseFromServer() {
										
										@Override
										public void ReceivedResponseFromServer(Object response) 
										{
											String res = (String)response;
											
											Log.d("Doctor chat debug", "Risposta: " + res);
											// RESULT_OK, RESULT_PENDING and RESULT_WAIT each pick
											// their own message, and any other reply text shows
											// the contact-already-present message.
											if(res.equalsIgnoreCase("RESULT_OK"))
												Toast.makeText(context, nomeUtente + " " + getResources().getString(R.string.toast_text), Toast.LENGTH_LONG).show();
											else if(res.equalsIgnoreCase("RESULT_PENDING"))
												Toast.makeText(context, nomeUtente + " " + getResources().getString(R.string.contatto_pending), Toast.LENGTH_LONG).show();
											else if(res.equalsIgnoreCase("RESULT_WAIT"))
												Toast.makeText(context, getResources().getString(R.string.richiesta_inviata), Toast.LENGTH_LONG).show();
											else
												Toast.makeText(context, nomeUtente + " " + getResources().getString(R.string.contatto_presente), Toast.LENGTH_LONG).show();
										}
									});
	                    			req.execute();
	                            	break;
                            }//switch(v.getId())
                        	break;
                        case MotionEvent.ACTION_POINTER_UP:
                        	break;
                }
                return risultato;
        }
    };
    
    /**
     * Only delegates to the superclass, so Back behaves as the platform default.
     */
    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }
    
    /**
     * Only delegates to the superclass; nothing is reloaded on resume, so the chat list is fetched
     * once in onCreate.
     */
    @Override
	public void onResume() 
	{
		super.onResume();
	}

}//public class Activity_profilo_pubblico extends Activity implements OnMenuItemClickListener
