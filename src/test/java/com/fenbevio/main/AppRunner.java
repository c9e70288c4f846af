package com.fenbevio.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import fenbevio.iseefeld.R;

/** Starts the app as the launcher does and reads what its screen shows. */
public class AppRunner {

	/** Runs the main looper until the condition holds, while the app's background tasks work. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** CoverPicture started from the launcher, once its tabs are built from the config (or it gave up). */
	public static CoverPicture startCoverPicture() throws InterruptedException {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		CoverPicture coverPicture = Robolectric.buildActivity(CoverPicture.class, intent).setup().get();
		idleUntil(() -> tabTitles(coverPicture).size() > 0, 20000);
		return coverPicture;
	}

	public static List<String> tabTitles(CoverPicture coverPicture) {
		List<String> titles = new ArrayList<String>();
		TabWidget tabWidget = (TabWidget) coverPicture.findViewById(android.R.id.tabs);
		for (int i = 0; tabWidget != null && i < tabWidget.getTabCount(); i++) {
			titles.add(((TextView) tabWidget.getChildTabViewAt(i).findViewById(R.id.textViewTitleMultiLine)).getText().toString());
		}
		return titles;
	}

	/** The texts of the rows that a list shows. */
	public static List<String> listTexts(ListView listView, int textViewId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			View row = listView.getAdapter().getView(i, null, listView);
			texts.add(((TextView) row.findViewById(textViewId)).getText().toString());
		}
		return texts;
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(View decorView, String path) throws Exception {
		int width = 720, height = 1280;
		decorView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decorView.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decorView.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
