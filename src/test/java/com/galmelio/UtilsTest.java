package com.galmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galmelio.AppManagement.JSONParserManager;
import com.galmelio.AppManagement.SQLiteHandler;
import com.galmelio.AppManagement.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	static String message(String id, String chat) {
		return "{\"id_messaggio\":\"" + id + "\",\"id_utente\":\"1\",\"id_chat\":\"" + chat
				+ "\",\"titolo\":\"Dott.\",\"nome_utente\":\"a\",\"cognome\":\"b\",\"messaggio\":\"m\",\"data_invio\":\"d\"}";
	}

	@Test
	public void unreadCountsAgainstLocalMessages() {
		Context ctx = RuntimeEnvironment.getApplication();
		SQLiteHandler db = new SQLiteHandler(ctx);
		db.insertMessage("{\"result\":[" + message("1", "10") + "," + message("2", "10") + "," + message("3", "11") + "]}");
		String counts = "{\"result\":[{\"id_chat\":\"10\",\"num_messaggi\":\"5\",\"tipo\":\"caso\"},"
				+ "{\"id_chat\":\"11\",\"num_messaggi\":\"0\",\"tipo\":\"gruppo\"},"
				+ "{\"id_chat\":\"12\",\"num_messaggi\":\"4\",\"tipo\":\"privata\"}]}";
		Utils.updateNumMessaggiTotali(counts, db);
		assertEquals(7, MainActivity.numMessaggiTotali);
		ArrayList<TreeMap<String, String>> unread = Utils.getNewMessagesForChat(counts, ctx);
		assertEquals("10", unread.get(0).get("idChat"));
		assertEquals("3", unread.get(0).get("numMessaggiNonLetti"));
		assertEquals("0", unread.get(1).get("numMessaggiNonLetti"));
		assertEquals("4", unread.get(2).get("numMessaggiNonLetti"));
		Utils.updateNumMessaggiTotali("errore", db);
		assertEquals(0, MainActivity.numMessaggiTotali);
		assertTrue(Utils.getNewMessagesForChat("errore", ctx).isEmpty());
	}

	@Test
	public void fileTypesNamesAndCapitals() {
		assertTrue(Utils.isImage("http://www.chat-server.example/app2/images/a.png"));
		assertTrue(Utils.isImage("a.JPG"));
		assertFalse(Utils.isImage("v.mp4"));
		assertFalse(Utils.isImage("nessuna"));
		assertFalse(Utils.isImage(null));
		assertTrue(Utils.isVideo("v.mp4"));
		assertFalse(Utils.isVideo("a.jpg"));
		assertFalse(Utils.isVideo(null));
		assertEquals("Anna", Utils.capitalize("anna"));
		assertEquals("", Utils.capitalize(null));
		assertEquals("a.png", Utils.getFileNameFromURL("http://www.chat-server.example/app2/images/a.png"));
		assertEquals("a.png", Utils.getFileNameFromURL("a.png"));
	}

	@Test
	public void currentDateCountsMonthsFromOne() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Copenhagen"));
		assertEquals(c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR),
				Utils.getCurrentDate());
	}

	@Test
	public void mailBodyHoldsTheConversationOnlyWhenAsked() throws Exception {
		String me = TestSupport.loginNewUser("Zeno");
		String idChat = TestSupport.newChat("CREATE_CASE_CHAT", me, "Caso mail", "Quesito");
		TestSupport.send(me, idChat, "seconda");
		ArrayList<TreeMap<String, String>> rows = JSONParserManager.leggiMessaggiJSON(TestSupport.messages(idChat),
				RuntimeEnvironment.getApplication());
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Utils.inviaMail(a, new String[] { "x@example.com" }, "Caso mail", "inviaConversazione", rows);
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Dott. Zeno Rossi: \nQuesito\n\nDott. Zeno Rossi: \nSeconda\n\n", send.getStringExtra(Intent.EXTRA_TEXT));
		Utils.inviaMail(a, new String[] { "x@example.com" }, "Caso mail", "altro", rows);
		send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
