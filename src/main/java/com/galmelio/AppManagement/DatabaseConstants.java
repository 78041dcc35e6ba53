/*
 * Field and parameter names shared with the server, grouped by entity: user, chat, message,
 * specialty and banner. They serve as keys in request pairs; for example, BannerManager sends
 * USER_ID and USER_QUALIFICA with GET_BANNER. Several values repeat across groups, so a single map
 * holding fields from two entities cannot tell those fields apart.
 */
package com.galmelio.AppManagement;

public class DatabaseConstants {
	
	/**
	 * Same value as MESSAGE_ID_UTENTE.
	 */
	public static final String USER_ID = "id_utente";
	/**
	 * Same value as MESSAGE_IMAGE and BANNER_IMMAGINE.
	 */
	public static final String USER_FOTO_PROFILO = "immagine";
	public static final String USER_NOME = "nome_utente";
	public static final String USER_TITOLO = "titolo";
	/**
	 * Same value as CHAT_STATO.
	 */
	public static final String USER_STATO = "stato";
	public static final String USER_CITTA = "citta";
	public static final String USER_CITTA_ATTIVITA = "citta_attivita";
	public static final String USER_QUALIFICA = "qualifica";
	public static final String USER_GCM_ID = "gcm_id";
	
	/* User specifici */
	public static final String USER_COGNOME = "cognome";
	public static final String USER_CODICE_FISCALE = "codice_fiscale";
	public static final String USER_UNIVERSITA = "universita";
	public static final String USER_DATA_NASCITA = "data_di_nascita";
	public static final String USER_NUMERO_ORDINE = "numero_ordine";
	public static final String USER_CODICE_BANDIERA = "codice_bandiera";
	public static final String USER_DATA_REGISTRAZIONE = "data_registrazione";
	public static final String USER_PASSWORD = "password";
	public static final String USER_TOKEN = "token";
	public static final String USER_LAVORO_PRESSO = "lavoro_presso";
	public static final String USER_EMAIL = "email";
	public static final String USER_ANNO_LAUREA = "anno_laurea";
	public static final String USER_ATTIVO = "attivo";
	
	/* User speciali */
	public static final String USER_PERMESSI = "permessi_utente";
	
	/* Per gli extra */
	public static final String USER_EXT_ETA = "eta";
	
	
	/* Chat */
	public static final String CHAT_ID = "id_chat";
	public static final String CHAT_NOME = "nome_chat";
	public static final String CHAT_SPECIALTY = "categoria";
	public static final String CHAT_QUESITO = "quesito";
	public static final String CHAT_COPERTINA = "copertina";
	public static final String CHAT_AMMINISTRATORE = "amministratore";
	/**
	 * Differs from MESSAGE_TIPO, whose value is "tipo_messaggio".
	 */
	public static final String CHAT_TIPO = "tipo";
	public static final String CHAT_STATO = "stato";
	public static final String CHAT_DATA = "data_creazione";
	public static final String CHAT_ALLEGATO = "allegato";
	public static final String CHAT_FOLLOWED = "followed";

	/* Chat extra */
	public static final String CHAT_EXT_NUMERO_PARTECIPANTI = "numero_partecipanti";
	public static final String CHAT_EXT_ULTIMO_MESSAGGIO = "ultimo_messaggio";
	public static final String CHAT_EXT_NUMERO_MESSAGGI = "num_messaggi";
	public static final String CHAT_EXT_FOTO_UTENTE = "foto_utente";
	public static final String CHAT_EXT_NOME_UTENTE_ULTIMO_MESSAGGIO = "nome_utente_ultimo_messaggio";
	public static final String CHAT_EXT_DATA_ULTIMO_MESSAGGIO = "data_ultimo_messaggio";

	
	/* Message */
	public static final String MESSAGE_ID_UTENTE = "id_utente";
	public static final String MESSAGE_ID_CHAT = "id_chat";
	public static final String MESSAGE_ID = "id_messaggio";
	public static final String MESSAGE_IMAGE = "immagine";
	public static final String MESSAGE_CONTENT = "messaggio";
	public static final String MESSAGE_PUSH = "push";
	public static final String MESSAGE_DATA_VIDEO = "data_video";
	public static final String MESSAGE_DATA_INVIO = "data_invio";
	public static final String MESSAGE_VIDEO = "video";
	public static final String MESSAGE_TIPO = "tipo_messaggio";
	public static final String MESSAGE_TIPOLOGIA_CONTENUTO = "tipologia_contenuto";
	
	/* Specialty */
	
	public static final String SPECIALTY_ID = "id_qualifica";
	public static final String SPECIALTY_NOME = "nome_qualifica";
	
	/* Banner */
	public static final String BANNER_IMMAGINE = "immagine";
	public static final String BANNER_LINK = "link";
	
	
}
