/*
 * Shows the current user's contacts in a list and opens or creates a private chat when one is
 * tapped. onCreate sends a GET_CONTACTS request, and the block given to
 * setBeforeSendingRequestBlock parses the string in result[0] as contact JSON into listRows and
 * copies the same rows into temporaryListRows. The response callback then hides the progress bar
 * and refreshes the adapter. The search view filters listRows in place against temporaryListRows,
 * and clearing the text or collapsing the search item copies the full set back.
 */
package com.galmelio;

import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SearchView;

import com.galmelio.Adapters.ListAdapter_contatto;
import com.galmelio.AppManagement.DataStructures;
import com.galmelio.AppManagement.ExternalStorageManagement;
import com.galmelio.AppManagement.JSONParserManager;
import com.galmelio.AppManagement.ResponseFromServer;
import com.galmelio.AppManagement.ServerRequest;
import com.galmelio.AppManagement.SimpleServerRequest;
import com.galmelio.AppManagement.UserConstants;
import com.galmelio.AppManagement.Utils;
import com.galmelio.AppManagement.onSendingRequestListener;

import java.util.ArrayList;
import java.util.TreeMap;

// Questa è la classe dove sono visibili tutti i contatti
public class Activity_contatti extends Activity implements PopupMenu.OnMenuItemClickListener {

    // Questa classe si occupa di gestire i dati della lista
    private ListAdapter_contatto adapter;
    private AsyncTask<String, Void, String> richiestaServer;

    // Questa lista contiene tutti i dati relativi ai contatti
    private ArrayList<TreeMap<String, String>> listRows = null;

    // Questa lista conterrà i dati originali per il confronto durante un'operazione di filtraggio
    private ArrayList<TreeMap<String, String>> temporaryListRows = null;

    /**
     * Kept so the anonymous listeners below can reach the activity, since inside them this refers
     * to the listener.
     */
    protected Context context = this;

    protected Activity activity = this;

    /**
     * Tapping a row either opens the existing chat or asks the server to create one.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {

            // The position indexes listRows, which may be the filtered subset, so it always
            // matches the row actually shown.
            final TreeMap<String, String> t = listRows.get(position);

            // Se non c'è l'idchat dell'utente, vuol dire che è la prima volta che inizio una chat
            // privata con lui
            if (t.get("idChat").equalsIgnoreCase(""))
            {
                // Ho bisogno dell'id del creatore del gruppo e dell'utente con cui voglio stabilire
                // una chat privata
                Log.d("Doctor chat debug", "Non c'è id chat, lo creo");
                // Comma-separated pair with the current user first, e.g. current user 7 and
                // contact 42 give "7,42".
                String id_utenti = UserConstants.id_utente + ","
                                    + t.get("idUtente");

                ArrayList<String[]> list = new ArrayList<String[]>(10);
                list.add(new String[]{"request", "CREATE_SINGLE_CHAT"});
                list.add(new String[]{"id_utenti", id_utenti});
                // The chat name joins title, name and surname with single spaces, e.g. "Dr", "A",
                // "B" give "Dr A B".
                list.add(new String[]{"nome",t.get("titoloAccademico") + " "+ t.get("nome")+ " "+t.get("cognome")});
                list.add(new String[]{"specialty", "0"});
                Log.d("Doctor chat debug", "Creo gruppo con id_utenti=" + id_utenti);

                ServerRequest serverRequest = new ServerRequest(context, list);
                serverRequest.setCreateGroupMode();
                serverRequest.setActivity(activity);

                serverRequest.execute();

            } else {
                Log.d("Doctor chat debug", "id chat già presente");
                // The chat already exists, so its id and type values go straight to Activity_chat
                // as extras.
                Intent i = new Intent(context, Activity_chat.class);
                i.putExtra("idChat", t.get("idChat"));
                i.putExtra("nomeChat", t.get("nomeUtente"));
                i.putExtra("tipoChat", t.get("tipoChat"));
                i.putExtra("tipoChat2", t.get("tipoChat2"));
                // La chat individuale non ha né allegato, né admin della chat
                i.putExtra("allegato", "");
                i.putExtra("amministratore", "");
                startActivity(i);
            }

        }
    };



    /**
     * Filtering happens only on submit; returning false leaves the SearchView's default submit
     * handling in place.
     */
    private SearchView.OnQueryTextListener searchQueryTextListener = new SearchView.OnQueryTextListener(){
        @Override
        public boolean onQueryTextSubmit(final String query){
            // Devo modificare la lista
            updateListViewContent(query.toLowerCase());
            return false;
        }

        @Override
        public boolean onQueryTextChange(final String newText){
            // Typing does not filter live; only an empty field triggers a reset, so deleting the
            // whole query shows every contact again.
            if(newText.length()==0){
                // L'utente ha eliminato il testo del filtro:
                // devo ripristinare i dati originali
                restoreListViewData();
            }
            return false;
        }
    };

    /**
     * Returning true lets the search item expand and collapse; collapsing also drops any active
     * filter.
     */
    MenuItem.OnActionExpandListener ActionExpandListener =
            new MenuItem.OnActionExpandListener()
            {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item){
                    return true;
                }
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item){
                    restoreListViewData();
                    return true;
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // ==========================================
        // TASK RECUPERO CONTATTI
        // ==========================================
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contatti);
        ListView lista_chat = (ListView) findViewById(R.id.lista_chat);
        LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout_nessun_contatto);
        // Both lists are created once, and the adapter keeps the listRows reference, so every
        // later filter or reset must change this list in place rather than replace it.
        listRows = new ArrayList<TreeMap<String, String>>(10);
        temporaryListRows = new ArrayList<TreeMap<String, String>>(10);
        final ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar_main);

        ExternalStorageManagement.initialize();



        final Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        ActionBar actionBar = getActionBar();

        actionBar.setTitle(getResources().getString(R.string.actionbar_title_contatti));
        actionBar.setLogo(R.drawable.ic_launcher);
        actionBar.setHomeButtonEnabled(true);

        // L'adapter usa il DataStructures per leggere le miniature
        adapter = new ListAdapter_contatto(listRows, DataStructures.BitmapList, this);

        // Request parameters are key/value pairs, here the request name and the current user's id.
        ArrayList<String[]> list = new ArrayList<String[]>(10);
        list.add(new String[]{"request", "GET_CONTACTS"});
        list.add(new String[]{"id_utente", UserConstants.id_utente});

        SimpleServerRequest serverRequest_contact = new SimpleServerRequest(this, list, new ResponseFromServer()
        {
            @Override
            public void ReceivedResponseFromServer(Object result)
            {

                // The progress bar fades out and is then hidden, and the adapter is refreshed with
                // the rows parsed before this callback.
                pb.startAnimation(fadeOutAnimation);
                pb.setVisibility(View.INVISIBLE);
                adapter.notifyDataSetChanged();
            }
        });

        serverRequest_contact.setBeforeSendingRequestBlock(new onSendingRequestListener()
        {
            @Override
            public void onSendingRequest(Object... result)
            {
                Log.d("Doctor chat debug","prima richiesta= "+(String) result[0]);
                // Both lists are cleared before refilling so a repeated call does not duplicate
                // rows; temporaryListRows holds the same map objects as listRows, not copies.
                listRows.clear();
                temporaryListRows.clear();
                listRows.addAll(JSONParserManager.leggiContattiJSON((String) result[0]));
                temporaryListRows.addAll(listRows);
                // Thumbnails are loaded for the parsed rows, which the adapter reads through
                // DataStructures.BitmapList.
                Utils.loadBitmaps(context, listRows);

            }
        });

        pb.setVisibility(View.VISIBLE);
        serverRequest_contact.execute();
        // END TASK RECUPERO CONTATTI


        lista_chat.setAdapter(adapter);
        lista_chat.setOnItemClickListener(onItemClickListener);

        invalidateOptionsMenu();
    }





    /**
     * Keeps the rows whose nomeUtente contains the query, ignoring case, e.g. query "ab" matches
     * "XaBy"; an empty query keeps every row. The full set is always read from temporaryListRows,
     * so each search starts from all contacts, not from the previous result.
     */
    private void updateListViewContent(String query){
        if (listRows != null) {
            listRows.clear();
            // Ciclando i dati originali
            for (TreeMap<String, String> t : temporaryListRows) {
                // Se ha trovato un utente che contiene la searchstring del filtro nel nome allora lo aggiungo
                if (t.get("nomeUtente").toLowerCase().contains(query.toLowerCase()))
                    listRows.add(t);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Copies the full set back into the list the adapter holds, undoing any filter.
     */
    private void restoreListViewData(){
        listRows.clear();
        listRows.addAll(temporaryListRows);
        adapter.notifyDataSetChanged();
        System.gc();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Hooks the SearchView to this activity's searchable configuration and to the listeners
        // above.
        getMenuInflater().inflate(R.menu.menu_contatti, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(searchQueryTextListener);

        MenuItem item = menu.findItem(R.id.action_search);
        item.setOnActionExpandListener(ActionExpandListener);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The search and add-contact cases break and fall through to the superclass call;
        // permissions and home return true directly.
        switch(id) {
            case R.id.action_search:

                break;
            case R.id.action_aggiungi_contatto:
                // Avviare l'activity di aggiunta contatti
                Intent i = new Intent(this, Activity_aggiungiContatti.class);
                startActivity(i);
                break;
            case R.id.action_permessi:
                startActivity(new Intent(this, Activity_permessi.class));
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Shows the search_results menu anchored to the given view, with clicks handled by
     * onMenuItemClick.
     */
    public void showPopupMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.search_results, popup.getMenu());
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning true marks either chat item as handled; any other id returns false.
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
        // Ritorno qui quando torno dall'activity di chat
    }

    @Override
    protected void onDestroy() {
        System.gc();
        super.onDestroy();
    }

}
