/* Part of the replacement backend (see BackendServer): the tracker's accounts: terms, avatar, settings, achievements, partner apps. */
package server;

import static server.BackendServer.json;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps per account (data/account/profiles.json, keyed by the lower-case login): the ski days that the season
 * summaries are computed from, the avatar, the version of the terms last accepted and the redeemed vouchers.
 * Achievements are earned from the account's all-time totals; an achievement with a voucher gives that voucher.
 * A season runs from 1 August to 31 July and is titled e.g. "2024/25"; an account's summaries start at the season
 * of its newest ski day (today's season when it has none) and go back two more seasons.
 */
class Accounts {

	private static BackendServer server;
	private static JSONObject data;
	/** login -> profile: avatar, accepted_terms, skidays; an account that has none (signed up here) gets an empty one */
	private static final Map<String, JSONObject> profiles = new ConcurrentHashMap<String, JSONObject>();
	/** login -> uploaded avatar (PNG or JPEG bytes) */
	private static final Map<String, byte[]> avatars = new ConcurrentHashMap<String, byte[]>();
	/** what the app asked the backend to send by email: password resets ("reset <login>") and recommendations ("<login> -> <email>") */
	static final List<String> mails = new ArrayList<String>();

	static void register(BackendServer backendServer) throws Exception {
		server = backendServer;
		data = new JSONObject(server.read("account/profiles.json"));
		profiles.clear();
		avatars.clear();
		mails.clear();
		JSONObject seed = data.getJSONObject("profiles");
		for (java.util.Iterator<String> logins = seed.keys(); logins.hasNext();) {
			String login = logins.next();
			profiles.put(login, seed.getJSONObject(login));
		}

		server.endpoints.put("check_agb", (exchange, login, query, body) -> {
			if (signedOut(exchange, login)) {
				return;
			}
			if (profile(login).optInt("accepted_terms", data.getInt("terms_version")) < data.getInt("terms_version")) {
				json(exchange, new JSONObject().put("error", "The terms and conditions have changed"));
			} else {
				json(exchange, new JSONObject());
			}
		});
		server.endpoints.put("show_agb", (exchange, login, query, body) -> BackendServer.send(exchange, 200, "text/html",
				"<html><body><h1>Terms and conditions, version " + data.getInt("terms_version") + "</h1>" + server.read("account/terms.html") + "</body></html>"));
		server.endpoints.put("accept_agb", (exchange, login, query, body) -> {
			if (!signedOut(exchange, login)) {
				profile(login).put("accepted_terms", data.getInt("terms_version"));
				json(exchange, new JSONObject().put("status", "Terms and conditions accepted"));
			}
		});
		server.endpoints.put("forgot_password", (exchange, login, query, body) -> {
			JSONObject account = server.accountFor(query.get("login"));
			if (account == null) {
				json(exchange, new JSONObject().put("error", "There is no account with this user name or email address"));
			} else {
				synchronized (mails) {
					mails.add("reset " + account.getString("login"));
				}
				json(exchange, new JSONObject());
			}
		});
		server.endpoints.put("delete_account", (exchange, login, query, body) -> {
			if (signedOut(exchange, login)) {
				return;
			}
			server.accounts.remove(login);
			profiles.remove(login);
			avatars.remove(login);
			server.sessions.values().removeIf(login::equals);
			json(exchange, new JSONObject().put("status", "Your account has been deleted"));
		});
		server.endpoints.put("recommend_app", (exchange, login, query, body) -> {
			if (signedOut(exchange, login)) {
				return;
			}
			String email = query.get("email");
			if (server.accountFor(email) != null) {
				json(exchange, new JSONObject().put("error", email + " already uses the ski tracker"));
			} else {
				synchronized (mails) {
					mails.add(login + " -> " + email);
				}
				json(exchange, new JSONObject());
			}
		});
		server.endpoints.put("overview", (exchange, login, query, body) -> {
			if (signedOut(exchange, login)) {
				return;
			}
			JSONObject answer = user(login);
			JSONObject season = seasons(login).getJSONObject(0);
			answer.put("season", season.getString("title"));
			answer.put("total", new JSONObject().put("skidays", season.getInt("skidays")).put("altitude_down", season.getInt("altitude_down"))
					.put("distance_down", season.getDouble("distance_down")).put("lifts", season.getInt("lifts")).put("resorts", season.getInt("resorts")));
			answer.put("version_information", data.getJSONObject("version_information"));
			json(exchange, answer);
		});
		server.endpoints.put("overview_v2", (exchange, login, query, body) -> {
			if (!signedOut(exchange, login)) {
				json(exchange, user(login).put("seasons", seasons(login)));
			}
		});
		server.endpoints.put("avatar", (exchange, login, query, body) -> {
			if (!signedOut(exchange, login)) {
				json(exchange, new JSONObject().put("retina_image_url", avatarUrl(login)));
			}
		});
		server.endpoints.put("update_avatar", (exchange, login, query, body) -> {
			if (signedOut(exchange, login)) {
				return;
			}
			byte[] image = BackendServer.partBytes(exchange, body).get("buddy[avatar]");
			if (image == null || !isImage(image)) {
				json(exchange, new JSONObject().put("error", "The picture could not be read"));
			} else {
				avatars.put(login, image);
				profile(login).put("avatar_version", profile(login).optInt("avatar_version") + 1);
				json(exchange, new JSONObject());
			}
		});
		server.feeds.put("/avatar_image", (exchange, login, query, body) -> {
			String user = query.get("user") == null ? "" : query.get("user").toLowerCase();
			byte[] image = avatars.get(user);
			if (image == null) {
				BackendServer.send(exchange, 404, "text/plain", "Not found");
			} else {
				BackendServer.send(exchange, 200, image[0] == (byte) 0x89 ? "image/png" : "image/jpeg", image);
			}
		});
		for (java.util.Iterator<String> ids = data.getJSONObject("vouchers").keys(); ids.hasNext();) {
			String id = ids.next();
			server.endpoints.put("voucher/" + id, (exchange, login, query, body) -> voucher(exchange, login, id));
		}
		server.endpoints.put("achievements", (exchange, login, query, body) -> {
			if (!signedOut(exchange, login)) {
				json(exchange, achievements(login, query.get("invalidated_ids")));
			}
		});
		// the partner apps are shown signed out too (BaseActivity lets Apps open without a login)
		server.endpoints.put("apps", (exchange, login, query, body) -> BackendServer.send(exchange, 200, "application/json", data.getJSONArray("apps").toString()));
		server.feeds.put("/edit", (exchange, login, query, body) -> edit(exchange, login, body));
		server.feeds.put("/rankings", (exchange, login, query, body) -> rankings(exchange, login));
		// url_web_platform, which More opens in the browser
		server.feeds.put("/", (exchange, login, query, body) -> BackendServer.send(exchange, 200, "text/html",
				"<html><body><h1>Iseefeld ski tracker</h1><p><a href='/rankings'>Rankings</a> | <a href='/faq'>FAQ and help</a> | <a href='/partners'>Partners</a> | <a href='/imprint'>Imprint</a></p></body></html>"));
		for (String page : new String[] {"faq", "partners", "imprint"}) {
			server.feeds.put("/" + page, (exchange, login, query, body) -> BackendServer.send(exchange, 200, "text/html", server.read("account/" + page + ".html")));
		}
	}

	/** voucher/<id>: a voucher that the account has earned, with the buddy info naming its holder. */
	private static void voucher(HttpExchange exchange, String login, String id) throws Exception {
		if (signedOut(exchange, login)) {
			return;
		}
		if (!earnedVouchers(login).contains(id)) {
			BackendServer.send(exchange, 404, "application/json", new JSONObject().put("error", "No such voucher").toString());
			return;
		}
		JSONObject voucher = new JSONObject(data.getJSONObject("vouchers").getJSONObject(id).toString());
		if (voucher.has("buddy_info")) {
			JSONObject buddyInfo = voucher.getJSONObject("buddy_info");
			buddyInfo.put("text", String.format(buddyInfo.getString("text"), server.accounts.get(login).getString("username")));
		}
		json(exchange, voucher);
	}

	/**
	 * The earned achievements in the catalogue's order. invalidatedIds (comma separated) are vouchers redeemed on
	 * the device: those that the account holds are marked redeemed and echoed back as invalidated_ids.
	 */
	private static JSONObject achievements(String login, String invalidatedIds) throws JSONException {
		JSONObject profile = profile(login);
		JSONArray redeemed = profile.optJSONArray("redeemed_vouchers");
		if (redeemed == null) {
			redeemed = new JSONArray();
			profile.put("redeemed_vouchers", redeemed);
		}
		Set<String> earned = earnedVouchers(login);
		JSONObject answer = new JSONObject();
		if (invalidatedIds != null && invalidatedIds.length() > 0) {
			JSONArray confirmed = new JSONArray();
			for (String id : invalidatedIds.split(",")) {
				if (earned.contains(id.trim())) {
					confirmed.put(Integer.parseInt(id.trim()));
					if (!contains(redeemed, id.trim())) {
						redeemed.put(id.trim());
					}
				}
			}
			answer.put("invalidated_ids", confirmed);
		}
		JSONObject totals = totals(skidays(login));
		JSONArray items = new JSONArray();
		JSONArray catalogue = data.getJSONArray("achievements");
		for (int i = 0; i < catalogue.length(); i++) {
			JSONObject achievement = catalogue.getJSONObject(i);
			if (reached(achievement, totals)) {
				JSONObject item = new JSONObject().put("title", achievement.getString("title")).put("subtitle", achievement.getString("subtitle")).put("icon", achievement.getString("icon"));
				if (achievement.has("voucher")) {
					String id = String.valueOf(achievement.getInt("voucher"));
					item.put("id", achievement.getInt("voucher")).put("valid", !contains(redeemed, id));
				}
				items.put(item);
			}
		}
		return answer.put("items", items);
	}

	private static boolean contains(JSONArray array, String value) {
		for (int i = 0; i < array.length(); i++) {
			if (value.equals(array.optString(i))) {
				return true;
			}
		}
		return false;
	}

	private static Set<String> earnedVouchers(String login) throws JSONException {
		JSONObject totals = totals(skidays(login));
		Set<String> earned = new HashSet<String>();
		JSONArray catalogue = data.getJSONArray("achievements");
		for (int i = 0; i < catalogue.length(); i++) {
			if (catalogue.getJSONObject(i).has("voucher") && reached(catalogue.getJSONObject(i), totals)) {
				earned.add(String.valueOf(catalogue.getJSONObject(i).getInt("voucher")));
			}
		}
		return earned;
	}

	/** An achievement is reached when every threshold it names (skidays, altitude_down, distance_down) is. */
	private static boolean reached(JSONObject achievement, JSONObject totals) throws JSONException {
		for (String key : new String[] {"skidays", "altitude_down", "distance_down"}) {
			if (achievement.has(key) && totals.getDouble(key) < achievement.getDouble(key)) {
				return false;
			}
		}
		return true;
	}

	/** username, avatar_url and the newest ski day, as the overviews start. */
	private static JSONObject user(String login) throws JSONException {
		JSONObject answer = new JSONObject().put("username", server.accounts.get(login).getString("username"));
		if (avatarUrl(login) != null) {
			answer.put("avatar_url", avatarUrl(login));
		}
		List<JSONObject> days = skidays(login);
		if (!days.isEmpty()) {
			JSONObject last = days.get(0);
			answer.put("last_skiday", new JSONObject().put("date", last.getString("date")).put("resort_name", last.getString("resort_name"))
					.put("altitude_down", last.getInt("altitude_down")).put("distance_down", last.getDouble("distance_down")).put("lifts", last.getInt("lifts"))
					.put("speed_max", last.getDouble("speed_max")).put("speed_max_restricted", last.optBoolean("speed_max_restricted")));
		}
		return answer;
	}

	/** The season of the newest ski day (or of today) and the two before it, newest first. */
	private static JSONArray seasons(String login) throws JSONException {
		List<JSONObject> days = skidays(login);
		int first = days.isEmpty() ? seasonStart(java.time.LocalDate.now().toString()) : seasonStart(days.get(0).getString("date"));
		JSONArray seasons = new JSONArray();
		for (int year = first; year > first - 3; year--) {
			List<JSONObject> inSeason = new ArrayList<JSONObject>();
			for (JSONObject day : days) {
				if (seasonStart(day.getString("date")) == year) {
					inSeason.add(day);
				}
			}
			JSONObject totals = totals(inSeason);
			JSONObject fastest = null;
			for (JSONObject day : inSeason) {
				if (fastest == null || day.getDouble("speed_max") > fastest.getDouble("speed_max")) {
					fastest = day;
				}
			}
			seasons.put(totals.put("title", year + "/" + String.format("%02d", (year + 1) % 100))
					.put("max_speed", fastest == null ? 0.0 : fastest.getDouble("speed_max"))
					.put("speed_max_restricted", fastest != null && fastest.optBoolean("speed_max_restricted")));
		}
		return seasons;
	}

	/** The year in which the season of a yyyy-MM-dd date starts (seasons start on 1 August). */
	private static int seasonStart(String date) {
		int year = Integer.parseInt(date.substring(0, 4));
		return Integer.parseInt(date.substring(5, 7)) >= 8 ? year : year - 1;
	}

	/** skidays, altitude_down, distance_down (km, two decimals), lifts and resorts (distinct names) of some ski days. */
	private static JSONObject totals(List<JSONObject> days) throws JSONException {
		int altitudeDown = 0, lifts = 0;
		double distanceDown = 0;
		Set<String> resorts = new HashSet<String>();
		for (JSONObject day : days) {
			altitudeDown += day.getInt("altitude_down");
			distanceDown += day.getDouble("distance_down");
			lifts += day.getInt("lifts");
			resorts.add(day.getString("resort_name"));
		}
		return new JSONObject().put("skidays", days.size()).put("altitude_down", altitudeDown).put("distance_down", Math.round(distanceDown * 100) / 100.0)
				.put("lifts", lifts).put("resorts", resorts.size());
	}

	/** The account's ski days, newest first. */
	private static List<JSONObject> skidays(String login) throws JSONException {
		List<JSONObject> days = new ArrayList<JSONObject>();
		JSONArray stored = profile(login).optJSONArray("skidays");
		for (int i = 0; stored != null && i < stored.length(); i++) {
			days.add(stored.getJSONObject(i));
		}
		days.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
		return days;
	}

	/** An uploaded avatar is served by /avatar_image (its version in the url), the seeded one as a file of the data folder. */
	private static String avatarUrl(String login) throws JSONException {
		if (avatars.containsKey(login)) {
			return "/avatar_image?user=" + login + "&v=" + profile(login).optInt("avatar_version");
		}
		return profile(login).has("avatar") ? "/" + profile(login).getString("avatar") : null;
	}

	/** An account made on the sign-up page has accepted the terms shown before it, so it starts at the current version. */
	private static JSONObject profile(String login) throws JSONException {
		if (!profiles.containsKey(login)) {
			profiles.put(login, new JSONObject().put("accepted_terms", data.getInt("terms_version")));
		}
		return profiles.get(login);
	}

	private static boolean isImage(byte[] image) {
		return image.length > 4 && ((image[0] == (byte) 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G') || (image[0] == (byte) 0xFF && image[1] == (byte) 0xD8));
	}

	/** The profile page: the signed-in user's name and email, changed by its form. */
	private static void edit(HttpExchange exchange, String login, byte[] body) throws Exception {
		if (login == null) {
			BackendServer.send(exchange, 401, "text/html", "<html><body><p>Please sign in to edit your profile.</p></body></html>");
			return;
		}
		JSONObject account = server.accounts.get(login);
		String saved = "";
		if (exchange.getRequestMethod().equalsIgnoreCase("POST")) {
			Map<String, String> form = BackendServer.parseQuery(new String(body, StandardCharsets.UTF_8));
			if (form.get("username") != null && form.get("username").trim().length() > 0) {
				account.put("username", form.get("username").trim());
			}
			if (form.get("email") != null && form.get("email").contains("@")) {
				account.put("email", form.get("email").trim());
			}
			saved = "<p>Your profile has been saved.</p>";
		}
		BackendServer.send(exchange, 200, "text/html", "<html><body><h1>Your profile</h1>" + saved + "<form method='post' action='/edit'>"
				+ "<input name='username' value='" + escape(account.getString("username")) + "'/><input name='email' value='" + escape(account.optString("email")) + "'/>"
				+ "<input type='submit' value='Save'/></form></body></html>");
	}

	/** Rankings of the newest season of all accounts by metres downhill, the signed-in user marked. */
	private static void rankings(HttpExchange exchange, String login) throws Exception {
		int newest = Integer.MIN_VALUE;
		for (String user : server.accounts.keySet()) {
			List<JSONObject> days = skidays(user);
			if (!days.isEmpty()) {
				newest = Math.max(newest, seasonStart(days.get(0).getString("date")));
			}
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		for (String user : server.accounts.keySet()) {
			List<JSONObject> inSeason = new ArrayList<JSONObject>();
			for (JSONObject day : skidays(user)) {
				if (seasonStart(day.getString("date")) == newest) {
					inSeason.add(day);
				}
			}
			if (!inSeason.isEmpty()) {
				rows.add(new Object[] {user, totals(inSeason).getInt("altitude_down")});
			}
		}
		rows.sort((a, b) -> Integer.compare((Integer) b[1], (Integer) a[1]));
		StringBuilder html = new StringBuilder("<html><body><h1>Rankings " + (rows.isEmpty() ? "" : newest + "/" + String.format("%02d", (newest + 1) % 100)) + "</h1><ol>");
		for (Object[] row : rows) {
			String name = escape(server.accounts.get((String) row[0]).getString("username"));
			html.append("<li>").append(row[0].equals(login) ? "<b>" + name + " (you)</b>" : name).append(": ").append(row[1]).append(" m</li>");
		}
		BackendServer.send(exchange, 200, "text/html", html.append("</ol></body></html>").toString());
	}

	private static boolean signedOut(HttpExchange exchange, String login) throws Exception {
		if (login == null || !server.accounts.containsKey(login)) {
			BackendServer.send(exchange, 401, "application/json", "{\"error\":\"Not signed in\"}");
			return true;
		}
		return false;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;");
	}
}
