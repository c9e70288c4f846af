/*
 * Shows one detail page built from an XML feed. LoadXmlTask fetches the page URL passed in the
 * launching intent, or falls back to CacheManager's copy. generateContent parses it into fields
 * and lists, and createView turns those into views once the task returns 0. Links, elements and
 * primary buttons get view ids equal to their list index, so each click listener looks its item up
 * again with v.getId(). LoadImageTask then downloads and downsamples only the first header image
 * and keeps every image URL for the gallery. Favorites live in two SharedPreferences files, and
 * backPressed lets both tasks skip their UI step.
 */
package com.fenbevio.snowtrex.snowtrexdetail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevio.R;
import com.fenbevio.bestof.Button;
import com.fenbevio.bestof.Image;
import com.fenbevio.bestof.Link;
import com.fenbevio.dialog.DialogCustom;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.map.Map;
import com.fenbevio.picturegallery.PictureGallery;
import com.fenbevio.statistics.ActivityStatistics;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SnowtrexDetail extends ActivityStatistics implements DialogResult
{
	/**
	 * Set after onBackPressed; both tasks read it and return -1, so their onPostExecute leaves the
	 * views alone.
	 */
	private boolean backPressed			= false;
	/**
	 * Margins in dp, converted once in findViewsByID; at density 2.0, 10 dp gives (int)(10 * 2.0 +
	 * 0.5) = 20 px.
	 */
	private int marginLinksDp			= 10;
	private int marginButtonsHorizontalDp = 10;
	private int marginLinksPx;
	private int marginButtonsHorizontalPx;
	/**
	 * Next view ids for links, primary buttons and elements; each starts at 0 and grows by one per
	 * created view, so an id equals the item's index in listLinks, listButtons or listElements.
	 */
	private int linkId					= 0;
	private int buttonId				= 0;
	private int elementId				= 0;
	/**
	 * Taken from the intent extra "url" and extended with a country_code query parameter before
	 * fetching; the extended value is also the cache key.
	 */
	private String url;
	/**
	 * Stream the parser reads, either the network response or the cached copy.
	 */
	private InputStream data;
	/**
	 * Set from the priceFrom and currency tags inside elements; the last value parsed is shown on
	 * every element row that has a price.
	 */
	private String priceFrom;
	private String currency;
	/**
	 * Filled by LoadImageTask in document order with space-encoded URLs and their captions, then
	 * passed as arrays to PictureGallery.
	 */
	private List<String> imageUrls 					= new ArrayList<String>();
	private List<String> imageCaptions		 		= new ArrayList<String>();
	private List<Image> listImages 					= new ArrayList<Image>();
	private List<Button> listButtons 				= new ArrayList<Button>();
	private String latitude 						= "";
	private String longitude 						= "";
	private String title 							= "";
	private String subTitle 						= "";
	private String description 						= "";
	private List<Link> listLinks 					= new ArrayList<Link>();
	private String address							= "";
	private List<Element> listElements 				= new ArrayList<Element>();
	/**
	 * Joins favorite urls, titles and types into one string each; String.split reads it as a
	 * regex, and none of its four characters is special there, so it matches only this exact
	 * sequence.
	 */
	private String separator						= ";,:#";
	private Drawable badgeIcon						= null;
	private String badgeUrl							= "";
	private String badgeType						= "";
	private String badgeColor						= "";
	private String badgePosition					= "";
	/**
	 * Drawable resource id of the country flag; -1 means no flag is shown.
	 */
	private int flag								= -1;
	private boolean isAccommodation					= false;
	/**
	 * Number of stars, possibly with a .5 half; -1 or 0 means no stars are drawn.
	 */
	private float starsCount						= -1;
	/**
	 * Suffix of the star drawable names; a feed value of "sun" is stored as "flake".
	 */
	private String starsType;
	/**
	 * Parsed from latitude and longitude in createView and read later by the map button's
	 * listener.
	 */
	private double lat;
	private double lng;
	/**
	 * Shared by every click listener; each one overwrites it just before starting an activity.
	 */
	private Intent intent;
	private LinearLayout linearLayoutLinks;
	private LinearLayout linearLayoutButtons;
	private LinearLayout linearLayoutElements;
	private FrameLayout frameLayoutHeader;
	private FrameLayout frameLayoutImage;
	private FrameLayout frameLayoutLoadingImage;
	private FrameLayout frameLayoutBadgeSpace;
	private FrameLayout frameLayoutBadgeRight;
	private FrameLayout frameLayoutBadgeLeft;
	private FrameLayout frameLayoutBadgeRightSelector;
	private FrameLayout frameLayoutBadgeLeftSelector;
	private FrameLayout frameLayoutLoading;
	private LinearLayout linearLayoutButtonRow;
	private LinearLayout linearLayoutStars;
	private LayoutInflater	layoutInflater;
	private HorizontalScrollView	horizontalScrollViewLinks;
	private TextView		textViewTitle;
	private TextView		textViewSubTitle;
	private TextView		textViewAddress;
	private TextView		textViewDescription;
	private ImageView		imageView;
	private ImageView		imageViewBadgeRightBackground;
	private ImageView		imageViewBadgeRightIcon;
	private ImageView		imageViewBadgeLeftBackground;
	private ImageView		imageViewBadgeLeftIcon;
	private ImageView		imageViewFlag;
	private ImageView		imageViewFlag2;
	/**
	 * Favorites of primary buttons under the keys "urls", "titles" and "types", each joined with
	 * separator; entries belong together by position.
	 */
	private SharedPreferences	sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * Favorites of phone elements under the key "offerIds", joined with commas.
	 */
	private SharedPreferences	sharedPreferencesSnowtrex;
	private SharedPreferences.Editor editorSnowtrex;
	private LoadImageTask	loadImageTask;
	private LoadXmlTask		loadXmlTask;
	private Bitmap			bitmap;
	private Context			context;
	private DialogCustom	dialogCustom;
	/**
	 * Copied from the tapped phone element before the dialog opens, and read back in dialogResult.
	 */
	private String phoneNumber;
	private String snowtrexUrl;
	private String offerId;
	private View layoutToast;
	/**
	 * Pattern of the dateFrom and dateTo values in the feed; parsed dates are shown again in the
	 * device's short date style.
	 */
	private SimpleDateFormat simpleDateFormat		= new SimpleDateFormat("yyyy-MM-dd");
	
	
	/*
	 * Lifecycle - onCreate()
	 * 
	 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.snowtrex_detail);		// Set view
		this.initializeActionBar(true, false);				// Initialize view
		
		// context must be set before the task starts, because its background work and every
		// listener use it.
		context = this;
		// All loading and parsing runs off the UI thread; createView runs from onPostExecute only
		// when the task returns 0.
		loadXmlTask = new LoadXmlTask();
		loadXmlTask.execute();
	}
	
	
	
	
	
	/*
	 * findViewsById()
	 * 
	 */
	
	private void findViewsByID()
	{
		
		// Caches every view and resource this activity uses. It runs inside
		// LoadXmlTask.doInBackground just before generateContent, so all fields are set before
		// createView reads them.
		frameLayoutLoading			= (FrameLayout) findViewById(R.id.frameLayoutLoading);
		textViewTitle				= (TextView) findViewById(R.id.textViewTitle);
		textViewSubTitle			= (TextView) findViewById(R.id.textViewSubTitle);
		textViewAddress				= (TextView) findViewById(R.id.textViewAddress);
		textViewDescription			= (TextView) findViewById(R.id.textViewDescription);
		horizontalScrollViewLinks	= (HorizontalScrollView) findViewById(R.id.horizontalScrollViewLinks);
		linearLayoutLinks			= (LinearLayout) findViewById(R.id.linearLayoutLinks);
		linearLayoutButtons			= (LinearLayout) findViewById(R.id.linearLayoutButtons);
		frameLayoutImage			= (FrameLayout) findViewById(R.id.frameLayoutImage);
		frameLayoutLoadingImage		= (FrameLayout) findViewById(R.id.frameLayoutLoadingImage);
		imageView					= (ImageView) findViewById(R.id.imageView);
		linearLayoutButtonRow		= (LinearLayout) findViewById(R.id.linearLayoutButtonRow);
		linearLayoutElements		= (LinearLayout) findViewById(R.id.linearLayoutElements);
		// Inflated once and reused by showToast for every message.
		layoutToast					= this.getLayoutInflater().inflate(R.layout.layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));
		
		frameLayoutBadgeSpace		= (FrameLayout) findViewById(R.id.frameLayoutBadgeSpace);
		frameLayoutBadgeRight		= (FrameLayout) findViewById(R.id.frameLayoutBadgeRight);
		frameLayoutBadgeRightSelector = (FrameLayout) findViewById(R.id.frameLayoutBadgeRightSelector);
		imageViewBadgeRightBackground = (ImageView) findViewById(R.id.imageViewBadgeRightBackground);
		imageViewBadgeRightIcon		= (ImageView) findViewById(R.id.imageViewBadgeRightIcon);
		frameLayoutBadgeLeft		= (FrameLayout) findViewById(R.id.frameLayoutBadgeLeft);
		frameLayoutBadgeLeftSelector = (FrameLayout) findViewById(R.id.frameLayoutBadgeLeftSelector);
		imageViewBadgeLeftBackground = (ImageView) findViewById(R.id.imageViewBadgeLeftBackground);
		imageViewBadgeLeftIcon		= (ImageView) findViewById(R.id.imageViewBadgeLeftIcon);
		frameLayoutHeader			= (FrameLayout) findViewById(R.id.frameLayoutHeader);
		
		imageViewFlag				= (ImageView) findViewById(R.id.imageViewFlag);
		imageViewFlag2				= (ImageView) findViewById(R.id.imageViewFlag2);
		linearLayoutStars			= (LinearLayout) findViewById(R.id.linearLayoutStars);
		
		layoutInflater			= this.getLayoutInflater();
		
		// dp to px, with +0.5f rounding to nearest: 10 dp at density 1.5 is (int)(15.5) = 15 px.
		marginLinksPx			= (int) (marginLinksDp * this.getResources().getDisplayMetrics().density + 0.5f);
		marginButtonsHorizontalPx = (int) (marginButtonsHorizontalDp * this.getResources().getDisplayMetrics().density + 0.5f);
		
		// Two separate stores: "favorites" for primary buttons and "favoritesSnowtrex" for phone
		// offers.
		sharedPreferences		= this.getSharedPreferences("favorites", Context.MODE_PRIVATE);
		editor					= sharedPreferences.edit();
		
		sharedPreferencesSnowtrex		= this.getSharedPreferences("favoritesSnowtrex", Context.MODE_PRIVATE);
		editorSnowtrex					= sharedPreferencesSnowtrex.edit();
	}
	
	
	
	
	
	/*
	 * generateContent()
	 * 
	 */
	
	private boolean generateContent()
	{
		// Parses data in one pass as a flat state machine. A start tag of images, buttons, links,
		// elements or badge sets a flag. While a flag is set, child tags fill temporary strings,
		// which become an item at that item's end tag. A bad priceColor throws
		// IllegalArgumentException, and an unparsable starsCount throws NumberFormatException, its
		// subclass; these, like parse and I/O errors, return false. Items parsed before the error
		// stay in the lists.
		try
		{
			XmlPullParserFactory	xmlPullParserFactory	= XmlPullParserFactory.newInstance();
			xmlPullParserFactory.setNamespaceAware(true);
			XmlPullParser xmlPullParser	= xmlPullParserFactory.newPullParser();

			// XML parsing variables
			xmlPullParser.setInput(data, null);
			// Each flag below is true between the start and end tag of its section.
			int eventType							= xmlPullParser.getEventType();
			boolean parseImages 					= false;
			boolean parseButtons 					= false;
			boolean parseLinks 						= false;
			boolean parseElements 					= false;
			boolean parseBadge	 					= false;
			// temporary XML parsing variables(for images)
			String imageUrl 						= "";
			String imageCaption 					= "";
			// temporary XML parsing variables(for buttons)
			String buttonIcon 						= "";
			String buttonUrl 						= "";
			String buttonType 						= "";
			String buttonFavoriteTitle 				= "";
			String buttonFavoriteType 				= "";
			// temporary XML parsing variables (for links)
			String linkUrl 							= "";
			String linkText 						= "";
			String linkType 						= "";	
			// temporary XML parsing variables (for elements)
			String elementTitle 					= "";	
			String elementIcon 						= "";	
			String elementUrl 						= "";	
			String elementType 						= "";	
			String elementSubTitle 					= "";	
			String elementPrice 					= "";	
			// Stays white unless the element gives a priceColor.
			int elementPriceColor					= Color.WHITE;	
			String elementDateFrom 					= "";	
			String elementDateTo 					= "";	
			String elementOfferId	 				= "";
			String elementSnowtrexUrl 				= "";
				
			// Loop through xml
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				// Detect what type of tag we are at
				switch (eventType)
				{
					// Start of a tag
					case XmlPullParser.START_TAG:
						// images tag
						if (xmlPullParser.getName().compareToIgnoreCase("images") == 0)
						{
							// Section names are tested before the section flags, so these names
							// open a section even when nested inside another one.
							parseImages = true;
						}
						// buttons tag
						else if (xmlPullParser.getName().compareToIgnoreCase("buttons") == 0)
						{
							parseButtons = true;
						}
						// links tag
						else if (xmlPullParser.getName().compareToIgnoreCase("links") == 0)
						{
							parseLinks = true;
						}
						// elements tag
						else if (xmlPullParser.getName().compareToIgnoreCase("elements") == 0)
						{
							parseElements = true;
						}
						// badge tag
						else if (xmlPullParser.getName().compareToIgnoreCase("badge") == 0)
						{
							parseBadge = true;
						}
						// url tag (for image)
						else if (parseImages)
						{
							// Inside a section, child tags go to that section's temporaries; the
							// section branches come before the page-level tags, so an element's
							// title never overwrites the page title.
							if (xmlPullParser.getName().compareToIgnoreCase("url") == 0)
							{
								// nextText leaves the parser on this tag's end tag and the loop's
								// next() moves past it, so the END_TAG case never sees child end
								// tags.
								imageUrl = xmlPullParser.nextText();
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("caption") == 0)
							{
								imageCaption = xmlPullParser.nextText();
							}
						}
						// icon tag (for button)
						else if (parseButtons)
						{
							if (xmlPullParser.getName().compareToIgnoreCase("icon") == 0)
							{
								buttonIcon = xmlPullParser.nextText();
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("url") == 0)
							{
								buttonUrl = xmlPullParser.nextText();
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("type") == 0)
							{
								buttonType = xmlPullParser.nextText();
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("favoriteTitle") == 0)
							{
								buttonFavoriteTitle = xmlPullParser.nextText();
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("favoriteType") == 0)
							{
								buttonFavoriteType = xmlPullParser.nextText();
							}
						}
						// url tag (for link)
						else if (parseLinks)
						{
							if (xmlPullParser.getName().compareToIgnoreCase("url") == 0)
							{
								linkUrl = xmlPullParser.nextText();
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("text") == 0)
							{
								linkText = xmlPullParser.nextText();
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("type") == 0)
							{
								linkType = xmlPullParser.nextText();
							}
						}
						// url tag (for element)
						else if (parseElements)
						{
							// Child names not listed here are ignored.
							if (xmlPullParser.getName().compareToIgnoreCase("title") == 0)
							{
								elementTitle = xmlPullParser.nextText();
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("icon") == 0)
							{
								elementIcon = xmlPullParser.nextText();
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("url") == 0)
							{
								elementUrl = xmlPullParser.nextText();
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("type") == 0)
							{
								elementType = xmlPullParser.nextText();
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("subTitle") == 0)
							{
								elementSubTitle = xmlPullParser.nextText();
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("price") == 0)
							{
								elementPrice = xmlPullParser.nextText();
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("priceColor") == 0)
							{
								// An invalid color string makes Color.parseColor throw
								// IllegalArgumentException.
								elementPriceColor = Color.parseColor(xmlPullParser.nextText());
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("dateFrom") == 0)
							{
								elementDateFrom = xmlPullParser.nextText();
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("dateTo") == 0)
							{
								elementDateTo = xmlPullParser.nextText();
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("offerId") == 0)
							{
								elementOfferId = xmlPullParser.nextText();
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("snowtrexUrl") == 0)
							{
								elementSnowtrexUrl = xmlPullParser.nextText();
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("currency") == 0)
							{
								// currency and priceFrom are page fields, not per-element
								// temporaries, so they are never reset and the last element that
								// sets them decides what all rows show.
								currency = xmlPullParser.nextText();
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("priceFrom") == 0)
							{
								priceFrom = xmlPullParser.nextText();
							}
						}
						// tags inside badge
						else if (parseBadge)
						{
							if (xmlPullParser.getName().compareToIgnoreCase("icon") == 0)
							{
								// get icon resource id
								try
								{
									// Looks the icon up by name through reflection on R.drawable,
									// after dropping the extension: "icon_badge.png" becomes the
									// field icon_badge. A missing field only logs and leaves
									// badgeIcon null.
									badgeIcon = this.getResources().getDrawable(R.drawable.class.getField(xmlPullParser.nextText().split("\\.")[0]).getInt(null));
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("url") == 0)
							{
								badgeUrl = xmlPullParser.nextText();
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("type") == 0)
							{
								badgeType = xmlPullParser.nextText();
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("color") == 0)
							{
								badgeColor = xmlPullParser.nextText();
							}
							else if (xmlPullParser.getName().compareToIgnoreCase("position") == 0)
							{
								badgePosition = xmlPullParser.nextText();
							}
						}
						// latitude tag
						else if (xmlPullParser.getName().compareToIgnoreCase("latitude") == 0)
						{
							// Page-level tags, reached only outside any open section.
							this.latitude = xmlPullParser.nextText();
						}
						// longitude tag
						else if (xmlPullParser.getName().compareToIgnoreCase("longitude") == 0)
						{
							this.longitude = xmlPullParser.nextText();
						}
						// title tag
						else if (xmlPullParser.getName().compareToIgnoreCase("title") == 0)
						{
							this.title = xmlPullParser.nextText();
						}
						// subTitle tag
						else if (xmlPullParser.getName().compareToIgnoreCase("subTitle") == 0)
						{
							this.subTitle = xmlPullParser.nextText();
						}
						// description tag
						else if (xmlPullParser.getName().compareToIgnoreCase("description") == 0)
						{
							this.description = xmlPullParser.nextText();
						}
						// address tag
						else if (xmlPullParser.getName().compareToIgnoreCase("address") == 0)
						{
							this.address = xmlPullParser.nextText();
						}
						// countryCode tag
						else if (xmlPullParser.getName().compareToIgnoreCase("countryCode") == 0)
						{
							// get flag resource id
							try
							{
								// Builds a drawable name from the lower-cased code: "AT" gives
								// flag_at. An unknown code leaves flag at -1.
								flag = R.drawable.class.getField("flag_" + xmlPullParser.nextText().split("\\.")[0].toLowerCase()).getInt(null);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						// isAccommodation tag
						else if (xmlPullParser.getName().compareToIgnoreCase("isAccommodation") == 0)
						{
							// Anything other than "true", case ignored, gives false.
							isAccommodation = Boolean.parseBoolean(xmlPullParser.nextText());
						}
						// starsCount tag
						else if (xmlPullParser.getName().compareToIgnoreCase("starsCount") == 0)
						{
							// A non-numeric value ends the whole parse with false through the
							// IllegalArgumentException catch below.
							starsCount = Float.parseFloat(xmlPullParser.nextText());
						}
						// starsType tag
						else if (xmlPullParser.getName().compareToIgnoreCase("starsType") == 0)
						{
							starsType = xmlPullParser.nextText();
							// sun is displayed with the flake drawables.
							if (starsType.compareToIgnoreCase("sun") == 0)
								starsType = "flake";
						}
						break;
						
					// End of a tag
					case XmlPullParser.END_TAG:
						// images tag
						if (xmlPullParser.getName().compareToIgnoreCase("images") == 0)
						{
							// After a section ends, child tags of the same names fall through to
							// the page-level checks again.
							parseImages = false;
						}
						// buttons tag
						else if (xmlPullParser.getName().compareToIgnoreCase("buttons") == 0)
						{
							parseButtons = false;
						}
						// links tag
						else if (xmlPullParser.getName().compareToIgnoreCase("links") == 0)
						{
							parseLinks = false;
						}
						// elements tag
						else if (xmlPullParser.getName().compareToIgnoreCase("elements") == 0)
						{
							parseElements = false;
						}
						// badge tag
						else if (xmlPullParser.getName().compareToIgnoreCase("badge") == 0)
						{
							parseBadge = false;
						}
						// image tag
						else if (xmlPullParser.getName().compareToIgnoreCase("image") == 0)
						{
							// An item is committed at its own end tag with whatever children were
							// seen, and the temporaries are then cleared.
							listImages.add(new Image(imageUrl, imageCaption));
							imageUrl = "";
							imageCaption = "";
						}
						// button tag
						else if (xmlPullParser.getName().compareToIgnoreCase("button") == 0)
						{
							listButtons.add(new Button(buttonIcon, buttonUrl, buttonType, buttonFavoriteTitle, buttonFavoriteType));
							buttonIcon = "";
							buttonUrl = "";
							buttonType = "";
							buttonFavoriteTitle = "";
							buttonFavoriteType = "";
						}
						// link tag
						else if (xmlPullParser.getName().compareToIgnoreCase("link") == 0)
						{
							listLinks.add(new Link(linkUrl, linkText, linkType));
							linkUrl = "";
							linkText = "";
							linkType = "";
						}
						// element tag
						else if (xmlPullParser.getName().compareToIgnoreCase("element") == 0)
						{
							// date from and to
							if (elementDateFrom.length() > 0)
							{
								// Appends the dates directly to the subtitle, with no separator:
								// both dates in short style joined by " - ". If either date fails
								// the yyyy-MM-dd parse, nothing is appended.
								if (elementDateTo.length() > 0)								// dateFrom and dateTo
								{
									try
									{
										elementSubTitle += DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(simpleDateFormat.parse(elementDateFrom)) + " - " + DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(simpleDateFormat.parse(elementDateTo));
									}
									catch (ParseException e)
									{
										e.printStackTrace();
									}
								}
								else														// only dateFrom
								{
									try
									{
										// Only dateFrom is given, so a single short date is
										// appended.
										elementSubTitle += DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(simpleDateFormat.parse(elementDateFrom));
									}
									catch (ParseException e)
									{
										e.printStackTrace();
									}
								}
							}
							// add element to list
							listElements.add(new Element(elementTitle, elementIcon, elementUrl, elementType, elementSubTitle, elementPrice, elementPriceColor, elementOfferId, elementSnowtrexUrl));
							// Everything is reset, the colour back to white included, for the next
							// element.
							elementTitle	= "";	
							elementIcon		= "";	
							elementUrl		= "";	
							elementType		= "";	
							elementSubTitle	= "";	
							elementPrice	= "";	
							elementPriceColor = Color.WHITE;
							elementDateFrom	= "";	
							elementDateTo	= "";	
							elementOfferId	= "";
							elementSnowtrexUrl = "";
						}
						break;
				}
				
				// Get next eventType
				eventType = xmlPullParser.next();
			}
		}
		catch (XmlPullParserException e)
		{
			// Any of these ends parsing; LoadXmlTask then returns 1 and the error message is
			// shown.
			e.printStackTrace();
			return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			return false;
		}
		
		// Also true for a document without any known tag; createView then shows only parts whose
		// data is non-empty.
		return true;
	}
	
	
	
	
	
	/*
	 * createView()
	 * 
	 */
	
	private void createView()
	{
		// flag
		if (flag != -1)
			if (!isAccommodation)
			{
				// createView runs on the UI thread after parsing and shows only parts with data. A
				// flag goes to imageViewFlag, or to imageViewFlag2 for accommodations; without a
				// matching countryCode, flag stays -1 and neither is shown.
				imageViewFlag.setImageResource(flag);		// set flag
				imageViewFlag.setVisibility(View.VISIBLE);
			}	
			else
			{
				imageViewFlag2.setImageResource(flag);		// set flag
				imageViewFlag2.setVisibility(View.VISIBLE);
			}
		
		// stars
		if (starsCount > 0)
		{
			// get star resource id from stars type
			int starResourceId = -1;
			try
			{
				// The star drawable is found by name, so starsType "flake" gives icon_st_flake. If
				// starsType is null or has no drawable, the exception is caught, starResourceId
				// stays -1 and no stars are drawn.
				starResourceId = R.drawable.class.getField("icon_st_" + starsType.toLowerCase()).getInt(null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// Each star is 12 dp square, converted with the same rounding as the margins.
			if (starResourceId != -1)
			{
				// create stars layoutParams
				LinearLayout.LayoutParams layoutParamsStar = new LinearLayout.LayoutParams((int) (12 * context.getResources().getDisplayMetrics().density + 0.5f), (int) (12 * context.getResources().getDisplayMetrics().density + 0.5f));

				// add as much pure stars as needed
				for (int i = 0; i < Math.floor(starsCount); i++)
				{
					// One full star per whole unit: starsCount 3.5 has floor 3, so three stars.
					ImageView	imageViewStar = (ImageView) layoutInflater.inflate(R.layout.image_view_star_snowtrex, null);
					imageViewStar.setLayoutParams(layoutParamsStar);
					imageViewStar.setImageResource(starResourceId);
					linearLayoutStars.addView(imageViewStar);
				}
				
				// add a half star if needed
				if (String.valueOf(starsCount).endsWith("5"))
				{
					// get half star resource id from stars type
					try
					{
						// A half star is added when the text of starsCount ends in 5 (3.5 prints
						// "3.5", 3.0 prints "3.0"). Its drawable is icon_st_half_ plus the type;
						// if that is missing, the full-star id is reused.
						starResourceId = R.drawable.class.getField("icon_st_half_" + starsType.toLowerCase()).getInt(null);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					// Flake halves are drawn 6 dp wide and 12 dp high; other types keep the 12 dp
					// square.
					if (starsType.compareToIgnoreCase("flake") == 0)
						layoutParamsStar = new LinearLayout.LayoutParams((int) (6 * context.getResources().getDisplayMetrics().density + 0.5f), (int) (12 * context.getResources().getDisplayMetrics().density + 0.5f));
					
					ImageView	imageViewStar = (ImageView) layoutInflater.inflate(R.layout.image_view_star_snowtrex, null);
					imageViewStar.setLayoutParams(layoutParamsStar);
					imageViewStar.setImageResource(starResourceId);
					linearLayoutStars.addView(imageViewStar);
				}
			}
		}
		
		// texts (title, subTitle, description)
		if (title.length() != 0)												// title
		{
			// Each text is set and made visible only when its field is non-empty.
			textViewTitle.setText(title);
			textViewTitle.setVisibility(View.VISIBLE);
		}
		if (subTitle.length() != 0)												// subTitle
		{
			textViewSubTitle.setText(subTitle);
			textViewSubTitle.setVisibility(View.VISIBLE);
		}
		if (address.length() != 0)												// address
		{
			textViewAddress.setText(address);
			textViewAddress.setVisibility(View.VISIBLE);
		}
		if (description.length() != 0)											// description
		{
			textViewDescription.setText(description);
			textViewDescription.setVisibility(View.VISIBLE);
		}
		
		// links
		if (listLinks.size() != 0)
		{
			// The left margin goes on every link but the first, so links are spaced apart without
			// a leading gap.
			LinearLayout.LayoutParams layoutParamsButton	= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParamsButton.setMargins(marginLinksPx, 0, 0, 0);
			
			// create buttons with text
			FrameLayout	frameLayoutLink;
			TextView	textViewLink;
			
			for (int i = 0; i < listLinks.size(); i++)
			{
				frameLayoutLink = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_secondary_button, null);
				// The label is the first child of the secondary button layout.
				textViewLink = (TextView) frameLayoutLink.getChildAt(0);
				if (i > 0)
					frameLayoutLink.setLayoutParams(layoutParamsButton);
				// An empty text or "-" shows the URL as the label instead.
				Link	link = listLinks.get(i);
				if (link.getText().length() != 0 && link.getText().compareToIgnoreCase("-") != 0)	// add url as link text if none is available
					textViewLink.setText(link.getText());
				else
					textViewLink.setText(link.getUrl());
				// The id is the link's index, which the listener uses to look the link up again.
				frameLayoutLink.setId(linkId);
				linkId++;
				
				linearLayoutLinks.addView(frameLayoutLink);						// add to linearLayout
				
				// create a custom onClickListener for every button
				frameLayoutLink.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// TypeManager maps the link type and URL to an intent; null means nothing
						// starts. If the intent carries ignoreOnRestartForCount, the statistics
						// base class is told to ignore the coming onRestart before the start.
						intent = TypeManager.getInstance(context).getIntent(listLinks.get(v.getId()).getType(), listLinks.get(v.getId()).getUrl(), title, -1, -1, null);
						
						if (intent != null)
						{
							if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount"))
							{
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
		
		// elements
		if (listElements.size() != 0)
		{
			// create buttons with text
			FrameLayout	frameLayoutElement;
			
			for (int i = 0; i < listElements.size(); i++)
			{
				// Each element becomes a row with a title, an optional subtitle and price label,
				// and an icon resolved by name like the badge icon.
				frameLayoutElement = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_element_snowtrex, null);
				Element	element = listElements.get(i);
				TextView textView = (TextView) frameLayoutElement.findViewById(R.id.textViewTitle);
				textView.setText(element.getTitle());

				// The subtitle row shows when either a subtitle or a price exists; the price part
				// inside it shows only with a price.
				if (element.getSubTitle().length() > 0 || element.getPrice().length() > 0)
				{
					
					// subtitle
					LinearLayout linearLayout = (LinearLayout) frameLayoutElement.findViewById(R.id.linearLayoutSubTitle);
					if (element.getSubTitle().length() > 0)
					{
						TextView textViewElementSubTitle = (TextView) frameLayoutElement.findViewById(R.id.textViewSubTitle);
						textViewElementSubTitle.setText(element.getSubTitle());
					}
					
					// price
					if (element.getPrice().length() > 0)
					{
						LinearLayout linearLayoutPrice = (LinearLayout) frameLayoutElement.findViewById(R.id.linearLayoutPrice);
						ImageView imageViewPriceLabelLeft = (ImageView) frameLayoutElement.findViewById(R.id.imageViewPriceLabelLeft);
						LinearLayout linearLayoutPriceLabel = (LinearLayout) frameLayoutElement.findViewById(R.id.linearLayoutPriceLabel);
						ImageView imageViewPriceLabelRight = (ImageView) frameLayoutElement.findViewById(R.id.imageViewPriceLabelRight);
						// The price colour tints both label ends, fills the middle and colours the
						// priceFrom text.
						imageViewPriceLabelLeft.setColorFilter(element.getPriceColor(), PorterDuff.Mode.SRC_ATOP);
						linearLayoutPriceLabel.setBackgroundColor(element.getPriceColor());
						imageViewPriceLabelRight.setColorFilter(element.getPriceColor(), PorterDuff.Mode.SRC_ATOP);
						TextView textViewPriceLabel = (TextView) frameLayoutElement.findViewById(R.id.textViewPriceLabelPrice);
						textViewPriceLabel.setText(element.getPrice());
						TextView textViewPriceFrom = (TextView) frameLayoutElement.findViewById(R.id.textViewPriceFrom);
						textViewPriceFrom.setTextColor(element.getPriceColor());
						// Currency and priceFrom are page-wide values, so they are the same on
						// every row.
						textViewPriceLabel = (TextView) frameLayoutElement.findViewById(R.id.textViewPriceLabelCurrency);
						textViewPriceLabel.setText(currency);
						textViewPriceFrom = (TextView) frameLayoutElement.findViewById(R.id.textViewPriceFrom);
						textViewPriceFrom.setText(priceFrom);
						linearLayoutPrice.setVisibility(View.VISIBLE);
						
					}
					
					
					linearLayout.setVisibility(View.VISIBLE);
				}
				ImageView imageView = (ImageView) frameLayoutElement.findViewById(R.id.imageViewPicto);
				// get resource id from icon string (remove extension)
				try
				{
					// The extension is dropped before the reflective lookup; a missing icon is
					// only logged.
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.class.getField(element.getIcon().split("\\.")[0]).getInt(null)));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// The id equals the element's index in listElements.
				frameLayoutElement.setId(elementId);
				elementId++;
				
				linearLayoutElements.addView(frameLayoutElement);				// add to linearLayout
				
				// create a custom onClickListener for every button
				frameLayoutElement.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Element element = listElements.get(v.getId());
						
						// Elements of type snowtrexPhone open the call dialog; every other type
						// goes through TypeManager as links do.
						if (element.getType().compareToIgnoreCase("snowtrexPhone") != 0)
						{
							intent = TypeManager.getInstance(context).getIntent(element.getType(), element.getUrl(), title, -1, -1, null);
							
							if (intent != null)
							{
								if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount"))
								{
									setIgnoreOnRestartForCount();
									startActivity(intent);
								}
								else
									startActivity(intent);
							}
						}
						else
						{
							// Kept in fields because dialogResult runs later and needs them.
							phoneNumber = element.getUrl();
							snowtrexUrl = element.getSnowtrexUrl();
							offerId		= element.getOfferId();
							
							String[]	phone;
							String		favorites = sharedPreferencesSnowtrex.getString("offerIds", "");
							
							// Offer ids are searched with contains on the stored text; when the id
							// is found, only the call option is offered.
							if (!favorites.contains(offerId))
								phone = new String[] { getResources().getString(R.string.call), getResources().getString(R.string.add_to_favorites) };
							else
								phone = new String[] { getResources().getString(R.string.call) };
									
							// dialogResult acts only on request code 0, where position 0 is call
							// and position 1 is add to favorites, matching this array's order.
							dialogCustom = new DialogCustom(context, R.style.dialog, 0, SnowtrexDetail.this, phone, null, phoneNumber, null, null);
							dialogCustom.show();
						}
					}
				});
			}
			linearLayoutElements.setVisibility(View.VISIBLE);
		}
		
		// map button
		try
		{
			// The map button appears only when both coordinates parse; the default "" throws
			// NumberFormatException, which is caught below, and the button is skipped.
			lat = Double.parseDouble(this.latitude);
			lng = Double.parseDouble(this.longitude);
			
			// inflate a new frame layout for the map button
			FrameLayout frameLayoutButton	= (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_button, null);
			// The button layout holds the icon at child 0 and the clickable foreground button at
			// child 1.
			ImageView	imageViewIcon	= (ImageView) frameLayoutButton.getChildAt(0);
			android.widget.Button	buttonForeground= (android.widget.Button) frameLayoutButton.getChildAt(1);
			
			// get resource id from icon string (remove extension)
			try
			{
				// The same name lookup as the other icons, here for the fixed icon_map.
				imageViewIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.class.getField("icon_map.png".split("\\.")[0]).getInt(null)));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// Added before the primary buttons, so it is first in the row.
			linearLayoutButtons.addView(frameLayoutButton);
			
			// create primary button's onClickListener
			buttonForeground.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Map gets the coordinates, title and subtitle as extras; onRestart counting
					// is always ignored for it.
					intent = new Intent().setClass(context, Map.class);
					intent.putExtra("latitude", lat);
					intent.putExtra("longitude", lng);
					intent.putExtra("title", title);
					intent.putExtra("subTitle", subTitle);
					
					// tell statistic activity to ignore onRestart()
					setIgnoreOnRestartForCount();
					startActivity(intent);
				}
			});
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
		
		// primary buttons
		if (listButtons.size() != 0)
		{
			LinearLayout.LayoutParams layoutParamsButton	= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The margin goes on only when the row already holds a button, so whichever button
			// comes first has no left gap.
			layoutParamsButton.setMargins(marginButtonsHorizontalPx, 0, 0, 0);
			
			// create buttons without texts
			FrameLayout	frameLayoutButton;
			ImageView	imageViewIcon;
			android.widget.Button		buttonForeground;
			
			for (int i = 0; i < listButtons.size(); i++)
			{
				frameLayoutButton = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_button, null);
				imageViewIcon = (ImageView) frameLayoutButton.getChildAt(0);
				buttonForeground = (android.widget.Button) frameLayoutButton.getChildAt(1);
				if (linearLayoutButtons.getChildCount() != 0)
					frameLayoutButton.setLayoutParams(layoutParamsButton);
				Button	button = listButtons.get(i);
				
				// get resource id from icon string (remove extension)
				try
				{
					imageViewIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.class.getField(button.getIcon().split("\\.")[0]).getInt(null)));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				// The button keeps its icon view so the favorite toggle can restyle it later.
				button.setImageView(imageViewIcon);										// pass imageView to button object
				
				// The id is set on the foreground button, the view the listener receives.
				buttonForeground.setId(buttonId);
				buttonId++;

				// check if button is favorite and set background image highlighted
				if (button.getType().compareToIgnoreCase("toggleDetailFavorite") == 0)
				{
					// The toggle is highlighted when its URL is already a whole entry in the
					// stored favorites.
					String	favorites = sharedPreferences.getString("urls", null);
					if (favorites != null && isFavoriteUrl(favorites, button.getUrl()))
						button.getImageView().setBackgroundResource(R.drawable.best_of_picto_favorites);				// set button in the toggled style
				}

				linearLayoutButtons.addView(frameLayoutButton);					// add to linearLayout
			
				// create a custom onClickListener for every button
				buttonForeground.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Button	button = listButtons.get(v.getId());
						
						if (button.getType().compareToIgnoreCase("toggleDetailFavorite") != 0)
						{
							intent = TypeManager.getInstance(context).getIntent(button.getType(), button.getUrl(), title, -1, -1, null);
							
							if (intent != null)
							{
								if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount"))
								{
									setIgnoreOnRestartForCount();
									startActivity(intent);
								}
								else
									startActivity(intent);
							}
						}
						// add or remove favorites
						else
						{
							// Favorites are three parallel strings, so an entry's title and type
							// sit at the same index as its URL.
							String	favorites = sharedPreferences.getString("urls", null);
							
							if (favorites != null)													// favorites already exist
							{
								String	favoriteTitles = sharedPreferences.getString("titles", null);
								String	favoritesTypes = sharedPreferences.getString("types", null);
								
								// Membership and the removal below both compare whole entries
								// ignoring case.
								if (isFavoriteUrl(favorites, button.getUrl()))							// remove from favorites
								{
									String[]	temporaryUrls = favorites.split(separator);
									
									// A lone favorite clears all three keys instead of leaving
									// empty strings.
									if (temporaryUrls.length == 1)
									{
										editor.remove("titles");
										editor.remove("types");
										editor.remove("urls");
										editor.commit();
										showToast(getResources().getString(R.string.removed_from_favorites));
										button.getImageView().setBackgroundResource(R.drawable.primary_button_background);
									}
									else
									{
										// Removal keeps every non-matching URL and remembers the
										// index of the match: for entries a, b and c, removing b
										// gives tempIndex 1 and "a" + separator + "c".
										int	tempIndex = 0;
										StringBuilder	stringBuilderUrls = new StringBuilder();
										// construct new string with favorites url
										for (int i = 0; i < temporaryUrls.length; i++)
										{
											if (temporaryUrls[i].compareToIgnoreCase(button.getUrl()) != 0)
												stringBuilderUrls.append(temporaryUrls[i] + separator);
											else
												tempIndex = i;
										}
										// Each kept entry was appended with a trailing separator,
										// so the last four characters are cut off.
										favorites = stringBuilderUrls.substring(0, stringBuilderUrls.length() - separator.length());
									
										temporaryUrls = favoriteTitles.split(separator);
										String[]	temporaryTypes = favoritesTypes.split(separator);
										StringBuilder	stringBuilderTitles = new StringBuilder();
										StringBuilder	stringBuilderTypes = new StringBuilder();
										// construct new string with favorites titles and types
										for (int i = 0; i < temporaryUrls.length; i++)
										{
											// Titles and types drop the entry at the same index as
											// the removed URL.
											if (i != tempIndex)
											{
												stringBuilderTitles.append(temporaryUrls[i] + separator);
												stringBuilderTypes.append(temporaryTypes[i] + separator);
											}
										}
										favoriteTitles = stringBuilderTitles.substring(0, stringBuilderTitles.length() - separator.length());
										favoritesTypes = stringBuilderTypes.substring(0, stringBuilderTypes.length() - separator.length());
										editor.putString("titles", favoriteTitles);
										editor.putString("types", favoritesTypes);
										editor.putString("urls", favorites);
										editor.commit();
										showToast(getResources().getString(R.string.removed_from_favorites));
										button.getImageView().setBackgroundResource(R.drawable.primary_button_background);
									}
								}
								else																// add to favorites
								{
									// Appending to all three strings keeps them aligned by index.
									favoriteTitles += separator + button.getFavoriteTitle();
									favoritesTypes += separator + button.getFavoriteType();
									favorites += separator + button.getUrl();
									editor.putString("titles", favoriteTitles);
									editor.putString("types", favoritesTypes);
									editor.putString("urls", favorites);
									editor.commit();
									showToast(getResources().getString(R.string.added_to_favorites));
									button.getImageView().setBackgroundResource(R.drawable.best_of_picto_favorites);
								}
							}
							else																	// no favorites exist
							{
								// The first favorite is stored without any separator.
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
		
		// show buttonRow if at least one button is present
		if (linearLayoutButtons.getChildCount() != 0)
			linearLayoutButtonRow.setVisibility(View.VISIBLE);
		
		// image
		if (listImages.size() != 0)
		{
			// The image is loaded only after the views exist, since the task sizes the bitmap from
			// imageView's width.
			loadImageTask = new LoadImageTask();
			loadImageTask.execute();
		}
		else
			frameLayoutImage.setVisibility(View.GONE);								// hide imageView if there isn't an image
		
		// create badge if has to be shown
		if (badgeType.length() != 0)
		{
			// A badge appears only when a type was parsed. "left" picks the left badge, and any
			// other position, empty included, picks the right one.
			if (badgePosition.compareToIgnoreCase("left") == 0)
			{
				Animation	animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.badge_left);
				// setFillAfter keeps the animation's end state on screen.
				animation.setFillAfter(true);
				frameLayoutBadgeLeftSelector.startAnimation(animation);
				frameLayoutBadgeLeftSelector.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// start activity according to badge type
						intent = TypeManager.getInstance(context).getIntent(badgeType, badgeUrl, "", -1, -1, null);
						
						if (intent != null)
						{
							if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount"))
							{
								setIgnoreOnRestartForCount();
								startActivity(intent);
							}
							else
								startActivity(intent);
						}
					}
				});
				// apply badgeColor to background
				try
				{
					// An invalid or empty colour string throws and is only logged, so the
					// background stays untinted.
					imageViewBadgeLeftBackground.setColorFilter(Color.parseColor(badgeColor), PorterDuff.Mode.SRC_ATOP);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// and icon
				if (badgeIcon != null)
					imageViewBadgeLeftIcon.setImageDrawable(badgeIcon);
				
				frameLayoutBadgeLeft.setVisibility(View.VISIBLE);
			}
			else
			{
				Animation	animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.badge_right);
				animation.setFillAfter(true);
				frameLayoutBadgeRightSelector.startAnimation(animation);
				frameLayoutBadgeRightSelector.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// start activity according to badge type
						intent = TypeManager.getInstance(context).getIntent(badgeType, badgeUrl, "", -1, -1, null);
						
						if (intent != null)
						{
							if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount"))
							{
								setIgnoreOnRestartForCount();
								startActivity(intent);
							}
							else
								startActivity(intent);
						}
					}
				});
				// apply badgeColor to background
				try
				{
					imageViewBadgeRightBackground.setColorFilter(Color.parseColor(badgeColor), PorterDuff.Mode.SRC_ATOP);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// and icon
				if (badgeIcon != null)
					imageViewBadgeRightIcon.setImageDrawable(badgeIcon);
				
				frameLayoutBadgeRight.setVisibility(View.VISIBLE);
			}
			
			// The badge space is shown for either side.
			frameLayoutBadgeSpace.setVisibility(View.VISIBLE);
		}
		
		// Last step: the loading overlay is hidden once everything is in place.
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	private void showToast(String message)
	{
		// Reuses the single inflated layoutToast; only its text changes per call.
		TextView	textView = (TextView) layoutToast.findViewById(R.id.textView);
		textView.setText(message);
		Toast	toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layoutToast);
		toast.show();
	}
	
	// true if url is one whole entry of the joined favorites urls, ignoring case
	private boolean isFavoriteUrl(String favorites, String url)
	{
		// Splits on separator and compares each entry ignoring case, so "A" matches a stored "a",
		// while a stored entry that is only a prefix of url does not.
		for (String favoriteUrl : favorites.split(separator))
			if (favoriteUrl.compareToIgnoreCase(url) == 0)
				return true;
		return false;
	}
	
	@Override
	public void onBackPressed()
	{
		// super runs first; the flag then tells any task still running to skip its UI update.
		super.onBackPressed();
		
		backPressed = true;
	}
	
	
	
	/*
	 * dialogResult()
	 * 
	 */
	
	@Override
	public void dialogResult(int requestCode, int position)
	{
		// dialog [ call .... , .... , cancel]
		if(requestCode == 0) {
			// Called for the dialog opened from a phone element. Position 0 requests snowtrexUrl
			// on a separate thread, ignoring the result, then opens the dialer with phoneNumber.
			// Position 1 appends offerId to the comma-joined offerIds, or starts the list when
			// none exist.
			if(position == 0) {
				new Thread() {
				    public void run() {
				    	HttpManager.getInstance(context).httpGet(snowtrexUrl);
				    }
				}.start();
				
				// ACTION_DIAL only shows the number; the user still places the call.
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));		// Opens the dialer with the number
				startActivity(intent);
			}
			else if(position == 1) {
				String	favorites = sharedPreferencesSnowtrex.getString("offerIds", null);
				
				if (favorites != null) 
					favorites += "," + offerId;
				else
					favorites = offerId;

				editorSnowtrex.putString("offerIds", favorites);
				editorSnowtrex.commit();
			}
		}
	}
	
	
	
	
	
	/*
	 * class LoadImageTask
	 * 
	 */

	/* AsyncTask */
	private class LoadImageTask extends AsyncTask<Void, Void, Integer>
	{
		
		/* AsyncTask */
		@Override
		protected Integer doInBackground(Void... unused)
		{	
			// add first image url for load
			imageUrls.add(listImages.get(0).getUrl().replaceAll(" ", "%20"));				// replace spaces with %20
			// Only the first image is downloaded; the others are only recorded as URLs for the
			// gallery, with spaces written as %20.
			imageCaptions.add(listImages.get(0).getCaption());								// add image caption
			
			// download and decode first bitmap
			byte[] downloadedPicture = HttpManager.getInstance(context).httpGetByteArray(imageUrls.get(0));
			if (downloadedPicture != null)
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
		    	
				// The first decode reads only the size, without pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(downloadedPicture, 0, downloadedPicture.length, options);
				
		    	// calculate size of bitmap to reduce memory consumption
				int scale = 1;
		        // Scale is the power of two nearest the size ratio. A 2000 px image in a 500 px
		        // view gives 0.25, log ratio 2, scale 4; 1200 px gives about 0.42, round(1.26) =
		        // 1, scale 2. A view width of 0 gives an infinite log ratio whose casts end in
		        // scale 0, which BitmapFactory treats as 1.
		        int originalSize = imageView.getWidth();
		        if (options.outHeight > originalSize || options.outWidth > originalSize)
		        {
		            double heightScale	= (double) originalSize / Math.max(options.outHeight, options.outWidth);
		            scale = (int) Math.pow(2, (int) Math.round(Math.log(heightScale) / Math.log(0.5)));
		        }
		        
		        options = new BitmapFactory.Options();
		        // The second pass decodes the pixels with that sample size; 4 keeps a quarter of
		        // each side.
		        options.inSampleSize = scale;
				bitmap = BitmapFactory.decodeByteArray(downloadedPicture, 0, downloadedPicture.length, options);
				// if decoding failed, append an 0xD9 byte at the end of the image and try again
				if (bitmap == null)
				{
					downloadedPicture = concat(downloadedPicture, new byte[] {(byte) 0xD9} );
			    	
					// The whole size-and-decode sequence runs again on the extended bytes; a
					// second null returns 1.
					options = new BitmapFactory.Options();
			    	
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(downloadedPicture, 0, downloadedPicture.length, options);
					
			    	// calculate size of bitmap to reduce memory consumption
					scale = 1;
			        originalSize = imageView.getWidth();
			        if (options.outHeight > originalSize || options.outWidth > originalSize)
			        {
			            double heightScale	= (double) originalSize / Math.max(options.outHeight, options.outWidth);
			            scale = (int) Math.pow(2, (int) Math.round(Math.log(heightScale) / Math.log(0.5)));
			        }
			        
			        options = new BitmapFactory.Options();
			        options.inSampleSize = scale;
					bitmap = BitmapFactory.decodeByteArray(downloadedPicture, 0, downloadedPicture.length, options);
					// finally abort if failure
					if (bitmap == null)
						return 1;
				}
				
				// add other image urls for load
				for(int i=1; i<listImages.size(); i++)
				{
					// Checked for each URL, so a back press ends the task with -1.
					if (backPressed)
						return -1;
					
					imageUrls.add(listImages.get(i).getUrl().replaceAll(" ", "%20"));		// replace spaces with %20
					imageCaptions.add(listImages.get(i).getCaption());						// add image caption
				}
			}
			else
				return 1;
			
			// Reached only after the first bitmap has decoded.
			return 0;
		}
		
		
		/* AsyncTask */
		@Override
		protected void onPostExecute(Integer result)
		{
			// Runs on the UI thread. 0 shows the bitmap and makes the header open PictureGallery;
			// 1 hides the image frame; -1 leaves everything as it is.
			if (result == 0)
			{
				imageView.setImageBitmap(bitmap);
				
				frameLayoutHeader.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// launch picture gallery
						intent = new Intent().setClass(context, PictureGallery.class);
						// Both lists become arrays in the same order, so URL i belongs to caption
						// i.
						intent.putExtra("urls", imageUrls.toArray(new String[imageUrls.size()]));
						intent.putExtra("captions", imageCaptions.toArray(new String[imageCaptions.size()]));
						
						// tell statistic activity to ignore onRestart()
						setIgnoreOnRestartForCount();
						startActivity(intent);
					}
				});
				
				// if uncropped_images is set, modify imageView scaleType
				if (context.getResources().getBoolean(R.bool.uncropped_images))
				{
					// With the uncropped_images resource set, the whole image is fitted over
					// image_background.
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setBackgroundResource(R.drawable.image_background);
				}
				
				frameLayoutLoadingImage.setVisibility(View.GONE);
			}
			else if (result == 1)
			{
				frameLayoutImage.setVisibility(View.GONE);								// hide imageView if there is an error
			}
			// do nothing if result == -1 (back pressed)
		}
	}
	
	
	
	
	
	// appends the second byte array to the first one
	private byte[] concat(byte[] first, byte[] second)
	{
   		// Copies first and then second into a new array: lengths 3 and 1 give 4 bytes, with
   		// second's byte at index 3. Neither input is changed.
   		int firstLength = first.length;
   		int secondLength = second.length;
   		byte[] combined = new byte[firstLength + secondLength];
   		System.arraycopy(first, 0, combined, 0, firstLength);
   		System.arraycopy(second, 0, combined, firstLength, secondLength);
   		return combined;
	}
	
	
	
	
	
	/*
	 * class LoadXmlTask
	 * 
	 */
	
	private class LoadXmlTask extends AsyncTask<Void, Void, Integer>
	{
		/**
		 * Runs off the UI thread. It reads the "url" extra, adds the device country as
		 * country_code, loads the page from the network or the cache and parses it. It returns 1
		 * when no data is available or parsing fails, -1 when back was pressed meanwhile, and
		 * otherwise 0.
		 */
		@Override
		protected Integer doInBackground(Void... params)
		{
			url = SnowtrexDetail.this.getIntent().getExtras().getString("url");
			// "x?id=3" in a locale with country DE becomes "x?id=3&country_code=DE"; without "?",
			// the parameter starts the query.
			if (url.contains("?"))
				url += "&country_code=" + Locale.getDefault().getCountry();
			else
				url += "?country_code=" + Locale.getDefault().getCountry();
			data = HttpManager.getInstance(context).httpGetInputStream(url);
			if (data != null)
			{
				// The response is saved to the cache; when the save succeeds, data is replaced by
				// the cached stream, and that stream is parsed.
				if (CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data))
					data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				findViewsByID();
				if (!generateContent())
					return 1;
			}
			else
			{
				// The network failed, so the last cached copy of the same URL is used, if there is
				// one.
				data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				if (data != null)
				{
					findViewsByID();
					if (!generateContent())
						return 1;
				}
				else
					return 1;
			}
			// Checked after parsing, so a back press during the load skips createView.
			if (backPressed)
				return -1;
			else
				return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			// 0 builds all views from the parsed fields with createView; 1 swaps the loading
			// indicator for the message layout.
			if (result == 0)
				createView();
			else if (result == 1)
			{
				LinearLayout	linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
				LinearLayout	linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
			// do nothing if result == -1 (back pressed)
		}
		
	}
	
}
