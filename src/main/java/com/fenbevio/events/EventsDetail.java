/*
 * Shows the detail screen for one event, built from an XML document whose address arrives in the
 * "url" extra. LoadXmlTask downloads that document, or falls back to the cached copy, and runs
 * generateContent in the background to fill the text fields and the image, button, link and
 * element lists. On the UI thread, createView turns those fields into visible text, a row of
 * links, a list of elements and a row of buttons: an add-to-calendar button, a map button and the
 * parsed buttons, one of which can toggle a favorite kept in SharedPreferences. When images exist,
 * LoadImageTask then decodes the first one as a header and gathers every image URL for a gallery.
 * The backPressed flag, set once the user leaves, makes both tasks stop without changing the
 * views.
 */
package com.fenbevio.events;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevio.R;
import com.fenbevio.bestof.Button;
import com.fenbevio.bestof.Element;
import com.fenbevio.bestof.Image;
import com.fenbevio.bestof.Link;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.map.Map;
import com.fenbevio.picturegallery.PictureGallery;
import com.fenbevio.statistics.ActivityStatistics;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class EventsDetail extends ActivityStatistics
{
	/**
	 * Set in onBackPressed and read by both background tasks, which then return -1 so that
	 * onPostExecute leaves the views alone.
	 */
	private boolean backPressed = false, allDay;
	private Bitmap bitmap;
	private Context context;
	private InputStream data;
	private SharedPreferences.Editor editor;
	private ImageView imageView;
	private FrameLayout frameLayoutHeader, frameLayoutImage, frameLayoutLoading, frameLayoutLoadingImage;
	private HorizontalScrollView horizontalScrollViewLinks;
	private Intent intent;
	private LayoutInflater layoutInflater;
	private View layoutToast;
	private LinearLayout linearLayoutButtonRow, linearLayoutButtons, linearLayoutElements, linearLayoutLinks;
	private LoadImageTask loadImageTask;
	private LoadXmlTask loadXmlTask;
	private SharedPreferences sharedPreferences;
	private String url;
	private TextView textViewAddress, textViewDate, textViewDescription, textViewSubTitle, textViewTitle;
	/**
	 * The dp margins are turned into pixels in findViewsByID. Each id counter starts at 0 and goes
	 * up by one per view created, so every link, element or list button gets its list index as its
	 * view id, and the click handlers use that id to find their item again.
	 */
	private int marginLinksDp = 10, marginLinksPx, marginButtonsHorizontalDp = 10, marginButtonsHorizontalPx, linkId = 0,
			buttonId = 0, elementId = 0;
	/**
	 * Filled by LoadImageTask in list order and handed to PictureGallery as parallel arrays, so a
	 * caption always sits at the same index as its URL.
	 */
	private List<String> imageUrls = new ArrayList<String>(), imageCaptions = new ArrayList<String>();
	private List<Image> listImages = new ArrayList<Image>();
	private List<Button> listButtons = new ArrayList<Button>();
	/**
	 * These default to empty strings, so a tag missing from the XML leaves its view hidden. Empty
	 * coordinates fail to parse, so no map button is shown either.
	 */
	private String latitude = "", longitude = "", title = "", date = "", subTitle = "", description = "";
	private double lat, lng;
	private List<Link> listLinks = new ArrayList<Link>();
	private String address = "";
	private List<Element> listElements = new ArrayList<Element>();
	/**
	 * Used as a split regex on the stored favorites. None of its four characters is special in a
	 * regex, so it matches only the literal four-character sequence.
	 */
	private String separator = ";,:#";
	/**
	 * A timestamp of 0 means the event has no date and gets no calendar button. A timestampTo of 0
	 * means the event has no end time.
	 */
	private long timestampTo, timestamp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.events_detail);
		initializeActionBar(true, false);
		context = this;
		// Everything after the layout is loaded asynchronously, so the loading frame from
		// events_detail stays on screen until the task posts its result.
		loadXmlTask = new LoadXmlTask();
		loadXmlTask.execute();
	}
	
	/**
	 * Caches the views and the derived values that generateContent and createView need.
	 * LoadXmlTask calls it just before parsing.
	 */
	private void findViewsByID()
	{
		frameLayoutLoading 		= (FrameLayout) findViewById(R.id.frameLayoutLoading);
		textViewTitle 			= (TextView) findViewById(R.id.textViewTitle);
		textViewDate			= (TextView) this.findViewById(R.id.textViewDate);
		textViewSubTitle 		= (TextView) findViewById(R.id.textViewSubTitle);
		textViewAddress			= (TextView) this.findViewById(R.id.textViewAddress);
		textViewDescription 	= (TextView) findViewById(R.id.textViewDescription);
		horizontalScrollViewLinks   = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewLinks);
		linearLayoutLinks   		= (LinearLayout) findViewById(R.id.linearLayoutLinks);
		linearLayoutButtons = (LinearLayout) findViewById(R.id.linearLayoutButtons);
		frameLayoutImage 	= (FrameLayout) findViewById(R.id.frameLayoutImage);
		frameLayoutLoadingImage = (FrameLayout) findViewById(R.id.frameLayoutLoadingImage);
		imageView 			= (ImageView) findViewById(R.id.imageView);
		linearLayoutButtonRow = (LinearLayout) findViewById(R.id.linearLayoutButtonRow);
		linearLayoutElements = (LinearLayout) findViewById(R.id.linearLayoutElements);
		layoutToast			= getLayoutInflater().inflate(R.layout.layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));
		frameLayoutHeader	= (FrameLayout) findViewById(R.id.frameLayoutHeader);
		layoutInflater		= getLayoutInflater();
		// Converts dp to pixels and rounds by adding 0.5 before truncating. For example, 10 dp at
		// density 1.5 gives 15.5, which becomes 15 px.
		marginLinksPx		= (int) (marginLinksDp * this.getResources().getDisplayMetrics().density + 0.5f);
		marginButtonsHorizontalPx 	= (int) (marginButtonsHorizontalDp * this.getResources().getDisplayMetrics().density + 0.5f);
		// The "favorites" preferences hold three parallel strings under the keys "urls", "titles"
		// and "types". The editor is created once and reused by every favorite toggle.
		sharedPreferences	= getSharedPreferences("favorites", 0);
		editor				= sharedPreferences.edit();
	}
	
	/**
	 * Parses the stream in data, which LoadXmlTask must set first. The parsed values go into the
	 * fields and lists that createView reads. Returns false only when the XML parser throws or
	 * reading fails, so a truncated document yields whatever was collected up to that point.
	 */
	private boolean generateContent()
	{
		boolean success;
		// The "date" extra from EventsList holds four ';'-separated fields: the display text, a start
		// timestamp, an end timestamp (0 means none) and the allDay flag. Opened any other way (an
		// overview item passes no title, so there is no extra; a link passes a plain title), the
		// event has no date: none is shown and no calendar button is offered.
		String dateExtra = getIntent().getExtras().getString("date");
		String[] temp = dateExtra != null ? dateExtra.split(";") : new String[0];
		if (temp.length >= 4)
		{
			date = temp[0];
			timestamp = Long.parseLong(temp[1]);
			timestampTo = Long.parseLong(temp[2]);
			allDay = Boolean.parseBoolean(temp[3]);
		}
		try
		{
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
	    	xmlPullParserFactory.setNamespaceAware(true);
	    	XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
	    	xmlPullParser.setInput(data, null);
	    	int eventType = xmlPullParser.getEventType();
	    	// Each flag is true between the opening and closing tag of its container. While one is
	    	// set, child tags are read as parts of the current item of that section.
	    	boolean images = false, buttons = false, links = false, elements = false;
			String imageUrl = "", imageCaption = "",
			buttonIcon = "", buttonUrl = "", buttonType = "", buttonFavoriteTitle = "", buttonFavoriteType = "",
			linkUrl = "", linkText = "", linkType = "", elementTitle = "",
			elementIcon = "", elementUrl = "", elementType = "";
	    	while (eventType != XmlPullParser.END_DOCUMENT)
	    	{
	            if (eventType == XmlPullParser.START_TAG)
	            {
	            	// The checks run in a fixed order: container tags first, then the open
	            	// section, then top-level tags. So a "title" or "url" tag inside a section
	            	// never overwrites the event's own title or coordinates.
	            	if (xmlPullParser.getName().compareToIgnoreCase("images") == 0) images = true;
	            	else if (xmlPullParser.getName().compareToIgnoreCase("buttons") == 0) buttons = true;
	            	else if (xmlPullParser.getName().compareToIgnoreCase("links") == 0) links = true;
	            	else if (xmlPullParser.getName().compareToIgnoreCase("elements") == 0) elements = true;
	            	// if the images tag was found
	            	else if (images)
	            	{
	            		if (xmlPullParser.getName().compareToIgnoreCase("url") == 0) imageUrl = xmlPullParser.nextText();
	            		else if (xmlPullParser.getName().compareToIgnoreCase("caption") == 0) imageCaption = xmlPullParser.nextText();
	            	}
	            	// if the buttons tag was found
	            	else if (buttons)
	            	{
	            		if (xmlPullParser.getName().compareToIgnoreCase("icon") == 0) buttonIcon = xmlPullParser.nextText();
	            		else if (xmlPullParser.getName().compareToIgnoreCase("url") == 0) buttonUrl = xmlPullParser.nextText();
	            		else if (xmlPullParser.getName().compareToIgnoreCase("type") == 0) buttonType = xmlPullParser.nextText();
	            		else if (xmlPullParser.getName().compareToIgnoreCase("favoriteTitle") == 0) buttonFavoriteTitle = xmlPullParser.nextText();
	            		else if (xmlPullParser.getName().compareToIgnoreCase("favoriteType") == 0) buttonFavoriteType = xmlPullParser.nextText();
	            	}
	            	else if (links)
	            	{
	            		if (xmlPullParser.getName().compareToIgnoreCase("url") == 0) linkUrl = xmlPullParser.nextText();
	            		else if (xmlPullParser.getName().compareToIgnoreCase("text") == 0) linkText = xmlPullParser.nextText();
	            		else if (xmlPullParser.getName().compareToIgnoreCase("type") == 0) linkType = xmlPullParser.nextText();
	            	}
	            	else if (elements)
	            	{
	            		if (xmlPullParser.getName().compareToIgnoreCase("title") == 0) elementTitle = xmlPullParser.nextText();
	            		else if (xmlPullParser.getName().compareToIgnoreCase("icon") == 0) elementIcon = xmlPullParser.nextText();
	            		else if (xmlPullParser.getName().compareToIgnoreCase("url") == 0) elementUrl = xmlPullParser.nextText();
	            		else if (xmlPullParser.getName().compareToIgnoreCase("type") == 0) elementType = xmlPullParser.nextText();
	            	}
	            	// non recurrent tags
	            	else if (xmlPullParser.getName().compareToIgnoreCase("latitude") == 0) latitude = xmlPullParser.nextText();
	            	else if (xmlPullParser.getName().compareToIgnoreCase("longitude") == 0) longitude = xmlPullParser.nextText();
	            	else if (xmlPullParser.getName().compareToIgnoreCase("title") == 0) title = xmlPullParser.nextText();
	            	else if (xmlPullParser.getName().compareToIgnoreCase("subTitle") == 0) subTitle = xmlPullParser.nextText();
	            	else if (xmlPullParser.getName().compareToIgnoreCase("description") == 0) description = xmlPullParser.nextText();
	            	else if (xmlPullParser.getName().compareToIgnoreCase("address") == 0) address = xmlPullParser.nextText();
	            }
	            else if (eventType == XmlPullParser.END_TAG)
	            {
	            	// The closing tag of a single item builds the object from the collected child
	            	// texts and then resets them. Without the reset, a child tag missing from one
	            	// item would silently reuse the previous item's value.
	            	if (xmlPullParser.getName().compareToIgnoreCase("images") == 0) images = false;
	            	else if (xmlPullParser.getName().compareToIgnoreCase("buttons") == 0) buttons = false;
	            	else if (xmlPullParser.getName().compareToIgnoreCase("links") == 0) links = false;
	            	else if (xmlPullParser.getName().compareToIgnoreCase("elements") == 0) elements = false;
	            	else if (xmlPullParser.getName().compareToIgnoreCase("image") == 0)
	            	{
	            		listImages.add(new Image(imageUrl, imageCaption));
	            		imageUrl = "";
	            		imageCaption = "";
	            	}
	            	else if (xmlPullParser.getName().compareToIgnoreCase("button") == 0)
	            	{
	            		listButtons.add(new Button(buttonIcon, buttonUrl, buttonType, buttonFavoriteTitle, buttonFavoriteType));
	            		buttonIcon = "";
	            		buttonUrl = "";
	            		buttonType = "";
	            		buttonFavoriteTitle = "";
	            		buttonFavoriteType = "";
	            	}
	            	else if (xmlPullParser.getName().compareToIgnoreCase("link") == 0)
	            	{
	            		listLinks.add(new Link(linkUrl, linkText, linkType));
	            		linkUrl = "";
	            		linkText = "";
	            		linkType = "";
	            	}
	            	else if (xmlPullParser.getName().compareToIgnoreCase("element") == 0)
	            	{
	            		listElements.add(new Element(elementTitle, elementIcon, elementUrl, elementType));
	            		elementTitle = "";
	            		elementIcon = "";
	            		elementUrl = "";
	            		elementType = "";
	            	}
	            }
	            eventType = xmlPullParser.next();
	    	}
	    	// Only reached after END_DOCUMENT, so success means the whole stream was read without
	    	// a parser or IO exception.
	    	success = true;
		}
		catch (XmlPullParserException e) {e.printStackTrace(); success = false;}
		catch (IOException e) {e.printStackTrace(); success = false;}
		return success;
	}
	
	/**
	 * Runs on the UI thread after a successful parse. The buttons are added in a fixed order
	 * (calendar, map, then the parsed buttons) because each button's left margin depends on
	 * whether the row already has a child.
	 */
	private void createView()
	{
		if (title.length() != 0)
		{
			textViewTitle.setText(title);
			textViewTitle.setVisibility(View.VISIBLE);
		}
		if (date != null && date.length() != 0)
		{
			textViewDate.setText(date);
			textViewDate.setVisibility(View.VISIBLE);			
		}
		if (subTitle.length() != 0)
		{
			textViewSubTitle.setText(subTitle);
			textViewSubTitle.setVisibility(View.VISIBLE);
		}
		if (address.length() != 0) 
		{
			textViewAddress.setText(address);
			textViewAddress.setVisibility(View.VISIBLE);
		}
		if (description.length() != 0)
		{
			textViewDescription.setText(description);
			textViewDescription.setVisibility(View.VISIBLE);
		}
		// create the links
		if (listLinks.size() != 0)
		{
			// A single LayoutParams with a left margin is shared by every link except the first,
			// so the first link sits flush at the start and each later one is spaced by
			// marginLinksPx.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(marginLinksPx, 0, 0, 0);
			for (int i = 0; i < listLinks.size(); i++)
			{
				FrameLayout frameLayout = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_secondary_button, null);
				TextView textView = (TextView) frameLayout.getChildAt(0);
				if (i > 0) frameLayout.setLayoutParams(layoutParams);
				Link link = listLinks.get(i);
				// A link with empty text, or with text "-", shows its URL instead.
				if (link.getText().length() == 0 || link.getText().compareToIgnoreCase("-") == 0)
					textView.setText(link.getUrl());
				else textView.setText(link.getText());
				frameLayout.setId(linkId);
				linkId++;
				linearLayoutLinks.addView(frameLayout);
				frameLayout.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						// The view id equals the link's index in listLinks, which identifies the
						// clicked link. TypeManager may return null for a type it cannot handle,
						// and then nothing happens.
						intent = TypeManager.getInstance(context).getIntent(listLinks.get(v.getId()).getType(),
								listLinks.get(v.getId()).getUrl(), title, -1, -1, null);
						if (intent != null)
						{
							// setIgnoreOnRestartForCount is called before starting the activity
							// only when the intent's extras carry the "ignoreOnRestartForCount"
							// flag.
							if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount"))
							{
								setIgnoreOnRestartForCount();
								startActivity(intent);
							}
							else startActivity(intent);
						}
					}
				});
			}
			horizontalScrollViewLinks.setVisibility(View.VISIBLE);
		}
		// create the elements
		if (listElements.size() != 0)
		{
			for (int i = 0; i < listElements.size(); i++)
			{
				FrameLayout frameLayout = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_element, null);
				Element element = listElements.get(i);
				TextView textView = (TextView) frameLayout.findViewById(R.id.textViewTitle);
				textView.setText(element.getTitle());
				ImageView imageView = (ImageView) frameLayout.findViewById(R.id.imageViewPicto);
				try
				{
					// The icon is found by reflection: the file name is cut at its first dot and
					// used as a field of R.drawable. For example, "icon_map.png" looks up
					// R.drawable.icon_map. An unknown name throws, is caught, and leaves the
					// layout's default picture.
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.class.getField(element.getIcon().split("\\.")[0]).getInt(null)));
				}
				catch (Exception e) {e.printStackTrace();}
				frameLayout.setId(elementId);
				elementId++;
				linearLayoutElements.addView(frameLayout);
				frameLayout.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						intent = TypeManager.getInstance(context).getIntent(listElements.get(v.getId()).getType(),
								listElements.get(v.getId()).getUrl(), title, -1, -1, null);
						if (intent != null)
						{
							if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount"))
							{
								setIgnoreOnRestartForCount();
								startActivity(intent);
							}
							else startActivity(intent);
						}
					}
				});
			}
			linearLayoutElements.setVisibility(View.VISIBLE);
		}
		// The calendar button is offered only for dated events whose last day is today or later.
		if (timestamp != 0)
		{
			// compare dates
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Calendar calendar = Calendar.getInstance();
			String dateToday = simpleDateFormat.format(calendar.getTime());
			Date date;
			// The end timestamp is compared when there is one, so a multi-day event stays addable
			// until its final day.
			if (timestampTo == 0) date = new Date(timestamp);
			else date = new Date(timestampTo);
			String dateEvent = simpleDateFormat.format(date);
			// Both dates are fixed-width year-month-day strings, so they sort in the same order as
			// the days they name. A result of 0 or more means the event day is today or later.
			if (dateEvent.compareToIgnoreCase(dateToday) > -1)
			{
				FrameLayout frameLayout = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_button, null);
				ImageView imageViewIcon = (ImageView) frameLayout.getChildAt(0);
				android.widget.Button buttonForeground = (android.widget.Button) frameLayout.getChildAt(1);
				imageViewIcon.setImageResource(R.drawable.icon_calendar);
				linearLayoutButtons.addView(frameLayout);
				buttonForeground.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						// Opens a calendar editor prefilled through extras rather than writing an
						// event directly, so the user still confirms the event.
						intent = new Intent(Intent.ACTION_EDIT);
						intent.setType("vnd.android.cursor.item/event");
						// Without an end time, an all-day event begins and ends at the start
						// timestamp plus 7200000 ms, and a timed event lasts 3600000 ms (one
						// hour). With an end time, all-day events shift both ends by 7200000 ms,
						// and timed events use the two timestamps unchanged.
						if (timestampTo == 0)
						{
							if (allDay)
							{
								intent.putExtra("allDay", true);
								intent.putExtra("beginTime", timestamp + 7200000);
								intent.putExtra("endTime", timestamp + 7200000);
							}
							else
							{
								intent.putExtra("beginTime", timestamp);
								intent.putExtra("endTime", timestamp + 3600000);
							}
						}
						else
						{
							if (allDay)
							{
								intent.putExtra("allDay", true);
								intent.putExtra("beginTime", timestamp + 7200000);
								intent.putExtra("endTime", timestampTo + 7200000);
							}
							else
							{
								intent.putExtra("beginTime", timestamp);
								intent.putExtra("endTime", timestampTo);
							}
						}
						intent.putExtra("title", title);
						intent.putExtra("description", description);
						startActivity(intent);
					}
				});
			}
		}
		// set geo location button
		try
		{
			// Empty or non-numeric coordinates throw NumberFormatException here, which skips the
			// whole map button, so the button exists only when both values parse.
			lat = Double.parseDouble(latitude);
			lng = Double.parseDouble(longitude);
			FrameLayout frameLayout = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_button, null);
			ImageView imageViewIcon = (ImageView) frameLayout.getChildAt(0);
			android.widget.Button buttonForeground = (android.widget.Button) frameLayout.getChildAt(1);
			// The map button gets a left margin only if the calendar button was already added.
			if (linearLayoutButtons.getChildCount() != 0)
			{
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
	    				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(marginButtonsHorizontalPx, 0, 0, 0);
				frameLayout.setLayoutParams(layoutParams);
			}
			try
			{
				imageViewIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.class.getField("icon_map.png".split("\\.")[0]).getInt(null)));
			}
			catch (Exception e) {e.printStackTrace();}
			linearLayoutButtons.addView(frameLayout);
			buttonForeground.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// lat and lng are fields set in this same block, so the handler sends the
					// coordinates parsed when the button was built.
					intent = new Intent().setClass(context, Map.class);
					intent.putExtra("latitude", lat);
					intent.putExtra("longitude", lng);
					intent.putExtra("title", title);
					intent.putExtra("subTitle", subTitle);
					setIgnoreOnRestartForCount();
					startActivity(intent);
				}
			});
		}
		catch (NumberFormatException e) {e.printStackTrace();}
		// create the buttons
		if (listButtons.size() != 0)
		{
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
    				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(marginButtonsHorizontalPx, 0, 0, 0);
			for (int i = 0; i < listButtons.size(); i++)
			{
				FrameLayout frameLayout = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_button, null);
				ImageView imageViewIcon = (ImageView) frameLayout.getChildAt(0);
				android.widget.Button buttonForeground = (android.widget.Button) frameLayout.getChildAt(1);
				// The margin test runs against the current child count, so the first parsed button
				// is flush only when neither the calendar nor the map button exists.
				if (linearLayoutButtons.getChildCount() != 0) frameLayout.setLayoutParams(layoutParams);
				Button button = listButtons.get(i);
				try
				{
					imageViewIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.class.getField(button.getIcon().split("\\.")[0]).getInt(null)));
				}
				catch (Exception e) {e.printStackTrace();}
				// The icon view is kept on the Button object so that the click handler can switch
				// its background when the favorite state changes.
				button.setImageView(imageViewIcon);
				buttonForeground.setId(buttonId);
				buttonId++;
				// The favorite button starts in the favorite style when its URL is already stored.
				// Otherwise it keeps the layout's default background.
				if (button.getType().compareToIgnoreCase("toggleDetailFavorite") == 0)
				{
					String urls = sharedPreferences.getString("urls", null);
					// Stored urls are matched whole, as in the click handler below.
					if (urls != null && containsUrl(urls, button.getUrl()))
						button.getImageView().setBackgroundResource(R.drawable.best_of_picto_favorites);
				}
				linearLayoutButtons.addView(frameLayout);
				buttonForeground.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						// Found by view id, which is the button's index in listButtons.
						Button button = listButtons.get(v.getId());
						if (button.getType().compareToIgnoreCase("toggleDetailFavorite") != 0)
						{
							intent = TypeManager.getInstance(context).getIntent(
									button.getType(), button.getUrl(), title, -1, -1, null);
							if (intent != null)
							{
								if (intent.getExtras() != null &&
										intent.getExtras().getBoolean("ignoreOnRestartForCount"))
								{
									setIgnoreOnRestartForCount();
									startActivity(intent);
								}
								else startActivity(intent);
							}
						}
						else
						{
							// A missing "urls" key means there are no favorites yet, which is
							// handled in the last branch. A match, compared case-insensitively,
							// removes the entry; no match appends it.
							String urls = sharedPreferences.getString("urls", null);
							if (urls != null)
							{
								String titles = sharedPreferences.getString("titles", null);
								String types = sharedPreferences.getString("types", null);
								if (containsUrl(urls, button.getUrl()))
								{
									// Favorites are kept as three parallel strings (urls, titles,
									// types) that use the multi-character separator as a split
									// regex. The entry at the same index has to be removed from
									// all three so the strings stay aligned. This branch is only
									// taken when a stored URL matches exactly, so index points at
									// that entry.
									String[] temp = urls.split(separator);
									// A single stored entry splits into one element, so all three
									// keys are removed instead of rebuilding empty strings.
									if (temp.length != 1)
									{
										int index = 0;
										StringBuilder stringBuilderUrls = new StringBuilder();
										// The kept URLs are rejoined with the separator, and index
										// records the matched position. For example, with urls
										// "a;,:#b;,:#c", removing "b" gives index 1 and urls
										// "a;,:#c". Entry 1 is then dropped from titles and types
										// as well.
										for (int i = 0; i < temp.length; i++)
											if (temp[i].compareToIgnoreCase(button.getUrl()) != 0)
												stringBuilderUrls.append(temp[i] + separator);
											else index = i;
										// remove the trailing separator
										urls = stringBuilderUrls.substring(0, stringBuilderUrls.length() - separator.length());
										temp = titles.split(separator);
										String[] temp2 = types.split(separator);
										StringBuilder stringBuilderTitles = new StringBuilder();
										StringBuilder stringBuilderTypes = new StringBuilder();
										for (int i = 0; i < temp.length; i++)
											if (i != index)
											{
												stringBuilderTitles.append(temp[i] + separator);
												stringBuilderTypes.append(temp2[i] + separator);
											}
										// remove the trailing separator
										titles = stringBuilderTitles.substring(0, stringBuilderTitles.length() - separator.length());
										types = stringBuilderTypes.substring(0, stringBuilderTypes.length() - separator.length());
										editor.putString("titles", titles);
										editor.putString("types", types);
										editor.putString("urls", urls);
										editor.commit();
										showToast(getResources().getString(R.string.removed_from_favorites));
										button.getImageView().setBackgroundResource(R.drawable.primary_button_background);
									}
									else
									{
										editor.remove("titles");
										editor.remove("types");
										editor.remove("urls");
										editor.commit();
										showToast(getResources().getString(R.string.removed_from_favorites));
										button.getImageView().setBackgroundResource(R.drawable.primary_button_background);
									}
								}
								else
								{
									// Adding appends the separator and the new value to each of
									// the three strings in the same order, so index i refers to
									// the same favorite in all of them.
									titles = titles + separator + button.getFavoriteTitle();
									types = types + separator + button.getFavoriteType();
									urls = urls + separator + button.getUrl();
									editor.putString("titles", titles);
									editor.putString("types", types);
									editor.putString("urls", urls);
									editor.commit();
									showToast(getResources().getString(R.string.added_to_favorites));
									button.getImageView().setBackgroundResource(R.drawable.best_of_picto_favorites);
								}
							}
							else
							{
								// The first favorite is stored without a separator, so a later
								// split returns exactly one element.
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
		// The button row stays hidden when no calendar, map or parsed button was added.
		if (linearLayoutButtons.getChildCount() != 0)
			this.linearLayoutButtonRow.setVisibility(View.VISIBLE);
		
		// create the images
		if (listImages.size() != 0)
		{
			// The header keeps a 640:260 ratio at full screen width. For example, a 1080 px wide
			// display gives a height of (1080 / 640) * 260 = 438.75, truncated to 438.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					(int) ((this.getWindowManager().getDefaultDisplay().getWidth() / 640f) * 260f));
			imageView.setLayoutParams(layoutParams);
			frameLayoutLoadingImage.setLayoutParams(layoutParams);
			loadImageTask = new LoadImageTask();
			loadImageTask.execute();
		}
		else frameLayoutImage.setVisibility(View.GONE);
		// Hides the loading frame once the text and buttons are in place, even while the header
		// image is still loading.
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Matches whole stored entries, ignoring case, so a URL that is only a prefix or substring of
	 * a stored one does not count as present.
	 */
	private boolean containsUrl(String urls, String url)
	{
		for (String stored : urls.split(separator))
			if (stored.compareToIgnoreCase(url) == 0) return true;
		return false;
	}
	
	/**
	 * Reuses the one toast view inflated in findViewsByID and only replaces its text for each
	 * message.
	 */
	private void showToast(String text)
	{
		TextView textView = (TextView) layoutToast.findViewById(R.id.textView);
		textView.setText(text);
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layoutToast);
		toast.show();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Set after super.onBackPressed, so any task still running sees the flag on its next check
		// and returns -1.
		backPressed = true;
	}
	
	/**
	 * Result 0 shows the decoded header and enables the gallery, 1 hides the image frame, and -1
	 * (back pressed) changes nothing.
	 */
	private class LoadImageTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			// Spaces are replaced with %20 before the URL is used, both for the download and for
			// the gallery list.
			imageUrls.add(listImages.get(0).getUrl().replaceAll(" ", "%20"));
			imageCaptions.add(listImages.get(0).getCaption());
			byte[] data = HttpManager.getInstance(context).httpGetByteArray(imageUrls.get(0));
			if (data != null)
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass with inJustDecodeBounds only reads the image size, so the sample
				// size can be chosen before a full bitmap is allocated.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);	
				int scale = 1;
				// The sample size is the power of two nearest to the ratio between the image's
				// longest side and the view width. For example, a 1920x1080 image in a 480 px view
				// gives log(0.25) / log(0.5) = 2, so inSampleSize is 4.
				if (options.outHeight > imageView.getWidth() || options.outWidth > imageView.getWidth())
				{
					scale = (int) Math.pow(2, (int) Math.round(Math.log(imageView.getWidth() /
							(double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
				}
				options = new BitmapFactory.Options();
				options.inSampleSize = scale;
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				// When the first decode fails, the bytes are copied with one extra byte appended
				// and decoded again with a freshly computed scale. A second failure hides the
				// image.
				if (bitmap == null)
				{
					byte[] temp = new byte[data.length + 1];
					// eof byte is 0xd9
					byte[] eofByte = new byte[]{(byte) 0xd9};
					// copy the original byte array
					System.arraycopy(data, 0, temp, 0, data.length);
					// copy the byte at the end
					System.arraycopy(eofByte, 0, temp, temp.length - 1, eofByte.length);
					options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(temp, 0, temp.length, options);
					scale = 1;
					if (options.outHeight > imageView.getWidth() || options.outWidth > imageView.getWidth())
					{
						scale = (int) Math.pow(2, (int) Math.round(Math.log(imageView.getWidth() /
								(double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
					}
					options = new BitmapFactory.Options();
					options.inSampleSize = scale;
					bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length, options);
					if (bitmap == null) return 1;
				}
				// The remaining URLs are only collected for the gallery, not downloaded. The back
				// flag is checked on each step.
				for (int i = 1; i < listImages.size(); i++)
				{
					if (backPressed) return -1;
					imageUrls.add(listImages.get(i).getUrl().replaceAll(" ", "%20"));
					imageCaptions.add(listImages.get(i).getCaption());
				}
				return 0;
			}
			else return 1;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			// The header becomes clickable only after a successful decode, so the gallery always
			// opens with at least the first image.
			if (result == 0)
			{
				imageView.setImageBitmap(bitmap);
				frameLayoutHeader.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						intent = new Intent().setClass(context, PictureGallery.class);
						intent.putExtra("urls", imageUrls.toArray(new String[imageUrls.size()]));
						intent.putExtra("captions", imageCaptions.toArray(new String[imageCaptions.size()]));
						setIgnoreOnRestartForCount();
						startActivity(intent);
					}
				});
				// check if images should not be cropped
				if (getResources().getBoolean(R.bool.uncropped_images))
				{
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setBackgroundResource(R.drawable.image_background);
				}
				frameLayoutLoadingImage.setVisibility(View.GONE);
			}
			else if (result == 1) frameLayoutImage.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Result 0 builds the view, 1 replaces the loading view with the message view, and -1 (back
	 * pressed) leaves the screen untouched.
	 */
	private class LoadXmlTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			url = getIntent().getExtras().getString("url");
			data = HttpManager.getInstance(context).httpGetInputStream(url);
			if (data != null)
			{
				// When saving to the cache reports success, the stream is reopened from the cache
				// and the parse reads that copy. Otherwise the parse reads the downloaded stream.
				if (CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data))
					data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				findViewsByID();
				if (!generateContent()) return 1;
			}
			else
			{
				// A failed download falls back to a cached copy of the same URL. Only when both
				// are missing is result 1 returned without parsing.
				data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				if (data == null) return 1;
				else
				{
					findViewsByID();
					if (!generateContent()) return 1;
				}
			}
			// Checked only after the parse, so the work is already done but its result is
			// discarded.
			if (backPressed) return -1;
			else return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			// createView touches views, so it runs here on the UI thread rather than in
			// doInBackground.
			if (result == 0) createView();
			else if (result == 1)
			{
				LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}
	}
	
}
