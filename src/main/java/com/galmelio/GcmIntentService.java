/*
 * Handles each incoming cloud-messaging intent on the IntentService worker thread and turns it
 * into a notification that opens Activity_chat for the chat named in the extras. Send-error and
 * deleted-message events are posted at once with default values. A regular message is also posted
 * at once if it carries the simple-push marker. Otherwise its id is used to fetch the full message
 * from the server in an AsyncTask, which caches any image thumbnail. It then decides whether to
 * notify and, if that chat is open, appends the message to the chat list. The decision reads
 * static state owned elsewhere: SettingsActivity flags, Utils.currentIdChat, Activity_chat.adapter
 * and OnPauseActivated, and DataStructures.listRows.
 */
package com.galmelio;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galmelio.AppManagement.DataStructures;
import com.galmelio.AppManagement.ExternalStorageManagement;
import com.galmelio.AppManagement.JSONParserManager;
import com.galmelio.AppManagement.NetworkConnectionManager;
import com.galmelio.AppManagement.ThumbnailCreator;
import com.galmelio.AppManagement.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.TreeMap;

public class GcmIntentService extends IntentService {
	
	/**
	 * Every notify call uses this same id, so a new notification replaces the one already shown
	 * instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	
	public static final String TAG = "GCM Demo";
	/**
	 * Set only in the regular-message branch and read later by sendNotification to build the
	 * server request, so other branches leave the previous value in place.
	 */
	private String id_messaggio = "";
	private String id_utente = "";
	/**
	 * Static and public; each fetch overwrites it with the parsed messages of the latest response.
	 */
	public static ArrayList<TreeMap<String,String>> NEW_MESSAGE;

	public GcmIntentService() {
		// The name labels the worker thread that runs onHandleIntent.
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			
			//Valori di default della notifica
			String title = "Doctor Chat";
			// These defaults are only used by the send-error and deleted branches; the message
			// branch overwrites all of them.
			String id_chat = "0";
			String tipo = "privata";
			String nome_chat = "chat";
			String allegato = "nessuno";
			
			/**
			 * Filter messages based on message type, ignoring any message
			 * types that are not handled here.
			 **/
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				sendNotification("Send error: " + extras.toString(),
						 title, id_chat, nome_chat, tipo, allegato);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification("Deleted messages on server: "
						+ extras.toString(), title, id_chat, nome_chat, tipo, allegato);
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				
				//prendo le infomazioni necessarie dalla notifica
				String message = extras.getString("message");
				// getString returns null for an absent key, which replaces the default rather than
				// keeping it.
				title = extras.getString("title");
				id_chat = extras.getString("id_chat");
				tipo = extras.getString("tipo");
				nome_chat = extras.getString("nome_chat");
				id_messaggio = extras.getString("id_messaggio");
				id_utente = extras.getString("id_utente");
				allegato = extras.getString("allegato");
				
				Log.i(TAG, "Received: " + extras.toString());
				Log.i(TAG, "Messaggio:  "+message+" id_utente:"+id_utente+" id_messaggio:"+id_messaggio);
				
				// Post notification of received message.
				sendNotification(message,title,id_chat,nome_chat,tipo,allegato);
				
			}
		}
		
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String msg, String titolo, String id_chat, String nomeChat, String tipochat, String allegato) {
		
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		 
		//Mi serve un intent da attaccare alla notifica
		Intent intent = new Intent(this,Activity_chat.class);
		intent.putExtra("idChat",id_chat);
		intent.putExtra("nomeChat",nomeChat);
		intent.putExtra("tipoChat", tipochat);
		// The single type value is passed under both keys that Activity_tue_chat fills separately.
		intent.putExtra("tipoChat2", tipochat);
		intent.putExtra("allegato",allegato);
		Log.d("Doctor chat debug", "idchat="+id_chat+" nomechat="+nomeChat+" tipochat="+tipochat);
		// FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so tapping
		// opens the chat of the newest push.
		PendingIntent contentIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_CANCEL_CURRENT);
		
	    // The light blinks blue, 1200 ms on and 2000 ms off.
	    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			    .setSmallIcon(R.drawable.ic_launcher)
			    .setContentTitle(titolo)
			    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
			    .setAutoCancel(true)
			    .setContentText(msg)
			    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			    .setLights(Color.BLUE, 1200, 2000);
	    
	    // Only one branch can apply: "caso" chats are muted by SILENZIA_CASO, "gruppo" chats by
	    // SILENZIA_GRUPPO, and every other type keeps the default sound.
	    if(SettingsActivity.SILENZIA_CASO && tipochat.equalsIgnoreCase("caso"))
	    {
	    	Log.d("Doctor chat debug","Tolgo il suono.. casi silenziati");
	    	mBuilder.setSound(null);
	    }
	    else if(SettingsActivity.SILENZIA_GRUPPO && tipochat.equalsIgnoreCase("gruppo"))
	    {
	    	Log.d("Doctor chat debug","Tolgo il suono.. gruppi silenziati");
	    	mBuilder.setSound(null);
	    }
	    
	    mBuilder.setContentIntent(contentIntent);
	    
	    //Si tratta di una semplice push --> apro solo una notifica
	    if(msg.equalsIgnoreCase("$$_SIMPLE_PUSH_$$"))
	    {
	    	// A marker push skips the fetch, the settings check and the open-chat check.
	    	mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	    }
	    else
	    {
		    ArrayList<String[]> list = new ArrayList<String[]>(10);
			list.add(new String[] {"id_messaggio",id_messaggio});
			list.add(new String[] {"request","GET_SINGLE_MESSAGE"});
			
			new AsyncTask<String, Void, String>() {
				
				// This task's own messages: NEW_MESSAGE may already hold those of a later push.
				ArrayList<TreeMap<String,String>> messaggi;
				
				// Returns the raw server reply, "errore", or "" if the request itself threw.
				protected String doInBackground(String... params) {
						
						String risposta = "";
						
						try
						{
							NetworkConnectionManager request = new NetworkConnectionManager("https://chat-backend.example/server/chat.php");
							risposta = request.PerformNetworkRequest(list);
							
							if(!risposta.equalsIgnoreCase("errore"))
							{
								// An empty result makes get(0) throw; the generic catch below logs
								// it and leaves the response text as the result.
								NEW_MESSAGE = messaggi = JSONParserManager.leggiMessaggiJSON(risposta, getApplicationContext());
								
								//Inserisco il bitmap (se è una foto) nella mappa
								String nomeimmagine = NEW_MESSAGE.get(0).get("immagine");
								
								// The decoded 350x350 thumbnail is keyed by image file name, so
								// chat adapters can find it in BitmapList.
								if(Utils.isImage(nomeimmagine))
								{
									
									//Prendo il bitmap
									DataStructures.BitmapList.put(nomeimmagine, ThumbnailCreator.decodeFile(getApplicationContext(),ExternalStorageManagement.GALMELIO_IMAGE_PATH+nomeimmagine,350,350));
									
								}
							}
							else
							{
								risposta = "errore";
								
							}
							
						}
						catch(NullPointerException e)
						{
							
							Log.d("Doctor chat debug","Eccezione nullpointer in GCMIntentService: "+e.getMessage());
							
						}
						catch(Exception e)
						{
							Log.d("Doctor chat debug","Eccezione in GCMIntentService "+e.getMessage());
						}
						
						return risposta;
			        	
			        }	
				
				// The notification is skipped when the user is viewing this chat. For example,
				// with currentIdChat "7" and id_chat "7", nothing is posted unless Activity_chat
				// is paused. It is always skipped when phone notifications are off.
				protected void onPostExecute(String risposta) {
					
					 //Opzioni di notifica: se l'attivazione delle notifiche è attiva
					  if((!Utils.currentIdChat.equalsIgnoreCase(id_chat) || Activity_chat.OnPauseActivated) && SettingsActivity.IS_PHONE_NOTIFICATION_ACTIVE)
						  {
						  	mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
						  }
						  else{Log.d("Doctor chat debug","Non invio notifica: idchat="+Utils.currentIdChat+" e Settings="+SettingsActivity.IS_PHONE_NOTIFICATION_ACTIVE);}
					  
					  //Aggiungo alla listview alla listRows se sono nella chat già attiva... se l'idchat
					  if(messaggi!=null && Activity_chat.adapter!=null && Utils.currentIdChat.equalsIgnoreCase(id_chat))
					  {
						  // messaggi is non-null only if doInBackground reached the parse, so a
						  // failed fetch never touches the list.
						  DataStructures.listRows.addAll(messaggi);
						  Activity_chat.adapter.notifyDataSetChanged();

					  }

					  Log.d("Doctor chat debug","Recupero messaggio: "+risposta);
					  
				  }
				}.execute();
	    }
	}
}
