/*
 * First step of creating a case: collects a title, a description and an optional attachment image,
 * then hands them to Activity_crea_caso2. Tapping the attachment view opens a picture chooser with
 * REQUEST_ALLEGATO, and onActivityResult decodes the result to a 300 by 300 thumbnail, stores it
 * in the shared DataStructures.BitmapList under a generated file name, saves it to external
 * storage and shows it. Only the file name travels to the next step, as the "allegato" extra, and
 * it is empty when no image was chosen.
 */
package com.galmelio;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.galmelio.Adapters.ListAdapter_crea_gruppo;
import com.galmelio.AppManagement.DataStructures;
import com.galmelio.AppManagement.ExternalStorageManagement;
import com.galmelio.AppManagement.ThumbnailCreator;
import com.galmelio.AppManagement.Utils;

import java.util.ArrayList;
import java.util.TreeMap;

public class Activity_crea_caso extends Activity implements PopupMenu.OnMenuItemClickListener {

    private Context context = this;

    /**
     * Request code passed to the picture chooser and matched again in onActivityResult to show the
     * chosen image.
     */
    protected static final int REQUEST_ALLEGATO = 10;
    protected static final int REQUEST_COPERTINA = 5;

    // Questa lista di ID serve a tenere traccia degli utenti selezionati per la creazione di un gruppo
    private ArrayList<Long> userSelected = new ArrayList<Long>(10);

    private ArrayList<TreeMap<String, String>> listRows;
    private TreeMap<String, Bitmap> BitmapList;
    // Questa lista viene utilizzata per il filtraggio, contiene i dati originali dell'adapter
    private ArrayList<TreeMap<String, String>> temporaryListRows;

    // Questa lista serve a memorizzare in locale le posizioni visibili durante il ciclo di vita della
    // classe
    private ArrayList<Integer> itemsPosition = new ArrayList<Integer>(10);

    private ListView lista_chat;
    protected Activity activity = this;
    private ListAdapter_crea_gruppo adapter;

    private CheckBox invita_specialy;
    private EditText titoloCaso;
    private EditText descrizioneCaso;

    private ImageView copertina;
    private ImageView allegato;

    private ImageView delete_copertina;
    private ImageView delete_allegato;

    /**
     * Generated file name of the last image that loaded without error; it keys
     * DataStructures.BitmapList and the saved file.
     */
    private String tmp_image_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crea_caso);


        // Impostiamo il titolo nella action bar
        final ActionBar actionBar = getActionBar();

        actionBar.setTitle(getResources().getString(R.string.passo1));
        actionBar.setLogo(R.drawable.ic_launcher);

        actionBar.setHomeButtonEnabled(true);

        ExternalStorageManagement.initialize();

        titoloCaso = (EditText) findViewById(R.id.edit_titolo_caso);
        descrizioneCaso = (EditText) findViewById(R.id.edit_descrizione_caso);
        // An empty name means no attachment, and that empty string is what reaches the next step.
        tmp_image_name = "";
        Utils.hideKeyboard(this);

        allegato = (ImageView)findViewById(R.id.foto_chat);
        allegato.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    Utils.dispatchSelectPictureIntent(activity, REQUEST_ALLEGATO);
                                }
                            });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_crea_caso, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            // The item is consumed either way; the next step starts only when checkCampi passes,
            // otherwise the field errors stay visible.
            case R.id.action_continua:
                if (checkCampi() == true) {
                    Intent intent = new Intent(this, Activity_crea_caso2.class);
                    intent.putExtra("titoloCaso", titoloCaso.getText().toString());
                    intent.putExtra("descrizioneCaso", descrizioneCaso.getText().toString());
                    intent.putExtra("allegato", tmp_image_name);
                    startActivity(intent);
                }
                return true;
            case android.R.id.home:
                finish();
                return true;
            }
        return super.onOptionsItemSelected(item);
    }

    /**
     * getChildAt counts only the child views currently on screen, so position is an index among
     * visible rows, not an adapter position. Only "selected", in any case, checks the box; every
     * other value unchecks it.
     */
    private void updateSelectedItemLayout(int position, String layoutMode){
        // Ottengo una view al layout desiderato
        View v = lista_chat.getChildAt(position);

        // Potrebbe essere nullo perché l'item non è più visibile a schermo
        if(v!=null) {
            CheckBox c = (CheckBox) v.findViewById(R.id.checkBox_crea_gruppo);
            Log.d("Doctor chat debug", "User position="+position+" layoutMode=" + layoutMode);
            if (layoutMode.equalsIgnoreCase("selected"))
                c.setChecked(true);
            else
                c.setChecked(false);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // A cancelled or failed pick leaves tmp_image_name and the shown image as they were.
        if (resultCode != RESULT_OK) {
            // Errore in selezione immagine
            Log.d("Errore invio foto/video","nome img: "+tmp_image_name);
        } else {
            // ==================================
            // CASO SCEGLI FOTO DALLA GALLERIA
            // ==================================
            String precedente = tmp_image_name;
            try {
                Uri selectedImage = imageReturnedIntent.getData();

                // Gives a name of the form "imgID_" + unique part + ".jpg", so each pick gets its
                // own map key and file.
                tmp_image_name = "imgID_" + Utils.generateUniqueFileName() + ".jpg";
                // The thumbnail goes into the shared map, so other screens can read it by the same
                // name that is passed on as the extra.
                DataStructures.BitmapList.put(tmp_image_name, ThumbnailCreator.decodeUri(selectedImage, 300, 300, false, this));

                ExternalStorageManagement.saveImageBitmap(DataStructures.BitmapList.get(tmp_image_name), tmp_image_name);

                // The image is stored and saved for any request code, but only REQUEST_ALLEGATO
                // updates the attachment view.
                switch (requestCode) {
                    case REQUEST_ALLEGATO:
                        allegato.setImageBitmap(DataStructures.BitmapList.get(tmp_image_name));
                        break;
                }

            }
            catch(NullPointerException ex){
                ex.printStackTrace();
                Log.d("Doctor chat debug","Errore nullpointerException in crea caso");
                tmp_image_name = precedente;
                Toast.makeText(this, getResources().getString(R.string.errore_generico), Toast.LENGTH_LONG).show();
            }
            catch(Exception ex){
                ex.printStackTrace();
                Log.d("Doctor chat debug","Errore generico in crea caso");
                tmp_image_name = precedente;
                Toast.makeText(this, getResources().getString(R.string.errore_generico), Toast.LENGTH_LONG).show();
            }
            // Eseguito a prescindere da successo o fallimento della scelta dell'immagine
            Utils.cleanUp();
        }
    }
    
    /**
     * The title needs at least 3 characters; the description is checked only once the title passes
     * and needs at least 6. For example title "ab" fails at once, title "abc" with description
     * "hello" fails on the description, and "hello!" passes. Each failing field gets an error and
     * each passing one has its error cleared.
     */
    protected boolean checkCampi() {

        boolean risultato = false;

        if (titoloCaso.length() < 3) {
            titoloCaso.setError(getResources().getString(R.string.campo_obbligatorio));
        } else {
            // Rimuovo l'errore
            titoloCaso.setError(null);
            if (descrizioneCaso.length() < 6){
                descrizioneCaso.setError(getResources().getString(R.string.campo_obbligatorio));
            }
            else{
                descrizioneCaso.setError(null);
                risultato = true;
            }
        }


        return risultato;
    }






    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.chat_pubblica:
                return true;
            case R.id.chat_privata:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

}
