package com.galmelio;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

public class ActivityCondizioni extends Activity {
	 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_condizioni);
         
        WebView v=(WebView)findViewById(R.id.webView1);
        // The page is loaded from the app's raw resources through the android_res file URL, so the
        // file-URL access settings below decide which other local files and origins its scripts
        // may reach.
        v.loadUrl("file:///android_res/raw/general_agreements.html");
        //abilita lo zoom sulla pagina
        v.getSettings().setBuiltInZoomControls(true);
        //abilita il supporto javascript
        v.getSettings().setJavaScriptEnabled(true);
        //permetti il caricamento automatico delle immagini
        v.getSettings().setLoadsImagesAutomatically(true);
        //permetti alla pagina l'accesso a risorse di qualsiasi origine
        v.getSettings().setAllowUniversalAccessFromFileURLs(true);
        //permetti alla pagina l'accesso ad altri file locali
        v.getSettings().setAllowFileAccessFromFileURLs(true);

    	
    }
 
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_condizioni, menu);
		// Returning false keeps the inflated menu from being shown, so the action_settings branch
		// below is never reached.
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
}
