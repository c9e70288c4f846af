package com.fenbevio.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.fenbevio.manager.TypeManager;
import com.fenbevio.statistics.ActivityStatistics;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import fenbevio.iseefeld.R;

/** Starts the app as the launcher does and reads what its screen shows. */
public class AppRunner {

	/** Runs the main looper until the condition holds, while the app's background tasks work. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		// The timeout is on the wall clock because the app's background tasks run in real time,
		// not on the paused looper.
		long end = System.currentTimeMillis() + timeoutMillis;
		// A timeout of zero or less returns false without checking the condition once.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			// Gives background threads time to post their results before the looper is idled
			// again.
			Thread.sleep(50);
		}
		// A timeout does not throw; callers that need the condition assert the result.
		return false;
	}

	/**
	 * As if the app's process started anew. Robolectric gives each test a new application, but the app's
	 * singletons keep the context (and with it the files, preferences and database) of the test that
	 * made them, so they are dropped.
	 */
	public static void newProcess() throws Exception {
		// Each class here must have a static field named "instance", or getDeclaredField throws. A
		// new singleton that keeps a context belongs in this list.
		Class<?>[] singletons = {com.fenbevio.manager.CacheManager.class, com.fenbevio.manager.HttpManager.class,
				com.fenbevio.manager.TypeManager.class, com.fenbevio.manager.SponsorManager.class, com.fenbevio.manager.ImageManager.class,
				com.fenbevio.statistics.StatisticsDbHelper.class, com.branofen.manager.CacheManager.class, com.branofen.manager.HttpManager.class};
		// Singletons are dropped before anything else runs, so the next getInstance binds to this
		// test's application.
		for (Class<?> singleton : singletons) {
			set(singleton, "instance", null);
		}
		set(ActivityStatistics.class, "sendStatisticsTaskIsExecuting", false);
	}

	/**
	 * Only static fields can be set, since the target object is null; setAccessible lets private
	 * fields be written.
	 */
	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** CoverPicture started from the launcher, once its tabs are built from the config (or it gave up). */
	public static CoverPicture startCoverPicture() throws InterruptedException {
		CoverPicture coverPicture = launch();
		// The result is not checked: after 20 s the activity is returned even with no tabs, and
		// callers check the tabs themselves.
		idleUntil(() -> tabTitles(coverPicture).size() > 0, 20000);
		return coverPicture;
	}

	/** CoverPicture started from the launcher, its config still loading. */
	public static CoverPicture launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(CoverPicture.class, intent).setup().get();
	}

	/** The fragment of the tab at this position (FragmentPagerAdapter tags each page's fragment so). */
	public static Fragment page(CoverPicture coverPicture, int position) {
		// Null while the pager has not made the page at this position.
		return coverPicture.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
	}

	/** The texts of the text views with this id in a view tree, in layout order. */
	public static List<String> texts(View view, int textViewId) {
		List<String> texts = new ArrayList<String>();
		// The view itself comes before its children, depth first, which gives layout order.
		if (view instanceof TextView && view.getId() == textViewId) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i), textViewId));
		}
		return texts;
	}

	public static List<String> tabTitles(CoverPicture coverPicture) {
		List<String> titles = new ArrayList<String>();
		TabWidget tabWidget = tabWidget(coverPicture);
		// With no TabWidget yet the list is empty; callers use that as "tabs not built".
		for (int i = 0; tabWidget != null && i < tabWidget.getTabCount(); i++) {
			titles.add(((TextView) tabWidget.getChildTabViewAt(i).findViewById(R.id.textViewTitleMultiLine)).getText().toString());
		}
		return titles;
	}

	/**
	 * The tab bar. Robolectric's TabHost shadow adds each tab's indicator to the TabHost itself, where
	 * they lie on top of each other; on a device TabHost.addTab adds it to the TabWidget (with the layout
	 * params that TabWidget gives an indicator, and no strips under custom indicator views), so they are
	 * moved there.
	 */
	public static TabWidget tabWidget(CoverPicture coverPicture) {
		TabHost tabHost = (TabHost) coverPicture.findViewById(android.R.id.tabhost);
		TabWidget tabWidget = (TabWidget) coverPicture.findViewById(android.R.id.tabs);
		// Child 0 is the tab content and stays. Every later child is an indicator, and it is moved
		// until none is left, so repeated calls move only newly added tabs.
		while (tabHost != null && tabWidget != null && tabHost.getChildCount() > 1) {
			View indicator = tabHost.getChildAt(1);
			tabHost.removeViewAt(1);
			indicator.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
			tabWidget.addView(indicator);
			tabWidget.setStripEnabled(false);
			// Keeps the selected indicator in step with the TabHost after each move.
			tabWidget.setCurrentTab(tabHost.getCurrentTab());
		}
		return tabWidget;
	}

	/** The texts of the rows that a list shows. */
	public static List<String> listTexts(ListView listView, int textViewId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// A new row is built for every adapter item, so rows outside the visible part are read
			// too.
			View row = listView.getAdapter().getView(i, null, listView);
			texts.add(((TextView) row.findViewById(textViewId)).getText().toString());
		}
		return texts;
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(View decorView, String path) throws Exception {
		// A fixed 720×1280 window, whatever display Robolectric sets.
		int width = 720, height = 1280;
		decorView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decorView.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decorView.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(path);
		// PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** The home.json overview item of this type, as the server gives it (before the test's backend address is put in). */
	public static JSONObject item(String type) throws Exception {
		// The path is relative to the working directory, and only the first tab's content is
		// searched.
		JSONArray content = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/feeds/home.json")), StandardCharsets.UTF_8))
				.getJSONArray("tabs").getJSONObject(0).getJSONArray("content");
		for (int i = 0; i < content.length(); i++) {
			if (content.getJSONObject(i).getString("type").equals(type)) {
				return content.getJSONObject(i);
			}
		}
		throw new AssertionError("no item " + type);
	}

	/**
	 * The intent that TypeManager builds for the home.json overview item of this type, with its url as CoverPicture
	 * reads it (a help link as "type;url", a list of items as their JSON) on the test's backend.
	 */
	public static Intent itemIntent(String type) throws Exception {
		JSONObject item = item(type);
		String url = item.optString("url", "");
		if (item.has("help")) {
			url = item.getJSONObject("help").getString("type") + ";" + item.getJSONObject("help").getString("url");
		}
		if (item.has("items")) {
			url = item.getJSONArray("items").toString();
		}
		// A missing radius is passed as -1.
		return TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent(type, url.replace("@BASE@", "http://localhost:8377"), "", item.optInt("radius", -1), -1, null);
	}
}
