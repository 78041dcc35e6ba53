package com.galmelio;

import static org.junit.Assert.assertEquals;

import com.galmelio.AppManagement.ServerRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			bodies.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		s.start();
		ProxySelector old = ProxySelector.getDefault();
		ProxySelector.setDefault(ProxySelector.of(s.getAddress()));
		try {
			action.run();
			TestSupport.until(() -> !bodies.isEmpty());
			return bodies.poll();
		} finally {
			ProxySelector.setDefault(old);
			s.stop(0);
		}
	}

	@Test
	public void bodyIsSentUnencodedAndNon200GivesErrore() throws Exception {
		assertEquals("a=1&request=GET_CHAT_MESSAGES&id_chat=7&messaggio=a b",
				sent(() -> TestSupport.request(TestSupport.CHAT, "request", "GET_CHAT_MESSAGES", "id_chat", "7", "messaggio", "a b")));
		assertEquals("errore", TestSupport.request(TestSupport.CHAT, "request", "NO_SUCH_REQUEST"));
	}

	@Test
	public void serverRequestShowsErrorToastOnErrore() {
		ArrayList<String[]> list = new ArrayList<String[]>();
		list.add(new String[] { "request", "NO_SUCH_REQUEST" });
		new ServerRequest(RuntimeEnvironment.getApplication(), list).execute();
		TestSupport.until(() -> "Errore di comunicazione con il server".equals(ShadowToast.getTextOfLatestToast()));
	}
}
