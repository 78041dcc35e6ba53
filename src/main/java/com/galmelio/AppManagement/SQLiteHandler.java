/*
 * Keeps the app's local SQLite store. On creation it builds six tables (settings, specialty,
 * utenti, tmp_values, chat, messaggi) and seeds one settings row and one tmp_values row. An
 * upgrade to version 26 drops all six tables and rebuilds them. User data arrives as server JSON
 * with a "result" array: insertUser and updateUser write it to utenti, then call initialize, which
 * copies the first utenti row into the static UserConstants fields. insertMessage stores messages
 * while skipping ids already present, and getChatMessagesCount counts the stored messages of one
 * chat.
 */
package com.galmelio.AppManagement;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//classe per la gestione delle query all'interno del database android
public class SQLiteHandler extends SQLiteOpenHelper {

	private static final String DB_NAME = "galmelio_db";
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the database file. With no
	 * file it calls onCreate; with a lower stored number it calls onUpgrade with newVersion 26.
	 */
	private static final int DB_VERSION = 26;
	/**
	 * Static, so every instance shares it, and each constructor call overwrites it with that
	 * instance's Context.
	 */
	private static Context context;
	
	/**
	 * Selects every column of settings, which onCreate seeds with a single row.
	 */
	public static final String GET_SETTINGS_DATA="SELECT * FROM settings";

	//costruttore di SQLiteHandler
	public SQLiteHandler(Context context) {
		// Opens nothing yet; the file is created or upgraded on the first getReadableDatabase or
		// getWritableDatabase call.
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/**
	 * Called by SQLiteOpenHelper only when the database file does not exist yet, and again from
	 * onUpgrade below.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// n_vibrazione, n_suono and n_led are NOT NULL with no default, so any insert into
		// settings must supply them, as the seed row below does.
		String createSettings="CREATE TABLE settings("
				+ "_id INTEGER PRIMARY KEY,"
				+ " dentistry SMALLINT DEFAULT NULL,"
				+ " push SMALLINT DEFAULT NULL,"
				+ "n_vibrazione VARCHAR(3) NOT NULL,"
				+ "n_suono VARCHAR(3) NOT NULL,"
				+ "n_led VARCHAR(3) NOT NULL,"
				+ "sound SMALLINT DEFAULT NULL,"
				+ "general_agreement SMALLINT DEFAULT NULL,"
				+ "reborn SMALLINT DEFAULT NULL,"
				+ "notifiche VARCHAR(10) DEFAULT NULL, "
				+ "registrato SMALLINT DEFAULT NULL"
				+ ");";
		
		//tabella delle specializzazioni
		String createSpecialty="CREATE TABLE specialty ( "
				+ "_id INTEGER PRIMARY KEY, "
				+ "nome_qualifica VARCHAR(100) NOT NULL,"
				+ "settore VARCHAR(30) NOT NULL"
				+ ");";
		
		// Every column except password is NOT NULL, so a user row needs all the other fields.
		// id_utente is the primary key, so each user id can be stored only once.
		String createUtente="CREATE TABLE utenti ("
				+ "id_utente INTEGER PRIMARY KEY,"
				+ "nome_utente VARCHAR(100) NOT NULL,"
				+ "cognome VARCHAR(100) NOT NULL,"
				+ "titolo VARCHAR(100) NOT NULL,"
				+ "data_di_nascita VARCHAR(40) NOT NULL,"
				+ "citta VARCHAR(100) NOT NULL,"			//campo città di provenienza
				+ "stato VARCHAR(100) NOT NULL,"
				+ "qualifica VARCHAR(40) NOT NULL,"
				+ "email VARCHAR(100) NOT NULL,"
				+ "password VARCHAR(80) DEFAULT NULL,"	+ "immagine VARCHAR(255) NOT NULL,"
				+ "gcm_id VARCHAR(256) NOT NULL,"
				+ "permessi VARCHAR(40) NOT NULL,"
				+ "data_registrazione VARCHAR(40) NOT NULL,"	//data registrazione sul database
				+ "codice_fiscale VARCHAR(25) NOT NULL,"
				+ "citta_attivita VARCHAR(40) NOT NULL,"	//citta' di attivita'
				+ "numero_ordine VARCHAR(40) NOT NULL,"		//numero ordine albi
				+ "anno_laurea VARCHAR(15) NOT NULL,"
				+ "universita VARCHAR(60) NOT NULL ,"
				+ "lavoro_presso VARCHAR(60) NOT NULL )"; //lavoro presso

		//tabella dove vengono memorizzati dei valori temporanei
		String createTmp="CREATE TABLE tmp_values ( " 
				+ "_id INTEGER PRIMARY KEY, " 
				+ "tmp_chat VARCHAR(200) NOT NULL DEFAULT 0," //id della chat di cui tenere traccia per poter mandare le notifiche
				+ "is_visible VARCHAR(10) NOT NULL"			//specifica se l'activity e' visibile all'utente
				+ ")";
		
		
		//tabella chat dove salvo le chat in modalita' locale
		String createChat="CREATE TABLE chat ( " 
				+ "id_chat INTEGER PRIMARY KEY, " 
				+ "nome_chat VARCHAR(200) NOT NULL," 
				+ "tipo VARCHAR(50) NOT NULL," 
				+ "quesito VARCHAR(50) NOT NULL," 
				+ "amministratore INTEGER DEFAULT 0," 
				+ "allegato VARCHAR(250) NOT NULL," 
				+ "categoria VARCHAR(100) NOT NULL," 
				+ "creatore VARCHAR(100) DEFAULT NULL," 
				+ "altro VARCHAR(100) DEFAULT NULL)";
		
		
		// stato, qualifica and altro are NOT NULL, which is why insertMessage sets them to empty
		// strings.
		String createMessage="CREATE TABLE messaggi ( " 
				+ "id_messaggio INTEGER PRIMARY KEY," 
				+ "id_chat INTEGER NOT NULL," 
				+ "id_utente INTEGER NOT NULL," 
				+ "messaggio VARCHAR(250) NOT NULL," 
				+ "data_invio VARCHAR(40) NOT NULL," 
				+ "altro VARCHAR(250) NOT NULL," 
				+ "nominativo_utente VARCHAR(100) NOT NULL,"  
				+ "qualifica VARCHAR(50) NOT NULL,"  
				+ "stato VARCHAR(30) NOT NULL)";  
		
		
		// One try block covers every statement, so the first failing statement skips all later
		// ones. The exception is only logged and not rethrown, so the helper still treats creation
		// as finished.
		try{
			db.execSQL(createSettings);
			db.execSQL(createSpecialty);
			db.execSQL(createUtente);
			db.execSQL(createTmp);
			db.execSQL(createChat);
			db.execSQL(createMessage);
			
			// _id is an INTEGER PRIMARY KEY, so SQLite assigns it, and in a new table this single
			// row gets _id 1. The SMALLINT flags hold 0 or 1, and notifiche holds the string
			// '1_1_1'.
			String insertSetting="INSERT INTO settings (dentistry, push, n_vibrazione, n_suono, n_led, sound, general_agreement, reborn, registrato, notifiche) VALUES (0,1,1,1,1,1,0,0,0,'1_1_1')";
			db.execSQL(insertSetting);
			// Seeds the only tmp_values row, with tmp_chat 0 and is_visible 'no'.
			String insertTmp="INSERT INTO tmp_values (tmp_chat, is_visible) VALUES (0, 'no')";
			db.execSQL(insertTmp);
		}
		catch(SQLException e)
		{
			e.printStackTrace();
			Log.d("Doctor chat debug","SQLException nella creazione del database "+e.getMessage()+"  "+e.getLocalizedMessage());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.d("Doctor chat debug","Eccezione nella creazione del database "+e.getMessage()+"  "+e.getLocalizedMessage());
		}
		
		Log.d("Doctor chat debug","Creo nuovo database");
		
		 
	}

	/**
	 * Adds nothing to the default open behaviour.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Only a target version of 26 triggers the rebuild. Every table is dropped and onCreate
		// recreates them with fresh seed rows, so all locally stored users, chats and messages are
		// lost. For any other newVersion the method only logs.
		if(newVersion==26)
		{
			db.execSQL("DROP TABLE IF EXISTS utenti");
			db.execSQL("DROP TABLE IF EXISTS settings");
			db.execSQL("DROP TABLE IF EXISTS tmp_values");
			db.execSQL("DROP TABLE IF EXISTS messaggi");
			db.execSQL("DROP TABLE IF EXISTS chat");
			db.execSQL("DROP TABLE IF EXISTS specialty");
			
			Log.d("Doctor chat debug","Aggiorno il database alla versione "+newVersion);
			// Reusing onCreate on the same db recreates the schema from the creation statements
			// rather than altering the tables in place.
			onCreate(db);
		}
	    
		// Runs on every upgrade, after the rebuild when there was one.
		Log.d("Doctor chat debug","onupgrade chiamato alla versione "+newVersion);
	}

	//inizializza il database
	//riempe le constanti con i dati dell'utente presi dal database SqlLite
	public void initialize()
	{
		// Reads only the first row of utenti, and when the table is empty every UserConstants
		// field keeps its previous value. Any exception, such as getString on a column index of
		// -1, is logged and swallowed, which leaves the fields copied so far in place.
		try{
			SQLiteDatabase db=this.getReadableDatabase();
			
			// A null projection returns every column, which the getColumnIndex lookups below rely
			// on.
			Cursor res=db.query("utenti", null,null, null, null, null, null);
	
			if(res.getCount()!=0)
			{
				res.moveToFirst();
				// The name, surname, both city fields, university and workplace go through
				// Utils.capitalize; the other fields are stored exactly as read.
				UserConstants.id_utente=res.getString(res.getColumnIndex("id_utente"));
				UserConstants.nome_utente=Utils.capitalize(res.getString(res.getColumnIndex("nome_utente")));
				UserConstants.cognome=Utils.capitalize(res.getString(res.getColumnIndex("cognome")));
				UserConstants.titolo=res.getString(res.getColumnIndex("titolo"));
				UserConstants.data_di_nascita=res.getString(res.getColumnIndex("data_di_nascita"));
				UserConstants.data_registrazione=res.getString(res.getColumnIndex("data_registrazione"));
				UserConstants.stato=res.getString(res.getColumnIndex("stato"));
				UserConstants.qualifica=res.getString(res.getColumnIndex("qualifica"));
				UserConstants.email=res.getString(res.getColumnIndex("email"));
				UserConstants.citta=Utils.capitalize(res.getString(res.getColumnIndex("citta")));
				UserConstants.immagine=res.getString(res.getColumnIndex("immagine"));
				UserConstants.permessi=res.getString(res.getColumnIndex("permessi"));
				UserConstants.password=res.getString(res.getColumnIndex("password"));
				UserConstants.codice_fiscale=res.getString(res.getColumnIndex("codice_fiscale"));
				UserConstants.numero_ordine=res.getString(res.getColumnIndex("numero_ordine"));
				UserConstants.citta_attivita=Utils.capitalize(res.getString(res.getColumnIndex("citta_attivita")));
				UserConstants.universita=Utils.capitalize(res.getString(res.getColumnIndex("universita")));
				UserConstants.anno_laurea=res.getString(res.getColumnIndex("anno_laurea"));
				UserConstants.lavoro_presso=Utils.capitalize(res.getString(res.getColumnIndex("lavoro_presso")));
				UserConstants.gcm_id=res.getString(res.getColumnIndex("gcm_id"));
			
				// Built from the raw column values, not the capitalized ones. For example, titolo
				// "dott", nome_utente "a" and cognome "b" give "dott a b".
				UserConstants.NOME_COGNOME_UTENTE=res.getString(res.getColumnIndex("titolo"))+" "+res.getString(res.getColumnIndex("nome_utente"))+" "+res.getString(res.getColumnIndex("cognome"));
			}
		
			db.close();
			res.close();
		}
		catch(NullPointerException e)
		{
			Log.d("Doctor chat debug","NullPointerException in initialize (database)");
		}
		catch(SQLException e)
		{
			Log.d("Doctor chat debug","SqlException in initialize (database)");
		}
		catch (Exception e){
			Log.d("Doctor chat debug","Eccezione generica in initialize (database)");
        }
	}
	
	/**
	 * Registration means utenti has at least one row. When it does, initialize also loads that
	 * user into UserConstants as a side effect.
	 */
	public boolean isRegistered()
	{
		// Opened outside the try, so a failure to open the database reaches the caller instead of
		// producing false.
		SQLiteDatabase db=this.getReadableDatabase();
		
		try
		{
			Cursor res=db.query("utenti", new String[]{"id_utente", "nome_utente"},null, null, null, null, null);
			
			// A non-zero count returns true even when moveToFirst fails and initialize is skipped.
			if(res.getCount()!=0)
			{
				if(res.moveToFirst())
				{
					initialize();
					Log.d("Doctor chat debug", "utente registrato. id="+UserConstants.id_utente+ " nome="+UserConstants.NOME_COGNOME_UTENTE);
				}
				else
				{
					Log.d("Doctor chat debug", "Error moveToFirst isRegistered");
				}
				db.close();
				res.close();
				return true;
			}
			else
			{
				Log.d("Doctor chat debug", "utente NON registrato");
				db.close();
				res.close();
				return false;
			}
		}
		catch(SQLException e)
		{
			Log.d("Doctor chat debug","Eccezione SQLException isRegistered database "+e.getMessage()+"  "+e.getLocalizedMessage());
		}
		catch(NullPointerException e)
		{
			Log.d("Doctor chat debug","Eccezione NullpointerException isRegistered database "+e.getMessage()+"  "+e.getLocalizedMessage());
		}
		catch (Exception e) {
			Log.d("Doctor chat debug","Eccezione generica isRegistered: "+e.getMessage()+"  "+e.getLocalizedMessage());
        } 
		// Reached only after a caught exception, which is reported as not registered.
		db.close();
		return false;
	}
	
	//aggiorna un utente nel database
	public void updateUser(String JSONString)
	{
		try
		{
			
			// Expects an object whose "result" array holds the user as its first element. A
			// missing key makes getString throw JSONException before anything is written.
			JSONObject object=new JSONObject(JSONString);
			JSONArray json_array=object.getJSONArray("result");
			JSONObject user=json_array.getJSONObject(0);
			
			
			// All twenty columns are copied, including id_utente, so the stored key takes the
			// server's value.
			ContentValues values=new ContentValues();
			values.put("id_utente", user.getString("id_utente"));
			values.put("nome_utente", user.getString("nome_utente"));
			values.put("cognome", user.getString("cognome"));
			values.put("titolo", user.getString("titolo"));
			values.put("data_di_nascita", user.getString("data_di_nascita"));
			values.put("data_registrazione", user.getString("data_registrazione"));
			values.put("stato", user.getString("stato"));
			values.put("qualifica", user.getString("qualifica"));
			values.put("email", user.getString("email"));
			values.put("password", user.getString("password"));
			values.put("citta", user.getString("citta"));
			values.put("immagine", user.getString("immagine"));
			values.put("gcm_id", user.getString("gcm_id"));
			values.put("permessi", user.getString("permessi"));
			values.put("codice_fiscale", user.getString("codice_fiscale"));
			values.put("numero_ordine", user.getString("numero_ordine"));
			values.put("citta_attivita", user.getString("citta_attivita"));
			values.put("universita", user.getString("universita"));
			values.put("anno_laurea", user.getString("anno_laurea"));
			values.put("lavoro_presso", user.getString("lavoro_presso"));
			
			SQLiteDatabase db=this.getWritableDatabase();
			// With no where clause, every row of utenti is overwritten. On an empty table nothing
			// changes and no row is added, so insertUser has to run first.
			db.update("utenti", values,null,null);	
			
			// Reloads UserConstants from the table so callers see the new values.
			initialize();
			
			Log.d("Doctor chat debug", "Utente aggiornato sul database SQLite : "+UserConstants.id_utente+" "+UserConstants.NOME_COGNOME_UTENTE);
		}
		catch(JSONException e)
		{
			Log.d("Doctor chat debug","Eccezione JSON update user database "+e.getMessage()+"  "+e.getLocalizedMessage());
		}
		catch(SQLException e)	
		{
			Log.d("Doctor chat debug","Eccezione SQLException update user database "+e.getMessage()+"  "+e.getLocalizedMessage());
		}
		catch(NullPointerException e)
		{
			Log.d("Doctor chat debug","Eccezione NullpointerException update user database "+e.getMessage()+"  "+e.getLocalizedMessage());
		}
		catch (Exception e) {
			Log.d("Doctor chat debug","Eccezione generica update user"+e.getMessage()+"  "+e.getLocalizedMessage());
        } 
	}
	
	//inserisce un nuovo utente al database registrando il prodotto
	public void insertUser(String JSONString)
	{
		try{
			// Uses the same JSON shape and the same twenty keys as updateUser. Every key is needed
			// because all the matching columns except password are NOT NULL.
			JSONObject object=new JSONObject(JSONString);
			JSONArray json_array=object.getJSONArray("result");
			JSONObject user=json_array.getJSONObject(0);
			
			ContentValues values=new ContentValues();
			values.put("id_utente", user.getString("id_utente"));
			values.put("nome_utente", user.getString("nome_utente"));
			values.put("cognome", user.getString("cognome"));
			values.put("titolo", user.getString("titolo"));
			values.put("data_di_nascita", user.getString("data_di_nascita"));
			values.put("data_registrazione", user.getString("data_registrazione"));
			values.put("stato", user.getString("stato"));
			values.put("qualifica", user.getString("qualifica"));
			values.put("email", user.getString("email"));
			values.put("password", user.getString("password"));
			values.put("citta", user.getString("citta"));
			values.put("immagine", user.getString("immagine"));
			values.put("gcm_id", user.getString("gcm_id"));
			values.put("permessi", user.getString("permessi"));
			values.put("codice_fiscale", user.getString("codice_fiscale"));
			values.put("numero_ordine", user.getString("numero_ordine"));
			values.put("citta_attivita", user.getString("citta_attivita"));
			values.put("universita", user.getString("universita"));
			values.put("anno_laurea", user.getString("anno_laurea"));
			values.put("lavoro_presso", user.getString("lavoro_presso"));
			
			SQLiteDatabase db=this.getWritableDatabase();
			// SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, such
			// as an id_utente already present, so that case is neither caught nor logged here.
			db.insert("utenti", null, values);	
			
			// After a successful insert into an empty table, the first row that initialize reads
			// is this user.
			initialize();
			Log.d("Doctor chat debug", "Utente registrato sul database SQLite : "+UserConstants.id_utente+" "+UserConstants.NOME_COGNOME_UTENTE);
		}
		catch(JSONException e)
		{
			Log.d("Doctor chat debug","Eccezione JSON insert user database "+e.getMessage()+"  "+e.getLocalizedMessage());
		}
		catch(SQLException e)	
		{
			Log.d("Doctor chat debug","Eccezione SQLException insert user database "+e.getMessage()+"  "+e.getLocalizedMessage());
		}
		catch(NullPointerException e)
		{
			Log.d("Doctor chat debug","Eccezione NullpointerException insert user database "+e.getMessage()+"  "+e.getLocalizedMessage());
		}
		catch (Exception e) {
			Log.d("Doctor chat debug","Eccezione generica insert user"+e.getMessage()+"  "+e.getLocalizedMessage());
        } 
		
	}
	
	//inserisce un nuovo messaggio nel database locale
	//l'id deve essere diverso da zero in modo da impedire di inserire messaggi nulli
	public void insertMessage(String JSONString)
	{
		try{
			// Processes every element of "result". An element with a missing key throws and stops
			// the loop, but the messages inserted before it stay stored.
			JSONObject root=new JSONObject(JSONString);
			JSONArray json_array=root.getJSONArray("result");
			
			// One writable handle serves the whole loop and is closed after it.
			SQLiteDatabase db=this.getWritableDatabase();
			for(int i=0;i<json_array.length();i++)
			{
				JSONObject objectMessage=json_array.getJSONObject(i);
				
				String id_message=objectMessage.getString("id_messaggio");
				
				// The test compares strings, not numbers, so an id such as "00" still passes.
				if(!id_message.equalsIgnoreCase("0"))//messaggio valido solo se l'id e diverso da 0
				{
					ContentValues values=new ContentValues();
					
					// For example, titolo "dott", nome_utente "a" and cognome "b" give
					// nominativo_utente "dott a b".
					String name=objectMessage.getString("titolo")+" "+objectMessage.getString("nome_utente")+" "+objectMessage.getString("cognome");
					
					values.put("id_messaggio",id_message);
					values.put("id_chat", objectMessage.getString("id_chat"));
					values.put("id_utente",objectMessage.getString("id_utente"));
					values.put("messaggio",objectMessage.getString("messaggio"));
					values.put("data_invio",objectMessage.getString("data_invio"));
					values.put("nominativo_utente",name);
					// These three columns are NOT NULL in messaggi, so they are set to empty
					// strings rather than left out.
					values.put("stato","");
					values.put("qualifica","");
					values.put("altro","");
					 
					
					String[] colonne_da_prendere=new String[]{"id_messaggio"};
					//cerco nel dataabase se un messaggio con quell'id e' stato gia inserito
					Cursor res=db.query("messaggi",colonne_da_prendere, "id_messaggio=?", new String[]{id_message}, null, null, null);
					
					
					// The lookup by id_messaggio makes repeated calls harmless: an id already
					// stored is only logged, so a message received twice stays a single row, and
					// its stored text is not updated.
					if(res.getCount()==0)//il messaggio NON c'e' e lo inserisco
					{
						db.insert("messaggi", null, values);
						Log.d("Doctor chat debug", "Messaggio inserito: "+objectMessage.getString("messaggio"));
					}
					else
						Log.d("Doctor chat debug", "Il messaggio "+objectMessage.getString("messaggio")+" "+id_message+" esiste già");
					// Closed inside the loop, so each lookup's cursor is released before the next
					// one opens.
					res.close();
					
				}
			}//fine for inserimento messaggi di tutte le chat
			
			db.close();
			
		}
		catch(JSONException e)
		{
			Log.d("Doctor chat debug","Eccezione JSON insert user database "+e.getMessage()+"  "+e.getLocalizedMessage());
		}
		catch(SQLException e)	
		{
			Log.d("Doctor chat debug","Eccezione SQLException insert user database "+e.getMessage()+"  "+e.getLocalizedMessage());
		}
		catch(NullPointerException e)
		{
			Log.d("Doctor chat debug","Eccezione NullpointerException insert user database "+e.getMessage()+"  "+e.getLocalizedMessage());
		}
		catch (Exception e) {
			Log.d("Doctor chat debug","Eccezione generica insert user"+e.getMessage()+"  "+e.getLocalizedMessage());
        } 
		
	}
	
	//ritorna il numero dei messaggi che una chat ha
	public Integer getChatMessagesCount(String id_chat)
	{
		// Counts by fetching the id_chat column of every matching message and taking the cursor
		// size. An exception returns 0, the same value as a chat with no stored messages.
		try{
			SQLiteDatabase db=this.getReadableDatabase();
			
			Cursor res=db.query("messaggi",new String[]{"id_chat"}, "id_chat=?", new String[]{id_chat}, null,null, null);

			Integer numero_messaggi=res.getCount();
			res.close();
				
			db.close();
			return numero_messaggi;
		}
		catch(NullPointerException e)
		{
			Log.d("Doctor chat debug","Eccezione NullpointerException insert user database "+e.getMessage()+"  "+e.getLocalizedMessage());
		}
		catch (Exception e) {
			Log.d("Doctor chat debug","Eccezione generica insert user"+e.getMessage()+"  "+e.getLocalizedMessage());
        } 
		return 0;
	}
	
	//chiude la connessione al database in maniera da garantire l'esclusivita
	//della comunicazione un accesso alla volta
	public void closeDatabase()
	{
		// Closes the database held by this helper; a later getReadableDatabase or
		// getWritableDatabase call opens it again.
		this.close();
	}
}
