/*
 * Shows and edits the signed-in user's private profile, starting from the static values held in
 * UserConstants. onCreate fills the form fields from those values, asks the server for the
 * specialty list to fill one spinner, and starts loading the profile picture. Tapping the picture
 * or its caption opens the picture chooser, and onActivityResult scales, saves and uploads the
 * chosen image and then sends the profile. The save button runs checkCampi and opens a
 * BlueDialogV2 whose OK listener calls updateInBackground. That method posts every field to the
 * server on a background thread, stores a successful reply in the local database and reports the
 * outcome in a toast.
 */
package com.galmelio;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galmelio.AppManagement.BlueDialogV2;
import com.galmelio.AppManagement.DataStructures;
import com.galmelio.AppManagement.DownloadSingleImageFromNetwork;
import com.galmelio.AppManagement.ExternalStorageManagement;
import com.galmelio.AppManagement.FTPUploader;
import com.galmelio.AppManagement.NetworkConnectionManager;
import com.galmelio.AppManagement.SQLiteHandler;
import com.galmelio.AppManagement.ServerRequest;
import com.galmelio.AppManagement.ThumbnailCreator;
import com.galmelio.AppManagement.UserConstants;
import com.galmelio.AppManagement.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;

public class Activity_profilo_privato extends Activity implements PopupMenu.OnMenuItemClickListener{


	/**
	 * Form inputs bound by findViewById in onCreate and read by checkCampi and updateInBackground;
	 * both methods dereference them, so they rely on onCreate having reached the binding lines.
	 */
	private EditText citta,codice_fiscale,numero_ordine,citta_attivita,universita,anno_laurea,lavoro_presso;
	private TextView nome_cognome;
	private Context context=this;
	private EditText email,password;
	private Spinner specialty,stati;
	private ImageView imgv;
	/**
	 * tmp_image_name is the generated name of the last picked image, used both as the key in
	 * DataStructures.BitmapList and as the saved file name.
	 */
	protected String data_nascita,tmp_image_name;
	protected Activity activity=this;
	/**
	 * Created only when the save button passes checkCampi, so it stays null until then;
	 * continuaListener and dismissListener use it without a check.
	 */
	protected BlueDialogV2 bd;
	/**
	 * Profile picture URL copied from UserConstants when onCreate runs.
	 */
	private String immagine;

	/**
	 *Per inviare e ricevere messaggi GCM
	 */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";





	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profilo);
		ExternalStorageManagement.initialize();

		ActionBar actionbar=getActionBar();
		actionbar.setTitle(getResources().getString(R.string.actionbar_title_profilo_privato));
		actionbar.setLogo(R.drawable.ic_launcher);
		actionbar.setHomeButtonEnabled(true);
		// This try covers the rest of onCreate; a NullPointerException or any other exception is
		// only logged, so every view bound or listener set after the failing line stays unset.
		try {
		
		//Preparo l'adapter per inserire la specialty nello spinner
		final ArrayList<String> specialtyArray = new ArrayList<String>(50);	
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, specialtyArray);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Request parameters are name/value pairs, each a two-element String array, the same shape
		// updateInBackground builds.
		ArrayList<String[]> list=new ArrayList<String[]>(10);
		list.add(new String[]{ "request", "GET_ALL_SPECIALTY" });
		ServerRequest serverRequest=new ServerRequest(this,list);
		// The specialty list and its adapter are filled by this request, so the selection below
		// waits for it.
		serverRequest.setSpecialtyRequest(specialtyArray, spinnerArrayAdapter);
		serverRequest.execute();


	{	
		// This block only scopes its locals; it starts the download of the picture and then shows
		// whatever copy is already on local storage.
		immagine=UserConstants.immagine;
		String fileName=Utils.getFileNameFromURL(immagine);
		imgv=(ImageView) findViewById(R.id.imageView_profilo);
		TextView txt_m=(TextView) findViewById(R.id.txt_modifica);

		DownloadSingleImageFromNetwork Downloader=new DownloadSingleImageFromNetwork();
		Downloader.setImageURL(immagine);
		Downloader.setLocalFileName(fileName);
		Downloader.setImageView(imgv);
		Downloader.execute();

		Log.d("Doctor chat debug", "Immagine profilo"+"url:"+immagine+" nome img: "+fileName );
		// Decodes the file named after the URL's last path part from the app image folder at
		// 120x120. The download above is only started by execute(), so this shows the copy saved
		// earlier, if any.
		imgv.setImageBitmap(ThumbnailCreator.decodeFile(context, ExternalStorageManagement.GALMELIO_IMAGE_PATH+fileName, 120, 120));

		// One listener for both the picture and its caption; the chooser's result comes back to
		// onActivityResult with REQUEST_IMAGE_GALLERY.
		View.OnClickListener l=new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.dispatchSelectPictureIntent(activity, Utils.REQUEST_IMAGE_GALLERY); //Richiama una activity esterna per ritornare una foto con requestcode 5
		
			}
		};

		imgv.setOnClickListener(l);
		txt_m.setOnClickListener(l);
		
	}
		
		nome_cognome=(TextView) findViewById(R.id.TextView_nome_cognome);
		specialty=(Spinner) findViewById(R.id.Spinner_specialty);
		stati=(Spinner) findViewById(R.id.Spinner_stati);

		//Preparo l'adapter per inserire gli stati nello spinner
		String[] statiarray=getResources().getStringArray(R.array.stati);

		
		Log.d("Doctor chat debug", "titolo="+UserConstants.titolo+" stato="+UserConstants.stato+" qualifica="+UserConstants.qualifica);
		try{

			//Parte per gli stati
			for (int i = 0; i < statiarray.length; i++)
			{
				// The index into statiarray is used as the spinner position, so the spinner's
				// items must be in the same order as R.array.stati. Case is ignored and the stored
				// value is trimmed. If several entries match, the last wins; if none does, the
				// selection is left as it was.
				if (statiarray[i].equalsIgnoreCase(UserConstants.stato.trim()))
				{ stati.setSelection(i); }
			}

			// The stored specialty is selected once the reply has filled specialtyArray and
			// notified the adapter, however long the request takes.
			spinnerArrayAdapter.registerDataSetObserver(new DataSetObserver(){  //Seleziona la specialty quando arriva la lista
				// Runs each time the adapter is notified, long after this try has finished, so an
				// exception thrown here is not caught by its catch blocks.
				public void onChanged() {
					for (int i = 0; i < specialtyArray.size(); i++)
					{
						if (specialtyArray.get(i).equalsIgnoreCase(UserConstants.qualifica.trim()))
						{ specialty.setSelection(i); }
					}
				}
			});

		}catch(IndexOutOfBoundsException e){e.printStackTrace();}
		catch(Exception e){e.printStackTrace();}

		email=    (EditText) findViewById(R.id.EditText_email);
		password= (EditText) findViewById(R.id.EditText_password);
		citta=    (EditText) findViewById(R.id.EditText_citta);
		codice_fiscale=(EditText) findViewById(R.id.EditText_codicefiscale);
		numero_ordine=(EditText) findViewById(R.id.EditText_numeroordine);
		citta_attivita=(EditText) findViewById(R.id.EditText_citta_attivita);
		universita=(EditText) findViewById(R.id.EditText_universita);
		anno_laurea=(EditText) findViewById(R.id.EditText_annolaurea);
		lavoro_presso=(EditText) findViewById(R.id.EditText_lavoropresso);


		//SetText
		specialty.setAdapter(spinnerArrayAdapter);
		
		
		nome_cognome.setText(UserConstants.NOME_COGNOME_UTENTE);
		password.setText(UserConstants.password);
		email.setText(UserConstants.email);
		citta.setText(UserConstants.citta);
		codice_fiscale.setText(UserConstants.codice_fiscale);
		numero_ordine.setText(UserConstants.numero_ordine);
		citta_attivita.setText(UserConstants.citta_attivita);
		universita.setText(UserConstants.universita);
		anno_laurea.setText(UserConstants.anno_laurea);
		lavoro_presso.setText(UserConstants.lavoro_presso);
		
		// For students the spinner is only disabled; its selected id is still sent by
		// updateInBackground.
		if(UserConstants.permessi.equalsIgnoreCase("student")){ specialty.setEnabled(false);}
		
		//Anno,mese,giorno
		String[] dataNascita = UserConstants.data_di_nascita.split("-");
		// The birth date must split on '-' into at least three numeric parts, such as
		// "1980-05-12". A missing part or a non-number throws here, the outer catch logs it, and
		// the save button below is then never wired.
		Integer.valueOf(dataNascita[0]);
		Integer.valueOf(dataNascita[1]);
		Integer.valueOf(dataNascita[2]);

		LinearLayout bottone_salva_dati = (LinearLayout) findViewById( R.id.bottone_salva_dati );
		bottone_salva_dati.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog appears only after all fields pass; its positive button runs
				// continuaListener and its negative button runs dismissListener.
				if(checkCampi()){
				bd=new BlueDialogV2(context,R.layout.popup_blu_standard);
				bd.setOkListener(continuaListener);
				bd.setDismissListener(dismissListener);
				bd.initialize(R.layout.popup_blu_standard);
				bd.setContentText("Confermi di volere aggiornare i tuoi dati?");
				bd.setPositiveButtonText("Si, procedi");
				bd.setNegativeButtonText("Annulla");
				bd.show();
				}

			}
		});

		}catch(NullPointerException e){e.printStackTrace(); Log.d("Doctor chat debug", "Eccezione nullpointer in profilo privato");}
		catch(Exception e){e.printStackTrace(); Log.d("Doctor chat debug", "Eccezione generica in profilo privato");}



	}//Fine onCreate




	/**
	 * Checks the fields in order and stops at the first failure. Only that field gets an error,
	 * and fields after it keep whatever error they showed before. The limits are: email at least 6
	 * characters, password, city, university and workplace at least 3, order number and activity
	 * city at least 4, tax code exactly 16, graduation year exactly 4. Example: with a
	 * 15-character tax code the tax code is marked and false is returned without looking at the
	 * order number.
	 */
	private boolean checkCampi(){
		
		boolean toReturn=false;
		
		if(email.getText().length()<6){email.setError(getResources().getString(R.string.email_diverse));}
		else {email.setError(null);

		if(password.getText().length()<3){password.setError(getResources().getString(R.string.campo_obbligatorio));}
		else {password.setError(null);

		if(citta.getText().length()<3){citta.setError(getResources().getString(R.string.campo_obbligatorio));}
		else {citta.setError(null);

		if(codice_fiscale.getText().length()!=16){codice_fiscale.setError(getResources().getString(R.string.codice_fiscale_valido));}
		else {codice_fiscale.setError(null);

		if(numero_ordine.getText().length()<4){numero_ordine.setError(getResources().getString(R.string.campo_obbligatorio));}
		else {numero_ordine.setError(null);

		if(citta_attivita.getText().length()<4){citta_attivita.setError(getResources().getString(R.string.campo_obbligatorio));}
		else {citta_attivita.setError(null);

		if(universita.getText().length()<3){universita.setError(getResources().getString(R.string.campo_obbligatorio));}
		else {universita.setError(null);

		if(anno_laurea.getText().length()!=4){anno_laurea.setError(getResources().getString(R.string.campo_obbligatorio));}
		else {anno_laurea.setError(null);

		if(lavoro_presso.getText().length()<3){lavoro_presso.setError(getResources().getString(R.string.campo_obbligatorio));}
		else {lavoro_presso.setError(null);
		// Reached only when every check above passed; this is the one place true is set.
		toReturn=true;
		}}}}}}}}}
		
		return toReturn;
	}
	
	
	/**
	 * Nothing is inflated; returning true still lets the system show the empty menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturn;
		switch (item.getItemId()) {
		// The action bar's home button, enabled in onCreate, closes this screen.
		case android.R.id.home:
			this.finish();
			toReturn=true;break;
		default:
			toReturn=super.onOptionsItemSelected(item);

		}
		return toReturn;
	}

	/**
	 * Handles two popup items by showing a toast; any other item returns false and is left to
	 * other handlers.
	 */
	public boolean onMenuItemClick(MenuItem item) {
		// Handle item selection
		boolean toReturn=true;
		switch (item.getItemId()) {
		case R.id.chat_pubblica:
			  Toast.makeText(this,"Chat pubblica",Toast.LENGTH_LONG).show();
			break;
		case R.id.chat_privata:
			  Toast.makeText(this,"Chat privata",Toast.LENGTH_LONG).show();
			break;
		default:
			toReturn=false;
		}
		return toReturn;
	}





	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled pick returns here without calling super.onActivityResult.
		if (resultCode != RESULT_OK) {
			Log.d("Errore invio foto/video","nome img: "+tmp_image_name);
			return;
		}

		switch (requestCode) {
		case Utils.REQUEST_IMAGE_GALLERY:	

			try {
				Uri selectedImage = data.getData();
				// The unique name ties together the cached bitmap, the saved file, the uploaded
				// file and the URL built below.
				tmp_image_name="imgID_"+Utils.generateUniqueFileName()+".jpg";
				DataStructures.BitmapList.put(tmp_image_name, ThumbnailCreator.decodeUri(selectedImage, 250, 250, false, this));
				ExternalStorageManagement.saveImageBitmap(DataStructures.BitmapList.get(tmp_image_name), tmp_image_name);
				// The URL is set before the upload finishes, and updateInBackground sends this
				// value as the new picture.
				UserConstants.immagine="http://www.chat-server.example/app/images/"+tmp_image_name;

				// No result of the upload is checked before the profile update is sent.
				FTPUploader upload = new FTPUploader();
				upload.setNameAndType(tmp_image_name, "immagine");
				upload.execute();

				imgv.setImageBitmap(DataStructures.BitmapList.get(tmp_image_name));
				// Also called when no confirmation dialog was shown, so bd may be null in
				// onPostExecute. The fields are checked first, as for the save button.
				if(checkCampi()) updateInBackground();
			}catch (Exception e) {
				// Any failure in this case, including a null data intent or a failed decode, ends
				// in the generic error toast.
				e.printStackTrace();
				Toast.makeText(this, getResources().getString(R.string.errore_generico), Toast.LENGTH_LONG).show();
			}

			break;
		}//Fine switch

		// Reached only for RESULT_OK; the early return above skips it.
		super.onActivityResult(requestCode, resultCode, data);
		}

	
	

	


	/**
	 * Invia al server i dati aggiornati del profilo
	 */

	private void updateInBackground() {
		new AsyncTask<Void,Void,String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg;
				ArrayList<String[]> nameValuePair;
				nameValuePair=new ArrayList<String[]>(10);
				try {
					// All profile fields go to the server endpoint in one request built from the
					// pairs below.
					NetworkConnectionManager request=new NetworkConnectionManager("https://chat-server.example/app/server.php");
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					// If registration throws, the generic catch below ends the task as "error" and
					// no update is sent.
					gcm.register(SENDER_ID);

					nameValuePair.add(new String[]{ "request", "UPDATE_USER" });
					nameValuePair.add(new String[]{ "id_utente", UserConstants.id_utente });
					nameValuePair.add(new String[]{ "titolo", UserConstants.titolo });
					// For an ArrayAdapter the item id is the position, so this sends the index in
					// specialtyArray, not the specialty text; the third entry is sent as "2".
					nameValuePair.add(new String[]{ "qualifica", String.valueOf(specialty.getSelectedItemId()) });
					nameValuePair.add(new String[]{ "email", email.getText().toString() });
					nameValuePair.add(new String[]{ "password", password.getText().toString() });
					nameValuePair.add(new String[]{ "citta", citta.getText().toString() });
					// Sends the text of the selected state, not its position as for the specialty.
					nameValuePair.add(new String[]{ "stato", (String)stati.getSelectedItem() });
					nameValuePair.add(new String[]{ "immagine", UserConstants.immagine });
					nameValuePair.add(new String[]{ "codice_fiscale", codice_fiscale.getText().toString() });
					nameValuePair.add(new String[]{ "numero_ordine", numero_ordine.getText().toString() });
					nameValuePair.add(new String[]{ "citta_attivita", citta_attivita.getText().toString() });
					nameValuePair.add(new String[]{ "anno_laurea", anno_laurea.getText().toString() });
					nameValuePair.add(new String[]{ "universita", universita.getText().toString() });
					nameValuePair.add(new String[]{ "lavoro_presso", lavoro_presso.getText().toString() });



					String risposta=request.PerformNetworkRequest(nameValuePair);
					Log.d("Doctor chat debug", "risposta: "+risposta);
					// Anything other than "ERROR" or the "errore" of a failed connection (case
					// ignored) counts as success and is stored locally. A null reply raises
					// NullPointerException and ends as "error".
					if(!risposta.equalsIgnoreCase("ERROR") && !risposta.equalsIgnoreCase("errore")){
						// The whole reply goes to updateUser. An SQLException here ends as "error"
						// even though the server has already accepted the update.
						SQLiteHandler db=new SQLiteHandler(context);
						db.updateUser(risposta);
						return "ok";
					}

				} catch(NullPointerException ex){
					ex.printStackTrace();
					msg = "NullPointerException :" + ex.getMessage() + ex.getLocalizedMessage();
					Log.d("Doctor chat debug",msg); }

				catch(SQLException ex){
					ex.printStackTrace();
					msg = "Eccezione sql in registerInBackground :" + ex.getMessage();
					Log.d("Doctor chat debug",msg); }

				catch(Exception ex){
					ex.printStackTrace();
					msg = "Error :" + ex.getMessage();
					Log.d("Doctor chat debug",msg); }

				// Reached on every exception and on an "ERROR" or "errore" reply.
				return "error";
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.d("Doctor chat debug", msg);
				if(bd!=null)bd.dismiss();
				// Only "error" is returned for failures, so "ok" shows the saved message and
				// "error" shows the server error.
				if(!msg.equalsIgnoreCase("error")){
					Toast.makeText(context, getResources().getString(R.string.dati_salvati), Toast.LENGTH_LONG).show();}
				else {Toast.makeText(context, getResources().getString(R.string.error_server), Toast.LENGTH_LONG).show();}
			}
		}.execute(null, null, null);
	}



	/**
	 * Shows the dialog's progress bar and starts the update; onPostExecute dismisses the dialog.
	 * Each press starts a further update.
	 */
	protected View.OnClickListener continuaListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			bd.getProgressBar().startAnimation(bd.getAnimation());
			bd.getProgressBar().setVisibility(View.VISIBLE);
			updateInBackground();

		}
	};

	/**
	 * Closes the dialog without sending anything.
	 */
	protected View.OnClickListener dismissListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			bd.dismiss();
		}
	};




	/**
	 * Only defers to Activity; the same holds for onResume below.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}



}
