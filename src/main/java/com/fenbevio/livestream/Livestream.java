package com.fenbevio.livestream;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.fenbevio.R;
import com.fenbevio.statistics.ActivityStatistics;

/**
 * Plays the video stream (a webcam livestream or a movie) given in the "url" extra.
 */
public class Livestream extends ActivityStatistics {

	private FrameLayout frameLayoutLoading;
	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.livestream);
		initializeActionBar(true, false);

		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		videoView = (VideoView) findViewById(R.id.videoView);

		String url = getIntent().getExtras().getString("url");

		videoView.setMediaController(new MediaController(this));
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// The loading overlay stays until the stream has buffered enough to start.
				frameLayoutLoading.setVisibility(View.GONE);
				videoView.start();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);

				frameLayoutLoading.setVisibility(View.VISIBLE);
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
				// Handled here, so the player shows no dialog of its own.
				return true;
			}
		});
		videoView.setVideoURI(Uri.parse(url));
	}

	@Override
	protected void onPause() {
		super.onPause();

		videoView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Picks the stream up again after the screen was left, e.g. for another app.
		if (frameLayoutLoading.getVisibility() == View.GONE) {
			videoView.start();
		}
	}
}
