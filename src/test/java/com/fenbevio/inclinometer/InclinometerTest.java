/*
 * Starts the inclinometer activity with a camera and two registered sensors, sends accelerometer
 * readings for a phone tilted by a known angle, and reads back the angle text that the
 * inclinometer view drew last. The sensors are added to the shadow SensorManager before the
 * activity is built, and readings are sent only after setup, so the activity's listeners receive
 * them. The drawn text comes from the legacy canvas history, which is why the class runs in LEGACY
 * graphics mode.
 */
package com.fenbevio.inclinometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import com.fenbevio.ar.CameraPreview;
import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSensor;

import fenbevio.iseefeld.R;

/** The inclinometer: the slope angle from the accelerometer of a phone laid on the slope, over the camera view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class InclinometerTest {

	private static void send(SensorManager sensorManager, Sensor sensor, float... values) {
		// Builds one event for the given sensor and values, timestamped from SystemClock, and
		// delivers it to the listeners registered on the shadow SensorManager at that moment.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	/** The text the view draws. */
	private static String shown(View view) {
		// Bitmap.createBitmap rejects a zero width or height, so the view must already be laid
		// out.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowLegacyCanvas shadowCanvas = (ShadowLegacyCanvas) Shadow.extract(canvas);
		// Takes the most recent text draw; if the view drew no text, the index is -1 and the
		// lookup fails.
		return shadowCanvas.getDrawnTextEvent(shadowCanvas.getTextHistoryCount() - 1).text;
	}

	@Test
	public void showsTheSlopeAngleOverTheCamera() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// Declared before the activity starts, since the test expects a CameraPreview in the
		// camera frame.
		shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magneticField = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensorManager).addSensor(accelerometer);
		shadowOf(sensorManager).addSensor(magneticField);

		Intent intent = TypeManager.getInstance(application).getIntent("inclinometer", "", "", -1, -1, null);
		Inclinometer inclinometer = Robolectric.buildActivity(Inclinometer.class, intent).setup().get();
		AppRunner.idleUntil(() -> inclinometer.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE, 5000);
		assertTrue(((FrameLayout) inclinometer.findViewById(R.id.frameLayoutCameraPreview)).getChildAt(0) instanceof CameraPreview);

		// the phone lies on a 30 degree slope, its top pointing downhill
		send(sensorManager, magneticField, 0, 20, -40);
		// Gravity is split over y and z: y = 9.81·sin 30° ≈ 4.905 and z = 9.81·cos 30° ≈ 8.496, so
		// the angle between gravity and the z axis is atan(4.905 / 8.496) = 30°.
		send(sensorManager, accelerometer, 0, 9.81f * (float) Math.sin(Math.toRadians(30)), 9.81f * (float) Math.cos(Math.toRadians(30)));
		View inclinometerView = inclinometer.findViewById(R.id.inclinometerView);
		assertEquals("30°", shown(inclinometerView));
		// a steeper slope of 37.6 degrees is shown rounded
		send(sensorManager, accelerometer, 0, 9.81f * (float) Math.sin(Math.toRadians(37.6)), 9.81f * (float) Math.cos(Math.toRadians(37.6)));
		// At 37.6° the readings are y ≈ 5.99 and z ≈ 7.77, and 37.6 rounds to 38.
		assertEquals("38°", shown(inclinometerView));
	}
}
