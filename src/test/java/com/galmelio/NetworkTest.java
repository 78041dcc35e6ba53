/*
 * Tests the HTTP layer against in-process HttpServer instances. sent routes the app's requests
 * through a local proxy to capture the exact encoded body. A chunked reply checks that a download
 * with no content length is saved whole. A batch download checks that one failed image does not
 * stop later ones, and unknown request names check the "errore" result and the error toast.
 */
package com.galmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galmelio.AppManagement.DownloadMultipleImagesFromNetwork;
import com.galmelio.AppManagement.ExternalStorageManagement;
import com.galmelio.AppManagement.NetworkConnectionManager;
import com.galmelio.AppManagement.ServerRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	/** Runs the action with the HTTP requests going through a local proxy; returns the first body sent. */
	static String sent(Runnable action) throws Exception {
		LinkedBlockingQueue<String> bodies = new LinkedBlockingQueue<>();
		// Port 0 lets the system pick a free port.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			bodies.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends headers with no response body.
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		s.start();
		ProxySelector old = ProxySelector.getDefault();
		// Connections that use the default ProxySelector go to the local server; the old selector
		// is restored in finally, so later tests are not affected.
		ProxySelector.setDefault(ProxySelector.of(s.getAddress()));
		try {
			action.run();
			TestSupport.until(() -> !bodies.isEmpty());
			// Only the first captured body is returned, and any later ones are dropped.
			return bodies.poll();
		} finally {
			ProxySelector.setDefault(old);
			s.stop(0);
		}
	}

	@Test
	public void bodyIsSentEncodedAndNon200GivesErrore() throws Exception {
		// The body is form-encoded: space becomes "+", "&" becomes %26, "=" becomes %3D and "%"
		// becomes %25, and "a=1" comes before the given pairs.
		assertEquals("a=1&request=GET_CHAT_MESSAGES&id_chat=7&messaggio=a+b%26c%3D5%25",
				sent(() -> TestSupport.request(TestSupport.CHAT, "request", "GET_CHAT_MESSAGES", "id_chat", "7", "messaggio", "a b&c=5%")));
		// An unknown request name makes request return the string "errore".
		assertEquals("errore", TestSupport.request(TestSupport.CHAT, "request", "NO_SUCH_REQUEST"));
		String u = TestSupport.otherUser("Ugo"), chat = TestSupport.newChat("CREATE_CASE_CHAT", u, "Caso");
		TestSupport.send(u, chat, "a b&c=5%");
		// A round trip through the chat server stores the text unchanged, quotes and symbols
		// included.
		assertTrue(TestSupport.messages(chat).contains("\"a b&c=5%\""));
	}

	@Test
	public void downloadWithoutLengthIsSaved() throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			x.sendResponseHeaders(200, 0); // chunked: no length
			x.getResponseBody().write("abc".getBytes());
			x.close();
		});
		s.start();
		try {
			String dir = RuntimeEnvironment.getApplication().getCacheDir() + "/";
			// The saved file's length of 3 is the byte count of "abc".
			assertEquals(3, NetworkConnectionManager.DownloadAndSaveFile("http://127.0.0.1:" + s.getAddress().getPort() + "/f", dir, "f").length());
		} finally {
			s.stop(0);
		}
	}

	@Test
	public void batchGoesOnPastAFailedImage() throws Exception {
		// The constructor is not public, so it is opened through reflection.
		Constructor<DownloadMultipleImagesFromNetwork> c = DownloadMultipleImagesFromNetwork.class.getDeclaredConstructor();
		c.setAccessible(true);
		DownloadMultipleImagesFromNetwork d = c.newInstance();
		ExternalStorageManagement.initialize();
		// A nanoTime-based name ensures that a file from an earlier run cannot pass the existence
		// check.
		String name = "batch" + System.nanoTime() + ".png";
		// URLs and local names are added in matching pairs; the first image cannot be fetched, and
		// the second must still be saved.
		d.addImageURL("http://www.chat-server.example/app2/images/missing.png");
		d.addLocalFileName("missing" + name);
		d.addImageURL("http://www.chat-server.example/app2/images/user_default.png");
		d.addLocalFileName(name);
		d.execute();
		TestSupport.until(() -> new File(ExternalStorageManagement.GALMELIO_IMAGE_PATH + name).exists());
	}

	@Test
	public void serverRequestShowsErrorToastOnErrore() {
		ArrayList<String[]> list = new ArrayList<String[]>();
		list.add(new String[] { "request", "NO_SUCH_REQUEST" });
		new ServerRequest(RuntimeEnvironment.getApplication(), list).execute();
		TestSupport.until(() -> "Errore di comunicazione con il server".equals(ShadowToast.getTextOfLatestToast()));
	}
}
