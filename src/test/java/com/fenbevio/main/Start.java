package com.fenbevio.main;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import fenbevio.iseefeld.R;
import server.BackendServer;

/**
 * The start command (README): starts the replacement backend and then CoverPicture as the launcher does,
 * prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		BackendServer backendServer = BackendServer.start();
		try {
			CoverPicture coverPicture = AppRunner.startCoverPicture();
			System.out.println("Tabs: " + AppRunner.tabTitles(coverPicture));
			ListView overview = (ListView) coverPicture.findViewById(R.id.listView);
			if (overview != null) {
				System.out.println("Overview: " + AppRunner.listTexts(overview, R.id.textView1));
			}
			AppRunner.screenshot(coverPicture.getWindow().getDecorView(), "target/start.png");
			System.out.println("Screen: target/start.png");
		} finally {
			backendServer.stop();
		}
	}
}
