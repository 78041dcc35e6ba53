/*
 * Tests the contacts screen. Two contacts of a new user are listed in order, and the search action
 * filters them regardless of letter case. Collapsing the search restores both. Tapping a contact
 * opens Activity_chat: with the existing private chat when there is one, otherwise with a chat
 * created first, whose id the server then reports in GET_CONTACTS.
 */
package com.galmelio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContattiTest {

	static String name(ListView lv, int i) {
		// Reads the name text from a newly built row.
		return TestSupport.text(lv.getAdapter().getView(i, null, lv), R.id.txt_row_contatto_nomeUtente);
	}

	@Test
	public void contactsListedFilteredAndTapOpensOrCreatesPrivateChat() throws Exception {
		String me = TestSupport.loginNewUser("Sara"), t = HomeTest.token();
		// The token t makes both names unique, and the U and V prefixes tell them apart.
		String withChat = TestSupport.otherUser("U" + t), noChat = TestSupport.otherUser("V" + t);
		TestSupport.contact(me, withChat);
		TestSupport.contact(me, noChat);
		String idChat = TestSupport.privateChat(me, withChat);
		Activity_contatti a = Robolectric.buildActivity(Activity_contatti.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = HomeTest.loaded(a);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Dott. U" + t + " Rossi", name(lv, 0));
		assertEquals("Dott. V" + t + " Rossi", name(lv, 1));

		MenuItem search = HomeTest.menu(a).findItem(R.id.action_search);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("v" + t, true);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Dott. V" + t + " Rossi", name(lv, 0));
		search.collapseActionView();
		assertEquals(2, lv.getAdapter().getCount());

		// The first contact already has a private chat, so the intent is started at once with its
		// id and tipoChat2 privata.
		lv.performItemClick(null, 0, 0);
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(Activity_chat.class.getName(), chat.getComponent().getClassName());
		assertEquals(idChat, chat.getStringExtra("idChat"));
		assertEquals("Dott. U" + t + " Rossi", chat.getStringExtra("nomeChat"));
		assertEquals("privata", chat.getStringExtra("tipoChat2"));

		// The second contact has no chat yet, so the activity starts only after the chat is
		// created, hence the wait.
		lv.performItemClick(null, 1, 1);
		TestSupport.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent created = shadowOf(a).getNextStartedActivity();
		assertEquals(Activity_chat.class.getName(), created.getComponent().getClassName());
		String contacts = TestSupport.request(TestSupport.API, "request", "GET_CONTACTS", "id_utente", me);
		// Index 1 of the GET_CONTACTS result is the second contact, and its id_chat_ field must
		// hold the chat just created.
		JSONObject vera = new JSONObject(contacts).getJSONArray("result").getJSONObject(1);
		assertEquals(vera.getString("id_chat_"), created.getStringExtra("idChat"));
		assertEquals("Dott. V" + t + " Rossi", created.getStringExtra("nomeChat"));
	}
}
