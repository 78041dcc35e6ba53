/*
 * Checks that a group administrator can add and remove participants. The chat is opened as admin
 * through ChatTest.open, a menu item is chosen, and Activity_aggiungi_o_rimuovi is built from the
 * intent it started. A row's button is then tapped and the change is confirmed with
 * GET_PARTECIPANTI on the server. screen waits for the list's loading before it returns.
 */
package com.galmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ParticipantsTest {

	/** Chooses the chat menu item and opens the screen it starts; waits for its list. */
	private static ListView screen(Activity_chat chat, int item) throws Exception {
		shadowOf(chat).clickMenuItem(item);
		// Tasks are held before the screen is built and run once its adapter exists, as in
		// HomeTest.
		ArrayList<Runnable> held = TestSupport.holdTasks();
		Activity a = Robolectric.buildActivity(Activity_aggiungi_o_rimuovi.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		ListView l = a.findViewById(R.id.lista_chat);
		TestSupport.runHeld(held, l.getAdapter());
		// The hidden progress bar proves that the held loading work has finished.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.progressBar_main).getVisibility());
		return l;
	}

	private static void tapButton(ListView l, int pos) {
		l.getAdapter().getView(pos, null, l).findViewById(R.id.button_aggiungi_rimuovi).performClick();
	}

	private static String participants(String chat) {
		return TestSupport.request(TestSupport.API, "request", "GET_PARTECIPANTI", "id_utente", "0", "id_chat", chat);
	}

	@Test
	public void adminAddsAndRemovesParticipants() throws Exception {
		String me = TestSupport.loginNewUser("Marco"), x = TestSupport.otherUser("Ugo"), y = TestSupport.otherUser("Ivo");
		TestSupport.contact(me, x);
		TestSupport.contact(me, y);
		String chat = TestSupport.newChat("CREATE_GROUP_CHAT", me + "," + y, "Gruppo");
		Activity_chat a = ChatTest.open(chat, "Gruppo", "tipoChat2", "gruppo", "amministratore", me);

		ListView add = screen(a, R.id.aggiungi_partecipanti);
		// Only the contact who is not yet in the group is offered, and its item id is that user's
		// numeric id.
		assertEquals(1, add.getAdapter().getCount());
		assertEquals(Long.parseLong(x), add.getAdapter().getItemId(0));
		tapButton(add, 0);
		// A successful add removes the row, so the count drops to zero.
		TestSupport.until(() -> add.getAdapter().getCount() == 0);
		assertTrue(participants(chat).contains("\"id_utente\":\"" + x + "\""));

		ListView remove = screen(a, R.id.rimuovi_partecipanti);
		// The remove list shows two users, the existing member and the one just added, with the
		// existing member first.
		assertEquals(2, remove.getAdapter().getCount());
		assertEquals(Long.parseLong(y), remove.getAdapter().getItemId(0));
		tapButton(remove, 0);
		TestSupport.until(() -> remove.getAdapter().getCount() == 1);
		assertFalse(participants(chat).contains("\"id_utente\":\"" + y + "\""));
	}
}
