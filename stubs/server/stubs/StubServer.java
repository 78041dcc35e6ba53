// Stand-in for the app's servers on every *.example name (stubs/hosts maps them to 127.0.0.9): HTTP :80,
// HTTPS :443 (keytool certificate) answering by Store, files at .../images/NAME and .../video/NAME, FTPS :21.
package stubs;

import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import org.apache.ftpserver.*;
import org.apache.ftpserver.ftplet.*;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.*;
import org.apache.ftpserver.usermanager.impl.*;

public final class StubServer {
	static final String ADDR = address(), DIR = "target/stubs", PASS = "changeit";
	static final String[] HOSTS = { "chat-server.example", "www.chat-server.example", "chat-backend.example",
			"registration.example", "messaging-host.example", "media.example", "www.caseserver.example",
			"clinic-app.example", "www.clinic-app.example", "ftp.clinic-app.example", "ftp.uploads.example",
			"uploads.example", "mail.example" };
	private static HttpServer http, https;
	private static FtpServer ftp;
	private static ExecutorService pool;
	private static Store store;
	private static Path root, images, video;
	private static SSLContext ssl;
	/** The body of the last request of each name, as the app sent it (over HTTP or HTTPS). */
	public static final Map<String, String> LAST = new ConcurrentHashMap<>();

	/** The address stubs/hosts maps the names to. */
	private static String address() {
		try {
			for (String l : Files.readAllLines(Paths.get("stubs/hosts")))
				if (!l.isBlank() && !l.startsWith("#")) return l.trim().split("\\s+")[0];
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		throw new IllegalStateException("stubs/hosts maps no name");
	}

	public static void main(String[] args) throws InterruptedException {
		try {
			start();
		} catch (RuntimeException e) {
			System.err.println("StubServer: " + e.getMessage());
			System.exit(1);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
		System.out.println("StubServer on " + ADDR + ": http 80, https 443, ftp 21 (Ctrl-C stops it)");
		Thread.currentThread().join();
	}

	/** Starts all three servers; a no-op when already started; throws when a port is taken. */
	public static synchronized void start() {
		if (http != null) return;
		HttpServer h = bind(false, 80), s = null;
		try {
			s = bind(true, 443);
			Path dir = Paths.get(DIR), old = ssl == null ? dir : dir.resolve("ftp"); // one certificate per JVM
			if (Files.exists(old))
				try (Stream<Path> w = Files.walk(old)) {
					w.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
				}
			root = dir.resolve("ftp");
			images = Files.createDirectories(root.resolve("DoctorChat2/images"));
			video = Files.createDirectories(root.resolve("DoctorChat2/video"));
			png("user_default.png", 120, 120, 0x2e7d32);
			png("gruppo_default.png", 120, 120, 0x1565c0);
			png(Banner.IMAGE, 320, 50, 0xef6c00);
			if (ssl == null) (ssl = tls(dir)).createSSLEngine(); // JDK TLS set up before Robolectric adds Conscrypt
			((HttpsServer) s).setHttpsConfigurator(new HttpsConfigurator(ssl));
			ftp = ftp();
		} catch (Exception e) {
			for (HttpServer x : new HttpServer[] { h, s })
				if (x != null) { // an HttpServer frees its port only once started
					x.start();
					x.stop(0);
				}
			throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e.toString(), e);
		}
		store = new Store();
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-http");
			t.setDaemon(true);
			return t;
		});
		for (HttpServer x : List.of(h, s)) {
			x.createContext("/", StubServer::handle);
			x.setExecutor(pool);
			x.start();
		}
		http = h;
		https = s;
	}

	public static synchronized void stop() {
		if (http == null) return;
		http.stop(0);
		https.stop(0);
		ftp.stop();
		pool.shutdownNow();
		http = https = null;
		ftp = null;
		store = null;
	}

	private static HttpServer bind(boolean tls, int port) {
		try {
			InetSocketAddress a = new InetSocketAddress(ADDR, port);
			return tls ? HttpsServer.create(a, 50) : HttpServer.create(a, 50);
		} catch (IOException e) {
			throw new IllegalStateException(ADDR + ":" + port + " is taken (" + e.getMessage() + ")", e);
		}
	}

	private static void handle(HttpExchange x) throws IOException {
		int code = 200;
		String type = "text/plain; charset=UTF-8";
		byte[] body;
		try {
			if ("POST".equals(x.getRequestMethod())) {
				Map<String, String> p = new HashMap<>();
				String all = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				for (String kv : all.split("&")) {
					int i = kv.indexOf('=');
					if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
				}
				String r = p.getOrDefault("request", ""), reply = store.handle(r, p);
				LAST.put(r, all);
				System.out.println("stub: " + r);
				if (reply == null) {
					code = 400;
					reply = "UNKNOWN_REQUEST " + r;
				}
				body = reply.getBytes(StandardCharsets.UTF_8);
			} else {
				String[] s = x.getRequestURI().getPath().split("/");
				Path d = s.length < 2 ? null : s[s.length - 2].equals("images") ? images
						: s[s.length - 2].equals("video") ? video : null;
				Path f = d == null || s[s.length - 1].startsWith(".") ? null : d.resolve(s[s.length - 1]);
				if (f == null || !Files.isRegularFile(f)) {
					code = 404;
					body = "not found".getBytes();
				} else {
					body = Files.readAllBytes(f);
					String n = f.toString();
					type = n.endsWith(".png") ? "image/png" : d == video ? "video/mp4" : "image/jpeg";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			body = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	private static void png(String name, int w, int h, int rgb) throws IOException {
		BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] px = new int[w * h];
		Arrays.fill(px, rgb);
		i.setRGB(0, 0, w, h, px, 0, w);
		ImageIO.write(i, "png", images.resolve(name).toFile());
	}

	private static SSLContext tls(Path dir) throws Exception {
		String ks = dir.resolve("server.p12").toString(), cer = dir.resolve("server.cer").toString();
		StringBuilder san = new StringBuilder("SAN=ip:" + ADDR);
		for (String n : HOSTS) san.append(",dns:").append(n);
		keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname",
				"CN=" + HOSTS[0], "-ext", san.toString(), "-storetype", "PKCS12", "-keystore", ks, "-storepass", PASS,
				"-keypass", PASS);
		keytool("-exportcert", "-alias", "stub", "-keystore", ks, "-storepass", PASS, "-file", cer);
		keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cer, "-storetype", "PKCS12", "-keystore",
				dir.resolve("truststore.p12").toString(), "-storepass", PASS);
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			k.load(in, PASS.toCharArray());
		}
		KeyManagerFactory f = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		f.init(k, PASS.toCharArray());
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(f.getKeyManagers(), null, null);
		return c;
	}

	private static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new IllegalStateException("keytool " + args[0] + " failed: " + out);
	}

	/** The upload server: explicit FTPS (TLS before login), users and passwords as in the app's FTPUploader. */
	private static FtpServer ftp() throws Exception {
		FtpServerFactory f = new FtpServerFactory();
		ListenerFactory l = new ListenerFactory();
		l.setServerAddress(ADDR);
		l.setPort(21);
		DataConnectionConfigurationFactory d = new DataConnectionConfigurationFactory();
		d.setPassivePorts("2121-2130");
		l.setDataConnectionConfiguration(d.createDataConnectionConfiguration());
		SslConfigurationFactory sf = new SslConfigurationFactory();
		sf.setKeystoreFile(new File(DIR, "server.p12"));
		sf.setKeystoreType("PKCS12");
		sf.setKeystorePassword(PASS);
		l.setSslConfiguration(sf.createSslConfiguration());
		f.addListener("default", l.createListener());
		f.getFtplets().put("tls", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession s, FtpRequest r) throws FtpException, IOException {
				if (s.isSecure() || !r.getCommand().equals("USER")) return FtpletResult.DEFAULT;
				s.write(new DefaultFtpReply(FtpReply.REPLY_530_NOT_LOGGED_IN, "AUTH TLS first"));
				return FtpletResult.SKIP;
			}
		});
		PropertiesUserManagerFactory uf = new PropertiesUserManagerFactory();
		uf.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager um = uf.createUserManager();
		um.save(user("img_user@uploads.example", "<ftp-image-password>", root));
		um.save(user("video_user@uploads.example", "<ftp-video-password>", root));
		f.setUserManager(um);
		FtpServer s = f.createServer();
		try {
			s.start();
		} catch (Exception e) {
			throw new IllegalStateException(ADDR + ":21 is taken (" + e.getMessage() + ")", e);
		}
		return s;
	}

	private static BaseUser user(String name, String password, Path home) {
		BaseUser u = new BaseUser();
		u.setName(name);
		u.setPassword(password);
		u.setHomeDirectory(home.toAbsolutePath().toString());
		u.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(0, 0), new TransferRatePermission(0, 0)));
		return u;
	}
}
