package com.fenbevio.regions;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fenbevio.R;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.statistics.ActivityStatistics;

/**
 * Full-screen ski map or panorama from the "url" extra. The image is downloaded into the cache
 * (the cached copy is used when offline) and shown from the cache file in a WebView, which gives
 * pinch zoom and scrolling.
 */
public class Skimap extends ActivityStatistics {

	private Context context;
	private FrameLayout frameLayoutLoading;
	private WebView webView;
	private String url;
	/** Local path of the cached image, set by LoadImageTask. */
	private String path;
	/**
	 * When set before the task finishes, the loaded result is not shown.
	 */
	private boolean backPressed = false;
	private LoadImageTask loadImageTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.skimap);
		initializeActionBar(true, false);

		context = this;

		// The address is also the cache key for saveData and retrieveData.
		url = getIntent().getExtras().getString("url");

		loadImageTask = new LoadImageTask();
		loadImageTask.execute();
	}

	private void findViewsByID() {
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		webView = (WebView) findViewById(R.id.webView);
	}

	private void createView() {
		webView.getSettings().setBuiltInZoomControls(true);
		// Pinch zoom stays on while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		// Together with the wide viewport, the page opens zoomed out to show the whole image.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		// The image is read from the cache file, so file access must be allowed.
		webView.getSettings().setAllowFileAccess(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The loading overlay stays until the image page has loaded.
				frameLayoutLoading.setVisibility(View.GONE);
			}
		});
		// The cache file has no extension, so it is shown through an img tag, which reads the
		// image type from the data itself; the file:/// base lets the page load the local file.
		webView.loadDataWithBaseURL("file:///", "<html><body style='margin:0'><img src='file://" + path + "'/></body></html>", "text/html", "utf-8", null);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		backPressed = true;
	}

	private class LoadImageTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			findViewsByID();

			// Network first; a failed download falls back to the copy cached on an earlier visit.
			byte[] data = HttpManager.getInstance(context).httpGetByteArray(url);
			if (data != null) {
				// Saved before retrieveData, so the returned path points to the fresh copy.
				CacheManager.getInstance(getApplicationContext()).saveData(url, data);
			}
			// null when the download failed and no earlier copy is cached.
			path = CacheManager.getInstance(getApplicationContext()).retrieveData(url);

			// 0 shows the image, 1 the error message, -1 (back pressed) nothing.
			if (path == null) {
				return 1;
			}
			return backPressed ? -1 : 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// onPostExecute runs on the UI thread, so views can be changed here.
			if (result == 0) {
				createView();
			} else if (result == 1) {
				LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);

				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}
	}
}
