/*
 * Tests the AR activity on a simulated device backed by a local server. setUp sets the camera's
 * view angles, adds an accelerometer and a magnetic sensor, opens AR with a POI feed intent,
 * delivers two location fixes and then one event per sensor. Its order matters: the sensors exist
 * before the activity is built, and the fixes and sensor events come after. The tests draw the AR
 * view onto a legacy shadow canvas to read back texts and circles, tap it with touch events, and
 * check the POI list, the category switch and the map markers.
 */
package com.fenbevio.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.manager.UnitsManager;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSensor;

import fenbevio.iseefeld.R;
import server.BackendServer;

/**
 * Augmented reality: the phone stands upright in Seefeld (47.3300 N, 11.1870 E; its GPS says 1500 m, the
 * altitude data 1180 m) and its camera (60 x 45 degrees) looks north.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "en-rGB")
public class ARTest {

	private BackendServer backendServer;

	private AR ar;

	@Before
	public void setUp() throws Exception {
		backendServer = BackendServer.start();
		UnitsManager.update();
		Application application = RuntimeEnvironment.getApplication();
		// The camera feature is flagged so AR puts a CameraPreview into its frame, which the first
		// test checks.
		shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		// The 60 and 45 degree view angles set here are the spans the tests use to turn bearing
		// and elevation into pixels.
		parameters.set("horizontal-view-angle", "60");
		parameters.set("vertical-view-angle", "45");
		camera.setParameters(parameters);
		camera.release();
		SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
		// The sensors are added before the activity is built, so they are there when AR looks them
		// up to register its listeners.
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));

		// The intent comes from the type manager with the POI feed URL of the local backend.
		Intent intent = TypeManager.getInstance(application).getIntent("augmentedReality", "http://localhost:8377/feeds/ar_pois.xml", "", -1, -1, null);
		ar = Robolectric.buildActivity(AR.class, intent).setup().get();
		LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
		// a first fix 11 m off, then the next one a few seconds later
		Location first = user();
		first.setLatitude(47.3301);
		shadowOf(locationManager).simulateLocation(first);
		AppRunner.idleUntil(() -> ar.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE, 10000);
		// Five seconds pass between the two fixes, so the second one arrives as a later fix and
		// not a duplicate.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		shadowOf(locationManager).simulateLocation(user());
		shadowOf(Looper.getMainLooper()).idle();
		// gravity along the phone's y axis, the magnetic field pointing north and down
		for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
			float[] values = (sensor.getType() == Sensor.TYPE_ACCELEROMETER) ? new float[] { 0, 9.81f, 0 } : new float[] { 0, -40, -20 };
			// Each event gets the current elapsed-realtime timestamp, so it counts as a fresh
			// reading.
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
		}
	}

	@After
	public void tearDown() {
		backendServer.stop();
	}

	private static Location user() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(47.3300);
		location.setLongitude(11.1870);
		location.setAltitude(1500);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		// Both the wall-clock and elapsed-realtime times are set to now, so each fix counts as
		// current when it is delivered.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	private static ShadowLegacyCanvas draw(View view) {
		// With LEGACY graphics the canvas's shadow records each draw call, and Shadow.extract
		// returns it so the tests can read texts and circles back.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return (ShadowLegacyCanvas) Shadow.extract(canvas);
	}

	private static void tap(View view, float x, float y) {
		// Only ACTION_UP is sent, which is enough for a tap on the AR view.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void peakInViewIsPlacedByBearingDistanceAndHeight() throws Exception {
		assertTrue(((FrameLayout) ar.findViewById(R.id.frameLayoutAR)).getChildAt(0) instanceof CameraPreview);
		// the altitude of the user's place comes from the altitude data
		assertEquals("1180 m", ((TextView) ar.findViewById(R.id.textViewCurrentAltitude)).getText().toString());

		View arView = ar.findViewById(R.id.arView);
		ShadowLegacyCanvas canvas = draw(arView);
		// of the four peaks only the Gschwandtkopf (1495 m) lies within 30 degrees of north
		assertEquals(1, canvas.getTextHistoryCount());
		assertEquals("Gschwandtkopf", canvas.getDrawnTextEvent(0).text);
		// the radar (radius 50 px, centre at 60/60) shows all four, the farthest, the Hohe Munde to the west, on its rim
		List<float[]> dots = new ArrayList<float[]>();
		for (int i = 0; i < canvas.getCirclePaintHistoryCount(); i++) {
			// Only circles of radius 3 are radar dots, and each is stored as an offset from the
			// radar centre at 60/60.
			if (canvas.getDrawnCircle(i).radius == 3) {
				dots.add(new float[] { canvas.getDrawnCircle(i).centerX - 60, canvas.getDrawnCircle(i).centerY - 60 });
			}
		}
		assertEquals(4, dots.size());
		// A distance of 50 from the centre puts the first dot on the rim, and an x offset below
		// -45 places it to the west.
		assertEquals(50, Math.hypot(dots.get(0)[0], dots.get(0)[1]), 0.5);
		assertTrue(dots.get(0)[0] < -45);

		Location peak = new Location("");
		peak.setLatitude(47.3420);
		peak.setLongitude(11.1830);
		// bearingTo returns -180 to 180, so adding 360 and taking the remainder maps it to 0 to
		// 360, and -15 becomes 345.
		float bearing = (user().bearingTo(peak) + 360) % 360;
		// The height difference uses 1180 from the altitude data, not the 1500 reported by GPS.
		double elevation = Math.toDegrees(Math.atan((1495 - 1180) / user().distanceTo(peak)));
		// The view spans bearings 330 to 30, so a bearing of 345 lands at (345 - 330) / 60 = a
		// quarter of the width.
		float x = arView.getWidth() / 60f * (bearing - 330);
		// The horizon is the vertical middle, and each degree of elevation moves the point up by
		// height / 45.
		float y = (float) (arView.getHeight() / 2f - arView.getHeight() / 45f * elevation);
		// a tap beside the peak opens nothing, a tap on it shows its facts
		tap(arView, x + 100, y);
		assertEquals(View.GONE, ar.findViewById(R.id.frameLayoutTextField).getVisibility());
		tap(arView, x, y);
		assertEquals(View.VISIBLE, ar.findViewById(R.id.frameLayoutTextField).getVisibility());
		assertEquals("Gschwandtkopf", ((TextView) ar.findViewById(R.id.textViewTitle)).getText().toString());
		// The description is the distance in km with two decimals, then the height, then the
		// feed's text. The format follows the en-GB locale set in @Config.
		assertEquals(String.format("%.2f km, 1495 m\nFamily ski hill with a view over the plateau", user().distanceTo(peak) / 1000),
				((TextView) ar.findViewById(R.id.textViewDescription)).getText().toString());
	}

	@Test
	public void listByDistanceNavigationToAHutAndTheMiniMap() throws Exception {
		LinearLayout buttons = (LinearLayout) ar.findViewById(R.id.linearLayoutButtons2);
		View loadingMap = ar.findViewById(R.id.frameLayoutLoadingMap);
		// The test waits for the map's loading frame to go before using the buttons.
		AppRunner.idleUntil(() -> loadingMap.getVisibility() == View.GONE, 5000);
		// buttons: camera, list, map
		buttons.getChildAt(1).performClick();
		ListView pois = (ListView) ar.findViewById(R.id.listViewPOIs);
		assertEquals(View.VISIBLE, pois.getVisibility());
		// The POI list is ordered by distance from the user.
		assertEquals(Arrays.asList("Gschwandtkopf", "Seefelder Spitze", "Reither Spitze", "Hohe Munde"), AppRunner.listTexts(pois, R.id.textViewTitle));

		// the huts are a category to navigate to
		((LinearLayout) ar.findViewById(R.id.linearLayoutButtons1)).getChildAt(0).performClick();
		ListView categories = (ListView) ar.findViewById(R.id.listViewCategories);
		assertEquals(Arrays.asList("Peaks", "Huts"), AppRunner.listTexts(categories, R.id.textViewTitle));
		// Position 1 selects the huts, and clicking the first bottom button returns to the camera
		// view.
		categories.performItemClick(null, 1, 1);
		buttons.getChildAt(0).performClick();
		View arView = ar.findViewById(R.id.arView);
		ShadowLegacyCanvas canvas = draw(arView);
		// one hut lies ahead: its row is drawn in the middle above the bottom bar
		assertEquals(1, canvas.getTextHistoryCount());
		assertEquals("Gschwandtalm", canvas.getDrawnTextEvent(0).text);
		POI hut = (POI) pois.getAdapter().getItem(0);
		assertEquals("Gschwandtalm", hut.getTitle());
		// The tap lands 20 px from the right edge, halfway down the area above the 48 px bottom
		// bar, where the hut's row is drawn. Tapping a second time toggles it off.
		tap(arView, arView.getWidth() - 20, (arView.getHeight() - 48) / 2f);
		assertTrue(hut.getClicked());
		tap(arView, arView.getWidth() - 20, (arView.getHeight() - 48) / 2f);
		assertFalse(hut.getClicked());

		// the pins of the last category change are drawn before the next one is asked for
		AppRunner.idleUntil(() -> loadingMap.getVisibility() == View.GONE, 5000);
		buttons.getChildAt(2).performClick();
		SupportMapFragment mapFragment = (SupportMapFragment) ar.getSupportFragmentManager().findFragmentById(R.id.map);
		// Four markers are expected: the user's marker, which has no title, and the three huts.
		AppRunner.idleUntil(() -> mapFragment.getMap().getMarkers().size() == 4, 5000);
		List<String> titles = new ArrayList<String>();
		for (Marker marker : mapFragment.getMap().getMarkers()) {
			titles.add(marker.getTitle());
		}
		// the user and the huts, nearest first
		assertEquals(Arrays.asList(null, "Gschwandtalm", "Rosshütte", "Wildmoosalm"), titles);
	}
}
