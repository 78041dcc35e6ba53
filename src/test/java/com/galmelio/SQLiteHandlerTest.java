/*
 * Checks how SQLiteHandler.insertMessage handles a server message reply. Stored message ids are
 * skipped on a second insert, and messages with id "0" are never stored.
 */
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
		String a = otherUser("Anna"), b = otherUser("Bruno"), chat = privateChat(a, b);
		// A second chat whose reply is rewritten below to carry message id "0".
		String other = privateChat(a, otherUser("Carla"));
		send(b, chat, "ciao");
		SQLiteHandler db = new SQLiteHandler(RuntimeEnvironment.getApplication());
		String reply = messages(chat);
		db.insertMessage(reply);
		// The first insert stores two rows for this chat, and repeating the same reply adds none
		// because those ids are already stored.
		assertEquals(2, (int) db.getChatMessagesCount(chat));
		db.insertMessage(reply);
		assertEquals(2, (int) db.getChatMessagesCount(chat));
		// The reply's "id_messaggio" values are set to "0", and none of those rows are stored.
		db.insertMessage(JSONParserManagerTest.with(messages(other), "id_messaggio", "0"));
		assertEquals(0, (int) db.getChatMessagesCount(other));
	}
}
