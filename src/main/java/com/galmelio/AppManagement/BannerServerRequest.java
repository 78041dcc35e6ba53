/*
 * Background task that posts name/value pairs to the server and, in onPostExecute, hands the
 * parsed reply to BannerManager.initialize. doInBackground stores the raw reply in a field, and
 * onPostExecute reads that field rather than its argument.
 */
package com.galmelio.AppManagement;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.galmelio.R;

import java.util.ArrayList;

public class BannerServerRequest extends AsyncTask<String, Void, String> {

	private Context context;
	private ArrayList<String[]> list;
	private NetworkConnectionManager request;
	/**
	 * "nessuna" marks that no reply was stored, and onPostExecute skips parsing while it holds.
	 */
	private String risposta = "nessuna";
	private Dialog d;
	Activity activity;

	public BannerServerRequest(Context context, ArrayList<String[]> nameValuePairToAttachOnTheRequest) {


		this.context = context;
		this.list = nameValuePairToAttachOnTheRequest;


	}

	@Override
	protected String doInBackground(String... params) {


		try {

			request = new NetworkConnectionManager("http://messaging-host.example/api/endpoint.php");
			risposta = request.PerformNetworkRequest(list);
			Log.d("Doctor chat debug", "risposta: " + risposta);
			// An "errore" reply returns null, which makes onPostExecute show the server error
			// toast.
			if (risposta.equalsIgnoreCase("errore")) {

				return null;
			}

		} catch (NullPointerException e) {

			e.printStackTrace();
			Log.d("Doctor chat debug", "Nullpointer exception in ServerRequest");

		} catch (Exception e) {

			e.printStackTrace();
			Log.d("Doctor chat debug", "generic exception in ServerRequest");

		}

		return "Ok";
	}

	@Override
	protected void onPostExecute(String result) {

		if (result == null) {

			Toast.makeText(context, context.getResources().getString(R.string.error_server), Toast.LENGTH_LONG).show();

		} else {

			try {

				// Parses only when a reply was stored. Parse failures are logged, and the banner
				// keeps its previous values.
				if (!risposta.equalsIgnoreCase("nessuna")) {

					BannerManager.initialize(JSONParserManager.getBanner(risposta));
				}

			} catch (NullPointerException e) {

				e.printStackTrace();
				Log.d("Doctor chat debug", "Errore nullpointer exception in ServerRequest");

			} catch (Exception e) {

				e.printStackTrace();
				Log.d("Doctor chat debug", "Errore eccezione generica in ServerRequest");

			}

		}

	}

}
