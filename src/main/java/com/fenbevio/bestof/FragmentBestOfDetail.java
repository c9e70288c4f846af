/*
 * Shows one detail screen built from an XML document whose address arrives in the fragment's "url"
 * argument. onCreateView starts LoadXmlTask, which fetches the XML over HTTP or, when the fetch
 * returns null, from the cache. On that background thread, generateContent parses it into plain
 * fields and into image, button, link and element lists. Back on the UI thread, findViewsByID
 * binds the views and createView fills texts, link chips, element rows, a map button, action
 * buttons and an optional badge, then starts LoadImageTask for the header picture. Click listeners
 * turn a view's id back into a list index and ask TypeManager for an Intent, while the favorite
 * toggle edits three parallel separator-joined strings in the "favorites" preferences.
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
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevio.R;
import com.fenbevio.main.CoverPicture;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.map.Map;
import com.fenbevio.picturegallery.PictureGallery;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds all parsed content in instance fields, so the lists must be cleared and the id counters
 * zeroed before each new parse; onCreateView does both before it starts the load.
 */
public class FragmentBestOfDetail extends Fragment {
	private Context context;
	/**
	 * Gap in dp placed left of every link chip after the first. findViewsByID converts it to
	 * pixels as dp * density + 0.5, truncated: 10 dp at density 2.0 gives 20.5, stored as 20.
	 */
	private int marginLinksDp = 10;
	private int marginLinksPx;
	/**
	 * Same conversion, used for the left margin of each action button that is not first in the
	 * row.
	 */
	private int marginButtonsHorizontalDp = 10;
	private int marginButtonsHorizontalPx;
	private WindowManager windowManager;
	private LayoutInflater layoutInflater;
	/**
	 * Next view id for createView to assign. Ids start at 0 and rise by one per list entry, so a
	 * clicked view's id equals its index in listLinks, listButtons or listElements.
	 */
	private int linkId = 0;
	private int buttonId = 0;
	private int elementId = 0;
	private View rootView;
	private View layoutToast;
	private LoadXmlTask loadXmlTask;
	private LoadImageTask loadImageTask;
	/**
	 * Stream to be parsed. LoadXmlTask sets it and generateContent reads it, so it must be
	 * assigned before that call.
	 */
	private InputStream data;
	/**
	 * Header image addresses and captions in display order. LoadImageTask fills them and hands
	 * them to the gallery; entry 0 is the picture shown in the header.
	 */
	private List<String> imageUrls = new ArrayList<String>();
	private List<String> imageCaptions = new ArrayList<String>();
	private List<Image> listImages = new ArrayList<Image>();
	private List<Button> listButtons = new ArrayList<Button>();
	private String url;
	/**
	 * Raw coordinate texts from the XML. An empty string fails Double.parseDouble, which is how
	 * createView leaves out the map button.
	 */
	private String latitude = "";
	private String longitude = "";
	private String title = "";
	private String subTitle = "";
	private String description = "";
	private List<Link> listLinks = new ArrayList<Link>();
	private String address = "";
	private List<Element> listElements = new ArrayList<Element>();
	/**
	 * Parsed coordinates, kept in fields so the map button's click listener can read them later.
	 */
	private double lat;
	private double lng;
	private Bitmap bitmap;
	/**
	 * Joins the entries in the favorites strings. String.split treats it as a regex, but none of
	 * its characters is special there, so it matches only this exact four-character sequence.
	 */
	private String separator = ";,:#";
	/**
	 * One intent field is shared by every click listener; each click overwrites it before
	 * launching.
	 */
	private Intent intent;
	/**
	 * Preferences file "favorites" holding parallel "urls", "titles" and "types" strings, where
	 * entry i of each belongs to the same favorite.
	 */
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * Filled while parsing the badge section. badgeIcon stays null when the icon name matches no
	 * drawable.
	 */
	private Drawable badgeIcon = null;
	private String badgeUrl = "";
	private String badgeType = "";
	private String badgeColor = "";
	private String badgePosition = "";
	// UI Elements
	private FrameLayout frameLayoutLoading;
	private FrameLayout frameLayoutImage;
	private FrameLayout frameLayoutLoadingImage;
	private FrameLayout frameLayoutBadgeLeft;
	private FrameLayout frameLayoutBadgeLeftSelector;
	private FrameLayout frameLayoutBadgeSpace;
	private FrameLayout frameLayoutBadgeRight;
	private FrameLayout frameLayoutBadgeRightSelector;
	private FrameLayout frameLayoutHeader;
	private TextView textViewTitle;
	private TextView textViewSubTitle;
	private TextView textViewAddress;
	private TextView textViewDescription;
	private HorizontalScrollView horizontalScrollViewLinks;
	private LinearLayout linearLayoutLinks;
	private LinearLayout linearLayoutButtons;
	private LinearLayout linearLayoutButtonRow;
	private LinearLayout linearLayoutElements;
	private ImageView imageView;
	private ImageView imageViewBadgeLeftBackground;
	private ImageView imageViewBadgeLeftIcon;
	private ImageView imageViewBadgeRightBackground;
	private ImageView imageViewBadgeRightIcon;
	
	/**
	 * Keeps the application context and the window manager, which the tasks, the preferences and
	 * the image sizing in createView use later.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity().getApplicationContext();
		windowManager = getActivity().getWindowManager();
	}
	
	/**
	 * Clears the state of any earlier parse so that creating the view again neither duplicates
	 * entries nor shifts ids. It then starts the XML load; LoadXmlTask.onPostExecute populates the
	 * returned view later.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_best_of_detail, container, false);
		listImages.clear();
		listButtons.clear();
		listLinks.clear();
		listElements.clear();
		imageUrls.clear();
		imageCaptions.clear();
		linkId = 0;
		buttonId = 0;
		elementId = 0;
		loadXmlTask = new LoadXmlTask();
		loadXmlTask.execute();
		return rootView;
	}
	
	/**
	 * Binds the view fields and prepares the inflater, the pixel margins and the preferences
	 * editor. createView and showToast depend on all of these, so this must run first.
	 */
	private void findViewsByID(View view) {
		frameLayoutLoading = (FrameLayout)view.findViewById(R.id.frameLayoutLoading);
		textViewTitle = (TextView)view.findViewById(R.id.textViewTitle);
		textViewSubTitle = (TextView)view.findViewById(R.id.textViewSubTitle);
		textViewAddress = (TextView)view.findViewById(R.id.textViewAddress);
		textViewDescription = (TextView)view.findViewById(R.id.textViewDescription);
		horizontalScrollViewLinks = (HorizontalScrollView)view.findViewById(R.id.horizontalScrollViewLinks);
		linearLayoutLinks = (LinearLayout)view.findViewById(R.id.linearLayoutLinks);
		linearLayoutButtons = (LinearLayout)view.findViewById(R.id.linearLayoutButtons);
		frameLayoutImage = (FrameLayout)view.findViewById(R.id.frameLayoutImage);
		frameLayoutLoadingImage = (FrameLayout)view.findViewById(R.id.frameLayoutLoadingImage);
		imageView = (ImageView)view.findViewById(R.id.imageView);
		linearLayoutButtonRow = (LinearLayout)view.findViewById(R.id.linearLayoutButtonRow);
		linearLayoutElements = (LinearLayout)view.findViewById(R.id.linearLayoutElements);
		// With a non-null root, inflate attaches the toast layout to frameLayoutRoot and returns
		// that root, so showToast searches from there for the toast's text view.
		layoutToast = getActivity().getLayoutInflater().inflate(R.layout.layout_toast, (ViewGroup)view.findViewById(R.id.frameLayoutRoot));
		frameLayoutBadgeSpace = (FrameLayout)view.findViewById(R.id.frameLayoutBadgeSpace);
		frameLayoutBadgeRight = (FrameLayout)view.findViewById(R.id.frameLayoutBadgeRight);
		frameLayoutBadgeRightSelector = (FrameLayout)view.findViewById(R.id.frameLayoutBadgeRightSelector);
		imageViewBadgeRightBackground = (ImageView)view.findViewById(R.id.imageViewBadgeRightBackground);
		imageViewBadgeRightIcon = (ImageView)view.findViewById(R.id.imageViewBadgeRightIcon);
		frameLayoutBadgeLeft = (FrameLayout)view.findViewById(R.id.frameLayoutBadgeLeft);
		frameLayoutBadgeLeftSelector = (FrameLayout)view.findViewById(R.id.frameLayoutBadgeLeftSelector);
		imageViewBadgeLeftBackground = (ImageView)view.findViewById(R.id.imageViewBadgeLeftBackground);
		imageViewBadgeLeftIcon = (ImageView)view.findViewById(R.id.imageViewBadgeLeftIcon);
		frameLayoutHeader = (FrameLayout)view.findViewById(R.id.frameLayoutHeader);
		layoutInflater = getActivity().getLayoutInflater();
		marginLinksPx = (int)((marginLinksDp*getResources().getDisplayMetrics().density)+0.5f);
		marginButtonsHorizontalPx = (int)((marginButtonsHorizontalDp*getResources().getDisplayMetrics().density)+0.5f);
		sharedPreferences = context.getSharedPreferences("favorites", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
	}
	
	/**
	 * Loads and parses the detail XML off the UI thread. Result 0 means the parsed content is
	 * ready; 1 means there was no data or parsing failed.
	 */
	private class LoadXmlTask extends AsyncTask<Void, Void, Integer> {
		
		protected Integer doInBackground(Void... params) {
			// Network first. When the fetch returns a stream it is saved to the cache and, if
			// saving succeeds, reopened from the cache for parsing; otherwise the network stream
			// is parsed directly.
			url = getArguments().getString("url");
			data = HttpManager.getInstance(context).httpGetInputStream(url);
			if (data != null) {
				if (CacheManager.getInstance(context).saveInputStream(url, data)) {
					data = CacheManager.getInstance(context).retrieveInputStream(url);
				}
				if (!generateContent()) {
					return 1;
				}
			}
			else {
				// No network data, so fall back to the cached copy for this url. Failure is
				// reported only when neither source has anything.
				data = CacheManager.getInstance(context).retrieveInputStream(url);
				if (data != null) {
					if (!generateContent()) {
						return 1;
					}
				}
				else {
					return 1;
				}
			}
			return 0;
		}
		
		protected void onPostExecute(Integer result) {
			// Skips all view work once the fragment is detached, since getResources and
			// getActivity need a host.
			if (isAdded()) {
				if (result == 0) {
					// findViewsByID must come before createView, which reads every field it sets.
					findViewsByID(rootView);
					createView();
				}
				else if (result == 1) {
					// On failure the loading layout is hidden and the message layout is shown in
					// its place.
					LinearLayout linearLayout = (LinearLayout)rootView.findViewById(R.id.linearLayoutLoading);
					linearLayout.setVisibility(LinearLayout.GONE);
					linearLayout = (LinearLayout)rootView.findViewById(R.id.linearLayoutMessage);
					linearLayout.setVisibility(LinearLayout.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Parses data with a pull parser and routes each start tag by section flags. A container tag
	 * (images, buttons, links, elements, badge) turns its flag on and its end tag turns it off.
	 * Child tags go to the first active section in that order, and tags outside every section fill
	 * the top-level fields. An item is committed on the end tag of image, button, link or element,
	 * then its locals are reset so fields missing from the next item stay empty. Returns false
	 * only on a parser or IO exception.
	 */
	private boolean generateContent() {
		boolean id = true;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(data, null);
			int eventType = parser.getEventType();
			boolean imagesTag = false;
			boolean buttonsTag = false;
			boolean linksTag = false;
			boolean elementsTag = false;
			boolean badgeTag = false;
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
			boolean elementUsesLocation = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					// Container names are tested before any section's children, so these names
					// never reach the section branches.
					if (parser.getName().compareToIgnoreCase("images") == 0) {
						imagesTag = true;
					}
					else if (parser.getName().compareToIgnoreCase("buttons") == 0) {
						buttonsTag = true;
					}
					else if (parser.getName().compareToIgnoreCase("links") == 0) {
						linksTag = true;
					}
					else if (parser.getName().compareToIgnoreCase("elements") == 0) {
						elementsTag = true;
					}
					else if (parser.getName().compareToIgnoreCase("badge") == 0) {
						badgeTag = true;
					}
					else if (imagesTag) {
						if (parser.getName().compareToIgnoreCase("url") == 0) {
							imageUrl = parser.nextText();
						}
						else if (parser.getName().compareToIgnoreCase("caption") == 0) {
							imageCaption = parser.nextText();
						}
					}
					else if (buttonsTag) {
						if (parser.getName().compareToIgnoreCase("icon") == 0) {
							buttonIcon = parser.nextText();
						}
						else if (parser.getName().compareToIgnoreCase("url") == 0) {
							buttonUrl = parser.nextText();
						}
						else if (parser.getName().compareToIgnoreCase("type") == 0) {
							buttonType = parser.nextText();
						}
						else if (parser.getName().compareToIgnoreCase("favoriteTitle") == 0) {
							buttonFavoriteTitle = parser.nextText();
						}
						else if (parser.getName().compareToIgnoreCase("favoriteType") == 0) {
							buttonFavoriteType = parser.nextText();
						}
					}
					else if (linksTag) {
						if (parser.getName().compareToIgnoreCase("url") == 0) {
							linkUrl = parser.nextText();
						}
						else if (parser.getName().compareToIgnoreCase("text") == 0) {
							linkText = parser.nextText();
						}
						else if (parser.getName().compareToIgnoreCase("type") == 0) {
							linkType = parser.nextText();
						}
					}
					else if (elementsTag) {
						if (parser.getName().compareToIgnoreCase("title") == 0) {
							elementTitle = parser.nextText();
						}
						else if (parser.getName().compareToIgnoreCase("icon") == 0) {
							elementIcon = parser.nextText();
						}
						else if (parser.getName().compareToIgnoreCase("url") == 0) {
							elementUrl = parser.nextText();
						}
						else if (parser.getName().compareToIgnoreCase("type") == 0) {
							elementType = parser.nextText();
						}
						else if (parser.getName().compareToIgnoreCase("usesLocation") == 0) {
							// Only the value 1 sets the flag. A non-numeric value also leaves it
							// false.
							try {
								if (Integer.parseInt(parser.nextText()) == 1) {
									elementUsesLocation = true;
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
					}
					else if (badgeTag) {
						if (parser.getName().compareToIgnoreCase("icon") == 0) {
							try {
								// The icon text is mapped to a drawable by reflection on
								// R.drawable, using the part before the first dot. An unknown name
								// throws; the exception is caught and badgeIcon stays null.
								int resourceId = R.drawable.class.getField(parser.nextText().split("\\.")[0]).getInt(null);
								badgeIcon = getResources().getDrawable(resourceId);
							}
							catch (Exception e) {
				                e.printStackTrace();
				            }
						}
						else if (parser.getName().compareToIgnoreCase("url") == 0) {
							badgeUrl = parser.nextText();
						}
						else if (parser.getName().compareToIgnoreCase("type") == 0) {
							badgeType = parser.nextText();
						}
						else if (parser.getName().compareToIgnoreCase("color") == 0) {
							badgeColor = parser.nextText();
						}
						else if (parser.getName().compareToIgnoreCase("position") == 0) {
							badgePosition = parser.nextText();
						}
					}
					else {
						// Tags outside every section are the page's own detail fields. They are
						// instance fields, so they outlive parsing for createView to read.
						if (parser.getName().compareToIgnoreCase("latitude") == 0) {
							latitude = parser.nextText();
						}
						else if (parser.getName().compareToIgnoreCase("longitude") == 0) {
							longitude = parser.nextText();
						}
						else if (parser.getName().compareToIgnoreCase("title") == 0) {
							title = parser.nextText();
						}
						else if (parser.getName().compareToIgnoreCase("subTitle") == 0) {
							subTitle = parser.nextText();
						}
						else if (parser.getName().compareToIgnoreCase("description") == 0) {
							description = parser.nextText();
						}
						else if (parser.getName().compareToIgnoreCase("address") == 0) {
							address = parser.nextText();
						}
					}
				}
				else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().compareToIgnoreCase("images") == 0) {
						imagesTag = false;
					}
					else if (parser.getName().compareToIgnoreCase("buttons") == 0) {
						buttonsTag = false;
					}
					else if (parser.getName().compareToIgnoreCase("links") == 0) {
						linksTag = false;
					}
					else if (parser.getName().compareToIgnoreCase("elements") == 0) {
						elementsTag = false;
					}
					else if (parser.getName().compareToIgnoreCase("badge") == 0) {
						badgeTag = false;
					}
					else if (parser.getName().compareToIgnoreCase("image") == 0) {
						// Commit on the item's end tag, using the child values gathered while its
						// section was open.
						listImages.add(new Image(imageUrl, imageCaption));
						imageUrl = "";
						imageCaption = "";
					}
					else if (parser.getName().compareToIgnoreCase("button") == 0) {
						listButtons.add(new Button(buttonIcon, buttonUrl, buttonType, buttonFavoriteTitle, buttonFavoriteType));
						buttonIcon = "";
						buttonUrl = "";
						buttonType = "";
						buttonFavoriteTitle = "";
						buttonFavoriteType = "";
					}
					else if (parser.getName().compareToIgnoreCase("link") == 0) {
						listLinks.add(new Link(linkUrl, linkText, linkType));
						linkUrl = "";
						linkText = "";
						linkType = "";
					}
					else if (parser.getName().compareToIgnoreCase("element") == 0) {
						listElements.add(new Element(elementTitle, elementIcon, elementUrl, elementType));
						// setUsesLocation is called only when the flag was set by a usesLocation
						// value of 1.
						if (elementUsesLocation) {
							listElements.get(listElements.size()-1).setUsesLocation(elementUsesLocation);
						}
						elementTitle = "";
						elementIcon = "";
						elementUrl = "";
						elementType = "";
						// Reset so the flag of one element cannot carry over to the next.
						elementUsesLocation = false;
					}
				}
				eventType = parser.next();
			}
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
			id = false;
		}
		catch (IOException e) {
			e.printStackTrace();
			id = false;
		}
		return id;
	}
	
	private void createView() {
		// Each optional text view is shown only when its text is non-empty.
		if (title.length() != 0) {
			textViewTitle.setText(title);
			textViewTitle.setVisibility(TextView.VISIBLE);
		}
		if (subTitle.length() != 0) {
			textViewSubTitle.setText(subTitle);
			textViewSubTitle.setVisibility(TextView.VISIBLE);
		}
		if (address.length() != 0) {
			textViewAddress.setText(address);
			textViewAddress.setVisibility(TextView.VISIBLE);
		}
		if (description.length() != 0) {
			textViewDescription.setText(description);
			textViewDescription.setVisibility(TextView.VISIBLE);
		}
		if (listLinks.size() != 0) {
			// The first chip keeps default params and each later one gets these shared params.
			// This puts a gap between chips but none before the first.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(marginLinksPx, 0, 0, 0);
			for (int i=0; i<listLinks.size(); i++) {
				final FrameLayout frameLayout = (FrameLayout)layoutInflater.inflate(R.layout.frame_layout_secondary_button, null);
				TextView textView = (TextView)frameLayout.getChildAt(0);
				if (i>0) {
					frameLayout.setLayoutParams(layoutParams);
				}
				Link link = listLinks.get(i);
				// A link whose text is empty or exactly "-" (case-insensitive) shows its URL
				// instead.
				if ((link.getText().length() != 0) && (link.getText().compareToIgnoreCase("-") != 0)) {
					textView.setText(link.getText());
				}
				else {
					textView.setText(link.getUrl());
				}
				// The id equals i because linkId was reset to 0 in onCreateView, and the listener
				// relies on that to find the link.
				frameLayout.setId(linkId);
				linkId++;
				linearLayoutLinks.addView(frameLayout);
				frameLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The page title goes along with the link's type and url. A null intent
						// from TypeManager means the click does nothing.
						intent = TypeManager.getInstance(context).getIntent(listLinks.get(v.getId()).getType(), listLinks.get(v.getId()).getUrl(), title, -1, -1, null);
						if (intent != null) {
							// When the intent carries ignoreOnRestartForCount, the host activity
							// is told before the launch. The cast needs the host to be a
							// CoverPicture.
							if ((intent.getExtras() != null) && (intent.getExtras().getBoolean("ignoreOnRestartForCount"))) {
								((CoverPicture)getActivity()).setIgnoreOnRestartForCount();
								startActivity(intent);
							}
							else {
								startActivity(intent);
							}
						}
					}
				});
			}
			horizontalScrollViewLinks.setVisibility(HorizontalScrollView.VISIBLE);
		}
		if (listElements.size() != 0) {
			for (int i=0; i<listElements.size(); i++) {
				FrameLayout frameLayout = (FrameLayout)layoutInflater.inflate(R.layout.frame_layout_element, null);
				Element element = listElements.get(i);
				TextView textView = (TextView)frameLayout.findViewById(R.id.textViewTitle);
				textView.setText(element.getTitle());
				ImageView imageView = (ImageView)frameLayout.findViewById(R.id.imageViewPicto);
				try {
					// Same reflection rule as the badge icon: the name before the first dot is
					// looked up in R.drawable. On failure the image view is left as inflated.
					int resourceId = R.drawable.class.getField(element.getIcon().split("\\.")[0]).getInt(null);
					imageView.setImageDrawable(getResources().getDrawable(resourceId));
				}
				catch (Exception e) {
	                e.printStackTrace();
	            }
				frameLayout.setId(elementId);
				elementId++;
				linearLayoutElements.addView(frameLayout);
				frameLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The element's location flag is set on TypeManager before the intent is
						// requested.
						TypeManager.getInstance(context).setUsesLocation(listElements.get(v.getId()).getUsesLocation());
						intent = TypeManager.getInstance(context).getIntent(listElements.get(v.getId()).getType(), listElements.get(v.getId()).getUrl(), title, -1, -1, null);
						if (intent != null) {
							if ((intent.getExtras() != null) && (intent.getExtras().getBoolean("ignoreOnRestartForCount"))) {
								((CoverPicture)getActivity()).setIgnoreOnRestartForCount();
								startActivity(intent);
							}
							else {
								startActivity(intent);
							}
						}
					}
				});
			}
			linearLayoutElements.setVisibility(LinearLayout.VISIBLE);
		}
		// Both coordinates must parse. An empty or malformed latitude or longitude throws
		// NumberFormatException, which skips the whole map button.
		try {
			lat = Double.parseDouble(latitude);
			lng = Double.parseDouble(longitude);
			FrameLayout frameLayout = (FrameLayout)layoutInflater.inflate(R.layout.frame_layout_button, null);
			ImageView imageView = (ImageView)frameLayout.getChildAt(0);
			// The map button is added to the row first and gets no id, so it is not part of
			// listButtons. Later buttons take a margin because the row is no longer empty.
			android.widget.Button button = (android.widget.Button)frameLayout.getChildAt(1);
			try {
				int resourceId = R.drawable.class.getField("icon_map.png".split("\\.")[0]).getInt(null);
				imageView.setImageDrawable(getResources().getDrawable(resourceId));
			}
			catch (Exception e) {
				e.printStackTrace();
            }
			linearLayoutButtons.addView(frameLayout);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The map launch always flags the host activity, unlike TypeManager intents,
					// which flag it only when their extras ask for it.
					intent = new Intent().setClass(context, Map.class);
					intent.putExtra("latitude", lat);
					intent.putExtra("longitude", lng);
					intent.putExtra("title", title);
					intent.putExtra("subTitle", subTitle);
					((CoverPicture)getActivity()).setIgnoreOnRestartForCount();
					startActivity(intent);
				}
			});
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
		}
		if (listButtons.size() != 0) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(marginButtonsHorizontalPx, 0, 0, 0);
			for (int i=0; i<listButtons.size(); i++) {
				FrameLayout frameLayout = (FrameLayout)layoutInflater.inflate(R.layout.frame_layout_button, null);
				ImageView imageView = (ImageView)frameLayout.getChildAt(0);
				android.widget.Button button = (android.widget.Button)frameLayout.getChildAt(1);
				// The margin depends on whether the row already has a child, not on i, so the
				// first action button gets a margin when a map button precedes it.
				if (linearLayoutButtons.getChildCount() != 0) {
					frameLayout.setLayoutParams(layoutParams);
				}
				Button buttonObject = listButtons.get(i);
				try {
					int resourceId = R.drawable.class.getField(buttonObject.getIcon().split("\\.")[0]).getInt(null);
					imageView.setImageDrawable(getResources().getDrawable(resourceId));
				}
				catch (Exception e) {
					e.printStackTrace();
                }
				// The Button object keeps its icon view so the click listener can swap the
				// background when the favorite state flips.
				buttonObject.setImageView(imageView);
				// The id goes on the inner widget, not the frame, and it is the index into
				// listButtons that the listener reads.
				button.setId(buttonId);
				buttonId++;
				// A favorite toggle whose url is already stored starts with the favorite picto as
				// its background.
				if (buttonObject.getType().compareToIgnoreCase("toggleDetailFavorite") == 0) {
					String urls = sharedPreferences.getString("urls", null);
					if (urls != null) {
						if (containsUrl(urls, buttonObject.getUrl())) {
							buttonObject.getImageView().setBackgroundResource(R.drawable.best_of_picto_favorites);
						}
					}
				}
				linearLayoutButtons.addView(frameLayout);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Button buttonObject = listButtons.get(v.getId());
						// Any other button type is resolved through TypeManager, with the same
						// host-activity flag handling as links.
						if (buttonObject.getType().compareToIgnoreCase("toggleDetailFavorite") != 0) {
							intent = TypeManager.getInstance(context).getIntent(buttonObject.getType(), buttonObject.getUrl(), title, -1, -1, null);
							if (intent != null) {
								if ((intent.getExtras() != null) && (intent.getExtras().getBoolean("ignoreOnRestartForCount"))) {
									((CoverPicture)getActivity()).setIgnoreOnRestartForCount();
									startActivity(intent);
								}
								else {
									startActivity(intent);
								}
							}
						}
						else {
							// A null urls value means no favorites are stored yet.
							String urls = sharedPreferences.getString("urls", null);
							if (urls != null) {
								String titles = sharedPreferences.getString("titles", null);
								String types = sharedPreferences.getString("types", null);
								// Already a favorite, so it is removed from all three strings at
								// the same position.
								if (containsUrl(urls, buttonObject.getUrl())) {
									String[] temp = urls.split(separator);
									// With more than one entry, each string is rebuilt without the
									// matched position. For example, removing b from urls
									// "a;,:#b;,:#c" sets index to 1 and leaves "a;,:#c"; titles
									// and types drop entry 1 the same way.
									if (temp.length != 1) {
										int index = 0;
										StringBuilder stringBuilderUrls = new StringBuilder();
										int i;
										for (i=0; i<temp.length; i++) {
											if (temp[i].compareToIgnoreCase(buttonObject.getUrl()) != 0) {
												stringBuilderUrls.append(temp[i]+separator);
											}
											else {
												index = i;
											}
										}
										// Every kept entry was appended with a trailing separator,
										// so the last one is cut off here.
										urls = stringBuilderUrls.substring(0, stringBuilderUrls.length()-separator.length());
										temp = titles.split(separator);
										String[] temp2 = types.split(separator);
										StringBuilder stringBuilderTitles = new StringBuilder();
										StringBuilder stringBuilderTypes = new StringBuilder();
										for (i=0; i<temp.length; i++) {
											if (i != index) {
												stringBuilderTitles.append(temp[i]+separator);
												stringBuilderTypes.append(temp2[i]+separator);
											}
										}
										titles = stringBuilderTitles.substring(0, stringBuilderTitles.length()-separator.length());
										types = stringBuilderTypes.substring(0, stringBuilderTypes.length()-separator.length());
										editor.putString("titles", titles);
										editor.putString("types", types);
										editor.putString("urls", urls);
										editor.commit();
										showToast(getResources().getString(R.string.removed_from_favorites));
										buttonObject.getImageView().setBackgroundResource(R.drawable.primary_button_background);
									}
									else {
										// A single stored entry must be the matched one, so all
										// three keys are removed rather than stored as empty
										// strings.
										editor.remove("titles");
										editor.remove("types");
										editor.remove("urls");
										editor.commit();
										showToast(getResources().getString(R.string.removed_from_favorites));
										buttonObject.getImageView().setBackgroundResource(R.drawable.primary_button_background);
									}
								}
								else {
									// Not yet stored: a separator and the new value are appended
									// to each string, keeping the three positions aligned.
									titles += separator + buttonObject.getFavoriteTitle();
									types += separator + buttonObject.getFavoriteType();
									urls += separator + buttonObject.getUrl();
									editor.putString("titles", titles);
									editor.putString("types", types);
									editor.putString("urls", urls);
									editor.commit();
									showToast(getResources().getString(R.string.added_to_favorites));
									buttonObject.getImageView().setBackgroundResource(R.drawable.best_of_picto_favorites);
								}
							}
							else {
								// First favorite: the bare values are stored with no separator.
								editor.putString("titles", buttonObject.getFavoriteTitle());
								editor.putString("types", buttonObject.getFavoriteType());
								editor.putString("urls", buttonObject.getUrl());
								editor.commit();
								showToast(getResources().getString(R.string.added_to_favorites));
								buttonObject.getImageView().setBackgroundResource(R.drawable.best_of_picto_favorites);
							}
						}
					}
				});
			}
		}
		// The row is shown if either the map button or any action button was added.
		if (linearLayoutButtons.getChildCount() != 0) {
			linearLayoutButtonRow.setVisibility(LinearLayout.VISIBLE);
		}
		if (listImages.size() != 0) {
			// The image height keeps a 640 by 260 ratio of the screen width: a 1080-pixel-wide
			// display gives 1080/640*260 = 438.75, truncated to 438. The loading frame uses the
			// same size.
			FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(windowManager.getDefaultDisplay().getWidth()/640.0f*260));
			imageView.setLayoutParams(frameLayoutParams);
			frameLayoutLoadingImage.setLayoutParams(frameLayoutParams);
			loadImageTask = new LoadImageTask();
			loadImageTask.execute();
		}
		else {
			// With no images the whole header image frame is hidden.
			frameLayoutImage.setVisibility(FrameLayout.GONE);
		}
		// A badge appears only when its type is non-empty. Position "left" (case-insensitive) uses
		// the left badge and any other value the right one.
		if (badgeType.length() != 0) {
			if (badgePosition.compareToIgnoreCase("left") == 0) {
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.badge_left);
				// setFillAfter keeps the badge where the animation ends instead of snapping back.
				animation.setFillAfter(true);
				frameLayoutBadgeLeftSelector.startAnimation(animation);
				frameLayoutBadgeLeftSelector.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						intent = TypeManager.getInstance(context).getIntent(badgeType, badgeUrl, "", -1, -1, null);
						if (intent != null) {
							if ((intent.getExtras() != null) && (intent.getExtras().getBoolean("ignoreOnRestartForCount"))) {
								((CoverPicture)getActivity()).setIgnoreOnRestartForCount();
								startActivity(intent);
							}
							else {
								startActivity(intent);
							}
						}
					}
				});
				try {
					// An empty or invalid color makes Color.parseColor throw; the exception is
					// caught and the background stays untinted.
					imageViewBadgeLeftBackground.setColorFilter(Color.parseColor(badgeColor), PorterDuff.Mode.SRC_ATOP);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				if (badgeIcon != null) {
					imageViewBadgeLeftIcon.setImageDrawable(badgeIcon);
				}
				frameLayoutBadgeLeft.setVisibility(FrameLayout.VISIBLE);
			}
			else {
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.badge_right);
				animation.setFillAfter(true);
				frameLayoutBadgeRightSelector.startAnimation(animation);
				frameLayoutBadgeRightSelector.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						intent = TypeManager.getInstance(context).getIntent(badgeType, badgeUrl, "", -1, -1, null);
						if (intent != null) {
							if ((intent.getExtras() != null) && (intent.getExtras().getBoolean("ignoreOnRestartForCount"))) {
								((CoverPicture)getActivity()).setIgnoreOnRestartForCount();
								startActivity(intent);
							}
							else {
								startActivity(intent);
							}
						}
					}
				});
				try {
					imageViewBadgeRightBackground.setColorFilter(Color.parseColor(badgeColor), PorterDuff.Mode.SRC_ATOP);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				if (badgeIcon != null) {
					imageViewBadgeRightIcon.setImageDrawable(badgeIcon);
				}
				frameLayoutBadgeRight.setVisibility(FrameLayout.VISIBLE);
			}
			// The spacer is shown whichever side the badge is on.
			frameLayoutBadgeSpace.setVisibility(FrameLayout.VISIBLE);
		}
		// The loading frame is hidden last, after every section has been filled.
		frameLayoutLoading.setVisibility(FrameLayout.GONE);
	}
	
	/**
	 * Downloads and decodes only the first image, for the header; the others are only collected
	 * for the gallery. Result 0 means bitmap holds the decoded image, and 1 means the download or
	 * the decoding failed.
	 */
	private class LoadImageTask extends AsyncTask<Void, Void, Integer> {
		
		protected Integer doInBackground(Void... params) {
			// Spaces in the address become %20; other characters are left as they are.
			imageUrls.add(listImages.get(0).getUrl().replaceAll(" ", "%20"));
			imageCaptions.add(listImages.get(0).getCaption());
			byte[] data = HttpManager.getInstance(context).httpGetByteArray(imageUrls.get(0));
			if (data != null) {
				final BitmapFactory.Options options = new BitmapFactory.Options();
			    // The first pass reads only the dimensions, so no full bitmap is allocated before
			    // the sample size is known.
			    options.inJustDecodeBounds = true;
			    BitmapFactory.decodeByteArray(data, 0, data.length, options);
			    int inSampleSize = 1;
			    if ((options.outHeight > imageView.getWidth()) || (options.outWidth > imageView.getWidth())) {
			    	// Picks a power-of-two sample size nearest, on a log scale, to the ratio of
			    	// view width to the larger image side. For example, a view width of 720 and a
			    	// 2880-pixel side give 0.25, log(0.25)/log(0.5) = 2, so inSampleSize is 4.
			    	inSampleSize = (int)Math.pow(2d, (int)Math.round(Math.log(imageView.getWidth() / (double)Math.max(options.outHeight, options.outWidth)) / Math.log(0.5d)));
			    }
			    final BitmapFactory.Options options2 = new BitmapFactory.Options();
			    options2.inSampleSize = inSampleSize;
			    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options2);
			    // A null bitmap means decoding failed. The retry below repeats the
			    // bounds-then-decode steps on an extended copy and gives up with 1 if that fails
			    // too.
			    if (bitmap == null) {
			    	// retry with a JPEG end-of-image byte appended
			    	byte[] corruptData = new byte[data.length+1];
			    	byte[] newByte = {(byte)0xd9};
				    System.arraycopy(data, 0, corruptData, 0, data.length);
				    System.arraycopy(newByte, 0, corruptData, corruptData.length-1, newByte.length);
				    final BitmapFactory.Options options3 = new BitmapFactory.Options();
				    options3.inJustDecodeBounds = true;
				    BitmapFactory.decodeByteArray(corruptData, 0, corruptData.length, options3);
				    inSampleSize = 1;
				    if ((options3.outHeight > imageView.getWidth()) || (options3.outWidth > imageView.getWidth())) {
				    	inSampleSize = (int)Math.pow(2d, (int)Math.round(Math.log(imageView.getWidth() / (double)Math.max(options3.outHeight, options3.outWidth)) / Math.log(0.5d)));
				    }
				    final BitmapFactory.Options options4 = new BitmapFactory.Options();
				    options4.inSampleSize = inSampleSize;
				    bitmap = BitmapFactory.decodeByteArray(corruptData, 0, corruptData.length, options4);
				    if (bitmap == null) {
				    	return 1;
				    }
			    }
			    // The other images are queued only after the first one decodes. The gallery is
			    // opened only on success, so on failure these entries are never used.
			    for (int i=1; i<listImages.size(); i++) {
					imageUrls.add(listImages.get(i).getUrl().replaceAll(" ", "%20"));
					imageCaptions.add(listImages.get(i).getCaption());
				}
			}
			else {
				return 1;
			}
			return 0;
		}
		
		/**
		 * On success the bitmap is shown and the header opens PictureGallery with every collected
		 * url and caption. On failure the image frame is hidden.
		 */
		protected void onPostExecute(Integer result) {
			if (isAdded()) {
				if (result == 0) {
					imageView.setImageBitmap(bitmap);
					frameLayoutHeader.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							intent = new Intent().setClass(context, PictureGallery.class);
							intent.putExtra("urls", imageUrls.toArray(new String[imageUrls.size()]));
							intent.putExtra("captions", imageCaptions.toArray(new String[imageCaptions.size()]));
							((CoverPicture)getActivity()).setIgnoreOnRestartForCount();
							startActivity(intent);
						}
					});
					// When the uncropped_images resource is true, the whole picture is fitted
					// inside the view over a background image.
					if (getResources().getBoolean(R.bool.uncropped_images)) {
						imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						imageView.setBackgroundResource(R.drawable.image_background);
					}
					frameLayoutLoadingImage.setVisibility(FrameLayout.GONE);
				}
				else if (result == 1) {
					frameLayoutImage.setVisibility(FrameLayout.GONE);
				}
			}
		}
	}
	
	/**
	 * Case-insensitive exact match against each separator-delimited entry, so a url that is only
	 * part of a stored entry does not count.
	 */
	private boolean containsUrl(String urls, String url) {
		for (String stored : urls.split(separator)) {
			if (stored.compareToIgnoreCase(url) == 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reuses the toast layout bound in findViewsByID, so it can only run after that call.
	 */
	private void showToast(String text) {
		TextView textView = (TextView)layoutToast.findViewById(R.id.textView);
		textView.setText(text);
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layoutToast);
		toast.show();
	}
}
