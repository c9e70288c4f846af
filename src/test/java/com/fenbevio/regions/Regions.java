package com.fenbevio.regions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.fenbevio.main.AppRunner;
import com.fenbevio.main.CoverPicture;
import com.fenbevio.manager.UnitsManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import fenbevio.iseefeld.R;

/** What the region tests share: the device's position and units, the app started on a tab, rows, long presses. */
class Regions {

	/**
	 * The feed, image and expected intent URLs all start with this, so it has to match the host
	 * and port the test backend serves on.
	 */
	static final String BASE = "http://localhost:8377";

	/** The last known GPS position, as the lists and details read it. */
	static void at(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		// Goes to the application's LocationManager through its Robolectric shadow, as a GPS fix.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** The units the user chose in the settings (UnitsManager reads them again). */
	static void units(String temperature, String distance) {
		// Written with commit() before update(), so the re-read finds the new values. The file
		// name and keys must be the ones the app reads.
		RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit()
				.putString("temperature", temperature).putString("distance", distance).commit();
		UnitsManager.update();
	}

	/** CoverPicture started from the launcher, once its first tab's page shows a list with rows. */
	static CoverPicture startOnTab() throws InterruptedException {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		CoverPicture coverPicture = Robolectric.buildActivity(CoverPicture.class, intent).setup().get();
		// Waits up to 15 s for the first tab's fragment, its view and at least one row. shown()
		// gives -1 until the list has an adapter.
		AppRunner.idleUntil(() -> page(coverPicture) != null && shown((ListView) page(coverPicture).findViewById(R.id.listView)) > 0, 15000);
		return coverPicture;
	}

	/** The fragment of CoverPicture's first tab (FragmentPagerAdapter tags its pages by the pager's id and position). */
	static Fragment tab(CoverPicture coverPicture) {
		// Null until the pager adapter has added page 0.
		return coverPicture.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":0");
	}

	static View page(CoverPicture coverPicture) {
		// Null while the tab's fragment or its view does not exist yet.
		return tab(coverPicture) == null ? null : tab(coverPicture).getView();
	}

	static int shown(ListView listView) {
		// -1 keeps "no list or adapter yet" apart from an adapter with no rows (0).
		return listView == null || listView.getAdapter() == null ? -1 : listView.getAdapter().getCount();
	}

	static List<String> names(ListView listView) {
		return AppRunner.listTexts(listView, R.id.textViewName);
	}

	/**
	 * The home config saved as the private file "plist", as CoverPicture leaves it at the start; the region details
	 * read their row templates from it.
	 */
	static void savePlist() throws Exception {
		InputStream in = new URL(BASE + "/feeds/home.json").openStream();
		// Needs the backend running. The whole file is overwritten on each call.
		OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("plist", Context.MODE_PRIVATE);
		out.write(in.readAllBytes());
		out.close();
		in.close();
	}

	/** Presses and holds a row, then answers the dialog that asks about favorites with its left button (OK). */
	static void longPressAndConfirm(ListView listView, int position) {
		// A fresh row from the adapter with no recycled view, not the child on screen. Its
		// position is also passed as the id.
		View row = listView.getAdapter().getView(position, null, listView);
		listView.getOnItemLongClickListener().onItemLongClick(listView, row, position, position);
		// Null if the long press showed no dialog; the click then throws a NullPointerException.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.frameLayoutLeft).performClick();
	}
}
