/*
 * Runs one chat conversation screen: it reads the chat's parameters from the launching intent,
 * fetches the messages from the server with the inner ServerRequest task, and shows them through
 * an adapter bound directly to the shared DataStructures.listRows list. Sending text, a camera
 * photo, a drawn-over gallery image or a video first appends a row to that shared list so it
 * appears at once, then posts SEND_CHAT_MESSAGE; photos and videos also start an FTPUploader.
 * Attachments take two steps: onMenuItemClick picks a temporary file name and launches an external
 * activity, and onActivityResult (or the drawing dialog's OK listener) uses that stored name to
 * build a thumbnail and send. ServerRequest parses the response on a background thread and swaps
 * the shared list only in onPostExecute on the UI thread.
 */
package com.galmelio;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galmelio.Adapters.ListAdapter_chat;
import com.galmelio.AppManagement.Connectivity;
import com.galmelio.AppManagement.DataStructures;
import com.galmelio.AppManagement.DrawingView;
import com.galmelio.AppManagement.ExternalStorageManagement;
import com.galmelio.AppManagement.FTPUploader;
import com.galmelio.AppManagement.JSONParserManager;
import com.galmelio.AppManagement.NetworkConnectionManager;
import com.galmelio.AppManagement.ResponseFromServer;
import com.galmelio.AppManagement.SQLiteHandler;
import com.galmelio.AppManagement.SimpleServerRequest;
import com.galmelio.AppManagement.ThumbnailCreator;
import com.galmelio.AppManagement.UserConstants;
import com.galmelio.AppManagement.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Questa activity serve per gestire la chat e tutte le sue funzionalità, come ad esempio: invio messaggi, gestione allegati, gestione partecipanti ecc.
 */
public class Activity_chat extends Activity implements PopupMenu.OnMenuItemClickListener {
 // View attributes
 private ListView lista_chat;
 /**
  * Copy of the full parsed message list taken in onPostExecute before the first row may be dropped
  * for private and group chats, so it keeps every row the server returned.
  */
 private ArrayList<TreeMap<String, String>> temporaryListRows = null;
 private ImageButton bottone_allegato;
 private Dialog d;
 private DrawingView dv;
 /**
  * Request codes that tell the capture results apart in onActivityResult; they must stay distinct
  * from Utils.REQUEST_IMAGE_GALLERY, which the gallery flow uses.
  */
 private static final int REQUEST_IMAGE_CAPTURE = 10;
 private static final int REQUEST_VIDEO_CAPTURE = 6;
 /**
  * Set in onMenuItemClick before the external activity starts and read back in onActivityResult
  * and okListener; they are the only link between a request and its result, so they must not be
  * reassigned in between.
  */
 protected String tmp_image_name, tmp_video_name;
 private ProgressBar pb;
 private Animation fadeOutAnimation;
 
 // local variables
 private String tipoChat="", idChat="", nomeChat, tipoChat2, amministratore,quesito, parent, attachmentName;
 /**
  * True between onPause and onResume; it is public and static, so it can be read without a
  * reference to this activity.
  */
 public static boolean OnPauseActivated = false;
 
 // sql handler
 private SQLiteHandler db;
 
 /**
  * Stored so the anonymous listeners and the inner task can reach the activity as a Context.
  */
 private Context context = this;
 
 private File chatFile;
 /**
  * Static reference assigned in onCreate and set back to null in onDestroy.
  */
 public static ListAdapter_chat adapter = null;
 
 /**
  * Maps a video file name to its file on storage; filled in onActivityResult and handed to the
  * adapter alongside the bitmap cache.
  */
 private TreeMap<String,File> videoList = null;
 
 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.activity_chat);
  lista_chat = (ListView)findViewById(R.id.lista_chat);
  ImageButton invia_messaggio = (ImageButton)findViewById(R.id.imagebutton_invia_messaggio);
  bottone_allegato = (ImageButton)findViewById(R.id.imagebutton_allegato);
  final EditText EditText_messaggio = (EditText)findViewById(R.id.edittext_chat_messaggio);
  pb = (ProgressBar)findViewById(R.id.progressBar_main);
  // Passed to each ServerRequest, which plays it on the progress bar once a load succeeds.
  fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
  // controllo se la connessione è lenta
  if(!Connectivity.isConnectedFast(context))
   Toast.makeText(context, getResources().getString(R.string.internet_lento), Toast.LENGTH_LONG).show();
  
  // carico i valori passati dall'intent
  Bundle extras = getIntent().getExtras();
  // The launching intent must carry extras, because getExtras() returns null when there are none
  // and the next call would throw.
  tipoChat = extras.getString("tipoChat");
  tipoChat2 = extras.getString("tipoChat2");
  nomeChat = extras.getString("nomeChat");
  idChat = extras.getString("idChat");
  // Per-chat cache file: ServerRequest writes the raw server response into it, and loadChatFile
  // reads it back.
  chatFile = ExternalStorageManagement.createChatFile(idChat);
  // Prefers "immaginePubblica" and falls back to "allegato"; this value is sent with every message
  // from this chat.
  attachmentName = extras.getString("immaginePubblica", extras.getString("allegato"));
  quesito = extras.getString("quesito");
  amministratore = extras.getString("amministratore");
  parent = extras.getString("parent");
  Utils.currentIdChat = idChat;
  
  // The fallbacks let onCreateOptionsMenu and onPostExecute call equalsIgnoreCase on tipoChat2 and
  // amministratore without a null check.
  if(tipoChat2 == null)
   tipoChat2 = tipoChat;
  if(amministratore == null)
   amministratore="";
  Log.d("Doctor chat debug","Id_utente:"+UserConstants.id_utente+" id_chat:"+idChat+" nomeChat:"+nomeChat+" amministratore: "+amministratore+"tipoChat2: "+tipoChat2);

  // svuoto la lista dei messaggi
  DataStructures.listRows.clear();
  
  db = new SQLiteHandler(context);
  // The database must be ready before ServerRequest's background step calls insertMessage.
  db.initialize();

  temporaryListRows = new ArrayList<TreeMap<String,String>>(10);
  
  videoList = new TreeMap<String, File>();
  
  // The adapter wraps the shared lists themselves, so later changes to them followed by
  // notifyDataSetChanged are enough to update the view.
  adapter = new ListAdapter_chat(DataStructures.listRows,DataStructures.BitmapList,videoList,Activity_chat.this);
  lista_chat.setAdapter(adapter);
  
  // inizializzo l'external storage manager
  ExternalStorageManagement.initialize();

  adapter.notifyDataSetChanged();
  
  bottone_allegato.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    showPopupMenu(v);
   }
  });
  
  EditText_messaggio.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    lista_chat.setSelection(DataStructures.listRows.size()-1);
   }
  });
  
  invia_messaggio.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    // The field is cleared and the list scrolled only when inviaMessaggio returned true, which
    // means the text was non-empty.
    if(inviaMessaggio(EditText_messaggio.getText().toString())){
     EditText_messaggio.setText("");
     lista_chat.setSelection(DataStructures.listRows.size()-1);
    }
   }
  });
  

  ActionBar actionBar = getActionBar();
  actionBar.setTitle(nomeChat);
  actionBar.setHomeButtonEnabled(true);
  actionBar.setLogo(R.drawable.ic_launcher);
  
  // Eseguo la richiesta per caricare i messaggi
  ArrayList<String[]> list = new ArrayList<String[]>(10);
  list.add(new String[]{"id_chat",idChat});
  list.add(new String[]{"id_utente",UserConstants.id_utente});
  list.add(new String[]{"platform","android"});
  list.add(new String[]{"request","GET_CHAT_MESSAGES"});
  ServerRequest r = new ServerRequest(list);
  r.setAnimation(fadeOutAnimation);
  // setProgressBar shows the bar at once, so it is visible until onPostExecute hides it.
  r.setProgressBar(pb);
  r.execute();
  
  // Rebuilds the options menu now that parent, amministratore and tipoChat2 are known, because its
  // visibility rules read them.
  invalidateOptionsMenu();
  lista_chat.setSelection(DataStructures.listRows.size()-1);
  System.gc();
 }

 /**
  * Replaces the shared list with messages parsed from the cached chat file, so a reused activity
  * can show stored messages before the server replies. If the file is missing, the list is left as
  * it was; if parsing fails after the clear, the list stays empty and the error is only logged.
  */
 private void loadChatFile(){
  try{
   if(chatFile.exists()){
    DataStructures.listRows.clear();
    DataStructures.listRows.addAll(JSONParserManager.leggiMessaggiJSON(ExternalStorageManagement.readEntireStringFromFile(chatFile, null,null), context));
    Utils.loadChatBitmaps(context);
   }
  }catch(Exception ex){
   Log.d("Doctor chat debug","Eccezione in loadChatFile"+ex.getLocalizedMessage());
  }
 }

 
 /**
  * Genera e manda la richiesta al server per inviare un messaggio
  * @param messaggio
  * @return
  */
 protected boolean inviaMessaggio(String messaggio) {
  Utils.getCurrentDate();
  String orario = Utils.getCurrentHoursAndMinutes();
  // An empty string returns false without adding or sending anything; text made only of spaces
  // still has a length above zero and is sent.
  if(messaggio.length()>0){
   // aggiungo il messaggio
   TreeMap<String, String> treeMapInfo = new TreeMap<String, String>();
   treeMapInfo.put("nomeUtente",UserConstants.NOME_COGNOME_UTENTE);
   treeMapInfo.put("messaggio", messaggio);
   treeMapInfo.put("data", orario);
   treeMapInfo.put("tipoMessaggio", "nuovoMessaggio");
   treeMapInfo.put("immagine", "nessuna");
   treeMapInfo.put("tipologiaContenuto", "testo");
   DataStructures.listRows.add(treeMapInfo);
   // notifico all'adapter che la struttura dati è stata aggiornata
   adapter.notifyDataSetChanged();
   
   // eseguo la chiamata al server
   NetworkConnectionManager ServerHandler = new NetworkConnectionManager ("https://chat-server.example/app2/chat.php");
   ArrayList<String[]> list = new ArrayList<String[]>();
   list.add(new String[]{"request","SEND_CHAT_MESSAGE"});
   list.add(new String[]{"id_utente",UserConstants.id_utente});
   list.add(new String[]{"id_chat",idChat});
   list.add(new String[]{"gcm_id",UserConstants.gcm_id});
   list.add(new String[]{"nome_utente",UserConstants.NOME_COGNOME_UTENTE});
   list.add(new String[]{"messaggio",messaggio});
   list.add(new String[]{"nome_chat",nomeChat});
   list.add(new String[]{"allegato",attachmentName});
   // mando la richiesta
   ServerHandler.sendChatMessage(list);
   
   Utils.cleanUp();
   return true; 
  }else{
   return false;
  }
 }
 
 /**
  * Aggiunge un messaggio al dataset e alla struttura grafica e lancia il task per mandare l'immagine in upload
  * @param nomeImmagine
  * @return
  */
 private boolean inviaMessaggioImmagine(String nomeImmagine){
  String orario = Utils.getCurrentHoursAndMinutes();
  if(nomeImmagine.length()>0){
   // aggiungo il messaggio
   TreeMap<String, String> treeMapInfo = new TreeMap<String, String>();
   treeMapInfo.put("nomeUtente",UserConstants.NOME_COGNOME_UTENTE);
   // Locally the row shows the placeholder "send_image", while the server receives a URL built
   // from the same file name passed to the uploader, so that name is the only link between the
   // message and the uploaded file.
   treeMapInfo.put("messaggio", "send_image");
   treeMapInfo.put("data", orario);
   treeMapInfo.put("tipoMessaggio", "nuovoMessaggio");
   treeMapInfo.put("immagine", nomeImmagine);
   treeMapInfo.put("tipologiaContenuto", "immagine");
   DataStructures.listRows.add(treeMapInfo);
   adapter.notifyDataSetChanged();
   // The upload runs as a separate task and is started before the chat message is posted.
   FTPUploader upload = new FTPUploader();
   upload.setNameAndType(nomeImmagine, "immagine");
   upload.execute();
   
   // eseguo la chiamata al server
   NetworkConnectionManager ServerHandler = new NetworkConnectionManager ("https://chat-server.example/app2/chat.php");
   ArrayList<String[]> list = new ArrayList<String[]>();
   list.add(new String[]{"request","SEND_CHAT_MESSAGE"});
   list.add(new String[]{"id_utente",UserConstants.id_utente});
   list.add(new String[]{"id_chat",idChat});
   list.add(new String[]{"gcm_id",UserConstants.gcm_id});
   list.add(new String[]{"nome_utente",UserConstants.NOME_COGNOME_UTENTE});
   list.add(new String[]{"nome_chat",nomeChat});
   list.add(new String[]{"messaggio","http://www.chat-server.example/app2/images/"+nomeImmagine});
   list.add(new String[]{"allegato",attachmentName});
   // mando la richiesta
   ServerHandler.sendChatMessage(list);
   
   Utils.cleanUp();
   return true; 
  }else
   return false;
 }
 
 /**
  * Aggiunge un messaggio al dataset e alla struttura grafica e lancia il task per mandare il video in upload
  * @param nomeVideo
  * @return
  */
 private boolean inviaMessaggioVideo(String nomeVideo){
  String orario = Utils.getCurrentHoursAndMinutes();
  if(nomeVideo.length()>0){
   // aggiungo il messaggio
   TreeMap<String, String> treeMapInfo = new TreeMap<String, String>();
   treeMapInfo.put("nomeUtente",UserConstants.NOME_COGNOME_UTENTE);
   treeMapInfo.put("messaggio", "send_video");
   // Video rows store their time under "data_video" instead of "data". Unlike the image variant,
   // this method scrolls the list itself, which is why its caller ignores the return value.
   treeMapInfo.put("data_video", orario);
   treeMapInfo.put("tipoMessaggio", "nuovoMessaggio");
   treeMapInfo.put("nomeFileVideo", nomeVideo);
   treeMapInfo.put("immagine", "nessuna");
   treeMapInfo.put("tipologiaContenuto", "video");
   DataStructures.listRows.add(treeMapInfo);
   FTPUploader upload = new FTPUploader();
   upload.setNameAndType(nomeVideo, "video");
   upload.execute();
   adapter.notifyDataSetChanged();
   lista_chat.setSelection(DataStructures.listRows.size()-1);
   
   // eseguo la chiamata al server
   NetworkConnectionManager ServerHandler = new NetworkConnectionManager ("https://chat-server.example/app2/chat.php");
   ArrayList<String[]> list = new ArrayList<String[]>();
   list.add(new String[]{"request","SEND_CHAT_MESSAGE"});
   list.add(new String[]{"id_utente",UserConstants.id_utente});
   list.add(new String[]{"id_chat",idChat});
   list.add(new String[]{"gcm_id",UserConstants.gcm_id});
   list.add(new String[]{"nome_chat",nomeChat});
   list.add(new String[]{"nome_utente",UserConstants.NOME_COGNOME_UTENTE});
   list.add(new String[]{"messaggio","http://www.chat-server.example/app2/video/"+nomeVideo});
   list.add(new String[]{"allegato",attachmentName});
   // mando la richiesta
   ServerHandler.sendChatMessage(list);
   
   Utils.cleanUp();
   return true;
  }else
   return false;
 }
 
 @Override
 protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
  // A result other than OK, such as a cancelled capture, is only logged; nothing is added and
  // cleanUp is not called.
  if(resultCode!=RESULT_OK)
   Log.d("Errore invio foto/video","nome img: "+tmp_image_name);
  else{    
    try{
       if(requestCode == REQUEST_IMAGE_CAPTURE){
        Log.d("Doctor chat debug","nome img: "+tmp_image_name);
           // The camera wrote the photo to the path given in dispatchTakePictureIntent. A
           // thumbnail decoded within 350x350 is cached in BitmapList under the file name, where
           // the adapter can find it by the row's "immagine" value.
           DataStructures.BitmapList.put(tmp_image_name, ThumbnailCreator.decodeFile(this,ExternalStorageManagement.GALMELIO_IMAGE_PATH + tmp_image_name,350,350));
           if(inviaMessaggioImmagine(tmp_image_name))
            lista_chat.setSelection(DataStructures.listRows.size()-1);
         } else if(requestCode == Utils.REQUEST_IMAGE_GALLERY){
          // disegno sopra l'immagine
          Uri selectedImage = data.getData();
          dv = new DrawingView(context);
          dv.setDrawingCacheEnabled(true);
          // The picked image is decoded within 500x500 and opened in a drawing dialog; nothing is
          // sent here, because sending happens in okListener when the user confirms.
          dv.setDrawingBitmap(ThumbnailCreator.decodeUri(selectedImage,500,500,false,this));
          d = dv.showDrawingDialog(context, okListener, cancelListener);
         }else if(requestCode == REQUEST_VIDEO_CAPTURE){
          // The video is registered under its name both in videoList and, as a mini thumbnail, in
          // BitmapList before the row is added.
          videoList.put(tmp_video_name,new File(ExternalStorageManagement.GALMELIO_VIDEO_PATH + tmp_video_name));
          DataStructures.BitmapList.put(tmp_video_name,ThumbnailUtils.createVideoThumbnail(ExternalStorageManagement.GALMELIO_VIDEO_PATH + tmp_video_name, MediaStore.Video.Thumbnails.MINI_KIND));
          inviaMessaggioVideo(tmp_video_name);
          Log.d("galmelio","video name: "+tmp_video_name);
         }
    }catch(NullPointerException p){
     p.printStackTrace();
     Log.d("Doctor chat debug", "Errore nullpointerException in aggiungi allegato");
     Toast.makeText(this, getResources().getString(R.string.errore_generico), Toast.LENGTH_LONG).show();
    }catch(Exception e){
     e.printStackTrace();
     Log.d("Doctor chat debug", "Errore nullpointerException in aggiungi allegato");
     Toast.makeText(this, getResources().getString(R.string.errore_generico), Toast.LENGTH_LONG).show();
    }   
   Utils.cleanUp();    
  }
 }
 
 @Override
 protected void onNewIntent(Intent intent) {
  // Runs when an intent is delivered to this already-existing activity. Unlike onCreate, it does
  // not clear the shared list: loadChatFile replaces it only if a cached file exists for the new
  // chat; otherwise the previous chat's rows stay visible until the server replies. Here
  // attachmentName comes only from "allegato", and amministratore defaults to an empty string.
  Bundle extras = intent.getExtras();
  tipoChat = extras.getString("tipoChat");
  tipoChat2 = extras.getString("tipoChat2");
  nomeChat = extras.getString("nomeChat");
  idChat = extras.getString("idChat");
  chatFile = ExternalStorageManagement.createChatFile(idChat);
  attachmentName = extras.getString("allegato");
  if(tipoChat2 == null)
   tipoChat2 = tipoChat;
  amministratore = extras.getString("amministratore", "");
  parent = extras.getString("parent");
  
  getActionBar().setTitle(nomeChat);
  invalidateOptionsMenu();
  
  Utils.currentIdChat = idChat;
  loadChatFile();
  ArrayList<String[]> list = new ArrayList<String[]>(10);
  list.add(new String[]{"id_chat",idChat});
  list.add(new String[]{"id_utente",UserConstants.id_utente});
  list.add(new String[]{"request","GET_CHAT_MESSAGES"});
  ServerRequest r = new ServerRequest(list);
  r.setAnimation(fadeOutAnimation);
  r.setProgressBar(pb);
  r.execute();
  Log.d("Doctor chat debug","Ricevuto newIntent: idChat="+idChat+" nomeChat="+nomeChat+" tipoChat="+tipoChat+" attachmentName="+attachmentName);
  super.onNewIntent(intent);
 }


 
 /**
  * Confirms the drawing: the drawn bitmap replaces the cache entry, is saved to storage under
  * tmp_image_name, and only then is inviaMessaggioImmagine called, which starts the upload using
  * that same name.
  */
 private View.OnClickListener okListener = new View.OnClickListener() {
 @Override
 public void onClick(View v) {
     // costruisco l'immagine con il disegno fatto dall'utente
     DataStructures.BitmapList.put(tmp_image_name,dv.getDrawedBitmap());
     ExternalStorageManagement.saveImageBitmap(DataStructures.BitmapList.get(tmp_image_name),tmp_image_name);
     if(inviaMessaggioImmagine(tmp_image_name))
      lista_chat.setSelection(DataStructures.listRows.size()-1);
     Utils.cleanUp();
     d.dismiss();
   }
 };
 
 /**
  * Discards the drawing: nothing is added or sent, and the dialog is closed.
  */
 private View.OnClickListener cancelListener = new View.OnClickListener() {
 @Override
 public void onClick(View v) {
  Utils.cleanUp();
     d.dismiss();
   }
 };

 
 private void dispatchTakePictureIntent(File photoFile) {
     Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
     // EXTRA_OUTPUT makes the camera write the full-size photo to photoFile, whose name
     // onActivityResult later rebuilds from tmp_image_name. resolveActivity returns null when no
     // app can handle the capture, and a toast is shown instead.
     takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
     if (takePictureIntent.resolveActivity(getPackageManager()) != null)
     startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
     else
      Toast.makeText(this, getResources().getString(R.string.nessuna_fotocamera), Toast.LENGTH_LONG).show();
 }
 
 private void dispatchTakeVideoIntent(File videoFile) {
     Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
     takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
     // Limits recording to 300 seconds; an EXTRA_VIDEO_QUALITY of 0 asks for low quality.
     takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 300);
     takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
     if (takeVideoIntent.resolveActivity(getPackageManager()) != null)
      startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
     else
      Toast.makeText(this, getResources().getString(R.string.nessuna_fotocamera), Toast.LENGTH_LONG).show();
 }

 @Override
 public boolean onCreateOptionsMenu(Menu menu) {
  // Inflate the menu; this adds items to the action bar if it is present.
  getMenuInflater().inflate(R.menu.menu_chat, menu);
  
  // "Follow" is hidden when the chat has no parent or when the current user is its administrator.
  if(parent == null || amministratore.equalsIgnoreCase(UserConstants.id_utente))
   menu.findItem(R.id.segui_chat).setVisible(false);
  
  // Private chats hide every participant action and delete. For other chat types, a
  // non-administrator keeps only "view participants". For example, a group chat opened without an
  // "amministratore" extra has an empty administrator, which never matches a real user id here, so
  // add, remove and delete are hidden.
  if(tipoChat2.equalsIgnoreCase("privata")){
   menu.findItem(R.id.aggiungi_partecipanti).setVisible(false);
   menu.findItem(R.id.rimuovi_partecipanti).setVisible(false);
   menu.findItem(R.id.vedi_partecipanti).setVisible(false);
   menu.findItem(R.id.elimina_chat).setVisible(false);
  }else if(!amministratore.equalsIgnoreCase(UserConstants.id_utente)){
   menu.findItem(R.id.rimuovi_partecipanti).setVisible(false);
   menu.findItem(R.id.aggiungi_partecipanti).setVisible(false);
   menu.findItem(R.id.elimina_chat).setVisible(false);
  }
  return true;
 }
  
 @Override
 public boolean onOptionsItemSelected(MenuItem item) {   
  int id = item.getItemId();
  switch(id){
   
   case R.id.vedi_partecipanti:
    ArrayList<String[]> parameters = new ArrayList<String[]>();
    parameters.add(new String[]{"request","GET_PARTECIPANTI"});
    parameters.add(new String[]{"id_utente",UserConstants.id_utente});
    parameters.add(new String[]{"id_chat",idChat});
    Log.d("Doctor chat debug","Vedo partecipanti alla chat "+idChat+" "+nomeChat);
    // Expects a JSON object whose "result" array has one entry per participant, and builds one
    // "titolo nome_utente cognome" line for each. A parsing error is only printed, and no dialog
    // is shown.
    SimpleServerRequest req = new SimpleServerRequest(context,parameters,new ResponseFromServer() {
     @Override
     public void ReceivedResponseFromServer(Object response) {
      String res = (String)response;
      Log.d("Doctor chat debug","Risposta: "+res);
      JSONObject JSON;
      JSONArray JSON_Array;
      try {
       String mex = "";
       JSON = new JSONObject(res);
       JSON_Array = JSON.getJSONArray("result");
       for(int i=0 ; i < JSON_Array.length() ; i++){
        JSONObject obj = JSON_Array.getJSONObject(i);
        mex += obj.getString("titolo")+" "+obj.getString("nome_utente")+" "+obj.getString("cognome")+"\n";
       }
       Utils.showDialog(context,getResources().getString(R.string.partecipanti), mex);
      } catch (JSONException e) {
       e.printStackTrace();
      }
     }
    });
    req.execute();
   
   return true;
   
   case R.id.segui_chat:
    ArrayList<String[]> parameters2 = new ArrayList<String[]>();
    parameters2.add(new String[]{"request","FOLLOW_CHAT"});
    parameters2.add(new String[]{"id_utente",UserConstants.id_utente});
    parameters2.add(new String[]{"id_chat",idChat});
    SimpleServerRequest req2 = new SimpleServerRequest(context, parameters2, new ResponseFromServer() {
     
     @Override
     public void ReceivedResponseFromServer(Object response) {
      String res = (String)response;
      // Only a case-insensitive "RESULT_OK" counts as success; any other response is reported as
      // the chat already being present.
      if(res.equalsIgnoreCase("RESULT_OK"))
       Toast.makeText(context,nomeChat+getResources().getString(R.string.chat_aggiunga), Toast.LENGTH_LONG).show();
      else
       Toast.makeText(context,getResources().getString(R.string.chat_presente), Toast.LENGTH_LONG).show();
     }
    });
    req2.execute();
   
    return true;
    
   // Add and remove open the same activity, told apart by the "type" extra.
   case R.id.aggiungi_partecipanti:
    Intent i = new Intent(this, Activity_aggiungi_o_rimuovi.class);
    i.putExtra("type", "aggiungi");
    i.putExtra("idChat", idChat);
    startActivity(i);
   return true;
   case R.id.rimuovi_partecipanti:
    Intent i2 = new Intent(this, Activity_aggiungi_o_rimuovi.class);
    i2.putExtra("type", "rimuovi");
    i2.putExtra("idChat", idChat);
    startActivity(i2);
   return true;
   
   case R.id.invia_conversazione:
    // Sends the whole current message list as the mail content.
    Utils.inviaMail(this, 
   new String[]{"support@mail.example"}, 
   getResources().getString(R.string.messaggi_da)+" "+nomeChat, 
   "inviaConversazione", 
   DataStructures.listRows);   
    return true;
    
   case R.id.segnala_abuso:
    Utils.inviaMail(this, 
   new String[]{"support@mail.example"}, 
   getResources().getString(R.string.abuso_chat)+" "+nomeChat, 
   "segnala_abuso", 
   null);   
    return true;
    
   case R.id.elimina_chat:
    
    // Declared final so the dialog's listener can capture it. REMOVE_CASE is sent only after the
    // user confirms; whatever the response, MainActivity.REFRESH is set and this activity
    // finishes.
    final ArrayList<String[]> parameters3 = new ArrayList<String[]>();
    parameters3.add(new String[]{"request","REMOVE_CASE"});
    parameters3.add(new String[]{"id_chat",idChat});
    new AlertDialog.Builder(context)
    .setTitle(getResources().getString(R.string.avviso))
    .setMessage(getResources().getString(R.string.avviso_elimina_chat))
    .setPositiveButton(getResources().getString(R.string.elimina_chat), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) { 
         Log.d("Doctor chat debug","Elimino chat "+idChat+" "+nomeChat);
         SimpleServerRequest req = new SimpleServerRequest(context,parameters3,new ResponseFromServer() {
          @Override
          public void ReceivedResponseFromServer(Object response) {
           String res = (String)response;
           Log.d("Doctor chat debug","Risposta: "+res);
           MainActivity.REFRESH = true;
           finish();
          }
         });
         req.execute();
       }
    })
    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Non faccio niente
        }
    })
    .setIcon(android.R.drawable.ic_dialog_alert)
    .show();  
    
    
    return true;
    
   // The home button was enabled in onCreate and simply closes the chat.
   case android.R.id.home:
    finish();
    return true;
    
   default:
    return false;
  }
 }
 
 /**
  * Reflection reaches PopupMenu's private "mPopup" helper and calls its setForceShowIcon(true) so
  * the attachment menu shows icons. If any step fails, the exception is only printed and the menu
  * appears without icons.
  */
 private void showPopupMenu (View v){
  PopupMenu popup = new PopupMenu(this, v);
  popup.setOnMenuItemClickListener(this);
  // forzo la visualizzazione delle icone nel popup tramite reflection
  try {
   Field[] fields = popup.getClass().getDeclaredFields();
   for (Field field : fields) {
     if ("mPopup".equals(field.getName())) {
       field.setAccessible(true);
       Object menuPopupHelper = field.get(popup);
       Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
       Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
       setForceIcons.invoke(menuPopupHelper, true);
       break;
     }
   }
  } catch (Exception e) {
   e.printStackTrace();
  }   
  MenuInflater inflater = popup.getMenuInflater();
  inflater.inflate(R.menu.allegato_foto_video, popup.getMenu());
  popup.show();
 }
 
 /**
  * Each choice builds a unique temporary name before launching its activity; the prefixes differ
  * between video, camera photo and gallery image. The gallery path creates no file here, because
  * okListener saves the drawn bitmap later. Unknown items return false.
  */
 @Override
 public boolean onMenuItemClick(MenuItem item) {
  boolean result = false;
  switch(item.getItemId()){
  case R.id.allega_video : 
   result=true;
   tmp_video_name = "videoID_"+Utils.generateUniqueFileName()+".mp4";
   dispatchTakeVideoIntent(ExternalStorageManagement.createFile(tmp_video_name,"video"));
   break;
  case R.id.allega_foto:
   result=true;
   tmp_image_name = "imgID_"+Utils.generateUniqueFileName()+".jpg";
   dispatchTakePictureIntent(ExternalStorageManagement.createFile(tmp_image_name,"image"));
   break;
  case R.id.allega_foto_gallery :
   result=true;
   tmp_image_name = "imageID_"+Utils.generateUniqueFileName()+".jpg";
   Utils.dispatchSelectPictureIntent(this, Utils.REQUEST_IMAGE_GALLERY);
   break;
  }
  return result;
 }
 
 @Override
 public void onBackPressed() {
  super.onBackPressed();
 }
 
 @Override
 protected void onPause() {
  OnPauseActivated = true;
  Log.d("Doctor chat debug","Activity in background (onPause activated");
  super.onPause();
 }
 
 @Override
 public void onResume() {
  // Sets the current chat id again each time the activity returns to the foreground, so the value
  // names this chat even if it changed while the activity was paused.
  Utils.currentIdChat = idChat;
  OnPauseActivated = false;
  super.onResume();
 }
 
 @Override
 public void onConfigurationChanged(Configuration newConfig) {
  if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
   
  }else
   if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){

   }
  // The system calls this only for configuration changes the activity declares it handles itself;
  // after such a change the list is scrolled back to the last message.
  lista_chat.setSelection(DataStructures.listRows.size()-1);
  super.onConfigurationChanged(newConfig);
 }
 
 @Override
 protected void onDestroy() {
  // Resets the global chat id to "0" and drops the static adapter. MainActivity is started when
  // its flag says it is not running, so closing the chat leads back to it.
  Utils.currentIdChat = "0";
  adapter = null;
  Utils.cleanUp();
  if(!MainActivity.isMainActivityStarted)
   startActivity(new Intent(this,MainActivity.class));  
  super.onDestroy();
 }
 
 
 
 /**
  * Background task that posts its name/value pairs, parses the reply into chat rows, and stores
  * the raw reply in the database and the chat file. setProgressBar and setAnimation must both be
  * called before execute, because onPostExecute uses pb and fadeOutAnimation without checking
  * them.
  */
 public class ServerRequest extends AsyncTask<String, Void, String>{
 
  private NetworkConnectionManager request;
  private String risposta = "nessuna";
  private ArrayList<String[]> list;
  private ProgressBar pb;
  private Animation fadeOutAnimation;
  // Messages parsed in doInBackground; onPostExecute moves them into DataStructures.listRows on the UI thread.
  private ArrayList<TreeMap<String, String>> parsedRows = new ArrayList<TreeMap<String, String>>();
  
  public ServerRequest(ArrayList<String[]> nameValuePairToAttachOnTheRequest){
   this.list = nameValuePairToAttachOnTheRequest;
  }

  
  public void setProgressBar(ProgressBar pb){
   this.pb = pb;
   this.pb.setVisibility(View.VISIBLE);
  }
  
  public void setAnimation(Animation anim){
   this.fadeOutAnimation = anim;
  }
  
  @Override
  protected String doInBackground(String... params) {
   ArrayList<TreeMap<String, String>> messaggi;
   try {
    // The reply "errore" is the failure sentinel and returns null. Parsing comes before
    // persistence, so an unparsable reply is never stored. Any exception, including one from the
    // database or file write after parsedRows was filled, also returns null, and the parsed rows
    // are then discarded.
    request = new NetworkConnectionManager("https://chat-server.example/app2/chat.php");
    risposta = request.PerformNetworkRequest(list);
    if(risposta.equalsIgnoreCase("errore"))
     return null;
    messaggi = JSONParserManager.leggiMessaggiJSON(risposta,context);
    parsedRows.addAll(messaggi);
    db.insertMessage(risposta);
    // Writes the raw reply to the chat file so that loadChatFile can show it the next time this
    // chat arrives through onNewIntent.
    ExternalStorageManagement.scriviSuFile(chatFile, risposta);
   } catch (Exception e) {
    e.printStackTrace();
    Log.d("Galmelio debug", System.err.toString());
    return null;
   }
   return "Ok";
  }
  
  @Override
  protected void onPostExecute(String result) {
   // On failure the shared list is left untouched and the bar is hidden without the fade
   // animation.
   if(result==null){
    Toast.makeText(context, getResources().getString(R.string.error_server), Toast.LENGTH_LONG).show();
    pb.setVisibility(View.INVISIBLE);
   }else
    try{  
     // The shared list is swapped here on the UI thread, where the adapter reads it, rather than
     // in doInBackground.
     DataStructures.listRows.clear();
     DataStructures.listRows.addAll(parsedRows);
     temporaryListRows.clear();
     temporaryListRows.addAll(DataStructures.listRows);
     Utils.loadChatBitmaps(context);
     // Private and group chats drop the first parsed row: if 5 rows arrive, 4 are shown, while
     // temporaryListRows still holds all 5. An empty list is skipped to avoid an
     // IndexOutOfBoundsException.
     if(tipoChat2.equalsIgnoreCase("privata") || tipoChat2.equalsIgnoreCase("gruppo")){
      if(DataStructures.listRows.size()>0)
       DataStructures.listRows.remove(0);
     }
     adapter.notifyDataSetChanged();
     // The fade plays on the bar and then the bar is made invisible, so it stays hidden once the
     // animation ends.
     pb.startAnimation(fadeOutAnimation);
     pb.setVisibility(View.INVISIBLE);
     lista_chat.setSelection(DataStructures.listRows.size()-1);
    }catch(Exception e){
     e.printStackTrace();
     Log.d("Doctor chat debug","Eccezione in onPostExcute");
    }
  }
 }
 
}
