package com.galmelio.AppManagement;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galmelio.R;

import java.util.ArrayList;

/**
 * This class is a single instance of an AsyncTask which connects to a server,
 * sends the parameters, receives the server response, and performs a specific action if its done properly.
 * 
 */

public class SimpleServerRequest extends AsyncTask<String, Void, String>{
	
	private ArrayList<String[]> parameters;
	private ResponseFromServer activityCallback;
	private Context context;
	/**
	 * Must be set before execute. Otherwise the listener call throws, but the response, already
	 * assigned, is still delivered.
	 */
	private onSendingRequestListener onSendingRequest;

	public SimpleServerRequest(Context context,ArrayList<String[]> nameValuePairToAttachOnTheRequest, ResponseFromServer  activityToCallback){
		this.parameters=nameValuePairToAttachOnTheRequest;
		this.activityCallback=activityToCallback;
		this.context=context;
	}

	/**
	 * Set the code to execute in the background with the server response, once it is received.
	 * @param listener
	 */
	public void setBeforeSendingRequestBlock(onSendingRequestListener listener){
		// The listener runs on the background thread after the response arrives and before
		// onPostExecute.
		onSendingRequest=listener;
	}
	
	@Override
	protected String doInBackground(String... params) {
		// Stays null if the request throws. Then the error toast is shown and the callback
		// receives null.
		String response=null;
		try{
			NetworkConnectionManager request=new NetworkConnectionManager("https://chat-server.example/app2/api.php");
			response=request.PerformNetworkRequest(parameters);
			onSendingRequest.onSendingRequest(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	@Override
	protected void onPostExecute(String result){
		if(result==null)
			Toast.makeText(context,context.getResources().getString(R.string.error_server), Toast.LENGTH_LONG).show();
		// Always called, with null on failure, so the callback must handle null.
		activityCallback.ReceivedResponseFromServer(result);
	}
}
