/*
 * Shows the detail page of one list entry. onCreate starts LoadXmlTask, which fetches XML from the
 * intent's "url" extra, caches it or falls back to the cache, references the views and has
 * generateContent parse it into text fields and image, button, link and element lists. Its
 * onPostExecute calls createView, which fills the views, gives clickable views ids that index
 * those lists, adds a map button when coordinates parse, starts LoadImageTask for the header image
 * and shows an optional badge. Favorites are kept as three aligned, separator-joined strings in
 * the "favorites" preferences. A back press sets a flag that the tasks check before they return -1
 * and draw nothing.
 */
package com.fenbevio.bestof;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevio.R;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.map.Map;
import com.fenbevio.picturegallery.PictureGallery;
import com.fenbevio.statistics.ActivityStatistics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The detail object of a best of list entry.
 */
public class BestOfDetail extends ActivityStatistics {

	/**
	 * Set to the activity itself in onCreate. The click listeners and both tasks use it as the
	 * context for the managers and for new intents.
	 */
	private Context context;
	private LoadXmlTask loadXmlTask;
	/**
	 * Stream the parser reads. It starts as the network stream and is replaced by the cached copy
	 * when saving succeeds. When the download returns null, it comes only from the cache.
	 */
	private InputStream data;
	private LayoutInflater layoutInflater;
	
	private String url;
	private FrameLayout frameLayoutLoading;
	private ImageView imageView;
	/**
	 * Decoded header image. LoadImageTask writes it in the background and shows it in its
	 * onPostExecute.
	 */
	private Bitmap bitmap;
	private FrameLayout frameLayoutLoadingImage;
	private LoadImageTask loadImageTask;
	private View layoutToast;
	private FrameLayout frameLayoutImage;
	private SharedPreferences sharedPreferences;
	/**
	 * One editor is shared by every favorite toggle, and each change is committed at once.
	 */
	private SharedPreferences.Editor editor;
	private FrameLayout frameLayoutHeader;
	/**
	 * Set in onBackPressed and polled by both tasks, which then return -1 so their onPostExecute
	 * builds nothing.
	 */
	private boolean backPressed = false;
	
	/**
	 * Reused by every click handler to hold the intent being started.
	 */
	private Intent intent;
	
	/**
	 * Margins in density-independent units. findViewsByID converts them to pixels.
	 */
	private int marginLinksDp = 10;
	private int marginLinksPx;
	private int marginButtonsHorizontalDp = 10;
	private int marginButtonsHorizontalPx;
	
	/**
	 * Counters that hand out view ids 0, 1, 2 and so on in creation order. As a result, a clicked
	 * view's id is its index into listLinks, listButtons or listElements.
	 */
	private int linkId = 0;
	private int buttonId = 0;
	private int elementId = 0;
	
	private TextView textViewTitle;
	private TextView textViewSubTitle;
	private TextView textViewAddress;
	private TextView textViewDescription;
	private HorizontalScrollView horizontalScrollViewLinks;
	private LinearLayout linearLayoutLinks;
	private LinearLayout linearLayoutButtons;
	private LinearLayout linearLayoutElements;
	private LinearLayout linearLayoutButtonRow;
	
	private FrameLayout frameLayoutBadgeSpace;
	
	private FrameLayout frameLayoutBadgeRight;
	private FrameLayout frameLayoutBadgeRightSelector;
	private ImageView imageViewBadgeRightBackground;
	private ImageView imageViewBadgeRightIcon;
	
	private FrameLayout frameLayoutBadgeLeft;
	private FrameLayout frameLayoutBadgeLeftSelector;
	private ImageView imageViewBadgeLeftBackground;
	private ImageView imageViewBadgeLeftIcon;
	
	/**
	 * Filled by LoadImageTask in the same order as listImages, with spaces in the URLs encoded.
	 * Both lists are passed to the gallery as arrays.
	 */
	private List<String> imageUrls = new ArrayList<String>();
	private List<String> imageCaptions = new ArrayList<String>();
	
	private List<Image> listImages = new ArrayList<Image>();
	private List<Button> listButtons = new ArrayList<Button>();
	/**
	 * Raw coordinate text from the XML. The map button is added only when both strings parse into
	 * lat and lng.
	 */
	private String latitude = "";
	private String longitude = "";
	private double lat;
	private double lng;
	private String title = "";
	private String subTitle = "";
	private String description = "";
	private List<Link> listLinks = new ArrayList<Link>();
	private String address = "";
	private List<Element> listElements = new ArrayList<Element>();
	
	/**
	 * Joins the entries in the stored favorites strings. String.split treats it as a regular
	 * expression, but none of its four characters is special there, so splitting matches the
	 * literal four-character sequence.
	 */
	private String separator = ";,:#";
	
	/**
	 * Badge settings read from the badge section. badgeIcon stays null if the named drawable
	 * cannot be resolved, and an empty badgeType hides the badge entirely.
	 */
	private Drawable badgeIcon = null;
	private String badgeUrl = "";
	private String badgeType = "";
	private String badgeColor = "";
	private String badgePosition = "";
	
	/**
	 * Only sets the layout and action bar and starts the XML task. All views are referenced and
	 * filled later, from that task.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.best_of_detail);
		super.initializeActionBar(true, false);
		
		context = this;
		
		loadXmlTask = new LoadXmlTask();
		
		loadXmlTask.execute();
		
	}
	
	/**
	 * Basic UI variables are referenced.
	 */
	private void findViewsByID() {
		
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		textViewSubTitle = (TextView) findViewById(R.id.textViewSubTitle);
		textViewAddress = (TextView) findViewById(R.id.textViewAddress);
		textViewDescription = (TextView) findViewById(R.id.textViewDescription);
		horizontalScrollViewLinks = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewLinks);
		linearLayoutLinks = (LinearLayout) findViewById(R.id.linearLayoutLinks);
		linearLayoutButtons = (LinearLayout) findViewById(R.id.linearLayoutButtons);
		frameLayoutImage = (FrameLayout) findViewById(R.id.frameLayoutImage);
		frameLayoutLoadingImage = (FrameLayout) findViewById(R.id.frameLayoutLoadingImage);
		imageView = (ImageView) findViewById(R.id.imageView);
		linearLayoutButtonRow = (LinearLayout) findViewById(R.id.linearLayoutButtonRow);
		linearLayoutElements = (LinearLayout) findViewById(R.id.linearLayoutElements);
		// The toast layout is inflated once here, and showToast reuses it for every message.
		layoutToast = getLayoutInflater().inflate(R.layout.layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));
		
		frameLayoutBadgeSpace = (FrameLayout) findViewById(R.id.frameLayoutBadgeSpace);
		
		frameLayoutBadgeRight = (FrameLayout) findViewById(R.id.frameLayoutBadgeRight);
		frameLayoutBadgeRightSelector = (FrameLayout) findViewById(R.id.frameLayoutBadgeRightSelector);
		imageViewBadgeRightBackground = (ImageView) findViewById(R.id.imageViewBadgeRightBackground);
		imageViewBadgeRightIcon = (ImageView) findViewById(R.id.imageViewBadgeRightIcon);
		
		frameLayoutBadgeLeft = (FrameLayout) findViewById(R.id.frameLayoutBadgeLeft);
		frameLayoutBadgeLeftSelector = (FrameLayout) findViewById(R.id.frameLayoutBadgeLeftSelector);
		imageViewBadgeLeftBackground = (ImageView) findViewById(R.id.imageViewBadgeLeftBackground);
		imageViewBadgeLeftIcon = (ImageView) findViewById(R.id.imageViewBadgeLeftIcon);
		
		frameLayoutHeader = (FrameLayout) findViewById(R.id.frameLayoutHeader);
		layoutInflater = getLayoutInflater();
		// Converts dp to px, rounding to the nearest pixel. At density 1.5 the 10 dp margin gives
		// 10 × 1.5 + 0.5 = 15.5, cast to 15 px. At density 2.625 it gives 26.75, cast to 26.
		marginLinksPx = (int) (marginLinksDp * getResources().getDisplayMetrics().density + 0.5f);
		marginButtonsHorizontalPx = (int) (marginButtonsHorizontalDp * getResources().getDisplayMetrics().density + 0.5f);
		// Private preferences file holding the favorites. The favorite button in createView reads
		// and writes the same keys.
		sharedPreferences = getSharedPreferences("favorites", MODE_PRIVATE);
		editor = sharedPreferences.edit();
		
	}
	
	/**
	 * The XML content is parsed and stored in global variables, so the views can be created.
	 * @return true if and only if the content is successfully generated.
	 */
	private boolean generateContent() {
		
		try {
			
			// Parsing is namespace-aware. Passing null as the encoding leaves the charset to the
			// parser.
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
			xmlPullParserFactory.setNamespaceAware(true);
			XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
			xmlPullParser.setInput(this.data, null);
			
			int eventType = xmlPullParser.getEventType();
			
			// Section flags. A start tag named images, buttons, links, elements or badge sets its
			// flag, and the matching end tag clears it, so child tags are read into that section's
			// temporaries.
			boolean parseImages = false;
			boolean parseButtons = false;
			boolean parseLinks = false;
			boolean parseElements = false;
			
			// Per-item temporaries, committed to a list on the end tag of image, button, link or
			// element and then reset to empty. This way a field missing from one item does not
			// inherit the previous item's value.
			String imageUrl = "";
			String imageCaption = "";
			
			String buttonIcon = "";
			String buttonUrl = "";
			String buttonType = "";
			String buttonFavoriteTitle = "";
			String buttonFavoriteType = "";
			
			String linkUrl = "";
			String linkText = "";
			String linkType = "";
			
			String elementTitle = "";
			String elementIcon = "";
			String elementUrl = "";
			String elementType = "";
			boolean usesLocation = false;
			
			boolean parseBadge = false;
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				
				if (eventType == XmlPullParser.START_TAG) {
					
					// Container names are tested before any flag, so those tags always toggle a
					// section. After that, the first set flag wins, in the order images, buttons,
					// links, elements, badge. Only when no flag is set are top-level tags such as
					// title read. A title inside elements becomes elementTitle, while a title
					// inside images, buttons, links or badge matches nothing and is skipped.
					if (xmlPullParser.getName().compareToIgnoreCase("images") == 0)
						parseImages = true;
					else if (xmlPullParser.getName().compareToIgnoreCase("buttons") == 0)
						parseButtons = true;
					else if (xmlPullParser.getName().compareToIgnoreCase("links") == 0)
						parseLinks = true;
					else if (xmlPullParser.getName().compareToIgnoreCase("elements") == 0)
						parseElements = true;
					else if (xmlPullParser.getName().compareToIgnoreCase("badge") == 0)
						parseBadge = true;
					else if (parseImages) {
						
						// nextText returns the element's text and leaves the parser on its end
						// tag, so the next() at the bottom of the loop moves past it.
						if (xmlPullParser.getName().compareToIgnoreCase("url") == 0)
							imageUrl = xmlPullParser.nextText();
						else if (xmlPullParser.getName().compareToIgnoreCase("caption") == 0)
							imageCaption = xmlPullParser.nextText();
						
					}
					else if (parseButtons) {
						
						if (xmlPullParser.getName().compareToIgnoreCase("icon") == 0)
							buttonIcon = xmlPullParser.nextText();
						else if (xmlPullParser.getName().compareToIgnoreCase("url") == 0)
							buttonUrl = xmlPullParser.nextText();
						else if (xmlPullParser.getName().compareToIgnoreCase("type") == 0)
							buttonType = xmlPullParser.nextText();
						else if (xmlPullParser.getName().compareToIgnoreCase("favoriteTitle") == 0)
							buttonFavoriteTitle = xmlPullParser.nextText();
						else if (xmlPullParser.getName().compareToIgnoreCase("favoriteType") == 0)
							buttonFavoriteType = xmlPullParser.nextText();
						
					}
					else if (parseLinks) {
						
						if (xmlPullParser.getName().compareToIgnoreCase("url") == 0)
							linkUrl = xmlPullParser.nextText();
						else if (xmlPullParser.getName().compareToIgnoreCase("text") == 0)
							linkText = xmlPullParser.nextText();
						else if (xmlPullParser.getName().compareToIgnoreCase("type") == 0)
							linkType = xmlPullParser.nextText();
						
					}
					else if (parseElements) {
						
						if (xmlPullParser.getName().compareToIgnoreCase("title") == 0)
							elementTitle = xmlPullParser.nextText();
						else if (xmlPullParser.getName().compareToIgnoreCase("icon") == 0)
							elementIcon = xmlPullParser.nextText();
						else if (xmlPullParser.getName().compareToIgnoreCase("url") == 0)
							elementUrl = xmlPullParser.nextText();
						else if (xmlPullParser.getName().compareToIgnoreCase("type") == 0)
							elementType = xmlPullParser.nextText();
						else if (xmlPullParser.getName().compareToIgnoreCase("usesLocation") == 0) {
							
							// Any value other than 1 leaves the flag false. Text that is not a
							// number also leaves the flag false.
							try {
								if (Integer.parseInt(xmlPullParser.nextText()) == 1)
									usesLocation = true;
							}
							catch (NumberFormatException numberFormatException) {
								numberFormatException.printStackTrace();
							}
							
						}
						
					}
					else if (parseBadge) {
						
						if (xmlPullParser.getName().compareToIgnoreCase("icon") == 0)
							try {
								
								// The icon text is treated as a file name. The part before the
								// first dot is looked up by reflection as a field of R.drawable,
								// so "icon_map.png" resolves R.drawable.icon_map. Any failure,
								// such as a missing field, is logged and leaves badgeIcon null.
								String[] temp = xmlPullParser.nextText().split("\\.");
								
								badgeIcon = getResources().getDrawable(R.drawable.class.getField(temp[0]).getInt(null));
								
							}
							catch (Exception exception) {
							exception.printStackTrace();
							}
						else if (xmlPullParser.getName().compareToIgnoreCase("url") == 0)
							badgeUrl = xmlPullParser.nextText();
						else if (xmlPullParser.getName().compareToIgnoreCase("type") == 0)
							badgeType = xmlPullParser.nextText();
						else if (xmlPullParser.getName().compareToIgnoreCase("color") == 0)
							badgeColor = xmlPullParser.nextText();
						else if (xmlPullParser.getName().compareToIgnoreCase("position") == 0)
							badgePosition = xmlPullParser.nextText();
						
					}
					else if (xmlPullParser.getName().compareToIgnoreCase("latitude") == 0)
						latitude = xmlPullParser.nextText();
					else if (xmlPullParser.getName().compareToIgnoreCase("longitude") == 0)
						longitude = xmlPullParser.nextText();
					else if (xmlPullParser.getName().compareToIgnoreCase("title") == 0)
						title = xmlPullParser.nextText();
					else if (xmlPullParser.getName().compareToIgnoreCase("subTitle") == 0)
						subTitle = xmlPullParser.nextText();
					else if (xmlPullParser.getName().compareToIgnoreCase("description") == 0)
						description = xmlPullParser.nextText();
					else if (xmlPullParser.getName().compareToIgnoreCase("address") == 0)
						address = xmlPullParser.nextText();
					
				}
				else
					if (eventType == XmlPullParser.END_TAG) {
					
					// Leaf tags are consumed by nextText, so the end tags that reach this branch
					// are those of the containers and of the single items.
					if (xmlPullParser.getName().compareToIgnoreCase("images") == 0)
						parseImages = false;
					else if (xmlPullParser.getName().compareToIgnoreCase("buttons") == 0)
						parseButtons = false;
					else if (xmlPullParser.getName().compareToIgnoreCase("links") == 0)
						parseLinks = false;
					else if (xmlPullParser.getName().compareToIgnoreCase("elements") == 0)
						parseElements = false;
					else if (xmlPullParser.getName().compareToIgnoreCase("badge") == 0)
						parseBadge = false;
					else if (xmlPullParser.getName().compareToIgnoreCase("image") == 0) {
						
						listImages.add(new Image(imageUrl, imageCaption));
						
						imageUrl = "";
						imageCaption = "";
						
					}
					else if (xmlPullParser.getName().compareToIgnoreCase("button") == 0) {
						
						listButtons.add(new Button(buttonIcon, buttonUrl, buttonType, buttonFavoriteTitle, buttonFavoriteType));
						
						buttonIcon = "";
						buttonUrl = "";
						buttonType = "";
						buttonFavoriteTitle = "";
						buttonFavoriteType = "";
						
					}
					else if (xmlPullParser.getName().compareToIgnoreCase("link") == 0) {
						
						listLinks.add(new Link(linkUrl, linkText, linkType));
						
						linkUrl = "";
						linkText = "";
						linkType = "";
						
					}
					else if (xmlPullParser.getName().compareToIgnoreCase("element") == 0) {
						
						listElements.add(new Element(elementTitle, elementIcon, elementUrl, elementType));
						
						// Only a true flag is copied onto the element; otherwise the element keeps
						// its own default.
						if (usesLocation)
							listElements.get(listElements.size() - 1).setUsesLocation(usesLocation);
						
						elementTitle = "";
						elementIcon = "";
						elementUrl = "";
						elementType = "";
						// Reset with the other fields so the next element starts without location
						// use.
						usesLocation = false;
						
					}
					
				}
				
				eventType = xmlPullParser.next();
				
			}
			
			// Reached once END_DOCUMENT arrives. A parse or read error instead logs and returns
			// false, leaving the fields and lists holding whatever was parsed before the error.
			return true;
			
		}
		catch (XmlPullParserException xmlPullParserException) {
			xmlPullParserException.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
		
	}
	
	/**
	 * The view is created.
	 */
	private void createView() {
		
		// Each text view is given text only when its field is non-empty; otherwise it keeps its
		// layout state.
		if (title.length() != 0) {
		
			textViewTitle.setText(title);
			textViewTitle.setVisibility(View.VISIBLE);
			
		}
		
		if (subTitle.length() != 0) {
		
			textViewSubTitle.setText(subTitle);
			textViewSubTitle.setVisibility(View.VISIBLE);
			
		}
		
		if (address.length() != 0) {
		
			textViewAddress.setText(address);
			textViewAddress.setVisibility(View.VISIBLE);
			
		}
		
		if (description.length() != 0) {
			
			textViewDescription.setText(description);
			textViewDescription.setVisibility(View.VISIBLE);
			
		}
		
		if (listLinks.size() != 0) {
			
			// One LayoutParams object with only a left margin is shared by every link except the
			// first. The first chip therefore sits flush, and the rest are spaced marginLinksPx
			// apart.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(marginLinksPx, 0, 0, 0);
			
			for (int i = 0; i < listLinks.size(); i++) {
			
				FrameLayout frameLayout = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_secondary_button, null);
				TextView textView = (TextView) frameLayout.getChildAt(0);
				
				if (i > 0)
					frameLayout.setLayoutParams(layoutParams);
				
				Link link = listLinks.get(i);
				
				// A link whose text is empty or "-" shows its URL instead.
				if (link.getText().length() == 0 || link.getText().compareToIgnoreCase("-") == 0)
					textView.setText(link.getUrl());
				else
					textView.setText(link.getText());
				
				// linkId starts at 0 and increases once per link, so the view id equals i, which
				// the listener below uses to look up listLinks.
				frameLayout.setId(linkId);
				linkId++;
				
				linearLayoutLinks.addView(frameLayout);
				
				frameLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						// TypeManager turns the link's type and URL into an intent, and a null
						// result starts nothing. When the intent's extras carry
						// ignoreOnRestartForCount as true, setIgnoreOnRestartForCount is called
						// before the intent is started.
						intent = TypeManager.getInstance(context).getIntent(listLinks.get(view.getId()).getType(), listLinks.get(view.getId()).getUrl(), title, -1, -1, null);
						
						if (intent != null) {
				
							if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
							
								setIgnoreOnRestartForCount();
								startActivity(intent);
								
							}
							else
								startActivity(intent);
							
						}
						
					}
					
				});
			
			}
			
			horizontalScrollViewLinks.setVisibility(View.VISIBLE);
			
		}
		
		if (listElements.size() != 0) {
			
			for (int i = 0; i < listElements.size(); i++) {
			
				FrameLayout frameLayout = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_element, null);
				
				Element element = listElements.get(i);
				
				// Element rows are inflated from their own layout and their views are found by id,
				// unlike link chips, which take child 0.
				TextView textView = (TextView) frameLayout.findViewById(R.id.textViewTitle);
				textView.setText(element.getTitle());
				
				ImageView imageView = (ImageView) frameLayout.findViewById(R.id.imageViewPicto);
				
				try {
					
					// Uses the same name-to-drawable lookup as the badge icon. A failure leaves
					// the row without an icon.
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.class.getField(element.getIcon().split("\\.")[0]).getInt(null)));
					
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
				frameLayout.setId(elementId);
				elementId++;
				
				linearLayoutElements.addView(frameLayout);
				
				frameLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						// The element's location flag is handed to TypeManager before the intent
						// is built from the element's type and URL.
						TypeManager.getInstance(context).setUsesLocation(listElements.get(view.getId()).getUsesLocation());
						intent = TypeManager.getInstance(context).getIntent(listElements.get(view.getId()).getType(), listElements.get(view.getId()).getUrl(), title, -1, - 1, null);
						
						if (intent != null) {
				
							if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
							
								setIgnoreOnRestartForCount();
								startActivity(intent);
								
							}
							else
								startActivity(intent);
							
						}
						
					}
					
				});
			
			}
			
			this.linearLayoutElements.setVisibility(View.VISIBLE);
			
		}
		
		try {
			
			// Both strings must parse; empty or malformed text throws NumberFormatException, which
			// skips the whole map button. For example, "1.5" and "2" give a button, while "" gives
			// none.
			lat = Double.parseDouble(latitude);
			lng = Double.parseDouble(longitude);
			
			// Child 0 of the button layout is the icon and child 1 is the clickable button. The
			// custom buttons below rely on the same order.
			FrameLayout frameLayout = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_button, null);
			ImageView imageViewIcon = (ImageView) frameLayout.getChildAt(0);
			android.widget.Button buttonForeground = (android.widget.Button) frameLayout.getChildAt(1);
			
			try {
				
				String[] temp = "icon_map.png".split("\\.");
				
				imageViewIcon.setImageDrawable(getResources().getDrawable(R.drawable.class.getField(temp[0]).getInt(null)));
				
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
			
			// The map button is added before the custom buttons, so when present it is always
			// first in the row.
			linearLayoutButtons.addView(frameLayout);

			buttonForeground.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					intent = new Intent().setClass(context, Map.class);
					// The map receives the parsed coordinates plus the title and subtitle.
					// setIgnoreOnRestartForCount is always called for this intent.
					intent.putExtra("latitude", lat);
					intent.putExtra("longitude", lng);
					intent.putExtra("title", title);
					intent.putExtra("subTitle", subTitle);
					setIgnoreOnRestartForCount();
					
					startActivity(intent);
					
				}
				
			});
		
		}
		catch (NumberFormatException numberFormatException) {
			numberFormatException.printStackTrace();
		}
		
		if (listButtons.size() != 0) {
			
			// This left margin is applied to a custom button only when the row already holds a
			// child. The first custom button is therefore flush, unless the map button comes
			// before it.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(marginButtonsHorizontalPx, 0, 0, 0);
			
			for (int i = 0; i < listButtons.size(); i++) {
				
				FrameLayout frameLayout = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_button, null);
				ImageView imageViewIcon = (ImageView) frameLayout.getChildAt(0);
				android.widget.Button buttonForeground = (android.widget.Button) frameLayout.getChildAt(1);
				
				if (linearLayoutButtons.getChildCount() != 0)
					frameLayout.setLayoutParams(layoutParams);
				
				Button button = listButtons.get(i);
				
				try {
					
					imageViewIcon.setImageDrawable(getResources().getDrawable(R.drawable.class.getField(button.getIcon().split("\\.")[0]).getInt(null)));
					
				}
				catch (Exception exception) {
					exception.printStackTrace();
				}
				
				// The Button keeps a reference to its icon view so the favorite handler can swap
				// the icon background later.
				button.setImageView(imageViewIcon);
				
				// The id goes on the foreground button, whose listener receives it, and it equals
				// i, the index into listButtons.
				buttonForeground.setId(buttonId);
				buttonId++;
				
				if (button.getType().compareToIgnoreCase("toggleDetailFavorite") == 0) {
					
					// Marks the favorite button as already saved when its URL appears in the
					// stored list, with the same whole-entry match as the toggle below.
					String urls = sharedPreferences.getString("urls", null);
					
					if (urls != null && Arrays.asList(urls.split(separator)).contains(button.getUrl()))
						button.getImageView().setBackgroundResource(R.drawable.best_of_picto_favorites);
					
				}
				
				linearLayoutButtons.addView(frameLayout);
				
				buttonForeground.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						// A button of type toggleDetailFavorite edits the favorites locally. Any
						// other type goes through TypeManager, as links do.
						Button button = listButtons.get(view.getId());
						
						if (button.getType().compareToIgnoreCase("toggleDetailFavorite") != 0) {
							
							intent = TypeManager.getInstance(context).getIntent(button.getType(), button.getUrl(), title, -1, - 1, null);
					
							if (intent != null) {
							
								if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
								
									setIgnoreOnRestartForCount();
									startActivity(intent);
									
								}
								else
									startActivity(intent);
								
							}
							
						}
						else {
							
							// Favorites are stored as three strings under urls, titles and types,
							// joined by the separator and aligned by position, so entry k of each
							// string belongs to the same favorite. A missing urls key means there
							// are no favorites yet.
							String urls = sharedPreferences.getString("urls", null);
							
							if (urls != null) {
								
								String titles = sharedPreferences.getString("titles", null);
								String types = sharedPreferences.getString("types", null);
								
								// The URL counts as present only when it equals one whole stored
								// entry, which is the same match the removal below uses.
								if (Arrays.asList(urls.split(separator)).contains(button.getUrl())) {
									
									String[] temp = urls.split(separator);

									// When the single stored URL matches, this was the last
									// favorite, so all three keys are removed rather than written
									// as empty strings.
									if (temp.length == 1) {
										
										editor.remove("titles");
										editor.remove("types");
										editor.remove("urls");
										editor.commit();
										
										showToast(getResources().getString(R.string.removed_from_favorites));
										button.getImageView().setBackgroundResource(R.drawable.primary_button_background);
										
									}
									else {
										
										// Worked case: urls "a;,:#b;,:#c" with button URL b gives
										// temp [a, b, c]. Entries a and c are appended, each with
										// a trailing separator, and index becomes 1. Cutting the
										// last four characters then leaves "a;,:#c".
										int index = 0;
										
										StringBuilder stringBuilderUrls = new StringBuilder();
										
										for (int i = 0; i < temp.length; i++)
											if (!temp[i].equals(button.getUrl()))
												stringBuilderUrls.append(temp[i] + separator);
											else
												index = i;
										
										urls = stringBuilderUrls.substring(0, stringBuilderUrls.length() - separator.length());
										
										// Titles and types drop the entry at the same index as the
										// removed URL, which keeps the three strings aligned.
										temp = titles.split(separator);
										String[] temp2 = types.split(separator);
										
										StringBuilder stringBuilderTitles = new StringBuilder();
										StringBuilder stringBuilderTypes = new StringBuilder();
										
										for (int i = 0; i < temp.length; i++)
											if (i != index) {
												
												stringBuilderTitles.append(temp[i] + separator);
												stringBuilderTypes.append(temp2[i] + separator);
												
											}
										
										titles = stringBuilderTitles.substring(0, stringBuilderTitles.length() - separator.length());
										types = stringBuilderTypes.substring(0, stringBuilderTypes.length() - separator.length());
										
										editor.putString("titles", titles);
										editor.putString("types", types);
										editor.putString("urls", urls);
										editor.commit();
										
										showToast(getResources().getString(R.string.removed_from_favorites));
										button.getImageView().setBackgroundResource(R.drawable.primary_button_background);
										
									}
									
								}
								else {
									
									// Adding appends to the end of all three strings, so the new
									// favorite takes the same position in each.
									titles += separator + button.getFavoriteTitle();
									types += separator + button.getFavoriteType();
									urls += separator + button.getUrl();
									
									editor.putString("titles", titles);
									editor.putString("types", types);
									editor.putString("urls", urls);
									editor.commit();
									
									showToast(getResources().getString(R.string.added_to_favorites));
									button.getImageView().setBackgroundResource(R.drawable.best_of_picto_favorites);
									
								}
								
							}
							else {

								// First favorite: each key holds a single value with no separator.
								editor.putString("titles", button.getFavoriteTitle());
								editor.putString("types", button.getFavoriteType());
								editor.putString("urls", button.getUrl());
								editor.commit();
								
								showToast(getResources().getString(R.string.added_to_favorites));
								button.getImageView().setBackgroundResource(R.drawable.best_of_picto_favorites);
								
							}
							
						}
						
					}
					
				});
			
			}
			
		}
		
		// The row becomes visible when the map button or any custom button was added.
		if (linearLayoutButtons.getChildCount() != 0)
			linearLayoutButtonRow.setVisibility(View.VISIBLE);
		
		if (listImages.size() != 0) {
			
			// The header is full width and 260/640 of that width tall. A 1080 px wide display
			// gives 1080 / 640 × 260 = 438.75, cast to 438 px, and the loading frame gets the same
			// size.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (((getWindowManager().getDefaultDisplay().getWidth() / 640f) * 260f)));
			imageView.setLayoutParams(layoutParams);
			frameLayoutLoadingImage.setLayoutParams(layoutParams);
			
			loadImageTask = new LoadImageTask();
			loadImageTask.execute();
			
		}
		else
			frameLayoutImage.setVisibility(View.GONE);
		
		if (badgeType.length() != 0) {
			
			// Only a position of "left", in any case, uses the left badge. Any other value,
			// including empty, uses the right one.
			if (badgePosition.compareToIgnoreCase("left") == 0) {
			
				Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.badge_left);
				// setFillAfter keeps the badge at the animation's end state after it finishes.
				animation.setFillAfter(true);
				frameLayoutBadgeLeftSelector.startAnimation(animation);
				
				frameLayoutBadgeLeftSelector.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						// Badge clicks pass an empty title to TypeManager, unlike links, elements
						// and buttons.
						intent = TypeManager.getInstance(context).getIntent(badgeType, badgeUrl, "", -1, - 1, null);
						
						if (intent != null) {
				
							if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
							
								setIgnoreOnRestartForCount();
								startActivity(intent);
								
							}
							else
								startActivity(intent);
							
						}
						
					}
					
				});
				
				try {
					
					// badgeColor is parsed by Color.parseColor and tinted over the background.
					// Text that does not parse is logged and leaves the background untinted.
					imageViewBadgeLeftBackground.setColorFilter(Color.parseColor(badgeColor), PorterDuff.Mode.SRC_ATOP);
					
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
				if (badgeIcon != null)
					imageViewBadgeLeftIcon.setImageDrawable(badgeIcon);
				
				frameLayoutBadgeLeft.setVisibility(View.VISIBLE);
				
			}
			else {
				
				Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.badge_right);
				animation.setFillAfter(true);
				frameLayoutBadgeRightSelector.startAnimation(animation);
				
				frameLayoutBadgeRightSelector.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						intent = TypeManager.getInstance(context).getIntent(badgeType, badgeUrl, "", -1, - 1, null);
						
						if (intent != null) {
				
							if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
							
								setIgnoreOnRestartForCount();
								startActivity(intent);
								
							}
							else
								startActivity(intent);
							
						}
						
					}
					
				});
				
				try {
					
					imageViewBadgeRightBackground.setColorFilter(Color.parseColor(badgeColor), PorterDuff.Mode.SRC_ATOP);
					
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
				if (badgeIcon != null)
					imageViewBadgeRightIcon.setImageDrawable(badgeIcon);
				
				frameLayoutBadgeRight.setVisibility(View.VISIBLE);
				
			}
			
			// The badge space is shown for either side.
			frameLayoutBadgeSpace.setVisibility(View.VISIBLE);
			
		}
		
		// The loading overlay is hidden last, after every view is built.
		frameLayoutLoading.setVisibility(View.GONE);
		
	}
	
	/**
	 * Shows a toast.
	 * @param text - the toast text.
	 */
	private void showToast(String text) {
		
		((TextView) layoutToast.findViewById(R.id.textView)).setText(text);
		// A new Toast is created each time and given the shared toast view, whose text was set
		// just above.
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layoutToast);
		toast.show();
		
	}
	
	/**
	 * Background task that loads XML asynchronously and updates the view eventually.
	 */
	private class LoadXmlTask extends AsyncTask<Void, Void, Integer> {
		
		/**
		 * Runs in the background. Returns 0 when the content was parsed, 1 when neither network
		 * nor cache gave data or parsing failed, and -1 when the user pressed back in the
		 * meantime.
		 */
		@Override
		protected Integer doInBackground(Void... arguments) {
			
			// The launching intent must carry a "url" extra, which also serves as the cache key.
			url = getIntent().getExtras().getString("url");
			
			data = HttpManager.getInstance(context).httpGetInputStream(url);
			
			if (data != null) {
				
				// After a successful save, the parser reads the cached copy instead. If saving
				// fails, the network stream is used as is.
				if (CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data) == true)
					data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				
				// Views are referenced before parsing so that createView, run later on the UI
				// thread, finds them set.
				findViewsByID();
				
				if (!generateContent())
					return 1;
				
			}
			else {
				
				// On network failure the task falls back to the cached copy of the same URL. With
				// no cache entry it reports 1.
				data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				
				if (data == null)
					return 1;
				else {
					
					findViewsByID();
					
					if (!generateContent())
						return 1;
					
				}
				
			}
			
			// The back flag is checked only after all loading and parsing has finished.
			if (backPressed)
				return -1;
			else
				return 0;
			
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			// A result of -1 falls through both branches, so nothing changes on screen.
			if (result == 0 /* --> Everything went fine, generate view. */) {
				
				createView();
				
			}
			else if (result == 1 /* --> Loading or parsing failed, display the message. */) {
				
				LinearLayout linearLayoutLoading = ((LinearLayout) findViewById(R.id.linearLayoutLoading));
				LinearLayout linearLayoutMessage = ((LinearLayout) findViewById(R.id.linearLayoutMessage));
				
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
				
			}

		}
		
	}
	
	/**
	 * Images are loaded asynchronously.
	 */
	private class LoadImageTask extends AsyncTask<Void, Void, Integer> {
		
		/**
		 * Only the first image is downloaded and decoded; the others only contribute their URLs
		 * and captions for the gallery. Returns 0 on success, 1 when the download or both decodes
		 * fail, and -1 on a back press. The task starts only when listImages is non-empty, so
		 * index 0 exists.
		 */
		@Override
		protected Integer doInBackground(Void... arguments) {
			
			// Spaces in the URL are encoded as %20, both for the request and for the gallery.
			imageUrls.add(listImages.get(0).getUrl().replaceAll(" ", "%20"));
			imageCaptions.add(listImages.get(0).getCaption());
			
			byte[] byteArray = HttpManager.getInstance(context).httpGetByteArray(imageUrls.get(0));
			
			if (byteArray != null) {
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// This first pass reads only the image dimensions, without allocating pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
				int sampleSize = 1;
				
				if (options.outHeight > imageView.getWidth() || options.outWidth > imageView.getWidth()) {
					
					// Applies only when a side exceeds the view width; otherwise the size stays 1.
					// The size is then the power of two nearest, on a log scale, to the ratio of
					// the larger side to the view width. With a 480 px view and a 1920 px side the
					// ratio is 0.25, log base 0.5 gives 2, so the size is 4 and the decode is 480
					// px. A 1000 px side gives about 1.06, rounded to 1, so the size is 2.
					sampleSize = (int) Math.pow(2d, (int) Math.round(Math.log((double) imageView.getWidth() / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5d)));
					
				}
				
				// Fresh options are used for the real decode, since inJustDecodeBounds on the old
				// ones would again return no bitmap.
				options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
				
				if (bitmap == null) {
					
					// Retry with a JPEG end-of-image byte appended.
					byte[] byteArray_temp = new byte[byteArray.length + 1];
					byte[] byteArray_EOI = new byte[]{ (byte) 0xD9 };
					
					// The copy holds the original bytes followed by the one extra byte, and the
					// same two-pass sizing is repeated on it.
					System.arraycopy(byteArray, 0, byteArray_temp, 0, byteArray.length);
					System.arraycopy(byteArray_EOI, 0, byteArray_temp, byteArray_temp.length - 1, byteArray_EOI.length);
					
					options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(byteArray_temp, 0, byteArray_temp.length, options);
					sampleSize = 1;
					
					if (options.outHeight > imageView.getWidth() || options.outWidth > imageView.getWidth()) {
						
						sampleSize = (int) Math.pow(2d, (int) Math.round(Math.log((double) imageView.getWidth() / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5d)));
						
					}
					
					options = new BitmapFactory.Options();
					options.inSampleSize = sampleSize;
					bitmap = BitmapFactory.decodeByteArray(byteArray_temp, 0, byteArray_temp.length, options);
					
					// A second failure reports 1, and onPostExecute hides the header frame.
					if (bitmap == null)
						return 1;
					
				}
				
				// The remaining images start at index 1 because index 0 was added above. The back
				// flag is checked before each one.
				for (int i = 1; i < listImages.size(); i++) {
					
					if (backPressed)
						return -1;
					else {
					
						imageUrls.add(listImages.get(i).getUrl().replaceAll(" ", "%20"));
						imageCaptions.add(listImages.get(i).getCaption());
						
					}
					
				}
				
				return 0;
				
			}
			else
				return 1;
			
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			if (result == 0 /* --> Everything went fine, display the image. */) {
				
				imageView.setImageBitmap(bitmap);
				
				// Tapping the header opens the gallery with all collected URLs and captions,
				// including the first image.
				frameLayoutHeader.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						intent = new Intent().setClass(context, PictureGallery.class);
						intent.putExtra("urls", imageUrls.toArray(new String[imageUrls.size()]));
						intent.putExtra("captions", imageCaptions.toArray(new String[imageCaptions.size()]));
						setIgnoreOnRestartForCount();
						
						startActivity(intent);
						
					}
					
				});
				
				// A resource flag switches the image to fit-center with a background instead of
				// its layout scale type.
				if (getResources().getBoolean(R.bool.uncropped_images)) {
					
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setBackgroundResource(R.drawable.image_background);
					
				}
				
				frameLayoutLoadingImage.setVisibility(View.GONE);
				
			}
			else if (result == 1 /* --> Image == null, hide image FrameLayout. */) {
				
				frameLayoutImage.setVisibility(View.GONE);
				
			}
			
		}
		
	}
	
	/**
	 * The flag is set after the default handling. Running tasks see it at their next check and
	 * return -1.
	 */
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		
		backPressed = true;
		
	}
	
}
