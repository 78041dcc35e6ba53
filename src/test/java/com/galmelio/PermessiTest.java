package com.galmelio;

import static com.galmelio.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class PermessiTest {

	@Test
	public void acceptAndDeclineDropRowsAndAcceptedIsAContact() throws Exception {
		String me = loginNewUser("Anna"), a = otherUser("Carla"), b = otherUser("Dario");
		// Each other user is the requester and the logged-in user is the contact, so both requests
		// show up on this user's screen.
		for (String u : new String[] { a, b })
			request(API, "request", "ADD_CONTACT", "id_richiedente", u, "id_contatto", me);
		Activity act = Robolectric.buildActivity(Activity_permessi.class).setup().get();
		ListAdapter ad = ((ListView) act.findViewById(R.id.lista_chat)).getAdapter();
		until(() -> ad.getCount() == 2);
		assertEquals(a, ((TreeMap<?, ?>) ad.getItem(0)).get("idUtente"));
		View accetta = ad.getView(0, null, null).findViewById(R.id.button_accetta);
		// Holding tasks lets both taps queue their requests before either reply arrives, and
		// runHeld checks that the rows change only when the main looper delivers a result.
		ArrayList<Runnable> held = holdTasks();
		accetta.performClick();
		accetta.performClick(); // a double tap: the second reply finds the row gone
		runHeld(held, ad);
		assertEquals(1, ad.getCount());
		assertEquals(b, ((TreeMap<?, ?>) ad.getItem(0)).get("idUtente"));
		ad.getView(0, null, null).findViewById(R.id.button_rifiuta).performClick();
		until(() -> ad.getCount() == 0);
		// The server must list the accepted user as a contact, leave out the declined one and have
		// no pending requests left.
		String contacts = request(API, "request", "GET_CONTACTS", "id_utente", me);
		assertTrue(contacts.contains("\"id_utente\":\"" + a + "\""));
		assertFalse(contacts.contains("\"id_utente\":\"" + b + "\""));
		assertEquals("{\"result\":[]}", request(API, "request", "GET_PERMESSI", "id_utente", me));
	}
}
