/*
 * Shows a grid of items described by an XML feed, optionally topped by a header image. onCreate
 * reads configuration extras and starts LoadXmlTask, which reads header and style settings,
 * fetches the feed and parses it into listGridItems through generateList. On success,
 * onPostExecute binds views in findViewsByID and configures them in createView, which may start
 * LoadHeaderTask to download the header bitmap. Both tasks and the UI share the fragment's fields,
 * so the settings must be read in LoadXmlTask before findViewsByID and createView use them.
 */
package com.fenbevio.grid;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenbevio.R;
import com.fenbevio.main.CoverPicture;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FragmentGrid extends Fragment {
	
	private Context context;
	/**
	 * Set in onDestroy; LoadXmlTask then returns -1, which onPostExecute ignores.
	 */
	private boolean onDestroy = false;

	private View rootView;
	private FrameLayout frameLayoutLoading;
	private FrameLayout frameLayoutHeader;
	private FrameLayout frameLayoutLoadingHeader;
	private GridView gridView;
	private ImageView imageViewHeader;

	private Bundle extras;

	private Bitmap bitmap;
	private GridAdapter gridAdapter;
	private List<GridItem> listGridItems = new ArrayList<GridItem>();
	/**
	 * Three eighths of the screen width, divided first: 720 px gives 720 / 8 = 90, times 3 = 270.
	 */
	private int itemHeight;

	private String url;
	private InputStream data;

	private LoadXmlTask loadXmlTask;
	private LoadHeaderTask loadHeaderTask;

	/**
	 * Stays -1 unless a header background image is configured, and it is only used in that case.
	 */
	private int headerHeight = -1;
	private String headerBackgroundImage = null;
	private String headerType = null;
	private String headerUrl = null;
	private boolean headerFixedPosition;

	/**
	 * A value of 0 means "not configured" for both colors, so an explicit 0 is treated as unset.
	 */
	private int fontColor = 0;
	private int gridColor = 0;
	/**
	 * -1 means no border setting; 0 or more turns on spacing and padding in createView.
	 */
	private int borderWidth = -1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getActivity().getApplicationContext();

		extras = getActivity().getIntent().getExtras();
		// Falls back to the fragment arguments when the activity intent has no url, so the
		// fragment can read its configuration from either source.
		if (extras == null || extras.getString("url") == null) {
			extras = getArguments();
		}

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		itemHeight = display.getWidth() / 8 * 3;

		loadXmlTask = new LoadXmlTask();
		loadXmlTask.execute();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_grid, container, false);
		return rootView;
	}

	private void findViewsByID() {
		gridView = (GridView) rootView.findViewById(R.id.gridView);
		frameLayoutLoading = (FrameLayout) rootView.findViewById(R.id.frameLayoutLoading);
		frameLayoutHeader = (FrameLayout) rootView.findViewById(R.id.frameLayoutHeader);
		frameLayoutLoadingHeader = (FrameLayout) rootView.findViewById(R.id.frameLayoutLoadingHeader);
		imageViewHeader = (ImageView) rootView.findViewById(R.id.imageViewHeader);
		
		// The divider is always hidden in this grid.
		rootView.findViewById(R.id.linearLayoutDivider).setVisibility(View.GONE);

		// A non-fixed header is moved out of the content layout and into the grid, so it scrolls
		// with the items. It must be removed from its first parent before it can be added to the
		// grid.
		if (!headerFixedPosition) {
			LinearLayout linearLayoutContent = (LinearLayout) rootView.findViewById(R.id.linearLayoutContent);
			linearLayoutContent.removeView(frameLayoutHeader);
			((HeaderGridView) gridView).addHeaderView(frameLayoutHeader);
		}
	}

	/**
	 * Parses the data stream. Each closing element tag appends a GridItem built from the values
	 * gathered since the previous item, then resets them. On a parse or IO error it returns false,
	 * and items already appended remain in the list.
	 */
	private boolean generateList() {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(data, null);
			int eventType = xpp.getEventType();

			boolean elements = false;
			String imageUrl = "";
			String title = "";
			String detailUrl = "";
			String type = "";
			// Integer.MIN_VALUE marks "no background color" for an item.
			int backgroundColor = Integer.MIN_VALUE;
			String webUrl = "";

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					// Load data
					if (xpp.getName().compareToIgnoreCase("imageUrl") == 0) {
						imageUrl = xpp.nextText();
					}
					else if (xpp.getName().compareToIgnoreCase("title") == 0) {
						title = xpp.nextText();
					}
					else if (xpp.getName().compareToIgnoreCase("detailUrl") == 0) {
						detailUrl = xpp.nextText();
					}
					else if (xpp.getName().compareToIgnoreCase("type") == 0 && elements) {
						type = xpp.nextText();
					}
					else if (xpp.getName().compareToIgnoreCase("backgroundColor") == 0) {
						try {
							// An unparseable color is logged and skipped, so the item keeps its
							// earlier value.
							backgroundColor = Color.parseColor(xpp.nextText());
						} catch (IllegalArgumentException iae) {
							iae.printStackTrace();
						}
					}
					else if (xpp.getName().compareToIgnoreCase("webUrl") == 0) {
						webUrl = xpp.nextText();
					}
					// Type tags are only read once the elements section has started
					else if (xpp.getName().compareToIgnoreCase("elements") == 0) {
						elements = true;
					}
				}
				else if (eventType == XmlPullParser.END_TAG) {
					// The item is built only when an element closes, so values must appear inside
					// that element to belong to it.
					if (xpp.getName().compareToIgnoreCase("element") == 0) {
						listGridItems.add(new GridItem(imageUrl, title, detailUrl, type, backgroundColor, webUrl));
						imageUrl = "";
						title = "";
						detailUrl = "";
						type = "";
						backgroundColor = Integer.MIN_VALUE;
						webUrl = "";
					}
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		// fontColor is applied only when the extras supplied a non-zero value.
		gridAdapter = new GridAdapter(context, listGridItems, itemHeight);
		if (fontColor != 0) {
			gridAdapter.setFontColor(fontColor);
		}

		// GridItem's static context and fragment references are set only when at least one item
		// was parsed.
		if (listGridItems.size() > 0) {
			GridItem.setContext(context);
			GridItem.setFragmentGrid(FragmentGrid.this);
		}

		return true;
	}

	private void createView() {
		if (headerBackgroundImage != null) {
			Display display = getActivity().getWindowManager().getDefaultDisplay();

			int screenWidth = display.getWidth();
			// Scales headerHeight from a 640-wide reference to the real width: with a width of
			// 1080 and headerHeight 200, 1080 / 640 × 200 = 337.5, rounded to 338.
			int screenHeight = Math.round((float) screenWidth / 640 * headerHeight);

			// The params class follows the header's placement: a fixed header stays in the
			// LinearLayout, otherwise FrameLayout params are used.
			if (headerFixedPosition) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, screenHeight);
				frameLayoutHeader.setLayoutParams(params);
			}
			else {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, screenHeight);
				frameLayoutHeader.setLayoutParams(params);
			}

			frameLayoutHeader.setVisibility(View.VISIBLE);
			loadHeaderTask = new LoadHeaderTask();
			loadHeaderTask.execute();
		}

		if (gridColor != 0) {
			gridView.setBackgroundColor(gridColor);
		}

		// Converts the dp value to pixels and overwrites the field. For example, 2 dp at density
		// 2.0 becomes 4 px, which is used for both spacing and all four paddings.
		if (borderWidth >= 0) {
			borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth, getResources().getDisplayMetrics());
			gridView.setHorizontalSpacing(borderWidth);
			gridView.setVerticalSpacing(borderWidth);
			gridView.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
		}

		gridView.setAdapter(gridAdapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				// Offset of 2 skips the grid's header positions before indexing the item list; a
				// fixed header is not in the grid, so no offset applies.
				GridItem item = listGridItems.get(headerFixedPosition ? position : position - 2);

				// Each item's type and detailUrl are resolved to an intent; a null intent means
				// the click does nothing.
				Intent intent = TypeManager.getInstance(getActivity()).getIntent(item.getType(), item.getDetailUrl(), "", -1, -1, null);

				if (intent != null) {
					// When the intent carries ignoreOnRestartForCount, the host is told through
					// setIgnoreOnRestartForCount. Any host that is not an ActivityGrid is cast to
					// CoverPicture.
					if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
						if (getActivity() instanceof ActivityGrid) {
							((ActivityGrid) getActivity()).setIgnoreOnRestartForCount();
						}
						else {
							((CoverPicture) getActivity()).setIgnoreOnRestartForCount();
						}
					}

					startActivity(intent);
				}
			}
		});

		// The loading overlay is hidden only after the grid is fully configured.
		frameLayoutLoading.setVisibility(View.GONE);
	}

	/**
	 * Downloads and decodes the header image into the bitmap field; it returns 0 on success and 1
	 * on failure.
	 */
	private class LoadHeaderTask extends AsyncTask<Void, Void, Integer> {
		protected Integer doInBackground(Void... params) {
			byte[] image = HttpManager.getInstance(context).httpGetByteArray(headerBackgroundImage);

			if (image == null) {
				return 1;
			}

			bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
			
			if (bitmap == null) {
				// Retry with a trailing byte appended for truncated images
				byte[] newImage =  new byte[image.length + 1];
				byte[] eofByte = new byte[] { (byte) 0xd9 };
				
				System.arraycopy(image, 0, newImage, 0, image.length);
				System.arraycopy(eofByte, 0, newImage, newImage.length - 1, eofByte.length);
				
				bitmap = BitmapFactory.decodeByteArray(newImage, 0, newImage.length);
				
				if (bitmap == null) {
					return 1;
				}
			}

			return 0;
		}

		protected void onPostExecute(Integer result) {
			// Views are touched only while the fragment is still attached; on failure the whole
			// header is hidden.
			if (isAdded()) {
				if (result == 0) {
					imageViewHeader.setImageBitmap(bitmap);
					// The header becomes clickable, with a pressed-state foreground, only when a
					// headerType was supplied.
					if (headerType != null) {
						frameLayoutHeader.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = TypeManager.getInstance(getActivity()).getIntent(headerType, headerUrl, "", -1, -1, null);

								if (intent != null) {
									if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
										if (getActivity() instanceof ActivityGrid) {
											((ActivityGrid) getActivity()).setIgnoreOnRestartForCount();
										}
										else {
											((CoverPicture) getActivity()).setIgnoreOnRestartForCount();
										}
										startActivity(intent);
									}
									else {
										startActivity(intent);
									}
								}
							}
						});

						frameLayoutHeader.setForeground(getResources().getDrawable(R.drawable.foreground_selector));
					}
					// On success the header's loading placeholder is removed.
					frameLayoutLoadingHeader.setVisibility(View.GONE);
				}
				else if (result == 1) {
					frameLayoutHeader.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Runs the configuration reads and the feed download off the UI thread. It returns 0 on
	 * success, 1 on failure and -1 when the fragment was destroyed meanwhile.
	 */
	private class LoadXmlTask extends AsyncTask<Void, Void, Integer> {
		protected Integer doInBackground(Void... params) {
			headerBackgroundImage = extras.getString("headerBackgroundImage");
			// Header settings are read only when a background image is given; otherwise
			// headerFixedPosition stays false, so the header is moved into the grid.
			if (headerBackgroundImage != null) {
				headerHeight = extras.getInt("headerHeight");
				if (extras.getString("headerType") != null) {
					headerType = extras.getString("headerType");
					headerUrl = extras.getString("headerUrl");
				}

				headerFixedPosition = extras.getBoolean("headerFixedPosition");
			}

			// containsKey checks leave the sentinel defaults in place when a key is absent.
			if (extras.containsKey("fontColor")) {
				fontColor = extras.getInt("fontColor");
			}

			if (extras.containsKey("gridColor")) {
				gridColor = extras.getInt("gridColor");
			}

			if (extras.containsKey("borderWidth")) {
				borderWidth = extras.getInt("borderWidth");
			}

			url = extras.getString("url");
			data = HttpManager.getInstance(context).httpGetInputStream(url);

			if (data != null) {
				// After a successful save, the cached copy is opened and parsed in place of the
				// network stream.
				if (CacheManager.getInstance(context).saveInputStream(url, data)) {
					data = CacheManager.getInstance(context).retrieveInputStream(url);
				}

				if (!generateList()) {
					return 1;
				}
			}
			else {
				// When the network fetch fails, the last cached copy is used; with no cache the
				// task reports failure.
				data = CacheManager.getInstance(context).retrieveInputStream(url);

				if (data == null) {
					return 1;
				}
				
				if (!generateList()) {
					return 1;
				}
			}
			
			// Reports -1 if the fragment was destroyed while loading, so no views are built.
			return onDestroy ? -1 : 0;
		}

		protected void onPostExecute(Integer result) {
			if (isAdded()) {
				if (result == 0) {
					findViewsByID();
					createView();
				}
				else if (result == 1) {
					LinearLayout linearLayoutLoading = (LinearLayout) rootView.findViewById(R.id.linearLayoutLoading);
					LinearLayout linearLayoutMessage = (LinearLayout) rootView.findViewById(R.id.linearLayoutMessage);

					linearLayoutLoading.setVisibility(View.GONE);
					linearLayoutMessage.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Refreshes the adapter and caps GridItem's queue size at the number of grid child views
	 * currently laid out.
	 */
	public void notifyDataSetChanged() {
		if (isAdded()) {
			gridAdapter.notifyDataSetChanged();
			GridItem.setMaxQueueSize(gridView.getChildCount());
		}
	}

	public void onStart() {
		super.onStart();
		
		// The adapter exists only after a successful parse, so it is refreshed only in that case.
		if (gridAdapter != null) {
			gridAdapter.notifyDataSetChanged();
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
		
		// Lets a running LoadXmlTask see that the fragment is gone.
		onDestroy = true;
	}
}
