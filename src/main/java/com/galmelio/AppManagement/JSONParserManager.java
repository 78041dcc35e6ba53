/*
 * Turns JSON text from the server, whose records sit in a top-level "result" array, into lists of
 * TreeMap rows keyed by the names the rest of the app reads, or into plain string lists. The user,
 * participant, contact, chat and message parsers also build display names, turn image links into
 * local file names and pass each usable link to a DownloadImageWithoutNewThread; the message
 * parser additionally starts video fetches and stores thumbnails in DataStructures.BitmapList.
 * Keys read with getString are required and abort the parse when absent, while keys read through
 * checkJSONValue are optional and fall back to an empty string. Every list-returning parser
 * catches its own errors and then returns null, never a partial list. All image downloads go
 * through the single static imageDownloader_nothread, which each download overwrites, and
 * createJSONFromArray works in the other direction, serialising string rows back into a JSON
 * array.
 */
package com.galmelio.AppManagement;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import com.galmelio.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the parsers directly without creating an instance.
 */
public class JSONParserManager{

    public static DownloadSingleImageFromNetwork imageDownloader;

    //Scaricamento delle immagini senza creare un nuovo thread
    private static DownloadImageWithoutNewThread imageDownloader_nothread;

    /**
     * Builds one row per user record, with full profile fields and a derived display name, and
     * starts a download for each profile image whose link is long enough; an empty "result" array
     * gives an empty list, and malformed JSON or any missing required key gives null.
     */
    public static ArrayList<TreeMap<String,String>> leggiUtenteJSON(String JSONString){
        ArrayList<TreeMap<String,String>> arrayListElements = new ArrayList<TreeMap<String, String>>();


        try {
            JSONObject jsonObj;

            jsonObj = new JSONObject(JSONString);
            // getJSONArray throws JSONException when "result" is absent or is not an array, which
            // sends control to the catch below and makes the method return null.
            JSONArray JSON_Array = jsonObj.getJSONArray("result");

            JSONObject obj;

            for(int i=0;i<JSON_Array.length();i++) {
                obj = JSON_Array.getJSONObject(i);

                TreeMap<String,String> element = new TreeMap<String,String>();

                //elenco dei parametri inviati dal server php:
                //id_utente	        titolo	            nome_utente	        cognome
                //permessi_utente	    stato	            immagine	        attivo	            qualifica
                //citta	                eta	                data_di_nascita	    email

                element.put("idUtente", obj.getString("id_utente"));
                // Every field in this block is read with getString, so a single record lacking any
                // of these keys throws and discards the rows already built for earlier records.
                element.put("titoloAccademico", obj.getString("titolo"));
                element.put("nome", obj.getString("nome_utente"));
                element.put("cognome", obj.getString("cognome"));
                element.put("nazionalita", obj.getString("stato"));
                element.put("permessiUtente", obj.getString("permessi_utente"));
                element.put("linkImmagineProfilo", obj.getString("immagine"));
                element.put("specializzazione", obj.getString("qualifica"));
                element.put("citta", obj.getString("citta"));
                element.put("eta", obj.getString("eta"));
                element.put("dataDiNascita", obj.getString("data_di_nascita"));
                element.put("email", obj.getString("email"));
                // The stored value is a fixed literal, never taken from the server record.
                element.put("passowrd", "nessuna");
                element.put("attivo", obj.getString("attivo"));
                // Joins title, first name and surname with single spaces, so title T, name N and
                // surname C give "T N C"; an empty title leaves a leading space, giving " N C".
                element.put("nomeUtente", element.get("titoloAccademico") + " " + element.get("nome") + " " + element.get("cognome"));

                String immagineProfilo = element.get("linkImmagineProfilo");

                // A link of three characters or fewer counts as no image; for example a
                // two-character value goes to the else branch and is stored as "nessuna".
                if(immagineProfilo.length()>3){
                    //L'oggetto ha un'immagine, scarichiamola
                    String fileName = Utils.getFileNameFromURL(immagineProfilo);
                    // The local file name is kept in immagineProfilo while the full link stays in
                    // linkImmagineProfilo, so later code can both locate the saved file and fetch
                    // the image again.
                    element.put("immagineProfilo",fileName);

                        // A fresh downloader is created for each image and replaces the one in the
                        // shared static field, so that field only ever refers to the most recent
                        // download.
                        imageDownloader_nothread = new DownloadImageWithoutNewThread();
                        imageDownloader_nothread.setImageURL(immagineProfilo);
                        imageDownloader_nothread.setLocalFileName(fileName);
                        imageDownloader_nothread.downloadTask();
                }else{
                    // "nessuna" is the marker this class stores whenever a row has no image file.
                    element.put("immagineProfilo", "nessuna");
                }



                //Aggiungo l'elemento appena creato alla lista di elementi
                arrayListElements.add(element);
            }

            // Reached only when every record parsed, so callers receive either the complete list
            // or null.
            return arrayListElements;

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("Galmelio debug","JSONException " + e.getMessage() + " " + e.getLocalizedMessage());
        } catch(Exception e){
            Log.d("Galmelio debug", "Eccezione nel JSONParser: " + e.getLocalizedMessage() + " " + e.getMessage());
        }

        return null;
    }

    /**
     * Builds one lighter row per chat participant, holding identity, nationality, image and
     * qualification plus the derived display name, and starts the same profile image download as
     * the user parser.
     */
    public static ArrayList<TreeMap<String,String>> leggiPartecipantiJSON(String JSONString){
        ArrayList<TreeMap<String,String>> arrayListElements = new ArrayList<TreeMap<String, String>>();


        try {
            JSONObject jsonObj;

            jsonObj = new JSONObject(JSONString);
            JSONArray JSON_Array = jsonObj.getJSONArray("result");

            JSONObject obj;

            for(int i=0;i<JSON_Array.length();i++) {
                obj = JSON_Array.getJSONObject(i);

                TreeMap<String,String> element = new TreeMap<String,String>();

                // These keys go through checkJSONValue, so a missing key becomes an empty string
                // instead of aborting the whole list.
                element.put("idUtente", checkJSONValue(obj,"id_utente"));
                element.put("titoloAccademico", checkJSONValue(obj,"titolo"));
                element.put("nome", checkJSONValue(obj,"nome_utente"));
                element.put("cognome", checkJSONValue(obj,"cognome"));
                element.put("nazionalita", checkJSONValue(obj,"stato"));
                element.put("linkImmagineProfilo", checkJSONValue(obj,"immagine"));
                // Unlike its neighbours this key uses getString, so a participant record without
                // "qualifica" makes the method return null.
                element.put("specializzazione", obj.getString("qualifica"));
                element.put("nomeUtente", element.get("titoloAccademico") + " " + element.get("nome") + " " + element.get("cognome"));

                String immagineProfilo = element.get("linkImmagineProfilo");

                // A missing "immagine" key arrives here as an empty string, fails the length test
                // and leaves immagineProfilo set to "nessuna".
                if(immagineProfilo.length()>3){
                    //L'oggetto ha un'immagine, scarichiamola
                    String fileName = Utils.getFileNameFromURL(immagineProfilo);
                    element.put("immagineProfilo",fileName);

                    imageDownloader_nothread = new DownloadImageWithoutNewThread();
                    imageDownloader_nothread.setImageURL(immagineProfilo);
                    imageDownloader_nothread.setLocalFileName(fileName);
                    imageDownloader_nothread.downloadTask();
                }else{
                    element.put("immagineProfilo", "nessuna");
                }



                //Aggiungo l'elemento appena creato alla lista di elementi
                arrayListElements.add(element);
            }

            return arrayListElements;

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("Galmelio debug","JSONException " + e.getMessage() + " " + e.getLocalizedMessage());
        } catch(Exception e){
            Log.d("Galmelio debug", "Eccezione nel JSONParser: " + e.getLocalizedMessage() + " " + e.getMessage());
        }

        return null;
    }

    /**
     * Parses contacts as user rows that double as private chat rows: it carries all the profile
     * fields of the user parser plus chat id, chat title and message count, so one map can feed
     * both contact and chat views.
     */
    public static ArrayList<TreeMap<String,String>> leggiContattiJSON(String JSONString) {
        ArrayList<TreeMap<String, String>> arrayListElements = new ArrayList<TreeMap<String, String>>();


        try {
            JSONObject jsonObj;

            jsonObj = new JSONObject(JSONString);
            JSONArray JSON_Array = jsonObj.getJSONArray("result");

            JSONObject obj;

            for (int i = 0; i < JSON_Array.length(); i++) {
                obj = JSON_Array.getJSONObject(i);

                TreeMap<String, String> element = new TreeMap<String, String>();

                //elenco dei parametri inviati dal server php:
                //id_utente	        titolo	            nome_utente	        cognome
                //permessi_utente	    stato	            immagine	        attivo	            qualifica
                //citta	                eta	                data_di_nascita	    email

                element.put("idUtente", obj.getString("id_utente"));
                element.put("titoloAccademico", obj.getString("titolo"));
                element.put("nome", obj.getString("nome_utente"));
                element.put("cognome", obj.getString("cognome"));
                element.put("nazionalita", obj.getString("stato"));
                element.put("permessiUtente", obj.getString("permessi_utente"));
                element.put("linkImmagineProfilo", obj.getString("immagine"));
                element.put("specializzazione", obj.getString("qualifica"));
                element.put("citta", obj.getString("citta"));
                element.put("eta", obj.getString("eta"));
                element.put("dataDiNascita", obj.getString("data_di_nascita"));
                element.put("email", obj.getString("email"));
                element.put("passowrd", "nessuna");
                element.put("attivo", obj.getString("attivo"));
                // The chat fields are optional and read through checkJSONValue, so a contact with
                // no chat yet still produces a row, with empty idChat, titolo and numeroMessaggi.
                element.put("idChat", checkJSONValue(obj, "id_chat_"));
                element.put("titolo", checkJSONValue(obj,"nome_chat"));
                // A contact row is always shown as a private two-person chat, so both type keys
                // and the participant count are fixed here rather than read from the server.
                element.put("tipoChat", "privata");
                element.put("tipoChat2", "privata");
                element.put("numeroPartecipanti", "2");
                element.put("numeroMessaggi",checkJSONValue(obj,"num_messaggi"));

                element.put("nomeUtente", element.get("titoloAccademico") + " " + element.get("nome") + " " + element.get("cognome"));

                String immagineProfilo = element.get("linkImmagineProfilo");

                if (immagineProfilo.length() > 3) {
                    //L'oggetto ha un'immagine, scarichiamola
                    String fileName = Utils.getFileNameFromURL(immagineProfilo);
                    element.put("immagineProfilo", fileName);

                    //Scarichiamo l'immagine senza new thread
                    imageDownloader_nothread = new DownloadImageWithoutNewThread();
                    imageDownloader_nothread.setImageURL(immagineProfilo);
                    imageDownloader_nothread.setLocalFileName(fileName);
                    imageDownloader_nothread.downloadTask();
                } else {
                    element.put("immagineProfilo", "nessuna");
                }


                //Aggiungo l'elemento appena creato alla lista di elementi
                arrayListElements.add(element);
            }

            return arrayListElements;

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("Galmelio debug", "JSONException " + e.getMessage() + " " + e.getLocalizedMessage());
        } catch (Exception e) {
            Log.d("Galmelio debug", "Eccezione nel JSONParser: " + e.getLocalizedMessage() + " " + e.getMessage());
        }

        return null;
    }

    /**
     * Builds one row per chat, capitalising display text, deriving the last sender's name, mapping
     * the server chat type to private or public and starting downloads for the sender photo and
     * the chat attachment when their links are well-formed URLs.
     */
    public static ArrayList<TreeMap<String,String>> leggiChatJSON(String JSONString){

        try {

            ArrayList<TreeMap<String, String>> arrayListElements = new ArrayList<TreeMap<String, String>>();
            String[] nomiCampiChat = new String[]{"idChat","titolo","nomeUtenteUltimoMessaggio","dataUltimoMessaggio","ultimoMessaggio","nomeImmagine","tipoChat","immaginePubblica","numeroPartecipanti"};

            JSONObject jsonObj;


             jsonObj = new JSONObject(JSONString);



            JSONArray JSON_Array = jsonObj.getJSONArray("result");

            JSONObject obj;

            for (int i = 0; i < JSON_Array.length(); i++) {
                obj = JSON_Array.getJSONObject(i);

                TreeMap<String, String> element = new TreeMap<String, String>();


                //Elenco dei parametri inviati dal server php:

                //id_chat | nome_chat | tipo | allegato | amministratore | data_creazione | quesito | nome_utente | cognome | titolo |
                //data_ultimo_messaggio | ultimo_messaggio | foto_utente |

                element.put("idChat"                    ,checkJSONValue(obj, "id_chat"));
                // Utils.capitalize is applied to the human-readable fields only; ids, dates,
                // counts and links are stored exactly as received.
                element.put("titolo"                    ,Utils.capitalize(checkJSONValue(obj, "nome_chat")));
                element.put("nomeUtente"                ,Utils.capitalize(checkJSONValue(obj, "nome_utente")));
                element.put("cognome"                   ,Utils.capitalize(checkJSONValue(obj, "cognome")));
                element.put("titolo_utente"             ,Utils.capitalize(checkJSONValue(obj, "titolo")));
                element.put("dataUltimoMessaggio"       ,checkJSONValue(obj, "data_ultimo_messaggio"));
                element.put("ultimoMessaggio"           ,Utils.capitalize(checkJSONValue(obj, "ultimo_messaggio")));
                // The file name is derived from the raw link before the link is checked, so this
                // key is filled even when the download loop below later replaces the link with
                // "nessuna".
                element.put("nomeImmagine"              ,Utils.getFileNameFromURL(checkJSONValue(obj, "foto_utente"))); //Nome del file ricavato dall'URL dell'immagine
                element.put("linkNomeImmagine"          ,checkJSONValue(obj,"foto_utente"));
                element.put("tipoChat"                  ,checkJSONValue(obj, "tipo"));
                element.put("amministratore"            ,checkJSONValue(obj, "amministratore"));
                // tipoChat2 keeps the raw server type, while tipoChat is rewritten below to
                // "privata" or "pubblica"; code needing the original value must read tipoChat2.
                element.put("tipoChat2"                 ,checkJSONValue(obj, "tipo"));
                element.put("immaginePubblica"          ,Utils.getFileNameFromURL(checkJSONValue(obj,"allegato"))); //Nome da dare al file scaricato
                element.put("linkImmaginePubblica"      ,checkJSONValue(obj, "allegato"));
                element.put("numeroPartecipanti"        ,checkJSONValue(obj, "numero_partecipanti"));
                element.put("numeroMessaggi"            ,checkJSONValue(obj, "num_messaggi"));
                element.put("followed"                  , checkJSONValue(obj,"followed"));

                //Se è una chat privata ha l'idChatPrivata
                if(checkJSONValue(obj,"id_chat_").length()>0)
                element.put("idChatPrivata"             ,checkJSONValue(obj,"id_chat_"));


                // Uses the capitalised title, name and surname already stored in the row, so the
                // last-sender label follows the same "title name surname" pattern as the other
                // parsers.
                String nomeUtenteUltimoMessaggio = element.get("titolo_utente") + " " + element.get("nomeUtente") + " " + element.get("cognome");
                element.put("nomeUtenteUltimoMessaggio",nomeUtenteUltimoMessaggio);

                    String tipoChat = element.get("tipoChat");

                    //Il tipo del server viene convertito in privata/pubblica
                    element.remove("tipoChat");
                    // Only "caso" maps to "pubblica"; "gruppo", any other value and an empty
                    // string from a missing "tipo" key all end as "privata".
                    switch (tipoChat){
                        case "gruppo":
                            element.put("tipoChat", "privata");
                            break;
                        case "caso":
                            element.put("tipoChat", "pubblica");
                            break;

                        default:
                            element.put("tipoChat", "privata");
                            break;
                    }



                //Scarichiamo le due immagini associate all'elemento (senza new thread)
                String [] imgs = new String[]{"linkNomeImmagine","linkImmaginePubblica"};

                // Runs once for the sender photo link and once for the attachment link, handling
                // both with the same check-then-download steps.
                for(int j=0;j<imgs.length;j++) {
                    String fileName = Utils.getFileNameFromURL(element.get(imgs[j]));

                    //Proviamo a scaricare l'immagine.
                    //Se l'URL non è valido lasciamo il nome dell'immagine impostato a nessuna
                    try{
                        // Constructing the URL object only validates the string: a malformed link
                        // throws MalformedURLException before any downloader is created, so no
                        // download is attempted for it.
                        String immagineChat = element.get(imgs[j]);
                        //La seguente linea di codice genera un'eccezione MalformedURLException
                        // in caso di URL malformato
                        URL url = new URL(immagineChat);

                        imageDownloader_nothread = new DownloadImageWithoutNewThread();
                        imageDownloader_nothread.setImageURL(immagineChat);
                        imageDownloader_nothread.setLocalFileName(fileName);
                        imageDownloader_nothread.downloadTask();
                    }catch(MalformedURLException e){
                        // Only the link key is replaced with "nessuna"; the matching file-name key
                        // set earlier keeps its derived value.
                        element.remove(imgs[j]);
                        element.put(imgs[j],"nessuna");
                    }
                }

                //Aggiungo l'elemento appena creato alla lista di elementi
                arrayListElements.add(element);
            }

            // Any exception other than a malformed link, from parsing or downloading, skips this
            // return and reaches the handlers below, which yield null.
            return arrayListElements;

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("Galmelio debug","JSONException in JSONParser Manager");
        } catch(NullPointerException e){
            Log.d("Galmelio debug","NullpointerException in JSONParser Manager");
        } catch(Exception e){
            Log.d("Galmelio debug","Exception in JSONParser Manager");
        }

        return null;

    }

    /**
     * Builds one row per chat message, marking whether the current user sent it and classing its
     * text as plain text, an image link or a video link; context is used only to decode the
     * fallback video thumbnail.
     */
    public static ArrayList<TreeMap<String,String>> leggiMessaggiJSON(String JSONString, Context context){
        ArrayList<TreeMap<String,String>> arrayListElements = new ArrayList<TreeMap<String, String>>();

        // Logs the complete server response before parsing, whatever its size.
        Log.d("Galmelio debug","messaggio: " + JSONString);

        try {
            JSONObject jsonObj;

            jsonObj = new JSONObject(JSONString);
            JSONArray JSON_Array = jsonObj.getJSONArray("result");

            JSONObject obj;

            for(int i=0;i<JSON_Array.length();i++) {
                obj = JSON_Array.getJSONObject(i);

                TreeMap<String,String> element = new TreeMap<String,String>();

                element.put("idMessaggio", obj.getString("id_messaggio"));
                element.put("idUtente", obj.getString("id_utente"));
                element.put("idChat", obj.getString("id_chat"));
                element.put("titoloAccademico", obj.getString("titolo"));
                element.put("nome", obj.getString("nome_utente"));
                element.put("cognome", obj.getString("cognome"));
                // The message body is capitalised before the URL test below, so that test sees the
                // capitalised text.
                element.put("messaggio", Utils.capitalize(obj.getString("messaggio")));
                element.put("data", obj.getString("data_invio"));
                // Each name part is trimmed and capitalised before joining; for the surname the
                // trim runs after capitalising, the reverse of the other two parts.
                element.put("nomeUtente", Utils.capitalize(element.get("titoloAccademico").trim()) + " " + Utils.capitalize(element.get("nome").trim()) + " " + Utils.capitalize(element.get("cognome")).trim());



                //Il server restituisce tutti i messaggi di una chat

                //Controllo lato android se il messaggio è mio o di un altro utente.
                if(element.get("idUtente").equalsIgnoreCase(UserConstants.id_utente)){
                    // A message whose sender id equals UserConstants.id_utente, ignoring case, is
                    // marked as one of the user's own; every other message, including when that id
                    // is null, becomes "risposta".
                    element.put("tipoMessaggio", "nuovoMessaggio");
                }else{
                    element.put("tipoMessaggio", "risposta");

                }

                //Check fondamentale: L'URL è un'immagine oppure è un messaggio?
                try{
                    String messaggio = element.get("messaggio");
                    // The whole message must parse as a URL to be treated as media; text that
                    // merely contains a link throws here and is classed as plain text in the catch
                    // below.
                    URL url = new URL(messaggio);
                    String fileName = Utils.getFileNameFromURL(messaggio);

                    // Classification relies on the file name taken from the URL, so a well-formed
                    // URL that Utils.isImage and Utils.isVideo both reject falls to the plain-text
                    // branch.
                    if (Utils.isImage(fileName)) {
                        //Messaggio multimediale
                        element.put("tipologiaContenuto", "immagine");
                        element.put("immagine", fileName);

                        imageDownloader_nothread = new DownloadImageWithoutNewThread();
                        imageDownloader_nothread.setImageURL(messaggio);
                        imageDownloader_nothread.setLocalFileName(fileName);
                        imageDownloader_nothread.downloadTask();
                        Log.d("Doctor chat debug", "Immagine: " + fileName);
                    }else if(Utils.isVideo(fileName)){
                        //Verifichiamo se esiste il video, in caso contrario scarichiamolo
                        element.put("immagine", "nessuna");
                        element.put("nomeFileVideo", fileName);
                        element.put("data_video", element.get("data"));
                        element.put("tipologiaContenuto", "video");
                        // A video already present under GALMELIO_VIDEO_PATH is not fetched again,
                        // and its thumbnail is built straight from the local file.
                        if(new File(ExternalStorageManagement.GALMELIO_VIDEO_PATH+fileName).exists()) {
                            Log.d("Doctor chat debug", "Il video esiste: " + ExternalStorageManagement.GALMELIO_VIDEO_PATH+fileName);
                            Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(ExternalStorageManagement.GALMELIO_VIDEO_PATH + fileName, MediaStore.Images.Thumbnails.MINI_KIND);
                            // createVideoThumbnail returns null when it cannot read the video, so
                            // the play_video drawable decoded at 250 by 250 stands in to keep a
                            // bitmap stored for every video row.
                            if(bmThumbnail == null) bmThumbnail=ThumbnailCreator.decodeSampledBitmapFromResource(context, R.drawable.play_video, 250, 250);

                            // Thumbnails are keyed by video file name, so two messages pointing at
                            // the same file share one entry and the later one overwrites it.
                            DataStructures.BitmapList.put(fileName,bmThumbnail);
                        }else{
                            Log.d("Doctor chat debug", "Il video NON esiste, lo scarico da FTP: " + ExternalStorageManagement.GALMELIO_VIDEO_PATH+fileName);
                            // The fetch is configured with the file name, the "video" type and the
                            // "download" connection type before start is called.
                            FTPUploaderWithoutNewThread download = new FTPUploaderWithoutNewThread();
                            download.setNameAndType(fileName,"video");
                            download.setConnectionType("download");
                            download.start();

                            // The thumbnail is taken from the expected local path right after
                            // start; if the file cannot be read there, the play_video fallback
                            // below is stored instead.
                            Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(ExternalStorageManagement.GALMELIO_VIDEO_PATH+fileName, MediaStore.Images.Thumbnails.MINI_KIND);
                            if(bmThumbnail == null) bmThumbnail=ThumbnailCreator.decodeSampledBitmapFromResource(context, R.drawable.play_video, 250, 250);

                            DataStructures.BitmapList.put(fileName,bmThumbnail);
                        }

                    }else{
                        //Messaggio normale
                        element.put("immagine", "nessuna");
                        // Non-media rows get placeholder values for every media key, so each row
                        // always has immagine, nomeFileVideo, data_video and tipologiaContenuto.
                        element.put("nomeFileVideo", "nessuno");
                        element.put("data_video", ".");
                        element.put("tipologiaContenuto", "testo");
                        Log.d("Doctor chat debug", "Rilevato URL non immagine/video " + element.get("messaggio"));
                    }
                }catch (MalformedURLException e) {
                    //Nessun url rilevato nel messaggio, è testo normale
                    element.put("immagine", "nessuna");
                    // Repeats the plain-text placeholders for text that is not a URL at all,
                    // keeping these rows identical in shape to non-media URL rows.
                    element.put("nomeFileVideo", "nessuno");
                    element.put("data_video", ".");
                    element.put("tipologiaContenuto", "testo");
                    Log.d("Doctor chat debug", "No URL " + element.get("messaggio"));
                }

                //Aggiungo l'elemento appena creato alla lista di elementi
                arrayListElements.add(element);


            }

            return arrayListElements;

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("Galmelio debug","JSONException " + e.getMessage() + " " + e.getLocalizedMessage());
        } catch(Exception e){
            Log.d("Galmelio debug", "Eccezione nel JSONParser: " + e.getLocalizedMessage() + " " + e.getMessage());
        }

        return null;
    }

    /**
     * Returns the qualification names from each record's "nome_qualifica" key, in server order, or
     * null on any parse error.
     */
    public static ArrayList<String> getSpecialty(String JSONString){
            String SPECIALTY_TAG = "nome_qualifica";

        try {
            JSONObject jsonObj;

            jsonObj = new JSONObject(JSONString);
            JSONArray JSON_Array = jsonObj.getJSONArray("result");

            // 250 is only the starting capacity; the list grows past it when the server sends more
            // records.
            ArrayList<String> arrayListElements = new ArrayList<String>(250);
            JSONObject obj;

            for(int i=0;i<JSON_Array.length();i++) {
                obj = JSON_Array.getJSONObject(i);
                arrayListElements.add(obj.getString(SPECIALTY_TAG));
            }
            return arrayListElements;
        } catch(NullPointerException e){
            e.printStackTrace();
            Log.d("Galmelio debug","NullpointerException in JSONParserManager " + e.getMessage() + " " + e.getLocalizedMessage());

        } catch(IndexOutOfBoundsException e){
            e.printStackTrace();
            Log.d("Galmelio debug","IndexOutOfBoundsException in JSONParserManager getSpecialty " + e.getMessage() + " " + e.getLocalizedMessage());

        }catch (JSONException e) {
            e.printStackTrace();
            Log.d("Galmelio debug","JSONException " + e.getMessage() + " " + e.getLocalizedMessage());
        } catch(Exception e){
            e.printStackTrace();
            Log.d("Galmelio debug","Eccezione nel JSONParser: " + e.getLocalizedMessage() + " " + e.getMessage());
        }

        return null;    }

    /**
     * Returns a flat list that alternates each banner's image and link, so entry 2k is the image
     * of banner k and entry 2k+1 its link; two banners give four entries.
     */
    public static ArrayList<String> getBanner(String JSONString){
        try {
            JSONObject jsonObj;

            jsonObj = new JSONObject(JSONString);
            JSONArray JSON_Array = jsonObj.getJSONArray("result");


            ArrayList<String> arrayListElements = new ArrayList<String>(250);
            JSONObject obj;

            for(int i=0;i<JSON_Array.length();i++) {
                obj = JSON_Array.getJSONObject(i);
                // Both keys are required: one record missing either makes the method return null
                // rather than leave the list with an odd length.
                arrayListElements.add(obj.getString("immagine"));
                arrayListElements.add(obj.getString("link"));
            }
            return arrayListElements;
        } catch(NullPointerException e){
            e.printStackTrace();
            Log.d("Galmelio debug","NullpointerException in JSONParserManager " + e.getMessage() + " " + e.getLocalizedMessage());

        }catch(IndexOutOfBoundsException e){
            e.printStackTrace();
            Log.d("Galmelio debug","IndexOutOfBoundsException in JSONParserManager getBanner " + e.getMessage() + " " + e.getLocalizedMessage());

        }catch (JSONException e) {
            e.printStackTrace();
            Log.d("Galmelio debug","JSONException in getBanner " + e.getMessage() + " " + e.getLocalizedMessage());
        } catch(Exception e){
            e.printStackTrace();
            Log.d("Galmelio debug","Eccezione nel JSONParser: " + e.getLocalizedMessage() + " " + e.getMessage());
        }

        return null;    }

    /**
     * Reads only the first record of "result" and returns it as a one-row list of chat details; an
     * empty array makes getJSONObject(0) throw, so the method returns null.
     */
    public static ArrayList<TreeMap<String,String>> leggiSingolaChatJSON(String JSONString){
        ArrayList<TreeMap<String,String>> arrayListElements = new ArrayList<TreeMap<String, String>>();

        try {
            JSONObject jsonObj;

            jsonObj = new JSONObject(JSONString);
            JSONArray JSON_Array = jsonObj.getJSONArray("result");

            // Any records after index 0 are ignored.
            JSONObject obj = JSON_Array.getJSONObject(0);

            TreeMap<String,String> element = new TreeMap<String,String>();

            String id = obj.getString("id_chat");
            String nomeChat = obj.getString("nome_chat");
            String tipoChat = obj.getString("tipo");
            String allegato = obj.getString("allegato");
            String amministratore = obj.getString("amministratore");
            String categoria = obj.getString("categoria") ;
            String dataCreazione =obj.getString("data_creazione");
            String quesito = obj.getString("quesito");

                element.put("idChat", id);
                element.put("titolo", nomeChat);
                element.put("tipoChat",tipoChat);
                // Unlike leggiChatJSON, immaginePubblica holds the full "allegato" value, not a
                // file name derived from it, and no download is started.
                element.put("immaginePubblica", allegato);
                element.put("amministratore", amministratore);
                element.put("categoria", categoria);
                element.put("dataCreazione", dataCreazione);
                element.put("quesito",quesito);

                // Here tipoChat keeps the raw server type as well, so both type keys hold the same
                // unmapped value.
                element.put("tipoChat2",obj.getString("tipo"));
                element.put("amministratore",obj.getString("amministratore"));




            //Aggiungo l'elemento appena creato alla lista di elementi
            arrayListElements.add(element);

            return arrayListElements;

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("Galmelio debug","JSONException " + e.getMessage() + " " + e.getLocalizedMessage());
        } catch(NullPointerException e){
            e.printStackTrace();
            Log.d("Galmelio debug","NullpointerException in JSONParserManager " + e.getMessage() + " " + e.getLocalizedMessage());
        } catch(Exception e){
            e.printStackTrace();
            Log.d("Galmelio debug","Eccezione nel JSONParser: " + e.getLocalizedMessage() + " " + e.getMessage());
        }

        return null;



    }


    /**
     * Serialises rows of strings into a JSON array of objects, naming each value by its position
     * in the fixed chat field list; for example {{"1","A"}} becomes [{"idChat":"1","titolo":"A"}],
     * and an empty input gives [].
     */
    public static String createJSONFromArray(String[][] arrayString){

        // An array with one object per row.
        String JSON = "[";

        // Each row must have at most nine entries, because entry i is named nomiCampiChat[i];
        // shorter rows simply leave the remaining field names out.
        String[] nomiCampiChat = new String[]{"idChat","titolo","nomeUtenteUltimoMessaggio","dataUltimoMessaggio","ultimoMessaggio","nomeImmagine","tipoChat","immaginePubblica","numeroPartecipanti"};

        for(String[] array : arrayString){
            // The buffer holds only "[" until the first object is written, so a length above 1
            // means an object already exists and a comma separator is needed.
            JSON+=(JSON.length()>1 ? ",{" : "{");
                for(int i=0;i<array.length;i++){
                    // JSONObject.quote escapes quotes and control characters in both name and
                    // value, so arbitrary text yields valid JSON.
                    JSON+=(i>0 ? "," : "")+JSONObject.quote(nomiCampiChat[i])+":"+JSONObject.quote(array[i]);
                }
            JSON+="}";
        }
        JSON += "]";
        return JSON;
    }

    /**
     * Reads an optional key, returning the stored value as a string, or an empty string when the
     * key is missing or reading it throws, after logging the exception.
     */
    public static String checkJSONValue(JSONObject obj, String json_param_name){
        // The empty-string default is what callers get on failure, which is why they test length
        // rather than null.
        String result = "";
        try {
             // getString converts numbers and booleans to text, so numeric ids and counts arrive
             // as strings too.
             result = obj.getString(json_param_name);
        }catch(JSONException e){
            Log.d("Doctor chat debug","Eccezione JSON in checkJSONValue" + e.getLocalizedMessage());
        } catch(Exception e){
            Log.d("Doctor chat debug","Eccezione generica  in checkJSONValue" + e.getLocalizedMessage());
        }

        return result;
    }
}
