/*
 * String keys for the TreeMap rows built from server responses. ServerRequest.loadBitmaps reads
 * CHAT_ALLEGATO and USER_IMMAGINE_PROFILO from each parsed row. Its createGroup branch uses
 * literal keys that equal the values of CHAT_ID, CHAT_NOME, CHAT_TIPO, CHAT_ALLEGATO and
 * CHAT_AMMINISTRATORE, so changing any of these values breaks that branch too.
 */
package com.galmelio.AppManagement;

/**
 * Keys used in the TreeMaps that hold the chat and user data exchanged with the server.
 *
 */

public class TreeMapConstants {
	//constants related to chats
	public static final String CHAT_ID="idChat";
	public static final String CHAT_NOME="titolo";
	public static final String CHAT_AMMINISTRATORE="amministratore";
	public static final String CHAT_CATEGORIA="categoria";
	public static final String CHAT_TIPO="tipoChat";
	public static final String CHAT_COPERTINA="copertina";
	public static final String DATA_CREAZIONE="dataCreazione";
	/**
	 * Holds the attachment file name; loadBitmaps caches it as a 200x200 aspect-preserving
	 * thumbnail, and createGroup forwards it as the "allegato" extra.
	 */
	public static final String CHAT_ALLEGATO="immaginePubblica";
	public static final String QUESITO="quesito";




	//constants related to users
	public static final String USER_ID="idUtente";
	public static final String USER_NOME="nome";
	public static final String USER_COGNOME="cognome";
	public static final String USER_EMAIL="email";
	public static final String USER_DATA_DI_NASCITA="dataDiNascita";
	public static final String USER_ATTIVO="attivo";
	public static final String USER_CITTA="citta";
	public static final String USER_LINK_IMMAGINE_PROFILO="linkImmagineProfilo";
	public static final String USER_NOME_UTENTE="nomeUtente";
	public static final String USER_NAZIONALITA="nazionalita";
	public static final String USER_TITOLO="titoloAccademico";
	public static final String USER_SPECIALIZZAZIONE="specializzazione";
	public static final String USER_PERMESSI_UTENTE="permessiUtente";
	public static final String USER_DATA_REGISTRAZIONE="dataRegistrazione";
	/**
	 * Distinct from USER_LINK_IMMAGINE_PROFILO: only this key's file name is decoded at 120x120
	 * into the bitmap cache.
	 */
	public static final String USER_IMMAGINE_PROFILO="immagineProfilo";


}
