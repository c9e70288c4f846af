package com.fenbevio.ibexroutes;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.statistics.ActivityStatistics;

/**
 * Shows the inline text of a route button. IbexRoutesDetail hands the button's "content" on as the
 * "url" extra, so the extra is the text itself, plain or HTML; the route title comes as "date".
 */
public class IbexInlineText extends ActivityStatistics {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ibex_inline_text);
		initializeActionBar(true, false);

		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		TextView textViewText = (TextView) findViewById(R.id.textViewText);

		String title = getIntent().getExtras().getString("date");
		String text = getIntent().getExtras().getString("url");

		if (title != null && title.length() != 0) {
			textViewTitle.setText(title);
		} else {
			textViewTitle.setVisibility(View.GONE);
		}

		if (text == null) {
			text = "";
		}

		// Text with tags is rendered as HTML, with tappable links; anything else keeps its line
		// breaks as plain text.
		if (text.contains("<") && text.contains(">")) {
			textViewText.setText(Html.fromHtml(text));
			textViewText.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			textViewText.setText(text);
		}
	}
}
