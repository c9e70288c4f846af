/* Part of the replacement backend (see BackendServer): the guide's feeds whose answers are computed from the request (searches, counts). */
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Content {

	/** Booking requests sent from the booking request page (name, email, what was asked). */
	static final List<String> bookingRequests = new ArrayList<String>();

	/** The request parameters that pick a holiday destination; an offer matches the one given. */
	private static final String[] DESTINATION_PARAMETERS = { "country", "region", "resort" };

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
		// Accommodation booking (BookingMask -> BookingList -> BookingDetail), data in booking/accommodations.json
		server.feeds.put("/feeds/booking_list.xml", (exchange, login, query, body) -> bookingList(server, exchange, query));
		server.feeds.put("/feeds/booking_detail.xml", (exchange, login, query, body) -> bookingDetail(server, exchange, query));
		server.feeds.put("/feeds/booking_request.html", (exchange, login, query, body) -> bookingRequest(server, exchange, query, body));
		// Holiday offers (the snowtrexSearch tab, SnowtrexList, SnowtrexBookingList, SnowtrexDetail, the filter search), data in booking/holidays.json
		server.feeds.put("/feeds/snowtrex_search.xml", (exchange, login, query, body) -> holidaySearch(server, exchange, query));
		server.feeds.put("/feeds/snowtrex_autocomplete.xml", (exchange, login, query, body) -> holidayAutocomplete(server, exchange, query));
		server.feeds.put("/feeds/snowtrex_list.xml", (exchange, login, query, body) -> holidayList(server, exchange, query));
		server.feeds.put("/feeds/snowtrex_booking_list.xml", (exchange, login, query, body) -> holidayOffers(server, exchange, query));
		server.feeds.put("/feeds/snowtrex_detail.xml", (exchange, login, query, body) -> holidayDetail(server, exchange, query));
		// The offer's tracking address, called when the user phones about an offer
		server.feeds.put("/feeds/snowtrex_call", (exchange, login, query, body) -> BackendServer.send(exchange, 200, "text/plain", "OK"));
	}

	/* ---------------------------------------------------------------- accommodation booking */

	/**
	 * The accommodations free for the request of the booking form: region (or latitude/longitude for
	 * "near me", within 25 km), type, nights (at least the house's minimum), rooms and persons (adults
	 * and children, at most the house's rooms and beds). The price is for the whole stay: nights x
	 * (adults x adult rate + children of 6 or more x child rate).
	 */
	private static void bookingList(BackendServer server, HttpExchange exchange, Map<String, String> query) throws Exception {
		String base = base(exchange);
		int nights = number(query.get("nights"), 1);
		int rooms = number(query.get("rooms"), 1);
		int adults = number(query.get("adults"), 1);
		List<Integer> childAges = new ArrayList<Integer>();
		if (query.get("children") != null && query.get("children").length() > 0) {
			for (String age : query.get("children").split(",")) {
				childAges.add(number(age, 0));
			}
		}
		JSONArray accommodations = new JSONObject(server.read("booking/accommodations.json")).getJSONArray("accommodations");
		StringBuilder elements = new StringBuilder();
		int found = 0;
		for (int i = 0; i < accommodations.length(); i++) {
			JSONObject house = accommodations.getJSONObject(i);
			if (query.containsKey("latitude") && query.containsKey("longitude")) {
				double latitude = Double.parseDouble(query.get("latitude")), longitude = Double.parseDouble(query.get("longitude"));
				if (distanceKm(latitude, longitude, house.getDouble("latitude"), house.getDouble("longitude")) > 25) {
					continue;
				}
			} else if (query.get("region") != null && !query.get("region").equalsIgnoreCase(house.getString("region"))) {
				continue;
			}
			if ((query.get("type") != null && !query.get("type").equalsIgnoreCase(house.getString("type"))) || nights < house.getInt("minNights")
					|| rooms > house.getInt("rooms") || adults + childAges.size() > rooms * house.getInt("personsPerRoom")) {
				continue;
			}
			int price = adults * house.getInt("adultRate");
			for (int age : childAges) {
				price += age >= 6 ? house.getInt("childRate") : 0;
			}
			price *= nights;
			String stay = nights + (nights == 1 ? " night" : " nights") + ", " + persons(rooms, adults, childAges);
			String requestUrl = base + "/feeds/booking_request.html?id=" + house.getInt("id") + "&arrival=" + orEmpty(query.get("arrival")) + "&nights=" + nights
					+ "&rooms=" + rooms + "&adults=" + adults + "&children=" + orEmpty(query.get("children"));
			elements.append("<element>")
					.append(tag("imageUrl", base + "/images/" + house.getJSONArray("images").getString(0)))
					.append(tag("title", house.getString("title"))).append(tag("subTitle", house.getString("subTitle")))
					.append(tag("latitude", String.valueOf(house.getDouble("latitude")))).append(tag("longitude", String.valueOf(house.getDouble("longitude"))))
					.append(tag("detailUrl", base + "/feeds/booking_detail.xml?id=" + house.getInt("id"))).append(tag("type", "bookingDetail"))
					.append(tag("keywords", house.getString("keywords"))).append(tag("starsCount", String.valueOf(house.getInt("stars"))))
					.append(tag("starsText", house.getString("starsText"))).append(tag("categories", house.getString("categories")))
					.append(tag("price", String.valueOf(price)))
					.append("<offers><offer>").append(tag("title", house.getString("room"))).append(tag("subTitle", stay + ": " + price + " EUR"))
					.append(tag("icon", "icon_bed.png")).append(tag("url", requestUrl)).append(tag("type", "web")).append("</offer>")
					.append("<offer>").append(tag("title", "Call the house")).append(tag("subTitle", house.getString("phone")))
					.append(tag("icon", "icon_phone.png")).append(tag("url", house.getString("phone"))).append(tag("type", "phone")).append("</offer></offers>")
					.append("</element>");
			found++;
		}
		String request = (query.get("type") != null ? capitalized(query.get("type")) : "Accommodation")
				+ (query.containsKey("latitude") ? " near you" : query.get("region") != null ? " in " + capitalized(query.get("region")) : "")
				+ ", arrival " + displayDate(query.get("arrival")) + ", " + nights + (nights == 1 ? " night" : " nights") + ": " + persons(rooms, adults, childAges);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><bookingList>");
		xml.append(tag("currency", "EUR")).append(tag("bookingRequest", found > 0 ? request : "No free accommodation found for: " + request));
		xml.append("<filters>");
		for (String[] filter : new String[][] { { "wellness", "icon_massage.png" }, { "family", "icon_kid.png" }, { "pets", "icon_dog.png" }, { "sauna", "icon_sauna.png" } }) {
			xml.append("<filter>").append(tag("text", filter[0])).append(tag("icon", filter[1])).append("</filter>");
		}
		xml.append("</filters><elements>").append(elements).append("</elements></bookingList>");
		BackendServer.send(exchange, 200, "text/xml", xml.toString());
	}

	/** One accommodation (id, the first when none is given) in the detail format: texts, images, buttons and links. */
	private static void bookingDetail(BackendServer server, HttpExchange exchange, Map<String, String> query) throws Exception {
		String base = base(exchange);
		JSONObject house = byId(new JSONObject(server.read("booking/accommodations.json")).getJSONArray("accommodations"), number(query.get("id"), 1));
		if (house == null) {
			BackendServer.send(exchange, 404, "text/plain", "Not found");
			return;
		}
		String detailUrl = base + "/feeds/booking_detail.xml?id=" + house.getInt("id");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><detail>");
		xml.append(tag("title", house.getString("title"))).append(tag("subTitle", house.getString("subTitle")))
				.append(tag("description", house.getString("description"))).append(tag("address", house.getString("address")))
				.append(tag("latitude", String.valueOf(house.getDouble("latitude")))).append(tag("longitude", String.valueOf(house.getDouble("longitude"))));
		xml.append(images(base, house));
		xml.append("<buttons><button>").append(tag("icon", "icon_heart.png")).append(tag("url", detailUrl)).append(tag("type", "toggleDetailFavorite"))
				.append(tag("favoriteTitle", house.getString("title"))).append(tag("favoriteType", "bookingDetail")).append("</button>")
				.append("<button>").append(tag("icon", "icon_phone.png")).append(tag("url", house.getString("phone"))).append(tag("type", "phone")).append("</button></buttons>");
		xml.append("<links><link>").append(tag("url", base + "/feeds/booking_request.html?id=" + house.getInt("id"))).append(tag("text", "Booking request"))
				.append(tag("type", "web")).append("</link><link>").append(tag("url", house.getString("email"))).append(tag("text", "Email"))
				.append(tag("type", "email")).append("</link></links>");
		xml.append("</detail>");
		BackendServer.send(exchange, 200, "text/xml", xml.toString());
	}

	/** The booking request page of an offer: what is asked for, and a form whose post is kept in bookingRequests. */
	private static void bookingRequest(BackendServer server, HttpExchange exchange, Map<String, String> query, byte[] body) throws Exception {
		if (exchange.getRequestMethod().equalsIgnoreCase("POST")) {
			Map<String, String> form = BackendServer.parseQuery(new String(body, StandardCharsets.UTF_8));
			if (orEmpty(form.get("name")).length() == 0 || orEmpty(form.get("email")).length() == 0) {
				BackendServer.send(exchange, 200, "text/html", "<html><body><p>Please give your name and email address.</p></body></html>");
				return;
			}
			synchronized (bookingRequests) {
				bookingRequests.add(form.get("name") + " <" + form.get("email") + ">: " + orEmpty(form.get("request")));
			}
			BackendServer.send(exchange, 200, "text/html", "<html><body><p>Thank you, " + escaped(form.get("name")) + ". The house will answer your request by email.</p></body></html>");
			return;
		}
		JSONObject house = byId(new JSONObject(server.read("booking/accommodations.json")).getJSONArray("accommodations"), number(query.get("id"), 1));
		if (house == null) {
			BackendServer.send(exchange, 404, "text/plain", "Not found");
			return;
		}
		String request = house.getString("title") + (orEmpty(query.get("arrival")).length() > 0 ? ", arrival " + displayDate(query.get("arrival")) + ", "
				+ query.get("nights") + " nights, " + query.get("rooms") + " room(s), " + query.get("adults") + " adult(s)"
				+ (orEmpty(query.get("children")).length() > 0 ? ", children aged " + query.get("children") : "") : "");
		BackendServer.send(exchange, 200, "text/html", "<html><body><h3>Booking request</h3><p>" + escaped(request) + "</p>"
				+ "<form method='post' action='/feeds/booking_request.html'><input type='hidden' name='request' value='" + escaped(request) + "'/>"
				+ "<input name='name' placeholder='Name'/><input name='email' placeholder='Email'/><input type='submit' value='Send request'/></form></body></html>");
	}

	/* ---------------------------------------------------------------- holiday offers */

	/**
	 * The holiday search form of the snowtrexSearch tab. Its current destination, arrival and duration
	 * are the ones the request names, and its search url carries them; with none the url has no query,
	 * and the app asks the user to choose one.
	 */
	private static void holidaySearch(BackendServer server, HttpExchange exchange, Map<String, String> query) throws Exception {
		String base = base(exchange);
		JSONObject holidays = new JSONObject(server.read("booking/holidays.json"));
		String destinationTitle = "", destinationParameter = "region", destinationValue = "";
		JSONArray destinations = holidays.getJSONArray("destinations");
		for (int i = 0; i < destinations.length(); i++) {
			JSONObject destination = destinations.getJSONObject(i);
			if (destination.getString("value").equalsIgnoreCase(orEmpty(query.get(destination.getString("parameter"))))) {
				destinationTitle = destination.getString("title");
				destinationParameter = destination.getString("parameter");
				destinationValue = destination.getString("value");
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><holidaySearch>");
		xml.append("<destination>").append(tag("title", "Destination")).append(tag("placeholder", "Country, region or resort"))
				.append(tag("autocompleteUrl", base + "/feeds/snowtrex_autocomplete.xml"))
				.append(current(destinationTitle, destinationParameter, destinationValue)).append("</destination>");
		// Arrival days, grouped by month; the group's first title is its heading
		JSONArray arrivals = holidays.getJSONArray("arrivals");
		String arrivalTitle = "Any day";
		StringBuilder groups = new StringBuilder();
		String group = null;
		for (int i = 0; i < arrivals.length(); i++) {
			JSONObject arrival = arrivals.getJSONObject(i);
			if (!arrival.getString("group").equals(group)) {
				groups.append(group == null ? "" : "</items></group>").append("<group>").append(tag("title", arrival.getString("group"))).append("<items>");
				group = arrival.getString("group");
			}
			groups.append(item(arrival.getString("title"), "arrival", arrival.getString("value")));
			if (arrival.getString("value").equals(query.get("arrival"))) {
				arrivalTitle = arrival.getString("title");
			}
		}
		groups.append(group == null ? "" : "</items></group>");
		xml.append("<arrival>").append(tag("title", "Arrival")).append(current(arrivalTitle, "arrival", query.containsKey("arrival") && !arrivalTitle.equals("Any day") ? query.get("arrival") : ""))
				.append("<groups>").append(item("Any day", "arrival", "")).append(groups).append("</groups></arrival>");
		JSONArray durations = holidays.getJSONArray("durations");
		String durationTitle = "Any length";
		StringBuilder durationItems = new StringBuilder(item("Any length", "duration", ""));
		for (int i = 0; i < durations.length(); i++) {
			JSONObject duration = durations.getJSONObject(i);
			durationItems.append(item(duration.getString("title"), "duration", duration.getString("value")));
			if (duration.getString("value").equals(query.get("duration"))) {
				durationTitle = duration.getString("title");
			}
		}
		xml.append("<duration>").append(tag("title", "Duration")).append(current(durationTitle, "duration", durationTitle.equals("Any length") ? "" : query.get("duration")))
				.append("<groups><group><items>").append(durationItems).append("</items></group></groups></duration>");
		StringBuilder searchQuery = new StringBuilder();
		if (destinationValue.length() > 0) {
			searchQuery.append("&").append(destinationParameter).append("=").append(destinationValue);
		}
		if (!arrivalTitle.equals("Any day")) {
			searchQuery.append("&arrival=").append(query.get("arrival"));
		}
		if (!durationTitle.equals("Any length")) {
			searchQuery.append("&duration=").append(query.get("duration"));
		}
		String searchUrl = base + "/feeds/snowtrex_booking_list.xml" + (searchQuery.length() > 0 ? "?" + searchQuery.substring(1) : "");
		xml.append("<search>").append(tag("title", "Search offers")).append(tag("type", "snowtrexBookingList")).append(tag("url", searchUrl)).append("</search>");
		xml.append("</holidaySearch>");
		BackendServer.send(exchange, 200, "text/xml", xml.toString());
	}

	/** The destinations whose title contains the query and that have an offer for the arrival and duration asked for, grouped. */
	private static void holidayAutocomplete(BackendServer server, HttpExchange exchange, Map<String, String> query) throws Exception {
		JSONObject holidays = new JSONObject(server.read("booking/holidays.json"));
		String text = orEmpty(query.get("query")).toLowerCase(Locale.ROOT).trim();
		JSONArray destinations = holidays.getJSONArray("destinations");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><autocomplete>");
		String group = null;
		for (int i = 0; i < destinations.length(); i++) {
			JSONObject destination = destinations.getJSONObject(i);
			if (!destination.getString("title").toLowerCase(Locale.ROOT).contains(text)) {
				continue;
			}
			boolean offered = false;
			for (JSONObject offer : offers(holidays, query)) {
				offered |= destination.getString("value").equalsIgnoreCase(accommodation(holidays, offer).getString(destination.getString("parameter")));
			}
			if (!offered) {
				continue;
			}
			if (!destination.getString("group").equals(group)) {
				xml.append(group == null ? "" : "</items></group>").append("<group>").append(tag("title", destination.getString("group"))).append("<items>");
				group = destination.getString("group");
			}
			xml.append("<item>").append(tag("title", destination.getString("title"))).append(tag("parameter", destination.getString("parameter")))
					.append(tag("value", destination.getString("value"))).append(tag("countryCode", destination.getString("countryCode"))).append("</item>");
		}
		xml.append(group == null ? "" : "</items></group>").append("</autocomplete>");
		BackendServer.send(exchange, 200, "text/xml", xml.toString());
	}

	/**
	 * The holiday homes with their lowest price (SnowtrexList), filtered by destination, arrival and
	 * duration, by the filter search's categories (each given as category=1) and its search text (q).
	 * With available=1 only the number of homes found is answered, as &lt;count&gt;N&lt;/count&gt;.
	 */
	private static void holidayList(BackendServer server, HttpExchange exchange, Map<String, String> query) throws Exception {
		String base = base(exchange);
		JSONObject holidays = new JSONObject(server.read("booking/holidays.json"));
		JSONArray accommodations = holidays.getJSONArray("accommodations");
		String text = orEmpty(query.get("q")).toLowerCase(Locale.ROOT).trim();
		StringBuilder elements = new StringBuilder();
		int count = 0;
		for (int i = 0; i < accommodations.length(); i++) {
			JSONObject home = accommodations.getJSONObject(i);
			boolean matches = (home.getString("title") + " " + home.getString("place")).toLowerCase(Locale.ROOT).contains(text);
			for (String category : new String[] { "family", "wellness", "skiin" }) {
				if ("1".equals(query.get(category)) && !(" " + home.getString("categories") + " ").contains(" " + category + " ")) {
					matches = false;
				}
			}
			JSONObject cheapest = null;
			for (JSONObject offer : offers(holidays, query)) {
				if (offer.getInt("accommodation") == home.getInt("id") && (cheapest == null || offer.getInt("price") < cheapest.getInt("price"))) {
					cheapest = offer;
				}
			}
			if (!matches || cheapest == null) {
				continue;
			}
			count++;
			elements.append("<element>").append(tag("imageUrl", base + "/images/" + home.getJSONArray("images").getString(0)))
					.append(tag("title", home.getString("title"))).append(tag("subTitle", home.getString("place")))
					.append(tag("detailUrl", base + "/feeds/snowtrex_detail.xml?id=" + home.getInt("id"))).append(tag("type", "snowtrexDetail"))
					.append(tag("price", String.valueOf(cheapest.getInt("price")))).append(tag("priceColor", cheapest.getString("priceColor"))).append("</element>");
		}
		if ("1".equals(query.get("available"))) {
			BackendServer.send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><availability>" + tag("count", String.valueOf(count)) + "</availability>");
			return;
		}
		BackendServer.send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><holidays>" + tag("currency", "EUR") + tag("priceFrom", "from")
				+ "<elements>" + elements + "</elements></holidays>");
	}

	/**
	 * The dated offers (SnowtrexBookingList), cheapest first, for the destination, arrival and duration
	 * of the search; offer_ids (the favorites, comma separated) keeps only those offers.
	 */
	private static void holidayOffers(BackendServer server, HttpExchange exchange, Map<String, String> query) throws Exception {
		String base = base(exchange);
		JSONObject holidays = new JSONObject(server.read("booking/holidays.json"));
		List<JSONObject> offers = offers(holidays, query);
		if (query.containsKey("offer_ids")) {
			List<String> ids = new ArrayList<String>();
			Collections.addAll(ids, query.get("offer_ids").split(","));
			for (int i = offers.size() - 1; i >= 0; i--) {
				if (!ids.contains(offers.get(i).getString("offerId"))) {
					offers.remove(i);
				}
			}
		}
		Collections.sort(offers, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Integer.compare(a.optInt("price"), b.optInt("price"));
			}
		});
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><offers>").append(tag("currency", "EUR")).append(tag("priceFrom", "from")).append("<elements>");
		for (JSONObject offer : offers) {
			JSONObject home = accommodation(holidays, offer);
			xml.append("<element>").append(tag("imageUrl", base + "/images/" + home.getJSONArray("images").getString(0)))
					.append(tag("title", home.getString("title"))).append(tag("subTitle", home.getString("place") + ", "))
					.append(tag("detailUrl", base + "/feeds/snowtrex_detail.xml?id=" + home.getInt("id"))).append(tag("type", "snowtrexDetail"))
					.append(tag("price", String.valueOf(offer.getInt("price")))).append(tag("priceColor", offer.getString("priceColor")))
					.append(tag("dateFrom", offer.getString("dateFrom"))).append(tag("dateTo", dateTo(offer)))
					.append(tag("starsCount", String.valueOf(home.getDouble("stars")))).append(tag("starsType", home.getString("starsType")))
					.append(tag("offerId", offer.getString("offerId"))).append(tag("countryCode", home.getString("country").toUpperCase(Locale.ROOT)))
					.append("</element>");
		}
		xml.append("</elements></offers>");
		BackendServer.send(exchange, 200, "text/xml", xml.toString());
	}

	/**
	 * A holiday home (id, the first when none is given) with its offers as elements: a tap on one
	 * phones the booking line of the user's country (country_code) and calls the offer's tracking url.
	 */
	private static void holidayDetail(BackendServer server, HttpExchange exchange, Map<String, String> query) throws Exception {
		String base = base(exchange);
		JSONObject holidays = new JSONObject(server.read("booking/holidays.json"));
		JSONObject home = byId(holidays.getJSONArray("accommodations"), number(query.get("id"), 11));
		if (home == null) {
			BackendServer.send(exchange, 404, "text/plain", "Not found");
			return;
		}
		JSONObject phones = holidays.getJSONObject("phones");
		String phone = phones.optString(orEmpty(query.get("country_code")).toUpperCase(Locale.ROOT), phones.getString("default"));
		String detailUrl = base + "/feeds/snowtrex_detail.xml?id=" + home.getInt("id");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><detail>");
		xml.append(tag("title", home.getString("title"))).append(tag("subTitle", home.getString("place"))).append(tag("description", home.getString("description")))
				.append(tag("address", home.getString("address"))).append(tag("latitude", String.valueOf(home.getDouble("latitude"))))
				.append(tag("longitude", String.valueOf(home.getDouble("longitude")))).append(tag("countryCode", home.getString("country").toUpperCase(Locale.ROOT)))
				.append(tag("isAccommodation", "true")).append(tag("starsCount", String.valueOf(home.getDouble("stars")))).append(tag("starsType", home.getString("starsType")));
		xml.append(images(base, home));
		xml.append("<buttons><button>").append(tag("icon", "icon_heart.png")).append(tag("url", detailUrl)).append(tag("type", "toggleDetailFavorite"))
				.append(tag("favoriteTitle", home.getString("title"))).append(tag("favoriteType", "snowtrexDetail")).append("</button></buttons>");
		xml.append("<links><link>").append(tag("url", base + "/feeds/snowtrex_booking_list.xml?resort=" + home.getString("resort")))
				.append(tag("text", "All offers in " + home.getString("place").split(",")[0])).append(tag("type", "snowtrexBookingList")).append("</link></links>");
		xml.append("<elements>").append(tag("currency", "EUR")).append(tag("priceFrom", "from"));
		JSONArray offers = holidays.getJSONArray("offers");
		for (int i = 0; i < offers.length(); i++) {
			JSONObject offer = offers.getJSONObject(i);
			if (offer.getInt("accommodation") != home.getInt("id")) {
				continue;
			}
			xml.append("<element>").append(tag("title", offer.getInt("nights") == 7 ? "1 week" : offer.getInt("nights") / 7 + " weeks")).append(tag("icon", "icon_st_phone.png"))
					.append(tag("url", phone)).append(tag("type", "snowtrexPhone")).append(tag("price", String.valueOf(offer.getInt("price"))))
					.append(tag("priceColor", offer.getString("priceColor"))).append(tag("dateFrom", offer.getString("dateFrom"))).append(tag("dateTo", dateTo(offer)))
					.append(tag("offerId", offer.getString("offerId"))).append(tag("snowtrexUrl", base + "/feeds/snowtrex_call?offer_id=" + offer.getString("offerId")))
					.append("</element>");
		}
		xml.append("</elements></detail>");
		BackendServer.send(exchange, 200, "text/xml", xml.toString());
	}

	/** The offers for the destination (country, region or resort), arrival and duration of the request. */
	private static List<JSONObject> offers(JSONObject holidays, Map<String, String> query) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray offers = holidays.getJSONArray("offers");
		for (int i = 0; i < offers.length(); i++) {
			JSONObject offer = offers.getJSONObject(i);
			JSONObject home = accommodation(holidays, offer);
			boolean matches = orEmpty(query.get("arrival")).length() == 0 || query.get("arrival").equals(offer.getString("dateFrom"));
			matches &= orEmpty(query.get("duration")).length() == 0 || query.get("duration").equals(String.valueOf(offer.getInt("nights")));
			for (String parameter : DESTINATION_PARAMETERS) {
				matches &= orEmpty(query.get(parameter)).length() == 0 || query.get(parameter).equalsIgnoreCase(home.getString(parameter));
			}
			if (matches) {
				list.add(offer);
			}
		}
		return list;
	}

	private static JSONObject accommodation(JSONObject holidays, JSONObject offer) throws Exception {
		return byId(holidays.getJSONArray("accommodations"), offer.getInt("accommodation"));
	}

	private static String dateTo(JSONObject offer) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(format.parse(offer.getString("dateFrom")));
		calendar.add(Calendar.DATE, offer.getInt("nights"));
		return format.format(calendar.getTime());
	}

	private static String current(String title, String parameter, String value) {
		return "<current>" + tag("title", title) + tag("parameter", parameter) + tag("value", orEmpty(value)) + "</current>";
	}

	private static String item(String title, String parameter, String value) {
		return "<item>" + tag("title", title) + tag("parameter", parameter) + tag("value", value) + "</item>";
	}

	/* ---------------------------------------------------------------- helpers */

	private static String images(String base, JSONObject house) throws Exception {
		StringBuilder xml = new StringBuilder("<images>");
		JSONArray images = house.getJSONArray("images");
		for (int i = 0; i < images.length(); i++) {
			xml.append("<image>").append(tag("url", base + "/images/" + images.getString(i))).append(tag("caption", house.getString("title") + " " + (i + 1))).append("</image>");
		}
		return xml.append("</images>").toString();
	}

	private static JSONObject byId(JSONArray array, int id) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).getInt("id") == id) {
				return array.getJSONObject(i);
			}
		}
		return null;
	}

	/** This server's address as the app reached it. */
	private static String base(HttpExchange exchange) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort());
	}

	private static String persons(int rooms, int adults, List<Integer> childAges) {
		String text = rooms + (rooms == 1 ? " room, " : " rooms, ") + adults + (adults == 1 ? " adult" : " adults");
		if (childAges.size() > 0) {
			text += ", " + childAges.size() + (childAges.size() == 1 ? " child" : " children") + " (" + childAges.toString().replaceAll("[\\[\\] ]", "") + ")";
		}
		return text;
	}

	/** yyyy-MM-dd as dd.MM.yyyy; anything else as it is. */
	private static String displayDate(String date) {
		String[] parts = orEmpty(date).split("-");
		return parts.length == 3 ? parts[2] + "." + parts[1] + "." + parts[0] : orEmpty(date);
	}

	/** Great-circle distance in km. */
	private static double distanceKm(double latitude1, double longitude1, double latitude2, double longitude2) {
		double dLatitude = Math.toRadians(latitude2 - latitude1), dLongitude = Math.toRadians(longitude2 - longitude1);
		double a = Math.sin(dLatitude / 2) * Math.sin(dLatitude / 2)
				+ Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.sin(dLongitude / 2) * Math.sin(dLongitude / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static int number(String text, int fallback) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	private static String capitalized(String text) {
		return text.length() == 0 ? text : text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
	}

	private static String orEmpty(String text) {
		return text == null ? "" : text;
	}

	private static String tag(String name, String value) {
		return "<" + name + ">" + escaped(value) + "</" + name + ">";
	}

	private static String escaped(String text) {
		return orEmpty(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}
}
