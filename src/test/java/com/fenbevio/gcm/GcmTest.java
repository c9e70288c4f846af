/*
 * Sends push messages to the app as broadcasts with the GCM receive action and checks that the
 * receiver starts GcmIntentService. It then runs that service's onHandleIntent on the test thread
 * and reads the single notification that results. The test checks where each notification's
 * content intent leads. A plain text goes to the dialog and type "web" goes to the Web screen. A
 * type no screen handles falls back to the text.
 */
package com.fenbevio.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fenbevio.dialog.DialogActivity;
import com.fenbevio.web.Web;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages: the receiver hands them to the service, which shows them as a notification. */
@RunWith(RobolectricTestRunner.class)
public class GcmTest {

	/** Delivers a push as GCM does and returns the notification it leaves. */
	private static Notification push(Intent message) {
		Application application = RuntimeEnvironment.getApplication();
		// The message is marked with the GCM receive action and the app's package as its category,
		// as a delivered push is.
		message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(application.getPackageName());
		application.sendBroadcast(message);
		// Idling the main looper lets the receiver run before the test looks for the service it
		// started.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(application).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// Calling onHandleIntent directly posts the notification synchronously instead of on the
		// service's worker thread.
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
		NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		// There is exactly one notification after every push, including the second and third. Each
		// new push therefore replaces the last one rather than adding to it.
		assertEquals(1, shadowOf(notificationManager).size());
		return shadowOf(notificationManager).getNotification(0);
	}

	@Test
	public void aTextOpensTheDialogAndATypeWhatTypeManagerMapsItTo() {
		Notification text = push(new Intent().putExtra("message", "Fresh snow tonight: 30 cm on the Rosshütte!"));
		assertEquals("Fresh snow tonight: 30 cm on the Rosshütte!", text.tickerText.toString());
		Intent dialog = shadowOf(text.contentIntent).getSavedIntent();
		assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals("Fresh snow tonight: 30 cm on the Rosshütte!", dialog.getStringExtra("text"));

		// a newer push takes the place of the last one
		Notification page = push(new Intent().putExtra("message", "Today's events").putExtra("type", "web").putExtra("url", "http://localhost:8377/feeds/guide.html"));
		Intent web = shadowOf(page.contentIntent).getSavedIntent();
		assertEquals(Web.class.getName(), web.getComponent().getClassName());
		assertEquals("http://localhost:8377/feeds/guide.html", web.getStringExtra("url"));

		// a type without a screen shows the text
		Notification unknown = push(new Intent().putExtra("message", "Lifts open at 8").putExtra("type", "noSuchScreen").putExtra("url", ""));
		// For a type with no screen, only the text extra is checked, not the target component.
		assertEquals("Lifts open at 8", shadowOf(unknown.contentIntent).getSavedIntent().getStringExtra("text"));
	}
}
