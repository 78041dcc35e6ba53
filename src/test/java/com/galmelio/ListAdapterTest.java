/*
 * Renders rows through ListAdapter and ListAdapter_chat, using data parsed from the server's
 * contact and followed-chat replies. Contacts are added first and followed chats after, so
 * position 0 is the contact, 1 is the long-titled case and 2 is the short case. The checks cover
 * title cutting, subtitles, the case image view and unread badges.
 */
package com.galmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;

import com.galmelio.Adapters.ListAdapter;
import com.galmelio.Adapters.ListAdapter_chat;
import com.galmelio.AppManagement.DataStructures;
import com.galmelio.AppManagement.JSONParserManager;
import com.galmelio.AppManagement.SQLiteHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ListAdapterTest {

	@Test
	public void privateRowCaseRowsLongTitleCutAndUnreadBadge() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		String me = TestSupport.loginNewUser("Alba"), t = HomeTest.token(), other = TestSupport.otherUser("B" + t);
		TestSupport.contact(me, other);
		TestSupport.privateChat(me, other);
		// This case is created with every optional parameter and an attachment, and its title is
		// long enough to be cut.
		TestSupport.request(TestSupport.API, "request", "CREATE_CASE_CHAT", "id_utenti", other + "," + me, "specialty", "1",
				"specialty2", "2", "nome", "Un titolo davvero lungo " + t, "quesito", "Quesito", "allegato",
				"http://www.chat-server.example/app2/images/user_default.png", "notifica_mail", "0", "push_android", "0",
				"copertina", "");
		String read = TestSupport.newChat("CREATE_CASE_CHAT", other + "," + me, "Breve " + t);
		new SQLiteHandler(ctx).insertMessage(TestSupport.messages(read));
		ArrayList<TreeMap<String, String>> rows = JSONParserManager.leggiContattiJSON(
				TestSupport.request(TestSupport.API, "request", "GET_CONTACTS", "id_utente", me));
		rows.addAll(JSONParserManager.leggiChatJSON(
				TestSupport.request(TestSupport.API, "request", "GET_FOLLOWED_CHAT", "id_utente", me)));
		ListAdapter adapter = new ListAdapter(rows, DataStructures.BitmapList, ctx);

		View contact = adapter.getView(0, null, null);
		assertEquals("Dott. B" + t + " Rossi", TestSupport.text(contact, R.id.titolo_chat));
		// A contact row's subtitle shows a specialty name in place of a last message.
		assertEquals("Allergologia e immunologia clinica", TestSupport.text(contact, R.id.txt_row_utenteUltimoMessaggio));
		assertEquals(View.INVISIBLE, contact.findViewById(R.id.foto_chat).getVisibility());
		assertEquals("1", TestSupport.text(contact, R.id.badge_number));

		View longCase = adapter.getView(1, null, null);
		// The title is cut to its first 20 characters, "Un titolo davvero lu", followed by "...".
		assertEquals("Un titolo davvero lu...", TestSupport.text(longCase, R.id.titolo_chat));
		assertNotNull(longCase.findViewById(R.id.imageView_caso));
		assertEquals(View.VISIBLE, longCase.findViewById(R.id.badge_framelayout).getVisibility());
		assertEquals("1", TestSupport.text(longCase, R.id.badge_number));

		View readCase = adapter.getView(2, null, null);
		assertEquals("Breve " + t, TestSupport.text(readCase, R.id.titolo_chat));
		assertNull(readCase.findViewById(R.id.imageView_caso));
		assertEquals(View.INVISIBLE, readCase.findViewById(R.id.badge_framelayout).getVisibility());
	}

	@Test
	public void chatRowLackingItsContentTypeIsEmptyNotNull() {
		ArrayList<TreeMap<String, String>> rows = new ArrayList<TreeMap<String, String>>();
		rows.add(new TreeMap<String, String>());
		// An empty row with no content type and a null third argument must still give a view
		// rather than throw.
		assertNotNull(new ListAdapter_chat(rows, DataStructures.BitmapList, null, RuntimeEnvironment.getApplication())
				.getView(0, null, null));
	}
}
