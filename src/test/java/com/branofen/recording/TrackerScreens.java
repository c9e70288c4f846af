package com.branofen.recording;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.branofen.manager.HttpManager;
import com.branofen.login.SignIn;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.UnitsManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import fenbevio.branofen.R;
import server.BackendServer;

/**
 * Base of the tracker's tests: runs the replacement backend, with GPS on and the storage mounted (what TypeManager
 * asks of a recording), signs in as the app does and stands in for the system where Robolectric needs it: the
 * RecordingService that binding creates, and the GPS fixes.
 */
public abstract class TrackerScreens {

	/**
	 * Same host and port as the backend that BackendServer.start runs; every URL the tests build
	 * or expect starts with it.
	 */
	protected static final String BASE = "http://localhost:8377";
	protected BackendServer backendServer;
	protected Context context;
	protected ServiceController<RecordingService> service;
	private ActivityController<Recording> recordingController;

	@Before
	public void startBackend() throws Exception {
		// singletons that keep the context, cookies and login of an earlier test
		SignIn.reset();
		context = RuntimeEnvironment.getApplication();
		// Kilometers, so the figures the subclasses expect read in km and km/h. The write is
		// committed before UnitsManager.update runs.
		context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit().putString("distance", "kilometers").commit();
		UnitsManager.update();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// GPS is enabled here so a recording can start at all; fix() feeds positions through this
		// same provider.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		backendServer = BackendServer.start();
	}

	@After
	public void stopBackend() {
		// leaving the screen unbinds it, which ends its polling loop; then the service goes
		if (recordingController != null) {
			// The screen goes first: destroying the service while the screen is still bound would
			// leave its polling loop running.
			recordingController.pause().stop().destroy();
		}
		if (service != null) {
			service.destroy();
		}
		// Stopped last so nothing polls a server that is gone. Subclasses that stop it themselves
		// must start it again.
		backendServer.stop();
	}

	/** Signs in through HttpManager.httpPostLogin and keeps the login as Login does (sharedPreferences). */
	protected void signIn(String login, String password) throws Exception {
		if (!SignIn.as(login, password)) {
			throw new AssertionError("sign in failed");
		}
	}

	/** A RecordingService, not yet created, that binding to RecordingService hands out (Robolectric creates no service). */
	protected ServiceController<RecordingService> recordingService() {
		ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class);
		// Registered before any activity is built, so a bind in the activity's create gets this
		// binder. The service is still not created at that point.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, RecordingService.class), service.get().onBind(null));
		return service;
	}

	/** Recording opened from its home item, with the RecordingService that it starts and binds to (in service). */
	protected Recording openRecording(String type) throws Exception {
		service = recordingService();
		recordingController = Robolectric.buildActivity(Recording.class, AppRunner.itemIntent(type)).create();
		// Created after the activity, whose create has already bound to the registered binder.
		service.create();
		final Recording recording = recordingController.start().postCreate(null).resume().visible().get();
		// waitFor gives false after its 15 s timeout rather than throwing, so the failure is
		// raised here.
		if (!waitFor(() -> recording.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE)) {
			throw new AssertionError("Recording did not load");
		}
		return recording;
	}

	/** Waits until the app's background tasks started so far (on AsyncTask's serial executor) have run. */
	protected static void backgroundDone() throws InterruptedException {
		final java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
		// The serial executor runs tasks in order, so when this marker runs, every task queued
		// before it has finished.
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
	}

	/** A fix from the GPS as the location manager reports it; speed in km/h, accuracy in m, no altitude: NaN. */
	protected static void fix(double latitude, double longitude, double altitude, float speed, float accuracy) {
		// a second later than the last one: the service asks for fixes at most every gps_interval
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		if (!Double.isNaN(altitude)) {
			location.setAltitude(altitude);
		}
		// The shown speed is in km/h and Location takes m/s: 36 km/h becomes 10 m/s.
		location.setSpeed(speed / 3.6f);
		location.setAccuracy(accuracy);
		// Stamped with the current time after the 2 s idle, so each fix is later than the one
		// before.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	/** The directory of the recordings on the external storage. */
	protected File recordings() {
		// The first character of path_recordings is dropped before the path is joined under the
		// external storage directory.
		return new File(Environment.getExternalStorageDirectory(), context.getString(R.string.path_recordings).substring(1));
	}

	/** A recording that the service saved (directory and file named by its start) and that was not sent. */
	protected File unsentRecording(long start) throws Exception {
		File directory = new File(recordings(), String.valueOf(start));
		directory.mkdirs();
		// The file and its directory are both named by the start in ms. Each track point ends in
		// seconds: 1771063200 is that start, and the following points are 300 s apart.
		Files.write(new File(directory, String.valueOf(start)).toPath(), ("{\"distance\": 1.33, \"distance_up\": 0.89, \"distance_down\": 0.44, \"altitude_up\": 400,"
				+ " \"altitude_down\": 150, \"speed_avg\": 21, \"speed_max\": 54, \"highest_point\": 1650, \"duration\": 900,"
				+ " \"startdate\": \"2026-02-14T10:00:00.000Z\", \"track\": \"11.22100,47.32600,0,1771063200.000 11.22100,47.33000,0,1771063500.000"
				+ " 11.22100,47.33400,0,1771063800.000 11.22100,47.33000,0,1771064100.000\"}").getBytes(StandardCharsets.UTF_8));
		return directory;
	}

	protected static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	protected static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// The timeout is 15000 ms. The result is false on timeout, so callers that care must check
		// it.
		return AppRunner.idleUntil(condition, 15000);
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
