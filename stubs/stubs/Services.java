/*
 * Stand-in for the two outside servers that the app calls: the translation service
 * (TranslationService) and the speech service (SpeechService). Neither can be reached here, so
 * this small proxy on a free port of this machine answers for them. start() points the JVM's
 * standard proxy settings at it, so the URLs in the app stay as they are; for the HTTPS speech URL
 * it answers CONNECT and serves TLS with a certificate made at run time with the JDK's keytool,
 * which this JVM is then set to trust.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class Services {

	/** The host of the speech URL, whose TLS certificate is made at start. */
	private static final String TLS_HOST = "translate.google.com";

	private static final char[] STORE_PASSWORD = "stand-in".toCharArray();

	private static SSLContext tls;

	private static ServerSocket server;

	private Services() {
	}

	/**
	 * Starts the stand-in once per class loader and points this JVM's proxy settings at it.
	 */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		tls = makeTls(TLS_HOST);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		String port = String.valueOf(server.getLocalPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", port);
		Thread acceptor = new Thread(Services::acceptAll, "stand-in services");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private static void acceptAll() {
		while (true) {
			try {
				final Socket socket = server.accept();
				Thread t = new Thread(() -> serve(socket));
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private static void serve(Socket socket) {
		try (Socket s = socket) {
			String[] request = readRequestLine(s.getInputStream());
			if ("CONNECT".equals(request[0])) {
				s.getOutputStream().write(
						"HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				s.getOutputStream().flush();
				String host = request[1].substring(0, request[1].lastIndexOf(':'));
				try (SSLSocket inner = (SSLSocket) tls.getSocketFactory().createSocket(s, host,
						s.getPort(), true)) {
					inner.setUseClientMode(false);
					answer(readRequestLine(inner.getInputStream()), inner.getOutputStream());
				}
			} else {
				answer(request, s.getOutputStream());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the request line and the headers without buffering past them, and returns the
	 * method and the target.
	 */
	private static String[] readRequestLine(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			head.write(c);
			if (head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
				break;
			}
		}
		String line = head.toString(StandardCharsets.ISO_8859_1).split("\r\n", 2)[0];
		return line.split(" ");
	}

	private static void answer(String[] request, OutputStream out) throws Exception {
		String target = request[1].replaceFirst("^https?://[^/]*", "");
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		Map<String, String> query = parseQuery(q < 0 ? "" : target.substring(q + 1));
		Response response;
		if (path.endsWith("/V2/Ajax.svc/Translate")) {
			response = TranslationService.translate(query);
		} else if (path.endsWith("/translate_tts")) {
			response = SpeechService.speak(query);
		} else {
			response = Response.error(404, "no such service: " + path);
		}
		out.write(("HTTP/1.1 " + response.status + " " + (response.status == 200 ? "OK" : "Error")
				+ "\r\nContent-Type: " + response.type + "\r\nContent-Length: "
				+ response.body.length + "\r\nConnection: close\r\n\r\n")
				.getBytes(StandardCharsets.US_ASCII));
		out.write(response.body);
		out.flush();
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> values = new HashMap<>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(pair.substring(0, eq),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	/**
	 * Makes a key and a self-signed certificate for host with keytool, serves it, and trusts it.
	 */
	private static SSLContext makeTls(String host) throws Exception {
		File dir = Files.createTempDirectory("stand-in-tls").toFile();
		File store = new File(dir, "tls.p12");
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator
				+ "keytool";
		Result made = run(new String[] { keytool, "-genkeypair", "-alias", host, "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "2", "-dname", "CN=" + host, "-ext",
				"SAN=dns:" + host, "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD) },
				null);
		if (made.exitCode != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, STORE_PASSWORD);
		}
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry(host, keys.getCertificate(host));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys, STORE_PASSWORD);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	/**
	 * Runs a command of this machine, with input on its standard input when not null.
	 */
	static Result run(String[] command, byte[] input) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT)
				.start();
		if (input != null) {
			try (OutputStream stdin = process.getOutputStream()) {
				stdin.write(input);
			}
		}
		byte[] output = process.getInputStream().readAllBytes();
		return new Result(process.waitFor(), output);
	}

	static final class Result {
		final int exitCode;

		final byte[] output;

		Result(int exitCode, byte[] output) {
			this.exitCode = exitCode;
			this.output = output;
		}
	}

	static final class Response {
		final int status;

		final String type;

		final byte[] body;

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Response error(int status, String message) {
			return new Response(status, "text/plain; charset=utf-8",
					message.getBytes(StandardCharsets.UTF_8));
		}
	}
}
