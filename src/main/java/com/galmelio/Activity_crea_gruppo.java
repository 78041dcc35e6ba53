/*
 * Lets the user tick contacts, name a new group chat, optionally pick a cover picture, and asks
 * the server to create the group. onCreate fetches the contacts through a ServerRequest that fills
 * listRows, the same list the adapter shows. Taps on rows toggle matching entries in userSelected
 * and itemsPosition, which are always added and removed as a pair. Releasing the create button
 * checks the selection and name before crea_gruppo sends CREATE_GROUP_CHAT and opens the new chat.
 * A picked cover goes through onActivityResult, which sets tmp_image_name and urlCopertina for
 * crea_gruppo to read later.
 */
package com.galmelio;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galmelio.Adapters.ListAdapter_crea_gruppo;
import com.galmelio.AppManagement.DataStructures;
import com.galmelio.AppManagement.ExternalStorageManagement;
import com.galmelio.AppManagement.FTPUploader;
import com.galmelio.AppManagement.JSONParserManager;
import com.galmelio.AppManagement.ResponseFromServer;
import com.galmelio.AppManagement.ServerRequest;
import com.galmelio.AppManagement.SimpleServerRequest;
import com.galmelio.AppManagement.ThumbnailCreator;
import com.galmelio.AppManagement.UserConstants;
import com.galmelio.AppManagement.Utils;

import java.util.ArrayList;
import java.util.TreeMap;

public class Activity_crea_gruppo extends Activity {

	private ListView lista_chat;
	private ProgressBar pb;
	private FrameLayout bottone_crea_caso;
	private ArrayList<TreeMap<String, String>> listRows = null;
	private ArrayList<TreeMap<String, String>> temporaryListRows = null;
	private TreeMap<String, Bitmap> BitmapList = null;
	private Animation fadeOutAnimation;
	private ListAdapter_crea_gruppo adapter;
	protected Context context = this;
	private int itemsCounter = 0;
	/**
	 * Ids of the ticked contacts in tap order; crea_gruppo appends them after the current user's
	 * id.
	 */
	private ArrayList<Long> userSelected = new ArrayList<Long>(10);
	/**
	 * List positions of the ticked rows, kept only so crea_gruppo can untick their checkboxes
	 * afterwards.
	 */
	private ArrayList<Integer> itemsPosition = new ArrayList<Integer>(10);
	private EditText nome_gruppo;
	
	protected Activity activity = this;
	/**
	 * Name of the last picked cover image; while null, crea_gruppo starts no upload.
	 */
	private String tmp_image_name = null;
	private ImageView foto_chat;
    /**
     * Cover address sent with the create request; it holds a default image until a picture is
     * chosen in onActivityResult.
     */
    protected String urlCopertina;
    private static final int REQUEST_COPERTINA = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crea_gruppo);
		lista_chat = (ListView) findViewById(R.id.lista_chat);
		pb = (ProgressBar) findViewById(R.id.progressBar_main);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		listRows = new ArrayList<TreeMap<String, String>>(10);
		temporaryListRows = new ArrayList<TreeMap<String, String>>(10);
		BitmapList = new TreeMap<String, Bitmap>();
		
		ExternalStorageManagement.initialize();
		// Row taps toggle selection through activateActionMode rather than opening anything.
		lista_chat.setOnItemClickListener(activateActionMode);
		urlCopertina = "http://media.example/app/images/gruppo_default.png";
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.actionbar_title_crea_gruppo));
		actionBar.setLogo(R.drawable.ic_launcher);
		actionBar.setHomeButtonEnabled(true);
		bottone_crea_caso = (FrameLayout) findViewById(R.id.bottone_crea_chat2);
		bottone_crea_caso.setOnTouchListener(cambiaColoreBottone);
		foto_chat = (ImageView) findViewById(R.id.foto_chat);
		nome_gruppo = (EditText) findViewById(R.id.edit_nome_gruppo);
		// The adapter is built on listRows, and the same list is handed to the ServerRequest
		// below, so fetched contacts appear in this ListView.
		adapter = new ListAdapter_crea_gruppo(listRows, DataStructures.BitmapList, this);
		lista_chat.setAdapter(adapter);
		foto_chat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.dispatchSelectPictureIntent(activity, REQUEST_COPERTINA);
			}
		});
		/* Avvio la richiesta al server per avere tutti i contatti relativi all'utente */
		ArrayList<String[]> list = new ArrayList<String[]>(10);
		list.add(new String[] { "request", "GET_CONTACTS" });
		list.add(new String[] { "id_utente", UserConstants.id_utente });
		// GET_CONTACTS for the current user; the request is given the row lists, adapter,
		// animation and progress bar it needs to fill and refresh the list.
		ServerRequest serverRequest = new ServerRequest(this, list);
		serverRequest.setListRows(listRows);
		serverRequest.setTemporaryListRows(temporaryListRows);
		serverRequest.setAdapter(adapter, "crea_gruppo");
		serverRequest.setTypeOfConnection("leggiContatto");
		serverRequest.setAnimation(fadeOutAnimation);
		serverRequest.setProgressBar(pb);
		serverRequest.execute();
		Utils.hideKeyboard(this);
		invalidateOptionsMenu();
	}

	private AdapterView.OnItemClickListener activateActionMode = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
			CheckBox c = (CheckBox) view.findViewById(R.id.checkBox_crea_gruppo);
			Log.d("Doctor chat debug","cliccato id=" + id + " User position=" + position);
			// A first tap on a contact records it and ticks its box; a second tap on the same id
			// undoes both.
			if (userSelected.contains(id) == false) {
				// Mi segno id
				userSelected.add(id);
				itemsPosition.add(position);
				itemsCounter++;
				c.setChecked(true);
			} else {
				// Rimuovo id da lista
				userSelected.remove(id);
				// The cast selects remove(Object): with itemsPosition [7, 3] and position 3, the
				// value 3 is removed, whereas remove(int) would try index 3.
				itemsPosition.remove((Integer)position);
				itemsCounter--;
				c.setChecked(false);
			}
		}
	};

	/**
	 * Ticks or unticks the checkbox of one row, if visible. The child index is relative to the
	 * first visible row: with the first visible at 4, position 6 maps to child 2, and an
	 * off-screen position gets a null child and is skipped.
	 */
	private void updateSelectedItemLayout(int position, String layoutMode) {
		// Deseleziona Item se serve (i figli della lista sono solo le righe visibili)
		View v = lista_chat.getChildAt(position - lista_chat.getFirstVisiblePosition());
		// Recupero la checkbox
		if (v != null) {
			CheckBox c = (CheckBox) v.findViewById(R.id.checkBox_crea_gruppo);
			Log.d("Doctor chat debug","User position=" + position + " layoutMode=" + layoutMode);
			if (layoutMode.equalsIgnoreCase("selected") == true) {
				// User Selezionato
				c.setChecked(true);
			} else {
				// User DeSelezionato
				c.setChecked(false);
			}

		}

	}

	/**
	 * Funzione per la creazione del caso (e quindi del gruppo)
	 */
	protected void crea_gruppo() {
		// The button keeps its pressed colour and the progress bar shows while the request runs.
		bottone_crea_caso.setBackgroundColor(getResources().getColor(R.color.azzurro_barra2));
		pb.setVisibility(View.VISIBLE);
		// The names are gathered only for the log line below, by matching each selected id against
		// the idUtente of every row.
		String nomiSelezionati = "";
		for (Long l : userSelected) {
			for (TreeMap<String, String> t : listRows) {
				if (t.get("idUtente").equalsIgnoreCase(String.valueOf(l)) == true) {
					nomiSelezionati += " " + t.get("nomeUtente");
				}
			}
		}
		Log.d("Doctor chat debug","utenti selezionati:" + nomiSelezionati);
		// Clears the ticks on screen before the selection lists are emptied at the end.
		for (int position : itemsPosition) {
			updateSelectedItemLayout(position, "unselected");
		}

		// Preparo id_utenti
		String id_utenti = UserConstants.id_utente;
		// The creator comes first: with id_utente "5" and contacts 12 and 40 ticked, id_utenti
		// becomes "5,12,40".
		for (long l : userSelected) {
			id_utenti += "," + String.valueOf(l);
		}
		// The cover upload runs on its own; the create request below does not wait for it.
		if (tmp_image_name != null) {
    		FTPUploader upload = new FTPUploader();
    		upload.setNameAndType(tmp_image_name, "immagine");
    		upload.execute();
    	}
		ArrayList<String[]> list = new ArrayList<String[]>(10);
		list.add(new String[] { "request", "CREATE_GROUP_CHAT" });
		list.add(new String[] { "id_utenti", id_utenti });
		list.add(new String[] { "specialty", "1" });
		// Passes the current e-mail notification setting to the server.
		list.add(new String[] { "notifica_mail", String.valueOf(SettingsActivity.IS_EMAIL_NOTIFICATION_ACTIVE) });
		list.add(new String[] { "copertina", urlCopertina });
		list.add(new String[] { "nome", nome_gruppo.getText().toString() });
		Log.d("Doctor chat debug","Creo gruppo con id_utenti=" + id_utenti);
		/* Mando la richiesta al server */
		SimpleServerRequest r = new SimpleServerRequest(context, list, new ResponseFromServer() {
					@Override
					public void ReceivedResponseFromServer(Object object) {
						String res = (String) object;
						Log.d("Doctor chat debug","Risposta: " + res);
		            	pb.startAnimation(fadeOutAnimation);
    					pb.setVisibility(View.INVISIBLE);
						// A null parse result shows a server error and keeps this screen open.
						ArrayList<TreeMap<String, String>> chat = JSONParserManager.leggiSingolaChatJSON(res);
						if (chat == null) {
							Toast.makeText(context, getResources().getString(R.string.error_server), Toast.LENGTH_LONG).show();
							return;
						}
						// Only the first chat in the reply is used to open the conversation.
						TreeMap<String, String> t = chat.get(0);
	                	Intent i = new Intent(context,Activity_chat.class);
	                	i.putExtra("idChat", t.get("idChat"));
						i.putExtra("nomeChat", t.get("titolo"));
						i.putExtra("tipoChat", t.get("tipoChat"));
						i.putExtra("tipoChat2", t.get("tipoChat2"));
						i.putExtra("allegato", t.get("immaginePubblica"));
						i.putExtra("amministratore", t.get("amministratore"));
						Log.d("Doctor chat debug","Inizio activity con idchat=" + t.get("idChat") + " nomechat=" + t.get("titolo"));
    						startActivity(i);
    						// Finishing removes this creation screen, so going back from the new
    						// chat does not return here.
    						finish();
					}

				});
		r.execute();
		lista_chat.invalidate();
		// id_utenti was already built from these lists, so clearing them here does not change the
		// request; the next attempt starts with no selection.
		userSelected.clear();
		itemsPosition.clear();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_aggiungi_contatti, menu);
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

	/**
	 * Darkens the create button on press and restores it on release, where it checks the input
	 * before creating the group.
	 */
	View.OnTouchListener cambiaColoreBottone = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean returnValue = true;
			int touchEvent = event.getActionMasked();
			switch (touchEvent) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundColor(getResources().getColor(R.color.azzurro_barra2));
				v.playSoundEffect(SoundEffectConstants.CLICK);
				break;
			case MotionEvent.ACTION_CANCEL:
				returnValue = false;
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundColor(getResources().getColor(R.color.azzurro_logo));
				// At least two other contacts must be ticked, then a name of at least two
				// characters; one ticked contact, or the name "A", only shows a toast.
				if(userSelected.size() < 2) {
					Toast.makeText(context, getResources().getString(R.string.gruppo_utenti_insufficienti), Toast.LENGTH_LONG).show();
				} else if(nome_gruppo.getText().toString().length() < 2) {
					Toast.makeText(context, getResources().getString(R.string.error_nome_gruppo_breve), Toast.LENGTH_LONG).show();
				} else {
					/* Avvio la richiesta al server */
					crea_gruppo();
				}
				break;
			case MotionEvent.ACTION_OUTSIDE:
				returnValue = false;
				break;
			// Any other action, such as a move, restores the normal colour and returns false.
			default:
				v.setBackgroundColor(getResources().getColor(R.color.azzurro_logo));
				returnValue = false;
			}
			return returnValue;
		}
	};
	
	/**
	 * Handles the picture chosen from the picker started by the cover image tap.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode != RESULT_OK) {
    			Log.d("Errore invio foto/video","nome img: " + tmp_image_name);
    	} else {
    		Uri selectedImage;
    		// Kept so a failed pick can restore the earlier image name.
    		String precedente = tmp_image_name;
    		try {
    			selectedImage = data.getData();
    			tmp_image_name = "imgID_" + Utils.generateUniqueFileName() + ".jpg";
    			// The decoded bitmap is stored in the shared DataStructures.BitmapList under a
    			// unique name and then saved to external storage under that name.
    			DataStructures.BitmapList.put(tmp_image_name, ThumbnailCreator.decodeUri(selectedImage, 300, 300, false, this));
    			ExternalStorageManagement.saveImageBitmap(DataStructures.BitmapList.get(tmp_image_name), tmp_image_name);
    			// Only the cover request updates the preview and the cover address sent by
    			// crea_gruppo.
    			if (requestCode == REQUEST_COPERTINA) {
    				foto_chat.setImageBitmap(DataStructures.BitmapList.get(tmp_image_name));
    				urlCopertina = "http://media.example/app/images/" + tmp_image_name;
    			}
    			    		} catch (NullPointerException e) {
    				e.printStackTrace();
    				Log.d("Doctor chat debug","Errore nullpointerException in crea caso");
    				// On failure the earlier name comes back, so a previously chosen cover stays
    				// in use.
    				tmp_image_name = precedente;
    				Toast.makeText(this,getResources().getString(R.string.errore_generico), Toast.LENGTH_LONG).show();
    		} catch (Exception e) {
    			e.printStackTrace();
    			Log.d("Doctor chat debug","Errore generico in crea caso");
    			tmp_image_name = precedente;
    			Toast.makeText(this,getResources().getString(R.string.errore_generico), Toast.LENGTH_LONG).show();
    		}
    		// Runs after every successful pick result, whether decoding worked or not.
    		Utils.cleanUp();
    	}
    }
	
	

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
