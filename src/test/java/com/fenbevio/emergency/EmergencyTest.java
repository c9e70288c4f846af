/*
 * Opens the emergency screen, gives it a simulated GPS fix and checks the coordinates it prints,
 * both as decimals and as degrees, minutes and seconds. It then picks a country from the
 * emergency-call dialog and checks the dial intent the screen starts. A second test turns both
 * location providers off before the screen opens and checks that the location message shows and
 * the spinner does not. Each test builds its own activity through open(), which waits for the
 * loading frame to go away.
 */
package com.fenbevio.emergency;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.TypeManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import fenbevio.iseefeld.R;

/** Emergency: the user's coordinates, the countries' numbers and the call handed to the dialler. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {

	/**
	 * Builds the activity from the intent TypeManager maps the "emergency" type to, then idles up
	 * to 5000 ms until the loading frame is GONE. The idleUntil result is not checked, so a slow
	 * load only shows up in the assertions that follow.
	 */
	private static Emergency open() throws InterruptedException {
		Intent intent = TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent("emergency", "", "", -1, -1, null);
		Emergency emergency = Robolectric.buildActivity(Emergency.class, intent).setup().get();
		AppRunner.idleUntil(() -> emergency.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE, 5000);
		return emergency;
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void showsCoordinatesAndDialsTheChosenCountrysNumber() throws Exception {
		// a phone app to hand the call to
		ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
		// The shadow package manager gets an activity with a DEFAULT-category filter for
		// ACTION_DIAL on the tel scheme, so a dial intent started by the screen has an activity to
		// resolve to.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(dialer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("tel");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(dialer, filter);

		Emergency emergency = open();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(47.3305);
		location.setLongitude(11.187);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(location);
		// The condition is never true, so this runs the looper for the full 100 ms, giving the
		// screen time to take the simulated fix before its text views are read.
		AppRunner.idleUntil(() -> false, 100);
		// Decimal degrees are shown with six places, so 47.3305 becomes 47.330500.
		assertEquals("47.330500", ((TextView) emergency.findViewById(R.id.textViewLatitude)).getText().toString());
		assertEquals("11.187000", ((TextView) emergency.findViewById(R.id.textViewLongitude)).getText().toString());
		// Minutes and seconds are cut off, not rounded. For latitude, 0.3305 × 60 = 19.83 gives
		// 19', and 0.83 × 60 = 49.8 gives 49''. For longitude, 0.187 × 60 = 11.22 gives 11', and
		// 0.22 × 60 = 13.2 gives 13''.
		assertEquals("47° 19' 49'' N, 11° 11' 13'' E", ((TextView) emergency.findViewById(R.id.textViewLatitudeLongitude)).getText().toString());

		emergency.findViewById(R.id.frameLayoutEmergencyCall).performClick();
		ListView countries = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewList);
		List<String> names = AppRunner.listTexts(countries, R.id.textViewText);
		assertEquals(12, names.size());
		List<String> sorted = new ArrayList<String>(names);
		// Sorting a copy with the default locale's Collator and comparing it to the original
		// proves the dialog lists the twelve countries in collation order, not plain string order.
		Collections.sort(sorted, Collator.getInstance());
		assertEquals(sorted, names);
		// Austria, in the app's language
		int austria = names.indexOf(new Locale("", "AUT").getDisplayCountry(new Locale("en")));
		// Position and id are both the index of the row matching that English display name. The
		// click must start an ACTION_DIAL intent whose data is the tel: URI of that country's
		// number.
		countries.performItemClick(null, austria, austria);
		Intent call = shadowOf(emergency).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:140", call.getDataString());
	}

	@Test
	public void saysSoWhenLocationServicesAreOff() throws Exception {
		// Both providers are off before the activity exists, so the screen has no location source
		// from its first moment.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Emergency emergency = open();
		assertEquals(View.VISIBLE, emergency.findViewById(R.id.linearLayoutLocationMessage).getVisibility());
		// With no provider enabled, the progress bar must be GONE while the location message is
		// VISIBLE.
		assertEquals(View.GONE, emergency.findViewById(R.id.progressBar).getVisibility());
	}
}
