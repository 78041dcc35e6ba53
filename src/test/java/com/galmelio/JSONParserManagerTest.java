/*
 * Checks the JSON parser helpers against real server replies and against copies changed by with,
 * which sets or removes one field in every row of "result". The changed copies show what each
 * parser does when a field is missing. For some fields it fills a default, such as an empty
 * string, "nessuna", "privata" or a name without its title. For others it returns null for the
 * whole list. Tests create their own users and chats first, so each reply holds known rows.
 */
package com.galmelio;

import static com.galmelio.AppManagement.JSONParserManager.*;
import static com.galmelio.TestSupport.*;
import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class JSONParserManagerTest {

	/** The reply with the field set to value in every row, or removed when value is null. */
	static String with(String reply, String field, String value) throws Exception {
		// The reply must be an object holding a "result" array; getJSONArray throws otherwise.
		JSONObject o = new JSONObject(reply);
		JSONArray rows = o.getJSONArray("result");
		for (int i = 0; i < rows.length(); i++)
			if (value == null) rows.getJSONObject(i).remove(field);
			else rows.getJSONObject(i).put(field, value);
		// Re-serialising may change the key order, which the parsers do not depend on because they
		// read fields by name.
		return o.toString();
	}

	@Test
	public void chatRowsBecomeAJSONArray() throws Exception {
		// Each inner array is {idChat, titolo}; the quoted title checks that the output escapes
		// quotes and still parses.
		JSONArray a = new JSONArray(createJSONFromArray(new String[][] { { "1", "Caso \"A\"" }, { "2", "B" } }));
		assertEquals("Caso \"A\"", a.getJSONObject(0).getString("titolo"));
		assertEquals("2", a.getJSONObject(1).getString("idChat"));
		assertEquals("B", a.getJSONObject(1).getString("titolo"));
	}

	@Test
	public void userParsers() throws Exception {
		String me = loginNewUser("Anna"), email = uniqueEmail("bruno"), other = idOf(register("Bruno", email));
		contact(me, other);
		String chat = privateChat(me, other);

		String search = request(API, "request", "SEARCH_USER", "id_utente", me, "search", email);
		TreeMap<String, String> u = leggiUtenteJSON(search).get(0);
		assertEquals(other, u.get("idUtente"));
		assertEquals("Dott. Bruno Rossi", u.get("nomeUtente"));
		assertEquals("user_default.png", u.get("immagineProfilo"));
		// An empty immagine maps to "nessuna" rather than to an empty file name.
		assertEquals("nessuna", leggiUtenteJSON(with(search, "immagine", "")).get(0).get("immagineProfilo"));
		// Without attivo, the whole parse returns null instead of a partial row.
		assertNull(leggiUtenteJSON(with(search, "attivo", null)));

		String contacts = request(API, "request", "GET_CONTACTS", "id_utente", me);
		TreeMap<String, String> c = leggiContattiJSON(contacts).get(0);
		assertEquals(chat, c.get("idChat"));
		assertEquals("privata", c.get("tipoChat"));
		assertEquals("1", c.get("numeroMessaggi"));
		assertEquals("", leggiContattiJSON(with(contacts, "id_chat_", null)).get(0).get("idChat"));
		assertNull(leggiContattiJSON(with(contacts, "eta", null)));

		String parts = request(API, "request", "GET_PARTECIPANTI", "id_utente", me, "id_chat", chat);
		ArrayList<TreeMap<String, String>> p = leggiPartecipantiJSON(parts);
		assertEquals(2, p.size());
		assertEquals("Dott. Anna Rossi", p.get(0).get("nomeUtente"));
		// Without titolo, the name still keeps the space that joins title and name, hence " Anna
		// Rossi".
		assertEquals(" Anna Rossi", leggiPartecipantiJSON(with(parts, "titolo", null)).get(0).get("nomeUtente"));
		assertNull(leggiPartecipantiJSON(with(parts, "qualifica", null)));
	}

	@Test
	public void chatParsersMapTypesAndReadOptionalFields() throws Exception {
		String me = loginNewUser("Anna"), ids = me + "," + otherUser("Bruno");
		String created = request(API, "request", "CREATE_CASE_CHAT", "id_utenti", ids, "specialty", "3", "nome", "caso uno",
				"quesito", "Dolore", "allegato", "http://www.caseserver.example/app2/images/a.jpg");
		newChat("CREATE_GROUP_CHAT", ids, "gruppo uno");

		TreeMap<String, String> s = leggiSingolaChatJSON(created).get(0);
		assertEquals("caso", s.get("tipoChat"));
		assertEquals("Dolore", s.get("quesito"));
		assertEquals("http://www.caseserver.example/app2/images/a.jpg", s.get("immaginePubblica"));
		assertNull(leggiSingolaChatJSON(with(created, "quesito", null)));
		// A reply with an empty result array yields null, not an empty list.
		assertNull(leggiSingolaChatJSON("{\"result\":[]}"));

		String followed = request(API, "request", "GET_FOLLOWED_CHAT", "id_utente", me);
		ArrayList<TreeMap<String, String>> rows = leggiChatJSON(followed);
		// The stored title "caso uno" comes back with a capital first letter.
		assertEquals("Caso uno", rows.get(0).get("titolo"));
		assertEquals("a.jpg", rows.get(0).get("immaginePubblica"));
		// A case chat maps to pubblica/caso and a group chat to privata/gruppo.
		assertEquals("pubblica", rows.get(0).get("tipoChat"));
		assertEquals("caso", rows.get(0).get("tipoChat2"));
		assertEquals("privata", rows.get(1).get("tipoChat"));
		assertEquals("gruppo", rows.get(1).get("tipoChat2"));
		// With both tipo and followed removed, tipoChat defaults to "privata" and followed to "".
		TreeMap<String, String> bare = leggiChatJSON(with(with(followed, "tipo", null), "followed", null)).get(0);
		assertEquals("privata", bare.get("tipoChat"));
		assertEquals("", bare.get("followed"));

		String specialties = request(API, "request", "GET_ALL_SPECIALTY");
		assertEquals("-", getSpecialty(specialties).get(0));
		assertNull(getSpecialty(with(specialties, "nome_qualifica", null)));
		// The banner request goes to a different endpoint from API, with the specialty "-".
		String banner = request("http://messaging-host.example/api/endpoint.php", "request", "GET_BANNER", "id_utente", me, "qualifica", "-");
		assertEquals(2, getBanner(banner).size());
		assertNull(getBanner(with(banner, "link", null)));
	}

	@Test
	public void messageParserTellsImageVideoAndTextApart() throws Exception {
		String me = loginNewUser("Anna"), other = otherUser("Bruno"), chat = privateChat(me, other);
		for (String m : new String[] { "testo", "http://www.chat-server.example/app2/images/user_default.png",
				"http://www.chat-server.example/app2/video/clip.mp4", "http://www.chat-server.example/pagina" })
			send(other, chat, m);
		String reply = messages(chat);
		ArrayList<TreeMap<String, String>> m = leggiMessaggiJSON(reply, RuntimeEnvironment.getApplication());
		assertEquals("nuovoMessaggio", m.get(0).get("tipoMessaggio"));
		assertEquals("risposta", m.get(1).get("tipoMessaggio"));
		assertEquals("testo", m.get(1).get("tipologiaContenuto"));
		assertEquals("immagine", m.get(2).get("tipologiaContenuto"));
		assertEquals("user_default.png", m.get(2).get("immagine"));
		assertEquals("video", m.get(3).get("tipologiaContenuto"));
		assertEquals("clip.mp4", m.get(3).get("nomeFileVideo"));
		assertEquals("testo", m.get(4).get("tipologiaContenuto"));
		assertNull(leggiMessaggiJSON(with(reply, "data_invio", null), RuntimeEnvironment.getApplication()));
	}
}
