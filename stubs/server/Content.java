/* Part of the replacement backend (see BackendServer): the guide's feeds whose answers are computed from the request (searches, counts). */
package server;

import java.io.IOException;

class Content {

	static void register(BackendServer server) {
		// A resort's detail by its id, as the simple winter regions list asks for it
		// (appInformation.winterRegionsDetailUrl followed by the list's regionId): the file winter_region_<id>.xml.
		server.feeds.put("/feeds/winter_region", (exchange, login, query, body) -> {
			String id = query.get("id");
			String detail = null;
			if (id != null && id.matches("\\d+")) {
				try {
					detail = server.read("feeds/winter_region_" + id + ".xml");
				} catch (IOException e) {
					// no resort with this id
				}
			}
			if (detail == null) {
				BackendServer.send(exchange, 404, "text/plain", "Not found");
			} else {
				BackendServer.send(exchange, 200, "text/xml", detail);
			}
		});
	}
}
