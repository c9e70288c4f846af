package com.fenbevio.web;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.fenbevio.R;

/**
 * Tab that shows the page of its "url" argument in a WebView, as the activity Web does for plain
 * pages, with the loading view over it until the page has finished. Links stay in the WebView,
 * except tel: and mailto: links, which go to the dialler and the mail app.
 */
public class FragmentWeb extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must be created with arguments holding "url"; getArguments() is null otherwise.
		String url = getArguments().getString("url");

		View rootView = inflater.inflate(R.layout.fragment_web, container, false);
		// final, because the WebViewClient below reads it.
		final FrameLayout frameLayoutLoading = (FrameLayout) rootView.findViewById(R.id.frameLayoutLoading);

		WebView webView = (WebView) rootView.findViewById(R.id.webview);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// The loading view is hidden once and never shown again, so later link loads in
				// this WebView show no loading view.
				frameLayoutLoading.setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// tel: and mailto: links are sent to other apps, and every other link is loaded in
				// this WebView; returning true stops the default handling.
				if (url.startsWith("tel:")) {

					// ACTION_DIAL only fills in the number in the dialler; it does not place the
					// call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);

				} else if (url.startsWith("mailto:")) {

					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					// Only the address part of the mailto: link is passed on.
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { MailTo.parse(url).getTo() });
					emailIntent.setType("text/plain");

					startActivity(emailIntent);

				} else {
					// The link is loaded here explicitly, because returning true tells the WebView
					// not to load it itself.
					view.loadUrl(url);
				}

				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient());
		webView.loadUrl(url);

		return rootView;
	}
}
