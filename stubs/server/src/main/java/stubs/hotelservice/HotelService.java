// Stand-in for the hotel JSON web service the app talks to, which is not available here: a plain HTTP
// server on 127.0.0.1 that serves one sample hotel from the files in stubs/server/data and works out
// sessions, login, orders, notifications, search and the bill from what the app sends.
//
// Paths, under BASE = baseUrl() (e.g. http://127.0.0.1:8080/; "{{BASE}}" in the data files is rendered
// from it, "{{BASE_ENC}}" is the same URL-encoded):
//   GET  sites.json                           site list (R.string.sourceSelectionURL)
//   GET  hotel/definition.json                the definition; its root is BASE + "hotel/"
//   GET  hotel/theme.json | sync | navigations | locales/<code>.txt
//   GET  hotel/settings                       the session's user;   PUT hotel/initialise
//   POST hotel/login {"LastName","Code"} | hotel/logout | hotel/apns {"APNSToken","Platform"} | hotel/order
//   GET  hotel/notifications;                 PUT | DELETE hotel/notifications/<id> (read | cancel)
//   GET  hotel/news | catalogues/<id>[/...] | product/<id>/<group>/<product> | maps | forecasts |
//        billretrieval | search?keyword=&languageid=
//   GET  files/<name>                         images and pages, without a token (image loads send none)
//   GET  demo/<key>.json                      the site key service (startSiteKeyService): the site list
//                                             for a key of data/sitekeys.txt, else 404
// Every other request needs the app's X-Token header (VHSecurityService); the PrimaryDeviceId inside it
// keys the session, so a new token after a language change keeps the session.
// Data: stubs/server/data under the working directory, or -Dhotelservice.data=DIR. main takes the port
// (default 8080) and runs until killed.
package stubs.hotelservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HotelService {
	private static final String SHARED_SECRET = "SHARED_SECRET_16";
	private static final Pattern DEVICE_ID = Pattern.compile("^<Token[ >].*<PrimaryDeviceId>([^<]*)</PrimaryDeviceId>", Pattern.DOTALL);
	private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	private static final String JSON = "application/json; charset=utf-8";

	private static class Session {
		boolean initialised;
		JsonObject guest;
		String pushChannel;
	}

	private static class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	/** The request is malformed or names something the hotel does not have: 400. */
	private static class BadRequest extends RuntimeException {
		private static final long serialVersionUID = 1L;

		BadRequest(String message) {
			super(message);
		}
	}

	private final HttpServer server;
	private HttpsServer siteKeyServer;
	private final String base;
	private final Path dir;
	private final Map<String, String> documents = new HashMap<String, String>();
	private final Map<String, JsonObject> catalogues = new TreeMap<String, JsonObject>();
	private final JsonObject users;
	private final JsonObject forecasts;
	private final List<String> languageIds = new ArrayList<String>();
	private final ZoneId zone;
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	/** Request notifications by guest code (the data's and those ordered); read and deleted ids by owner: "guest:<code>", else "device:<id>". */
	private final Map<String, List<JsonObject>> requests = new HashMap<String, List<JsonObject>>();
	private final Map<String, Set<String>> read = new HashMap<String, Set<String>>();
	private final Map<String, Set<String>> deleted = new HashMap<String, Set<String>>();
	private int lastRequest;

	private HotelService(HttpServer server, Path dir) throws IOException {
		this.server = server;
		this.dir = dir;
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		documents.put("sites.json", text("sites.json"));
		documents.put("hotel/definition.json", text("definition.json"));
		documents.put("hotel/theme.json", text("theme.json"));
		documents.put("hotel/sync", text("sync.json"));
		documents.put("hotel/navigations", text("navigations.json"));
		documents.put("hotel/maps", text("maps.json"));
		for (String name : names("locales")) {
			documents.put("hotel/locales/" + name, text("locales/" + name));
		}
		for (String name : names("catalogues")) {
			String id = name.replace(".json", "");
			JsonObject catalogue = json("catalogues/" + name).getAsJsonObject("Catalogue");
			complete(id, catalogue);
			catalogues.put(id, catalogue);
		}
		users = json("guests.json");
		for (JsonElement guest : users.getAsJsonArray("Guests")) {
			List<JsonObject> seeded = new ArrayList<JsonObject>();
			for (JsonElement request : array(guest.getAsJsonObject(), "Requests")) {
				JsonObject r = request.getAsJsonObject();
				seeded.add(notification(string(r, "Id"), 2, string(r, "Date"), r.getAsJsonObject("Notification")));
			}
			requests.put(string(guest.getAsJsonObject(), "Code"), seeded);
		}
		forecasts = json("forecasts.json");
		zone = ZoneId.of(json("definition.json").get("timezone").getAsString());
		for (JsonElement language : json("sync.json").getAsJsonArray("Languages")) {
			languageIds.add(string(language.getAsJsonObject(), "Id"));
		}
	}

	/** Starts the service on 127.0.0.1; port 0 takes a free port. */
	public static HotelService start(int port) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			final HotelService service = new HotelService(server, Paths.get(System.getProperty("hotelservice.data", "stubs/server/data")));
			server.createContext("/", service::handle);
			server.start();
			return service;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String baseUrl() {
		return base;
	}

	/**
	 * Also answers as the site key service (https://rest.sitekeys.example/demo/<key>.json) on 127.0.0.1,
	 * with the certificate of stubs/server/sitekeys.p12: the site list for a key in data/sitekeys.txt,
	 * 404 for any other key.
	 */
	public void startSiteKeyService(int port) {
		try {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(dir.resolve("../sitekeys.p12"))) {
				keys.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, "changeit".toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), null, null);
			siteKeyServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			siteKeyServer.setHttpsConfigurator(new HttpsConfigurator(tls));
			siteKeyServer.createContext("/", this::handle);
			siteKeyServer.start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
		server.stop(0);
		if (siteKeyServer != null) {
			siteKeyServer.stop(0);
		}
	}

	/**
	 * The push channel the device registered through apns, or null. A null id is looked up as "null",
	 * as the app writes it into its token.
	 */
	public synchronized String pushChannel(String deviceId) {
		Session session = sessions.get(String.valueOf(deviceId));
		return session == null ? null : session.pushChannel;
	}

	public static void main(String[] args) throws InterruptedException {
		HotelService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Hotel service: " + service.baseUrl() + "sites.json");
		Thread.currentThread().join();
	}

	// ====< Requests >==================================================

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			reply = reply(exchange);
		} catch (RuntimeException e) {
			// a body that is not the expected JSON, a bad date or number, or a BadRequest
			reply = error(400, e instanceof BadRequest ? e.getMessage() : e.toString());
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.code, reply.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	private Reply reply(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath().replaceAll("/+", "/").substring(1);
		if (path.startsWith("files/")) {
			Path file = dir.resolve(path);
			if (!method.equals("GET") || !path.matches("files/[\\w.-]+") || !Files.isRegularFile(file)) {
				return error(404, "No such file");
			}
			return new Reply(200, path.endsWith(".png") ? "image/png" : "text/html; charset=utf-8", Files.readAllBytes(file));
		}
		String device = deviceId(exchange.getRequestHeaders().getFirst("X-Token"));
		if (device == null) {
			return error(401, "Missing or invalid X-Token");
		}
		Session session = sessions.get(device);
		if (session == null) {
			session = new Session();
			sessions.put(device, session);
		}
		if (path.startsWith("demo/") && method.equals("GET")) {
			boolean known = text("sitekeys.txt").lines().anyMatch(key -> path.equals("demo/" + key.trim() + ".json"));
			return known ? new Reply(200, JSON, documents.get("sites.json").getBytes(StandardCharsets.UTF_8)) : error(404, "Unknown site key");
		}
		String document = documents.get(path);
		if (document != null && method.equals("GET")) {
			return new Reply(200, path.endsWith(".txt") ? "text/plain; charset=utf-8" : JSON, document.getBytes(StandardCharsets.UTF_8));
		}
		String[] segments = path.startsWith("hotel/") ? path.substring(6).split("/") : new String[] {""};
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String owner = session.guest != null ? "guest:" + string(session.guest, "Code") : "device:" + device;
		switch (method + " " + segments[0]) {
		case "GET settings":
			return ok(user(session));
		case "PUT initialise":
			session.initialised = true;
			return ok(new JsonObject());
		case "POST login":
			return login(session, object(body));
		case "POST logout":
			session.guest = null;
			return ok(new JsonObject());
		case "POST apns":
			String channel = string(object(body), "APNSToken");
			if (channel.isEmpty()) {
				throw new BadRequest("APNSToken is missing");
			}
			session.pushChannel = channel;
			return ok(new JsonObject());
		case "POST order":
			return session.guest == null ? error(403, "Log in to order") : order(session, object(body));
		case "GET notifications":
			return segments.length == 1 ? ok(notifications(session, owner)) : error(404, "No such resource");
		case "PUT notifications":
		case "DELETE notifications":
			return segments.length == 2 ? updateNotification(session, owner, segments[1], method.equals("PUT")) : error(404, "No such resource");
		case "GET news":
			return catalogue("news");
		case "GET catalogues":
		case "GET product":
			return catalogue(segments.length > 1 ? segments[1] : "");
		case "GET forecasts":
			return ok(forecasts());
		case "GET billretrieval":
			return session.guest == null ? error(403, "Log in to see the bill") : ok(bill(session.guest));
		case "GET search":
			return ok(search(query(exchange.getRequestURI().getRawQuery())));
		default:
			return error(404, "No such resource");
		}
	}

	/** The PrimaryDeviceId inside the token (Base64 of AES/CBC/PKCS7 over a Token XML), or null. */
	private static String deviceId(String token) {
		if (token == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SHARED_SECRET.getBytes(StandardCharsets.ISO_8859_1), "AES"),
					new IvParameterSpec(new byte[16]));
			String xml = new String(cipher.doFinal(Base64.getMimeDecoder().decode(token)), StandardCharsets.ISO_8859_1);
			Matcher matcher = DEVICE_ID.matcher(xml);
			return matcher.find() ? matcher.group(1) : null;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	// ====< Account >===================================================

	private JsonObject user(Session session) {
		JsonObject user = users.getAsJsonObject("User").deepCopy();
		if (session.guest != null) {
			for (String key : new String[] {"ContactName", "RoomId", "CheckInType"}) {
				user.add(key, session.guest.get(key));
			}
		}
		user.addProperty("Initialised", session.initialised);
		return user;
	}

	/** Last name case-insensitive, code exact. */
	private Reply login(Session session, JsonObject credentials) {
		String lastName = string(credentials, "LastName").trim();
		String code = string(credentials, "Code");
		for (JsonElement element : users.getAsJsonArray("Guests")) {
			JsonObject guest = element.getAsJsonObject();
			if (string(guest, "LastName").equalsIgnoreCase(lastName) && string(guest, "Code").equals(code)) {
				session.guest = guest;
				return ok(new JsonObject());
			}
		}
		return error(401, "Unknown last name or code");
	}

	private JsonObject bill(JsonObject guest) {
		JsonObject bill = new JsonObject();
		bill.add("Items", guest.get("Bill"));
		return bill;
	}

	// ====< Orders and notifications >==================================

	/** Turns a VHOrder into a pending request notification for the session's guest. */
	private Reply order(Session session, JsonObject order) {
		String[] uri = string(order, "CatalogueURI").split("/");
		JsonObject catalogue = catalogues.get(uri.length > 1 ? uri[1] : uri[0]);
		if (catalogue == null) {
			throw new BadRequest("Unknown catalogue " + string(order, "CatalogueURI"));
		}
		JsonArray items = new JsonArray();
		boolean feeApplies = false;
		for (JsonElement element : array(order, "OrderItems")) {
			JsonObject line = element.getAsJsonObject();
			// A cart may hold products of more than one catalogue; the order names the first one's.
			JsonObject product = product(catalogue, string(line, "ProductId"));
			for (JsonObject other : catalogues.values()) {
				product = product != null ? product : product(other, string(line, "ProductId"));
			}
			if (product == null) {
				throw new BadRequest("Unknown product " + string(line, "ProductId"));
			}
			JsonObject item = new JsonObject();
			for (String key : new String[] {"Id", "Contents", "Images", "AmountInCents"}) {
				if (product.has(key)) {
					item.add(key, product.get(key));
				}
			}
			item.add("Options", chosenOptions(product, array(line, "SelectedOptions")));
			feeApplies |= product.has("FeeApplicable") && product.get("FeeApplicable").getAsBoolean();
			items.add(item);
		}
		if (items.size() == 0) {
			throw new BadRequest("The order has no items");
		}
		JsonObject request = new JsonObject();
		request.addProperty("Comments", "");
		request.addProperty("OrderStatus", 1);
		request.addProperty("OrderType", number(catalogue, "OrderType"));
		request.addProperty("CatalogFee", feeApplies ? number(catalogue, "AmountInCents") : 0);
		request.add("Title", catalogue.has("NotificationTitle") ? catalogue.get("NotificationTitle") : catalogue.get("Contents"));
		request.add("OrderItems", items);
		request.add("OrderOptions", chosenOptions(catalogue, array(order, "OrderOptions")));
		JsonObject notification = notification("r" + ++lastRequest, 2, SECONDS.format(Instant.now()), request);
		String code = string(session.guest, "Code");
		if (!requests.containsKey(code)) {
			requests.put(code, new ArrayList<JsonObject>());
		}
		requests.get(code).add(notification);
		return ok(notification);
	}

	/** The owner's options as chosen: {"OptionId","Items"} selections applied to copies of them. */
	private static JsonArray chosenOptions(JsonObject owner, JsonArray selections) {
		JsonArray chosen = new JsonArray();
		for (JsonElement element : selections) {
			JsonObject selection = element.getAsJsonObject();
			JsonObject option = byId(array(owner, "Options"), string(selection, "OptionId"));
			if (option == null) {
				throw new BadRequest("Unknown option " + string(selection, "OptionId"));
			}
			option = option.deepCopy();
			JsonArray values = array(selection, "Items");
			String first = values.size() > 0 ? values.get(0).getAsString() : "";
			switch (number(option, "Type")) {
			case 4: // text
			case 10: // single-line text
				option.addProperty("Text", first);
				break;
			case 5: // date
			case 6: // time
			case 7: // date and time
			case 8: // now or later
				option.addProperty("DateTimeStamp", MILLIS.format(Instant.parse(first)));
				break;
			case 9: // stepper
				int value = Integer.parseInt(first);
				if (value < number(option, "MinValue") || number(option, "MaxValue") > 0 && value > number(option, "MaxValue")) {
					throw new BadRequest("Out of range: " + value);
				}
				option.addProperty("StepperValue", value);
				break;
			case 11: // form: one answer per field, in field order; null for a field left unanswered
				JsonArray fields = array(option, "OptionItems");
				for (int i = 0; i < fields.size(); i++) {
					fields.get(i).getAsJsonObject().addProperty("Text", i < values.size() && !values.get(i).isJsonNull() ? values.get(i).getAsString() : "");
				}
				break;
			default: // choices: the ids of the selected items
				Set<String> ids = new HashSet<String>();
				for (JsonElement id : values) {
					ids.add(id.getAsString());
				}
				for (JsonElement item : array(option, "OptionItems")) {
					JsonObject optionItem = item.getAsJsonObject();
					optionItem.addProperty("IsSelected", ids.remove(string(optionItem, "Id")));
				}
				if (!ids.isEmpty()) {
					throw new BadRequest("Unknown items " + ids);
				}
			}
			chosen.add(option);
		}
		return chosen;
	}

	private static JsonObject notification(String id, int type, String date, JsonObject content) {
		JsonObject notification = new JsonObject();
		notification.addProperty("Id", id);
		notification.addProperty("Type", type);
		notification.addProperty("URI", "notifications/" + id);
		notification.addProperty("Date", date);
		notification.addProperty("IsRead", false);
		notification.add("Notification", content);
		return notification;
	}

	/** Messages to everyone and to the session's guest, then that guest's requests, less deleted ones. */
	private List<JsonObject> visibleNotifications(Session session, String owner) {
		List<JsonObject> visible = new ArrayList<JsonObject>();
		for (JsonElement element : users.getAsJsonArray("Messages")) {
			JsonObject message = element.getAsJsonObject();
			if (!message.has("To") || session.guest != null && string(message, "To").equalsIgnoreCase(string(session.guest, "LastName"))) {
				visible.add(notification(string(message, "Id"), 1, string(message, "Date"), message.getAsJsonObject("Notification")));
			}
		}
		if (session.guest != null && requests.containsKey(string(session.guest, "Code"))) {
			visible.addAll(requests.get(string(session.guest, "Code")));
		}
		Set<String> gone = deleted.get(owner);
		visible.removeIf(n -> gone != null && gone.contains(string(n, "Id")));
		return visible;
	}

	private JsonObject notifications(Session session, String owner) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject notification : visibleNotifications(session, owner)) {
			JsonObject copy = notification.deepCopy();
			copy.addProperty("IsRead", read.containsKey(owner) && read.get(owner).contains(string(copy, "Id")));
			list.add(copy);
		}
		list.sort((a, b) -> string(b, "Date").compareTo(string(a, "Date")));
		JsonArray array = new JsonArray();
		for (JsonObject notification : list) {
			array.add(notification);
		}
		JsonObject result = new JsonObject();
		result.add("Notifications", array);
		return result;
	}

	/** PUT marks read; DELETE cancels a pending request, or deletes a message. */
	private Reply updateNotification(Session session, String owner, String id, boolean markRead) {
		JsonObject notification = null;
		for (JsonObject candidate : visibleNotifications(session, owner)) {
			notification = string(candidate, "Id").equals(id) ? candidate : notification;
		}
		if (notification == null) {
			return error(404, "No such notification");
		}
		Map<String, Set<String>> marks = read;
		if (!markRead && number(notification, "Type") == 2) {
			JsonObject request = notification.getAsJsonObject("Notification");
			if (number(request, "OrderStatus") != 1) {
				return error(409, "Only a pending request can be cancelled");
			}
			request.addProperty("OrderStatus", 5);
			return ok(new JsonObject());
		} else if (!markRead) {
			marks = deleted;
		}
		if (!marks.containsKey(owner)) {
			marks.put(owner, new HashSet<String>());
		}
		marks.get(owner).add(id);
		return ok(new JsonObject());
	}

	// ====< Content >===================================================

	private Reply catalogue(String id) {
		if (!catalogues.containsKey(id)) {
			return error(404, "No such catalogue");
		}
		JsonObject document = new JsonObject();
		document.add("Catalogue", catalogues.get(id));
		return ok(document);
	}

	/**
	 * Fills in what the data files leave out: the catalogue's URI and its groups', products'
	 * catalogues/<id>/groups/<group>/<product> unless set, and 0 for an option's missing MinValue, MaxValue
	 * and StepperValue (the app parses all three).
	 */
	private static void complete(String id, JsonObject catalogue) {
		catalogue.addProperty("URI", "catalogues/" + id);
		completeOptions(catalogue);
		for (JsonElement group : array(catalogue, "Groups")) {
			String uri = "catalogues/" + id + "/groups/" + string(group.getAsJsonObject(), "Id");
			group.getAsJsonObject().addProperty("URI", uri);
			for (JsonElement product : array(group.getAsJsonObject(), "Products")) {
				if (!product.getAsJsonObject().has("URI")) {
					product.getAsJsonObject().addProperty("URI", uri + "/" + string(product.getAsJsonObject(), "Id"));
				}
				completeOptions(product.getAsJsonObject());
			}
		}
	}

	private static void completeOptions(JsonObject owner) {
		for (JsonElement option : array(owner, "Options")) {
			for (String key : new String[] {"MinValue", "MaxValue", "StepperValue"}) {
				if (!option.getAsJsonObject().has(key)) {
					option.getAsJsonObject().addProperty(key, 0);
				}
			}
		}
	}

	private static JsonObject product(JsonObject catalogue, String id) {
		for (JsonElement group : array(catalogue, "Groups")) {
			JsonObject product = byId(array(group.getAsJsonObject(), "Products"), id);
			if (product != null) {
				return product;
			}
		}
		return null;
	}

	/** Five days from today in the hotel's time zone, dated at noon there; Fahrenheit worked out from Celsius. */
	private JsonObject forecasts() {
		JsonObject result = forecasts.deepCopy();
		LocalDate day = LocalDate.now(zone);
		for (JsonElement element : result.getAsJsonArray("Forecasts")) {
			JsonObject forecast = element.getAsJsonObject();
			forecast.addProperty("ForecastDate", MILLIS.format(day.atTime(12, 0).atZone(zone)));
			forecast.addProperty("MaxTempratureInF", Math.round(number(forecast, "MaxTempratureInC") * 9 / 5.0 + 32));
			forecast.addProperty("MinTempratureInF", Math.round(number(forecast, "MinTempratureInC") * 9 / 5.0 + 32));
			day = day.plusDays(1);
		}
		return result;
	}

	/** Catalogues, groups and products whose name or descriptions in the language contain the keyword. */
	private JsonObject search(Map<String, String> query) {
		String keyword = query.containsKey("keyword") ? query.get("keyword").trim().toLowerCase(Locale.ROOT) : "";
		String language = languageIds.contains(query.get("languageid")) ? query.get("languageid") : languageIds.get(0);
		JsonArray results = new JsonArray();
		for (Map.Entry<String, JsonObject> entry : catalogues.entrySet()) {
			if (keyword.isEmpty()) {
				break;
			}
			JsonObject catalogue = entry.getValue();
			String target = "catalogues/" + entry.getKey();
			String name = text(catalogue, language, "Name");
			addIfFound(results, catalogue, keyword, language, target, name);
			for (JsonElement group : array(catalogue, "Groups")) {
				String groupTarget = target + "/" + string(group.getAsJsonObject(), "Id");
				String groupName = name + " > " + text(group.getAsJsonObject(), language, "Name");
				addIfFound(results, group.getAsJsonObject(), keyword, language, groupTarget, groupName);
				for (JsonElement product : array(group.getAsJsonObject(), "Products")) {
					JsonObject p = product.getAsJsonObject();
					addIfFound(results, p, keyword, language, groupTarget + "/" + string(p, "Id"), groupName + " > " + text(p, language, "Name"));
				}
			}
		}
		JsonObject result = new JsonObject();
		result.add("SearchResults", results);
		return result;
	}

	private static void addIfFound(JsonArray results, JsonObject content, String keyword, String language, String target, String name) {
		for (String field : new String[] {"Name", "ShortDescription", "LongDescription"}) {
			if (text(content, language, field).toLowerCase(Locale.ROOT).contains(keyword)) {
				JsonObject result = new JsonObject();
				for (String key : new String[] {"Id", "Contents", "Images"}) {
					if (content.has(key)) {
						result.add(key, content.get(key));
					}
				}
				result.addProperty("TargetURI", target);
				result.addProperty("NavigationActionType", 1);
				result.addProperty("Name", name);
				String image = "";
				for (JsonElement element : array(content, "Images")) {
					image = number(element.getAsJsonObject(), "Type") == 1 ? string(element.getAsJsonObject(), "ImageURL") : image;
				}
				result.addProperty("ImageURL", image);
				results.add(result);
				return;
			}
		}
	}

	// ====< Helpers >===================================================

	private String text(String name) throws IOException {
		return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8)
				.replace("{{BASE_ENC}}", URLEncoder.encode(base, StandardCharsets.UTF_8)).replace("{{BASE}}", base);
	}

	private JsonObject json(String name) throws IOException {
		return new JsonParser().parse(text(name)).getAsJsonObject();
	}

	private List<String> names(String folder) throws IOException {
		List<String> names = new ArrayList<String>();
		try (Stream<Path> files = Files.list(dir.resolve(folder))) {
			files.forEach(file -> names.add(file.getFileName().toString()));
		}
		return names;
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static JsonObject object(String body) {
		JsonElement element = new JsonParser().parse(body);
		if (!element.isJsonObject()) {
			throw new BadRequest("A JSON object is expected");
		}
		return element.getAsJsonObject();
	}

	private static JsonArray array(JsonObject object, String key) {
		return object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray();
	}

	private static String string(JsonObject object, String key) {
		return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
	}

	private static int number(JsonObject object, String key) {
		return object.has(key) ? object.get(key).getAsInt() : 0;
	}

	private static JsonObject byId(JsonArray array, String id) {
		for (JsonElement element : array) {
			if (string(element.getAsJsonObject(), "Id").equals(id)) {
				return element.getAsJsonObject();
			}
		}
		return null;
	}

	/** The field of the Contents entry in that language, or "". */
	private static String text(JsonObject content, String languageId, String field) {
		JsonObject entry = null;
		for (JsonElement element : array(content, "Contents")) {
			entry = string(element.getAsJsonObject(), "LanguageId").equals(languageId) ? element.getAsJsonObject() : entry;
		}
		return entry == null ? "" : string(entry, field);
	}

	private static Reply ok(JsonElement body) {
		return new Reply(200, JSON, body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Reply error(int code, String message) {
		JsonObject body = new JsonObject();
		body.addProperty("Message", message);
		return new Reply(code, JSON, body.toString().getBytes(StandardCharsets.UTF_8));
	}
}
