/*
 * Shows a chat's candidates for adding or its participants for removal, chosen by the "type"
 * extra, and hands the rows to an adapter that also receives the type and chat id. In add mode, a
 * contacts request and then a participants request run one after the other through
 * SimpleServerRequest, and the contacts that are already participants are filtered out. In remove
 * mode, a single participants request fills the list, and the current user is taken out of it.
 * Each request parses its string in a before-sending block and fills the shared list fields, and
 * its response callback hides the progress bar and refreshes the adapter.
 */
package com.galmelio;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.galmelio.Adapters.ListAdapter_aggiungi_o_rimuovi;
import com.galmelio.AppManagement.DataStructures;
import com.galmelio.AppManagement.ExternalStorageManagement;
import com.galmelio.AppManagement.JSONParserManager;
import com.galmelio.AppManagement.ResponseFromServer;
import com.galmelio.AppManagement.SimpleServerRequest;
import com.galmelio.AppManagement.UserConstants;
import com.galmelio.AppManagement.Utils;
import com.galmelio.AppManagement.onSendingRequestListener;

import java.util.ArrayList;
import java.util.TreeMap;

public class Activity_aggiungi_o_rimuovi extends Activity{
	private ArrayList<TreeMap<String, String>> listRows;
	private ArrayList<TreeMap<String, String>> listRows2;
	private ArrayList<TreeMap<String, String>> temporaryListRows;
	private ListAdapter_aggiungi_o_rimuovi adapter;
	private TreeMap<String, Bitmap> BitmapList;
	private Context context=this;
	private Animation fadeOutAnimation;
	private ProgressBar pb;
	private ListView lista_chat;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aggiungi_o_rimuovi);
		lista_chat=(ListView)findViewById(R.id.lista_chat);
		pb = (ProgressBar)findViewById(R.id.progressBar_main);
		//inizializzo le animazioni
		fadeOutAnimation = AnimationUtils.loadAnimation(this,android.R.anim.fade_out);
		listRows=new ArrayList<TreeMap<String, String>>(10);
		listRows2=new ArrayList<TreeMap<String, String>>(10);
		temporaryListRows=new ArrayList<TreeMap<String, String>>(10);
		BitmapList=new TreeMap<String, Bitmap>();
		ExternalStorageManagement.initialize();

		// Both extras must be present; a missing "type" leaves type null, and the equalsIgnoreCase
		// check below would throw.
		String type=this.getIntent().getExtras().getString("type");
		String idChat=this.getIntent().getExtras().getString("idChat");
		// Any value other than "aggiungi", compared without regard to case, selects remove mode.
		if(type.equalsIgnoreCase("aggiungi")){
			Log.d("Doctor chat debug","Aggiungo contatti");
			this.getActionBar().setTitle(getResources().getString(R.string.aggiungi_partecipanti));
		}else{
			this.getActionBar().setTitle(getResources().getString(R.string.rimuovi_partecipanti));
			Log.d("Doctor chat debug", "Rimuovi contatti");
		}
		//setto l'action bar
		ActionBar actionBar = getActionBar();
		actionBar.setLogo(R.drawable.ic_launcher);
		actionBar.setHomeButtonEnabled(true);

		adapter = new ListAdapter_aggiungi_o_rimuovi(listRows,DataStructures.BitmapList,this,type,idChat);
		lista_chat.setAdapter(adapter);
		// The lists are final because the anonymous callbacks below capture them.
		// list_partecipanti is used by both flows.
		final ArrayList<String[]> list_contacts=new ArrayList<String[]>(10);
		list_contacts.add(new String[]{"request","GET_CONTACTS"});
		list_contacts.add(new String[]{"id_utente",UserConstants.id_utente});
		final ArrayList<String[]> list_partecipanti=new ArrayList<String[]>(10);
		list_partecipanti.add(new String[]{"request","GET_PARTECIPANTI"});
		list_partecipanti.add(new String[]{"id_utente",UserConstants.id_utente});
		list_partecipanti.add(new String[]{"id_chat",idChat});
		// The add flow is two chained requests. First the contacts fill listRows2 in the
		// background. Then the participants arrive, and on the UI thread listRows takes the rows of
		// listRows2 whose ids are not among them, so only non-participants remain.
		SimpleServerRequest serverRequest_aggiungi=new SimpleServerRequest(this, list_contacts,new ResponseFromServer(){

			@Override
			public void ReceivedResponseFromServer(Object response) {
				Log.d("Doctor chat debug","Prima richiesta aggiungi completata");
				//quando mi arrivano i contatti della rubrica allora metto a schermo tali contatti evitando di far apparire quelli che sono già partecipanti della chat
				SimpleServerRequest request_partecipanti=new SimpleServerRequest(context, list_partecipanti,new ResponseFromServer(){

					@Override
					public void ReceivedResponseFromServer(Object response) {
						Log.d("Doctor chat debug","Seconda richiesta aggiungi completata");
						pb.startAnimation(fadeOutAnimation);
						pb.setVisibility(View.INVISIBLE);
						listRows.clear();
						listRows.addAll(listRows2);
						for(TreeMap<String,String> t1 : temporaryListRows){
							// The loop walks listRows2 but removes from listRows, so the list
							// being iterated is never changed. For example, contacts [A,B,C] and
							// participant B leave [A,C].
							for(TreeMap<String,String> t2 : listRows2){
								if(t1.get("idUtente").equalsIgnoreCase(t2.get("idUtente"))){
									//l'id utente corrisponde a uno dei partecipanti allora devo rimuoverlo da listRows e devo mantenere listRows2 intatto
									listRows.remove(listRows.indexOf(t2));
								}
							}
						}
						// Refreshes once, after every removal.
						adapter.notifyDataSetChanged();
					}
					
				});
				request_partecipanti.setBeforeSendingRequestBlock(new onSendingRequestListener(){

					@Override
					public void onSendingRequest(Object... objects) {
						temporaryListRows.clear();
						// Fills the participant list that the filtering loop above compares
						// against.
						temporaryListRows.addAll(JSONParserManager.leggiPartecipantiJSON((String)objects[0]));
					}
				});
				request_partecipanti.execute();
			}
			
		});
		serverRequest_aggiungi.setBeforeSendingRequestBlock(new onSendingRequestListener(){

			@Override
			public void onSendingRequest(Object... objects) {
				Log.d("Doctor chat debug",(String)objects[0]);
				pb.setVisibility(View.VISIBLE);
				listRows2.clear();
				listRows2.addAll(JSONParserManager.leggiUtenteJSON((String)objects[0]));
				// Bitmaps are loaded for the contact rows in the same block that parses them.
				Utils.loadBitmaps(context, listRows2);
			}
			
		});
		// Both requests are built every time, but only the one matching type is executed.
		SimpleServerRequest serverRequest_rimuovi=new SimpleServerRequest(this, list_partecipanti,new ResponseFromServer(){

			@Override
			public void ReceivedResponseFromServer(Object response) {
				pb.startAnimation(fadeOutAnimation);
				pb.setVisibility(View.INVISIBLE);
				listRows.clear();
				// Copied in whole first, and the current user is taken out afterwards.
				listRows.addAll(temporaryListRows);
				//rimuovo me stesso dalla lista
				int index=-1;
				// Only the index is recorded inside the loop, and the removal happens after it
				// ends, so the list is not changed while it is being iterated. For example,
				// [A,me,B] gives index 1 and ends as [A,B]. If the user is absent, index stays -1
				// and nothing is removed.
				for(TreeMap<String,String> t : listRows){
					if(t.get("idUtente").equalsIgnoreCase(UserConstants.id_utente)){
						//se trovo l'oggetto associato al mio idUtente lo voglio rimuovere dall'arraylist
						index=listRows.indexOf(t);
					}
				}
				//rimuovo l'oggetto
				if(index!=-1)
					listRows.remove(index);
				adapter.notifyDataSetChanged();
			}
			
		});
		serverRequest_rimuovi.setBeforeSendingRequestBlock(new onSendingRequestListener(){

			@Override
			public void onSendingRequest(Object... objects) {
				Log.d("Doctor chat debug",(String)objects[0]);
				pb.setVisibility(View.VISIBLE);
				temporaryListRows.clear();
				temporaryListRows.addAll(JSONParserManager.leggiPartecipantiJSON((String)objects[0]));
				// Bitmaps are loaded for the participant rows before the response callback copies
				// them into listRows.
				Utils.loadBitmaps(context, temporaryListRows);
			}
			
		});
		if(type.equalsIgnoreCase("aggiungi")){
			serverRequest_aggiungi.execute();
		}else{
			serverRequest_rimuovi.execute();
		}
		// Requests a rebuild of the menu. onCreateOptionsMenu returns false, so the menu is not
		// shown.
		invalidateOptionsMenu();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_aggiungi_o_rimuovi, menu);
		return false;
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

}
