package com.galmelio;

import static com.galmelio.TestSupport.*;
import static org.junit.Assert.*;

import com.galmelio.AppManagement.SQLiteHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLiteHandlerTest {

	@Test
	public void insertMessageSkipsIdZeroAndStoredIds() throws Exception {
		String a = otherUser("Anna"), b = otherUser("Bruno"), chat = ProfiloPubblicoTest.privateChat(a, b);
		String other = ProfiloPubblicoTest.privateChat(a, otherUser("Carla"));
		request(API, "request", "SEND_CHAT_MESSAGE", "id_utente", b, "id_chat", chat, "messaggio", "ciao");
		SQLiteHandler db = new SQLiteHandler(RuntimeEnvironment.getApplication());
		String reply = request(API, "request", "GET_CHAT_MESSAGES", "id_chat", chat, "id_utente", a);
		db.insertMessage(reply);
		assertEquals(2, (int) db.getChatMessagesCount(chat));
		db.insertMessage(reply);
		assertEquals(2, (int) db.getChatMessagesCount(chat));
		db.insertMessage(JSONParserManagerTest.with(request(API, "request", "GET_CHAT_MESSAGES", "id_chat", other, "id_utente", a), "id_messaggio", "0"));
		assertEquals(0, (int) db.getChatMessagesCount(other));
	}
}
