/*
 * Tests Activity_chat against the backend reached through TestSupport. It covers loading a chat's
 * messages into the list, into SQLite and into a per-chat cache file; sending text; the fields
 * sent with SEND_CHAT_MESSAGE; handing loaded data to the list; reloading through a new intent;
 * the options menu actions; and deletion by the administrator. The static helpers build the launch
 * intent, treat an invisible progress bar as the end of loading and read rows through the adapter.
 * ChatMediaTest calls open, rows and row too.
 */
package com.galmelio;

import static com.galmelio.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galmelio.AppManagement.ExternalStorageManagement;
import com.galmelio.AppManagement.SQLiteHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/** Opens the chat as the app does and waits for its messages. */
	static Intent intent(String chat, String nome, String... extras) {
		// tipoChat defaults to pubblica. The extras are key and value pairs applied afterwards, so
		// a tipoChat pair overrides the default, for example "tipoChat", "privata", "tipoChat2",
		// "gruppo". An odd count throws ArrayIndexOutOfBoundsException on the last key.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Activity_chat.class).putExtra("idChat", chat)
				.putExtra("nomeChat", nome).putExtra("tipoChat", "pubblica");
		for (int k = 0; k < extras.length; k += 2)
			i.putExtra(extras[k], extras[k + 1]);
		return i;
	}

	static void loaded(Activity_chat a) {
		// Polls until the progress bar is INVISIBLE, which is the sign here that the asynchronous
		// load has finished.
		TestSupport.until(() -> a.findViewById(R.id.progressBar_main).getVisibility() == View.INVISIBLE);
	}

	static Activity_chat open(String chat, String nome, String... extras) {
		// setup drives the activity through create, start, resume and visible before the wait for
		// loading.
		Activity_chat a = Robolectric.buildActivity(Activity_chat.class, intent(chat, nome, extras)).setup().get();
		loaded(a);
		return a;
	}

	static Menu menu(Activity_chat a) {
		// Calls onCreateOptionsMenu on a detached menu so the visibility of each item can be read.
		Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		return m;
	}

	static String cached(String chat) {
		// Reads the whole cache file of the given chat as one string.
		return ExternalStorageManagement.readEntireStringFromFile(ExternalStorageManagement.createChatFile(chat), null, null);
	}

	static View row(Activity_chat a, int pos) {
		ListView l = a.findViewById(R.id.lista_chat);
		// Builds a new row view from the adapter with no recycled view, whatever the ListView has
		// laid out.
		return l.getAdapter().getView(pos, null, l);
	}

	static int rows(Activity_chat a) {
		return ((ListView) a.findViewById(R.id.lista_chat)).getAdapter().getCount();
	}

	@Test
	public void messagesLoadAreStoredAndCached() throws Exception {
		String me = TestSupport.loginNewUser("Marco"), other = TestSupport.otherUser("Luca");
		String chat = newChat("CREATE_CASE_CHAT", other + "," + me, "Caso cuore");
		send(other, chat, "Serve un parere");
		ActivityController<Activity_chat> c = Robolectric.buildActivity(Activity_chat.class, intent(chat, "Caso cuore")).setup();
		Activity_chat a = c.get();
		loaded(a);
		// Two rows, with the message sent before opening at index 1; SQLite must hold the same
		// two.
		assertEquals(2, rows(a));
		assertEquals("Serve un parere", text(row(a, 1), R.id.txt_row_chat_messaggio));
		assertEquals(2, (int) new SQLiteHandler(a).getChatMessagesCount(chat));
		assertTrue(cached(chat).contains("Serve un parere"));

		String group = newChat("CREATE_GROUP_CHAT", other + "," + me, "Gruppo");
		send(other, group, "Benvenuti");
		// Reuses the same activity with a new intent. The list must be replaced rather than
		// appended, and each chat keeps its own cache file.
		c.newIntent(intent(group, "Gruppo", "tipoChat", "privata", "tipoChat2", "gruppo"));
		loaded(a);
		// The group chat shows one row, its message, at index 0.
		assertEquals(1, rows(a));
		assertEquals("Benvenuti", text(row(a, 0), R.id.txt_row_chat_messaggio));
		assertTrue(cached(group).contains("Benvenuti"));
		assertFalse(cached(chat).contains("Benvenuti"));
	}

	@Test
	public void sentTextShowsAsOwnAndReachesOthers() throws Exception {
		String me = TestSupport.loginNewUser("Marco"), other = TestSupport.otherUser("Luca");
		String chat = newChat("CREATE_CASE_CHAT", other + "," + me, "Caso rene");
		Activity_chat a = open(chat, "Caso rene");
		((EditText) a.findViewById(R.id.edittext_chat_messaggio)).setText("Buongiorno a tutti");
		a.findViewById(R.id.imagebutton_invia_messaggio).performClick();
		// The own message is listed at once, at index 1 with the right-hand arrow, while row 0
		// shows the left-hand arrow.
		assertEquals(2, rows(a));
		View own = row(a, 1), reply = row(a, 0);
		assertEquals("Buongiorno a tutti", text(own, R.id.txt_row_chat_messaggio));
		assertEquals(View.VISIBLE, own.findViewById(R.id.imageView_arrow_right_blu).getVisibility());
		assertEquals(View.INVISIBLE, own.findViewById(R.id.img_arrow_left).getVisibility());
		assertEquals(View.VISIBLE, reply.findViewById(R.id.img_arrow_left).getVisibility());
		assertEquals(View.INVISIBLE, reply.findViewById(R.id.imageView_arrow_right_blu).getVisibility());
		// The server must eventually hold the text as a JSON messaggio field.
		TestSupport.until(() -> messages(chat).contains("\"messaggio\":\"Buongiorno a tutti\""));
	}

	@Test
	public void allegatoExtraAndGcmIdAreSentWithMessages() throws Exception {
		String me = TestSupport.loginNewUser("Marco"), other = TestSupport.otherUser("Luca");
		String chat = newChat("CREATE_GROUP_CHAT", me + "," + other, "Gruppo");
		// The allegato extra must come back as the last field of the request body.
		Activity_chat a = open(chat, "Gruppo", "allegato", "copertina.png");
		((EditText) a.findViewById(R.id.edittext_chat_messaggio)).setText("Ciao");
		a.findViewById(R.id.imagebutton_invia_messaggio).performClick();
		// LAST keeps only the latest body per request name, so the test waits for the one that
		// carries this chat's id.
		TestSupport.until(() -> lastBody("SEND_CHAT_MESSAGE").contains("&id_chat=" + chat + "&"));
		String body = lastBody("SEND_CHAT_MESSAGE");
		assertTrue(body, body.contains("&request=SEND_CHAT_MESSAGE&") && body.endsWith("&allegato=copertina.png"));
		assertTrue(body, body.contains("&gcm_id=gcm&"));
	}

	/** The last body of the request the stand-in got (its running copy is outside Robolectric's sandbox). */
	@SuppressWarnings("unchecked")
	static String lastBody(String request) {
		// Reads the static LAST map through the class loaded by the system class loader; a missing
		// class or field fails the test as an AssertionError.
		try {
			Class<?> stub = ClassLoader.getSystemClassLoader().loadClass("stubs.StubServer");
			return ((Map<String, String>) stub.getField("LAST").get(null)).getOrDefault(request, "");
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void messagesReachTheListOnlyOnTheUiThread() throws Exception {
		String me = TestSupport.loginNewUser("Marco"), other = TestSupport.otherUser("Luca");
		String chat = newChat("CREATE_CASE_CHAT", other + "," + me, "Caso milza");
		send(other, chat, "Ecco gli esami");
		// Background tasks are captured by holdTasks and run later through runHeld with the
		// activity's static adapter; after that both rows and a hidden progress bar are expected.
		ArrayList<Runnable> held = TestSupport.holdTasks();
		Activity_chat a = Robolectric.buildActivity(Activity_chat.class, intent(chat, "Caso milza")).setup().get();
		TestSupport.runHeld(held, Activity_chat.adapter);
		assertEquals(2, rows(a));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.progressBar_main).getVisibility());
	}

	@Test
	public void newIntentLoadsTheChatWithItsOwnTypeAndMenu() throws Exception {
		String me = TestSupport.loginNewUser("Marco"), other = TestSupport.otherUser("Luca");
		String chat = newChat("CREATE_CASE_CHAT", other + "," + me, "Caso osso"), next = newChat("CREATE_CASE_CHAT", other + "," + me, "Caso pelle");
		// As administrator the delete item is visible; the next intent has no amministratore extra
		// and must hide it, so the menu follows the current chat.
		ActivityController<Activity_chat> c = Robolectric.buildActivity(Activity_chat.class, intent(chat, "Caso osso", "amministratore", me)).setup();
		loaded(c.get());
		assertTrue(HomeTest.menu(c.get()).findItem(R.id.elimina_chat).isVisible());
		send(other, next, "Nuova lesione");
		c.newIntent(intent(next, "Caso pelle"));
		loaded(c.get());
		assertEquals(2, rows(c.get()));
		assertEquals("Nuova lesione", text(row(c.get(), 1), R.id.txt_row_chat_messaggio));
		assertFalse(HomeTest.menu(c.get()).findItem(R.id.elimina_chat).isVisible());
	}

	@Test
	public void menuShowsParticipantsFollowsAndMails() throws Exception {
		String me = TestSupport.loginNewUser("Marco"), other = TestSupport.otherUser("Luca");
		// Only the other user takes part and is administrator, so the delete item must stay
		// hidden.
		String chat = newChat("CREATE_CASE_CHAT", other, "Caso fegato");
		Activity_chat a = open(chat, "Caso fegato", "parent", "main", "amministratore", other);
		assertFalse(menu(a).findItem(R.id.elimina_chat).isVisible());
		shadowOf(a).clickMenuItem(R.id.vedi_partecipanti);
		TestSupport.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Dott. Luca Rossi\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The first follow adds the chat and toasts its name followed by chat_aggiunga; the second
		// follow toasts chat_presente instead.
		shadowOf(a).clickMenuItem(R.id.segui_chat);
		TestSupport.until(() -> ("Caso fegato" + a.getString(R.string.chat_aggiunga)).equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(a).clickMenuItem(R.id.segui_chat);
		TestSupport.until(() -> a.getString(R.string.chat_presente).equals(ShadowToast.getTextOfLatestToast()));
		// Checks on the server through GET_FOLLOWED_CHAT that the follow was stored.
		assertTrue(TestSupport.request(CHAT, "request", "GET_FOLLOWED_CHAT", "id_utente", me).contains("\"id_chat\":\"" + chat + "\""));
		shadowOf(a).clickMenuItem(R.id.invia_conversazione);
		// The mail actions start a chooser, and the ACTION_SEND intent is read from its
		// EXTRA_INTENT.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Messaggi della chat Caso fegato", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body has, for each message, the sender, a colon, a newline, the text and a blank
		// line.
		assertEquals("Dott. Luca Rossi: \nDolore toracico\n\n", mail.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(a).clickMenuItem(R.id.segnala_abuso);
		mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(a.getString(R.string.abuso_chat) + " Caso fegato", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void adminDeletesCase() throws Exception {
		String me = TestSupport.loginNewUser("Marco"), other = TestSupport.otherUser("Luca");
		// A unique name, so SEARCH_CHAT can prove that this chat is gone.
		String nome = "Caso " + TestSupport.uniqueEmail("x");
		String chat = newChat("CREATE_CASE_CHAT", me + "," + other, nome);
		Activity_chat a = open(chat, nome, "amministratore", me);
		assertTrue(menu(a).findItem(R.id.elimina_chat).isVisible());
		shadowOf(a).clickMenuItem(R.id.elimina_chat);
		// Confirms the delete dialog; the activity must finish and the search must return an empty
		// result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.until(a::isFinishing);
		assertEquals("{\"result\":[]}", TestSupport.request(CHAT, "request", "SEARCH_CHAT", "search", nome));
	}
}
