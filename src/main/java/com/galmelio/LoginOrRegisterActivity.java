/*
 * Acts as the entry screen. When the local database reports a registered user, it forwards
 * straight to MainActivity and closes itself. Otherwise it shows two buttons that open the login
 * and registration screens. It returns no result, and it is left on the back stack under those
 * screens.
 */
package com.galmelio;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.galmelio.AppManagement.SQLiteHandler;

public class LoginOrRegisterActivity extends Activity {
	
	//Context
	protected Context context = this;
	
	//Riferimento all'activity corrente
	protected Activity activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Utente gia' registrato: vado direttamente alla home
		if(new SQLiteHandler(context).isRegistered()){
			// Finishing here keeps this screen out of the back stack, so Back from MainActivity
			// does not return to it.
			startActivity(new Intent(this,MainActivity.class));
			finish();
			// Returning stops the layout and listeners from being set up on an activity that is
			// already finishing.
			return;
		}
		setContentView(R.layout.activity_login_or_register);
		
		//Animazioni
		AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_down);
		AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_up);
		
		//Modifico actionbar
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.accedi_o_registrati));
		actionBar.setHomeButtonEnabled(true);
		actionBar.setLogo(R.drawable.ic_launcher);
		
		//Oggetti con listener: ACCEDI e REGISTRATI
		final FrameLayout accedi = (FrameLayout) findViewById(R.id.bottone_accedi);
		final FrameLayout registrati = (FrameLayout) findViewById(R.id.bottone_registrati);
		LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayout_accedi);
		
		//Listener short click
		final View.OnClickListener accediListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Started without finish, so Back returns to this choice screen.
				startActivity(new Intent(LoginOrRegisterActivity.this,Activity_login.class));
			}
		};
		
		final View.OnClickListener registratiListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginOrRegisterActivity.this,Activity_registrati.class));
			}
		};
		
		//listener
		accedi.setOnClickListener(accediListener);
		registrati.setOnClickListener(registratiListener);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login_or_register, menu);
		// Returning false tells the framework not to display the menu just inflated.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		
	    // This only asks the runtime to collect garbage; it may ignore the request.
	    Runtime.getRuntime().gc();
	    super.onDestroy();
		
	}

}
