/*
 * Lists the rows returned by the GET_PERMESSI request for the current user. The request's
 * registered block gets the reply text, parses it with leggiPartecipantiJSON into listRows and
 * loads row bitmaps. The response callback hides the progress bar, warns when listRows is empty
 * and refreshes the adapter, which shows that same listRows.
 */
package com.galmelio;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galmelio.Adapters.ListAdapter_permessi;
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

public class Activity_permessi extends Activity {
	
	private ListView lista_chat;
	private ProgressBar pb;
	private ArrayList<TreeMap<String, String>> listRows = null;
	private ArrayList<TreeMap<String, String>> temporaryListRows = null;
	private Animation fadeOutAnimation;
	private ListAdapter_permessi adapter;
	protected Context context = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permessi);
		lista_chat = (ListView) findViewById(R.id.lista_chat);
		pb = (ProgressBar) findViewById(R.id.progressBar_main);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		listRows = new ArrayList<TreeMap<String, String>>(10);
		temporaryListRows = new ArrayList<TreeMap<String, String>>(10);
		ExternalStorageManagement.initialize();
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.permessi));
		actionBar.setLogo(R.drawable.ic_launcher);
		actionBar.setHomeButtonEnabled(true);
		// The adapter gets listRows itself, so rows appended by the request block show after
		// notifyDataSetChanged.
		adapter = new ListAdapter_permessi(listRows, DataStructures.BitmapList, this);
		lista_chat.setAdapter(adapter);
		/* Avvio la richiesta al server */
		ArrayList<String[]> list = new ArrayList<String[]>(10);
		list.add(new String[] { "request", "GET_PERMESSI" });
		list.add(new String[] { "id_utente", UserConstants.id_utente });
		// Shown before the request and faded out in the response callback.
		pb.setVisibility(View.VISIBLE);
		SimpleServerRequest req = new SimpleServerRequest(this, list, new ResponseFromServer() {
			
			@Override
			public void ReceivedResponseFromServer(Object object) {
				pb.startAnimation(fadeOutAnimation);
				pb.setVisibility(View.INVISIBLE);
				// listRows is only filled by the block registered below, so an empty list means no
				// rows were parsed.
				if(listRows.size() == 0) {
					Toast.makeText(context, getResources().getString(R.string.nessun_permesso), Toast.LENGTH_LONG).show();
				}
				adapter.notifyDataSetChanged();
			}
			
		});
		
		/* Richiesta riuscita, ora inserisco le informazioni nella lista */
		req.setBeforeSendingRequestBlock(new onSendingRequestListener() {
			
			@Override
			public void onSendingRequest(Object... params) {
				Log.d("Doctor chat debug","Risposta: " + (String) params[0]);
				// Parsed rows are appended; the list is never cleared here, so it holds only what
				// this one request returned.
				listRows.addAll(JSONParserManager.leggiPartecipantiJSON((String) params[0]));
				
				/* Ora devo caricare le bitmap */
				Utils.loadBitmaps(context, listRows);
			}
		});
		// A single request is sent when the screen is created; nothing here reloads the list on
		// resume.
		req.execute();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_permessi, menu);
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean returnValue = true;
		switch(id) {
			case android.R.id.home:
				finish();
				break;
			default:
				returnValue = super.onOptionsItemSelected(item);
				break;
		}
		return returnValue;
	}

}
