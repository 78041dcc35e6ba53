/*
 * Runs the sign-up screen. onCreate starts a request that loads the specialty list, wires up the
 * form and checks a few fields when the register button is pressed. registerInBackground then gets
 * a Google Cloud Messaging registration id on a worker thread and posts every form value as
 * name/value pairs. A normal reply is stored as the local user and MainActivity is restarted as a
 * fresh task. The fields data_nascita and permessi are set while a registration runs and read by
 * the background task.
 */
package com.galmelio;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.galmelio.AppManagement.ExternalStorageManagement;
import com.galmelio.AppManagement.NetworkConnectionManager;
import com.galmelio.AppManagement.SQLiteHandler;
import com.galmelio.AppManagement.ServerRequest;
import com.galmelio.AppManagement.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;

/**
 * Also listens for popup menu clicks through onMenuItemClick.
 */
public class Activity_registrati extends Activity implements
		PopupMenu.OnMenuItemClickListener {

	// Context's variables
	private Context context = this;

	// View components
	private EditText nome_utente;
	private EditText cognome;
	private EditText email;
	private EditText ripeti_email;
	private EditText citta;
	private EditText password;
	private EditText codice_fiscale;
	private EditText numero_ordine;
	private EditText lavoro_presso;
	private Spinner specialty;
	private Spinner titolo;
	private Spinner stati;
	private ProgressBar pb;
	private DatePicker data_di_nascita;
	private EditText universita;
	private EditText anno_laurea;
	private EditText citta_attivita;

	// Animations
	private Animation fadeOutAnimation;

	/**
	 * Set in the button handler just before registerInBackground starts, as year-month-day with
	 * the month made 1-based and no zero padding. For example, year 1980, month index 0 and day 5
	 * give "1980-1-5".
	 */
	protected String data_nascita;

	// GCM variables
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	// Private variablbes
	protected String permessi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registrazione);

		// Creating eternal storage manager
		ExternalStorageManagement.initialize();

		// Set up of actionbar appearence
		ActionBar actionbar = getActionBar();
		actionbar.setTitle(getResources().getString(
				R.string.actionbar_title_registrati));
		actionbar.setLogo(R.drawable.ic_launcher);
		actionbar.setHomeButtonEnabled(true);

		// Default level; the background task recomputes it from the selected title before sending.
		permessi = "full";

		pb = (ProgressBar) findViewById(R.id.progressBar_main);
		fadeOutAnimation = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);

		/* Dichiarazione array e getione dati specialty registrazione */
		ArrayList<String> array_specialty = new ArrayList<String>(250);

		// Creazione dello spinner e dell'adapter

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, array_specialty);
		// The adapter wraps array_specialty itself, so anything added to that list is what the
		// specialty spinner shows.
		spinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Each entry is a two-element array of key then value; 10 is only an initial capacity.
		ArrayList<String[]> nameValuePair = new ArrayList<String[]>(10);
		nameValuePair.add(new String[] { "request", "GET_ALL_SPECIALTY" });

		// The same list and adapter are handed to the task and later set on the specialty spinner,
		// so the task and the spinner share one backing list.
		ServerRequest task = new ServerRequest(this, nameValuePair);
		task.setSpecialtyRequest(array_specialty, spinnerArrayAdapter);
		task.execute();

		/* =========================================================== */

		// Layout components
		LinearLayout registrati_button = (LinearLayout) findViewById(R.id.bottone_registrati);
		data_di_nascita = (DatePicker) findViewById(R.id.datePicker);
		// setCalendarViewShown and setSpinnersShown exist only from Honeycomb on, so older devices
		// keep the picker's default look.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			data_di_nascita.setCalendarViewShown(false);
			data_di_nascita.setSpinnersShown(true);
		}

		nome_utente = (EditText) findViewById(R.id.EditText_nome);
		cognome = (EditText) findViewById(R.id.EditText_cognome);
		specialty = (Spinner) findViewById(R.id.Spinner_specialty);
		stati = (Spinner) findViewById(R.id.Spinner_stati);
		titolo = (Spinner) findViewById(R.id.spinner_titolo);
		email = (EditText) findViewById(R.id.EditText_email);
		ripeti_email = (EditText) findViewById(R.id.EditText_ripetiemail);
		password = (EditText) findViewById(R.id.EditText_password);
		citta = (EditText) findViewById(R.id.EditText_citta);
		codice_fiscale = (EditText) findViewById(R.id.EditText_codicefiscale);
		numero_ordine = (EditText) findViewById(R.id.EditText_numeroordine);
		citta_attivita = (EditText) findViewById(R.id.EditText_citta_attivita);
		universita = (EditText) findViewById(R.id.EditText_universita);
		anno_laurea = (EditText) findViewById(R.id.EditText_annolaurea);
		lavoro_presso = (EditText) findViewById(R.id.EditText_lavoropresso);

		// ----------------------------------

		specialty.setAdapter(spinnerArrayAdapter);

		// ///////////////////////////// Bottone REGISTRATI
		// //////////////////////////////
		registrati_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (checkCampi()) {
					// The progress bar stays visible until onPostExecute hides it, whatever the
					// outcome.
					pb.setVisibility(View.VISIBLE);
					/* Troviamo la data di nascita */
					data_nascita = String.valueOf(data_di_nascita.getYear())
							+ "-" + (data_di_nascita.getMonth() + 1) + "-"
							+ data_di_nascita.getDayOfMonth();

					Log.d("Doctor chat debug", "Testi inseriti: "
							+ nome_utente.getText().toString() + " "
							+ cognome.getText().toString() + " ");
					// Returns at once; the result is handled in onPostExecute on the UI thread.
					registerInBackground();
				} else {
					// Reached whenever checkCampi fails; the failing field also carries its own
					// error text.
					Toast.makeText(
							context,
							getResources().getString(
									R.string.campi_con_asterisco_obbligatori),
							Toast.LENGTH_LONG).show();
				}
			}

		});

	}

	/**
	 * checkCampi controlla i campi inseriti per verificarne la validità
	 * 
	 * @return true se tutti i campi controllati sono validi
	 */
	private boolean checkCampi() {
		// Checks fields in a fixed order and stops at the first failure, clearing the error only
		// on fields that passed. Errors on later fields stay from an earlier attempt. Name,
		// surname and city need at least 3 characters and email at least 6, so "Al" fails here.
		// Password, tax code and the other fields are not checked.
		if (nome_utente.getText().length() < 3) {
			nome_utente
					.setError(getResources().getString(R.string.campo_obbligatorio));
			return false;
		} else {
			nome_utente.setError(null);
			if (cognome.getText().length() < 3) {
				cognome.setError(getResources().getString(
						R.string.campo_obbligatorio));
				return false;
			} else {
				cognome.setError(null);
				if (email.getText().length() < 6) {
					email.setError(getResources().getString(
							R.string.email_diverse));
					return false;
				} else {
					email.setError(null);
					if (!ripeti_email
							.getText()
							.toString()
							.equalsIgnoreCase(email.getText().toString())) {
						ripeti_email.setError(getResources().getString(
								R.string.email_diverse));
						return false;
					} else {
						ripeti_email.setError(null);
						if (citta.getText().length() < 3) {
							citta.setError(getResources().getString(
									R.string.campo_obbligatorio));
							return false;
						}
						citta.setError(null);
						return true;
					}
				}
			}
		}
	}

	/*
	 * Invia i dati dell'utente al server e se tutto va bene salva l'utente nel
	 * database locale
	 */
	private void registerInBackground() {
		// The result string is one of "email_exists", "ok" or "error", and onPostExecute branches
		// on it.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				ArrayList<String[]> nameValuePairs = new ArrayList<String[]>(10);
				try {
					NetworkConnectionManager request = new NetworkConnectionManager(
							"https://registration.example/api/service.php");

					GoogleCloudMessaging gcm;

					gcm = GoogleCloudMessaging.getInstance(context);

					// Blocks on the network, which is why it runs here rather than on the UI
					// thread. Any exception it throws ends in the catch blocks and the result
					// "error".
					String regid = gcm.register(SENDER_ID);
					// Only the last title entry counts as a student. With 4 titles, position 3
					// gives "student" and positions 0 to 2 give "full".
					if (titolo.getSelectedItemPosition() == (titolo.getCount() - 1)) {
						permessi = "student";
					} else {
						permessi = "full";
					}
					Log.d("Doctor chat debug", "Permessi: " + permessi);
					nameValuePairs.add(new String[] { "request",
							"REGISTER_USER" });
					nameValuePairs.add(new String[] { "titolo",
							(String) titolo.getSelectedItem() });
					nameValuePairs.add(new String[] { "nome_utente",
							nome_utente.getText().toString() });
					nameValuePairs.add(new String[] { "cognome",
							cognome.getText().toString() });
					// With an ArrayAdapter the item id equals the position, so this sends the
					// specialty's index, not its text.
					nameValuePairs.add(new String[] { "specialty",
							String.valueOf(specialty.getSelectedItemId()) });
					nameValuePairs.add(new String[] { "email",
							email.getText().toString() });
					nameValuePairs.add(new String[] { "password",
							password.getText().toString() });
					nameValuePairs.add(new String[] { "citta",
							citta.getText().toString() });
					nameValuePairs.add(new String[] { "stato",
							(String) stati.getSelectedItem() });
					nameValuePairs
							.add(new String[] {
									"immagine",
									"http://registration.example/api/images/user_default.png" });
					nameValuePairs.add(new String[] { "data_di_nascita",
							data_nascita });
					nameValuePairs.add(new String[] { "codice_fiscale",
							codice_fiscale.getText().toString() });
					nameValuePairs.add(new String[] { "numero_ordine",
							numero_ordine.getText().toString() });
					nameValuePairs.add(new String[] { "citta_attivita",
							citta_attivita.getText().toString() });
					nameValuePairs.add(new String[] { "anno_laurea",
							anno_laurea.getText().toString() });
					nameValuePairs.add(new String[] { "universita",
							universita.getText().toString() });
					nameValuePairs.add(new String[] { "lavoro_presso",
							lavoro_presso.getText().toString() });
					nameValuePairs.add(new String[] { "telefono",
							Utils.getDeviceName() });
					// Links this device's messaging id to the account on the server side.
					nameValuePairs.add(new String[] { "gcm_id", regid });
					nameValuePairs.add(new String[] { "permessi", permessi });

					String risposta = request
							.PerformNetworkRequest(nameValuePairs);
					Log.d("Doctor chat debug", "risposta: " + risposta);
					// Logs every pair sent, with the password value replaced by asterisks.
					for (String[] pair : nameValuePairs) {
						// la password non viene scritta nel log
						Log.d("Doctor chat debug", pair[0] + "="
								+ ("password".equals(pair[0]) ? "***" : pair[1]));
					}
					// "EMAIL_EXISTS" maps to "email_exists". "ERROR" or "errore" in any case falls
					// through to the final "error". Any other reply is treated as the user record
					// and saved locally. If the reply were null, this call would throw
					// NullPointerException, which is caught and also ends as "error".
					if (risposta.equalsIgnoreCase("EMAIL_EXISTS")) { // mail
																	// già
																	// esistente
						return "email_exists";
					} else if (!risposta.equalsIgnoreCase("ERROR")
							&& !risposta.equalsIgnoreCase("errore")) {
						SQLiteHandler db = new SQLiteHandler(context);
						db.insertUser(risposta);

						return "ok";

					}

				} catch (NullPointerException e) {
					e.printStackTrace();
					String msg = "NullPointerException :" + e.getMessage()
							+ e.getLocalizedMessage();
					Log.d("Doctor chat debug", msg);
				} catch (SQLException e) {
					e.printStackTrace();
					String msg = "Eccezione sql in registerInBackground :"
							+ e.getMessage();
					Log.d("Doctor chat debug", msg);
				} catch (Exception e) {
					e.printStackTrace();
					String msg = "Error :" + e.getMessage();
					Log.d("Doctor chat debug", msg);
				}
				return "error";
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.d("Doctor chat debug", msg);
				// The fade starts but the bar is made invisible at once.
				pb.startAnimation(fadeOutAnimation);
				pb.setVisibility(View.INVISIBLE);
				// Email already registered shows a dialog, and the user stays on the form to
				// change it.
				if (msg.equalsIgnoreCase("email_exists")) {
					Utils.showDialog(context, getResources().getString(
							R.string.avviso), getResources().getString(
							R.string.email_esistente));
				} else if (msg.equalsIgnoreCase("error")) {
					Toast.makeText(context, getResources().getString(
							R.string.error_server), Toast.LENGTH_LONG).show();
				} else {
					// NEW_TASK with CLEAR_TASK removes this screen and the rest of the back stack,
					// so Back from MainActivity does not return here. "first_access" is passed as
					// the string "true", not a boolean.
					overridePendingTransition(0, 0);
					Intent i = new Intent(Activity_registrati.this,
							MainActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.putExtra("first_access", "true");
					startActivity(i);
				}

			}

		}.execute(null, null, null);
	}

	/**
	 * Returning true without inflating anything shows an options menu with no items; only the
	 * action bar home button acts.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean itemSelected = false;
		// The action bar home button closes the form; other ids go to the default handling.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			itemSelected = true;
			break;
		}
		if (!itemSelected) {
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Ids other than the two chat items return false and are left unhandled.
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.chat_pubblica:
			Toast.makeText(this, "Chat pubblica", Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.chat_privata:
			Toast.makeText(this, "Chat privata", Toast.LENGTH_LONG).show();
			result = true;
			break;
		}
		return result;
	}

	/**
	 * Only delegates, so Back behaves as the default and finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		// Only delegates; nothing is refreshed on resume.
		super.onResume();
	}
	
}
