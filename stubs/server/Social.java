/* Part of the replacement backend (see BackendServer): friends, check-ins, beacons and messages. */
package server;

import static server.BackendServer.json;
import static server.BackendServer.signedIn;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps (seeded from data/social/social.json) the tracker members' social profiles (id, names, picture, last
 * location), the friendships and open friend requests between accounts, the check-in places, the check-ins and
 * their photos, and the beacons with their messages. The seed's "members" are accounts of the friends of anna and
 * ben; they are added to the server's accounts. Endpoints that take a value at the end of their path
 * (quit_friendship/<id>, confirm_friendrequest/<token>, decline_friendrequest/<token>) and the uploaded photos
 * (/check_in_images/<n>.jpg) are registered one by one as the ids, tokens and photos come into being.
 */
class Social {

	private final BackendServer server;
	private final JSONObject data;
	/** login -> profile: id, firstname, lastname, image_url?, location?{latitude, longitude}, last_location_update? */
	private final Map<String, JSONObject> profiles = new ConcurrentHashMap<String, JSONObject>();
	/** friendships as "loginA|loginB", the two logins in alphabetical order */
	private final Set<String> friendships = new LinkedHashSet<String>();
	/** open friend requests: from, to, token, message? */
	private final List<JSONObject> invitations = new ArrayList<JSONObject>();
	/** check-ins: login, tl_id, checked_in_at (as the app sent it), image_url? */
	private final List<JSONObject> checkins = new ArrayList<JSONObject>();
	/** uploaded check-in photos, by their path */
	private final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();

	private Social(BackendServer server) throws Exception {
		this.server = server;
		data = new JSONObject(server.read("social/social.json"));
		JSONArray members = data.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			JSONObject member = members.getJSONObject(i);
			server.accounts.putIfAbsent(member.getString("login").toLowerCase(), member);
		}
		JSONObject seed = data.getJSONObject("profiles");
		for (Iterator<String> logins = seed.keys(); logins.hasNext();) {
			String login = logins.next();
			addProfile(login, seed.getJSONObject(login));
		}
		JSONArray pairs = data.getJSONArray("friendships");
		for (int i = 0; i < pairs.length(); i++) {
			friendships.add(pair(pairs.getJSONArray(i).getString(0), pairs.getJSONArray(i).getString(1)));
		}
		JSONArray seededInvitations = data.getJSONArray("invitations");
		for (int i = 0; i < seededInvitations.length(); i++) {
			addInvitation(seededInvitations.getJSONObject(i));
		}
		JSONArray seededCheckins = data.getJSONArray("checkins");
		for (int i = 0; i < seededCheckins.length(); i++) {
			checkins.add(seededCheckins.getJSONObject(i));
		}
	}

	static void register(BackendServer server) throws Exception {
		final Social social = new Social(server);
		server.endpoints.put("friends_list", (exchange, login, query, body) -> {
			if (signedIn(exchange, login)) {
				social.friendsList(exchange, login);
			}
		});
		server.endpoints.put("friendship_invitations", (exchange, login, query, body) -> {
			if (signedIn(exchange, login)) {
				social.friendshipInvitations(exchange, login);
			}
		});
		server.endpoints.put("search_for_buddies", (exchange, login, query, body) -> {
			if (signedIn(exchange, login)) {
				social.searchForBuddies(exchange, login, query.get("query"));
			}
		});
		server.endpoints.put("request_friendship", (exchange, login, query, body) -> {
			if (signedIn(exchange, login)) {
				String username = query.get("username");
				JSONObject account = server.accounts.get(username == null ? "" : username.toLowerCase());
				social.requestFriendship(exchange, login, account, query.get("message"), "There is no user with the name " + username);
			}
		});
		server.endpoints.put("request_friendship_email", (exchange, login, query, body) -> {
			if (signedIn(exchange, login)) {
				String email = query.get("email");
				JSONObject account = null;
				for (JSONObject candidate : server.accounts.values()) {
					if (email != null && email.equalsIgnoreCase(candidate.optString("email"))) {
						account = candidate;
					}
				}
				social.requestFriendship(exchange, login, account, null, "There is no user with the address " + email);
			}
		});
		server.endpoints.put("ia_locations_around_me", (exchange, login, query, body) -> social.locationsAroundMe(exchange, query));
		server.endpoints.put("check_in", (exchange, login, query, body) -> {
			if (signedIn(exchange, login)) {
				social.checkIn(exchange, login, new String(body, java.nio.charset.StandardCharsets.UTF_8));
			}
		});
		server.endpoints.put("add_check_in_images", (exchange, login, query, body) -> {
			if (signedIn(exchange, login)) {
				social.addCheckInImages(exchange, login, BackendServer.partBytes(exchange, body));
			}
		});
		server.endpoints.put("check_in_photos", (exchange, login, query, body) -> {
			if (signedIn(exchange, login)) {
				social.photos(exchange, login, -1);
			}
		});
		server.endpoints.put("check_in_gallery", (exchange, login, query, body) -> {
			if (signedIn(exchange, login)) {
				social.photos(exchange, null, Integer.parseInt(query.getOrDefault("id", "-1")));
			}
		});
		server.endpoints.put("beacon_found", (exchange, login, query, body) -> social.beaconFound(exchange, BackendServer.parseMultipart(exchange, body)));
	}

	/** Answers 401 when the request has no session; returns whether it has one. */
	private static String pair(String login1, String login2) {
		return login1.compareTo(login2) < 0 ? login1 + "|" + login2 : login2 + "|" + login1;
	}

	private void addProfile(String login, JSONObject profile) throws JSONException {
		profiles.put(login, profile);
		final String id = String.valueOf(profile.getInt("id"));
		server.endpoints.put("quit_friendship/" + id, (exchange, user, query, body) -> {
			if (signedIn(exchange, user)) {
				quitFriendship(exchange, user, Integer.parseInt(id));
			}
		});
	}

	/** The profile of an account, made (with the next free id and no location) for one that has none yet. */
	private synchronized JSONObject profile(String login) throws JSONException {
		JSONObject profile = profiles.get(login);
		if (profile == null) {
			int id = 0;
			for (JSONObject other : profiles.values()) {
				id = Math.max(id, other.getInt("id"));
			}
			profile = new JSONObject().put("id", id + 1);
			addProfile(login, profile);
		}
		return profile;
	}

	private void addInvitation(JSONObject invitation) throws JSONException {
		invitations.add(invitation);
		final String token = invitation.getString("token");
		server.endpoints.put("confirm_friendrequest/" + token, (exchange, login, query, body) -> {
			if (signedIn(exchange, login)) {
				answerInvitation(exchange, login, token, true);
			}
		});
		server.endpoints.put("decline_friendrequest/" + token, (exchange, login, query, body) -> {
			if (signedIn(exchange, login)) {
				answerInvitation(exchange, login, token, false);
			}
		});
	}

	private synchronized List<String> friendsOf(String login) {
		List<String> friends = new ArrayList<String>();
		for (String friendship : friendships) {
			String[] logins = friendship.split("\\|");
			if (logins[0].equals(login)) {
				friends.add(logins[1]);
			} else if (logins[1].equals(login)) {
				friends.add(logins[0]);
			}
		}
		return friends;
	}

	private synchronized JSONObject invitation(String from, String to) throws JSONException {
		for (JSONObject invitation : invitations) {
			if (invitation.getString("from").equals(from) && invitation.getString("to").equals(to)) {
				return invitation;
			}
		}
		return null;
	}

	private synchronized int invitationsTo(String login) throws JSONException {
		int count = 0;
		for (JSONObject invitation : invitations) {
			if (invitation.getString("to").equals(login)) {
				count++;
			}
		}
		return count;
	}

	private String username(String login) throws JSONException {
		JSONObject account = server.accounts.get(login);
		return account == null ? login : account.getString("username");
	}

	/** {friend_requests, friends:[{id, username, image_url, location, last_location_update}]} */
	private void friendsList(HttpExchange exchange, String login) throws Exception {
		JSONArray friends = new JSONArray();
		for (String friend : friendsOf(login)) {
			JSONObject profile = profile(friend);
			friends.put(new JSONObject().put("id", profile.getInt("id")).put("username", username(friend))
					.put("image_url", profile.opt("image_url")).put("location", profile.opt("location"))
					.put("last_location_update", profile.opt("last_location_update")));
		}
		json(exchange, new JSONObject().put("friend_requests", invitationsTo(login)).put("friends", friends));
	}

	private void quitFriendship(HttpExchange exchange, String login, int id) throws Exception {
		for (String friend : friendsOf(login)) {
			if (profile(friend).getInt("id") == id) {
				synchronized (this) {
					friendships.remove(pair(login, friend));
				}
				json(exchange, new JSONObject().put("status", "You are no longer friends with " + username(friend)));
				return;
			}
		}
		json(exchange, new JSONObject().put("error", "This user is not your friend"));
	}

	/**
	 * The open requests to the user, and the members near the request's position (its BF-latitude/BF-longitude,
	 * or else the user's last location) who are neither friends nor asked yet.
	 */
	private void friendshipInvitations(HttpExchange exchange, String login) throws Exception {
		JSONArray open = new JSONArray();
		Set<String> related = new TreeSet<String>(friendsOf(login));
		related.add(login);
		synchronized (this) {
			for (JSONObject invitation : invitations) {
				if (invitation.getString("to").equals(login)) {
					String from = invitation.getString("from");
					JSONObject profile = profile(from);
					open.put(new JSONObject().put("username", username(from)).put("firstname", profile.opt("firstname"))
							.put("lastname", profile.opt("lastname")).put("token", invitation.getString("token"))
							.put("image_url", profile.opt("image_url")).put("message", invitation.opt("message")));
					related.add(from);
				} else if (invitation.getString("from").equals(login)) {
					related.add(invitation.getString("to"));
				}
			}
		}
		double[] position = requestPosition(exchange);
		JSONObject own = profile(login).optJSONObject("location");
		if (position == null && own != null) {
			position = new double[] { own.getDouble("latitude"), own.getDouble("longitude") };
		}
		JSONArray aroundMe = new JSONArray();
		if (position != null) {
			for (String member : new TreeSet<String>(profiles.keySet())) {
				JSONObject location = profiles.get(member).optJSONObject("location");
				if (!related.contains(member) && server.accounts.containsKey(member) && location != null
						&& distance(position[0], position[1], location.getDouble("latitude"), location.getDouble("longitude")) <= data.getInt("around_me_distance")) {
					aroundMe.put(new JSONObject().put("username", username(member)).put("image_url", profiles.get(member).opt("image_url")));
				}
			}
		}
		json(exchange, new JSONObject().put("invitations", open).put("around_me", aroundMe));
	}

	/** Other members whose user name, first or last name contains the text, by user name, at most search_limit. */
	private void searchForBuddies(HttpExchange exchange, String login, String text) throws Exception {
		String needle = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
		JSONArray results = new JSONArray();
		boolean more = false;
		for (String member : new TreeSet<String>(server.accounts.keySet())) {
			JSONObject profile = profile(member);
			String names = (username(member) + " " + profile.optString("firstname") + " " + profile.optString("lastname")).toLowerCase(Locale.ROOT);
			if (member.equals(login) || needle.length() == 0 || !names.contains(needle)) {
				continue;
			}
			if (results.length() == data.getInt("search_limit")) {
				more = true;
				break;
			}
			results.put(new JSONObject().put("username", username(member)).put("firstname", profile.opt("firstname"))
					.put("lastname", profile.opt("lastname")).put("image_url", profile.opt("image_url")));
		}
		json(exchange, new JSONObject().put("more_results_available", more).put("results", results));
	}

	/** A friend request to the account (found by name or address; null: notFound is the error). */
	private void requestFriendship(HttpExchange exchange, String login, JSONObject account, String message, String notFound) throws Exception {
		if (account == null) {
			json(exchange, new JSONObject().put("error", notFound));
			return;
		}
		String to = account.getString("login").toLowerCase();
		String name = account.getString("username");
		String error = null;
		synchronized (this) {
			if (to.equals(login)) {
				error = "You can't send a friend request to yourself";
			} else if (friendships.contains(pair(login, to))) {
				error = "You are already friends with " + name;
			} else if (invitation(login, to) != null) {
				error = "You have already sent a friend request to " + name;
			} else if (invitation(to, login) != null) {
				error = name + " has already sent you a friend request";
			} else {
				JSONObject invitation = new JSONObject().put("from", login).put("to", to).put("token", UUID.randomUUID().toString().replace("-", ""));
				if (message != null && message.length() > 0) {
					invitation.put("message", message);
				}
				addInvitation(invitation);
			}
		}
		json(exchange, error != null ? new JSONObject().put("error", error) : new JSONObject().put("status", "Your friend request has been sent to " + name));
	}

	/** Confirms or declines the user's open request with this token. */
	private void answerInvitation(HttpExchange exchange, String login, String token, boolean confirm) throws Exception {
		JSONObject found = null;
		synchronized (this) {
			for (JSONObject invitation : invitations) {
				if (invitation.getString("token").equals(token) && invitation.getString("to").equals(login)) {
					found = invitation;
				}
			}
			if (found != null) {
				invitations.remove(found);
				if (confirm) {
					friendships.add(pair(login, found.getString("from")));
				}
			}
		}
		if (found == null) {
			json(exchange, new JSONObject().put("error", "This friend request is no longer open"));
		} else if (confirm) {
			json(exchange, new JSONObject().put("status", "You are now friends with " + username(found.getString("from"))));
		} else {
			json(exchange, new JSONObject().put("status", "You have declined the friend request from " + username(found.getString("from"))));
		}
	}

	/** The check-in places within places_distance of ?latitude=&longitude=, with the check-in settings. */
	private void locationsAroundMe(HttpExchange exchange, Map<String, String> query) throws Exception {
		double latitude, longitude;
		try {
			latitude = Double.parseDouble(query.get("latitude"));
			longitude = Double.parseDouble(query.get("longitude"));
		} catch (RuntimeException e) {
			json(exchange, new JSONObject().put("error", "latitude and longitude are needed"));
			return;
		}
		JSONArray locations = new JSONArray();
		JSONArray places = data.getJSONArray("places");
		for (int i = 0; i < places.length(); i++) {
			JSONObject location = places.getJSONObject(i).getJSONObject("location");
			if (distance(latitude, longitude, location.getDouble("latitude"), location.getDouble("longitude")) <= data.getInt("places_distance")) {
				locations.put(places.getJSONObject(i));
			}
		}
		json(exchange, new JSONObject().put("check_in_radius", data.getInt("check_in_radius")).put("refresh_distance", data.getInt("refresh_distance"))
				.put("list_item_count", data.getInt("list_item_count")).put("locations", locations));
	}

	private JSONObject place(int id) throws JSONException {
		JSONArray places = data.getJSONArray("places");
		for (int i = 0; i < places.length(); i++) {
			if (places.getJSONObject(i).getInt("id") == id) {
				return places.getJSONObject(i);
			}
		}
		return null;
	}

	private synchronized JSONObject checkin(String login, int id, String checkedInAt) throws JSONException {
		for (JSONObject checkin : checkins) {
			if (checkin.getString("login").equals(login) && checkin.getInt("tl_id") == id && checkin.getString("checked_in_at").equals(checkedInAt)) {
				return checkin;
			}
		}
		return null;
	}

	/** {"checkins":[{tl_id, checked_in_at}]}: stores the check-ins at known places and echoes the ones it took. */
	private void checkIn(HttpExchange exchange, String login, String body) throws Exception {
		JSONArray sent = new JSONObject(body).getJSONArray("checkins");
		JSONArray taken = new JSONArray();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
		format.setLenient(false);
		for (int i = 0; i < sent.length(); i++) {
			int id = sent.getJSONObject(i).optInt("tl_id", -1);
			String checkedInAt = sent.getJSONObject(i).optString("checked_in_at");
			try {
				format.parse(checkedInAt);
			} catch (ParseException e) {
				continue;
			}
			if (place(id) == null) {
				continue;
			}
			synchronized (this) {
				if (checkin(login, id, checkedInAt) == null) {
					checkins.add(new JSONObject().put("login", login).put("tl_id", id).put("checked_in_at", checkedInAt));
				}
			}
			taken.put(new JSONObject().put("tl_id", id).put("checked_in_at", checkedInAt));
		}
		json(exchange, taken);
	}

	/** Parts images[<tl_id>_<checked_in_at>]: the photo of that check-in of the user; echoes the ones it took. */
	private void addCheckInImages(HttpExchange exchange, String login, Map<String, byte[]> parts) throws Exception {
		JSONArray taken = new JSONArray();
		for (Map.Entry<String, byte[]> part : parts.entrySet()) {
			String name = part.getKey();
			if (!name.startsWith("images[") || !name.endsWith("]") || name.indexOf('_') < 0 || part.getValue().length == 0) {
				continue;
			}
			String key = name.substring("images[".length(), name.length() - 1);
			int id;
			try {
				id = Integer.parseInt(key.substring(0, key.indexOf('_')));
			} catch (NumberFormatException e) {
				continue;
			}
			String checkedInAt = key.substring(key.indexOf('_') + 1);
			JSONObject checkin = checkin(login, id, checkedInAt);
			if (checkin == null) {
				continue;
			}
			final String path = "/check_in_images/" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
			photos.put(path, part.getValue());
			server.feeds.put(path, (photoExchange, user, query, body) -> BackendServer.send(photoExchange, 200, "image/jpeg", photos.get(path)));
			synchronized (this) {
				checkin.put("image_url", path);
			}
			taken.put(new JSONObject().put("tl_id", id).put("checked_in_at", checkedInAt));
		}
		json(exchange, taken);
	}

	/** {"images":[{image_url, title, checked_in_at}]}, newest first: the user's photos (login), or those of a place. */
	private void photos(HttpExchange exchange, String login, int placeId) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		synchronized (this) {
			for (JSONObject checkin : checkins) {
				if (checkin.has("image_url") && (login != null ? checkin.getString("login").equals(login) : checkin.getInt("tl_id") == placeId)) {
					found.add(checkin);
				}
			}
		}
		found.sort((a, b) -> b.optString("checked_in_at").compareTo(a.optString("checked_in_at")));
		JSONArray images = new JSONArray();
		for (JSONObject checkin : found) {
			JSONObject place = place(checkin.getInt("tl_id"));
			images.put(new JSONObject().put("image_url", checkin.getString("image_url")).put("title", place == null ? "" : place.getString("title"))
					.put("checked_in_at", checkin.getString("checked_in_at")));
		}
		json(exchange, new JSONObject().put("images", images));
	}

	/** Parts uuid, major, minor: the beacon's {message, action?}, or {status} for a beacon that has no message. */
	private void beaconFound(HttpExchange exchange, Map<String, String> form) throws Exception {
		JSONArray beacons = data.getJSONArray("beacons");
		for (int i = 0; i < beacons.length(); i++) {
			JSONObject beacon = beacons.getJSONObject(i);
			if (beacon.getString("uuid").equalsIgnoreCase(String.valueOf(form.get("uuid")).trim())
					&& String.valueOf(beacon.getInt("major")).equals(String.valueOf(form.get("major")).trim())
					&& String.valueOf(beacon.getInt("minor")).equals(String.valueOf(form.get("minor")).trim())) {
				JSONObject answer = new JSONObject().put("message", beacon.getString("message"));
				if (beacon.has("action")) {
					answer.put("action", beacon.getJSONObject("action"));
				}
				json(exchange, answer);
				return;
			}
		}
		json(exchange, new JSONObject().put("status", "No message for this beacon"));
	}

	/** The request's BF-latitude/BF-longitude, or null. */
	private static double[] requestPosition(HttpExchange exchange) {
		try {
			return new double[] { Double.parseDouble(exchange.getRequestHeaders().getFirst("BF-latitude")),
					Double.parseDouble(exchange.getRequestHeaders().getFirst("BF-longitude")) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Great-circle distance in metres. */
	private static double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
		double dLatitude = Math.toRadians(latitude2 - latitude1);
		double dLongitude = Math.toRadians(longitude2 - longitude1);
		double a = Math.sin(dLatitude / 2) * Math.sin(dLatitude / 2)
				+ Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.sin(dLongitude / 2) * Math.sin(dLongitude / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
