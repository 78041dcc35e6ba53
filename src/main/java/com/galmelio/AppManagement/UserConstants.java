/*
 * Mutable static fields hold the local user's profile for the whole process; each stays null until
 * some code assigns it.
 */
package com.galmelio.AppManagement;

public class UserConstants {
    // Variabili relative all'utente locale
    public static String id_utente;
    public static String password;
    public static String nome_utente;
    /**
     * Upper-case like a constant, yet it is a mutable static field.
     */
    public static String NOME_COGNOME_UTENTE;
    public static String cognome;
    public static String email;
    public static String data_di_nascita;

    public static String stato;
    public static String qualifica;
    public static String citta;
    public static String citta_attivita;

    public static String gcm_id;
    public static String immagine;
    public static String titolo;
    public static String universita;
    public static String anno_laurea;
    public static String data_registrazione;
    
    public static String permessi;
    public static String numero_ordine;
    
    public static String lavoro_presso;
    
    public static String codice_fiscale; 
    
}
