package com.fenbevio.ibexroutes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.statistics.ActivityStatistics;

/**
 * Shows an inline text page. The "url" extra is either the address of the page (an ibexInlineText
 * item of the config) or the text itself, plain or HTML (a route button hands its "content" on as
 * the url); the route title comes as "date".
 */
public class IbexInlineText extends ActivityStatistics {

	private Context context;
	private boolean backPressed = false;

	private TextView textViewTitle;
	private TextView textViewText;
	private FrameLayout frameLayoutLoading;

	private String url;
	private String data;

	private LoadTextTask loadTextTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ibex_inline_text);
		initializeActionBar(true, false);

		context = this;

		textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		textViewText = (TextView) findViewById(R.id.textViewText);
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);

		String title = getIntent().getExtras().getString("date");
		url = getIntent().getExtras().getString("url");

		if (title != null && title.length() != 0) {
			textViewTitle.setText(title);
		} else {
			textViewTitle.setVisibility(View.GONE);
		}

		if (url == null) {
			url = "";
		}

		if (url.startsWith("http://") || url.startsWith("https://")) {
			frameLayoutLoading.setVisibility(View.VISIBLE);
			loadTextTask = new LoadTextTask();
			loadTextTask.execute();
		} else {
			showText(url);
		}
	}

	/**
	 * Text with tags is rendered as HTML, with tappable links; anything else keeps its line breaks
	 * as plain text.
	 */
	private void showText(String text) {
		if (text.contains("<") && text.contains(">")) {
			textViewText.setText(Html.fromHtml(text));
			textViewText.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			textViewText.setText(text);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		backPressed = true;
	}

	/**
	 * Loads the page: network first, then the cached copy. Result 1 shows the message layout, -1
	 * (back pressed) does nothing.
	 */
	private class LoadTextTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			data = HttpManager.getInstance(context).httpGet(url);
			if (data != null) {
				CacheManager.getInstance(context).save(url, data);
			} else {
				data = CacheManager.getInstance(getApplicationContext()).retrieve(url);
				if (data == null) {
					return 1;
				}
			}
			return backPressed ? -1 : 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				showText(data);
				frameLayoutLoading.setVisibility(View.GONE);
			} else if (result == 1) {
				LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}
	}
}
