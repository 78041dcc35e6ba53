package com.galmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.galmelio.AppManagement.NetworkConnectionManager;
import com.galmelio.AppManagement.SQLiteHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Test helpers: requests to the stand-in server through the app's own NetworkConnectionManager. */
public class TestSupport {

	static final String API = "https://chat-server.example/app2/api.php";
	static final String CHAT = "http://chat-server.example/app2/chat.php";
	static final String SERVICE = "http://registration.example/api/service.php";
	private static final AtomicInteger COUNTER = new AtomicInteger();

	/** Sends a request with the given name/value pairs and returns the reply. */
	static String request(String url, String... nameValues) {
		ArrayList<String[]> list = new ArrayList<String[]>();
		for (int i = 0; i < nameValues.length; i += 2)
			list.add(new String[] { nameValues[i], nameValues[i + 1] });
		return new NetworkConnectionManager(url).PerformNetworkRequest(list);
	}

	static String uniqueEmail(String name) {
		return name + System.nanoTime() + "_" + COUNTER.incrementAndGet() + "@example.com";
	}

	/** Registers a new user on the stand-in and returns its USER reply. */
	static String register(String nome, String email) {
		return request(SERVICE, "request", "REGISTER_USER", "titolo", "Dott.", "nome_utente", nome, "cognome", "Rossi",
				"specialty", "1", "email", email, "password", "segreta1", "citta", "Roma", "stato", "Italia",
				"immagine", "user_default.png", "data_di_nascita", "1980-5-10", "codice_fiscale", "RSSMRA80E10H501U",
				"numero_ordine", "123", "citta_attivita", "Roma", "anno_laurea", "2005", "universita", "Sapienza",
				"lavoro_presso", "Ospedale", "telefono", "000", "gcm_id", "gcm", "permessi", "doctor");
	}

	/** Registers a user and stores it in SQLite as the app does after a login; returns its id. */
	static String loginNewUser(String nome) throws Exception {
		String reply = register(nome, uniqueEmail(nome.toLowerCase()));
		new SQLiteHandler(RuntimeEnvironment.getApplication()).insertUser(reply);
		return idOf(reply);
	}

	/** Registers another user on the stand-in only; returns its id. */
	static String otherUser(String nome) throws Exception {
		return idOf(register(nome, uniqueEmail(nome.toLowerCase())));
	}

	static String idOf(String userReply) throws Exception {
		return new JSONObject(userReply).getJSONArray("result").getJSONObject(0).getString("id_utente");
	}

	/** Makes b a contact of a (a asks, the request is accepted); returns b. */
	static String contact(String a, String b) {
		request(API, "request", "ADD_CONTACT", "id_richiedente", a, "id_contatto", b);
		request(API, "request", "ACCEPT_OR_DECLINE_CONTACT", "id_richiedente", a, "id_contatto", b, "type", "accept");
		return b;
	}

	/** Creates a chat by the given CREATE_..._CHAT request; returns its id. */
	static String newChat(String request, String ids, String nome) throws Exception {
		return newChat(request, ids, nome, "Dolore toracico");
	}

	static String newChat(String request, String ids, String nome, String quesito) throws Exception {
		String r = request(CHAT, "request", request, "id_utenti", ids, "specialty", "1", "nome", nome, "quesito", quesito,
				"allegato", "", "copertina", "");
		return new JSONObject(r).getJSONArray("result").getJSONObject(0).getString("id_chat");
	}

	/** The private chat of the two users (the existing one if any). */
	static String privateChat(String a, String b) throws Exception {
		return newChat("CREATE_SINGLE_CHAT", a + "," + b, "Privata");
	}

	/** Posts a message in the chat; returns its id. */
	static String send(String user, String chat, String text) throws Exception {
		request(CHAT, "request", "SEND_CHAT_MESSAGE", "id_utente", user, "id_chat", chat, "messaggio", text);
		JSONArray all = new JSONObject(messages(chat)).getJSONArray("result");
		return all.getJSONObject(all.length() - 1).getString("id_messaggio");
	}

	static String messages(String chat) {
		return request(CHAT, "request", "GET_CHAT_MESSAGES", "id_chat", chat, "id_utente", "0");
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void touchUp(Activity a, int id) {
		a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** AsyncTasks executed from now on wait in the returned list until runHeld. */
	static ArrayList<Runnable> holdTasks() {
		ArrayList<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/**
	 * Runs the held tasks, and those they start, one at a time to their end on another thread: the
	 * adapter's rows may change only when the main looper then delivers the result.
	 */
	static void runHeld(ArrayList<Runnable> held, Adapter adapter) throws InterruptedException {
		while (!held.isEmpty()) {
			int count = adapter.getCount();
			Thread t = new Thread(held.remove(0));
			t.start();
			t.join();
			assertEquals(count, adapter.getCount());
			shadowOf(Looper.getMainLooper()).idle();
		}
		ShadowPausedAsyncTask.reset();
	}

	/** Runs the main looper until the condition holds (background tasks run on real threads). */
	static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not reached in time");
	}
}
