/*
 * Replacement backend (not the app's own, which can't be had): a small HTTP server on the JDK's
 * com.sun.net.httpserver that answers what the app asks of its backend, on localhost at the port that the
 * app's setting names (the url_base_no_versioning string in src/main/res/values/strings.xml).
 * It keeps accounts and sessions in memory (seeded from data/accounts.json), serves the content feeds and
 * images kept as files in data/ (with @BASE@ replaced by its own address) and computes the tracker's answers.
 * Start it alone with: mvn -q compile exec:java -Dexec.mainClass=server.BackendServer -Dexec.classpathScope=compile
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

	public static final String API = "/api/v1";

	private final HttpServer httpServer;
	private final File dataDir;
	private final String base;
	/** login (lower case) -> account: login, email, password, username */
	final Map<String, JSONObject> accounts = new ConcurrentHashMap<String, JSONObject>();
	/** session cookie value -> login */
	final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** what the app sent: device tokens, statistics bodies, pings */
	public final List<String> deviceTokens = new ArrayList<String>();
	public final List<String> statistics = new ArrayList<String>();
	public final List<String> requests = new ArrayList<String>();
	/** pm_token -> the personal messages still queued for that device (data/personal_messages.json gives a new device its queue) */
	final Map<String, List<String>> personalMessages = new ConcurrentHashMap<String, List<String>>();
	/** url_base endpoint name (the path after /api/v1/) -> its handler; the areas' classes register theirs */
	final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	/** a path outside /api/v1 whose answer is computed (e.g. a search) -> its handler */
	final Map<String, Endpoint> feeds = new HashMap<String, Endpoint>();

	/** Answers one request; login is the signed-in user of its session cookie, or null. */
	interface Endpoint {
		void handle(HttpExchange exchange, String login, Map<String, String> query, byte[] body) throws Exception;
	}

	public BackendServer(int port, File dataDir) throws Exception {
		this.dataDir = dataDir;
		this.base = "http://localhost:" + port;
		httpServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		httpServer.createContext("/", this::handle);
		JSONArray seed = new JSONObject(read("accounts.json")).getJSONArray("accounts");
		for (int i = 0; i < seed.length(); i++) {
			JSONObject account = seed.getJSONObject(i);
			accounts.put(account.getString("login").toLowerCase(), account);
		}
		Accounts.register(this);
		Tracks.register(this);
		Social.register(this);
		Content.register(this);
	}

	/** The port that the app's setting names. */
	public static int portFromSettings() throws IOException {
		String strings = new String(Files.readAllBytes(new File("src/main/res/values/strings.xml").toPath()), StandardCharsets.UTF_8);
		Matcher matcher = Pattern.compile("name=\"url_base_no_versioning\">http://localhost:(\\d+)<").matcher(strings);
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : 8377;
	}

	public static BackendServer start() throws Exception {
		BackendServer backendServer = new BackendServer(portFromSettings(), new File(System.getProperty("backend.data", "stubs/server/data")));
		backendServer.httpServer.start();
		return backendServer;
	}

	public void stop() {
		httpServer.stop(0);
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Backend listening on localhost:" + portFromSettings());
	}

	String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8).replace("@BASE@", base);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			synchronized (requests) {
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			}
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			byte[] body = readAll(exchange.getRequestBody());
			if (path.startsWith(API + "/")) {
				api(exchange, path.substring(API.length() + 1), query, body);
			} else if (path.equals("/statistics")) {
				synchronized (statistics) {
					statistics.add(new String(body, StandardCharsets.UTF_8));
				}
				send(exchange, 200, "text/plain", "OK");
			} else if (path.equals("/sign_up")) {
				signUp(exchange, body);
			} else if (feeds.containsKey(path)) {
				feeds.get(path).handle(exchange, user(exchange), query, body);
			} else {
				file(exchange, path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	/** Feeds (text, with @BASE@ replaced) and images from the data folder. */
	private void file(HttpExchange exchange, String path) throws IOException {
		File file = new File(dataDir, path).getCanonicalFile();
		if (!file.getPath().startsWith(dataDir.getCanonicalPath()) || !file.isFile()) {
			send(exchange, 404, "text/plain", "Not found");
			return;
		}
		String name = file.getName();
		if (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".pdf")) {
			send(exchange, 200, name.endsWith(".pdf") ? "application/pdf" : "image/" + (name.endsWith(".png") ? "png" : "jpeg"), Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 200, name.endsWith(".json") ? "application/json" : name.endsWith(".html") ? "text/html" : "text/xml", read(path.substring(1)));
		}
	}

	/** The tracker's endpoints under url_base. */
	private void api(HttpExchange exchange, String name, Map<String, String> query, byte[] body) throws Exception {
		if (name.equals("login")) {
			Map<String, String> form = parseMultipart(exchange, body);
			JSONObject account = accountFor(form.get("buddy[login]"));
			if (account == null || !account.getString("password").equals(form.get("buddy[password]"))) {
				send(exchange, 401, "application/json", "{\"error\":\"Wrong user name or password\"}");
				return;
			}
			String session = UUID.randomUUID().toString();
			sessions.put(session, account.getString("login").toLowerCase());
			exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
			send(exchange, 200, "application/json", new JSONObject().put("username", account.getString("username")).toString());
		} else if (name.equals("register_device_token")) {
			synchronized (deviceTokens) {
				deviceTokens.add(query.get("token"));
			}
			send(exchange, 200, "application/json", "{}");
		} else if (name.equals("appstart_ping")) {
			// every app start pings, signed in or not
			send(exchange, 200, "application/json", "{}");
		} else if (name.equals("personal_message.json")) {
			personalMessage(exchange, query.get("pm_token"));
		} else if (endpoints.containsKey(name)) {
			endpoints.get(name).handle(exchange, user(exchange), query, body);
		} else {
			String login = user(exchange);
			if (login == null) {
				send(exchange, 401, "application/json", "{\"error\":\"Not signed in\"}");
			} else if (name.equals("ping") || name.equals("check")) {
				send(exchange, 200, "application/json", "{}");
			} else {
				send(exchange, 404, "application/json", "{\"error\":\"Unknown request\"}");
			}
		}
	}

	/**
	 * The next personal message for the device of this pm_token, one per request: {pm_token, text}, or
	 * {pm_token} when its queue is empty. A request without a known token gets a new token and a new queue.
	 */
	private void personalMessage(HttpExchange exchange, String token) throws Exception {
		List<String> queue = token == null ? null : personalMessages.get(token);
		if (queue == null) {
			token = UUID.randomUUID().toString();
			queue = new ArrayList<String>();
			JSONArray messages = new JSONObject(read("personal_messages.json")).getJSONArray("queue");
			for (int i = 0; i < messages.length(); i++) {
				queue.add(messages.getString(i));
			}
			personalMessages.put(token, queue);
		}
		JSONObject answer = new JSONObject().put("pm_token", token);
		synchronized (queue) {
			if (!queue.isEmpty()) {
				answer.put("text", queue.remove(0));
			}
		}
		send(exchange, 200, "application/json", answer.toString());
	}

	/** The sign-up page: its form creates an account. */
	private void signUp(HttpExchange exchange, byte[] body) throws Exception {
		if (exchange.getRequestMethod().equalsIgnoreCase("POST")) {
			Map<String, String> form = parseQuery(new String(body, StandardCharsets.UTF_8));
			String login = form.get("username");
			if (login == null || login.length() == 0 || form.get("password") == null || form.get("password").length() == 0 || accountFor(login) != null || accountFor(form.get("email")) != null) {
				send(exchange, 200, "text/html", "<html><body><p>This user name can't be taken.</p></body></html>");
				return;
			}
			accounts.put(login.toLowerCase(), new JSONObject().put("login", login).put("username", login).put("email", form.get("email")).put("password", form.get("password")));
			send(exchange, 200, "text/html", "<html><body><p>Your account " + login + " has been created. Sign in with it in the app.</p></body></html>");
		} else {
			send(exchange, 200, "text/html", "<html><body><form method='post' action='/sign_up'>"
					+ "<input name='username' placeholder='User name'/><input name='email' placeholder='Email'/>"
					+ "<input name='password' type='password' placeholder='Password'/><input type='submit' value='Sign up'/></form></body></html>");
		}
	}

	/** The account with this user name or email. */
	JSONObject accountFor(String login) {
		if (login == null) {
			return null;
		}
		JSONObject account = accounts.get(login.toLowerCase());
		if (account == null) {
			for (JSONObject candidate : accounts.values()) {
				if (login.equalsIgnoreCase(candidate.optString("email"))) {
					return candidate;
				}
			}
		}
		return account;
	}

	/** The signed-in login of this request's session cookie, or null. */
	String user(HttpExchange exchange) {
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String cookie : header.split(";")) {
					String[] pair = cookie.trim().split("=", 2);
					if (pair.length == 2 && pair[0].equals("session") && sessions.containsKey(pair[1])) {
						return sessions.get(pair[1]);
					}
				}
			}
		}
		return null;
	}

	static Map<String, String> parseQuery(String query) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] keyValue = pair.split("=", 2);
				if (keyValue[0].length() > 0) {
					map.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
				}
			}
		}
		return map;
	}

	/** The text parts of a multipart/form-data body (files as their raw text; see partBytes for bytes). */
	static Map<String, String> parseMultipart(HttpExchange exchange, byte[] body) {
		Map<String, String> map = new HashMap<String, String>();
		for (Map.Entry<String, byte[]> part : partBytes(exchange, body).entrySet()) {
			map.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
		}
		return map;
	}

	static Map<String, byte[]> partBytes(HttpExchange exchange, byte[] body) {
		Map<String, byte[]> map = new LinkedHashMap<String, byte[]>();
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType == null || !contentType.contains("boundary=")) {
			return map;
		}
		byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0]).getBytes(StandardCharsets.ISO_8859_1);
		int position = indexOf(body, boundary, 0);
		while (position >= 0) {
			int start = position + boundary.length + 2;
			int next = indexOf(body, boundary, start);
			if (next < 0) {
				break;
			}
			String part = new String(body, start, Math.max(0, next - start), StandardCharsets.ISO_8859_1);
			int headerEnd = part.indexOf("\r\n\r\n");
			Matcher matcher = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, Math.max(0, headerEnd)));
			if (headerEnd >= 0 && matcher.find()) {
				int from = start + headerEnd + 4, to = next - 2;
				byte[] value = new byte[Math.max(0, to - from)];
				System.arraycopy(body, from, value, 0, value.length);
				String key = matcher.group(1);
				for (int i = 2; map.containsKey(key); i++) {
					key = matcher.group(1) + "#" + i;
				}
				map.put(key, value);
			}
			position = next;
		}
		return map;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream inputStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = inputStream.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Answers 401 and gives false when the request came without a session. */
	static boolean signedIn(HttpExchange exchange, String login) throws IOException {
		if (login == null) {
			send(exchange, 401, "application/json", "{\"error\":\"Not signed in\"}");
			return false;
		}
		return true;
	}

	static void json(HttpExchange exchange, Object json) throws IOException {
		send(exchange, 200, "application/json", json.toString());
	}

	static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		send(exchange, status, contentType + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			OutputStream outputStream = exchange.getResponseBody();
			outputStream.write(data);
			outputStream.close();
		}
	}
}
