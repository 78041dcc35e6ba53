/*
 * Signs a user in. The login button first gets a GCM registration id on a background thread, then
 * validates the form and posts USER_LOGIN with email, password and that id. A user reply is stored
 * through SQLiteHandler and MainActivity starts in a cleared task; other replies show a dialog or
 * a toast. A separate link opens a dialog that posts RESET_PASSWORD for the typed email.
 */
package com.galmelio;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galmelio.AppManagement.ResponseFromServer;
import com.galmelio.AppManagement.SQLiteHandler;
import com.galmelio.AppManagement.SimpleServerRequest;
import com.galmelio.AppManagement.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;

public class Activity_login extends Activity {
	/**
	 * Set by the background registration and read again when the login request is built.
	 */
	protected String regid;
	private EditText email;
  	private EditText password;
  	protected Activity activity = this;
  	protected Context context = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		email = (EditText) findViewById(R.id.email_accedi);
		password = (EditText) findViewById(R.id.password_accedi);
		TextView reset_password = (TextView) findViewById(R.id.reset_password);
		reset_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirmation dialog; only the positive button sends a request.
				new AlertDialog.Builder(context)
			    .setTitle(getResources().getString(R.string.reset_password_title))
			    .setMessage(getResources().getString(R.string.reset_password_messaggio))
			    .setPositiveButton(getResources().getString(R.string.inviami_password), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			        	ArrayList<String[]> parameters = new ArrayList<String[]>();
			        	String _email = email.getText().toString();
			        	parameters.add(new String[] { "request", "RESET_PASSWORD" });
		    		    parameters.add(new String[] { "email", _email });
		    		    // The request is built before the check below and is only executed when
		    		    // the email is long enough.
		    		    SimpleServerRequest req = new SimpleServerRequest(context, parameters, new ResponseFromServer() {
							@Override
							public void ReceivedResponseFromServer(Object object) {
								String res = (String) object;
								// Exact, case-sensitive match on the reply; any other reply is
								// reported as a sent reset email.
								if(res.equals("EMAIL_NOT_FOUND") == true) {
									Toast.makeText(context, getResources().getString(R.string.nessuna_mail_trovata), Toast.LENGTH_LONG).show();
								} else {
									Log.d("Doctor chat debug","Risposta: " + res);
									Toast.makeText(context, getResources().getString(R.string.email_resetpassword_inviata), Toast.LENGTH_LONG).show();
								}
							}
						});
		    		    // Fewer than three characters, such as "ab", marks the field with an error
		    		    // and sends nothing.
		    		    if(email.length() < 3) {
		    				email.setError(getResources().getString(R.string.errore_email_reset_password));
		    			} else {
		    				req.execute();
		    			}
			        }
			     })
			    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			            // do nothing
			        }
			     })
			    .setIcon(android.R.drawable.ic_dialog_alert)
			     .show();
			}
		});
		// Final so the callbacks below can show and hide it.
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.login_progressBar);
		email.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.bianco)));
		password.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.bianco)));
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.accedi));
		actionBar.setHomeButtonEnabled(true);
		actionBar.setLogo(R.drawable.ic_launcher);
		FrameLayout accedi = (FrameLayout) findViewById(R.id.bottone_accedi);
		accedi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// gcm.register performs a blocking network call, so it runs in doInBackground, and
				// the result is handled back on the main thread in onPostExecute.
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						try {
							GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
							regid = gcm.register("YOUR_GCM_SENDER_ID");
						} catch (IOException ex) {
							ex.printStackTrace();
							// Any failure in registration returns null, which onPostExecute turns
							// into an error toast.
							return null;
						} catch (Exception ex) {
							ex.printStackTrace();
							return null;
						}

						return regid;
					}

					@Override
					protected void onPostExecute(String msg) {
						// Without a push id the user would get no notifications: no login then.
						if (msg == null) {
							Toast.makeText(context, getResources().getString(R.string.errore_generico), Toast.LENGTH_LONG).show();
							return;
						}
						ArrayList<String[]> parameters = new ArrayList<String[]>();
						String _email = email.getText().toString();
						String _password = password.getText().toString();
						parameters.add(new String[] { "request", "USER_LOGIN" });
						parameters.add(new String[] { "email", _email });
						parameters.add(new String[] { "password", _password });
						parameters.add(new String[] { "gcm_id", regid });
						Log.d("Doctor chat debug","Mando richiesta con email=" + _email + " gcm_id=" +regid);
						// The reply is compared case-insensitively: NO_USER_FOUND shows a dialog,
						// "errore" shows a toast, and anything else is taken as the user record.
						SimpleServerRequest req = new SimpleServerRequest(context, parameters, new ResponseFromServer() {
							@Override
							public void ReceivedResponseFromServer(Object object) {
								String res = (String) object;
								Log.d("Doctor chat debug","Risposta: " + res);
								if(res.equalsIgnoreCase("NO_USER_FOUND") == true) {
									Utils.showDialog(context, getResources().getString(R.string.avviso), getResources().getString(R.string.email_o_password_errati));
								} else if(res.equalsIgnoreCase("errore")) {
									Toast.makeText(context, getResources().getString(R.string.error_server), Toast.LENGTH_LONG).show();
								} else {
									// The raw reply text is handed to insertUser as the user's
									// data.
									SQLiteHandler db = new SQLiteHandler(context);
									db.insertUser(res);
									overridePendingTransition(0, 0);
									Intent i = new Intent(Activity_login.this, MainActivity.class);
									// NEW_TASK with CLEAR_TASK removes this screen from the task,
									// so back does not return to login.
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(i);
								}
								// The progress bar is hidden after every kind of reply.
								progressBar.setVisibility(View.INVISIBLE); 
							}
						});
						// Validation happens only after registration, so a GCM id is requested
						// even when the form turns out invalid.
						if (validateForm() == true) {
							progressBar.setVisibility(View.VISIBLE);
							req.execute();
						}
					}
				}.execute();
			}
		});
	}
	
	/**
	 * Checks email before password and flags only the first short field; a field needs at least
	 * three characters.
	 */
	private boolean validateForm() {
		boolean returnValue = false;
		if (email.getText().toString().length() < 3) {
			email.setError(getResources().getString(R.string.campo_obbligatorio));
		} else if (password.getText().toString().length() < 3) {
			password.setError(getResources().getString(R.string.campo_obbligatorio));
		} else {
			returnValue = true;
		}
		return returnValue;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_login, menu);
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Asks the runtime for a garbage collection as this screen is destroyed.
		Runtime.getRuntime().gc();
		super.onDestroy();
	}
}
