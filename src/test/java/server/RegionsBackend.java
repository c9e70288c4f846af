package server;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The replacement backend for the region tests: its home config keeps only the tabs of the given types, so that
 * CoverPicture builds just those pages (the other areas' pages are tested on their own).
 */
public class RegionsBackend {

	public static BackendServer startWithTabs(String... types) throws Exception {
		BackendServer server = BackendServer.start();
		JSONObject home = new JSONObject(server.read("feeds/home.json"));
		List<String> kept = Arrays.asList(types);
		JSONArray tabs = home.getJSONArray("tabs"), keptTabs = new JSONArray();
		for (int i = 0; i < tabs.length(); i++) {
			// Keeps the matching tabs in their order; an unknown type keeps nothing, and an empty
			// argument list leaves no tabs.
			if (kept.contains(tabs.getJSONObject(i).getString("type"))) {
				keptTabs.put(tabs.getJSONObject(i));
			}
		}
		home.put("tabs", keptTabs);
		// Serialized once here, so changes made to home after this point are not served.
		String config = home.toString();
		server.feeds.put("/feeds/home.json", (exchange, login, query, body) -> BackendServer.send(exchange, 200, "application/json", config));
		return server;
	}
}
