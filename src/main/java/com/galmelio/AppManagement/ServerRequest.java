package com.galmelio.AppManagement;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galmelio.Activity_chat;
import com.galmelio.Adapters.ListAdapter;
import com.galmelio.Adapters.ListAdapter_aggiungi_o_rimuovi;
import com.galmelio.Adapters.ListAdapter_contatto;
import com.galmelio.Adapters.ListAdapter_crea_gruppo;
import com.galmelio.R;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * This class is a single instance of an AsyncTask which connects to a server,
 * sends the parameters, receives the server response, and performs a specific action if its done properly.
 * 
 */

public class ServerRequest extends AsyncTask<String, Void, String>{
    /**
     * Raw server response. onPostExecute parses it again in createGroup mode, so it must stay set
     * after doInBackground.
     */
    private String risposta="nessuna";

    /**
     * Together with typeOfRequest, this string decides what is done with the
     * server response in doInBackground and onPostExecute.
     */
    private String typeOfConnection="";
    
    /**
     * Parameters passed unchanged to NetworkConnectionManager.PerformNetworkRequest.
     */
    private ArrayList<String[]> list;

    /**
     * Must be set when genericRequest is false. For leggiChat the list is cleared and refilled;
     * other connection types append to what it already holds.
     */
    private ArrayList<TreeMap<String,String>> listRows;
    /**
     * Rows parsed in doInBackground. onPostExecute moves them into listRows on the UI thread,
     * right before the adapter is notified.
     */
    private ArrayList<TreeMap<String,String>> parsedRows=new ArrayList<TreeMap<String,String>>();
    /**
     * When set, onPostExecute clears it and refills it from listRows.
     */
    private ArrayList<TreeMap<String,String>> temporaryListRows=null;
    private TextView nessuna_chat=null;
    private NetworkConnectionManager request;

    /**
     * Used to host the progress bar which indicates that something is
     * being loaded at the moment.
     */
    private ProgressBar pb;
    private Animation fadeOutAnimation;
    
    /**
     * Used to update the UI at the end of doInBackground.
     * "Adapter" type can be ListAdapter for the chat activities.
     */
    private BaseAdapter adapter;
    private Context context;
    
    /**
     * This boolean is used to follow another procedure, for example when you
     * don't have to update the UI. This enables you to reuse the code maintaining
     * user-friendly and easy to read code.
     */
    private boolean genericRequest=false;
    
    private ArrayList<String> specialtyArray=null;
    // Specialties parsed in doInBackground; onPostExecute moves them into specialtyArray.
    private ArrayList<String> parsedSpecialty=new ArrayList<String>();
    private ArrayAdapter<String> spinnerArrayAdapter=null;
    private String typeOfRequest="";
    private Dialog d;
    
    private CharSequence toastText=null;
    /**
     * Finished only in createGroup mode and only when a dialog was also set.
     */
    Activity activity;
    private LinearLayout progbar=null;
    
    public ServerRequest(Context context,ArrayList<String[]> nameValuePairToAttachOnTheRequest){
        this.context=context;
        list=nameValuePairToAttachOnTheRequest;
    }

    /**
     * Sets the progress bar shown while the request runs and makes it visible.
     * @param pb
     */
    public void setProgressBar(ProgressBar pb){
        this.pb=pb;
        // Shown as soon as it is set. onPostExecute hides it again.
        this.pb.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the animation started on the progress bar when the request ends.
     * @param anim
     */
    public void setAnimation(Animation anim){
        this.fadeOutAnimation=anim;
    }

    /**
     * _OPTIONAL_
     * The ArrayList in which the data received and parsed from the server will be written 
     * @param listRows
     */
    public void setListRows(ArrayList<TreeMap<String,String>> listRows){
        this.listRows=listRows;
    }

    /**
     * _OPTIONAL_
     * This method sets the listRows backup array. At the end of the request it is
     * replaced with a copy of listRows.
     * Do not use this chart if you do not update the UI when the data is loaded from the server.
     * @param temporaryListRows
     */
    public void setTemporaryListRows(ArrayList<TreeMap<String,String>>  temporaryListRows){
        this.temporaryListRows=temporaryListRows;
    }

    /**
     * _OPTIONAL GENERICOBJECT_ 
     * Object of the adapter which contains and presents the data parsed and fetched from the 
     * server in the UI.
     * @param adapter
     * @param activityType Types are: chat, contatto, crea_gruppo, aggiungi_o_rimuovi.
     */
    public void setAdapter(BaseAdapter adapter,String activityType){
        // An unmatched or differently cased-but-unlisted activityType leaves the adapter
        // unchanged. An adapter of the wrong class for its activityType throws ClassCastException
        // here.
        if(activityType.equalsIgnoreCase("chat"))
            this.adapter=(ListAdapter) adapter;
        else if(activityType.equalsIgnoreCase("contatto"))
            this.adapter=(ListAdapter_contatto) adapter;        
        else if(activityType.equalsIgnoreCase("crea_gruppo"))
            this.adapter=(ListAdapter_crea_gruppo) adapter;
        else if(activityType.equalsIgnoreCase("aggiungi_o_rimuovi"))
            this.adapter=(ListAdapter_aggiungi_o_rimuovi) adapter;
    }

    /**
     * _REQUIRE: setAdapter, setTypeOfConnection, setProgressBar _
     * This sets the String associated with the type of data we want to fetch from the server.
     * @param typeOfData
     */
    public void setTypeOfConnection(String typeOfData){
        this.typeOfConnection=typeOfData;
    }

    /**
     * Sets the TextView which informs the user whether the Chat List is empty or not
     * @param nessuna_chat
     */
    public void setNessunaChat(TextView nessuna_chat) {
        this.nessuna_chat=nessuna_chat;
    }
    
    /**
     * Set toast text
     * @param toast
     */
    public void setToastText(String toast) {
        this.toastText=toast;
    }
    /**
     * Imposta un array specialty al quale verranno aggiunte le stringhe delle specialità scaricate dal
     * database di Doctor chat.
     * @param specialty
     * @param spinnerArrayAdapter
     */
    public void setSpecialtyRequest(ArrayList<String> specialty, ArrayAdapter<String> spinnerArrayAdapter){
        this.specialtyArray=specialty;
        this.spinnerArrayAdapter=spinnerArrayAdapter;
        // A generic request skips listRows and loadBitmaps in doInBackground.
        this.genericRequest=true;
        this.typeOfRequest="specialty";
    }

    /** 
     * ONLY FOR CREATEGROUP
     */
    public void setCreateGroupMode(){
        this.genericRequest=true;
        this.typeOfRequest="createGroup";
    }
    public void setGenericRequest(){
        this.genericRequest=true;
    }

    public void setActivity(Activity activity){
        this.activity=activity;
    }
    @Override
    protected String doInBackground(String... params) {
        try{
            // Every request goes to the same endpoint. The parameters in list are what tell
            // requests apart.
            request=new NetworkConnectionManager("https://chat-server.example/app2/api.php");
            risposta=request.PerformNetworkRequest(list);

            // The body "errore", in any case, or an exception makes doInBackground return null.
            // onPostExecute turns that null into the server error toast.
            if (risposta.equalsIgnoreCase("errore")){
                return null;
            }
            else if(!genericRequest){
                if(typeOfConnection.equalsIgnoreCase("leggiChat"))
                    parsedRows.addAll(JSONParserManager.leggiChatJSON(risposta));
                else if(typeOfConnection.equalsIgnoreCase("leggiMessaggi"))
                    parsedRows.addAll(JSONParserManager.leggiMessaggiJSON(risposta,context));
                else if(typeOfConnection.equalsIgnoreCase("leggiContatto"))
                    parsedRows.addAll(JSONParserManager.leggiUtenteJSON(risposta));
                else if(typeOfConnection.equalsIgnoreCase("leggiContattoConChat"))
                    parsedRows.addAll(JSONParserManager.leggiContattiJSON(risposta));

                // Thumbnails are decoded here, off the UI thread. This runs for every non-generic
                // request, even one whose typeOfConnection matched no branch.
                loadBitmaps();
            }
            else if(genericRequest){
                if(typeOfRequest.equalsIgnoreCase("specialty")){
                    Log.d("Doctor chat debug", "specialty on");
                    parsedSpecialty.addAll(JSONParserManager.getSpecialty(risposta));
                }
                else if(typeOfRequest.equalsIgnoreCase("createGroup")){
                    // The createGroup response is only logged here. onPostExecute parses it to
                    // open the new chat.
                    Log.d("Doctor chat debug","risposta="+risposta);                    
                }
                else{
                    Log.d("Doctor chat debug","risposta="+risposta); 
                }
            }
        }catch(NullPointerException e){
            e.printStackTrace();
            Log.d("Doctor chat debug","Nullpointer exception in ServerRequest");
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Doctor chat debug","generic exception in ServerRequest");
            return null;
        }

        return("Ok");
    }
    public void setDialog(Dialog d){
        // Only a BlueDialog or BlueDialogV2 is kept. Any other Dialog leaves d unchanged.
        if(d instanceof BlueDialog || d instanceof BlueDialogV2)
            this.d=d;
    }
    @Override
    protected void onPostExecute(String result)
    {
        if(result==null)
            Toast.makeText(context,context.getResources().getString(R.string.error_server), Toast.LENGTH_LONG).show();
        else 
        {
            //all code below is inside try-catch because of nullpointerexceptions if not set (optional)
            try{
                if(!genericRequest){
                    if(typeOfConnection.equalsIgnoreCase("leggiChat"))
                        listRows.clear();
                    listRows.addAll(parsedRows);
                }
                // The backup is refreshed before the adapter is notified, so both hold the same
                // rows.
                if(temporaryListRows!=null)
                {
                    temporaryListRows.clear();
                    temporaryListRows.addAll(listRows);
                }
                // There is no else, so a non-empty list leaves the TextView as it was.
                if(nessuna_chat!=null)
                    if(listRows.isEmpty())
                    {
                        nessuna_chat.setText(Html.fromHtml(context.getResources().getString(R.string.nessuna_chat)));
                        nessuna_chat.setVisibility(View.VISIBLE);
                    } 
                if(pb!=null){
                    pb.startAnimation(fadeOutAnimation);
                    pb.setVisibility(View.INVISIBLE);
                }				

                //update UI
                if(adapter!=null)
                    adapter.notifyDataSetChanged();

                // These branches are exclusive. The toast is shown only when the request is
                // neither specialty nor createGroup.
                if(progbar!=null)
                    progbar.setVisibility(View.VISIBLE);
                else if(typeOfRequest.equalsIgnoreCase("specialty")){
                    specialtyArray.addAll(parsedSpecialty);
                    spinnerArrayAdapter.notifyDataSetChanged();
                }
                else if(typeOfRequest.equalsIgnoreCase("createGroup")){
                    // Only the first chat in the response is used. An empty result throws, the
                    // exception is logged below, and no activity starts.
                    TreeMap<String,String> t=JSONParserManager.leggiSingolaChatJSON(risposta).get(0);
                    Intent i = new Intent(context,Activity_chat.class);
                    i.putExtra("idChat",t.get("idChat"));
                    i.putExtra("nomeChat",t.get("titolo"));
                    i.putExtra("tipoChat",t.get("tipoChat"));
                    i.putExtra("tipoChat2",t.get("tipoChat2"));
                    i.putExtra("allegato", t.get("immaginePubblica"));
                    i.putExtra("amministratore", t.get("amministratore"));
                    Log.d("Doctor chat debug","Inizio activity con idchat="+t.get("idChat")+" nomechat="+t.get("titolo"));
                    // If a dialog is set, activity must be set too. Otherwise dismiss runs, the
                    // exception is caught, and the chat activity never starts.
                    if(d!=null){
                        d.dismiss();
                        activity.finish();
                    }
                    context.startActivity(i);
                }
                else if(toastText!=null){
                    Toast.makeText(context,toastText,Toast.LENGTH_LONG).show();
                    if(d!=null)
                        d.dismiss();
                }


            }catch(NullPointerException e){
                e.printStackTrace();
                Log.d("Doctor chat debug","Errore nullpointer exception in ServerRequest");
            }
            catch(Exception e){
                e.printStackTrace();
                Log.d("Doctor chat debug","Errore eccezione generica in ServerRequest");
            }

        }
    }

    /**
     * DataStructures.BitmapList acts as a cache keyed by file name, and an existing entry is never
     * replaced. Chat attachments are scaled to 200x200 keeping aspect ratio; nomeImmagine and
     * profile images are decoded at 120x120. All files are read from GALMELIO_IMAGE_PATH plus
     * the name.
     */
    private void loadBitmaps()
    {
        ExternalStorageManagement.initialize();
        for (TreeMap<String, String> t : parsedRows) 
        {
            /* PRELOAD PHOTOS*/
            //we add the bitmaps to the immagine pubblica list
            //if the image is new...
            String filename=t.get(TreeMapConstants.CHAT_ALLEGATO);
            if(Utils.isImage(filename))
                if(!DataStructures.BitmapList.containsKey(filename))
                    DataStructures.BitmapList.put(filename,ThumbnailCreator.createScaledBitmapMantainingAspectRatio(context,ExternalStorageManagement.GALMELIO_IMAGE_PATH+filename,200,200));



            //we add the bitmaps to the immagine name list
            //if the image is new...
            String filenameNomeImmagine=t.get("nomeImmagine");
            if(Utils.isImage(filenameNomeImmagine))
                if(!DataStructures.BitmapList.containsKey(filenameNomeImmagine))
                    DataStructures.BitmapList.put(filenameNomeImmagine,ThumbnailCreator.decodeFile(context,ExternalStorageManagement.GALMELIO_IMAGE_PATH+filenameNomeImmagine,120,120));

            //we add the bitmaps to the image profile list
            //if the image is new...
            String filenameImmagineProfilo=t.get(TreeMapConstants.USER_IMMAGINE_PROFILO);
            if(Utils.isImage(filenameImmagineProfilo))
                if(!DataStructures.BitmapList.containsKey(filenameImmagineProfilo))
                    DataStructures.BitmapList.put(filenameImmagineProfilo,ThumbnailCreator.decodeFile(context,ExternalStorageManagement.GALMELIO_IMAGE_PATH+filenameImmagineProfilo,120,120));
        }
    }
}
