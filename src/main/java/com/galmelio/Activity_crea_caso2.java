/*
 * Second step of creating a case: the screen loads the user's contacts into a checkable list and
 * the specialty names into two spinners, and takes the title, description and attachment name from
 * the launching intent. Tapping a row adds or removes that contact in userSelected. Releasing the
 * create button checks that a real first specialty is chosen. It then uploads any attachment and
 * sends one CREATE_CASE_CHAT request built from all this state. The reply opens the new chat as
 * the root of a fresh task and closes this screen.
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.galmelio.Adapters.ListAdapter_crea_gruppo;
import com.galmelio.AppManagement.DataStructures;
import com.galmelio.AppManagement.ExternalStorageManagement;
import com.galmelio.AppManagement.FTPUploader;
import com.galmelio.AppManagement.JSONParserManager;
import com.galmelio.AppManagement.ResponseFromServer;
import com.galmelio.AppManagement.ServerRequest;
import com.galmelio.AppManagement.SimpleServerRequest;
import com.galmelio.AppManagement.UserConstants;
import com.galmelio.AppManagement.Utils;
import com.galmelio.AppManagement.onSendingRequestListener;

import java.util.ArrayList;
import java.util.TreeMap;

public class Activity_crea_caso2 extends Activity {

	private ListView lista_chat;
	private Animation fadeOutAnimation;
	private ProgressBar pb;

	private Spinner specialty;
	private Spinner seconda_specialty;
	private CheckBox invita_specialy;
	private ListAdapter_crea_gruppo adapter;

	private TreeMap<String,Bitmap> BitmapList;
	private FrameLayout bottone_crea_caso;

	/**
	 * Selected contact ids and their list positions. Each click adds to both lists or removes from
	 * both together, so their contents stay paired.
	 */
	private ArrayList<Long> userSelected=new ArrayList<Long>(10);
	private ArrayList<Integer> itemsPosition=new ArrayList<Integer>(10);

	private String titoloCaso;
	private String descrizioneCaso;
	private String nome_allegato;
	private String nome_copertina;
	private String allegato_localpath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_crea_caso2);
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.passo2));
		actionBar.setLogo(R.drawable.ic_launcher);
		actionBar.setHomeButtonEnabled(true);
		try {

			nome_copertina="stetoscopio3.png";

			if(UserConstants.permessi.equalsIgnoreCase("student")) nome_copertina="cap1.png";

			lista_chat=(ListView) findViewById(R.id.lista_chat);
			lista_chat.setOnItemClickListener(activateActionMode);
			pb=(ProgressBar)findViewById(R.id.progressBar_main);
			fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out );

			// listRows must exist before the adapter is built, because the adapter is given this
			// same list object and redraws from it.
			listRows=new ArrayList<TreeMap<String,String>>(10);
			BitmapList=new TreeMap<String, Bitmap>();
			invita_specialy=(CheckBox)findViewById(R.id.CheckBox_invia_notificee);

			adapter=new ListAdapter_crea_gruppo(listRows, DataStructures.BitmapList, this);
			lista_chat.setAdapter(adapter);

			ExternalStorageManagement.initialize();

			final ArrayList<String[]> list=new ArrayList<String[]>(10);
			list.add(new String[]{"request","GET_CONTACTS"});
			list.add(new String[]{"id_utente",UserConstants.id_utente});

			pb.setVisibility(View.VISIBLE);
			// The reply callback only hides the progress bar and redraws the list. The rows
			// themselves are filled by the block set just below.
			SimpleServerRequest serverRequest_contact=new SimpleServerRequest(this, list, new ResponseFromServer(){

				@Override
				public void ReceivedResponseFromServer(Object response) {
					pb.startAnimation(fadeOutAnimation);
					pb.setVisibility(View.INVISIBLE);
					adapter.notifyDataSetChanged();
				}
			});

			serverRequest_contact.setBeforeSendingRequestBlock(new onSendingRequestListener(){

				@Override
				public void onSendingRequest(Object... params) {
					// params[0] is parsed as contact JSON. listRows is cleared and refilled in
					// place rather than replaced, so the adapter keeps showing the list it was
					// given.
					Log.d("Doctor chat debug","prima richiesta= "+ (String)params[0]);
					listRows.clear();
					listRows.addAll(JSONParserManager.leggiUtenteJSON((String)params[0]));
					Utils.loadBitmaps(context, listRows);
				}});

			serverRequest_contact.execute();


			// All extras are read without a null check. A missing extras bundle or key ends in the
			// NullPointerException handler at the bottom, after the requests above were already
			// started.
			titoloCaso=this.getIntent().getExtras().getString("titoloCaso");
			descrizioneCaso=this.getIntent().getExtras().getString("descrizioneCaso");
			nome_allegato=this.getIntent().getExtras().getString("allegato");
			// The same extra is kept twice. allegato_localpath keeps the bare value for the
			// upload, while nome_allegato below becomes a URL; for example "foto.jpg" becomes the
			// images base URL followed by "foto.jpg". An empty value stays empty.
			allegato_localpath=this.getIntent().getExtras().getString("allegato");
			if(!nome_allegato.equalsIgnoreCase(""))nome_allegato="http://www.caseserver.example/app2/images/"+nome_allegato;


			Log.d("Doctor chat debug","titolo="+titoloCaso+" descrizione="+descrizioneCaso+" allegato="+nome_allegato);

			//***CARICAMENTO SPINNERS DI SPECIALTY***
			specialty=(Spinner)findViewById(R.id.spinner1);
			seconda_specialty=(Spinner)findViewById(R.id.spinner2);


			//liste con dati di specialty
			ArrayList<String> specialtyArray = new ArrayList<String>(50);
			// Both spinners share one adapter and one backing list, so filling specialtyArray once
			// fills both of them.
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, specialtyArray);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			specialty.setAdapter(spinnerArrayAdapter);
			seconda_specialty.setAdapter(spinnerArrayAdapter);

			ArrayList<String[]> list2=new ArrayList<String[]>(10);
			list2.add(new String[]{"request","GET_ALL_SPECIALTY"});

			//preparo una richiesta al server che renderà gli elementi di specialty per lo spinner
			ServerRequest serverRequest=new ServerRequest(this, list2);
			//prima che invii la richiesta al server aggiungo un callback che abbia il compito di riempire cioò che ho finora creato
			//con i dati della specialty
			serverRequest.setSpecialtyRequest(specialtyArray, spinnerArrayAdapter);
			serverRequest.execute();


			//***CARICAMENTO TASTO CREA CASO***
			bottone_crea_caso=(FrameLayout)findViewById(R.id.bottone_crea_chat2);
			bottone_crea_caso.setOnTouchListener(cambiaColoreBottone);




			//specialty 1 spinner
			specialty.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					
					
					// Selecting an item only logs it; the chosen values are read later, when the
					// case is created.
					Log.d("Doctor chat debug","Specialty1: "+ (String)specialty.getSelectedItem());
					Log.d("Doctor chat debug","Specialty1 ID: "+ specialty.getSelectedItemId());

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}




	/**
	 * Functions to display selected item in the list
	 */
	private AdapterView.OnItemClickListener activateActionMode=new AdapterView.OnItemClickListener() {
		@Override
		/**
		 * listener che attende il click sull'utente
		 * @param parent adapter listener
		 * @param view riferimento grafico
		 * @param position posizione dell'utente nella listview
		 * @param id valore long dell'utente nel server 
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The checkbox is looked up inside the clicked row, so only that row's box is toggled.
			CheckBox c=(CheckBox)view.findViewById(R.id.checkBox_crea_gruppo);
			Log.d("Doctor chat debug","cliccato id="+id+" User position="+position);

			//seleziono l'utente da inviare se non è stato già selezionato, se è stato scelto lo rimuovo da quelli da invitare
			if(!userSelected.contains(id)){
				userSelected.add(id);
				itemsPosition.add(position);
				c.setChecked(true);
			}else{
				userSelected.remove(id);
				// Explicit boxing makes this remove the value: position 3 removes the entry 3, not
				// the element at index 3.
				itemsPosition.remove(Integer.valueOf(position));
				c.setChecked(false);
			}
		}
	};

	private void updateSelectedItemLayout(int position,String layoutMode){
		// getChildAt counts only the rows currently laid out, so position indexes visible
		// children. Off-screen rows give null and nothing changes.
		View v=lista_chat.getChildAt(position);
		if(v!=null) {
			CheckBox c=(CheckBox)v.findViewById(R.id.checkBox_crea_gruppo);
			Log.d("Doctor chat debug","User position="+position+" layoutMode="+layoutMode);
			// Any layoutMode other than "selected", compared ignoring case, unchecks the box.
			if(layoutMode.equalsIgnoreCase("selected")){
				c.setChecked(true);
			}else{
				c.setChecked(false);
			}
		}
	}




	/***** CREA IL CASO - premendo il pulsante apposito ******/
	protected void creaCaso(){
		try {
			pb.setVisibility(View.VISIBLE);
			// A second tap must not send a second case while this one is on its way.
			bottone_crea_caso.setEnabled(false);
			bottone_crea_caso.setBackgroundColor(getResources().getColor(R.color.azzurro_barra2));
			//costruisco la lista dei nomi degli utenti selezionati
			String  nomiSelezionati="";
			// Names are found by matching each selected id against each row's "idUtente" text. The
			// result, for example " Rossi Bianchi", is only logged.
			for(Long l:userSelected){
				for(TreeMap<String,String> t:listRows){
					if(t.get("idUtente").equalsIgnoreCase(String.valueOf(l))){
						nomiSelezionati+=" "+t.get("nomeUtente");
					}
				}
			}

			Log.d("Doctor chat debug", "utenti selezionati:"+nomiSelezionati);

			// The creator's id comes first, then each selected id. For example, id_utente "5" with
			// selections 12 and 40 gives "5,12,40".
			String id_utenti=UserConstants.id_utente;
			for(Long l:userSelected){
				id_utenti+=","+String.valueOf(l);
			}

			//invio richiesta al server con la stringa opportuna

			if(nome_allegato.length()>2){
				FTPUploader upload_allegato = new FTPUploader();
				upload_allegato.setNameAndType(allegato_localpath, "immagine");
				upload_allegato.execute();
			}else{
				Log.d("Doctor chat debug", "allegato non presente");
			}
			final ArrayList<String[]> list=new ArrayList<String[]>(10);
			list.add(new String[]{"request","CREATE_CASE_CHAT"});
			list.add(new String[]{"id_utenti",id_utenti});
			// With an ArrayAdapter the item id is the item's position, so the sent specialty is
			// the spinner index. A second spinner left on its first entry sends "0".
			list.add(new String[]{"specialty",String.valueOf(specialty.getSelectedItemId())});
			list.add(new String[]{"specialty2",String.valueOf(seconda_specialty.getSelectedItemId())});
			list.add(new String[]{"nome",titoloCaso});
			list.add(new String[]{"quesito",descrizioneCaso});
			list.add(new String[]{"allegato",nome_allegato});
			// Email notification comes from a static settings flag. Push notification comes from
			// the checkbox on this screen.
			list.add(new String[]{"notifica_mail",String.valueOf(SettingsActivity.IS_EMAIL_NOTIFICATION_ACTIVE)});
			list.add(new String[]{"push_android",String.valueOf(invita_specialy.isChecked())});
			list.add(new String[]{"copertina",("http://www.caseserver.example/app2/images/"+nome_copertina)});

			Log.d("Doctor chat debug","Invio richiesta con parametri: ");
			for(String[]s1:list)
				Log.d("Doctor chat debug",s1[0]+"="+s1[1]);
			SimpleServerRequest req=new SimpleServerRequest(context, list, new ResponseFromServer() {

				@Override
				/**
				 * riceve i dati della chat appena creata
				 */
				public void ReceivedResponseFromServer(Object response) {
					String res=(String)response;
					Log.d("Doctor chat debug","Risposta: "+res);
					pb.startAnimation(fadeOutAnimation);
					pb.setVisibility(View.INVISIBLE);
					// Expects the reply to hold at least one chat. Only the first one is used; without
					// one (a failed connection) nothing opens.
					ArrayList<TreeMap<String,String>> chat=JSONParserManager.leggiSingolaChatJSON(res);
					if(chat==null){Toast.makeText(context, getResources().getString(R.string.error_server), Toast.LENGTH_LONG).show(); return;}
					// Only the first chat in the reply is used, and its fields become the extras
					// for the chat screen.
					TreeMap<String,String>t=chat.get(0);
					Intent i=new Intent(context,Activity_chat.class);
					i.putExtra("idChat", t.get("idChat")); // passo l'ID della chat creata
					i.putExtra("nomeChat", t.get("titolo")); // il titolo
					i.putExtra("tipoChat", t.get("tipoChat"));
					i.putExtra("tipoChat2", t.get("tipoChat2"));
					i.putExtra("allegato", t.get("immaginePubblica")); // il link all'immagine resa pubblica
					i.putExtra("amministratore", t.get("amministratore")); // l'id dell'amministratore
					Log.d("Doctor chat debug","Inizio activity con idchat="+t.get("idChat")+" nomechat="+t.get("titolo"));
					// NEW_TASK together with CLEAR_TASK clears the existing back stack, so the new
					// chat becomes the only screen and back does not return here.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
					// REFRESH is set so another screen can reload its data; this screen then
					// finishes.
					MainActivity.REFRESH=true;
					Activity_crea_caso2.this.finish();

				}
			});
			req.execute();


			Log.d("Doctor chat debug","Creo caso con id_utenti="+id_utenti+" mail="+SettingsActivity.IS_EMAIL_NOTIFICATION_ACTIVE+" pushSpecialty="+invita_specialy.isChecked());
			// The selection is cleared as soon as the request is sent, before any reply arrives.
			// The row checkboxes are left as they are.
			userSelected.clear();
			itemsPosition.clear();

		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.d("Doctor chat debug","Eccezione NULLpointer in crea caso");
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Doctor chat debug","Eccezione in crea caso");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_crea_caso2, menu);

		
		// Returning false means the inflated menu is not shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		boolean toReturn=true;
		switch(item.getItemId()){

		// The action bar home button, enabled in onCreate, closes this screen.
		case android.R.id.home:
			finish();
			break;

		default:
			toReturn=super.onOptionsItemSelected(item);
			break;

		}
		return toReturn;
	}


	private ArrayList<TreeMap<String,String>> listRows;
	/**
	 * Holds the activity itself so the anonymous callbacks can use it for toasts, requests and
	 * intents.
	 */
	protected Context context=this;

	/**
	 * listener per il cambio di colore del tasto creaCaso
	 */
	View.OnTouchListener cambiaColoreBottone=new View.OnTouchListener() {

		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			// The masked action ignores pointer-index bits, so multi-touch events compare
			// correctly against the plain constants.
			int touchEvent=event.getActionMasked();
			boolean toReturn=false;
			switch(touchEvent){
			case MotionEvent.ACTION_DOWN:
				// Returning true for DOWN is needed to receive the following UP, which is where
				// the case is created.
				toReturn=true;
				v.setBackgroundColor(getResources().getColor(R.color.azzurro_barra2));
				v.playSoundEffect(SoundEffectConstants.CLICK);
				break;
			case MotionEvent.ACTION_UP:
				toReturn=true;
				// The normal colour is restored before validation, so it is reset even when
				// creation is refused.
				v.setBackgroundColor(getResources().getColor(R.color.azzurro_logo));
				// "-" is the placeholder entry. Without a real first specialty (also while the list
				// is still empty), the case is not created and a toast is shown.
				if(specialty.getSelectedItem()==null || specialty.getSelectedItem().toString().equalsIgnoreCase("-")){
					Toast.makeText(context, getResources().getString(R.string.seleziona_specialty), Toast.LENGTH_LONG).show();
					break;
				}else
					creaCaso();
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
			case MotionEvent.ACTION_OUTSIDE:
				break;
			default:
				// Other actions, such as moves, restore the normal colour and return false.
				v.setBackgroundColor(getResources().getColor(R.color.azzurro_logo));
				toReturn=false;
				break;
			}
			return toReturn;
		}
	};


}
