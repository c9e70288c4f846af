/* Part of the replacement backend (see BackendServer): recorded ski days: the diary, a track's details, uploads. */
package server;

import static server.BackendServer.json;
import static server.BackendServer.signedIn;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the tracks of each account (seeded from data/tracks.json, keyed by the lower-case login) and answers the
 * tracker's diary, track, upload, POI and ping requests from them. A track is kept as its points
 * ("lon,lat,alt,time,speed" with time in seconds and speed in km/h) and everything else is derived from them:
 * distance (km), distance and altitude up and down, highest point, duration, speeds, lifts (climbs of 100 m or
 * more), the time spent on lifts, and the resort (the nearest one of data/tracks.json within 5 km of the start).
 * An uploaded track carries no altitudes (the app sends "lon,lat,0,time"): its speeds per point come from the
 * distance and time between points, and the figures the app measured itself (distance, up and down, speeds,
 * duration, highest point) are taken from the upload. Photos get the position written in their EXIF data.
 * Endpoints with an id in the path (track_details/7, friend_details/2, ...) are registered per track and account.
 */
class Tracks {

	private static final double EARTH_RADIUS_KM = 6371.0;

	private static BackendServer server;
	private static JSONObject data;
	/** login -> {id, tracks:[track]}; an account without a diary in the data (signed up here) gets an empty one */
	private static final Map<String, JSONObject> diaries = new ConcurrentHashMap<String, JSONObject>();
	/** path of an uploaded photo -> its JPEG bytes */
	private static final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();
	private static int nextTrackId;

	static void register(BackendServer backendServer) throws Exception {
		server = backendServer;
		data = new JSONObject(server.read("tracks.json"));
		diaries.clear();
		photos.clear();
		nextTrackId = 1;
		JSONArray seed = data.getJSONArray("diaries");
		for (int i = 0; i < seed.length(); i++) {
			JSONObject diary = seed.getJSONObject(i);
			diaries.put(diary.getString("login").toLowerCase(), diary);
			for (int j = 0; j < diary.getJSONArray("tracks").length(); j++) {
				JSONObject track = diary.getJSONArray("tracks").getJSONObject(j);
				derive(track, null);
				registerTrack(track.getInt("track_id"));
			}
			registerDiary(diary);
		}

		server.endpoints.put("skidiary", (exchange, login, query, body) -> {
			if (signedIn(exchange, login)) {
				JSONArray items = new JSONArray();
				for (JSONObject track : tracks(diary(login))) {
					items.put(diaryItem(track));
				}
				json(exchange, items.toString());
			}
		});
		server.endpoints.put("update_track_type", (exchange, login, query, body) -> {
			if (signedIn(exchange, login)) {
				JSONObject track = ownTrack(login, query.get("track_id"));
				JSONObject type = trackType(query.get("type"));
				if (track == null) {
					error(exchange, "There is no such ski day");
				} else if (type == null) {
					error(exchange, "Unknown activity");
				} else {
					track.put("type", type.getString("type"));
					json(exchange, new JSONObject().put("track_type_icon", type.getString("icon")).toString());
				}
			}
		});
		server.endpoints.put("submit_track", (exchange, login, query, body) -> {
			if (signedIn(exchange, login)) {
				submit(exchange, login, body);
			}
		});
		server.endpoints.put("audio_biing_pois", (exchange, login, query, body) -> {
			if (signedIn(exchange, login)) {
				json(exchange, data.getJSONObject("poi_alerts").toString());
			}
		});
		server.endpoints.put("ping", (exchange, login, query, body) -> {
			if (signedIn(exchange, login)) {
				// the app's position comes in its BF-latitude/BF-longitude headers
				String latitude = exchange.getRequestHeaders().getFirst("BF-latitude");
				String longitude = exchange.getRequestHeaders().getFirst("BF-longitude");
				if (latitude != null && longitude != null) {
					server.accounts.get(login).put("last_location", new JSONObject().put("latitude", Double.parseDouble(latitude))
							.put("longitude", Double.parseDouble(longitude)).put("time", System.currentTimeMillis()));
				}
				json(exchange, "{}");
			}
		});
	}

	private static void registerDiary(JSONObject diary) throws JSONException {
		final String login = diary.getString("login").toLowerCase();
		server.endpoints.put("friend_details/" + diary.getInt("id"), (exchange, user, query, body) -> {
			if (signedIn(exchange, user)) {
				JSONArray items = new JSONArray();
				for (JSONObject track : tracks(diary(login))) {
					items.put(diaryItem(track));
				}
				JSONObject summary = summary(tracks(diary(login)));
				String username = server.accounts.containsKey(login) ? server.accounts.get(login).getString("username") : login;
				json(exchange, new JSONObject().put("tracks", items).put("username", username)
						.put("summary", new JSONObject(summary.toString()).put("username", username)).put("total", summary).toString());
			}
		});
	}

	private static void registerTrack(final int trackId) {
		nextTrackId = Math.max(nextTrackId, trackId + 1);
		server.endpoints.put("track_details/" + trackId, (exchange, login, query, body) -> {
			if (signedIn(exchange, login)) {
				JSONObject track = anyTrack(trackId);
				if (track == null) {
					BackendServer.send(exchange, 404, "application/json", new JSONObject().put("error", "There is no such ski day").toString());
				} else {
					json(exchange, details(track).toString());
				}
			}
		});
		server.endpoints.put("share_track/" + trackId, (exchange, login, query, body) -> {
			if (signedIn(exchange, login)) {
				JSONObject track = ownTrack(login, String.valueOf(trackId));
				if (track == null) {
					error(exchange, "There is no such ski day");
				} else {
					server.feeds.put("/shared_track/" + trackId, (pageExchange, pageLogin, pageQuery, pageBody) -> sharedPage(pageExchange, trackId));
					json(exchange, new JSONObject().put("share_link", base(exchange) + "/shared_track/" + trackId).toString());
				}
			}
		});
		server.endpoints.put("delete_track/" + trackId, (exchange, login, query, body) -> {
			if (signedIn(exchange, login)) {
				JSONObject track = ownTrack(login, String.valueOf(trackId));
				if (track == null) {
					error(exchange, "There is no such ski day");
				} else {
					JSONArray kept = new JSONArray();
					for (JSONObject other : tracks(diary(login))) {
						if (other != track) {
							kept.put(other);
						}
					}
					diary(login).put("tracks", kept);
					json(exchange, new JSONObject().put("status", "The ski day has been deleted").toString());
				}
			}
		});
	}

	/** A new track from the parts track[...] of the upload, with its photos (track[trackimages_attributes][][image]). */
	private static void submit(HttpExchange exchange, String login, byte[] body) throws Exception {
		Map<String, byte[]> parts = BackendServer.partBytes(exchange, body);
		String points = text(parts, "track[track]");
		String startdate = text(parts, "track[startdate]");
		if (points == null || points.trim().split(" ").length < 2 || startdate == null) {
			error(exchange, "The recording has no track");
			return;
		}
		int trackId = nextTrackId;
		JSONObject track = new JSONObject().put("track_id", trackId).put("startdate", startdate).put("type", data.getJSONArray("track_types").getJSONObject(0).getString("type"));
		JSONObject measured = new JSONObject();
		for (String key : new String[] {"distance", "distance_up", "distance_down", "altitude_up", "altitude_down", "speed_avg", "speed_max", "duration", "highest_point"}) {
			String value = text(parts, "track[" + key + "]");
			if (value != null && value.length() > 0) {
				measured.put(key, Double.parseDouble(value));
			}
		}
		track.put("track", points.trim());
		JSONArray images = new JSONArray();
		for (Map.Entry<String, byte[]> part : parts.entrySet()) {
			if (part.getKey().startsWith("track[trackimages_attributes][][image]")) {
				String path = "/track_images/" + trackId + "_" + (images.length() + 1) + ".jpg";
				final byte[] photo = part.getValue();
				photos.put(path, photo);
				server.feeds.put(path, (photoExchange, photoLogin, photoQuery, photoBody) -> BackendServer.send(photoExchange, 200, "image/jpeg", photo));
				JSONObject image = new JSONObject().put("image_url", path);
				double[] position = exifPosition(photo);
				if (position != null) {
					image.put("latitude", position[0]).put("longitude", position[1]);
				}
				images.put(image);
			}
		}
		track.put("images", images);
		derive(track, measured);
		diary(login).getJSONArray("tracks").put(track);
		registerTrack(trackId);
		json(exchange, new JSONObject().put("status", "The ski day has been saved").put("track_id", trackId).toString());
	}

	/**
	 * Works out a track's figures from its points and stores them in it; measured (the app's own figures of an upload)
	 * overrides the ones the points can't give without altitudes. The points are rewritten with five fields each.
	 */
	private static void derive(JSONObject track, JSONObject measured) throws JSONException {
		String[] raw = track.getString("track").split(" ");
		double[][] points = new double[raw.length][];
		boolean hasAltitude = false;
		for (int i = 0; i < raw.length; i++) {
			String[] fields = raw[i].split(",");
			double[] point = new double[5];
			for (int j = 0; j < Math.min(5, fields.length); j++) {
				point[j] = Double.parseDouble(fields[j]);
			}
			if (fields.length < 5 && i > 0) {
				// speed from the way and the time since the point before
				double seconds = point[3] - points[i - 1][3];
				point[4] = seconds > 0 ? distance(points[i - 1], point) / seconds * 3600 : 0;
			}
			hasAltitude |= point[2] != 0;
			points[i] = point;
		}
		double distance = 0, distanceUp = 0, distanceDown = 0, speedMax = 0, speedSum = 0;
		int altitudeUp = 0, altitudeDown = 0, highestPoint = (int) Math.round(points[0][2]), lifts = 0, climb = 0, passive = 0;
		StringBuilder rewritten = new StringBuilder();
		for (int i = 0; i < points.length; i++) {
			if (i > 0) {
				double segment = distance(points[i - 1], points[i]);
				int rise = (int) Math.round(points[i][2] - points[i - 1][2]);
				distance += segment;
				if (rise > 0) {
					distanceUp += segment;
					altitudeUp += rise;
					climb += rise;
					passive += (int) (points[i][3] - points[i - 1][3]);
				} else if (rise < 0) {
					distanceDown += segment;
					altitudeDown -= rise;
				}
				// a climb ends where the track stops rising
				if (rise <= 0) {
					lifts += climb >= 100 ? 1 : 0;
					climb = 0;
				}
				speedMax = Math.max(speedMax, points[i][4]);
				speedSum += points[i][4];
			}
			highestPoint = Math.max(highestPoint, (int) Math.round(points[i][2]));
			rewritten.append(i == 0 ? "" : " ").append(String.format(java.util.Locale.ROOT, "%.5f,%.5f,%d,%d,%d",
					points[i][0], points[i][1], Math.round(points[i][2]), Math.round(points[i][3]), Math.round(points[i][4])));
		}
		lifts += climb >= 100 ? 1 : 0;
		int duration = (int) (points[points.length - 1][3] - points[0][3]);
		track.put("track", rewritten.toString());
		track.put("has_dimension_m", hasAltitude);
		track.put("distance", round(distance)).put("distance_up", round(distanceUp)).put("distance_down", round(distanceDown));
		track.put("altitude_up", altitudeUp).put("altitude_down", altitudeDown).put("highest_point", highestPoint).put("lifts", lifts);
		track.put("speed_max", round(speedMax)).put("speed_avg", round(points.length > 1 ? speedSum / (points.length - 1) : 0));
		track.put("duration", duration);
		if (hasAltitude) {
			track.put("duration_passive", passive).put("duration_active", duration - passive);
		}
		if (measured != null && !hasAltitude) {
			for (String key : new String[] {"distance", "distance_up", "distance_down", "speed_avg", "speed_max"}) {
				if (measured.has(key)) {
					track.put(key, round(measured.getDouble(key)));
				}
			}
			for (String key : new String[] {"altitude_up", "altitude_down", "duration", "highest_point"}) {
				if (measured.has(key)) {
					track.put(key, (int) Math.round(measured.getDouble(key)));
				}
			}
		}
		track.put("resort_name", resort(points[0]));
		if (!track.has("images")) {
			track.put("images", new JSONArray());
		}
	}

	/** The name of the nearest resort within 5 km of the point, or "". */
	private static String resort(double[] point) throws JSONException {
		JSONArray resorts = data.getJSONArray("resorts");
		String name = "";
		double nearest = 5;
		for (int i = 0; i < resorts.length(); i++) {
			JSONObject resort = resorts.getJSONObject(i);
			double away = distance(point, new double[] {resort.getDouble("longitude"), resort.getDouble("latitude")});
			if (away < nearest) {
				nearest = away;
				name = resort.getString("name");
			}
		}
		return name;
	}

	/** Great-circle distance in km between two points given as {longitude, latitude, ...}. */
	private static double distance(double[] from, double[] to) {
		double latitude1 = Math.toRadians(from[1]), latitude2 = Math.toRadians(to[1]);
		double a = Math.pow(Math.sin((latitude2 - latitude1) / 2), 2)
				+ Math.cos(latitude1) * Math.cos(latitude2) * Math.pow(Math.sin(Math.toRadians(to[0] - from[0]) / 2), 2);
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
	}

	private static double round(double value) {
		return Math.round(value * 100) / 100.0;
	}

	/** A row of the diary, with the library's three values (distance down, altitude down, top speed) and the plain keys. */
	private static JSONObject diaryItem(JSONObject track) throws JSONException {
		JSONArray values = new JSONArray()
				.put(new JSONObject().put("icon", "icon_arrow_diagonal.png").put("value", track.getDouble("distance_down")).put("unit", "km"))
				.put(new JSONObject().put("icon", "icon_mountain.png").put("value", track.getInt("altitude_down")).put("unit", "m"))
				.put(new JSONObject().put("icon", "icon_speed.png").put("value", track.getDouble("speed_max")).put("unit", "kmh").put("restricted_value", false));
		return new JSONObject().put("track_id", track.getInt("track_id")).put("track_type_icon", trackType(track.getString("type")).getString("icon"))
				.put("resort_name", track.getString("resort_name")).put("startdate", track.getString("startdate")).put("values", values)
				.put("distance_down", track.getDouble("distance_down")).put("altitude_down", track.getInt("altitude_down"))
				.put("speed_max", track.getDouble("speed_max")).put("speed_max_restricted", false)
				.put("geometry_processed", true).put("has_photos", track.getJSONArray("images").length() > 0);
	}

	private static JSONObject details(JSONObject track) throws JSONException {
		JSONObject type = trackType(track.getString("type"));
		JSONObject details = new JSONObject(track.toString()).put("geometry_processed", true).put("speed_max_restricted", false).put("speed_avg_restricted", false)
				.put("track_type_icon", type.getString("icon")).put("use_neutral_view", type.optBoolean("neutral_view"));
		details.remove("type");
		JSONArray images = new JSONArray();
		for (int i = 0; i < track.getJSONArray("images").length(); i++) {
			if (track.getJSONArray("images").getJSONObject(i).has("latitude")) {
				images.put(track.getJSONArray("images").getJSONObject(i));
			}
		}
		JSONArray types = new JSONArray();
		for (int i = 0; i < data.getJSONArray("track_types").length(); i++) {
			JSONObject available = data.getJSONArray("track_types").getJSONObject(i);
			types.put(new JSONObject().put("type", available.getString("type")).put("title", available.getString("title")));
		}
		return details.put("images", images).put("available_track_types", types);
	}

	/** Totals of a diary: ski days (days with tracks), distance and altitude down, lifts, resorts. */
	private static JSONObject summary(List<JSONObject> tracks) throws JSONException {
		Set<String> days = new HashSet<String>(), resorts = new HashSet<String>();
		double distanceDown = 0;
		int altitudeDown = 0, lifts = 0;
		for (JSONObject track : tracks) {
			days.add(track.getString("startdate").substring(0, 10));
			if (track.getString("resort_name").length() > 0) {
				resorts.add(track.getString("resort_name"));
			}
			distanceDown += track.getDouble("distance_down");
			altitudeDown += track.getInt("altitude_down");
			lifts += track.getInt("lifts");
		}
		return new JSONObject().put("skidays", days.size()).put("distance_down", round(distanceDown)).put("altitude_down", altitudeDown)
				.put("lifts", lifts).put("resorts", resorts.size());
	}

	private static void sharedPage(HttpExchange exchange, int trackId) throws Exception {
		JSONObject track = anyTrack(trackId);
		if (track == null) {
			BackendServer.send(exchange, 404, "text/html", "<html><body><p>This ski day is no longer shared.</p></body></html>");
			return;
		}
		BackendServer.send(exchange, 200, "text/html", "<html><body><h1>" + track.getString("resort_name") + " " + track.getString("startdate").substring(0, 10)
				+ "</h1><p>" + track.getDouble("distance_down") + " km and " + track.getInt("altitude_down") + " m down, top speed " + track.getDouble("speed_max")
				+ " km/h</p></body></html>");
	}

	/**
	 * The GPS position written in a JPEG's EXIF data ({latitude, longitude}), or null: the APP1 "Exif" segment holds a
	 * TIFF structure whose first directory points (tag 0x8825) to the GPS directory with the references (tags 1, 3)
	 * and the degrees, minutes and seconds as three rationals (tags 2, 4).
	 */
	static double[] exifPosition(byte[] jpeg) {
		int position = 2;
		while (position + 4 < jpeg.length && (jpeg[position] & 0xFF) == 0xFF) {
			int marker = jpeg[position + 1] & 0xFF;
			int length = ((jpeg[position + 2] & 0xFF) << 8) | (jpeg[position + 3] & 0xFF);
			if (marker == 0xE1 && new String(jpeg, position + 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1).equals("Exif")) {
				return gps(jpeg, position + 10);
			}
			if (marker == 0xDA) {
				break;
			}
			position += 2 + length;
		}
		return null;
	}

	private static double[] gps(byte[] data, int tiff) {
		boolean little = data[tiff] == 'I';
		int gpsDirectory = -1;
		int directory = tiff + number(data, tiff + 4, 4, little);
		for (int i = 0, count = number(data, directory, 2, little); i < count; i++) {
			int entry = directory + 2 + i * 12;
			if (number(data, entry, 2, little) == 0x8825) {
				gpsDirectory = tiff + number(data, entry + 8, 4, little);
			}
		}
		if (gpsDirectory < 0) {
			return null;
		}
		double latitude = Double.NaN, longitude = Double.NaN;
		char latitudeRef = 'N', longitudeRef = 'E';
		for (int i = 0, count = number(data, gpsDirectory, 2, little); i < count; i++) {
			int entry = gpsDirectory + 2 + i * 12;
			int tag = number(data, entry, 2, little);
			if (tag == 1) {
				latitudeRef = (char) data[entry + 8];
			} else if (tag == 3) {
				longitudeRef = (char) data[entry + 8];
			} else if (tag == 2 || tag == 4) {
				int values = tiff + number(data, entry + 8, 4, little);
				double degrees = 0;
				for (int part = 0; part < 3; part++) {
					double denominator = number(data, values + part * 8 + 4, 4, little);
					degrees += number(data, values + part * 8, 4, little) / denominator / Math.pow(60, part);
				}
				if (tag == 2) {
					latitude = degrees;
				} else {
					longitude = degrees;
				}
			}
		}
		if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
			return null;
		}
		return new double[] {latitudeRef == 'S' ? -latitude : latitude, longitudeRef == 'W' ? -longitude : longitude};
	}

	private static int number(byte[] data, int offset, int size, boolean little) {
		int value = 0;
		for (int i = 0; i < size; i++) {
			value |= (data[offset + i] & 0xFF) << (8 * (little ? i : size - 1 - i));
		}
		return value;
	}

	private static JSONObject diary(String login) throws JSONException {
		JSONObject diary = diaries.get(login);
		if (diary == null) {
			int id = 1;
			for (JSONObject other : diaries.values()) {
				id = Math.max(id, other.getInt("id") + 1);
			}
			diary = new JSONObject().put("login", login).put("id", id).put("tracks", new JSONArray());
			diaries.put(login, diary);
			registerDiary(diary);
		}
		return diary;
	}

	private static List<JSONObject> tracks(JSONObject diary) throws JSONException {
		List<JSONObject> tracks = new ArrayList<JSONObject>();
		for (int i = 0; i < diary.getJSONArray("tracks").length(); i++) {
			tracks.add(diary.getJSONArray("tracks").getJSONObject(i));
		}
		return tracks;
	}

	/** A track of this account, or null. */
	private static JSONObject ownTrack(String login, String trackId) throws JSONException {
		for (JSONObject track : tracks(diary(login))) {
			if (String.valueOf(track.getInt("track_id")).equals(trackId)) {
				return track;
			}
		}
		return null;
	}

	/** A track of any account (friends see each other's ski days), or null. */
	private static JSONObject anyTrack(int trackId) throws JSONException {
		for (String login : diaries.keySet()) {
			JSONObject track = ownTrack(login, String.valueOf(trackId));
			if (track != null) {
				return track;
			}
		}
		return null;
	}

	private static JSONObject trackType(String type) throws JSONException {
		JSONArray types = data.getJSONArray("track_types");
		for (int i = 0; i < types.length(); i++) {
			if (types.getJSONObject(i).getString("type").equals(type)) {
				return types.getJSONObject(i);
			}
		}
		return null;
	}

	private static String text(Map<String, byte[]> parts, String name) {
		byte[] value = parts.get(name);
		// the app's text parts carry no charset (US-ASCII by default): read leniently
		return value == null ? null : new String(value, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	private static String base(HttpExchange exchange) {
		return "http://localhost:" + exchange.getLocalAddress().getPort();
	}

	/** False (after answering 401, as the app expects of a request without a valid session) when nobody is signed in. */
	private static void error(HttpExchange exchange, String message) throws Exception {
		json(exchange, new JSONObject().put("error", message).toString());
	}
}
