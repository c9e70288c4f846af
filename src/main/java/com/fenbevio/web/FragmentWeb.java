package com.fenbevio.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Tab that shows the page of its "url" argument in a WebView, as the activity Web does for plain
 * pages. Links stay in the WebView, except tel: and mailto: links, which go to the dialler and
 * the mail app.
 */
public class FragmentWeb extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String url = getArguments().getString("url");

		// The WebView is the whole view of the tab.
		WebView webView = new WebView(getActivity());
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// tel: and mailto: links are sent to other apps, and every other link is loaded in
				// this WebView; returning true stops the default handling.
				if (url.startsWith("tel:")) {

					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);

				} else if (url.startsWith("mailto:")) {

					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { url.split(":")[1] });
					emailIntent.setType("text/plain");

					startActivity(emailIntent);

				} else {
					view.loadUrl(url);
				}

				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient());
		webView.loadUrl(url);

		return webView;
	}
}
