package com.fenbevio.main;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.fenbevio.R;
import com.fenbevio.dialog.DialogActivity;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.regions.FragmentSimpleISKIFreerideRegionsList;
import com.fenbevio.regions.SimpleISKIFreerideRegionsListAdapter;
import com.fenbevio.regions.WinterRegionsListItem;
import com.fenbevio.snowtrex.snowtrexbookinglist.SnowtrexBookingListAdapter;
import com.fenbevio.snowtrex.snowtrexbookinglist.SnowtrexBookingListItem;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AppSectionsPagerAdapter extends FragmentPagerAdapter {

	private static Context context;
	private static FragmentSimpleISKIFreerideRegionsList fragmentSimpleISKIFreerideRegionsList;

	public static class FragmentHome extends Fragment implements FragmentInterfaceHome, DialogResult {

		private String urlHome;
		private InputStream dataInputStream;
		private View viewHome;
		private LinearLayout linearLayoutWidgets, linearLayoutWebView;
		private HashMap<Integer, Bitmap> hashMapWidgets;
		private List<WidgetHome> listWidgets = new ArrayList<WidgetHome>();
		private LinearLayout.LayoutParams layoutParamsImageViewWidgets, layoutParamsImageViewFirstWidgets;
		private long widgetTime = 0;
		private int widgetRadiusPx;
		private String widgetStyle;
		private boolean widgetError;
		private SharedPreferences sharedPreferences;
		private SharedPreferences.Editor editor;

		// FragmentSimpleISKIFreerideRegionsList
		private ListView listView;
		private WinterRegionsListItem item;
		private int position;
		private SimpleISKIFreerideRegionsListAdapter adapterSimpleISKIFreerideRegionsListFavoritesDistance = null;

		// OfflineMode
		private TextView textView;
		private ProgressBar progressBar;
		private boolean homeTaskFinished = false;

		// PersonalMessageTask
		private PersonalMessageTask personalMessageTask;
		private String personalMessageText;
		private String personalMessageToken;
		private long personalMessageTime = 0;

		// SnowtrexBookingList
		private SnowtrexBookingListAdapter adapterSnowtrexBookingList = null;

		public void notifyDataSetChanged() {
			if (this.adapterSnowtrexBookingList != null) {
				((BaseAdapter) this.listView.getAdapter()).notifyDataSetChanged();
				// The queue limit follows the number of row views currently on screen.
				SnowtrexBookingListItem.setMaxQueueSize(this.listView.getChildCount());
			}
		}

		public void refresh() {

			// The booking list adapter is refreshed only after the list task has set up listView
			// and its adapter.
			if ((this.listView != null) && (this.adapterSnowtrexBookingList != null)) {
				((BaseAdapter) this.listView.getAdapter()).notifyDataSetChanged();
			}

			// Widgets are rebuilt only when some exist and either the last load reported an error
			// or 300000 ms (5 minutes) have passed since the last build.
			if ((this.listWidgets.size() > 0) && ((this.widgetError) || ((System.currentTimeMillis() - this.widgetTime) > 300000))) {
				this.widgetError = false;
				this.widgetTime = System.currentTimeMillis();
				int widgetWidth = (int) (320 * this.getResources().getDisplayMetrics().density + 0.5f);
				int displayWidth = ((Activity) AppSectionsPagerAdapter.context).getWindowManager().getDefaultDisplay().getWidth();
				// Integer division snaps the width to a whole multiple of 320dp. At density 2 the
				// base is 640 px: a 1080 px display gives 1080/640 = 1, so 640 px, and a 1440 px
				// display gives 2, so 1280 px.
				widgetWidth *= (displayWidth / widgetWidth);
				int widgetHeight;
				FrameLayout frameLayout;
			    WebView webView;
				this.linearLayoutWebView = (LinearLayout) this.viewHome.findViewById(R.id.linearLayoutWebView);
				for (int i = 0; i < this.listWidgets.size(); i++) {
					final WidgetHome widget = this.listWidgets.get(i);
					// The index ties this widget to its frame in linearLayoutWidgets and its
					// bitmap slot. The error flag is reset so a retry can draw again.
					widget.setIndex(i);
					widget.setError(false);
					if (widget.getSize().compareToIgnoreCase("small") == 0) {
						// Heights are fractions of the snapped width. For 640 px, small is 3/10
						// (192 px), medium is 3/5 (384 px), and any other size is 6/5 (768 px).
						widgetHeight = (int) (widgetWidth / 10f * 3f);
					} else if (widget.getSize().compareToIgnoreCase("medium") == 0) {
						widgetHeight = (int) (widgetWidth / 5f * 3f);
					} else {
						widgetHeight = (int) (widgetWidth / 5f * 6f);
					}
					LinearLayout.LayoutParams layoutParamsWebView = new LinearLayout.LayoutParams(widgetWidth, widgetHeight);
					webView = (WebView) LayoutInflater.from(AppSectionsPagerAdapter.context).inflate(R.layout.web_view_widget, null);
					webView.setLayoutParams(layoutParamsWebView);
					webView.getSettings().setJavaScriptEnabled(true);
					webView.getSettings().setSupportZoom(false);
					webView.setPictureListener(new WebView.PictureListener() {
						@Override
						public void onNewPicture(WebView view, Picture picture) {
							// Bitmap.createBitmap rejects a zero width or height, so frames drawn
							// before layout are skipped. Frames from a widget whose load failed
							// are skipped too, so an error page never replaces its image.
							if ((!widget.getError()) && (view.getWidth() != 0) && (view.getHeight() != 0)) {
								((ImageView) ((FrameLayout) FragmentHome.this.linearLayoutWidgets.getChildAt(widget.getIndex())).getChildAt(
										0)).setImageBitmap(FragmentHome.this.getBitmap(view, widget.getIndex()));
							}
						}
					});
					webView.setWebViewClient(new WebViewClient() {
						@Override
						public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
							super.onReceivedError(view, errorCode, description, failingUrl);
							// Setting this flag makes the next refresh rebuild the widgets without
							// waiting for the 5 minute interval.
							FragmentHome.this.widgetError = true;
							widget.setError(true);
						}
					});
					frameLayout = (FrameLayout) LayoutInflater.from(AppSectionsPagerAdapter.context).inflate(R.layout.frame_layout_widget, null);
					if (this.widgetStyle.compareToIgnoreCase("round") == 0) {
						frameLayout.setForeground(this.getResources().getDrawable(R.drawable.foreground_button_selector));
					}
					// Only the first frame in the container gets the first-widget layout params,
					// and every later one gets the shared params.
					if (this.linearLayoutWidgets.getChildCount() != 0) {
						frameLayout.setLayoutParams(this.layoutParamsImageViewWidgets);
					} else {
						frameLayout.setLayoutParams(this.layoutParamsImageViewFirstWidgets);
					}
					// Widgets with an empty type get no click handler.
					if (widget.getType().length() != 0) {
						frameLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = TypeManager.getInstance(AppSectionsPagerAdapter.context).getIntent(widget.getType(), widget.getUrl(), "", -1, widget.getActiveButton(), null);
								if (intent != null) {
									// The extra flag tells CoverPicture to skip its restart
									// counting for this launch.
									if ((intent.getExtras() != null) && (intent.getExtras().getBoolean("ignoreOnRestartForCount"))) {
										((CoverPicture) AppSectionsPagerAdapter.context).setIgnoreOnRestartForCount();
									}
									startActivity(intent);
								}
							}
						});
					}
					this.linearLayoutWidgets.addView(frameLayout);
					this.linearLayoutWebView.addView(webView);
					webView.loadUrl(widget.getWidgetUrl());
				}
			}

			// The personal message is requested at most once every 300000 ms (5 minutes), counted
			// from the last start.
			if ((System.currentTimeMillis() - this.personalMessageTime) > 300000) {
				this.personalMessageTime = System.currentTimeMillis();
				this.personalMessageTask = new PersonalMessageTask();
				this.personalMessageTask.execute();
			}
		}

		private Bitmap getBitmap(View view, int index) {
			this.hashMapWidgets.put(index, Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
			Canvas canvas = new Canvas(this.hashMapWidgets.get(index));
			view.draw(canvas);
			if (this.widgetStyle.compareToIgnoreCase("round") == 0) {
				this.hashMapWidgets.put(index, this.getBitmap(this.hashMapWidgets.get(index), this.widgetRadiusPx));
			}
			return this.hashMapWidgets.get(index);
		}

		public Bitmap getBitmap(Bitmap bitmap, int radius) {
			Bitmap bitmapRoundedCorners = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmapRoundedCorners);
			int color = 0xFF424242;
			Paint paint = new Paint();
			Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			RectF rectF = new RectF(rect);
			float roundPx = radius;
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
			// SRC_IN keeps the widget pixels only where the rounded rectangle was painted. The
			// paint colour matters only for its opaque alpha.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
			// The source bitmap is recycled here, so callers must not use it afterwards.
			// getBitmap(View, int) overwrites its map entry with the returned bitmap for that
			// reason.
			bitmap.recycle();
			return bitmapRoundedCorners;
		}

		private void createNotification() {
			NotificationManager notificationManager = (NotificationManager) AppSectionsPagerAdapter.context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification always uses id 0, so a new message replaces the previous one rather
			// than stacking.
			notificationManager.cancel(0);
			Notification notification = new Notification(R.drawable.ic_launcher, this.personalMessageText, System.currentTimeMillis());
			Intent intent = new Intent(AppSectionsPagerAdapter.context, DialogActivity.class);
			intent.putExtra("text", this.personalMessageText);
			// With request code 0 and FLAG_UPDATE_CURRENT, an existing pending intent is reused
			// with its text extra replaced by the current message.
			PendingIntent pendingIntent = PendingIntent.getActivity(AppSectionsPagerAdapter.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(AppSectionsPagerAdapter.context, AppSectionsPagerAdapter.context.getResources().getString(R.string.app_name), this.personalMessageText,
					pendingIntent);
			notificationManager.notify(0, notification);
		}

		@Override
		public void dialogResult(int requestCode, int position) {
			switch (requestCode) {
			// Request 2001 with choice 0 removes the selected favourite. The empty-list text
			// appears once no favourites remain.
			case (2001):
				if (position == 0) {
					AppSectionsPagerAdapter.fragmentSimpleISKIFreerideRegionsList.removeFromFavorites(this.item.getId());
					AppSectionsPagerAdapter.fragmentSimpleISKIFreerideRegionsList.getListFavoritesDistance().remove(this.item);
					this.adapterSimpleISKIFreerideRegionsListFavoritesDistance.notifyDataSetChanged();
					if (AppSectionsPagerAdapter.fragmentSimpleISKIFreerideRegionsList.getListFavoritesDistance().size() == 0) {
						this.textView.setVisibility(View.VISIBLE);
					}
				}
				break;
			}
		}

		private class HomeTask extends AsyncTask<Void, Void, Integer> {
			@Override
			protected Integer doInBackground(Void... params) {
                
				sharedPreferences = AppSectionsPagerAdapter.context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
				editor = sharedPreferences.edit();

				dataInputStream = HttpManager.getInstance(AppSectionsPagerAdapter.context).httpGetInputStream(urlHome);
				if (dataInputStream != null) {
					// The network stream is consumed by saving it, so parsing reads the cached
					// copy instead. If saving fails, the original stream is parsed.
					if (CacheManager.getInstance(AppSectionsPagerAdapter.context).saveInputStream(urlHome, dataInputStream)) {
						dataInputStream = CacheManager.getInstance(AppSectionsPagerAdapter.context).retrieveInputStream(urlHome);
					}
					if (!functionHome()) {
						return 2;
					}
				} else {
					dataInputStream = CacheManager.getInstance(AppSectionsPagerAdapter.context).retrieveInputStream(urlHome);
					if (dataInputStream == null) {
						return 1;
					} else {
						if (!functionHome()) {
							return 2;
						}
					}
				}
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// The view is built only while the fragment is still attached and the data parsed.
				// Otherwise homeTaskFinished stays false.
				if ((isAdded()) && (result == 0)) {
					createViewHome();
					homeTaskFinished = true;
				}
			}
		}

		private class PersonalMessageTask extends AsyncTask<Void, Void, Integer> {

			// pm_token: aus dem SharedPreferences zuruecklesen und als
			// URL-Parameter
			// uebertragen (falls vorhanden).

			@Override
			protected Integer doInBackground(Void... params) {
				String url = "";
				// A token stored by an earlier response is sent back as a query parameter. Without
				// one, the plain URL is requested.
				if (FragmentHome.this.sharedPreferences.getString("pm_token", null) != null) {
					url += "?pm_token=" + FragmentHome.this.sharedPreferences.getString("pm_token", null);
				}
				url = getResources().getString(R.string.url_base) + "/personal_message.json" + url;

				String data = com.branofen.manager.HttpManager.getInstance(AppSectionsPagerAdapter.context).httpGet(url, true);

				if (data == null) {
					return -1;
				} else if (data.compareToIgnoreCase("401") == 0) {
					return -1;
				}

				try {
					JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();

					// A returned token is saved for the next request even when the text is
					// missing. Missing text returns -1, so no notification is created.
					FragmentHome.this.personalMessageToken = null;
					if (!jsonObject.isNull("pm_token")) {
						FragmentHome.this.personalMessageToken = jsonObject.getString("pm_token");
						FragmentHome.this.editor.putString("pm_token", FragmentHome.this.personalMessageToken);
						FragmentHome.this.editor.commit();
					}
					FragmentHome.this.personalMessageText = null;
					if (!jsonObject.isNull("text")) {
						FragmentHome.this.personalMessageText = jsonObject.getString("text");
					} else {
						return -1;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return -1;
				}

				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result == 0) {
					createNotification();
				}
			}
		}

		private class SnowtrexBookingListTask extends AsyncTask<String, Void, Integer> {

			@Override
			protected Integer doInBackground(String... params) {
				// The list URL is passed as the first execute argument.
				String url = params[0];
				InputStream data = HttpManager.getInstance(context).httpGetInputStream(url);
				if (data != null) {
					if (CacheManager.getInstance(context).saveInputStream(url, data)) {
						data = CacheManager.getInstance(context).retrieveInputStream(url);

					}
					generateSnowtrexBookingList(data);
				} else {
					data = CacheManager.getInstance(context).retrieveInputStream(url);
					if (data != null) {
						generateSnowtrexBookingList(data);
					}
				}
				// The result is always 0. Success is judged in onPostExecute by whether an adapter
				// was created.
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				FragmentHome.this.textView = (TextView) FragmentHome.this.viewHome.findViewById(R.id.textView);
				FragmentHome.this.progressBar = (ProgressBar) FragmentHome.this.viewHome.findViewById(R.id.progressBar);
				// A null adapter means neither network nor cache produced a list, so the
				// no-connection message is shown.
				if (FragmentHome.this.adapterSnowtrexBookingList == null) {
					FragmentHome.this.textView.setText(context.getResources().getString(R.string.message_no_internet_connection));
					FragmentHome.this.progressBar.setVisibility(View.GONE);
					FragmentHome.this.textView.setVisibility(View.VISIBLE);
				} else {
					FragmentHome.this.listView = (ListView) FragmentHome.this.viewHome.findViewById(R.id.listView);
					FragmentHome.this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							SnowtrexBookingListItem item = (SnowtrexBookingListItem) parent.getItemAtPosition(position);
							Intent intent = TypeManager.getInstance(context).getIntent(item.getType(), item.getDetailUrl(), "", -1, -1, null);
							((CoverPicture) context).setIgnoreOnRestartForCount();
							startActivity(intent);
						}
					});
					FragmentHome.this.progressBar.setVisibility(View.GONE);
					FragmentHome.this.listView.setAdapter(FragmentHome.this.adapterSnowtrexBookingList);
				}
			}
		}
	}
}
