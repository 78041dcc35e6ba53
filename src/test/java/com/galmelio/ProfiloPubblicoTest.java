/*
 * Tests the public profile of another user, reached from contact search or built from an
 * "infoUtente" string list. Search by email opens the profile, which shows name, nationality and
 * only the case chats the user follows. The options menu leads to adding contacts. The add button
 * gives a different toast for each server reply, and tapping the photo offers a private chat and
 * opens it.
 */
package com.galmelio;

import static com.galmelio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.galmelio.AppManagement.BlueDialogV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ProfiloPubblicoTest {

	/**
	 * Builds the intent the way search does: the user id comes first, followed by profile fields
	 * such as name, specialty, city and nationality at fixed positions.
	 */
	private static Activity profile(String id, String nome) {
		Intent i = new Intent().putStringArrayListExtra("infoUtente",
				new ArrayList<>(Arrays.asList(id, "doctor", "1", nome, "Cardiologia", "45", "Roma", "Italia", "nessuna")));
		return Robolectric.buildActivity(Activity_profilo_pubblico.class, i).setup().get();
	}

	@Test
	public void searchOpensProfileWithDataAndFollowedCases() throws Exception {
		loginNewUser("Anna");
		// The unique email is the search query, so exactly one result is expected.
		String email = uniqueEmail("bruno"), other = idOf(register("Bruno", email));
		newChat("CREATE_CASE_CHAT", other, "caso seguito");
		// A case chat and a group chat are created; only the case chat must appear among the
		// followed chats.
		newChat("CREATE_GROUP_CHAT", other, "gruppo");
		Activity search = Robolectric.buildActivity(Activity_aggiungiContatti.class).setup().get();
		ListView list = search.findViewById(R.id.lista_chat);
		// A PopupMenu supplies a real Menu for onCreateOptionsMenu to inflate into.
		Menu menu = new PopupMenu(search, list).getMenu();
		search.onCreateOptionsMenu(menu);
		((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery(email, true);
		until(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		Intent next = shadowOf(search).getNextStartedActivity();
		assertEquals(Activity_profilo_pubblico.class.getName(), next.getComponent().getClassName());
		assertEquals(other, next.getStringArrayListExtra("infoUtente").get(0));

		Activity a = Robolectric.buildActivity(Activity_profilo_pubblico.class, next).setup().get();
		// The name is built from the server's data as "Dott." plus the name plus "Rossi", not from
		// the search row.
		assertEquals("Dott. Bruno Rossi", ((TextView) a.findViewById(R.id.txt_profilo_nome_utente1)).getText().toString());
		assertEquals("Italia", ((TextView) a.findViewById(R.id.txt_profilo_nazionalita)).getText().toString());
		ListView followed = a.findViewById(R.id.lista_chat_seguite);
		until(() -> followed.getAdapter().getCount() == 1);
		// The case title "caso seguito" is shown with a capital first letter.
		assertEquals("Caso seguito", ((TreeMap<?, ?>) followed.getAdapter().getItem(0)).get("titolo"));
	}

	@Test
	public void menuOffersAddContact() throws Exception {
		Activity a = profile(otherUser("Elena"), "Elena");
		Menu menu = new PopupMenu(a, a.findViewById(R.id.foto_profilo)).getMenu();
		assertTrue(a.onCreateOptionsMenu(menu));
		a.onOptionsItemSelected(menu.findItem(R.id.action_aggiungi_contatto));
		assertEquals(Activity_aggiungiContatti.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void addContactShowsTheToastOfEachReply() throws Exception {
		// Carla has already asked to become a contact of the logged-in user, while Dario has no
		// link to the user.
		String me = loginNewUser("Anna"), asker = otherUser("Carla"), other = otherUser("Dario");
		request(API, "request", "ADD_CONTACT", "id_richiedente", asker, "id_contatto", me);
		Activity a = profile(asker, "Carla");
		// For Carla, the first tap completes the contact and the second finds the contact already
		// present. For Dario, the first tap sends a request and the second finds it pending.
		assertEquals("Carla " + a.getString(R.string.toast_text), tapAdd(a));
		assertEquals("Carla " + a.getString(R.string.contatto_presente), tapAdd(a));
		a = profile(other, "Dario");
		assertEquals(a.getString(R.string.richiesta_inviata), tapAdd(a));
		assertEquals("Dario " + a.getString(R.string.contatto_pending), tapAdd(a));
	}

	private static String tapAdd(Activity a) {
		// Clearing old toasts makes the wait below end only on the toast caused by this tap.
		ShadowToast.reset();
		// The add button is driven by a touch-up event rather than a click.
		touchUp(a, R.id.bottone_aggiungi_ai_contatti);
		until(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void photoTapOffersPrivateChatAndOpensIt() throws Exception {
		String me = loginNewUser("Anna"), other = otherUser("Ezio");
		Activity a = profile(other, "Ezio");
		a.findViewById(R.id.foto_profilo).performClick();
		BlueDialogV2 d = (BlueDialogV2) ShadowDialog.getLatestDialog();
		assertTrue(((TextView) d.findViewById(R.id.TextView01)).getText().toString().contains("Ezio"));
		d.findViewById(R.id.continuaButton).performClick();
		// The chat screen starts only after background work finishes, so the test polls for it.
		until(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(Activity_chat.class.getName(), chat.getComponent().getClassName());
		assertEquals("privata", chat.getStringExtra("tipoChat"));
		// privateChat returns the two users' existing private chat, so its id must match the one
		// the screen opened.
		assertEquals(privateChat(me, other), chat.getStringExtra("idChat"));
		// Opening the chat also finishes the profile screen.
		assertTrue(a.isFinishing());
	}
}
