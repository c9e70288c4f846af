package com.fenbevio.bestof;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fenbevio.main.AppRunner;
import com.fenbevio.main.CoverPicture;
import com.fenbevio.manager.TypeManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import fenbevio.iseefeld.R;
import server.BackendServer;

/** Opens the guide screens as the app's navigation does and reads what they show. */
public class GuideRunner {

	public static final String BASE = "http://localhost:8377";

	/**
	 * The backend, serving the home config with only the tabs of these types (CoverPicture builds all its tabs
	 * at once, and the others are other screens' business). The cut config lives in a copy of the data folder.
	 */
	public static BackendServer startWithTabs(String... types) throws Exception {
		// The cut config is written into a copy, so the data folder itself is never changed.
		Path data = Paths.get("stubs/server/data");
		Path copy = Paths.get("target/guides-data");
		// An earlier run's copy is removed first, because Files.copy throws when the target file
		// already exists.
		if (Files.exists(copy)) {
			try (Stream<Path> old = Files.walk(copy)) {
				// Reverse order deletes children before their directory, since File.delete fails
				// on a directory that is not empty.
				old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		try (Stream<Path> paths = Files.walk(data)) {
			// Files.walk yields a directory before its contents, so createDirectories always runs
			// before the files inside it are copied.
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = copy.resolve(data.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target);
				}
			}
		}
		Path homeJson = copy.resolve("feeds/home.json");
		JSONObject home = new JSONObject(new String(Files.readAllBytes(homeJson), StandardCharsets.UTF_8));
		JSONArray tabs = home.getJSONArray("tabs");
		JSONArray kept = new JSONArray();
		for (int i = 0; i < tabs.length(); i++) {
			// Tabs keep the config's order, not the order of the arguments. With no types given,
			// the home config has no tabs at all.
			if (Arrays.asList(types).contains(tabs.getJSONObject(i).getString("type"))) {
				kept.put(tabs.getJSONObject(i));
			}
		}
		home.put("tabs", kept);
		Files.write(homeJson, home.toString().getBytes(StandardCharsets.UTF_8));
		// The property is set only around the start and is cleared even when start throws, so it
		// does not stay set for later starts in the same JVM.
		System.setProperty("backend.data", copy.toString());
		try {
			return BackendServer.start();
		} finally {
			System.clearProperty("backend.data");
		}
	}

	/** CoverPicture started from the launcher, once its pager shows the tabs of the config. */
	public static CoverPicture startCoverPicture() throws InterruptedException {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		CoverPicture coverPicture = Robolectric.buildActivity(CoverPicture.class, intent).setup().get();
		// Waits until every adapter page has its child view, so all tabs are built. The result is
		// not checked: after 20 s it returns whatever is there.
		AppRunner.idleUntil(() -> coverPicture.getViewPager() != null && coverPicture.getViewPager().getAdapter() != null
				&& coverPicture.getViewPager().getChildCount() == coverPicture.getViewPager().getAdapter().getCount(), 20000);
		return coverPicture;
	}

	/** The tabs' titles, read from the tab specs (Robolectric's TabHost keeps them, not the TabWidget). */
	public static List<String> tabTitles(CoverPicture coverPicture) {
		TabHost tabHost = (TabHost) coverPicture.findViewById(android.R.id.tabhost);
		List<String> titles = new ArrayList<String>();
		// Assumes the tags are "0", "1", … with no gaps. The loop stops at the first missing one.
		for (int i = 0; shadowOf(tabHost).getSpecByTag(String.valueOf(i)) != null; i++) {
			View indicator = shadowOf(shadowOf(tabHost).getSpecByTag(String.valueOf(i))).getIndicatorAsView();
			titles.add(((TextView) indicator.findViewById(R.id.textViewTitleMultiLine)).getText().toString());
		}
		return titles;
	}

	/** The screen that TypeManager opens for a config item of this type and url (path below the backend). */
	public static <T extends Activity> T open(Class<T> screen, String type, String path) {
		return Robolectric.buildActivity(screen, openIntent(type, path)).setup().get();
	}

	/** The intent that TypeManager builds for a config item, as the overview passes it (no title). */
	public static Intent openIntent(String type, String path) {
		// An empty title and -1, -1, null are what the overview passes.
		return TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent(type, BASE + path, "", -1, -1, null);
	}

	/** Starts the screen with an intent that another screen started. */
	public static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The user's last known position, as the GPS gives it. */
	public static void locateUser(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** The texts of a list's rows once it shows this many, or what it shows after 10 s. */
	public static List<String> rows(ListView listView, int textViewId, int count) throws InterruptedException {
		// The wait's result is not checked, so on timeout the rows shown so far are returned and
		// the caller's assertion reports them.
		AppRunner.idleUntil(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == count, 10000);
		return AppRunner.listTexts(listView, textViewId);
	}

	/** Searches as the user does: opens the action bar's search field, types the text and hits search. */
	public static void search(Activity activity, String text) {
		activity.findViewById(R.id.frameLayoutSearch).performClick();
		EditText editText = (EditText) activity.findViewById(R.id.editTextSearch);
		editText.setText(text);
		editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** Taps the marker's info window on the map. */
	public static void clickInfoWindow(SupportMapFragment mapFragment, Marker marker) {
		marker.showInfoWindow();
		// the map's own view (inside the fragment's frame) shows the window as its last child
		ViewGroup view = (ViewGroup) mapFragment.getView();
		// Descends through first children only, so the map frame must lie on that chain and every
		// view along it must be a ViewGroup.
		while (!view.getClass().getSimpleName().equals("MapFrame")) {
			view = (ViewGroup) view.getChildAt(0);
		}
		view.getChildAt(view.getChildCount() - 1).performClick();
	}

	/** The titles of the map's markers, in the order they were added. */
	public static List<String> markerTitles(GoogleMap googleMap) {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : googleMap.getMarkers()) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	/**
	 * Takes the intent off the shadow's queue. A second call gives the next started intent, or
	 * null.
	 */
	public static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
