/*
 * Preference screen built from the settings XML that mirrors four boolean preferences into public
 * static fields, which other code can read without opening SharedPreferences.
 * updatePreferencesConstants refreshes all four on create, resume and pause. Between onResume and
 * onPause the activity is registered as a change listener and updates the changed field at once.
 * Only a change to the email-notification preference is also sent to the server, as
 * CHANGE_EMAIL_NOTIFICATION with the value 1 or 0.
 */
package com.galmelio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galmelio.AppManagement.ResponseFromServer;
import com.galmelio.AppManagement.SimpleServerRequest;
import com.galmelio.AppManagement.UserConstants;

import java.util.ArrayList;

public class SettingsActivity extends PreferenceActivity 
implements
SharedPreferences.OnSharedPreferenceChangeListener
{

	static public final String KEY_NOTIFICHE_ATTIVE="pref_key_notifiche_attive";
	static public final String KEY_NOTIFICHE_EMAIL="pref_key_notifiche_email";
	static public final String KEY_INFO="pref_key_info";
	static public final String KEY_VERSIONE="pref_key_versione";
	static public final String KEY_COMMENTO="pref_key_commento";

	
	/*
	 * impostazioni per silenziare casi e gruppi
	 */
	static public final String KEY_SILENZIA_CASO="pref_key_silenzia_caso";
	static public final String KEY_SILENZIA_GRUPPO="pref_key_silenzia_gruppo";
	
	/* Impostazioni di default */
	static public boolean IS_EMAIL_NOTIFICATION_ACTIVE=true;
	/**
	 * These initial values match the fallbacks in updatePreferencesConstants, so they hold until
	 * storage is first read.
	 */
	static public boolean IS_PHONE_NOTIFICATION_ACTIVE=true;
	static public boolean SILENZIA_CASO=false;
	static public boolean SILENZIA_GRUPPO=false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		updatePreferencesConstants();
	}
	
	

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Runs only while registered, between onResume and onPause; keys not tested here are
		// ignored.
		if(key.equals(KEY_NOTIFICHE_EMAIL)){
			findPreference(key);
			IS_EMAIL_NOTIFICATION_ACTIVE=sharedPreferences.getBoolean(KEY_NOTIFICHE_EMAIL, true);
			Log.d("Doctor chat debug", "Preference "+KEY_NOTIFICHE_EMAIL+ " "+" cambiata: nuovo valore: "+String.valueOf(IS_EMAIL_NOTIFICATION_ACTIVE));
			// comunica al server la nuova impostazione delle notifiche email
			ArrayList<String[]> parameters=new ArrayList<String[]>(); 
			parameters.add(new String[]{"request","CHANGE_EMAIL_NOTIFICATION"});
			// Sends the new state as 1 or 0 together with the user id; the server response is only
			// logged.
			parameters.add(new String[]{"value", IS_EMAIL_NOTIFICATION_ACTIVE ? "1" : "0" });
			parameters.add(new String[]{"id_utente" ,UserConstants.id_utente});
			SimpleServerRequest req=new SimpleServerRequest(this, parameters, new ResponseFromServer() {
				
				@Override
				public void ReceivedResponseFromServer(Object response) {
					Log.d("Doctor chat debug", (String)response);
				}
			});
			req.execute();
		}
		else if(key.equals(KEY_NOTIFICHE_ATTIVE)){
			IS_PHONE_NOTIFICATION_ACTIVE=sharedPreferences.getBoolean(KEY_NOTIFICHE_ATTIVE, true);
			Log.d("Doctor chat debug", "Preference"+KEY_NOTIFICHE_ATTIVE+ " cambiata: nuovo valore: "+String.valueOf(IS_PHONE_NOTIFICATION_ACTIVE));
		}	
		else if(key.equals(KEY_SILENZIA_CASO)){
			SILENZIA_CASO=sharedPreferences.getBoolean(KEY_SILENZIA_CASO, true);
			Log.d("Doctor chat debug", "Preference "+KEY_SILENZIA_CASO+ " cambiata: nuovo valore: "+String.valueOf(SILENZIA_CASO));
		}
		else if(key.equals(KEY_SILENZIA_GRUPPO)){
			SILENZIA_GRUPPO=sharedPreferences.getBoolean(KEY_SILENZIA_GRUPPO, true);
			Log.d("Doctor chat debug", "Preference "+KEY_SILENZIA_GRUPPO+ " cambiata: nuovo valore: "+String.valueOf(SILENZIA_GRUPPO));
		}
	}
	
	/**
	 * Setta lo stato delle costanti delle preferenze.
	 */
	private void updatePreferencesConstants(){
		// The fallbacks apply only when a key has never been stored: notifications default on,
		// muting defaults off.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		IS_EMAIL_NOTIFICATION_ACTIVE=sharedPref.getBoolean(KEY_NOTIFICHE_EMAIL, true);
		IS_PHONE_NOTIFICATION_ACTIVE=sharedPref.getBoolean(KEY_NOTIFICHE_ATTIVE, true);
		SILENZIA_CASO=sharedPref.getBoolean(KEY_SILENZIA_CASO, false);
		SILENZIA_GRUPPO=sharedPref.getBoolean(KEY_SILENZIA_GRUPPO, false);

	}


	@Override
	protected void onResume() {
		super.onResume();
		// Set up a listener for key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Rereads all four values so the statics match storage even if preferences changed while
		// the listener was off.
		updatePreferencesConstants();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregister the listener
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// Final reread after unregistering, so the statics hold the last stored values once the
		// screen is left.
		updatePreferencesConstants();
	}

	
}
