// Stand-in for the app's update server (com.mitavex.update.UpdateChecker), which is not available here: a
// small HTTPS file server on 127.0.0.1 with its own self-signed certificate, stubs/update-server/server.p12
// (PKCS12, password changeit, CN and IP 127.0.0.1), the only entry res/raw/proxy_54_154.bks and
// proxy_54_72.bks trust.
//
// Paths, under BASE = baseUrl() (e.g. https://127.0.0.1:8443/app-updates, the form of
// LocalConfiguration.setUpdateHosts), for an app identifier APP (R.string.hotelIdentifier upper-cased):
//   GET BASE/APP/last_update.json   {"versionCode","fileName","fileMD5"} of the release published last
//   GET BASE/APP/<fileName>         that release's file
// Files come from a folder: publish() writes a release's file there and its last_update.json, with the
// MD5 worked out from the file. main takes the port (default 8443) and the folder (default a new
// temporary one) and runs until killed.
package stubs.updateserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
	private static final String PREFIX = "/app-updates/";
	private static final char[] PASSWORD = "changeit".toCharArray();

	private final HttpsServer server;
	private final Path dir;

	private UpdateServer(HttpsServer server, Path dir) {
		this.server = server;
		this.dir = dir;
	}

	/** Starts the server on 127.0.0.1, serving the given folder; port 0 takes a free port. */
	public static UpdateServer start(int port, Path dir) {
		try {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(Paths.get("stubs/update-server/server.p12"))) {
				keys.load(in, PASSWORD);
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, PASSWORD);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), null, null);

			HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(tls));
			UpdateServer updates = new UpdateServer(server, dir.toAbsolutePath().normalize());
			server.createContext("/", updates::handle);
			server.start();
			return updates;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public String baseUrl() {
		return "https://127.0.0.1:" + server.getAddress().getPort() + "/app-updates";
	}

	public void stop() {
		server.stop(0);
	}

	/** Publishes a release of the app: its file and a last_update.json naming it, with the file's MD5. */
	public void publish(String app, int versionCode, String fileName, byte[] file) throws IOException {
		Path folder = Files.createDirectories(dir.resolve(app));
		Files.write(folder.resolve(fileName), file);
		JsonObject info = new JsonObject();
		info.addProperty("versionCode", versionCode);
		info.addProperty("fileName", fileName);
		info.addProperty("fileMD5", md5(file));
		Files.write(folder.resolve("last_update.json"), info.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** GET of a file under the folder; anything else, or a path leaving the folder, is 404. */
	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Path file = path.startsWith(PREFIX) ? dir.resolve(path.substring(PREFIX.length())).normalize() : null;
		try (OutputStream out = exchange.getResponseBody()) {
			if ("GET".equals(exchange.getRequestMethod()) && file != null && file.startsWith(dir) && Files.isRegularFile(file)) {
				byte[] body = Files.readAllBytes(file);
				exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".json")
						? "application/json; charset=utf-8" : "application/vnd.android.package-archive");
				exchange.sendResponseHeaders(200, body.length);
				out.write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		Path dir = args.length > 1 ? Paths.get(args[1]) : Files.createTempDirectory("updates");
		UpdateServer updates = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443, dir);
		System.out.println("Update server: " + updates.baseUrl() + " serving " + dir);
		Thread.currentThread().join();
	}
}
