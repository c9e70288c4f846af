/*
 * Opens the Livestream activity on a movie item's url and checks that the video view got that url
 * while the loading frame shows. It then calls the player's prepared and error callbacks by hand
 * to check that loading hides, playback starts and an error shows the message layout.
 */
package com.fenbevio.livestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.VideoView;

import com.fenbevio.R;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.weather.WeatherScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class LivestreamTest extends WeatherScreens {

	/** Plays the item's stream once it has buffered; a stream that fails shows the message. */
	@Test
	public void playsTheStreamAtItsUrl() throws Exception {
		String url = itemUrl("movie");
		// Fails early, before the activity is involved, if the url gives no bytes through
		// HttpManager.
		assertNotNull(HttpManager.getInstance(RuntimeEnvironment.getApplication()).httpGetByteArray(url));
		Livestream livestream = Robolectric.buildActivity(Livestream.class,
				TypeManager.getInstance(RuntimeEnvironment.getApplication()).getIntent("movie", url, "", -1, -1, null)).setup().get();
		ShadowVideoView video = shadowOf((VideoView) livestream.findViewById(R.id.videoView));
		assertEquals(url, video.getVideoURIString());
		assertEquals(View.VISIBLE, livestream.findViewById(R.id.frameLayoutLoading).getVisibility());

		// Calls the listener that the activity registered on the video view, as the player would
		// once it is prepared.
		video.getOnPreparedListener().onPrepared(null);
		assertEquals(View.GONE, livestream.findViewById(R.id.frameLayoutLoading).getVisibility());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// Here what = 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN, and the error arrives after playback
		// has started.
		video.getOnErrorListener().onError(null, 1, 0);
		assertEquals(View.VISIBLE, livestream.findViewById(R.id.linearLayoutMessage).getVisibility());
	}
}
