/*
 * Runs the booking screens under Robolectric against a local BackendServer that is started before
 * each test and stopped after it. BookingMask turns the form into a list URL, BookingList shows,
 * sorts, filters and maps the accommodations the feed returns, and BookingDetail shows one house
 * with its offers. Robolectric records started activities without launching them, so each screen
 * is built from the intent the one before it started. waitForContent idles until the loading frame
 * is gone before anything is read. setLocation runs before searches "near me" and distance
 * sorting, so that they have a position and kilometres as the unit.
 */
package com.fenbevio.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.manager.UnitsManager;
import com.google.android.gms.maps.SupportMapFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fenbevio.iseefeld.R;
import server.BackendServer;

/** Accommodation booking: the search form, the accommodations the backend finds, and their detail. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

	/**
	 * Every feed and page the screens load comes from the BackendServer on this port, and every
	 * URL the tests expect starts with it.
	 */
	private static final String BASE = "http://localhost:8377";
	/** Near Seefeld, where the search "near me" and the distances start. */
	private static final double LATITUDE = 47.3300, LONGITUDE = 11.1900;

	/**
	 * A new server is started for each test in setUp and stopped in tearDown, so its recorded
	 * requests never carry over between tests.
	 */
	private BackendServer backendServer;
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		backendServer = BackendServer.start();
	}

	@After
	public void tearDown() {
		backendServer.stop();
	}

	/**
	 * This works only for views that are TextViews; any other view fails the cast.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void waitForContent(Activity activity) throws Exception {
		// AppRunner.idleUntil returns whether the condition held within the limit of 10000, and
		// the assertion fails the test when the content never appears.
		assertTrue(AppRunner.idleUntil(() -> activity.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE, 10000));
	}

	/** The user's position near Seefeld, and kilometres as the unit of distance. */
	private void setLocation() {
		// The preference is committed before UnitsManager.update runs, so the update sees
		// kilometres.
		context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit().putString("distance", "kilometers").commit();
		UnitsManager.update();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(LATITUDE);
		location.setLongitude(LONGITUDE);
		location.setTime(System.currentTimeMillis());
		// The position becomes the last known GPS fix of the shadow LocationManager, stamped with
		// the current time.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	private static List<String> titles(ListView listView) {
		// This returns one title per row, in list order.
		return AppRunner.listTexts(listView, R.id.textViewTitle);
	}

	private BookingList openList(String query) throws Exception {
		// The query goes onto the list feed URL in the same form that BookingMask builds it, so
		// the list can be opened without the form.
		BookingList list = Robolectric.buildActivity(BookingList.class, new Intent(context, BookingList.class)
				.putExtra("url", BASE + "/feeds/booking_list.xml?" + query).putExtra("activeButton", -1)).setup().get();
		waitForContent(list);
		return list;
	}

	/** Taps an entry of the list's filter menu: sort orders, the map and the categories. */
	private static void chooseFilter(BookingList list, int icon, String category) throws Exception {
		ListView menu = (ListView) list.findViewById(R.id.listViewFilter);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			BookingFilterItem item = (BookingFilterItem) menu.getAdapter().getItem(i);
			// The category check is needed for entries whose icon alone does not single them out,
			// such as the sauna entry with icon 0.
			if (item.getIcon() == icon && (category == null || category.equals(item.getCategory()))) {
				menu.performItemClick(null, i, i);
				// The condition never holds, so this idles for the whole limit of 300, which gives
				// the list time to sort or filter.
				AppRunner.idleUntil(() -> false, 300);
				return;
			}
		}
		// When no entry matches the icon and category, the test fails here rather than going on
		// with the old list.
		throw new AssertionError("no filter entry " + category);
	}

	@Test
	public void theFormBuildsTheSearchAndKeepsItForTheNextVisit() throws Exception {
		setLocation();
		// The form is opened with the intent TypeManager builds for the bookingList type.
		Intent intent = TypeManager.getInstance(context).getIntent("bookingList", BASE + "/feeds/booking_mask.xml", "Accommodation", -1, -1, null);
		BookingMask mask = Robolectric.buildActivity(BookingMask.class, intent).setup().get();
		waitForContent(mask);
		assertEquals("Seefeld", text(mask, R.id.textViewRegion));
		assertEquals("1", text(mask, R.id.textViewNightsValue));
		// Nights start at 1, so six taps make 7.
		for (int i = 0; i < 6; i++) {
			mask.findViewById(R.id.frameLayoutNightsPlus).performClick();
		}
		// One more adult makes 2. One child adds an age row, and eight taps on it set that age to
		// 8.
		mask.findViewById(R.id.frameLayoutAdultsPlus).performClick();
		mask.findViewById(R.id.frameLayoutChildrenPlus).performClick();
		ViewGroup age = (ViewGroup) mask.findViewById(R.id.linearLayoutAge);
		for (int i = 0; i < 8; i++) {
			age.getChildAt(0).findViewById(R.id.frameLayoutAgePlus).performClick();
		}
		mask.dialogResult(0, 2); // the region "Near me"
		// Worked dates: arrival is tomorrow, and the date shown as the end is seven nights later,
		// in the short date format.
		Calendar arrival = Calendar.getInstance();
		arrival.add(Calendar.DATE, 1);
		String arrivalDate = new SimpleDateFormat("yyyy-MM-dd").format(arrival.getTime());
		arrival.add(Calendar.DATE, 7);
		assertEquals(java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(arrival.getTime()), text(mask, R.id.textViewDateTo));

		((ViewGroup) mask.findViewById(R.id.linearLayoutButtons)).getChildAt(0).performClick();
		// The first button starts the search. For "Near me" the URL carries the position from
		// setLocation, and it lists the children by their ages, here 8.
		Intent search = shadowOf(mask).getNextStartedActivity();
		assertEquals(BookingList.class.getName(), search.getComponent().getClassName());
		assertEquals(BASE + "/feeds/booking_list.xml?latitude=" + LATITUDE + "&longitude=" + LONGITUDE + "&type=hotel&arrival=" + arrivalDate
				+ "&nights=7&rooms=1&adults=2&children=8", search.getStringExtra("url"));

		// the list's "new search" opens the form again, as it was left, with the search among the earlier ones
		BookingList list = Robolectric.buildActivity(BookingList.class, search).setup().get();
		waitForContent(list);
		((ViewGroup) list.findViewById(R.id.linearLayoutButtons2)).getChildAt(0).performClick();
		// The first button of linearLayoutButtons2 is the list's "new search", and its intent
		// reopens the form.
		BookingMask again = Robolectric.buildActivity(BookingMask.class, shadowOf(list).getNextStartedActivity()).setup().get();
		waitForContent(again);
		// The form comes back with the region, nights and child age it was left with.
		assertEquals("Near me", text(again, R.id.textViewRegion));
		assertEquals("7", text(again, R.id.textViewNightsValue));
		assertEquals("8", ((TextView) ((ViewGroup) again.findViewById(R.id.linearLayoutAge)).getChildAt(0).findViewById(R.id.textViewAgeValue)).getText().toString());
		ViewGroup history = (ViewGroup) again.findViewById(R.id.linearLayoutHistory);
		assertEquals(View.VISIBLE, history.getVisibility());
		// The earlier search is read from the second child of the history layout.
		String earlier = ((TextView) history.getChildAt(1).findViewById(R.id.textViewText)).getText().toString();
		assertTrue(earlier, earlier.contains("Nights 7") && earlier.contains("Adults 2") && earlier.contains("Children 1, Age 8"));
	}

	@Test
	public void theListSortsFiltersAndMapsWhatTheBackendFinds() throws Exception {
		setLocation();
		BookingList list = openList("latitude=" + LATITUDE + "&longitude=" + LONGITUDE + "&type=hotel&arrival=2027-01-10&nights=7&rooms=1&adults=2");
		ListView listView = (ListView) list.findViewById(R.id.listView);
		// cheapest first: 7 nights for two adults
		assertEquals(Arrays.asList("Gasthof Leutascherhof", "Hotel Alpenrose", "Hotel Klosterbräu"), titles(listView));
		// With no sort chosen the list runs from cheapest to dearest: 980, 1330, 2240.
		assertEquals(Arrays.asList("980 EUR", "1330 EUR", "2240 EUR"), AppRunner.listTexts(listView, R.id.textViewPrice));
		assertEquals("Hotel near you, arrival 10.01.2027, 7 nights: 1 room, 2 adults", text(list, R.id.textViewBookingRequest));

		// The star entry reverses the price order here, and the A–Z entry then sorts the titles
		// alphabetically.
		chooseFilter(list, R.drawable.icon_star, null);
		assertEquals(Arrays.asList("Hotel Klosterbräu", "Hotel Alpenrose", "Gasthof Leutascherhof"), titles(listView));
		chooseFilter(list, R.drawable.icon_az, null);
		assertEquals(Arrays.asList("Gasthof Leutascherhof", "Hotel Alpenrose", "Hotel Klosterbräu"), titles(listView));
		chooseFilter(list, R.drawable.icon_crosshair, null);
		assertEquals(Arrays.asList("Hotel Klosterbräu", "Hotel Alpenrose", "Gasthof Leutascherhof"), titles(listView));
		// The crosshair entry sorts nearest first, with distances from the setLocation position
		// shown in kilometres.
		assertEquals(Arrays.asList("0.1 km", "0.2 km", "5.7 km"), AppRunner.listTexts(listView, R.id.textViewDistance));

		// a category whose icon the app lacks is offered all the same, with no icon
		chooseFilter(list, 0, "sauna");
		// The count is polled because filtering may finish after the 300 pause in chooseFilter.
		assertTrue(AppRunner.idleUntil(() -> listView.getAdapter().getCount() == 0, 5000));
		// the category "wellness" leaves the two spa hotels, in the list and as pins on the map
		chooseFilter(list, R.drawable.icon_massage, "wellness");
		assertTrue(AppRunner.idleUntil(() -> listView.getAdapter().getCount() == 2, 5000));
		assertEquals(Arrays.asList("Hotel Klosterbräu", "Hotel Alpenrose"), titles(listView));
		chooseFilter(list, R.drawable.icon_map, null);
		SupportMapFragment map = (SupportMapFragment) list.getSupportFragmentManager().findFragmentById(R.id.map);
		// The map holds three markers: the two wellness hotels and the user's position.
		assertTrue(AppRunner.idleUntil(() -> map.getMap().getMarkers().size() == 3, 5000)); // two pins and the user
		List<String> pins = new ArrayList<String>();
		for (int i = 0; i < map.getMap().getMarkers().size(); i++) {
			pins.add(map.getMap().getMarkers().get(i).getTitle());
		}
		// containsAll is used because the markers can come in any order.
		assertTrue(pins.toString(), pins.containsAll(Arrays.asList("Hotel Klosterbräu", "Hotel Alpenrose")));
	}

	/** The price order the list takes when the app is set to show the most expensive first (expensive_price_first). */
	@Test
	public void theReversePriceOrderPutsTheDearestFirst() {
		List<BookingListItem> items = new ArrayList<BookingListItem>();
		for (float price : new float[] { 1330, 980, 2240, 980 }) {
			// Only the title and the price are set here. The title holds the price as a whole
			// number, so the order can be read back.
			items.add(new BookingListItem("", String.valueOf((int) price), "", 0, 0, 0, "", "", "", "", 0, "", "", price, "", null, null));
		}
		Collections.sort(items, ComparatorPriceReverse.getInstance());
		List<String> order = new ArrayList<String>();
		for (BookingListItem item : items) {
			order.add(item.getTitle());
		}
		// The two equal prices of 980 both come last, after 2240 and 1330.
		assertEquals(Arrays.asList("2240", "1330", "980", "980"), order);
	}

	@Test
	public void roomsChildrenAndNightsDecideWhatIsFree() throws Exception {
		// a child of 8 pays the child rate, one of 4 nothing; three persons fit only the Alpenrose's rooms
		BookingList family = openList("region=seefeld&type=hotel&arrival=2027-01-10&nights=7&rooms=1&adults=1&children=8,4");
		// With one adult and children aged 8 and 4, only the Alpenrose is left, at 980 EUR.
		assertEquals(Arrays.asList("Hotel Alpenrose"), titles((ListView) family.findViewById(R.id.listView)));
		assertEquals(Arrays.asList("980 EUR"), AppRunner.listTexts((ListView) family.findViewById(R.id.listView), R.id.textViewPrice));
		// the chalet takes guests for a week at least
		BookingList shortStay = openList("region=leutasch&type=apartment&arrival=2027-01-10&nights=6&rooms=1&adults=2");
		// Six nights is below the chalet's week minimum, so the list stays empty and the request
		// line says that nothing free was found for this request.
		assertEquals(0, ((ListView) shortStay.findViewById(R.id.listView)).getAdapter().getCount());
		assertEquals("No free accommodation found for: Apartment in Leutasch, arrival 10.01.2027, 6 nights: 1 room, 2 adults",
				text(shortStay, R.id.textViewBookingRequest));
	}

	@Test
	public void theDetailShowsTheHouseWithItsOffersAndTheRequest() throws Exception {
		BookingList list = openList("region=seefeld&type=hotel&arrival=2027-01-10&nights=7&rooms=1&adults=2");
		ListView listView = (ListView) list.findViewById(R.id.listView);
		// The first row, Hotel Alpenrose, opens BookingDetail.
		listView.performItemClick(null, 0, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(BookingDetail.class.getName(), intent.getComponent().getClassName());
		BookingDetail detail = Robolectric.buildActivity(BookingDetail.class, intent).setup().get();
		waitForContent(detail);
		assertEquals("Hotel Alpenrose", text(detail, R.id.textViewTitle));
		assertEquals("Innsbrucker Strasse 12, 6100 Seefeld", text(detail, R.id.textViewAddress));
		assertEquals("Hotel in Seefeld, arrival 10.01.2027, 7 nights: 1 room, 2 adults", text(detail, R.id.textViewBookingRequest));
		ViewGroup offers = (ViewGroup) detail.findViewById(R.id.linearLayoutOffers);
		// The house has two offers, and the first one repeats the stay and its price.
		assertEquals(2, offers.getChildCount());
		assertEquals("7 nights, 1 room, 2 adults: 1330 EUR", ((TextView) offers.getChildAt(0).findViewById(R.id.textViewSubTitle)).getText().toString());
		// the offer opens the house's booking request page for this stay
		offers.getChildAt(0).performClick();
		String requestPage = shadowOf(detail).getNextStartedActivity().getStringExtra("url");
		// startsWith allows further parameters after the house id, the arrival and the nights.
		assertTrue(requestPage, requestPage.startsWith(BASE + "/feeds/booking_request.html?id=1&arrival=2027-01-10&nights=7"));
		ViewGroup links = (ViewGroup) detail.findViewById(R.id.linearLayoutLinks);
		// The first link row is the booking request.
		assertEquals("Booking request", ((TextView) ((ViewGroup) links.getChildAt(0)).getChildAt(0)).getText().toString());
		// the map button and the two buttons of the feed (favorite, phone)
		assertEquals(3, ((ViewGroup) detail.findViewById(R.id.linearLayoutButtons)).getChildCount());
	}
}
