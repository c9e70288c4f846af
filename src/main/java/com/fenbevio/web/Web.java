/*
 * Shows the URL passed in the intent extras, choosing how by the URL's lowercase suffix. For a
 * jpg, when online the WebView loads it directly while SaveDataTask caches the bytes in the
 * background; when offline, RetrieveDataTask reads the cached copy and shows it in an img tag. For
 * a pdf, when online SavePdfAndRetrievePdfTask downloads and caches it, then opens the cached file
 * in an external PDF reader or falls back to an online viewer; when offline, the cached file is
 * opened directly or a message is shown. Any other URL is browsed in the WebView, with tel: and
 * mailto: links handed to other apps. The tasks share the url, data, file and backPressed fields
 * with the activity.
 */
package com.fenbevio.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fenbevio.R;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.statistics.ActivityStatistics;

import java.io.File;

public class Web extends ActivityStatistics {

	// Variables
	private WebView webView;

	/**
	 * Holds the activity itself, so the background tasks can reach the manager singletons and
	 * system services.
	 */
	private Context context;

	/**
	 * Only used in onKeyDown, where the value "webApp" (any case) turns off back navigation
	 * through WebView history.
	 */
	private String type;
	private String url;

	/**
	 * Set after the back press has been handled; the tasks read it to return -1, so their
	 * onPostExecute opens nothing after the user has left.
	 */
	private boolean backPressed = false;

	private RetrieveDataTask retrieveDataTask;
	private SaveDataTask saveDataTask;

	private SavePdfAndRetrievePdfTask savePdfAndRetrievePdfTask;

	private String data;
	/**
	 * Cached PDF, set either by the offline branch of onCreate or by SavePdfAndRetrievePdfTask;
	 * null means there is no cached copy to open.
	 */
	private File file;

	// Objects
	private FrameLayout frameLayoutLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the view
		setContentView(R.layout.web);

		initializeActionBar(true, false);

		context = this;

		// Get type and url
		type = getIntent().getExtras().getString("type");
		// The extras must exist and hold "url", because url.toLowerCase() below is called with no
		// null check; lowercasing lets "IMG.JPG" match the jpg suffix test.
		url = getIntent().getExtras().getString("url");

		// If the url link to a jpg
		if (url.toLowerCase().endsWith("jpg")) {

			// Detect connectivity (WIFI/MOBILE)
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Connected to the Internet
			if (connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isConnected()) {

				// Start thread to save data
				saveDataTask = new SaveDataTask();
				// Runs alongside the WebView's own network load of the same URL; nothing waits for
				// its result, it only fills the cache for later offline views.
				saveDataTask.execute();

				// Find view by ID
				frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);

				// Zoom controls, overview mode and a wide viewport let a large image fit the
				// screen and then be zoomed.
				webView = (WebView) findViewById(R.id.webview);
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);
				webView.loadUrl(url);
				webView.setWebViewClient(new WebViewClient() {

					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);

						// Stop loading
						frameLayoutLoading.setVisibility(View.GONE);
					}
				});

			} else {

				// Start thread to retrieve data
				retrieveDataTask = new RetrieveDataTask();
				// Offline jpg: the cache read happens off the UI thread, and the view is only set
				// up in onPostExecute when a copy is found.
				retrieveDataTask.execute();
			}
		} else {

			// If the url link to a pdf
			if (url.toLowerCase().endsWith("pdf")) {

				// Detect connectivity (WIFI/MOBILE)
				ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

				// Connected to the Internet
				if (connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isConnected()) {

					// Start thread to save data and to retrieve data
					savePdfAndRetrievePdfTask = new SavePdfAndRetrievePdfTask();
					// The reader is opened only after this task has saved the download, so the
					// intent always points at the cached file.
					savePdfAndRetrievePdfTask.execute();
				} else {

					// Retrieve data from CacheManager (pdf)
					file = CacheManager.getInstance(context).retrievePdf(url);

					// Found
					if (file != null) {

						// Uri
						Uri path = Uri.fromFile(file);

						// Intent (pdf reader)
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// A file Uri with the application/pdf type lets any installed reader
						// handle it.
						intent.setDataAndType(path, "application/pdf");

						try {

							// Start activity
							startActivity(intent);

							// Reached only if startActivity did not throw, so the activity closes
							// only once a reader has actually taken the file.
							finish();

						} catch (ActivityNotFoundException e) {

							// No installed app handles PDFs: hide the spinner and show the message
							// layout instead.
							LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
							LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);

							linearLayoutLoading.setVisibility(View.GONE);
							linearLayoutMessage.setVisibility(View.VISIBLE);
						}
					} else {

						// Offline with no cached PDF, so the same message is shown.
						LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
						LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);

						linearLayoutLoading.setVisibility(View.GONE);
						linearLayoutMessage.setVisibility(View.VISIBLE);
					}
				}
			} else {

				// Find view by ID
				frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);

				webView = (WebView) findViewById(R.id.webview);
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);
				webView.loadUrl(url);
				webView.setWebViewClient(new WebViewClient() {

					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);

						// Stop loading
						frameLayoutLoading.setVisibility(View.GONE);
					}

					// Always returns true, so the WebView never navigates on its own: tel: opens
					// the dialer, mailto: opens a send intent, and every other URL is loaded again
					// in this same WebView.
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if (url.startsWith("tel:")) {

							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);

						} else if (url.startsWith("mailto:")) {

							Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
							// The recipient is the text between "mailto:" and the first "?"; for
							// example "mailto:x?subject=Hi" gives "x", and the query part is
							// dropped.
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { url.substring("mailto:".length()).split("\\?")[0] });
							emailIntent.setType("text/plain");

							startActivity(emailIntent);

						} else {
							webView.loadUrl(url);
						}

						return true;
					}
				});
				webView.setWebChromeClient(new WebChromeClient());
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handledKey = false;

		// Case-insensitive equality; a null type falls through to the history branch.
		if (type != null && type.compareToIgnoreCase("webApp") == 0) {
			handledKey = super.onKeyDown(keyCode, event);
		} else {
			// webView is still null in the pdf paths and in the offline jpg path before its task
			// finishes, so the key is then passed to the superclass.
			if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {

				webView.goBack();
				handledKey = true;
			} else {
				handledKey = super.onKeyDown(keyCode, event);
			}
		}

		return handledKey;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Set after super.onBackPressed(), so a task that is still running sees it and skips its
		// UI work.
		backPressed = true;
	}

	// ASYNC TASKS
	private class RetrieveDataTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Returns 1 when nothing is cached, -1 when the user has already left, and 0 to show the
		 * image; the null check comes first, so a missing copy yields 1 even after a back press.
		 */
		@Override
		protected Integer doInBackground(Void... params) {

			// Retrieve data from CacheManager (jpg)
			data = CacheManager.getInstance(context).retrieveData(url);

			// Return
			return data == null ? 1 : backPressed ? -1 : 0;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// Show content
			if (result == 0) {

				// Find view by ID
				frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);

				webView = (WebView) findViewById(R.id.webview);
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);
				// The cached path is wrapped in a minimal HTML page with no base URL, so the zoom
				// settings above apply to the image.
				webView.loadDataWithBaseURL(null, "<img src=\'file:///" + data + "\'/>", "text/html", "utf-8", null);
				webView.setWebViewClient(new WebViewClient() {

					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);

						// Stop loading
						frameLayoutLoading.setVisibility(View.GONE);
					}
				});

			} else if (result == 1) {

				// Result 1 shows the message; for -1 nothing is done, since the activity is
				// already closing.
				LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);

				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}
	}

	private class SaveDataTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {

			// Retrieve data from HttpManager (jpg)
			byte[] data = HttpManager.getInstance(context).httpGetByteArray(url);

			// Save data to CacheManager
			if (data != null) {
				// The cache is written only when the download returned bytes; the result is always
				// 0, and there is no onPostExecute.
				CacheManager.getInstance(context).saveData(url, data);
			}

			// Return
			return 0;
		}
	}

	private class SavePdfAndRetrievePdfTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {

			// Retrieve data from HttpManager (pdf)
			byte[] data = HttpManager.getInstance(context).httpGetByteArray(url);

			// Save data to CacheManager
			if (data != null) {
				// The cache lookup below runs whether or not this download gave bytes.
				CacheManager.getInstance(context).savePdf(url, data);
			}

			// backPressed is checked both before and after the cache read, so a back press at
			// either point stops the viewer from opening.
			if (backPressed) {
				return -1;
			} else {
				// Retrieve data from CacheManager (pdf)
				file = CacheManager.getInstance(context).retrievePdf(url);

				// Return
				return backPressed ? -1 : 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {

			// Only result 0 opens anything; -1 leaves the closing activity alone.
			if (result == 0) {

				// Open the pdf, falling back to the online viewer
				if (file != null) {

					// Uri
					Uri path = Uri.fromFile(file);

					// Intent (pdf reader)
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(path, "application/pdf");

					try {

						// Start activity
						startActivity(intent);
						finish();

					} catch (ActivityNotFoundException e) {

						// Intent
						Intent googleIntent = new Intent(Intent.ACTION_VIEW);
						// Fallback when no PDF reader is installed: the original URL is appended
						// to the online viewer's query and handed to any app that views HTML; this
						// call is not inside a try block.
						googleIntent.setDataAndType(Uri.parse("https://docs.google.com/viewer?url=" + url), "text/html");

						// Start activity
						startActivity(googleIntent);
						finish();
					}

				} else {

					// Intent
					Intent googleIntent = new Intent(Intent.ACTION_VIEW);
					googleIntent.setDataAndType(Uri.parse("https://docs.google.com/viewer?url=" + url), "text/html");

					// Start activity
					startActivity(googleIntent);
					finish();
				}
			}
		}
	}
}
