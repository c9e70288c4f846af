package com.fenbevio.main;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.util.List;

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
		// The backend is started before the app so that CoverPicture's first feed requests find it
		// listening.
		BackendServer backendServer = BackendServer.start();
		try {
			CoverPicture coverPicture = AppRunner.startCoverPicture();
			List<String> tabs = AppRunner.tabTitles(coverPicture);
			System.out.println("Tabs: " + tabs);
			for (int i = 0; i < tabs.size(); i++) {
				Fragment page = AppRunner.page(coverPicture, i);
				// Only the overview and home pages are printed; pages of any other type are passed
				// over.
				if (page instanceof AppSectionsPagerAdapter.FragmentOverview) {
					System.out.println("Overview: " + AppRunner.listTexts((ListView) page.getView().findViewById(R.id.listView), R.id.textView1));
				} else if (page instanceof AppSectionsPagerAdapter.FragmentHome) {
					// the home feed's buttons, once it has loaded
					AppRunner.idleUntil(() -> AppRunner.texts(page.getView(), R.id.textViewTitle).size() > 0, 10000);
					System.out.println("Home: " + AppRunner.texts(page.getView(), R.id.textViewTitle));
				}
			}
			// The screenshot is taken after the home feed has been waited for, so it shows loaded
			// content.
			AppRunner.screenshot(coverPicture.getWindow().getDecorView(), "target/start.png");
			System.out.println("Screen: target/start.png");
		} finally {
			// Stopped in finally so that a failing step still frees the backend for the next run.
			backendServer.stop();
		}
	}
}
