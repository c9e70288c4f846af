/*
 * Shows a route's detail screen built from an XML document named by the launching intent's "url"
 * extra, and falls back to a cached copy when the download fails. LoadXmlTask fetches the stream
 * in the background, looks up views and parses the XML into text fields and item lists through
 * generateContent. createView then fills the layout on the UI thread and wires click handlers that
 * open other activities through TypeManager. When images exist, LoadImageTask downloads and
 * downsamples the first one for the header and gathers every image URL and caption for the picture
 * gallery. One button type toggles a favorites list kept in shared preferences as three parallel
 * separator-joined strings, and pressing back sets a flag that makes both tasks drop their
 * results.
 */
package com.fenbevio.routes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevio.R;
import com.fenbevio.bestof.Element;
import com.fenbevio.bestof.Image;
import com.fenbevio.bestof.Link;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.map.MapKml;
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
 * The activity's state is filled in a fixed order: LoadXmlTask sets data and the parsed fields
 * before createView reads them, and createView fills the views before LoadImageTask reads
 * listImages and the image view width.
 */
public class RoutesDetail extends ActivityStatistics {
	private Context context;
	private Intent intent;
	
	private FrameLayout frameLayoutLoading;	
	private FrameLayout frameLayoutHeader;
	private TextView textViewTitle;
	private TextView textViewSubTitle;
	private TextView textViewAddress;
	private TextView textViewDescription;
	private HorizontalScrollView horizontalScrollViewLinks;
	private LinearLayout linearLayoutLinks;
	private LinearLayout linearLayoutButtons;
	private FrameLayout frameLayoutImage;
	private FrameLayout frameLayoutLoadingImage;
	private ImageView imageView;
	private LinearLayout linearLayoutButtonRow;
	private LinearLayout linearLayoutElements;
	private TextView textViewRouteDetails;
	/**
	 * Spacing values in density-independent pixels; the Px fields below hold their pixel
	 * equivalents once findViewsByID has run.
	 */
	private int marginLinksDp = 10;
	private int marginButtonsHorizontalDp = 10;
	private int marginLinksPx;
	private int marginButtonsHorizontalPx;
	/**
	 * Counters used as view IDs, so each link, element or list button gets an ID equal to its
	 * index in its list; the click handlers use v.getId() to look the item back up.
	 */
	private int linkId = 0;
	private int buttonId = 0;
	private int elementId = 0;
	
	/**
	 * Filled by LoadImageTask in the same order, so position i of both lists describes the same
	 * image when they are passed to the gallery.
	 */
	private List<String> imageUrls = new ArrayList<String>();
	private List<String> imageCaptions = new ArrayList<String>();
	
	/**
	 * Defaults to empty so createView can test length() to decide whether each view is shown, even
	 * when the XML omits the tag.
	 */
	private String title = "";
	private String subTitle = "";
	private String description = "";
	private String address = "";
	private String routeDetails = "";
	private String kmlUrl = "";
	
	/**
	 * Filled by generateContent in document order and read by createView and LoadImageTask.
	 */
	private List<Image> listImages = new ArrayList<Image>();
	private List<com.fenbevio.bestof.Button> listButtons = new ArrayList<com.fenbevio.bestof.Button>();
	private List<Link> listLinks = new ArrayList<Link>();
	private List<Element> listElements = new ArrayList<Element>();		
	
	private LayoutInflater layoutInflater;
	
	private Bitmap bitmap;
	
	private LoadXmlTask loadXmlTask;
	private LoadImageTask loadImageTask;
	
	private String url;
	
	/**
	 * Set on back press; both tasks check it and return -1, which their onPostExecute methods
	 * ignore.
	 */
	private boolean backPressed = false;
	
	private View layoutToast;
	
	/**
	 * Response stream shared between LoadXmlTask and generateContent, which parses whatever stream
	 * this field holds when it is called.
	 */
	private InputStream data;
	
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	
	/**
	 * Joins the entries of the favorites strings. String.split reads it as a regular expression,
	 * but none of its four characters is special, so it matches only this exact four-character
	 * sequence.
	 */
	private String separator = ";,:#";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routes_detail);
		
		initializeActionBar(true, false);			
    	
		context = this;
		
		// Loading runs off the UI thread; views are filled only when the task finishes.
		loadXmlTask = new LoadXmlTask();
		loadXmlTask.execute();
	}
	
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
		textViewRouteDetails = (TextView) findViewById(R.id.textViewRouteDetails);
		
		// One toast view is inflated here and reused by every showToast call.
		layoutToast = getLayoutInflater().inflate(R.layout.layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));
			
		frameLayoutHeader = (FrameLayout) findViewById(R.id.frameLayoutHeader);
		
		layoutInflater = getLayoutInflater();
		
		// Rounds to the nearest pixel by adding 0.5 before truncating: 10 dp at density 1.5 gives
		// (int)(15 + 0.5) = 15, and at density 2.625 gives (int)(26.25 + 0.5) = 26.
		marginLinksPx = (int) (marginLinksDp * getResources().getDisplayMetrics().density + 0.5f);
		marginButtonsHorizontalPx = (int) (marginButtonsHorizontalDp * getResources().getDisplayMetrics().density + 0.5f);
		
		// Favorites live under the keys titles, types and urls of this private preferences file;
		// the editor is kept for the toggle handler.
		sharedPreferences = getSharedPreferences("favorites", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
	}
	
	/**
	 * Parses the stream in one pass and returns false on a parser or I/O error, true otherwise;
	 * values read before an error stay set. A flag per section decides which buffers a child tag's
	 * text goes to, and the closing tag of an item turns the buffers into an object and resets
	 * them. Tag names are compared ignoring case.
	 */
	private boolean generateContent() {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			
			// A null encoding lets the parser work the encoding out from the document.
			xpp.setInput(data, null);
			
			int eventType = xpp.getEventType();
			boolean insideImages = false;
			boolean insideButtons = false;
			boolean insideLinks = false;
			boolean insideElements = false;
			
			// Per-item buffers; they are cleared after each item, so a tag missing from one item
			// yields an empty string instead of the previous item's value.
			String imageUrl = "", imageCaption = "";
			String buttonIcon = "", buttonUrl = "", buttonType = "", buttonFavoriteTitle = "", buttonFavoriteType = "";
			String linkUrl = "", linkText = "", linkType = "";
			String elementTitle = "", elementIcon = "", elementUrl = "", elementType = "";
			
			while(eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					// Section tags are tested before field names, so a tag such as title is read
					// as elementTitle inside elements but as the page title outside every section.
					if(xpp.getName().compareToIgnoreCase("images") == 0)
						insideImages = true;
					else if(xpp.getName().compareToIgnoreCase("buttons") == 0)
						insideButtons = true;
					else if(xpp.getName().compareToIgnoreCase("links") == 0)
						insideLinks = true;
					else if(xpp.getName().compareToIgnoreCase("elements") == 0)
						insideElements = true;
					else if(insideImages) {
						// nextText leaves the parser on the field's end tag, so the loop's next()
						// moves past it and that end tag never reaches the END_TAG branch.
						if(xpp.getName().compareToIgnoreCase("url") == 0)
							imageUrl = xpp.nextText();
						else if(xpp.getName().compareToIgnoreCase("caption") == 0)
							imageCaption = xpp.nextText();
					}
					else if(insideButtons) {
						if(xpp.getName().compareToIgnoreCase("icon") == 0)
							buttonIcon = xpp.nextText();
						else if(xpp.getName().compareToIgnoreCase("url") == 0)
							buttonUrl = xpp.nextText();
						else if(xpp.getName().compareToIgnoreCase("type") == 0)
							buttonType = xpp.nextText();
						else if(xpp.getName().compareToIgnoreCase("favoriteTitle") == 0)
							buttonFavoriteTitle = xpp.nextText();
						else if(xpp.getName().compareToIgnoreCase("favoriteType") == 0)
							buttonFavoriteType = xpp.nextText();
					}
					else if(insideLinks) {
						if(xpp.getName().compareToIgnoreCase("url") == 0)
							linkUrl = xpp.nextText();
						else if(xpp.getName().compareToIgnoreCase("text") == 0)
							linkText = xpp.nextText();
						else if(xpp.getName().compareToIgnoreCase("type") == 0)
							linkType = xpp.nextText();
					}
					else if(insideElements) {
						if(xpp.getName().compareToIgnoreCase("title") == 0)
							elementTitle = xpp.nextText();
						else if(xpp.getName().compareToIgnoreCase("icon") == 0)
							elementIcon = xpp.nextText();
						else if(xpp.getName().compareToIgnoreCase("url") == 0)
							elementUrl = xpp.nextText();
						else if(xpp.getName().compareToIgnoreCase("type") == 0)
							elementType = xpp.nextText();
					}
					else {
						// Page-level fields are read only when no section flag is set.
						if(xpp.getName().compareToIgnoreCase("title") == 0)
							title = xpp.nextText();
						else if(xpp.getName().compareToIgnoreCase("subTitle") == 0)
							subTitle = xpp.nextText();
						else if(xpp.getName().compareToIgnoreCase("description") == 0)
							description = xpp.nextText();
						else if(xpp.getName().compareToIgnoreCase("address") == 0)
							address = xpp.nextText();
						else if(xpp.getName().compareToIgnoreCase("routeDetails") == 0)
							routeDetails = xpp.nextText();
						else if(xpp.getName().compareToIgnoreCase("kmlUrl") == 0)
							kmlUrl = xpp.nextText();
					}
				}
				else if(eventType == XmlPullParser.END_TAG) {
					if(xpp.getName().compareToIgnoreCase("images") == 0)
						insideImages = false;
					else if(xpp.getName().compareToIgnoreCase("buttons") == 0)
						insideButtons = false;
					else if(xpp.getName().compareToIgnoreCase("links") == 0)
						insideLinks = false;
					else if(xpp.getName().compareToIgnoreCase("elements") == 0)
						insideElements = false;
					else if(xpp.getName().compareToIgnoreCase("image") == 0) {
						// Example: image, url a, caption b, closing image adds Image(a, b) here
						// when the closing image tag is reached.
						listImages.add(new Image(imageUrl, imageCaption));
						imageUrl = "";
						imageCaption = "";
					}
					else if(xpp.getName().compareToIgnoreCase("button") == 0) {
						listButtons.add(new com.fenbevio.bestof.Button(buttonIcon, buttonUrl, buttonType, buttonFavoriteTitle, buttonFavoriteType));
						buttonIcon = "";
						buttonUrl = "";
						buttonType = "";
						buttonFavoriteTitle = "";
						buttonFavoriteType = "";
					}
					else if(xpp.getName().compareToIgnoreCase("link") == 0) {
						listLinks.add(new Link(linkUrl, linkText, linkType));
						linkUrl = "";
						linkText = "";
						linkType = "";
					}
					else if(xpp.getName().compareToIgnoreCase("element") == 0) {
						listElements.add(new Element(elementTitle, elementIcon, elementUrl, elementType));
						elementTitle = "";
						elementIcon = "";
						elementUrl = "";
						elementType = "";
					}
				}					
				eventType = xpp.next();
			}
			return true;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Runs on the UI thread after a successful parse. Each part is added only when its field or
	 * list is non-empty, and the full-screen loading frame is hidden at the end.
	 */
	private void createView() {
		if(title.length() != 0) {
			textViewTitle.setText(title);
			textViewTitle.setVisibility(View.VISIBLE);
		}
		
		if(subTitle.length() != 0) {
			textViewSubTitle.setText(subTitle);
			textViewSubTitle.setVisibility(View.VISIBLE);
		}
		
		if(address.length() != 0) {
			textViewAddress.setText(address);
			textViewAddress.setVisibility(View.VISIBLE);
		}
		
		if(description.length() != 0) {
			textViewDescription.setText(description);
			textViewDescription.setVisibility(View.VISIBLE);
		}
		
		if(routeDetails.length() != 0) {
			textViewRouteDetails.setText(routeDetails);
			textViewRouteDetails.setVisibility(View.VISIBLE);
		}
		
		if(listLinks.size() != 0) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// The margin is set only from the second link on (i > 0), so the first link starts
			// flush with the row.
			params.setMargins(marginLinksPx, 0, 0, 0);
			FrameLayout frameLayout;
			TextView textView;
			Link link;
			for(int i = 0; i < listLinks.size(); i++) {
				frameLayout = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_secondary_button, null);
				textView = (TextView) frameLayout.getChildAt(0);
				
				if(i > 0)
					frameLayout.setLayoutParams(params);
				
				link = listLinks.get(i);
				
				// A link whose text is empty or a single dash shows its URL instead.
				if(link.getText().length() != 0 && link.getText().compareToIgnoreCase("-") != 0)
					textView.setText(link.getText());
				else
					textView.setText(link.getUrl());
				
				// The ID equals the link's index in listLinks, which the click handler relies on.
				frameLayout.setId(linkId);
				linkId++;
				
				linearLayoutLinks.addView(frameLayout);
				
				frameLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// TypeManager builds the intent from the item's type and URL; a null
						// intent means nothing is opened.
						intent = TypeManager.getInstance(context).getIntent(
								listLinks.get(v.getId()).getType(), 
								listLinks.get(v.getId()).getUrl(),
								title, -1, -1, null);
						if(intent != null) {
							// When the intent carries a true ignoreOnRestartForCount extra,
							// setIgnoreOnRestartForCount is called before starting it; otherwise
							// it is started directly.
							if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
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
		
		if(listElements.size() != 0) {
			FrameLayout frameLayout;
			Element element;
			TextView textView;
			ImageView imageView;
			for(int i = 0; i < listElements.size(); i++) {
				frameLayout = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_element, null);
				element = listElements.get(i);
				
				textView = (TextView) frameLayout.findViewById(R.id.textViewTitle);
				textView.setText(element.getTitle());
				
				imageView = (ImageView) frameLayout.findViewById(R.id.imageViewPicto);
				try {
					// The drawable is looked up by reflection as an R.drawable field named by the
					// icon text before its first dot; an unknown or empty name throws, is caught,
					// and leaves the layout's default picture.
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.class.getField(element.getIcon().split("\\.")[0]).getInt(null)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				frameLayout.setId(elementId);
				elementId++;
				
				linearLayoutElements.addView(frameLayout);
				
				frameLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						intent = TypeManager.getInstance(context).getIntent(
								listElements.get(v.getId()).getType(), 
								listElements.get(v.getId()).getUrl(),
								title, -1, -1, null);
						if(intent != null) {
							if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
								setIgnoreOnRestartForCount();
								startActivity(intent);
							}								
							else
								startActivity(intent);
						}							
					}
				});
			}
			linearLayoutElements.setVisibility(View.VISIBLE);
		}
		
		if(kmlUrl.length() != 0) {
			FrameLayout frameLayout;
			ImageView imageViewIcon;
			android.widget.Button button;
			
			// The map button takes no ID from buttonId, which keeps the XML buttons' IDs equal to
			// their list indexes.
			frameLayout = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_button, null);
			imageViewIcon = (ImageView) frameLayout.getChildAt(0);
			button = (android.widget.Button) frameLayout.getChildAt(1);
							
			try {
				// Same reflective lookup as the other icons; "icon_map.png" splits to the field
				// name icon_map.
				imageViewIcon.setImageDrawable(getResources().getDrawable(R.drawable.class.getField("icon_map.png".split("\\.")[0]).getInt(null)));
			} catch (Exception e) {
				e.printStackTrace();
			}			
			
			linearLayoutButtons.addView(frameLayout);
				
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// activité avec la variable kmlUrl
					intent = new Intent().setClass(context, MapKml.class);
					// The map activity receives the KML address under the "url" extra.
					intent.putExtra("url", kmlUrl);
					setIgnoreOnRestartForCount();
					startActivity(intent);
				}
			});
		}
		
		if(listButtons.size() != 0) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(marginButtonsHorizontalPx, 0, 0, 0);
			FrameLayout frameLayout;
			ImageView imageViewIcon;
			android.widget.Button button;
			com.fenbevio.bestof.Button b;
			for(int i = 0; i < listButtons.size(); i++) {
				frameLayout = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_button, null);
				imageViewIcon = (ImageView) frameLayout.getChildAt(0);
				button = (android.widget.Button) frameLayout.getChildAt(1);
				
				// The margin depends on whether the row already has a child, not on i, so when the
				// map button exists the first XML button gets a margin as well.
				if(linearLayoutButtons.getChildCount() != 0)
					frameLayout.setLayoutParams(params);
								
				b = listButtons.get(i);
				
				try {
					imageViewIcon.setImageDrawable(getResources().getDrawable(R.drawable.class.getField(b.getIcon().split("\\.")[0]).getInt(null)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// The icon view is stored in the Button object so the click handler can change its
				// background after a toggle.
				b.setImageView(imageViewIcon);
				
				// The ID goes on the inner button, which is the view that receives the clicks.
				button.setId(buttonId);
				buttonId++;
				
				// A favorite toggle starts highlighted when its URL equals one of the stored
				// entries.
				if(b.getType().compareToIgnoreCase("toggleDetailFavorite") == 0) {
					String savedUrls = sharedPreferences.getString("urls", null);
					if(savedUrls != null) {
						// Stored URLs are matched whole, as in the click handler.
						if(Arrays.asList(savedUrls.split(separator)).contains(b.getUrl()))
							b.getImageView().setBackgroundResource(R.drawable.best_of_picto_favorites);
					}
				}
					
				linearLayoutButtons.addView(frameLayout);
				
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						com.fenbevio.bestof.Button b = listButtons.get(v.getId());
						
						// Any type other than the favorite toggle opens an activity the same way
						// links and elements do.
						if(b.getType().compareToIgnoreCase("toggleDetailFavorite") != 0) {
							intent = TypeManager.getInstance(context).getIntent(
									b.getType(), 
									b.getUrl(),
									title, -1, -1, null);
							if(intent != null) {
								if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
									setIgnoreOnRestartForCount();
									startActivity(intent);
								}								
								else
									startActivity(intent);
							}
						}
						else {
							// Null urls means no favorites are stored yet; the final else then
							// writes the first entry of each of the three keys.
							String urls = sharedPreferences.getString("urls", null);
							if(urls != null) {
								String titles = sharedPreferences.getString("titles", null);
								String types = sharedPreferences.getString("types", null);
								// An exact match against the stored entries decides whether this
								// click removes the favorite or adds it.
								if(Arrays.asList(urls.split(separator)).contains(b.getUrl())) {
									String[] temp = urls.split(separator);
									// Removing the only entry deletes all three keys instead of
									// storing empty strings.
									if(temp.length == 1) {
										editor.remove("titles");
										editor.remove("types");
										editor.remove("urls");
										editor.commit();										
										showToast(getResources().getString(R.string.removed_from_favorites));
										b.getImageView().setBackgroundResource(R.drawable.primary_button_background);
									}
									else {
										// index records where the URL sat so the same position can
										// be dropped from titles and types, which only works while
										// the three strings stay parallel. Example: urls
										// a;,:#b;,:#c with b removed gives index 1 and urls
										// a;,:#c.
										int index = 0;
										StringBuilder stringBuilderUrls = new StringBuilder();
										for(int i = 0; i < temp.length; i++) {
											if(temp[i].compareToIgnoreCase(b.getUrl()) != 0)
												stringBuilderUrls.append(temp[i] + separator);
											else
												index = i;
										}
										
										// Every kept entry was followed by the separator, so its
										// last four characters are cut off.
										urls = stringBuilderUrls.substring(0, stringBuilderUrls.length() - separator.length());
										
										temp = titles.split(separator);
										String[] temp2 = types.split(separator);
										StringBuilder stringBuilderTitles = new StringBuilder();
										StringBuilder stringBuilderTypes = new StringBuilder();
										
										// Loops over the titles count and reads types at the same
										// index, so types must hold at least as many entries as
										// titles.
										for(int i = 0; i < temp.length; i++) {
											if(i != index) {
												stringBuilderTitles.append(temp[i] + separator);
												stringBuilderTypes.append(temp2[i] + separator);
											}
										}
										
										titles = stringBuilderTitles.substring(0, stringBuilderTitles.length() - separator.length());
										types = stringBuilderTypes.substring(0, stringBuilderTypes.length() - separator.length());
										
										editor.putString("titles", titles);
										editor.putString("types", types);
										editor.putString("urls", urls);
										// commit writes the preferences synchronously, so the
										// stored lists are updated before the toast appears.
										editor.commit();
										
										showToast(getResources().getString(R.string.removed_from_favorites));
										b.getImageView().setBackgroundResource(R.drawable.primary_button_background);
									}
								}
								else {
									// New entries are appended at the end of all three strings,
									// keeping their positions aligned.
									titles += separator + b.getFavoriteTitle();
									types += separator + b.getFavoriteType();
									urls += separator + b.getUrl();

									editor.putString("titles", titles);
									editor.putString("types", types);
									editor.putString("urls", urls);
									editor.commit();
									
									showToast(getResources().getString(R.string.added_to_favorites));
									b.getImageView().setBackgroundResource(R.drawable.best_of_picto_favorites);
								}
							}
							else {
								editor.putString("titles", b.getFavoriteTitle());
								editor.putString("types", b.getFavoriteType());
								editor.putString("urls", b.getUrl());
								editor.commit();
								
								showToast(getResources().getString(R.string.added_to_favorites));
								b.getImageView().setBackgroundResource(R.drawable.best_of_picto_favorites);
							}
						}
					}
				});
			}
		}
		
		// The row is shown when either the map button or any XML button was added.
		if(linearLayoutButtons.getChildCount() != 0)
			linearLayoutButtonRow.setVisibility(View.VISIBLE);
		
		if(listImages.size() != 0) {
			// Header height follows the display width at a 260:640 ratio; a 1080-pixel-wide
			// display gives (1080 / 640) * 260 = 438.75, truncated to 438. The image view and its
			// loading placeholder share these params.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, (int) ((getWindowManager().getDefaultDisplay().getWidth() / 640f) * 260f));
			imageView.setLayoutParams(layoutParams);
			frameLayoutLoadingImage.setLayoutParams(layoutParams);
			
			loadImageTask = new LoadImageTask();
			// The task starts only when listImages is non-empty, because it reads
			// listImages.get(0) without a check.
			loadImageTask.execute();
		}
		else
			frameLayoutImage.setVisibility(View.GONE);
		
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Sets the message on the shared toast view and shows it for a short time.
	 */
	private void showToast(String message) {
		((TextView) layoutToast.findViewById(R.id.textView)).setText(message);
		
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layoutToast);
		toast.show();
	}
	
	@Override
	public void onBackPressed() {
		// The flag is set after the activity starts finishing; running tasks see it at their next
		// check.
		super.onBackPressed();
		
		backPressed = true;
	}
	
	/**
	 * Returns 0 when content was parsed, 1 when neither network nor cache gave a parsable
	 * document, and -1 when back was pressed while it ran.
	 */
	private class LoadXmlTask extends AsyncTask<Void, Void, Integer> {				
		@Override
		protected Integer doInBackground(Void... params) {
			// on va chercher les données XML
			url = getIntent().getExtras().getString("url");
			data = HttpManager.getInstance(context).httpGetInputStream(url);
			
			if(data != null) {
				// After a successful save the stream is reopened from the cache and that copy is
				// parsed; otherwise the network stream is parsed directly.
				if(CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data))
					data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				// Views and preferences are looked up before parsing so that createView and its
				// click handlers find these fields set.
				findViewsByID();
				if(!generateContent())
					return 1;
			}
			else {
				// A failed download falls back to the cached copy for the same URL; with no cached
				// copy the task returns 1.
				data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				if(data != null) {
					findViewsByID();
					if(!generateContent())
						return 1;
				}
				else
					return 1;
			}
			
			// Back is checked only after parsing, so the download and parse finish even when the
			// user has left.
			if(backPressed)
				return -1;
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// A result of -1 matches neither branch, so nothing is shown.
			if(result == 0)
				createView();
			else if(result == 1) {
				// On failure the loading indicator is swapped for the message layout.
				LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);
				
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Decodes the first image for the header; the other images are only listed for the gallery.
	 * Returns 0 on success, 1 when the download or both decode attempts fail, and -1 when back is
	 * pressed while the rest are listed.
	 */
	private class LoadImageTask extends AsyncTask<Void, Void, Integer> {		
		@Override
		protected Integer doInBackground(Void... params) {
			int resizeTimes;
			
			// on récupère les images
			imageUrls.add(listImages.get(0).getUrl().replaceAll(" ", "%20"));
			imageCaptions.add(listImages.get(0).getCaption());
			
			byte[] bytes = HttpManager.getInstance(context).httpGetByteArray(imageUrls.get(0));
			if(bytes != null) {								
				BitmapFactory.Options options = new BitmapFactory.Options();				
				// This pass reads only the image dimensions, so the sample size can be chosen
				// without allocating a bitmap.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
				
				if(options.outHeight > imageView.getWidth() || options.outWidth > imageView.getWidth()) {	
					// Picks the power of two nearest on a log scale to the shrink factor needed to
					// fit the view width, comparing both sides with that width. Example: a 1920 x
					// 1080 image and a 480-pixel view give log(0.25) / log(0.5) = 2, so
					// inSampleSize is 4 and the result is 480 x 270.
					resizeTimes = (int) Math.round(Math.log(imageView.getWidth() / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5));
					resizeTimes = (int) Math.pow(2, resizeTimes);
				}
				else
					resizeTimes = 1;
				
				// A fresh Options object clears inJustDecodeBounds, so this decode returns a
				// bitmap.
				options = new BitmapFactory.Options();
				options.inSampleSize = resizeTimes;
				
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
				
				if(bitmap == null) {
					// retry with a trailing 0xD9 byte appended to the data
					byte[] newBytes = new byte[bytes.length + 1];
					byte[] eofByte = {(byte) 0xD9};
					System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
					System.arraycopy(eofByte, 0, newBytes, newBytes.length - 1, eofByte.length);
					
					options = new BitmapFactory.Options();				
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(newBytes, 0, newBytes.length, options);
					
					// Sizing on the padded copy repeats the rule used above; a second failed
					// decode returns 1.
					if(options.outHeight > imageView.getWidth() || options.outWidth > imageView.getWidth()) {	
						resizeTimes = (int) Math.round(Math.log(imageView.getWidth() / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5));
						resizeTimes = (int) Math.pow(2, resizeTimes);
					}
					else
						resizeTimes = 1;
					
					options = new BitmapFactory.Options();
					options.inSampleSize = resizeTimes;
					
					bitmap = BitmapFactory.decodeByteArray(newBytes, 0, newBytes.length, options);
					
					if(bitmap == null)
						return 1;
				}
				
				// Index 0 was added above; the loop appends the rest and checks the back flag
				// before each one.
				for(int i = 1; i < listImages.size(); i++) {
					if(backPressed)
						return -1;
					
					imageUrls.add(listImages.get(i).getUrl().replaceAll(" ", "%20"));
					imageCaptions.add(listImages.get(i).getCaption());
				}
				
				return 0;
			}
			else
				return 1;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// On 0 the bitmap is shown and the header opens the gallery; on 1 the whole image area
			// is hidden; -1 leaves the views as they are.
			if(result == 0) {
				imageView.setImageBitmap(bitmap);
				frameLayoutHeader.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						intent = new Intent().setClass(context, PictureGallery.class);
						// Both arrays come from lists filled in the same order, so the gallery can
						// pair each URL with its caption by index.
						intent.putExtra("urls", imageUrls.toArray(new String[imageUrls.size()]));
						intent.putExtra("captions", imageCaptions.toArray(new String[imageCaptions.size()]));
						setIgnoreOnRestartForCount();
						startActivity(intent);
					}
				});
				
				// When this boolean resource is true, the whole image is fitted inside the view
				// over a background.
				if(getResources().getBoolean(R.bool.uncropped_images)) {
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setBackgroundResource(R.drawable.image_background);
				}					
				
				frameLayoutLoadingImage.setVisibility(View.GONE);
			}
			else if(result == 1)
				frameLayoutImage.setVisibility(View.GONE);
		}
	}
}
