/*
 * Simulates push messages as broadcasts or direct GcmIntentService runs and checks what reaches
 * the user. A normal push makes the service fetch the message and post a notification, unless that
 * chat is open, in which case the message is added to its adapter. A special message text notifies
 * without fetching. The silence preferences remove the sound from case or group notifications. One
 * test routes the network through a local proxy that drops every request, so the fetch fails and
 * the open chat stays unchanged.
 */
package com.galmelio;

import static com.galmelio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * A push whose message is this marker is notified at once without fetching the message, as
	 * simplePushNotifiesAtOnceWithoutFetching shows.
	 */
	private static final String SIMPLE = "$$_SIMPLE_PUSH_$$";

	/**
	 * Builds the GCM receive intent with the app's category and the extras the service reads;
	 * "tipo" selects private, case or group handling.
	 */
	private static Intent push(String message, String idChat, String tipo, String idMessaggio) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.galmelio").putExtra("message", message)
				.putExtra("title", "Nuovo messaggio").putExtra("id_chat", idChat).putExtra("tipo", tipo).putExtra("nome_chat", "Chat")
				.putExtra("id_messaggio", idMessaggio).putExtra("id_utente", "1").putExtra("allegato", "nessuno");
	}

	/**
	 * Runs the service's handling on the calling thread, skipping the broadcast receiver.
	 */
	private static void handle(Intent i) {
		Robolectric.buildIntentService(GcmIntentService.class, i).create().handleIntent();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The settings screen as left by the user: the two silence switches. */
	private static void settings(boolean caso, boolean gruppo) {
		// Commits the two silence preferences, then opens the settings screen so the app starts
		// from these stored values.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(SettingsActivity.KEY_SILENZIA_CASO, caso).putBoolean(SettingsActivity.KEY_SILENZIA_GRUPPO, gruppo).commit();
		Robolectric.buildActivity(SettingsActivity.class).setup();
	}

	@Test
	public void gcmBroadcastStartsServiceWhichFetchesMessageAndNotifies() throws Exception {
		String me = loginNewUser("Anna"), other = otherUser("Bruno"), chat = privateChat(me, other);
		settings(false, false);
		Intent p = push("ciao anna", chat, "privata", send(other, chat, "ciao anna"));
		Application app = RuntimeEnvironment.getApplication();
		// The app's GcmBroadcastReceiver must be the first receiver resolved for the push intent.
		assertEquals(GcmBroadcastReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(p, 0).get(0).activityInfo.name);
		app.sendBroadcast(p);
		// Idling delivers the broadcast, whose receiver starts GcmIntentService.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		handle(started);
		until(() -> notifications().size() == 1);
		// The fetched message is stored with a capital first letter, while the notification text
		// keeps the push's own text.
		assertEquals("Ciao anna", GcmIntentService.NEW_MESSAGE.get(0).get("messaggio"));
		Notification n = notifications().getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Nuovo messaggio", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("ciao anna", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification opens the pushed chat.
		assertEquals(chat, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("idChat"));
	}

	@Test
	public void pushForTheOpenChatAddsTheMessageInsteadOfNotifying() throws Exception {
		String me = loginNewUser("Anna"), other = otherUser("Bruno"), chat = privateChat(me, other);
		send(other, chat, "primo");
		settings(false, false);
		Robolectric.buildActivity(Activity_chat.class,
				new Intent().putExtra("idChat", chat).putExtra("nomeChat", "Bruno").putExtra("tipoChat", "privata")).setup();
		until(() -> Activity_chat.adapter.getCount() == 1);
		handle(push("secondo", chat, "privata", send(other, chat, "secondo")));
		until(() -> Activity_chat.adapter.getCount() == 2);
		assertEquals("Secondo", ((TreeMap<?, ?>) Activity_chat.adapter.getItem(1)).get("messaggio"));
		// When the pushed chat is open, the message is added to its list and no notification is
		// posted.
		assertEquals(0, notifications().size());
	}

	@Test
	public void fetchIsTunnelledAndWhenItFailsAddsNothingToTheOpenChat() throws Exception {
		String me = loginNewUser("Anna"), other = otherUser("Bruno"), chat = privateChat(me, other);
		settings(false, false);
		ChatTest.open(chat, "Bruno", "tipoChat", "privata");
		handle(push("primo", chat, "privata", send(other, chat, "primo")));
		// The first push is fetched normally, so the open chat holds exactly one row before the
		// network is cut.
		until(() -> Activity_chat.adapter.getCount() == 1);
		Intent p = push("secondo", chat, "privata", send(other, chat, "secondo"));
		// The network goes through a proxy that reads the first line of each request and drops it.
		LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<>();
		ProxySelector old = ProxySelector.getDefault();
		// Port 0 picks a free loopback port. The accept thread records each connection's first
		// line and closes it, and it ends when closing this socket makes accept throw.
		try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					while (true)
						try (Socket s = proxy.accept()) {
							seen.add(String.valueOf(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine()));
						}
				} catch (IOException e) {
				}
			}).start();
			// Every connection now goes through the local proxy, which never answers.
			ProxySelector.setDefault(ProxySelector.of((InetSocketAddress) proxy.getLocalSocketAddress()));
			ArrayList<Runnable> held = holdTasks();
			// The push's fetch is held and then run by runHeld, which checks that the adapter does
			// not change while it runs.
			handle(p);
			runHeld(held, Activity_chat.adapter);
		} finally {
			ProxySelector.setDefault(old);
		}
		// The fetch opened an HTTPS tunnel to the chat backend through the proxy.
		assertEquals("CONNECT chat-backend.example:443 HTTP/1.1", seen.peek());
		// The failed fetch left the open chat with only the first message.
		assertEquals(1, Activity_chat.adapter.getCount());
		assertEquals("Primo", ((TreeMap<?, ?>) Activity_chat.adapter.getItem(0)).get("messaggio"));
	}

	@Test
	public void simplePushNotifiesAtOnceWithoutFetching() {
		settings(false, false);
		handle(push(SIMPLE, "0", "privata", "0"));
		// The notification is posted during the service call itself, with no waiting.
		assertEquals(1, notifications().size());
	}

	@Test
	public void silencedCaseAndGroupPushesHaveNoSound() {
		// With only case pushes silenced, a case notification has no sound and a group one keeps
		// it; the second settings call reverses both.
		settings(true, false);
		handle(push(SIMPLE, "0", "caso", "0"));
		assertNull(notifications().getNotification(GcmIntentService.NOTIFICATION_ID).sound);
		handle(push(SIMPLE, "0", "gruppo", "0"));
		assertNotNull(notifications().getNotification(GcmIntentService.NOTIFICATION_ID).sound);
		settings(false, true);
		handle(push(SIMPLE, "0", "gruppo", "0"));
		assertNull(notifications().getNotification(GcmIntentService.NOTIFICATION_ID).sound);
		handle(push(SIMPLE, "0", "caso", "0"));
		assertNotNull(notifications().getNotification(GcmIntentService.NOTIFICATION_ID).sound);
	}
}
