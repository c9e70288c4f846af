/*
 * Tests the picture gallery fed three ways: by a gallery feed, by a single image URL, or by
 * parallel "urls" and "captions" string arrays in the intent. Each case waits for loading to end.
 * It then reads the counter, the caption and the bottom bar as the pager moves. The feed case also
 * shares the current picture, which is written to external storage and sent as a stream. NATIVE
 * graphics mode makes BitmapFactory decode the real saved file, so its width can be checked.
 */
package com.fenbevio.picturegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.main.AppRunner;
import com.fenbevio.manager.TypeManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import server.BackendServer;

/** The pictures of gallery.xml, of one image url, or of the urls and captions a detail screen hands over. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureGalleryTest {

	private static final String BASE = "http://localhost:8377";
	/**
	 * Started before and stopped after each test. The gallery and image URLs point at BASE.
	 */
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Unlike the other test files' helpers, this one asserts that the loading overlay disappears
	 * within 10 s, so a stuck load fails here instead of at a later assertion.
	 */
	private static PictureGallery open(Intent intent) throws InterruptedException {
		PictureGallery gallery = Robolectric.buildActivity(PictureGallery.class, intent).setup().get();
		assertTrue(AppRunner.idleUntil(() -> gallery.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE, 10000));
		return gallery;
	}

	/**
	 * The counter is checked as the text of the first counter view joined to the second.
	 */
	private static String text(PictureGallery gallery, int id) {
		return ((TextView) gallery.findViewById(id)).getText().toString();
	}

	@Test
	public void feedPicturesPagedSharedAndSaved() throws Exception {
		PictureGallery gallery = open(TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent("pictureGallery", BASE + "/feeds/gallery.xml", "Pictures", -1, -1, null));
		assertEquals("1/3", text(gallery, R.id.textViewFirst) + text(gallery, R.id.textViewSecond));
		assertEquals("Lake Wildsee in the morning", text(gallery, R.id.textViewDescription));
		View share = gallery.findViewById(R.id.frameLayoutShare);
		// Share is shown only after the current picture has loaded.
		assertTrue(AppRunner.idleUntil(() -> share.getVisibility() == View.VISIBLE, 10000));

		ViewPager viewPager = (ViewPager) gallery.findViewById(R.id.viewPager);
		// The checks follow setCurrentItem with no idling, so the counter and caption update
		// synchronously on page change.
		viewPager.setCurrentItem(1);
		assertEquals("2", text(gallery, R.id.textViewFirst));
		assertEquals("Autumn on the Gschwandtkopf", text(gallery, R.id.textViewDescription));
		// The third picture has no caption: no bottom bar
		viewPager.setCurrentItem(2);
		assertEquals(View.GONE, gallery.findViewById(R.id.frameLayoutBottomBar).getVisibility());

		// Shared as a picture saved on the storage
		assertTrue(AppRunner.idleUntil(() -> share.getVisibility() == View.VISIBLE, 10000));
		// Sharing saves the picture to external storage, so the storage is reported as mounted
		// before the click.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		share.performClick();
		Intent sent = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream points at the file written under the app's share folder.
		assertTrue(stream.getPath().endsWith("/Iseefeld/share/image1.jpg"));
		byte[] saved = Files.readAllBytes(new File(stream.getPath()).toPath());
		// The saved file decodes to a 160 px wide bitmap, which shows the real image bytes were
		// written.
		assertEquals(160, BitmapFactory.decodeByteArray(saved, 0, saved.length).getWidth());
	}

	@Test
	public void oneImageOrTheUrlsAndCaptionsHandedOver() throws Exception {
		// A single image URL gives a one-page gallery without a caption, so the bottom bar is
		// hidden.
		PictureGallery image = open(TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent("image", BASE + "/images/panorama.jpg", "Panorama", -1, -1, null));
		assertEquals("1/1", text(image, R.id.textViewFirst) + text(image, R.id.textViewSecond));
		assertEquals(View.GONE, image.findViewById(R.id.frameLayoutBottomBar).getVisibility());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureGallery.class);
		// The arrays are read by index, so caption i belongs to URL i. The second URL is not
		// served, so its page fails to load.
		intent.putExtra("urls", new String[] { BASE + "/images/gallery_2.jpg", BASE + "/images/missing.jpg" });
		intent.putExtra("captions", new String[] { "Gschwandtkopf", "Lost" });
		PictureGallery handed = open(intent);
		assertEquals("1/2", text(handed, R.id.textViewFirst) + text(handed, R.id.textViewSecond));
		assertEquals("Gschwandtkopf", text(handed, R.id.textViewDescription));
		// A picture that can't be loaded says so and can't be shared
		((ViewPager) handed.findViewById(R.id.viewPager)).setCurrentItem(1);
		// A failed page shows a visible text view inside the pager, and sharing stays hidden for
		// it.
		assertTrue(AppRunner.idleUntil(() -> findVisible(handed.findViewById(R.id.viewPager), R.id.textView) != null, 10000));
		assertEquals(View.GONE, handed.findViewById(R.id.frameLayoutShare).getVisibility());

		// Nothing handed over: no pictures and no caption
		PictureGallery empty = open(new Intent(RuntimeEnvironment.getApplication(), PictureGallery.class).putExtra("urls", new String[0]).putExtra("captions", new String[0]));
		assertEquals(View.GONE, empty.findViewById(R.id.frameLayoutBottomBar).getVisibility());
	}

	/** A visible view with this id inside the pager's pages, or null. */
	private static View findVisible(View pager, int id) {
		// Only pages the pager currently holds as children are searched. The first page whose view
		// with this id is visible wins.
		ViewPager viewPager = (ViewPager) pager;
		for (int i = 0; i < viewPager.getChildCount(); i++) {
			View view = viewPager.getChildAt(i).findViewById(id);
			if (view != null && view.getVisibility() == View.VISIBLE) {
				return view;
			}
		}
		return null;
	}
}
