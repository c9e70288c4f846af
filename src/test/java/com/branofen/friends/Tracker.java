package com.branofen.friends;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.branofen.manager.HttpManager;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;


import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import fenbevio.branofen.R;

/** What the social tests share: the backend's answers, a GPS fix. */
public class Tracker {

	public static final String BASE = "http://localhost:8377";

	/** GET of a tracker endpoint (url_base + path) with the session, as the screens send it. */
	public static JSONObject get(String path) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The answer must be a single JSON object. An array or other text throws JSONException.
		return new JSONObject(HttpManager.getInstance(context).httpGet(context.getString(R.string.url_base) + path, true));
	}

	/** Taps the map's pin at this point (just above it, inside the pin), with the window laid out at a phone's size. */
	public static void tapPin(MapView mapView, double latitude, double longitude) {
		View window = mapView.getRootView();
		// A fixed 720×1280 layout gives the map a size, so the projection puts a point at the same
		// pixel on every run.
		window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 720, 1280);
		// GeoPoint takes microdegrees, truncated by the cast. For example, 47.3427 becomes
		// 47342700.
		Point pin = mapView.getProjection().toPixels(new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6)), null);
		// Down and up at the same spot make a tap, not a drag. The 5 px upward offset keeps the
		// touch on the pin above its anchor.
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, pin.x, pin.y - 5, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, pin.x, pin.y - 5, 0));
	}

	/** Makes this the device's last GPS fix (and tells the listeners). */
	public static void gps(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(locationManager).simulateLocation(location);
	}
}
