package com.fenbevio.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.fenbevio.R;
import com.fenbevio.dialog.DialogCustom;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.regions.FragmentSimpleISKIFreerideRegionsList;
import com.fenbevio.regions.SimpleISKIFreerideRegionsListAdapter;
import com.fenbevio.regions.WinterRegionsListAdapter;
import com.fenbevio.regions.WinterRegionsListItem;
import com.fenbevio.snowtrex.snowtrexbookinglist.SnowtrexBookingListAdapter;
import com.fenbevio.snowtrex.snowtrexbookinglist.SnowtrexBookingListItem;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppSectionsPagerAdapter extends FragmentPagerAdapter {
	
	private static Context context = null;
	
	private static FragmentSimpleISKIFreerideRegionsList fragmentSimpleISKIFreerideRegionsList = null;

	private static String winterRegionsListUrl;

	private static List<WinterRegionsListItem> listFavoritesDistanceWinter = null;

	public static class FragmentHome extends Fragment implements FragmentInterfaceHome, DialogResult {
		
		private int buttonRadiusPx;
		private int circleRadiusPx;
		private LinearLayout linearLayoutWidgets;
		private LinearLayout linearLayoutWebView;
		private LinearLayout linearLayoutButtons;
		private LinearLayout.LayoutParams layoutParamsFrameLayoutButtons;
		private LinearLayout.LayoutParams layoutParamsFrameLayoutFirstButtons;
		private LinearLayout.LayoutParams layoutParamsLogo;
		private LinearLayout.LayoutParams layoutParamsImageViewWidgets;
		private LinearLayout.LayoutParams layoutParamsImageViewFirstWidgets;
		private int position;
		private View viewHome;
		private long widgetTime = 0l;
		private boolean widgetError;
		private String logoImage = null;
		private String buttonStyle;
		private String buttonShape = "";
		private String widgetStyle;
		private List<WidgetHome> listWidgets = new ArrayList<WidgetHome>();
		private List<ButtonHome> listButtons = new ArrayList<ButtonHome>();
		private WinterRegionsListAdapter adapterFavoritesDistance = null;
		private SimpleISKIFreerideRegionsListAdapter adapterSimpleISKIFreerideRegionsListFavoritesDistance = null;
		private String layout_2;
		private String listType = null;
		private TextView textView;
		private ProgressBar progressBar;
		private ListView listView;
		private WinterRegionsListItem item;
		private List<SnowtrexBookingListItem> listSnowtrexBookingList = new ArrayList<SnowtrexBookingListItem>();
		private SnowtrexBookingListAdapter adapterSnowtrexBookingList = null;
		private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		private String currency;
		private String priceFrom;
		
		/**
		 * Parses booking XML into listSnowtrexBookingList. A parse or IO failure is only logged,
		 * so items built before the failure are kept. The adapter is created only when at least
		 * one item exists; otherwise adapterSnowtrexBookingList stays null.
		 */
		private void generateSnowtrexBookingList(final InputStream inputStream) {
			try {

				XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
				xmlPullParserFactory.setNamespaceAware(true);
				XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
				xmlPullParser.setInput(inputStream, null);
				
				// Field values gather across tags and become one item at each closing "element"
				// tag, then reset. Tags that appear before the first element (currency, priceFrom)
				// set fragment-wide values, not item fields.
				int eventType = xmlPullParser.getEventType();
				
				String imageUrl = "";
				String title = "";
				String subTitle = "";
				String detailUrl = "";
				String type = "";
				String price = "";
				int priceColor = Color.WHITE;
				String dateFrom = "";
				String dateTo = "";
				float starsCount = -1f;
				String starsType = "";
				String offerId = "";
				int countryCode = -1;
				// Stays false until an "elements" tag is seen, so a "type" tag earlier in the
				// document is not taken as an item type.
				boolean elements = false;

				while (eventType != XmlPullParser.END_DOCUMENT) {
					
					if (eventType == XmlPullParser.START_TAG) {
						
						if (xmlPullParser.getName().compareToIgnoreCase("imageUrl") == 0) {
							imageUrl = xmlPullParser.nextText();
						}
						
						else if (xmlPullParser.getName().compareToIgnoreCase("title") == 0) {
							title = xmlPullParser.nextText();
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("subTitle") == 0) {
							subTitle = xmlPullParser.nextText();
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("detailUrl") == 0) {
							detailUrl = xmlPullParser.nextText();
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("type") == 0 && elements) {
							// The match ignores case, so "Type" and "TYPE" are read here too.
							type = xmlPullParser.nextText();
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("price") == 0) {
							price = xmlPullParser.nextText();
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("priceColor") == 0) {
							String priceColorString = xmlPullParser.nextText();
							// Color.parseColor throws IllegalArgumentException on an unknown color
							// string. Nothing in this method catches it, so a bad value stops the
							// whole parse.
							priceColor = Color.parseColor(priceColorString);
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("dateFrom") == 0) {
							dateFrom = xmlPullParser.nextText();
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("dateTo") == 0) {
							dateTo = xmlPullParser.nextText();
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("starsCount") == 0) {
							// A non-numeric value throws NumberFormatException, which is not
							// caught here either. -1 marks an item with no star count.
							starsCount = Float.parseFloat(xmlPullParser.nextText());
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("starsType") == 0) {
							starsType = xmlPullParser.nextText();
							// "sun" is stored as "flake"; every other value is kept as given.
							if (starsType.compareToIgnoreCase("sun") == 0) {
								starsType = "flake";
							}
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("offerId") == 0) {
							offerId = xmlPullParser.nextText();
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("countryCode") == 0) {
							// flag drawable is looked up by name, e.g. "flag_at"
							try {
								// Only the part before the first dot is used, lower-cased. For
								// example, "AT.png" gives "flag_at". If that drawable field does
								// not exist, countryCode keeps its earlier value, which is -1
								// after a reset.
								countryCode = R.drawable.class.getField("flag_" + xmlPullParser.nextText().split("\\.")[0].toLowerCase()).getInt(null);
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("elements") == 0) {
							elements = true;
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("currency") == 0) {
							currency = xmlPullParser.nextText();
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("priceFrom") == 0) {
							priceFrom = xmlPullParser.nextText();
						}
					}
					
					else if (eventType == XmlPullParser.END_TAG) {
						if (xmlPullParser.getName().compareToIgnoreCase("element") == 0) {
							
							// With a dateTo the subtitle gets "from - to"; otherwise it gets
							// dateFrom only. Both are appended straight onto subTitle with no
							// separator. An empty or unparsable dateFrom is logged and adds
							// nothing.
							if (dateTo.length() > 0) {
								
								try {
									subTitle += DateFormat.getDateInstance(DateFormat.SHORT).format(simpleDateFormat.parse(dateFrom)) + " - " + DateFormat.getDateInstance(DateFormat.SHORT).format(simpleDateFormat.parse(dateTo));
								} catch (ParseException parseException) {
									parseException.printStackTrace();
								}
							}
							
							else {
								
								try {
									subTitle += DateFormat.getDateInstance(DateFormat.SHORT).format(simpleDateFormat.parse(dateFrom));
								} catch (ParseException parseException) {
									parseException.printStackTrace();
								}
							}
							
							SnowtrexBookingListItem snowtrexBookingListItem = new SnowtrexBookingListItem(imageUrl, title, subTitle, detailUrl, type, price, priceColor, starsCount, starsType, offerId, countryCode);
							listSnowtrexBookingList.add(snowtrexBookingListItem);

							// These resets must match the initial values above, or one element's
							// fields would carry into the next.
							imageUrl = "";
							title = "";
							subTitle = "";
							detailUrl = "";
							type = "";
							price = "";
							priceColor = Color.WHITE;
							dateFrom = "";
							dateTo = "";
							starsCount = -1;
							starsType = "";
							offerId = "";
							countryCode = -1;
						}
					}

					eventType = xmlPullParser.next();
				}
				
			} catch (XmlPullParserException xmlPullParserException) {
				xmlPullParserException.printStackTrace();
			} catch (IOException iOException) {
				iOException.printStackTrace();
			}
			
			if (listSnowtrexBookingList.size() > 0) {
				// The interface is set on the item class statically, so the last FragmentHome that
				// parses a non-empty list receives the callbacks.
				SnowtrexBookingListItem.setFragementInterfaceHome(this);
				adapterSnowtrexBookingList = new SnowtrexBookingListAdapter(context, listSnowtrexBookingList, currency, priceFrom);
			}
		}
		
		/**
		 * Builds the home screen: widgets, buttons, logo, then the list area chosen by listType.
		 * The layout params, style fields, lists and context must all be set before this runs. At
		 * the end it registers itself with CoverPicture under position.
		 */
		private void createViewHome() {
						
			// Any value other than "default" swaps the sides, putting widgets on the right and
			// buttons on the left.
			if (layout_2.compareToIgnoreCase("default") == 0) {
				linearLayoutWidgets = (LinearLayout) viewHome.findViewById(R.id.linearLayoutLeft);
				linearLayoutButtons = (LinearLayout) viewHome.findViewById(R.id.linearLayoutRight);
			}

			else {
				linearLayoutWidgets = (LinearLayout) viewHome.findViewById(R.id.linearLayoutRight);
				linearLayoutButtons = (LinearLayout) viewHome.findViewById(R.id.linearLayoutLeft);
			}

			((LinearLayout.LayoutParams) linearLayoutWidgets.getLayoutParams()).weight = 1;
		
			widgetError = false;
			widgetTime = System.currentTimeMillis();

			// widget width: largest whole multiple of 320dp that fits the display width
			int css320 = (int) (320f * getResources().getDisplayMetrics().density + 0.5f);
			int width320 = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
			int css = css320 * (width320 / css320);
			
			linearLayoutWebView = (LinearLayout) viewHome.findViewById(R.id.linearLayoutWebView);
			
			for (int i = 0; i < listWidgets.size(); ++i) {
				
				final WidgetHome widget = listWidgets.get(i);
				// The index ties this widget to its FrameLayout child in linearLayoutWidgets. It
				// holds only because one frame is added for each widget, in the same order.
				widget.setIndex(i);
				widget.setError(false);
				
				int height;
				// Heights for css = 1280: small 384, medium 768, any other size 1536.
				if (widget.getSize().compareToIgnoreCase("small") == 0) height = (int) ((css / 10f) * 3f);
				else if (widget.getSize().compareToIgnoreCase("medium") == 0) height = (int) ((css / 5f) * 3f);
				else height = (int) ((css / 5f) * 6f);
				
				final LinearLayout.LayoutParams layoutParamsWebView = new LinearLayout.LayoutParams(css, height);
				
				WebView webView = (WebView) LayoutInflater.from(context).inflate(R.layout.web_view_widget, null);
				webView.setLayoutParams(layoutParamsWebView);
				
				WebSettings webSettings = webView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webSettings.setSupportZoom(false);
				
				webView.setPictureListener(new WebView.PictureListener() {
					
					@Override
					public void onNewPicture(WebView view, Picture picture) {
						
						// After a load error, no picture is copied, so the frame does not show an
						// error page. Zero-sized views are skipped because there is nothing yet to
						// draw into a bitmap.
						if (!widget.getError()) {
							// The WebView lives in linearLayoutWebView; its rendered picture is
							// shown as a bitmap in the first child of the matching widget frame.
							if (view.getWidth() != 0 && view.getHeight() != 0) ((ImageView) ((FrameLayout) linearLayoutWidgets.getChildAt(widget.getIndex())).getChildAt(0)).setImageBitmap(getBitmap(view, widget.getIndex()));
						}
					}
				});
				
				webView.setWebViewClient(new WebViewClient() {
					
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
						// widgetError is fragment-wide and is set by any failing widget. It is
						// cleared only when the view is rebuilt.
						widgetError = true;
						widget.setError(true);
					}
				});
				
				FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.frame_layout_widget, null);
				if (widgetStyle.compareToIgnoreCase("round") == 0) frameLayout.setForeground(getResources().getDrawable(R.drawable.foreground_button_selector));
				
				// Only the first child gets the "First" params, so the first item can have
				// different margins. The same rule applies to buttons below.
				if (linearLayoutWidgets.getChildCount() != 0) frameLayout.setLayoutParams(layoutParamsImageViewWidgets);
				else frameLayout.setLayoutParams(layoutParamsImageViewFirstWidgets);
				// A widget with an empty type gets no click listener.
				if (widget.getType().length() != 0) {
					
					frameLayout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							
							Intent intent = TypeManager.getInstance(context).getIntent(widget.getType(), widget.getUrl(), "", -1, widget.getActiveButton(), null);
							if (intent != null) {
								
								// This flag is passed to CoverPicture before launching, as the
								// intent requests. The cast requires the context to be a
								// CoverPicture.
								if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount"))
									((CoverPicture) context).setIgnoreOnRestartForCount();
								
								startActivity(intent);
							}
						}
					});
				}
				
					linearLayoutWidgets.addView(frameLayout);
					linearLayoutWebView.addView(webView);
					webView.loadUrl(widget.getWidgetUrl());
			}
			
			for (int j = 0; j < listButtons.size(); ++j) {
				
				final ButtonHome button = listButtons.get(j);
				FrameLayout frameLayout;

				// Cornered buttons use a plain background color. Otherwise a rounded PaintDrawable
				// is used: circleRadiusPx for "circle" and buttonRadiusPx for the rest.
				if (buttonStyle.compareToIgnoreCase("cornered") == 0) {
					
					if (buttonShape.compareToIgnoreCase("square") == 0) frameLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.frame_layout_button_home_square, null);
					else frameLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.frame_layout_button_home, null);
					frameLayout.setBackgroundColor(button.getBackgroundColor());
				}
				
				else {
					
					if (buttonShape.compareToIgnoreCase("square") == 0) {
						frameLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.frame_layout_button_home_round_square, null);
						PaintDrawable paintDrawable = new PaintDrawable(button.getBackgroundColor());
						paintDrawable.setCornerRadius(buttonRadiusPx);
						frameLayout.setBackgroundDrawable(paintDrawable);
					}
					
					else if (buttonShape.compareToIgnoreCase("circle") == 0) {
						frameLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.frame_layout_button_home_round_square, null);
						PaintDrawable paintDrawable = new PaintDrawable(button.getBackgroundColor());
						paintDrawable.setCornerRadius(circleRadiusPx);
						frameLayout.setBackgroundDrawable(paintDrawable);
						frameLayout.setForeground(getResources().getDrawable(R.drawable.foreground_circle_selector));
					}
					
					else {
						frameLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.frame_layout_button_home_round, null);
						PaintDrawable paintDrawable = new PaintDrawable(button.getBackgroundColor());
						paintDrawable.setCornerRadius(buttonRadiusPx);
						frameLayout.setBackgroundDrawable(paintDrawable);
					}
				}
				
				if (linearLayoutButtons.getChildCount() != 0) frameLayout.setLayoutParams(layoutParamsFrameLayoutButtons);
				else frameLayout.setLayoutParams(layoutParamsFrameLayoutFirstButtons);
				
				ImageView imageView = (ImageView) frameLayout.findViewById(R.id.imageViewIcon);
				
				try {
					// The icon name is looked up without its extension. If it is missing, the id
					// is 0, getDrawable throws, and the icon is left empty.
					imageView.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(button.getIcon().split("\\.")[0], "drawable", context.getPackageName())));
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				
				TextView textView = (TextView) frameLayout.findViewById(R.id.textViewTitle);
				textView.setText(button.getTitle());
				
				frameLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						// This is set on the shared TypeManager before getIntent, so the intent is
						// built with this button's location need.
						TypeManager.getInstance(context).setUsesLocation(button.getUsesLocation());
						
						Intent intent = TypeManager.getInstance(context).getIntent(button.getType(), button.getUrl(), button.getItemsTitle(), -1, button.getActiveButton(), null);
						if (intent != null) {
							
							// Header extras are added only when a background image exists. Type
							// and URL are added only when both are present.
							if (button.getHeaderBackgroundImage() != null) {
								intent.putExtra("headerHeight", button.getHeaderHeight());
								intent.putExtra("headerBackgroundImage", button.getHeaderBackgroundImage());
								
								if (button.getHeaderType() != null && button.getHeaderUrl() != null) {
									intent.putExtra("headerType", button.getHeaderType());
									intent.putExtra("headerUrl", button.getHeaderUrl());
								}
							}
							
							if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount"))
								((CoverPicture) context).setIgnoreOnRestartForCount();
							
							startActivity(intent);
						}
					}
				});
				
				linearLayoutButtons.addView(frameLayout);
			}
			
			if (logoImage != null) {
				ImageView imageViewLogo = (ImageView) viewHome.findViewById(R.id.imageViewLogo);
				imageViewLogo.setLayoutParams(layoutParamsLogo);
				
				try {
					imageViewLogo.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(logoImage.split("\\.")[0], "drawable", context.getPackageName())));
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}

			// No view is built here for a booking list.
			if (listType != null && listType.compareToIgnoreCase("snowtrexBookingList") == 0) {
			}

			else if (listType != null && listType.compareToIgnoreCase("simpleISKIFreerideRegionsList") == 0) {
				Bundle bundle = new Bundle();
				bundle.putString("url", winterRegionsListUrl);
				FragmentSimpleISKIFreerideRegionsList fragmentSimpleISKIFreerideRegionsList = new FragmentSimpleISKIFreerideRegionsList();
				fragmentSimpleISKIFreerideRegionsList.setArguments(bundle);
				// A new list fragment is added on each call. It is a local variable, not the
				// static field of the same name.
				getFragmentManager().beginTransaction().add(R.id.frameLayout, fragmentSimpleISKIFreerideRegionsList).commit();
			}

			else if (listType != null && listType.compareToIgnoreCase("simpleISKIFreerideRegionsFavorites") == 0) {

				textView = (TextView) viewHome.findViewById(R.id.textView);
				progressBar = (ProgressBar) viewHome.findViewById(R.id.progressBar);
				listView = (ListView) viewHome.findViewById(R.id.listView);

				if (adapterSimpleISKIFreerideRegionsListFavoritesDistance != null) {
					progressBar.setVisibility(View.GONE);
					listView.setAdapter(adapterSimpleISKIFreerideRegionsListFavoritesDistance);
					// The empty-text check reads the static fragmentSimpleISKIFreerideRegionsList,
					// which must be non-null whenever this adapter is set.
					if (fragmentSimpleISKIFreerideRegionsList.getListFavoritesDistance().size() == 0) textView.setVisibility(View.VISIBLE);
				}

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						WinterRegionsListItem item = (WinterRegionsListItem) parent.getItemAtPosition(position);
						Intent intent = TypeManager.getInstance(context).getIntent(item.getType(), item.getUrl(), "", -1, -1, null);
						((CoverPicture) context).setIgnoreOnRestartForCount();
						startActivity(intent);
					}
				});

				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						// The long-pressed item is kept in a field so the dialog result (id 2001)
						// can know which favorite to remove.
						item = (WinterRegionsListItem) parent.getItemAtPosition(position);
						DialogCustom dialogCustom = new DialogCustom(context, R.style.dialog, 2001, FragmentHome.this, null, context.getResources().getString(R.string.remove_from_favorites), null, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.cancel));
						dialogCustom.show();
						return(true);
					}
				});
			}

			else {

				textView = (TextView) viewHome.findViewById(R.id.textView);
				progressBar = (ProgressBar) viewHome.findViewById(R.id.progressBar);
				listView = (ListView) viewHome.findViewById(R.id.listView);

				if (adapterFavoritesDistance != null) {
					progressBar.setVisibility(View.GONE);
					listView.setAdapter(adapterFavoritesDistance);
					// The static favorites list must be non-null whenever adapterFavoritesDistance
					// is set. An empty list shows the text view instead.
					if (listFavoritesDistanceWinter.size() == 0) textView.setVisibility(View.VISIBLE);
				}

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						WinterRegionsListItem item = (WinterRegionsListItem) parent.getItemAtPosition(position);
						Intent intent = TypeManager.getInstance(context).getIntent(item.getType(), item.getUrl(), "", -1, -1, null);
						((CoverPicture) context).setIgnoreOnRestartForCount();
						startActivity(intent);
					}
				});
			}
			
			((CoverPicture) context).addHome(position, this);
		}
	}
}
