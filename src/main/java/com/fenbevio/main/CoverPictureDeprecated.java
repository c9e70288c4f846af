/*
 * Runs the app's start screen and tabbed main menu. While a cover picture, animation or intro
 * video shows, LoadJSONTask loads the configuration JSON, generateListTabs turns it into Tab
 * objects and createView builds one TabHost tab per entry. Overview tabs show item lists, and the
 * home tab is built by HomeTask and createViewHome from a widget and button XML feed. The summer
 * and winter region tabs parse region XML into sorted, filterable lists, keep favorites in
 * SharedPreferences and draw map pins with the DrawPins tasks. Tasks share state through fields,
 * poll backPressed to stop early, and dialogs report to dialogResult.
 */
package com.fenbevio.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebView.PictureListener;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.fenbevio.R;
import com.fenbevio.dialog.DialogCustom;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.overlay.ItemizedOverlayCustom;
import com.fenbevio.regions.SummerRegionsListAdapter;
import com.fenbevio.regions.SummerRegionsListComparatorAz;
import com.fenbevio.regions.SummerRegionsListComparatorDistance;
import com.fenbevio.regions.SummerRegionsListFilterAdapter;
import com.fenbevio.regions.SummerRegionsListFilterItem;
import com.fenbevio.regions.SummerRegionsListItem;
import com.fenbevio.regions.WinterRegionsListAdapterDeprecated;
import com.fenbevio.regions.WinterRegionsListComparatorAzDeprecated;
import com.fenbevio.regions.WinterRegionsListComparatorDistanceDeprecated;
import com.fenbevio.regions.WinterRegionsListComparatorLiftsDeprecated;
import com.fenbevio.regions.WinterRegionsListComparatorSnowDeprecated;
import com.fenbevio.regions.WinterRegionsListFilterAdapter;
import com.fenbevio.regions.WinterRegionsListFilterItem;
import com.fenbevio.regions.WinterRegionsListItemDeprecated;
import com.fenbevio.statistics.MapActivityStatistics;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Extends MapActivityStatistics, whose setIgnoreOnRestartForCount is called before launching any
 * intent whose extras carry ignoreOnRestartForCount. Implements DialogResult so every DialogCustom
 * created here reports back through dialogResult with its request code.
 */
public class CoverPictureDeprecated extends MapActivityStatistics implements DialogResult
{
	// General
	private Context context;
	private TabHost tabHost;
	/**
	 * Set in onBackPressed; the background tasks poll it to stop early and return -1.
	 */
	private boolean backPressed = false;
	/**
	 * Display width in pixels, set at the start of LoadJSONTask; the logo sizes and margins of
	 * overview tabs are percentages of it.
	 */
	private int displayWidth;

	// Tabs
	private List<Tab> listTabs = new ArrayList<Tab>();
	/**
	 * Filled by the overview tab content factories in tab order; createView attaches the row click
	 * handler to each one after all tabs exist.
	 */
	private List<ListView> listListViews = new ArrayList<ListView>();
	/**
	 * Header ImageViews of overview tabs; each one's view id is its tab index in listTabs.
	 */
	private List<ImageView> listImageViews = new ArrayList<ImageView>();
	/**
	 * Icon of the previously selected tab, tinted grey when another tab is chosen; null before the
	 * first tab change.
	 */
	private ImageView imageViewTabPrev = null;
	/**
	 * Next id for an overview tab's ListView; only overview tabs advance it.
	 */
	private int listViewId = 0;
	/**
	 * Next id for a header ImageView; every tab of any type advances it once, so it always equals
	 * the index of the tab being built.
	 */
	private int imageViewId = 0;
	
	// Widgets
	private View viewHome;
	/**
	 * Holds the widget WebViews; child i renders widget i.
	 */
	private LinearLayout linearLayoutWebView;
	/**
	 * Widgets parsed from the home XML; a widget's list position, its ImageView child index and
	 * its WebView child index are the same number.
	 */
	private List<WidgetHome> listWidgets = new ArrayList<WidgetHome>();
	private int cornerRadiusDp = 30;
	/**
	 * cornerRadiusDp converted to pixels by functionHome; used when widgetStyle is round.
	 */
	private int cornerRadiusPx;
	private int marginDp = 10;
	/**
	 * Overwritten by functionHome with marginDp in pixels; also used as the corner radius of round
	 * home buttons.
	 */
	private int marginPx = 10;
	
	// Home
	private List<ButtonHome> listButtons = new ArrayList<ButtonHome>();
	
	// Assets
	private String logoImage = null;
	private String logoAlignment;
	private int logoWidth;
	
	// Animation
	private ImageView imageViewCoverPicture;
	private ImageView imageViewLeft;
	private ImageView imageViewRight;
	private Animation animationLeft;
	private Animation animationRight;
	/**
	 * jsonLoaded and animationFinished form a two-flag handshake: whichever of createView and the
	 * left animation's end listener runs second hides the cover picture.
	 */
	private boolean jsonLoaded = false;
	private boolean animationFinished = false;
	
	// Video
	private FrameLayout frameLayoutVideo;
	private VideoView videoView;
	
	// Widget
	private boolean widgetError = false;
	/**
	 * Time of the last widget load in milliseconds; refreshWidgets reloads all widgets once more
	 * than 300000 ms have passed.
	 */
	private long widgetTime = 0;

	// Main
	private Location userLocation;
	/**
	 * Set in findViewsByID; both region parsers read the last known locations from it.
	 */
	private LocationManager locationManager;
	private SharedPreferences sharedPreferences;
	/**
	 * Created in LoadJSONTask.doInBackground; every preference write in this class goes through it
	 * followed by commit().
	 */
	private SharedPreferences.Editor editor;
	
	// LoadJSONTask
	private LoadJSONTask loadJSONTask;
	private DownloadImagesTask downloadImagesTask;
	private HomeTask homeTask;
	private LoadXmlTask loadXmlTask;
	private LoadXmlTaskWinter loadXmlTaskWinter;
	
	// Intents
	private Intent intent;
	/**
	 * Index of the selected tab, parsed from the tab tag; onRestart uses it to refresh widgets
	 * when the home tab is showing.
	 */
	private int tabIndex = 0;
	
	// Data
	private String url;
	private String data;
	/**
	 * Remote header image URLs missing from the cache; DownloadImagesTask downloads them after
	 * createView.
	 */
	private List<String> listUrls = new ArrayList<String>();

	// Home
	private LinearLayout linearLayoutWidgets;
	private LinearLayout linearLayoutButtons;
	private DecimalFormat decimalFormat = new DecimalFormat("0.0");
	/**
	 * Weather status code to icon resource id, filled by both region parsers before parsing.
	 */
	private HashMap<String, Integer> hashMapWeatherStatus = new HashMap<String, Integer>();
	/**
	 * Read from the home XML as a percentage of the home view height and replaced by the pixel
	 * value in createViewHome; buttonsMarginTop and logoMarginTop follow the same rule.
	 */
	private int widgetsMarginTop = 0;
	private int buttonsMarginTop;
	private int logoMarginTop;
	private String homeLayout;
	/**
	 * Home XML stream, set by HomeTask and consumed by functionHome.
	 */
	private InputStream dataInputStream;
	private String urlHome;
	private String winterRegionsListUrl;
	private String summerRegionsListUrl;
	private String winterRegionsDetailUrl;
	private String summerRegionsDetailUrl;
	private String buttonStyle;
	private String widgetStyle;
	/**
	 * Latest snapshot bitmap per widget index, rebuilt in functionHome.
	 */
	private HashMap<Integer, Bitmap> hashMapWidgets;
	
	// Regions (Summer)
	private InputStream dataRegions;
	private List<SummerRegionsListItem> listRegionsAz = new ArrayList<SummerRegionsListItem>();
	private List<SummerRegionsListItem> listRegionsDistance = new ArrayList<SummerRegionsListItem>();
	private View regionsView;
	private MapView mapView;
	private MapController mapController;
	private FrameLayout frameLayoutLoadingMap;
	private LinearLayout linearLayoutList;
	private ListView listView;
	private SummerRegionsListAdapter adapterAz;
	private SummerRegionsListAdapter adapterDistance;
	private SummerRegionsListFilterAdapter adapterFilterView;
	private SummerRegionsListFilterAdapter adapterFilterFilter;
	/**
	 * currentFilterText is the search box text; the previous values record what the pins on the
	 * map were last drawn with, so the map is redrawn only when they differ.
	 */
	private String currentFilterText = "";
	private String previousFilterText = "";
	private List<SummerRegionsListFilterItem> listFilterItemsView = new ArrayList<SummerRegionsListFilterItem>();
	private List<SummerRegionsListFilterItem> listFilterItemsFilter = new ArrayList<SummerRegionsListFilterItem>();
	/**
	 * False until the first pinned point of a DrawPinsTask run sets both max and min to it; the
	 * longitude flag works the same way.
	 */
	private boolean maxMinLatitudeSet = false;
	private boolean maxMinLongitudeSet = false;
	private double maxLat;
	private double minLat;
	private double maxLon;
	private double minLon;
	private List<ItemizedOverlayCustom> itemizedOverlays;
	private List<Overlay> overlays;
	/**
	 * Volatile because the main thread sets it while DrawPinsTask reads it on its worker thread.
	 */
	private volatile boolean cancelDrawPinsTask = false;
	private DrawPinsTask drawPinsTask;
	/**
	 * True from a draw's onPreExecute until the current draw completes normally; decides whether a
	 * new draw must first cancel the running one.
	 */
	private boolean drawPinsTaskIsRunning = false;
	/**
	 * True until the first completed non-favorites map draw, and forces that draw even when
	 * nothing else changed.
	 */
	private boolean mapClickedForFirstTime = true;
	/**
	 * Region id to list item, used to look up favorites by id.
	 */
	private HashMap<String, SummerRegionsListItem> hashMapResorts = new HashMap<String, SummerRegionsListItem>();
	private TextWatcher textWatcher;
	private List<SummerRegionsListItem> listFavoritesDistance = new ArrayList<SummerRegionsListItem>();
	private List<SummerRegionsListItem> listFavoritesAz = new ArrayList<SummerRegionsListItem>();
	private SummerRegionsListAdapter adapterFavoritesDistance;
	private SummerRegionsListAdapter adapterFavoritesAz;
	private String currentCategoryText = "";
	private String previousCategoryText = "";
	/**
	 * Current summer view: 0 alphabetic, 1 distance, 2 map.
	 */
	private int activeButton = 1;
	/**
	 * True while the summer list shows favorites only.
	 */
	private boolean favorites = false;
	/**
	 * Created together with the activity, so its posts run on the main thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Puts back the favorites adapter matching the current sort; posted after a favorite is
	 * removed.
	 */
	private Runnable setAdapter = new Runnable() {
		public void run() {
			if(activeButton == 1)
				listView.setAdapter(adapterFavoritesDistance);
			else
				listView.setAdapter(adapterFavoritesAz);
		}
	};
	private TextView textViewFavorites;
	private DialogCustom dialogCustom;
	/**
	 * Region chosen by the last long press, read by dialogResult.
	 */
	private String regionId;

	// Regions (Winter)
	private InputStream dataRegionsWinter;
	private HashMap<String, WinterRegionsListItemDeprecated> hashMapResortsWinter = new HashMap<String, WinterRegionsListItemDeprecated>();
	private List<WinterRegionsListItemDeprecated> listRegionsAzWinter = new ArrayList<WinterRegionsListItemDeprecated>();
	private List<WinterRegionsListItemDeprecated> listRegionsDistanceWinter = new ArrayList<WinterRegionsListItemDeprecated>();
	private List<WinterRegionsListItemDeprecated> listRegionsLiftsWinter = new ArrayList<WinterRegionsListItemDeprecated>();
	private List<WinterRegionsListItemDeprecated> listRegionsSnowWinter = new ArrayList<WinterRegionsListItemDeprecated>();
	private WinterRegionsListAdapterDeprecated adapterAzWinter;
	private WinterRegionsListAdapterDeprecated adapterDistanceWinter;
	private WinterRegionsListAdapterDeprecated adapterLiftsWinter;
	private WinterRegionsListAdapterDeprecated adapterSnowWinter;
	private List<WinterRegionsListFilterItem> listFilterItemsViewWinter = new ArrayList<WinterRegionsListFilterItem>();
	private List<WinterRegionsListFilterItem> listFilterItemsFilterWinter = new ArrayList<WinterRegionsListFilterItem>();
	private List<WinterRegionsListItemDeprecated> listFavoritesAzWinter = new ArrayList<WinterRegionsListItemDeprecated>();
	private List<WinterRegionsListItemDeprecated> listFavoritesDistanceWinter = new ArrayList<WinterRegionsListItemDeprecated>();
	private List<WinterRegionsListItemDeprecated> listFavoritesLiftsWinter = new ArrayList<WinterRegionsListItemDeprecated>();
	private List<WinterRegionsListItemDeprecated> listFavoritesSnowWinter = new ArrayList<WinterRegionsListItemDeprecated>();
	private WinterRegionsListAdapterDeprecated adapterFavoritesAzWinter;
	private WinterRegionsListAdapterDeprecated adapterFavoritesDistanceWinter;
	private WinterRegionsListAdapterDeprecated adapterFavoritesLiftsWinter;
	private WinterRegionsListAdapterDeprecated adapterFavoritesSnowWinter;
	private WinterRegionsListFilterAdapter adapterFilterViewWinter;
	private WinterRegionsListFilterAdapter adapterFilterFilterWinter;
	private View regionsViewWinter;
	private MapView mapViewWinter;
	private MapController mapControllerWinter;
	private FrameLayout frameLayoutLoadingMapWinter;
	private LinearLayout linearLayoutListWinter;
	private ListView listViewWinter;
	/**
	 * Current winter view: 0 alphabetic, 1 distance, 2 lifts, 3 snow, 4 map.
	 */
	private int activeButtonWinter = 1;
	private boolean favoritesWinter = false;
	private String currentFilterTextWinter = "";
	private String previousFilterTextWinter = "";
	private TextWatcher textWatcherWinter;
	private volatile boolean cancelDrawPinsTaskWinter = false;
	private DrawPinsTaskWinter drawPinsTaskWinter;
	private boolean drawPinsTaskIsRunningWinter = false;
	private boolean mapClickedForFirstTimeWinter = true;
	private String currentCategoryTextWinter = "";
	private String previousCategoryTextWinter = "";
	private double maxLatWinter;
	private double minLatWinter;
	private double maxLonWinter;
	private double minLonWinter;
	private boolean maxMinLatitudeSetWinter = false;
	private boolean maxMinLongitudeSetWinter = false;
	private List<ItemizedOverlayCustom> itemizedOverlaysWinter;
	private List<Overlay> overlaysWinter;
	private String regionIdWinter;
	private TextView textViewFavoritesWinter;
	/**
	 * Winter counterpart of setAdapter; any value other than 1, 2 or 3 selects the alphabetic
	 * favorites adapter.
	 */
	private Runnable setAdapterWinter = new Runnable() {
		public void run() {
			if(activeButtonWinter == 1)
				listViewWinter.setAdapter(adapterFavoritesDistanceWinter);
			else if(activeButtonWinter == 2)
				listViewWinter.setAdapter(adapterFavoritesLiftsWinter);
			else if(activeButtonWinter == 3)
				listViewWinter.setAdapter(adapterFavoritesSnowWinter);
			else
				listViewWinter.setAdapter(adapterFavoritesAzWinter);
		}
	};
	
	/**
	 * Index of the home tab; the content factory starts HomeTask itself only when it is 0.
	 */
	private int homeIndex = 0;
	/**
	 * Set once the cover, animation or video has been dismissed; until then the tab listener does
	 * not start HomeTask, and onPause and onResume keep track of the video.
	 */
	private boolean createViewFinished = false;
	/**
	 * Video position saved in onPause while the intro video is still playing.
	 */
	private int currentPositionVideo = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call here or in the tasks.
		setContentView(R.layout.main_menu);
		initializeActionBar(false, false);
		this.context = this;
		
		// Logo
		if(getResources().getBoolean(R.bool.cover_picture_logo))
		{
			// With the logo flag set, the cover image shows the logo over a flat background
			// colour; it stays visible until createView or the animation and video listeners hide
			// it.
			ImageView imageView = (ImageView)findViewById(R.id.imageViewCoverPicture);
			imageView.setBackgroundColor(getResources().getColor(R.color.cover_picture_background));
			imageView.setImageResource(R.drawable.cover_picture_logo);
		}
		
		// Start task
		loadJSONTask = new LoadJSONTask();
		// Preferences, configuration and views are all set up by this task; sharedPreferences and
		// editor stay null until its doInBackground runs.
		loadJSONTask.execute();
	}
	
	// JSON
	private boolean generateListTabs()
	{
		// Save data
		try 
		{
			// Turns the configuration JSON in data into listTabs and stores the region URLs and
			// app id in preferences. The raw text is first written to the private file "plist",
			// replacing the previous copy, so the file holds the loaded text even if parsing then
			// fails; a write failure is only logged.
			FileOutputStream fileOutputStream = openFileOutput("plist", MODE_PRIVATE);
			fileOutputStream.write(data.getBytes());
			fileOutputStream.close();
		} 
		catch (FileNotFoundException e1){e1.printStackTrace();} 
		catch (IOException e){e.printStackTrace();}
		
		try
		{
			// The text is tokenized twice, once to test the top-level type and once to read it. A
			// top-level array yields no tabs but still returns true, so createView builds an empty
			// TabHost. Any missing required key or wrong type throws, is caught below and returns
			// false, which LoadJSONTask turns into result 2.
			if((new JSONTokener(data)).nextValue() instanceof JSONObject) // This object can be JSONObject or JSONArray
			{
				// appInformation must exist. The four region URLs inside it are optional and go
				// both to fields and to preferences, while appId is required, so a missing appId
				// throws before any tab is read. The editor is committed once after all of them.
				JSONObject jsonObject = (JSONObject)(new JSONTokener(data)).nextValue();
				
				// Save URLS
				if(!((JSONObject)jsonObject.get("appInformation")).isNull("winterRegionsDetailUrl"))
				{
					winterRegionsDetailUrl = ((JSONObject)jsonObject.get("appInformation")).getString("winterRegionsDetailUrl");
					editor.putString("winterRegionsDetailUrl", winterRegionsDetailUrl);
				}
				if(!((JSONObject)jsonObject.get("appInformation")).isNull("winterRegionsListUrl"))
				{
					winterRegionsListUrl = ((JSONObject)jsonObject.get("appInformation")).getString("winterRegionsListUrl");
					editor.putString("winterRegionsListUrl", winterRegionsListUrl);
				}
				if(!((JSONObject)jsonObject.get("appInformation")).isNull("summerRegionsDetailUrl"))
				{
					summerRegionsDetailUrl = ((JSONObject)jsonObject.get("appInformation")).getString("summerRegionsDetailUrl");
					editor.putString("summerRegionsDetailUrl", summerRegionsDetailUrl);
				}
				if(!((JSONObject)jsonObject.get("appInformation")).isNull("summerRegionsListUrl"))
				{
					summerRegionsListUrl = ((JSONObject)jsonObject.get("appInformation")).getString("summerRegionsListUrl");
					editor.putString("summerRegionsListUrl", summerRegionsListUrl);
				}
				
				// Save appId
				editor.putString("appID", ((JSONObject)jsonObject.get("appInformation")).getString("appId"));
				editor.commit();
				
				// Create new sessionId
				createNewSessionId();
				
				// Tabs
				JSONArray jsonArray = (JSONArray)jsonObject.get("tabs");
				// The position in the tabs array becomes tab index i, used later for the tag
				// "tab"+i, the header ImageView id and the preference key headerImage+i.
				for(int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject tab = (JSONObject)jsonArray.get(i);
					
					// Header image
					Drawable headerImage = null;
					if(!tab.isNull("headerImage"))
					{
						if(!tab.getString("headerImage").contains("http://"))
						{
							try
							{
								headerImage = getResources().getDrawable(getResources().getIdentifier(tab.getString("headerImage").split("\\.")[0], "drawable", getPackageName()));
								editor.putString("headerImage" + i, tab.getString("headerImage"));
								editor.commit();
							}
							catch(Exception e)
							{
								headerImage = null;
							}
						}
						else
						{
							// A remote header comes from the cache when present. Otherwise the tab
							// shows a placeholder and the URL is queued in listUrls;
							// DownloadImagesTask only saves it to the cache, so the downloaded
							// image appears on a later start.
							String filePath = CacheManager.getInstance(context).retrieveData(tab.getString("headerImage"));
							if(filePath != null) // Image is already in cache
							{
								try
								{
									// If image is present in cache then create Drawable from that path
									headerImage = new BitmapDrawable(getResources(), filePath);
								}
								catch(Exception e)
								{
									headerImage = null;
								}
							}
							else // Image is not in cache; put resource image as placeholder
							{
								// The placeholder is the local name remembered for this index, or
								// by default "header_0" followed by i+1: index 0 gives
								// "header_01.jpg" and resource header_01, index 9 gives
								// header_010.
								try
								{
									// Default images
									headerImage = getResources().getDrawable(getResources().getIdentifier(sharedPreferences.getString("headerImage" + i, "header_0" + (i + 1) + "." + "jpg").split("\\.")[0], "drawable", getPackageName()));
								}
								catch(Exception e)
								{
									headerImage = null;
								}
								
								// Add images to list for download
								listUrls.add(tab.getString("headerImage"));
							}
						}
					}
					
					// Header URL
					String headerUrl = null;
					// headerUrl and headerType are optional; the header click handler in
					// createView opens headerUrl directly when headerType is null and routes it
					// through TypeManager otherwise.
					if(!tab.isNull("headerUrl"))
						headerUrl = tab.getString("headerUrl");
					
					// Header type
					String headerType = null;
					if(!tab.isNull("headerType"))
						headerType = tab.getString("headerType");
					
					// Icon
					Drawable icon = null;
					try
					{
						// A missing or unknown icon gives a null icon instead of failing the whole
						// configuration.
						icon = getResources().getDrawable(getResources().getIdentifier(tab.getString("icon").split("\\.")[0], "drawable", getPackageName()));
					}
					catch(Exception e)
					{
						icon = null;
					}
					
					// Title
					String name = tab.getString("title");
					
					// Type
					String type = tab.getString("type");
					
					// Logo
					String image = null;
					// headerLogo is optional; when present, image, alignment and width are
					// required and both margins default to 0. All three numbers are percentages of
					// the display width, applied in createView.
					String alignment = null;
					int horizontalMargin = 0;
					int verticalMargin = 0;
					int width = 0;
					if(!tab.isNull("headerLogo"))
					{
						JSONObject jsonObjectHeaderLogo = tab.getJSONObject("headerLogo");
						image = jsonObjectHeaderLogo.getString("image");
						alignment = jsonObjectHeaderLogo.getString("alignment");
						if(!jsonObjectHeaderLogo.isNull("horizontalMargin"))
							horizontalMargin = jsonObjectHeaderLogo.getInt("horizontalMargin");
						if(!jsonObjectHeaderLogo.isNull("verticalMargin"))
							verticalMargin = jsonObjectHeaderLogo.getInt("verticalMargin");
						width = jsonObjectHeaderLogo.getInt("width");
					}
					
					// Content
					List<MainListItem> listMainListItems = new ArrayList<MainListItem>();
					// Each content entry may carry radius and activeButton, and the four
					// constructor calls cover the combinations; url defaults to an empty string. A
					// tab without content gets a null item list.
					if(!tab.isNull("content"))
					{
						JSONArray jsonArrayContent = tab.getJSONArray("content");
						for(int j = 0; j < jsonArrayContent.length(); j++)
						{
							JSONObject content = (JSONObject)jsonArrayContent.get(j);
							
							Drawable iconContent;
							try
							{
								iconContent = getResources().getDrawable(getResources().getIdentifier(content.getString("icon").split("\\.")[0], "drawable", getPackageName()));
							}
							catch(Exception e)
							{
								iconContent = null;
							}
							
							String titleContent = content.getString("title");
							
							String typeContent = content.getString("type");
							
							String urlContent = "";
							if(!content.isNull("url"))
								urlContent = content.getString("url");
							
							if(content.isNull("radius"))
							{
								if(content.isNull("activeButton"))
									listMainListItems.add(new MainListItem(iconContent, titleContent, typeContent, urlContent));
								else
									listMainListItems.add(new MainListItem(content.getInt("activeButton"), iconContent, titleContent, typeContent, urlContent));
							}
							else
							{
								if(content.isNull("activeButton"))
									listMainListItems.add(new MainListItem(iconContent, titleContent, typeContent, urlContent, content.getInt("radius")));
								else
									listMainListItems.add(new MainListItem(content.getInt("activeButton"), iconContent, titleContent, typeContent, urlContent, content.getInt("radius")));
							}
						}
					}
					else
						listMainListItems = null;
					
					// Add tab
					listTabs.add(new Tab(name, icon, headerUrl, headerImage, listMainListItems, type, headerType, image, alignment, horizontalMargin, verticalMargin, width));
				}
				
				return true;
			}			
			else
				return true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
	}
	
	// Views
	private void findViewsByID()
	{
		// Looks up the shared views and the location service. It runs after each successful parse
		// in LoadJSONTask and HomeTask; locationManager is set before the region parsers call
		// getLastKnownLocation because region tabs are only created later, in createView.
		imageViewCoverPicture = (ImageView)findViewById(R.id.imageViewCoverPicture);
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		frameLayoutVideo = (FrameLayout)findViewById(R.id.frameLayoutVideo);
		videoView = (VideoView)findViewById(R.id.videoView);
	}

	private void createView()
	{
		// Tab setup
		tabHost.setup();
		// setup() must run before any tab is added because this TabHost is found by id rather than
		// hosted by a TabActivity.
		tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
		tabHost.setOnTabChangedListener(new OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId)
			{
				// Tints the previous tab icon grey and the new one white. The tag has the form
				// "tab"+index, so substring(3) gives the index, e.g. "tab2" gives 2. Selecting the
				// home tab refreshes stale widgets and starts HomeTask once, but only after the
				// cover has been dismissed.
				if(imageViewTabPrev != null)
					imageViewTabPrev.setColorFilter(Color.parseColor("#c0c0c0"), Mode.SRC_ATOP);
				ImageView imageView = (ImageView)tabHost.getCurrentTabView().findViewById(R.id.imageView);
				imageView.setColorFilter(Color.parseColor("#ffffff"), Mode.SRC_ATOP);
				imageViewTabPrev = imageView;
				
				tabIndex = Integer.parseInt(tabId.substring(3));
				if(listTabs.get(tabIndex).getType().compareToIgnoreCase("home") == 0)
				{
					refreshWidgets();
					if(homeTask == null && createViewFinished)
					{
						homeTask = new HomeTask();
						homeTask.execute();
					}
				}
			}
		}); // This method will be invoked when the current tab is changed
		
		// Tab creation
		for(int i = 0; i < listTabs.size(); i++)
		{
			// homeIndex is set before addTab because the tab's content factory, run by
			// setCurrentTab(i) below, reads it.
			final Tab tab = listTabs.get(i);
			if(tab.getType().compareToIgnoreCase("home") == 0)
				homeIndex = i;
			
			if(tab != null)
			{
				// A content factory runs when its tab first becomes current; calling
				// setCurrentTab(i) after each addTab forces this for every tab, so listListViews
				// and listImageViews are complete when the listener loops below run, and each
				// region task starts at once.
				tabHost.addTab(tabHost.newTabSpec("tab" + i).setIndicator(createTab(tab.getName(), tab.getIcon())).setContent(new TabContentFactory(){
					public View createTabContent(String tag) 
					{
						View view;
						
						// Overview
						if(tab.getType().compareToIgnoreCase("overview") == 0)
						{
							// Inflate resort overview to the tab content
							if(getResources().getBoolean(R.bool.full_screen_header_images))
								view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_content_overview2, null);
							else
								view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_content_overview, null);
							
							// Set parameters
							ListView listView = (ListView)view.findViewById(R.id.listView);
													
							// Set logo
							if(tab.getLogoImage() != null)
							{
								ImageView imageView = (ImageView)view.findViewById(R.id.imageViewLogo);
								// With displayWidth 720, width 40, horizontal margin 5 and
								// vertical margin 3, the logo is 288 px wide with a 36 px side
								// margin and a 21 px top or bottom margin (21.6 truncated). Only
								// margins on the aligned edges apply; "center" uses none, and an
								// unrecognised alignment keeps the default gravity.
								int horizontalMargin = (int)((float)displayWidth * tab.getLogoHorizontalMargin() / 100);
								int verticalMargin = (int)((float)displayWidth * tab.getLogoVerticalMargin() / 100);
								int width = (int)((float)displayWidth * tab.getLogoWidth() / 100);
								FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
								if(tab.getLogoAlignment().compareToIgnoreCase("top|left") == 0)
								{
									layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
									layoutParams.topMargin = verticalMargin;
									layoutParams.leftMargin = horizontalMargin;
								}
								else if(tab.getLogoAlignment().compareToIgnoreCase("top|center") == 0)
								{
									layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
									layoutParams.topMargin = verticalMargin;
								}
								else if(tab.getLogoAlignment().compareToIgnoreCase("top|right") == 0)
								{
									layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
									layoutParams.topMargin = verticalMargin;
									layoutParams.rightMargin = horizontalMargin;
								}
								else if(tab.getLogoAlignment().compareToIgnoreCase("center|left") == 0)
								{
									layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
									layoutParams.leftMargin = horizontalMargin;
								}
								else if(tab.getLogoAlignment().compareToIgnoreCase("center") == 0)
									layoutParams.gravity = Gravity.CENTER;
								else if(tab.getLogoAlignment().compareToIgnoreCase("center|right") == 0)
								{
									layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
									layoutParams.rightMargin = horizontalMargin;
								}
								else if(tab.getLogoAlignment().compareToIgnoreCase("bottom|left") == 0)
								{
									layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
									layoutParams.bottomMargin = verticalMargin;
									layoutParams.leftMargin = horizontalMargin;
								}
								else if(tab.getLogoAlignment().compareToIgnoreCase("bottom|center") == 0)
								{
									layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
									layoutParams.bottomMargin = verticalMargin;
								}
								else if(tab.getLogoAlignment().compareToIgnoreCase("bottom|right") == 0)
								{
									layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
									layoutParams.bottomMargin = verticalMargin;
									layoutParams.rightMargin = horizontalMargin;
								}
								imageView.setLayoutParams(layoutParams);
								try
								{
									 // A failed logo lookup is only logged; the full-screen branch
									 // below then reads the ImageView's drawable.
									 imageView.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(tab.getLogoImage().split("\\.")[0], "drawable", getPackageName())));
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
								
								// With full-screen headers the list is pushed down by the logo's
								// scaled height plus its vertical margin: a logo 400 by 100 px
								// drawn 288 px wide has ratio 0.72 and height 72, so the list's
								// top margin grows by 72 + 21 = 93 px.
								if(getResources().getBoolean(R.bool.full_screen_header_images))
								{
									// Get the ratio from original logo width and resized width
									float ratio = (float)width / imageView.getDrawable().getIntrinsicWidth();
									
									// Get the height computed by the above ratio
									int height = (int)(imageView.getDrawable().getIntrinsicHeight() * ratio);
									
									// Add margin
									((FrameLayout.LayoutParams)listView.getLayoutParams()).topMargin = ((FrameLayout.LayoutParams)listView.getLayoutParams()).topMargin + verticalMargin + height;
								}
							}
							
							// listViewId counts overview tabs only, while imageViewId advances for
							// every tab type, so a header ImageView's id equals its tab's index in
							// listTabs, which the header click handler relies on.
							listView.setId(listViewId);
							listView.setAdapter(new MainListItemListAdapter(context, tab.getMainListItems()));
							
							// Set title
							if(tab.getHeaderImage() != null)
							{
								ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
								imageView.setId(imageViewId);
								imageView.setImageDrawable(tab.getHeaderImage());
								listImageViews.add(imageView);
							}
							
							listListViews.add(listView);
							listViewId++;
							imageViewId++;
						}
						// Home
						else if(tab.getType().compareToIgnoreCase("home") == 0)
						{
							// Inflate home layout to the tab content
							widgetTime = System.currentTimeMillis();
							// widgetTime is the reference for the five-minute rule in
							// refreshWidgets. HomeTask starts here only when home is the first
							// tab; otherwise the tab change listener starts it after the cover is
							// gone.
							viewHome = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab_content_home, null);

							view = (LinearLayout)viewHome.findViewById(R.id.linearLayout1);
							
							// Set background
							ImageView imageView = (ImageView)viewHome.findViewById(R.id.imageViewBackground);
							imageView.setImageDrawable(tab.getHeaderImage());
							
							// Get info
							urlHome = tab.getHeaderUrl();
														
							if(homeIndex == 0)
							{
								homeTask = new HomeTask();
								homeTask.execute();
							}
							
							imageViewId++;
						}
						// Summer regions view
						else if(tab.getType().compareToIgnoreCase("summerregionsview") == 0)
						{
							// Inflate regions list to the tab content
							regionsView = LayoutInflater.from(context).inflate(R.layout.regions_list, null);
							
							view = (LinearLayout)regionsView.findViewById(R.id.linearLayout1);
							
							// The summer region list loads as soon as the tab content is created;
							// LoadXmlTask.onPostExecute later switches the layout's loading and
							// message panels.
							loadXmlTask = new LoadXmlTask();
							loadXmlTask.execute();
							
							imageViewId++;
						}
						// Winter regions view
						else if(tab.getType().compareToIgnoreCase("winterregionsview") == 0)
						{
							// Inflate regions list to the tab content
							regionsViewWinter = LayoutInflater.from(context).inflate(R.layout.regions_list, null);
							
							view = (LinearLayout)regionsViewWinter.findViewById(R.id.linearLayout1);
							
							loadXmlTaskWinter = new LoadXmlTaskWinter();
							loadXmlTaskWinter.execute();
							
							imageViewId++;
						}
						else
						{
							// Unknown tab types still advance imageViewId so later header ids keep
							// matching tab indexes; their content view is null.
							imageViewId++;
							view = null;
						}
						
						return view;
					}
				}));
				tabHost.setCurrentTab(i);
			}
		}
		// Shows the first tab once every tab's content has been created.
		tabHost.setCurrentTab(0);
		
		for(int i = 0; i < listListViews.size(); i++)
		{
			listListViews.get(i).setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					// A row opens whatever TypeManager maps its type, url, radius and activeButton
					// to; a null intent opens nothing.
					MainListItem mainListItem = (MainListItem)parent.getItemAtPosition(position);
					intent = TypeManager.getInstance(context).getIntent(mainListItem.getType(), mainListItem.getUrl(), "", mainListItem.getRadius(), mainListItem.getActiveButton(), null); 
					if(intent != null)
					{
						if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount"))
						{
							setIgnoreOnRestartForCount();
							startActivity(intent);
						}
						else
							startActivity(intent);
					}

				}});
		}
		
		for(int i = 0; i < listImageViews.size(); i++)
		{
			final ImageView imageView = listImageViews.get(i);
			imageView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) 
				{
					// The view id is the tab index. ACTION_VIEW on a URL no activity handles
					// throws, and the exception is only logged.
					if(listTabs.get(imageView.getId()).getHeaderUrl() != null)
					{
						if(listTabs.get(imageView.getId()).getHeaderType() == null)
						{
							try
							{
								intent = new Intent(Intent.ACTION_VIEW, Uri.parse(listTabs.get(imageView.getId()).getHeaderUrl()));
								startActivity(intent);
							}
							catch(Exception e) {e.printStackTrace();}
						}
						else
						{
							intent = TypeManager.getInstance(context).getIntent(listTabs.get(imageView.getId()).getHeaderType(), listTabs.get(imageView.getId()).getHeaderUrl(), "", -1, -1, null);
							if(intent != null)
							{
								if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount"))
								{
									setIgnoreOnRestartForCount();
									startActivity(intent);
								}
								else
									startActivity(intent);
							}
						}
					}
				}
			});
		}
		
		// Set video and animation
		if(getResources().getBoolean(R.bool.animation))
		{
			// Animation path: the cover is hidden only when the JSON has been processed and the
			// split animation has ended, here if the animation already finished, otherwise in the
			// left animation's end listener.
			jsonLoaded = true;
			if(animationFinished)
			{
				imageViewCoverPicture.setVisibility(View.GONE);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				imageViewCoverPicture.setImageBitmap(null);
				createViewFinished = true;
			}
		}
		else if(getResources().getBoolean(R.bool.video))
		{
			// The intro video plays from the raw resource start. Completion or error hides the
			// video frame and cover and sets createViewFinished, after which onPause and onResume
			// stop tracking the video.
			videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.start));
			videoView.setOnCompletionListener(new OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp) 
				{
					frameLayoutVideo.setVisibility(View.GONE);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					videoView.setVisibility(View.GONE);
					imageViewCoverPicture.setImageBitmap(null);
					createViewFinished = true;
				}
			});
			videoView.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) 
				{
					frameLayoutVideo.setVisibility(View.GONE);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					videoView.setVisibility(View.GONE);
					imageViewCoverPicture.setImageBitmap(null);
					createViewFinished = true;
					// Returning true marks the error handled, so MediaPlayer does not call
					// onCompletion as well.
					return true;
				}
			});
			videoView.start();
			videoView.setVisibility(View.VISIBLE);
			frameLayoutVideo.setVisibility(View.VISIBLE);			
			imageViewCoverPicture.setVisibility(View.GONE);
		}
		else
		{
			// Without animation or video the cover is hidden at once.
			imageViewCoverPicture.setVisibility(View.GONE);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			imageViewCoverPicture.setImageBitmap(null);
			createViewFinished = true;
		}
	}
		
	private class DownloadImagesTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params) 
		{
			// Downloads each queued header URL in order and stores the bytes in the cache under
			// that URL; a failed download returns null and is skipped without retry. The result
			// value is not read.
			for(int i = 0; i < listUrls.size(); i++)
			{
				// Save images
				byte[] data = HttpManager.getInstance(context).httpGetByteArray(listUrls.get(i));
				if(data != null)
					CacheManager.getInstance(context).saveData(listUrls.get(i), data);
			}
			
			return 0;
		}		
	}
	
	// Some other utility functions
	private void createUUID()
	{
		// Creates the install id only once; an existing non-empty UUID preference is kept.
		if(sharedPreferences.getString("UUID", "").length() == 0)
		{
			editor.putString("UUID", UUID.randomUUID().toString());
			editor.commit();
		}
	}
	
	private View createTab(String name, Drawable icon)
	{
		// Inflates the tab indicator; its R.id.imageView is the icon that onTabChanged tints.
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab, null);
		
		TextView textView = (TextView)view.findViewById(R.id.textView);
		textView.setText(name);
		
		ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
		imageView.setImageDrawable(icon);
		
		return view;
	}

	// Home
	private boolean functionHome()
	{
		try 
		{
			// Parses the home XML from dataInputStream into listWidgets, listButtons, the logo
			// fields and page settings. Section flags record whether the parser is inside widgets,
			// buttons, logo or help; child tags are routed by the current section, and each widget
			// or button is added and its fields reset on its end tag. Returns false on parse or
			// I/O errors.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(dataInputStream, null);
	       
			// Variables
			boolean insideWidgets = false;
			boolean insideButtons = false;
			boolean insideLogo = false;
			boolean insideHelp = false;
			String widgetSize = "";
			String widgetWidgetUrl = "";
			String widgetUrl = "";
			String widgetType = "";
			int widgetActiveButton = -1;
			String buttonIcon = "";
			String buttonTitle = "";
			String buttonUrl = "";
			String buttonType = "";
			int buttonBackgroundColor = -1;
			int buttonActiveButton = -1;
			String helpUrl = "";
			String helpType = "";
						
			// Initialize parser
			int eventType = parser.getEventType();
			
			// Parse XML
			while(eventType != XmlPullParser.END_DOCUMENT)
			{
				if(eventType == XmlPullParser.START_TAG)
				{
					// Section tags are tested before the per-section branches, so a help tag
					// inside a widget or button sets insideHelp, and the url and type tags that
					// follow fill helpUrl and helpType instead.
					if(parser.getName().compareToIgnoreCase("widgets") == 0)
						insideWidgets = true;
					else if(parser.getName().compareToIgnoreCase("buttons") == 0)
						insideButtons = true;
					else if(parser.getName().compareToIgnoreCase("logo") == 0)
						insideLogo = true;
					else if(parser.getName().compareToIgnoreCase("help") == 0)
						insideHelp = true;
					else if(insideWidgets)
					{
						if(parser.getName().compareToIgnoreCase("size") == 0)
							widgetSize = parser.nextText();
						else if(parser.getName().compareToIgnoreCase("widgetUrl") == 0)
							widgetWidgetUrl = parser.nextText();
						else if(parser.getName().compareToIgnoreCase("url") == 0)
						{
							if(!insideHelp)
								widgetUrl = parser.nextText();
							else
								helpUrl = parser.nextText();
						}
						else if(parser.getName().compareToIgnoreCase("type") == 0)
						{
							if(!insideHelp)
								widgetType = parser.nextText();
							else
								helpType = parser.nextText();
						}
						else if(parser.getName().compareToIgnoreCase("activeButton") == 0)
							widgetActiveButton = Integer.parseInt(parser.nextText());
					}
					else if(insideButtons)
					{
						if(parser.getName().compareToIgnoreCase("icon") == 0)
							buttonIcon = parser.nextText();
						else if(parser.getName().compareToIgnoreCase("title") == 0)
							buttonTitle = parser.nextText();
						else if(parser.getName().compareToIgnoreCase("url") == 0)
						{
							if(!insideHelp)
								buttonUrl = parser.nextText();
							else
								helpUrl = parser.nextText();
						}
						else if(parser.getName().compareToIgnoreCase("type") == 0)
						{
							if(!insideHelp)
								buttonType = parser.nextText();
							else
								helpType = parser.nextText();
						}
						else if(parser.getName().compareToIgnoreCase("backgroundColor") == 0)
							buttonBackgroundColor = Color.parseColor(parser.nextText());
						else if(parser.getName().compareToIgnoreCase("activeButton") == 0)
							buttonActiveButton = Integer.parseInt(parser.nextText());
					}
					else if(insideLogo)
					{
						if(parser.getName().compareToIgnoreCase("image") == 0)
							logoImage = parser.nextText();
						else if(parser.getName().compareToIgnoreCase("alignment") == 0)
							logoAlignment = parser.nextText();
						else if(parser.getName().compareToIgnoreCase("width") == 0)
							logoWidth = Integer.parseInt(parser.nextText());
					}
					else
					{
						// Tags outside any section are page settings; the three margins are
						// percentages that createViewHome turns into pixels.
						if(parser.getName().compareToIgnoreCase("widgetsMarginTop") == 0)
							widgetsMarginTop = Integer.parseInt(parser.nextText());
						else if(parser.getName().compareToIgnoreCase("buttonsMarginTop") == 0)
							buttonsMarginTop = Integer.parseInt(parser.nextText());
						else if(parser.getName().compareToIgnoreCase("logoMarginTop") == 0)
							logoMarginTop = Integer.parseInt(parser.nextText());
						else if(parser.getName().compareToIgnoreCase("layout") == 0)
							homeLayout = parser.nextText();
						else if(parser.getName().compareToIgnoreCase("buttonStyle") == 0)
							buttonStyle = parser.nextText();
						else if(parser.getName().compareToIgnoreCase("widgetStyle") == 0)
							widgetStyle = parser.nextText();
					}
				}
				else if(eventType == XmlPullParser.END_TAG)
				{
					if(parser.getName().compareToIgnoreCase("widgets") == 0)
						insideWidgets = false;
					else if(parser.getName().compareToIgnoreCase("buttons") == 0)
						insideButtons = false;
					else if(parser.getName().compareToIgnoreCase("logo") == 0)
						insideLogo = false;
					else if(parser.getName().compareToIgnoreCase("widget") == 0)
					{
						// When a help block gave both values, the widget's url becomes
						// helpType;helpUrl, e.g. type "web" and url "page" give "web;page". All
						// fields are then reset so the next widget starts empty.
						if(helpType.length() != 0 && helpUrl.length() != 0)
							widgetUrl = helpType + ";" + helpUrl;
						listWidgets.add(new WidgetHome(widgetSize, widgetWidgetUrl, widgetUrl, widgetType, widgetActiveButton));
						widgetSize = "";
						widgetWidgetUrl = "";
						widgetUrl = "";
						widgetType = "";
						widgetActiveButton = -1;
						helpUrl = "";
						helpType = "";
					}
					else if(parser.getName().compareToIgnoreCase("button") == 0)
					{
						// Buttons combine help values the same way; backgroundColor and
						// activeButton stay -1 when absent.
						if(helpType.length() != 0 && helpUrl.length() != 0)
							buttonUrl = helpType + ";" + helpUrl;
						listButtons.add(new ButtonHome(buttonIcon, buttonTitle, buttonUrl, buttonType, buttonBackgroundColor, buttonActiveButton, false));
						buttonIcon = "";
						buttonTitle = "";
						buttonUrl = "";
						buttonType = "";
						buttonBackgroundColor = -1;
						buttonActiveButton = -1;
						helpUrl = "";
						helpType = "";
					}
					else if(parser.getName().compareToIgnoreCase("help") == 0)
						insideHelp = false;
				}
				eventType = parser.next();
			}
			
			// Set corner radius
			cornerRadiusPx = (int)(cornerRadiusDp * getResources().getDisplayMetrics().density + 0.5f);
			
			// Set margin
			marginPx = (int)(marginDp * getResources().getDisplayMetrics().density + 0.5f);
			
			// Generate list for widgets
			hashMapWidgets = new HashMap<Integer, Bitmap>();
			
			// The pixel sizes above round to nearest: at density 2.0, 30 dp gives (int)(60 + 0.5)
			// = 60 px of corner radius and 10 dp gives 20 px of margin.
			return true;
		}
		catch(XmlPullParserException e) 
		{
			e.printStackTrace();
			return false;
		} 
		catch(IOException e) 
		{
			e.printStackTrace();
			return false;
		}
	}
	
	private Bitmap getBitmap(View view, int index)
	{
		// Snapshots the widget's WebView into a new ARGB_8888 bitmap of the view's size, stored
		// under the widget index in place of the previous one. With widgetStyle "round" the
		// snapshot goes through getBitmap(Bitmap, int), which recycles it, and the rounded copy
		// takes its map entry. Callers check for a non-zero size first because createBitmap
		// rejects zero dimensions.
		hashMapWidgets.put(index, Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		Canvas canvas = new Canvas(hashMapWidgets.get(index));
		view.draw(canvas);
		if(widgetStyle.compareToIgnoreCase("round") == 0)
			hashMapWidgets.put(index, getBitmap(hashMapWidgets.get(index), cornerRadiusPx));
		return hashMapWidgets.get(index);
	}
	
	public Bitmap getBitmap(Bitmap bitmap, int radius)
	{
		// Masks the bitmap to a rounded rectangle: an opaque rounded rect is drawn on a
		// transparent canvas, then the source is drawn with SRC_IN, which keeps source pixels only
		// where the rect is opaque, so the grey colour never shows. The input bitmap is recycled,
		// so callers must use only the returned copy.
		Bitmap bitmapRoundedCorners = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapRoundedCorners);

		int color = 0xff424242;
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		float roundPx = radius;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);

		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		bitmap.recycle();
		
		return bitmapRoundedCorners;
	}
	
	private void createViewHome()
	{
		// Compute margins
		widgetsMarginTop = (int)((float)viewHome.getHeight() * widgetsMarginTop / 100);
		buttonsMarginTop = (int)((float)viewHome.getHeight() * buttonsMarginTop / 100);
		
		// Assign layouts
		if(homeLayout.compareToIgnoreCase("default") == 0)
		{
			// The default layout puts widgets on the left and buttons on the right; any other
			// value swaps them. The widget column then gets layout weight 1.
			linearLayoutWidgets = (LinearLayout)viewHome.findViewById(R.id.linearLayoutLeft);
			linearLayoutButtons = (LinearLayout)viewHome.findViewById(R.id.linearLayoutRight);
		}
		else
		{
			linearLayoutWidgets = (LinearLayout)viewHome.findViewById(R.id.linearLayoutRight);
			linearLayoutButtons = (LinearLayout)viewHome.findViewById(R.id.linearLayoutLeft);
		}
		
		// Set weight
		((LinearLayout.LayoutParams)linearLayoutWidgets.getLayoutParams()).weight = 1;
				
		// Layout parameters
	    LinearLayout.LayoutParams layoutParamsImageView = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    // Only the first widget image gets widgetsMarginTop on top; later ones get no top margin
	    // and marginPx on the other sides.
	    layoutParamsImageView.bottomMargin = marginPx;
    	layoutParamsImageView.rightMargin = marginPx;
    	layoutParamsImageView.leftMargin = marginPx;
    	layoutParamsImageView.topMargin = 0;
	    LinearLayout.LayoutParams layoutParamsImageViewFirst = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    layoutParamsImageViewFirst.bottomMargin = marginPx;
    	layoutParamsImageViewFirst.rightMargin = marginPx;
    	layoutParamsImageViewFirst.leftMargin = marginPx;
    	layoutParamsImageViewFirst.topMargin = widgetsMarginTop;
	    // Widget width is the largest multiple of 320 dp that fits the screen: at density 2.0, 320
	    // dp is 640 px, and a 1440 px screen fits 1440 / 640 = 2 by integer division, giving 1280
	    // px. A screen narrower than 320 dp gives 0.
	    int width = (int)(320 * getResources().getDisplayMetrics().density + 0.5f);
	    width = width * (getWindowManager().getDefaultDisplay().getWidth() / width);
	    
		// Create widgets
	    linearLayoutWebView = (LinearLayout)viewHome.findViewById(R.id.linearLayoutWebView);
	    int height;
	    for(int i = 0; i < listWidgets.size(); i++)
		{
			final WidgetHome widget = listWidgets.get(i);
			// The index is the widget's position in listWidgets; both layouts receive one child
			// per widget in this loop in the same order, so it also finds the widget's ImageView
			// and WebView. Heights scale with width: at 640 px, small is 192, medium 384 and any
			// other size 768.
			widget.setIndex(i);
			
			// Height
			if(widget.getSize().compareToIgnoreCase("small") == 0)
				height = (int)((float)width / 10 * 3);
			else if(widget.getSize().compareToIgnoreCase("medium") == 0)
				height = (int)((float)width / 5 * 3);
			else
				height = (int)((float)width / 5 * 6);
						
			// Create web view
			LinearLayout.LayoutParams layoutParamsWebView = new LinearLayout.LayoutParams(width, height);
			// The WebView renders the widget page inside linearLayoutWebView, and the ImageView
			// added to the widget column shows bitmap snapshots of it. JavaScript is enabled and
			// zoom disabled.
			WebView webView = (WebView)LayoutInflater.from(context).inflate(R.layout.web_view_widget, null);
			webView.setLayoutParams(layoutParamsWebView);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(false);
			webView.setPictureListener(new PictureListener(){
				@Override
				public void onNewPicture(WebView view, Picture picture) 
				{
					// Each new picture of the page is copied into the widget's ImageView, unless
					// the widget has failed to load or the view has no size yet.
					if(!widget.getError())
					{
						if(view.getWidth() != 0 && view.getHeight() != 0)
							((ImageView)linearLayoutWidgets.getChildAt(widget.getIndex())).setImageBitmap(getBitmap(view, widget.getIndex()));
					}
				}});
			webView.setWebViewClient(new WebViewClient(){
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{
					// Set error to true
					super.onReceivedError(view, errorCode, description, failingUrl);
					// An error sets the shared widgetError flag, which makes refreshWidgets reload
					// every widget on the next home visit, and the widget's own flag, which stops
					// further snapshots for it.
					widgetError = true;
					widget.setError(true);
				}});
			
			// Create frame layout with ImageView child
			ImageView imageView = (ImageView)LayoutInflater.from(getApplicationContext()).inflate(R.layout.frame_layout_widget, null);
			if(linearLayoutWidgets.getChildCount() != 0)
				imageView.setLayoutParams(layoutParamsImageView);			
			else
				imageView.setLayoutParams(layoutParamsImageViewFirst);
			
			// Add onClickListener if necessary
			if(widget.getType().length() != 0)
			{
				// Widgets with an empty type only display and get no click handler.
				imageView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) 
					{
						// Get intent
						intent = TypeManager.getInstance(context).getIntent(widget.getType(), widget.getUrl(), "", -1, widget.getActiveButton(), null);
						if(intent != null)
						{
							if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount"))
								setIgnoreOnRestartForCount();
							startActivity(intent);
						}
					}
				});
			}
			
			// Add view to layout
			linearLayoutWidgets.addView(imageView);
			linearLayoutWebView.addView(webView);
			// Loading starts after both views are attached; snapshots then arrive through the
			// PictureListener.
			webView.loadUrl(widget.getWidgetUrl());
		}

		// Create buttons
	    LinearLayout.LayoutParams layoutParamsFrameLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    layoutParamsFrameLayout.bottomMargin = marginPx;
	    layoutParamsFrameLayout.topMargin = 0;
	    LinearLayout.LayoutParams layoutParamsFrameLayoutFirst = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    layoutParamsFrameLayoutFirst.bottomMargin = marginPx;
	    layoutParamsFrameLayoutFirst.topMargin = buttonsMarginTop;
	    // Cornered buttons sit flush against the outer screen edge: right margin 0 in the default
	    // layout, where buttons are on the right, and left margin 0 in the swapped layout. Round
	    // buttons keep marginPx on both sides, and the first button also gets buttonsMarginTop.
	    if(homeLayout.compareToIgnoreCase("default") == 0)
	    {
	    	if(buttonStyle.compareToIgnoreCase("cornered") == 0)
	    	{
	    		layoutParamsFrameLayout.rightMargin = 0;
	    		layoutParamsFrameLayoutFirst.rightMargin = 0;
	    	}
	    	else
	    	{
	    		layoutParamsFrameLayout.rightMargin = marginPx;
	    		layoutParamsFrameLayoutFirst.rightMargin = marginPx;
	    	}
	    	layoutParamsFrameLayout.leftMargin = marginPx;
	    	layoutParamsFrameLayoutFirst.leftMargin = marginPx;
	    }
	    else
	    {
	    	layoutParamsFrameLayout.rightMargin = marginPx;
	    	layoutParamsFrameLayoutFirst.rightMargin = marginPx;
	    	if(buttonStyle.compareToIgnoreCase("cornered") == 0)
	    	{
	    		layoutParamsFrameLayout.leftMargin = 0;
	    		layoutParamsFrameLayoutFirst.leftMargin = 0;
	    	}
	    	else
	    	{
	    		layoutParamsFrameLayout.leftMargin = marginPx;
	    		layoutParamsFrameLayoutFirst.leftMargin = marginPx;
	    	}
	    }
	    for(int i = 0; i < listButtons.size(); i++)
		{
			final ButtonHome button = listButtons.get(i);
						
			FrameLayout frameLayout;
			// Cornered buttons use a flat colour, other styles a PaintDrawable rounded by
			// marginPx. A button without backgroundColor uses -1, which as a colour int is opaque
			// white.
			if(buttonStyle.compareToIgnoreCase("cornered") == 0)
			{
				frameLayout = (FrameLayout)LayoutInflater.from(context).inflate(R.layout.frame_layout_button_home, null);
				frameLayout.setBackgroundColor(button.getBackgroundColor());
			}
			else
			{
				frameLayout = (FrameLayout)LayoutInflater.from(context).inflate(R.layout.frame_layout_button_home_round, null);
				PaintDrawable paintDrawable = new PaintDrawable(button.getBackgroundColor());
				paintDrawable.setCornerRadius(marginPx);
				frameLayout.setBackgroundDrawable(paintDrawable);
			}
			if(linearLayoutButtons.getChildCount() != 0)
				frameLayout.setLayoutParams(layoutParamsFrameLayout);			
			else
				frameLayout.setLayoutParams(layoutParamsFrameLayoutFirst);   	
			
	    	ImageView imageView = (ImageView)frameLayout.findViewById(R.id.imageViewIcon);
	    	try
	    	{
	    		// A missing icon is logged and leaves the layout's default image in place.
	    		imageView.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(button.getIcon().split("\\.")[0], "drawable", getPackageName())));
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}
	    	
	    	TextView textView = (TextView)frameLayout.findViewById(R.id.textViewTitle);
	    	textView.setText(button.getTitle());
	    	
	    	LinearLayout linearLayout = (LinearLayout)frameLayout.findViewById(R.id.linearLayoutButton);
	    	// The click handler sits on the inner linear layout of the button frame.
	    	linearLayout.setOnClickListener(new OnClickListener(){
	    		@Override
				public void onClick(View v) 
	    		{
	    			// Get intent
					intent = TypeManager.getInstance(context).getIntent(button.getType(), button.getUrl(), "", -1, button.getActiveButton(), null);
					if(intent != null)
					{
						if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount"))
							setIgnoreOnRestartForCount();
						startActivity(intent);
					}
	    		}
	    	});
			
			// Add view to layout
			linearLayoutButtons.addView(frameLayout);
		}
	    
	 // Set logo
	    if(logoImage != null)
    	{
		    // The logo's top margin and width are percentages of the home view's height and width,
		    // e.g. width 1080 and logoWidth 50 give a 540 px logo. An alignment other than left,
		    // center or right keeps the default gravity.
		    logoMarginTop = (int)((float)viewHome.getHeight() * logoMarginTop / 100);
	    	ImageView imageView = (ImageView)viewHome.findViewById(R.id.imageViewLogo);
	    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)((float)viewHome.getWidth() * logoWidth / 100), LayoutParams.WRAP_CONTENT);
	    	layoutParams.bottomMargin = marginPx;
	    	layoutParams.rightMargin = marginPx;
	    	layoutParams.leftMargin = marginPx;
	    	layoutParams.topMargin = logoMarginTop;
	    	if(logoAlignment.compareToIgnoreCase("left") == 0)
	    		layoutParams.gravity = Gravity.LEFT;
	    	else if(logoAlignment.compareToIgnoreCase("center") == 0)
	    		layoutParams.gravity = Gravity.CENTER;
	    	else if(logoAlignment.compareToIgnoreCase("right") == 0)
	    		layoutParams.gravity = Gravity.RIGHT;
	    	imageView.setLayoutParams(layoutParams);
	    	
	    	try
	    	{
	    		imageView.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(logoImage.split("\\.")[0], "drawable", getPackageName())));
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}
    	}
	}
	
	private void refreshWidgets()
	{
		// Reloads every widget only when one failed since the last load or more than 300000 ms
		// have passed since widgetTime. Each widget's error flag is cleared and its listeners
		// installed again; the WebView at child index i belongs to widget i.
		if(listWidgets.size() != 0)
	    {
			if(widgetError || System.currentTimeMillis() - widgetTime > 300000) // 5 minutes = 60 * 1000 * 5 = 300 000
		    {
				widgetError = false;
				
				for(int i = 0; i < listWidgets.size(); i++)
				{
					final WidgetHome widget = listWidgets.get(i);
					widget.setError(false);
					WebView webView = (WebView)linearLayoutWebView.getChildAt(i);
					webView.setPictureListener(new PictureListener(){
						@Override
						public void onNewPicture(WebView view, Picture picture) 
						{
							if(!widget.getError())
							{
								if(view.getWidth() != 0 && view.getHeight() != 0)
									((ImageView)linearLayoutWidgets.getChildAt(widget.getIndex())).setImageBitmap(getBitmap(view, widget.getIndex()));
							}
						}});
					webView.setWebViewClient(new WebViewClient(){
						@Override
						public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
						{
							// Set error to true
							super.onReceivedError(view, errorCode, description, failingUrl);
							widgetError = true;
							widget.setError(true);
						}});
					webView.loadUrl(widget.getWidgetUrl());
				}
				
				// The timer restarts only after a reload, so visits within five minutes of the
				// last load change nothing.
				widgetTime = System.currentTimeMillis();
		    }
	    }
	}
	
	@Override
	public void onBackPressed()
	{
		// backPressed makes HomeTask, LoadJSONTask, the region loaders and the pin tasks return
		// -1, for which their onPostExecute does no UI work.
		super.onBackPressed();
		backPressed = true;
	}
    
    @Override
	protected void onRestart()
	{
		super.onRestart();
		
		// The bound check covers a start where configuration failed, leaving listTabs empty while
		// tabIndex is still 0.
		if(tabIndex < listTabs.size() && listTabs.get(tabIndex).getType().compareToIgnoreCase("home") == 0)
			refreshWidgets();
	}
    
	private class HomeTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params) 
		{
			// Loads the home XML from urlHome, from the network first and from the cached copy
			// otherwise. After a download the stream is saved to the cache, and when saving
			// succeeds parsing reads the cached copy. Results: 2 parse failure, 1 no data at all,
			// -1 back pressed, 0 ready.
			dataInputStream = HttpManager.getInstance(context).httpGetInputStream(urlHome);
			if(dataInputStream != null)
			{
				// Save list to cache
				if(CacheManager.getInstance(getApplicationContext()).saveInputStream(urlHome, dataInputStream))
					dataInputStream = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(urlHome);
				
				// Error generation
				if(!functionHome())
					return 2;
				findViewsByID();
			}
			else
			{
				// Fall back to cached list
				dataInputStream = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(urlHome);
				if(dataInputStream != null)
				{
					// Error generation
					if(!functionHome())
						return 2;
					findViewsByID();
				}
				else
					return 1;
			}
			
			// Wait for view creation
			while(!backPressed && viewHome.getHeight() == 0);
			
			// The loop above spins until viewHome has a non-zero height or back is pressed,
			// because createViewHome converts percentages with the measured height.
			return backPressed ? -1 : 0;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			// Only a ready result builds the home view; otherwise the tab keeps just its
			// background image.
			if(result == 0)
				createViewHome();
		}
	}
	
	// AsyncTasks
	private class LoadJSONTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params) 
		{
			// Get display width
			displayWidth = getWindowManager().getDefaultDisplay().getWidth();
			if(getResources().getBoolean(R.bool.animation))
			{			
				Display display = getWindowManager().getDefaultDisplay();
				FrameLayout.LayoutParams layoutParamsLeft = new FrameLayout.LayoutParams(display.getWidth() / 2, FrameLayout.LayoutParams.MATCH_PARENT);
				layoutParamsLeft.gravity = Gravity.LEFT;
				FrameLayout.LayoutParams layoutParamsRight = new FrameLayout.LayoutParams(display.getWidth() / 2, FrameLayout.LayoutParams.MATCH_PARENT);
				layoutParamsRight.gravity = Gravity.RIGHT;

				imageViewLeft = (ImageView)findViewById(R.id.imageViewLeft);
				imageViewRight = (ImageView)findViewById(R.id.imageViewRight);
				imageViewLeft.setLayoutParams(layoutParamsLeft);
				imageViewRight.setLayoutParams(layoutParamsRight);
				
				animationLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_left);
				animationRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_right);
				
				animationLeft.setFillAfter(true);
				animationRight.setFillAfter(true);
				
				animationLeft.setAnimationListener(new AnimationListener(){
					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						// Only the left animation's end is observed; it frees both half images
						// and, when the configuration is already processed, hides the cover.
						animationFinished = true;
						imageViewLeft.setImageBitmap(null);
						imageViewRight.setImageBitmap(null);
						if(jsonLoaded)
						{
							imageViewCoverPicture.setVisibility(View.GONE);
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
							imageViewCoverPicture.setImageBitmap(null);
							createViewFinished = true;
						}
				    }});
				
				// Starting the animation is posted to handler, which belongs to the main thread.
				handler.post(startAnimation);
			}
			
			// Sleep
			try {Thread.sleep(1500);} catch (InterruptedException e1) {e1.printStackTrace();}
			
			// Generate data if required
			sharedPreferences = getSharedPreferences("sharedPreferences", 0);
			// The preferences and editor are created after the 1.5 s pause above and must exist
			// before createUUID, generateListTabs and the region parsers use them.
			editor = sharedPreferences.edit();
			createUUID();
			
			url = getApplicationContext().getResources().getString(R.string.json_url);
			// The configuration URL comes from the string resource json_url. A downloaded copy is
			// cached under that URL; without network the cached copy is used, and with neither the
			// result is 1.
			data = HttpManager.getInstance(context).httpGet(url);
			if(data != null)
			{
				// Save list to cache
				CacheManager.getInstance(getApplicationContext()).save(url, data);
				
				// Error generation
				if(!generateListTabs())
					return 2;
				findViewsByID();
			}
			else
			{
				// Fall back to cached list
				data = CacheManager.getInstance(getApplicationContext()).retrieve(url);
				if(data != null)
				{
					// Error generation
					if(!generateListTabs())
						return 2;
					findViewsByID();
				}
				else
					return 1;
			}
						
			// A back press during loading returns -1, so onPostExecute builds nothing.
			return backPressed ? -1 : 0;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			if(result == 0)
			{
				// createView runs on the main thread after parsing; header downloads start only
				// afterwards and only if a remote header was missing from the cache.
				createView();
				if(listUrls.size() != 0)
				{
					downloadImagesTask = new DownloadImagesTask();
					downloadImagesTask.execute();
				}
			}
			else if(result == 1)
			{
				// Both error dialogs use request code 0, which dialogResult matches to no branch,
				// so pressing OK finishes the activity.
				dialogCustom = new DialogCustom(context, R.style.dialog, 0, CoverPictureDeprecated.this, null, getResources().getString(R.string.message_internet_connection_required), null, getResources().getString(R.string.ok), null);
				dialogCustom.setCancelable(false);
				dialogCustom.show();
			}
			else if(result == 2)
			{
				dialogCustom = new DialogCustom(context, R.style.dialog, 0, CoverPictureDeprecated.this, null, getResources().getString(R.string.message_unknown_error), null, getResources().getString(R.string.ok), null);
				dialogCustom.setCancelable(false);
				dialogCustom.show();
			}
		}
	}

	// Summer regions
	private boolean generateListRegions()
	{
		// Weather status
		hashMapWeatherStatus.put("19", R.drawable.w03);
		hashMapWeatherStatus.put("102", R.drawable.w11);
		hashMapWeatherStatus.put("131", R.drawable.w02);
		hashMapWeatherStatus.put("151", R.drawable.w15);
		hashMapWeatherStatus.put("227", R.drawable.w10);
		hashMapWeatherStatus.put("235", R.drawable.w13);
		hashMapWeatherStatus.put("237", R.drawable.w12);
		hashMapWeatherStatus.put("238", R.drawable.w14);
		hashMapWeatherStatus.put("239", R.drawable.w01);
		hashMapWeatherStatus.put("255", R.drawable.w04);
		hashMapWeatherStatus.put("280", R.drawable.w01);
		hashMapWeatherStatus.put("281", R.drawable.w05);
		hashMapWeatherStatus.put("282", R.drawable.w10);
		hashMapWeatherStatus.put("283", R.drawable.w08);
		hashMapWeatherStatus.put("284", R.drawable.w15);
		hashMapWeatherStatus.put("311", R.drawable.w03);
		hashMapWeatherStatus.put("406", R.drawable.w06);
		
		// Get user location (GPS, Network)
		Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		// The newer of the GPS and network last known fixes becomes userLocation. With neither,
		// userLocation keeps any earlier value and may be null, which the distance code catches.
		if(gpsLocation != null) 
		{
			if(networkLocation != null)
			{
				if(gpsLocation.getTime() > networkLocation.getTime())
					userLocation = gpsLocation;
				else
					userLocation = networkLocation;
			}
			else
				userLocation = gpsLocation;
		}
		else if(networkLocation != null)
			userLocation = networkLocation;
		
		try 
		{
			// Parses the summer region XML from dataRegions: child tags fill local strings, each
			// region end tag turns them into one entry, and the strings are reset for the next
			// region. Afterwards the lists are sorted, the adapters and menu items built and
			// stored favorites loaded. Returns false only on XML or I/O errors.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(dataRegions, null);
	       
			// Variables
			String regionId = "";
			String name = "";
			String weatherStatus = "";
			String temperature = "";
			String keywords = "";
			String latitude = "";
			String longitude = "";
			String subTitle = "";
			String categories = "";
						
			// Initialize parser
			int eventType = parser.getEventType();
			
			// Parse XML
			while(eventType != XmlPullParser.END_DOCUMENT)
			{
				if(eventType == XmlPullParser.START_TAG)
				{
					if(parser.getName().compareToIgnoreCase("regionId") == 0)
						regionId = parser.nextText();
					else if(parser.getName().compareToIgnoreCase("name") == 0)
						name = parser.nextText();
					else if(parser.getName().compareToIgnoreCase("weatherStatus") == 0)
						weatherStatus = parser.nextText();
					else if(parser.getName().compareToIgnoreCase("temperature") == 0)
						temperature = parser.nextText();
					else if(parser.getName().compareToIgnoreCase("keywords") == 0)
						keywords = parser.nextText();
					else if(parser.getName().compareToIgnoreCase("latitude") == 0)
						latitude = parser.nextText();
					else if(parser.getName().compareToIgnoreCase("longitude") == 0)
						longitude = parser.nextText();
					else if(parser.getName().compareToIgnoreCase("subTitle") == 0)
						subTitle = parser.nextText();
					else if(parser.getName().compareToIgnoreCase("categories") == 0)
						categories = parser.nextText();
				}
				else if(eventType == XmlPullParser.END_TAG)
				{
					if(parser.getName().compareToIgnoreCase("region") == 0)
					{
						// Defaults: coordinates -1, which DrawPinsTask treats as no position,
						// distance 40075 and an empty distance text. If latitude parses but
						// longitude does not, the parsed latitude is kept. Without userLocation
						// the NullPointerException is caught and the distance defaults stay.
						double latitudeDouble = -1;
						double longitudeDouble = -1;
						float distance = 40075;
						String distanceString = "";
						
						// Get distance
						try
						{
							latitudeDouble = Double.parseDouble(latitude);
							longitudeDouble = Double.parseDouble(longitude);

							// distanceBetween writes metres into result[0]; dividing by 1000 and
							// formatting with "0.0" turns 12345 m into "12.3 km".
							float[] result = new float[3];
							
							try
							{
								Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), latitudeDouble, longitudeDouble, result);
								distance = result[0] / 1000;
								distanceString = decimalFormat.format(distance) + " km";
							}
							catch(NullPointerException e)
							{
								e.printStackTrace();
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						
						// Weather status image ID
						int weatherStatusImageId = -1;
						try
						{
							// An unknown or missing status code gives null from the map; unboxing
							// it throws, which is caught, so the id stays -1.
							weatherStatusImageId = hashMapWeatherStatus.get(weatherStatus);
						}
						catch(Exception e) {}
						
						// Subtitle
						if(subTitle.length() != 0)
							subTitle = subTitle + ", ";
						
						SummerRegionsListItem summerRegionsListItem = null;
						hashMapResorts.put(regionId, summerRegionsListItem);
						listRegionsAz.add(summerRegionsListItem);
						listRegionsDistance.add(summerRegionsListItem);
												
						// Clear data
						regionId = "";
						name = "";
						weatherStatus = "";
						temperature = "";
						keywords = "";
						latitude = "";
						longitude = "";
						subTitle = "";
						categories = "";
					}
				}
				eventType = parser.next();
			}
			
			// Sort
			Collections.sort(listRegionsAz, SummerRegionsListComparatorAz.getInstance());
			// Each region list is sorted once here; later filtering happens inside the adapters.
			Collections.sort(listRegionsDistance, SummerRegionsListComparatorDistance.getInstance());
			adapterAz = new SummerRegionsListAdapter(context, listRegionsAz);
			adapterDistance = new SummerRegionsListAdapter(context, listRegionsDistance);
			// View menu: alphabetic and distance swap the list adapter, map shows pins. Filter
			// menu: favorites first, then category filters whose category string is put in front
			// of the search text; "all" uses an empty category.
			listFilterItemsView.add(new SummerRegionsListFilterItem(getResources().getDrawable(R.drawable.icon_az), getResources().getString(R.string.alphabetic), adapterAz, "adapter", null));
			listFilterItemsView.add(new SummerRegionsListFilterItem(getResources().getDrawable(R.drawable.icon_crosshair), getResources().getString(R.string.distance), adapterDistance, "adapter", null));
			listFilterItemsView.add(new SummerRegionsListFilterItem(getResources().getDrawable(R.drawable.icon_map), getResources().getString(R.string.map), null, "map", null));
			adapterFilterView = new SummerRegionsListFilterAdapter(context, listFilterItemsView);
			listFilterItemsFilter.add(new SummerRegionsListFilterItem(getResources().getDrawable(R.drawable.icon_heart), getResources().getString(R.string.favorites), null, "favorites", null));
			listFilterItemsFilter.add(new SummerRegionsListFilterItem(getResources().getDrawable(R.drawable.icon_expand), getResources().getString(R.string.all), null, "filter", ""));
			listFilterItemsFilter.add(new SummerRegionsListFilterItem(getResources().getDrawable(R.drawable.icon_mountain), getResources().getString(R.string.mountain), null, "filter", "berg"));
			listFilterItemsFilter.add(new SummerRegionsListFilterItem(getResources().getDrawable(R.drawable.icon_swimming), getResources().getString(R.string.lake), null, "filter", "wasser"));
			listFilterItemsFilter.add(new SummerRegionsListFilterItem(getResources().getDrawable(R.drawable.icon_wine), getResources().getString(R.string.wine), null, "filter", "wein"));
			listFilterItemsFilter.add(new SummerRegionsListFilterItem(getResources().getDrawable(R.drawable.icon_climbing), getResources().getString(R.string.climbing), null, "filter", "klettern"));
			adapterFilterFilter = new SummerRegionsListFilterAdapter(context, listFilterItemsFilter);
			
			// Load favorites
			String favoritesString = sharedPreferences.getString("favorites", "");
			// Favorites are stored as region ids each preceded by ";", e.g. ";12;34". Entries that
			// match no parsed region id are skipped.
			if(favoritesString.length() != 0)
			{
				String[] favorites = favoritesString.split(";");
				for(int i = 0; i < favorites.length; i++)
				{
					if(hashMapResorts.containsKey(favorites[i]))
					{
						listFavoritesDistance.add(hashMapResorts.get(favorites[i]));
						listFavoritesAz.add(hashMapResorts.get(favorites[i]));
					}
				}
			}
			// Favorite lists get the same sort orders as the full lists.
			Collections.sort(listFavoritesDistance, SummerRegionsListComparatorDistance.getInstance());
			adapterFavoritesDistance = new SummerRegionsListAdapter(context, listFavoritesDistance);
			Collections.sort(listFavoritesAz, SummerRegionsListComparatorAz.getInstance());
			adapterFavoritesAz = new SummerRegionsListAdapter(context, listFavoritesAz);
			
			return true;
		}
		catch(XmlPullParserException e) 
		{
			e.printStackTrace();
			return false;
		} 
		catch(IOException e) 
		{
			e.printStackTrace();
			return false;
		}		
	}
	
	private void createViewRegions()
	{
		// Set up map view
		mapView = (MapView)regionsView.findViewById(R.id.mapView);
		// Builds the interactive part of the summer tab once LoadXmlTask has parsed the data. The
		// map is set to satellite mode and its overlay list kept so DrawPinsTask can add and
		// remove pin groups.
		mapView.setSatellite(true);
		mapController = mapView.getController();
		overlays = mapView.getOverlays();
		
		// Create views
		frameLayoutLoadingMap = (FrameLayout)regionsView.findViewById(R.id.frameLayoutLoadingMap);
		linearLayoutList = (LinearLayout)regionsView.findViewById(R.id.linearLayoutList);
		textViewFavorites = (TextView)regionsView.findViewById(R.id.textViewFavorites);
		ImageButton imageButtonMinus = null;
		ImageButton imageButtonPlus = null;
		EditText editText = (EditText)regionsView.findViewById(R.id.editText);
		final ListView listViewView = null;
		final ListView listViewFilter = (ListView)regionsView.findViewById(R.id.listViewFilter);
		listView = (ListView)regionsView.findViewById(R.id.listView);
		
		// Parameters
		listViewView.setAdapter(adapterFilterView);
		final ImageButton imageButtonView = null;
		imageButtonView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// The view and filter drop-downs exclude each other: opening one hides the other,
				// and pressing its button again hides it.
				if(listViewView.getVisibility() == View.VISIBLE)
					listViewView.setVisibility(View.GONE);
				else
				{
					if(listViewFilter.getVisibility() == View.VISIBLE)
						listViewFilter.setVisibility(View.GONE);
					listViewView.setVisibility(View.VISIBLE);
				}
			}});
		listViewView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View view, int position, long id) 
			{
				SummerRegionsListFilterItem summerRegionsListViewItem = (SummerRegionsListFilterItem)parent.getItemAtPosition(position);
				// Choosing a list records activeButton (1 distance, 0 alphabetic) and shows the
				// matching favorites adapter in favorites mode, the chosen adapter otherwise; the
				// search box is enabled again.
				if(summerRegionsListViewItem.getType().compareToIgnoreCase("adapter") == 0)
				{
					if(summerRegionsListViewItem.getAdapter().equals(adapterDistance))
						activeButton = 1;
					else
						activeButton = 0;
					
					if(favorites)
					{
						if(activeButton == 1)
							listView.setAdapter(adapterFavoritesDistance);
						else
							listView.setAdapter(adapterFavoritesAz);
					}
					else
						listView.setAdapter(summerRegionsListViewItem.getAdapter());
					linearLayoutList.setVisibility(View.VISIBLE);
					editText.setEnabled(true);
				}
				else if(summerRegionsListViewItem.getType().compareToIgnoreCase("map") == 0)
				{
					activeButton = 2;
					
					// The map is redrawn only when search text or category changed since the last
					// draw, before the first draw, or in favorites mode; otherwise the existing
					// pins stay. The comparisons ignore case.
					if(currentFilterText.compareToIgnoreCase(previousFilterText) != 0 || currentCategoryText.compareToIgnoreCase(previousCategoryText) != 0 || mapClickedForFirstTime || favorites)
					{
						previousFilterText = currentFilterText;
						previousCategoryText = currentCategoryText;
						if(!drawPinsTaskIsRunning)
						{
							drawPinsTask = new DrawPinsTask();
							drawPinsTask.execute();
						}
						else
						{
							// The running task checks this flag per item and stops, and the new
							// task starts only after it has returned.
							cancelDrawPinsTask = true;
							try {drawPinsTask.get();} catch(Exception e) {e.printStackTrace();}
							// While get() blocks the main thread the old task returns -1; its
							// onPostExecute, run later, sees it is no longer drawPinsTask and does
							// nothing.
							cancelDrawPinsTask = false;
							drawPinsTask = new DrawPinsTask();
							drawPinsTask.execute();
						}
					}
					
					// In map mode the list is hidden and the search box disabled, so the search
					// text cannot change while pins are shown.
					linearLayoutList.setVisibility(View.GONE);
					editText.setEnabled(false);
				}
				imageButtonView.setImageDrawable(summerRegionsListViewItem.getIcon());
				listViewView.setVisibility(View.GONE);
			}});
		listViewFilter.setAdapter(adapterFilterFilter);
		final ImageButton imageButtonFilter = null;
		imageButtonFilter.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				if(listViewFilter.getVisibility() == View.VISIBLE)
					listViewFilter.setVisibility(View.GONE);
				else
				{
					if(listViewView.getVisibility() == View.VISIBLE)
						listViewView.setVisibility(View.GONE);
					listViewFilter.setVisibility(View.VISIBLE);
				}
			}});
		listViewFilter.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View view, int position, long id) 
			{
				SummerRegionsListFilterItem summerRegionsListFilterItem = (SummerRegionsListFilterItem)parent.getItemAtPosition(position);
				// A category pick leaves favorites mode and restores the full adapter for the
				// current sort. The category gets a "|" separator, e.g. category "berg" and search
				// "alp" give filter "berg|alp", while "all" gives "alp"; favorites adapters are
				// filtered by search text only.
				if(summerRegionsListFilterItem.getType().compareToIgnoreCase("filter") == 0)
				{
					textViewFavorites.setVisibility(View.GONE);
					
					if(favorites)
					{
						if(activeButton == 0)
							listView.setAdapter(adapterAz);
						else if(activeButton == 1)
							listView.setAdapter(adapterDistance);
						favorites = false;
					}
					
					currentCategoryText = summerRegionsListFilterItem.getCategory();
					if(summerRegionsListFilterItem.getCategory().length() != 0)
						currentCategoryText += "|";
										
					adapterAz.getFilter().filter(currentCategoryText + currentFilterText);
					adapterDistance.getFilter().filter(currentCategoryText + currentFilterText);
					adapterFavoritesDistance.getFilter().filter(currentFilterText);
					adapterFavoritesAz.getFilter().filter(currentFilterText);
					
					// Pins are redrawn only while the map is showing and something changed.
					if(linearLayoutList.getVisibility() == View.GONE && (currentFilterText.compareToIgnoreCase(previousFilterText) != 0 || currentCategoryText.compareToIgnoreCase(previousCategoryText) != 0 || mapClickedForFirstTime))
					{
						previousFilterText = currentFilterText;
						previousCategoryText = currentCategoryText;
						if(!drawPinsTaskIsRunning)
						{
							drawPinsTask = new DrawPinsTask();
							drawPinsTask.execute();
						}
						else
						{
							cancelDrawPinsTask = true;
							try {drawPinsTask.get();} catch(Exception e) {e.printStackTrace();}
							cancelDrawPinsTask = false;
							drawPinsTask = new DrawPinsTask();
							drawPinsTask.execute();
						}
					}
				}
				else if(summerRegionsListFilterItem.getType().compareToIgnoreCase("favorites") == 0)
				{
					// Favorites mode shows the empty hint when there are none. In list mode it
					// swaps in a favorites adapter; in map mode it redraws from the favorites and
					// sets previousCategoryText to "favorites", a value no category pick produces,
					// so the next pick always counts as a change.
					if(listFavoritesDistance.size() == 0)
						textViewFavorites.setVisibility(View.VISIBLE);
					favorites = true;
					if(linearLayoutList.getVisibility() == View.VISIBLE)
					{
						if(activeButton == 0)
							listView.setAdapter(adapterFavoritesAz);
						else
							listView.setAdapter(adapterFavoritesDistance);
					}
					else
					{
						previousCategoryText = "favorites";
						if(!drawPinsTaskIsRunning)
						{
							drawPinsTask = new DrawPinsTask();
							drawPinsTask.execute();
						}
						else
						{
							cancelDrawPinsTask = true;
							try {drawPinsTask.get();} catch(Exception e) {e.printStackTrace();}
							cancelDrawPinsTask = false;
							drawPinsTask = new DrawPinsTask();
							drawPinsTask.execute();
						}
					}
				}
				imageButtonFilter.setImageDrawable(summerRegionsListFilterItem.getIcon());
				listViewFilter.setVisibility(View.GONE);
			}});
						
		imageButtonMinus.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				if(mapView.getZoomLevel() > 1)
					mapController.setZoom(mapView.getZoomLevel() - 1);
			}});
		
		imageButtonPlus.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				if(mapView.getZoomLevel() < mapView.getMaxZoomLevel())
					mapController.setZoom(mapView.getZoomLevel() + 1);
			}});
		
		// Stored favorites make the tab open in favorites mode with the heart icon; otherwise it
		// opens sorted by distance.
		if(listFavoritesDistance.size() == 0)
			listView.setAdapter(adapterDistance);
		else
		{
			listView.setAdapter(adapterFavoritesDistance);
			imageButtonFilter.setImageDrawable(getResources().getDrawable(R.drawable.icon_heart));
			favorites = true;
		}
		
		listView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View view, int position, long id) 
			{
				// A tap opens the region's detail URL through TypeManager with type
				// summerRegionsDetail, calling setIgnoreOnRestartForCount first.
				String url = ((SummerRegionsListItem)parent.getItemAtPosition(position)).getUrl();
				intent = TypeManager.getInstance(context).getIntent("summerRegionsDetail", url, "", -1, -1, null);
				setIgnoreOnRestartForCount();
				startActivity(intent);
			}});
		listView.setOnItemLongClickListener(new OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// A long press stores the region id for dialogResult and asks to remove it (code
				// 1001) when a favorites adapter is showing, or to add it (code 1000) otherwise.
				regionId = ((SummerRegionsListItem)parent.getItemAtPosition(position)).getId();
				if(listView.getAdapter().equals(adapterFavoritesDistance) || listView.getAdapter().equals(adapterFavoritesAz))
				{
					dialogCustom = new DialogCustom(context, R.style.dialog, 1001, CoverPictureDeprecated.this, null, getResources().getString(R.string.remove_from_favorites), null, getResources().getString(R.string.ok), getResources().getString(R.string.cancel));
					dialogCustom.setCancelable(false);
					dialogCustom.show();
				}
				else
				{
					dialogCustom = new DialogCustom(context, R.style.dialog, 1000, CoverPictureDeprecated.this, null, getResources().getString(R.string.add_to_favorites), null, getResources().getString(R.string.ok), getResources().getString(R.string.cancel));
					dialogCustom.setCancelable(false);
					dialogCustom.show();
				}
				
				return true;
			}});
				
		// TextWatcher
		textWatcher = new TextWatcher()
	    {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// Each keystroke refilters the full lists by category plus text and the favorites
				// lists by text alone.
				currentFilterText = s.toString();
				adapterAz.getFilter().filter(currentCategoryText + currentFilterText);
				adapterDistance.getFilter().filter(currentCategoryText + currentFilterText);
				adapterFavoritesDistance.getFilter().filter(currentFilterText);
				adapterFavoritesAz.getFilter().filter(currentFilterText);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after){}
			@Override
			public void afterTextChanged(Editable s){}
	    };
	    editText.addTextChangedListener(textWatcher);
		
		// Visibility
		((FrameLayout)regionsView.findViewById(R.id.frameLayoutLoading)).setVisibility(View.GONE);
	}
	
	// Winter regions
	private boolean generateListRegionsWinter()
	{
		// Weather status
		hashMapWeatherStatus.put("19", R.drawable.w03);
		hashMapWeatherStatus.put("102", R.drawable.w11);
		hashMapWeatherStatus.put("131", R.drawable.w02);
		hashMapWeatherStatus.put("151", R.drawable.w15);
		hashMapWeatherStatus.put("227", R.drawable.w10);
		hashMapWeatherStatus.put("235", R.drawable.w13);
		hashMapWeatherStatus.put("237", R.drawable.w12);
		hashMapWeatherStatus.put("238", R.drawable.w14);
		hashMapWeatherStatus.put("239", R.drawable.w01);
		hashMapWeatherStatus.put("255", R.drawable.w04);
		hashMapWeatherStatus.put("280", R.drawable.w01);
		hashMapWeatherStatus.put("281", R.drawable.w05);
		hashMapWeatherStatus.put("282", R.drawable.w10);
		hashMapWeatherStatus.put("283", R.drawable.w08);
		hashMapWeatherStatus.put("284", R.drawable.w15);
		hashMapWeatherStatus.put("311", R.drawable.w03);
		hashMapWeatherStatus.put("406", R.drawable.w06);
		
		// Get user location (GPS, Network)
		Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		if(gpsLocation != null) 
		{
			if(networkLocation != null)
			{
				if(gpsLocation.getTime() > networkLocation.getTime())
					userLocation = gpsLocation;
				else
					userLocation = networkLocation;
			}
			else
				userLocation = gpsLocation;
		}
		else if(networkLocation != null)
			userLocation = networkLocation;
		
		try 
		{
			// Same scheme as the summer parser with extra lift and snow fields; each region
			// becomes one item stored in the id map and in four lists sorted by name, distance,
			// lifts and snow.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(dataRegionsWinter, null);
	       
			// Variables
			String regionId = "";
			String name = "";
			String weatherStatus = "";
			String temperature = "";
			String liftsTotal = "";
			String liftsOpen = "";
			String snowheight = "";
			String keywords = "";
			String latitude = "";
			String longitude = "";
			String subTitle = "";
						
			// Initialize parser
			int eventType = parser.getEventType();
			
			// Parse XML
			while(eventType != XmlPullParser.END_DOCUMENT)
			{
				if(eventType == XmlPullParser.START_TAG)
				{
					if(parser.getName().compareToIgnoreCase("regionId") == 0)
						regionId = parser.nextText();
					else if(parser.getName().compareToIgnoreCase("name") == 0)
						name = parser.nextText();
					else if(parser.getName().compareToIgnoreCase("weatherStatus") == 0)
						weatherStatus = parser.nextText();
					else if(parser.getName().compareToIgnoreCase("temperature") == 0)
						temperature = parser.nextText();
					else if(parser.getName().compareToIgnoreCase("liftsTotal") == 0)
						liftsTotal = parser.nextText();
					else if(parser.getName().compareToIgnoreCase("liftsOpen") == 0)
						liftsOpen = parser.nextText();
					else if(parser.getName().compareToIgnoreCase("snowheight") == 0)
						snowheight = parser.nextText();
					else if(parser.getName().compareToIgnoreCase("keywords") == 0)
						keywords = parser.nextText();
					else if(parser.getName().compareToIgnoreCase("latitude") == 0)
						latitude = parser.nextText();
					else if(parser.getName().compareToIgnoreCase("longitude") == 0)
						longitude = parser.nextText();
					else if(parser.getName().compareToIgnoreCase("subTitle") == 0)
						subTitle = parser.nextText();
				}
				else if(eventType == XmlPullParser.END_TAG)
				{
					if(parser.getName().compareToIgnoreCase("region") == 0)
					{
						double latitudeDouble = -1;
						double longitudeDouble = -1;
						float distance = 40075;
						String distanceString = "";
						
						// Get distance
						try
						{
							latitudeDouble = Double.parseDouble(latitude);
							longitudeDouble = Double.parseDouble(longitude);

							float[] result = new float[3];
							
							try
							{
								Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), latitudeDouble, longitudeDouble, result);
								distance = result[0] / 1000;
								distanceString = decimalFormat.format(distance) + " km";
							}
							catch(NullPointerException e)
							{
								e.printStackTrace();
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
							// Here any parse failure resets both coordinates to -1, so a
							// half-parsed pair is never kept.
							latitudeDouble = -1;
							longitudeDouble = -1;
						}
						
						// Weather status image ID
						int weatherStatusImageId = -1;
						try
						{
							weatherStatusImageId = hashMapWeatherStatus.get(weatherStatus);
						}
						catch(Exception e) {}
						
						// Lifts open
						int liftsOpenInt;
						try
						{
							// Lift value: open lifts plus 1000 when liftsOpen parses, else
							// liftsTotal, else 0; e.g. liftsOpen "5" gives 1005, while an empty
							// liftsOpen with liftsTotal "12" gives 12.
							liftsOpenInt = Integer.parseInt(liftsOpen) + 1000;
						}
						catch(Exception e)
						{
							try
							{
								liftsOpenInt = Integer.parseInt(liftsTotal);
							}
							catch(Exception e1)
							{
								liftsOpenInt = 0;
							}
						}
						
						// Snow height
						int snowheightInt;
						try
						{
							// A missing or non-numeric snow height becomes 0.
							snowheightInt = Integer.parseInt(snowheight);
						}
						catch(Exception e)
						{
							snowheightInt = 0;
						}
						
						// The subtitle always gets ", " before the distance text, even when either
						// part is empty; the detail URL is the configured winter detail URL with
						// the region id appended, e.g. a base ending in "id=" and region "42" give
						// one ending in "id=42".
						WinterRegionsListItemDeprecated winterRegionsListItem = new WinterRegionsListItemDeprecated(regionId, name, weatherStatusImageId, temperature, liftsOpenInt, snowheightInt, keywords, latitudeDouble, longitudeDouble, distance, subTitle + ", " + distanceString, winterRegionsDetailUrl + regionId);
						hashMapResortsWinter.put(regionId, winterRegionsListItem);
						listRegionsAzWinter.add(winterRegionsListItem);
						listRegionsDistanceWinter.add(winterRegionsListItem);
						listRegionsLiftsWinter.add(winterRegionsListItem);
						listRegionsSnowWinter.add(winterRegionsListItem);
												
						// Clear data
						regionId = "";
						name = "";
						weatherStatus = "";
						temperature = "";
						liftsTotal = "";
						liftsOpen = "";
						snowheight = "";
						keywords = "";
						latitude = "";
						longitude = "";
						subTitle = "";
					}
				}
				eventType = parser.next();
			}
			
			// Sort
			Collections.sort(listRegionsAzWinter, WinterRegionsListComparatorAzDeprecated.getInstance());
			Collections.sort(listRegionsDistanceWinter, WinterRegionsListComparatorDistanceDeprecated.getInstance());
			Collections.sort(listRegionsLiftsWinter, WinterRegionsListComparatorLiftsDeprecated.getInstance());
			Collections.sort(listRegionsSnowWinter, WinterRegionsListComparatorSnowDeprecated.getInstance());
			adapterAzWinter = new WinterRegionsListAdapterDeprecated(context, listRegionsAzWinter);
			adapterDistanceWinter = new WinterRegionsListAdapterDeprecated(context, listRegionsDistanceWinter);
			adapterLiftsWinter = new WinterRegionsListAdapterDeprecated(context, listRegionsLiftsWinter);
			adapterSnowWinter = new WinterRegionsListAdapterDeprecated(context, listRegionsSnowWinter);
			// The winter view menu offers alphabetic, distance, lifts and map; the filter menu
			// offers favorites and all.
			listFilterItemsViewWinter.add(new WinterRegionsListFilterItem(getResources().getDrawable(R.drawable.icon_az), getResources().getString(R.string.alphabetic), adapterAzWinter, "adapter", null));
			listFilterItemsViewWinter.add(new WinterRegionsListFilterItem(getResources().getDrawable(R.drawable.icon_crosshair), getResources().getString(R.string.distance), adapterDistanceWinter, "adapter", null));
			listFilterItemsViewWinter.add(new WinterRegionsListFilterItem(getResources().getDrawable(R.drawable.icon_chairlift), getResources().getString(R.string.lifts), adapterLiftsWinter, "adapter", null));
			listFilterItemsViewWinter.add(new WinterRegionsListFilterItem(getResources().getDrawable(R.drawable.icon_map), getResources().getString(R.string.map), null, "map", null));
			adapterFilterViewWinter = new WinterRegionsListFilterAdapter(context, listFilterItemsViewWinter);
			listFilterItemsFilterWinter.add(new WinterRegionsListFilterItem(getResources().getDrawable(R.drawable.icon_heart), getResources().getString(R.string.favorites), null, "favorites", null));
			listFilterItemsFilterWinter.add(new WinterRegionsListFilterItem(getResources().getDrawable(R.drawable.icon_expand), getResources().getString(R.string.all), null, "filter", ""));
			adapterFilterFilterWinter = new WinterRegionsListFilterAdapter(context, listFilterItemsFilterWinter);
			
			// Load favorites
			String favoritesString = sharedPreferences.getString("favoritesWinter", "");
			// Winter favorites use their own preference key, favoritesWinter, in the same ";id"
			// format, and fill four favorite lists.
			if(favoritesString.length() != 0)
			{
				String[] favorites = favoritesString.split(";");
				for(int i = 0; i < favorites.length; i++)
				{
					if(hashMapResortsWinter.containsKey(favorites[i]))
					{
						listFavoritesDistanceWinter.add(hashMapResortsWinter.get(favorites[i]));
						listFavoritesAzWinter.add(hashMapResortsWinter.get(favorites[i]));
						listFavoritesLiftsWinter.add(hashMapResortsWinter.get(favorites[i]));
						listFavoritesSnowWinter.add(hashMapResortsWinter.get(favorites[i]));
					}
				}
			}
			Collections.sort(listFavoritesDistanceWinter, WinterRegionsListComparatorDistanceDeprecated.getInstance());
			adapterFavoritesDistanceWinter = new WinterRegionsListAdapterDeprecated(context, listFavoritesDistanceWinter);
			Collections.sort(listFavoritesAzWinter, WinterRegionsListComparatorAzDeprecated.getInstance());
			adapterFavoritesAzWinter = new WinterRegionsListAdapterDeprecated(context, listFavoritesAzWinter);
			Collections.sort(listFavoritesLiftsWinter, WinterRegionsListComparatorLiftsDeprecated.getInstance());
			adapterFavoritesLiftsWinter = new WinterRegionsListAdapterDeprecated(context, listFavoritesLiftsWinter);
			Collections.sort(listFavoritesSnowWinter, WinterRegionsListComparatorSnowDeprecated.getInstance());
			adapterFavoritesSnowWinter = new WinterRegionsListAdapterDeprecated(context, listFavoritesSnowWinter);
			
			return true;
		}
		catch(XmlPullParserException e) 
		{
			e.printStackTrace();
			return false;
		} 
		catch(IOException e) 
		{
			e.printStackTrace();
			return false;
		}		
	}
	
	private void createViewRegionsWinter()
	{
		// Set up map view
		mapViewWinter = (MapView)regionsViewWinter.findViewById(R.id.mapView);
		// Winter counterpart of createViewRegions, using the Winter fields throughout.
		mapViewWinter.setSatellite(true);
		mapControllerWinter = mapViewWinter.getController();
		overlaysWinter = mapViewWinter.getOverlays();
		
		// Create views
		frameLayoutLoadingMapWinter = (FrameLayout)regionsViewWinter.findViewById(R.id.frameLayoutLoadingMap);
		linearLayoutListWinter = (LinearLayout)regionsViewWinter.findViewById(R.id.linearLayoutList);
		textViewFavoritesWinter = (TextView)regionsViewWinter.findViewById(R.id.textViewFavorites);
		ImageButton imageButtonMinus = null;
		ImageButton imageButtonPlus = null;
		EditText editText = (EditText)regionsViewWinter.findViewById(R.id.editText);
		final ListView listViewView = null;
		final ListView listViewFilter = (ListView)regionsViewWinter.findViewById(R.id.listViewFilter);
		listViewWinter = (ListView)regionsViewWinter.findViewById(R.id.listView);
		
		// Parameters
		listViewView.setAdapter(adapterFilterViewWinter);
		final ImageButton imageButtonView = null;
		imageButtonView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				if(listViewView.getVisibility() == View.VISIBLE)
					listViewView.setVisibility(View.GONE);
				else
				{
					if(listViewFilter.getVisibility() == View.VISIBLE)
						listViewFilter.setVisibility(View.GONE);
					listViewView.setVisibility(View.VISIBLE);
				}
			}});
		listViewView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View view, int position, long id) 
			{
				WinterRegionsListFilterItem winterRegionsListViewItem = (WinterRegionsListFilterItem)parent.getItemAtPosition(position);
				if(winterRegionsListViewItem.getType().compareToIgnoreCase("adapter") == 0)
				{
					// The chosen adapter is matched by reference to set activeButtonWinter.
					if(winterRegionsListViewItem.getAdapter().equals(adapterDistanceWinter))
						activeButtonWinter = 1;
					else if(winterRegionsListViewItem.getAdapter().equals(adapterLiftsWinter))
						activeButtonWinter = 2;
					else if(winterRegionsListViewItem.getAdapter().equals(adapterSnowWinter))
						activeButtonWinter = 3;
					else
						activeButtonWinter = 0;
					
					if(favoritesWinter)
					{
						if(activeButtonWinter == 1)
							listViewWinter.setAdapter(adapterFavoritesDistanceWinter);
						else if(activeButtonWinter == 2)
							listViewWinter.setAdapter(adapterFavoritesLiftsWinter);
						else if(activeButtonWinter == 3)
							listViewWinter.setAdapter(adapterFavoritesSnowWinter);
						else
							listViewWinter.setAdapter(adapterFavoritesAzWinter);
					}
					else
						listViewWinter.setAdapter(winterRegionsListViewItem.getAdapter());
					linearLayoutListWinter.setVisibility(View.VISIBLE);
					editText.setEnabled(true);
				}
				else if(winterRegionsListViewItem.getType().compareToIgnoreCase("map") == 0)
				{
					activeButtonWinter = 4;
					
					// Same redraw rule as the summer map.
					if(currentFilterTextWinter.compareToIgnoreCase(previousFilterTextWinter) != 0 || currentCategoryTextWinter.compareToIgnoreCase(previousCategoryTextWinter) != 0 || mapClickedForFirstTimeWinter || favoritesWinter)
					{
						previousFilterTextWinter = currentFilterTextWinter;
						previousCategoryTextWinter = currentCategoryTextWinter;
						if(!drawPinsTaskIsRunningWinter)
						{
							drawPinsTaskWinter = new DrawPinsTaskWinter();
							drawPinsTaskWinter.execute();
						}
						else
						{
							cancelDrawPinsTaskWinter = true;
							try {drawPinsTaskWinter.get();} catch(Exception e) {e.printStackTrace();}
							cancelDrawPinsTaskWinter = false;
							drawPinsTaskWinter = new DrawPinsTaskWinter();
							drawPinsTaskWinter.execute();
						}
					}
					
					linearLayoutListWinter.setVisibility(View.GONE);
					editText.setEnabled(false);
				}
				imageButtonView.setImageDrawable(winterRegionsListViewItem.getIcon());
				listViewView.setVisibility(View.GONE);
			}});
		listViewFilter.setAdapter(adapterFilterFilterWinter);
		final ImageButton imageButtonFilter = null;
		imageButtonFilter.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				if(listViewFilter.getVisibility() == View.VISIBLE)
					listViewFilter.setVisibility(View.GONE);
				else
				{
					if(listViewView.getVisibility() == View.VISIBLE)
						listViewView.setVisibility(View.GONE);
					listViewFilter.setVisibility(View.VISIBLE);
				}
			}});
		listViewFilter.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View view, int position, long id) 
			{
				WinterRegionsListFilterItem winterRegionsListFilterItem = (WinterRegionsListFilterItem)parent.getItemAtPosition(position);
				if(winterRegionsListFilterItem.getType().compareToIgnoreCase("filter") == 0)
				{
					textViewFavoritesWinter.setVisibility(View.GONE);
					
					if(favoritesWinter)
					{
						if(activeButtonWinter == 0)
							listViewWinter.setAdapter(adapterAzWinter);
						else if(activeButtonWinter == 1)
							listViewWinter.setAdapter(adapterDistanceWinter);
						else if(activeButtonWinter == 2)
							listViewWinter.setAdapter(adapterLiftsWinter);
						else if(activeButtonWinter == 3)
							listViewWinter.setAdapter(adapterSnowWinter);
						favoritesWinter = false;
					}
					
					currentCategoryTextWinter = winterRegionsListFilterItem.getCategory();
					if(winterRegionsListFilterItem.getCategory().length() != 0)
						currentCategoryTextWinter += "|";
										
					adapterAzWinter.getFilter().filter(currentCategoryTextWinter + currentFilterTextWinter);
					adapterDistanceWinter.getFilter().filter(currentCategoryTextWinter + currentFilterTextWinter);
					adapterLiftsWinter.getFilter().filter(currentCategoryTextWinter + currentFilterTextWinter);
					adapterSnowWinter.getFilter().filter(currentCategoryTextWinter + currentFilterTextWinter);
					adapterFavoritesDistanceWinter.getFilter().filter(currentFilterTextWinter);
					adapterFavoritesAzWinter.getFilter().filter(currentFilterTextWinter);
					adapterFavoritesLiftsWinter.getFilter().filter(currentFilterTextWinter);
					adapterFavoritesSnowWinter.getFilter().filter(currentFilterTextWinter);
					
					if(linearLayoutListWinter.getVisibility() == View.GONE && (currentFilterTextWinter.compareToIgnoreCase(previousFilterTextWinter) != 0 || currentCategoryTextWinter.compareToIgnoreCase(previousCategoryTextWinter) != 0 || mapClickedForFirstTimeWinter))
					{
						previousFilterTextWinter = currentFilterTextWinter;
						previousCategoryTextWinter = currentCategoryTextWinter;
						if(!drawPinsTaskIsRunningWinter)
						{
							drawPinsTaskWinter = new DrawPinsTaskWinter();
							drawPinsTaskWinter.execute();
						}
						else
						{
							cancelDrawPinsTaskWinter = true;
							try {drawPinsTaskWinter.get();} catch(Exception e) {e.printStackTrace();}
							cancelDrawPinsTaskWinter = false;
							drawPinsTaskWinter = new DrawPinsTaskWinter();
							drawPinsTaskWinter.execute();
						}
					}
				}
				else if(winterRegionsListFilterItem.getType().compareToIgnoreCase("favorites") == 0)
				{
					if(listFavoritesDistanceWinter.size() == 0)
						textViewFavoritesWinter.setVisibility(View.VISIBLE);
					favoritesWinter = true;
					// In list mode favorites follow the current sort; any value other than 0, 2 or
					// 3 falls back to distance.
					if(linearLayoutListWinter.getVisibility() == View.VISIBLE)
					{
						if(activeButtonWinter == 0)
							listViewWinter.setAdapter(adapterFavoritesAzWinter);
						else if(activeButtonWinter == 2)
							listViewWinter.setAdapter(adapterFavoritesLiftsWinter);
						else if(activeButtonWinter == 3)
							listViewWinter.setAdapter(adapterFavoritesSnowWinter);
						else
							listViewWinter.setAdapter(adapterFavoritesDistanceWinter);
					}
					else
					{
						previousCategoryTextWinter = "favorites";
						if(!drawPinsTaskIsRunningWinter)
						{
							drawPinsTaskWinter = new DrawPinsTaskWinter();
							drawPinsTaskWinter.execute();
						}
						else
						{
							cancelDrawPinsTaskWinter = true;
							try {drawPinsTaskWinter.get();} catch(Exception e) {e.printStackTrace();}
							cancelDrawPinsTaskWinter = false;
							drawPinsTaskWinter = new DrawPinsTaskWinter();
							drawPinsTaskWinter.execute();
						}
					}
				}
				imageButtonFilter.setImageDrawable(winterRegionsListFilterItem.getIcon());
				listViewFilter.setVisibility(View.GONE);
			}});
						
		imageButtonMinus.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				if(mapViewWinter.getZoomLevel() > 1)
					mapControllerWinter.setZoom(mapViewWinter.getZoomLevel() - 1);
			}});
		
		imageButtonPlus.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				if(mapViewWinter.getZoomLevel() < mapViewWinter.getMaxZoomLevel())
					mapControllerWinter.setZoom(mapViewWinter.getZoomLevel() + 1);
			}});
		
		if(listFavoritesDistanceWinter.size() == 0)
			listViewWinter.setAdapter(adapterDistanceWinter);
		else
		{
			listViewWinter.setAdapter(adapterFavoritesDistanceWinter);
			imageButtonFilter.setImageDrawable(getResources().getDrawable(R.drawable.icon_heart));
			favoritesWinter = true;
		}
		
		listViewWinter.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View view, int position, long id) 
			{
				// get url
				String url = ((WinterRegionsListItemDeprecated)parent.getItemAtPosition(position)).getDetailUrl();
				// A tap opens the region's detail URL with type winterRegionsDetail.
				intent = TypeManager.getInstance(context).getIntent("winterRegionsDetail", url, "", -1, -1, null);
				setIgnoreOnRestartForCount();
				startActivity(intent);
			}});
		listViewWinter.setOnItemLongClickListener(new OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// A long press offers removal (2001) when any of the four favorites adapters is
				// showing and addition (2000) otherwise; the id goes to regionIdWinter for
				// dialogResult.
				if(listViewWinter.getAdapter().equals(adapterFavoritesDistanceWinter) || listViewWinter.getAdapter().equals(adapterFavoritesAzWinter) || listViewWinter.getAdapter().equals(adapterFavoritesLiftsWinter) || listViewWinter.getAdapter().equals(adapterFavoritesSnowWinter))
				{
					regionIdWinter = ((WinterRegionsListItemDeprecated)parent.getItemAtPosition(position)).getRegionId();
					dialogCustom = new DialogCustom(context, R.style.dialog, 2001, CoverPictureDeprecated.this, null, getResources().getString(R.string.remove_from_favorites), null, getResources().getString(R.string.ok), getResources().getString(R.string.cancel));
					dialogCustom.setCancelable(false);
					dialogCustom.show();
				}
				else
				{
					regionIdWinter = ((WinterRegionsListItemDeprecated)parent.getItemAtPosition(position)).getRegionId();
					dialogCustom = new DialogCustom(context, R.style.dialog, 2000, CoverPictureDeprecated.this, null, getResources().getString(R.string.add_to_favorites), null, getResources().getString(R.string.ok), getResources().getString(R.string.cancel));
					dialogCustom.setCancelable(false);
					dialogCustom.show();
				}
				
				return true;
			}});
				
		// TextWatcher
		textWatcherWinter = new TextWatcher()
	    {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				currentFilterTextWinter = s.toString();
				adapterAzWinter.getFilter().filter(currentCategoryTextWinter + currentFilterTextWinter);
				adapterDistanceWinter.getFilter().filter(currentCategoryTextWinter + currentFilterTextWinter);
				adapterLiftsWinter.getFilter().filter(currentCategoryTextWinter + currentFilterTextWinter);
				adapterSnowWinter.getFilter().filter(currentCategoryTextWinter + currentFilterTextWinter);
				adapterFavoritesDistanceWinter.getFilter().filter(currentFilterTextWinter);
				adapterFavoritesAzWinter.getFilter().filter(currentFilterTextWinter);
				adapterFavoritesLiftsWinter.getFilter().filter(currentFilterTextWinter);
				adapterFavoritesSnowWinter.getFilter().filter(currentFilterTextWinter);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after){}
			@Override
			public void afterTextChanged(Editable s){}
	    };
	    editText.addTextChangedListener(textWatcherWinter);
		
		// Visibility
		((FrameLayout)regionsViewWinter.findViewById(R.id.frameLayoutLoading)).setVisibility(View.GONE);
	}
	
	// Other stuff
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// While the intro video still plays its position is saved so onResume can continue from
		// there; videoView is null until findViewsByID runs in LoadJSONTask.
		if(videoView != null && !createViewFinished)
			currentPositionVideo = videoView.getCurrentPosition();
	}
		
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		if(videoView != null && !createViewFinished)
		{
			videoView.seekTo(currentPositionVideo);
			videoView.start();
		}
	}

	@Override
	public void dialogResult(int requestCode, int position) 
	{
		// Handles the favorites dialogs, 1000 and 1001 for summer and 2000 and 2001 for winter,
		// where position 0 is OK. Any other request code, such as the 0 of the error dialogs,
		// finishes the activity.
		if(requestCode == 1000) // Add to favorites
		{
			if(position == 0) // OK, else Cancel
			{
				String favoritesString = sharedPreferences.getString("favorites", "");
				// The stored string is like ";12;34": ids are appended with a leading ";" and
				// matched whole.
				if(!(favoritesString + ";").contains(";" + regionId + ";"))
				{
					// Example: stored ";12;34" and id "3" give the test string ";12;34;", which
					// lacks ";3;", so ";12;34;3" is saved. The region then joins both favorite
					// lists, which are re-sorted and wrapped in new adapters filtered by the
					// current search text.
					editor.putString("favorites", favoritesString + ";" + regionId);
					editor.commit();
					
					if(hashMapResorts.containsKey(regionId))
					{
						listFavoritesDistance.add(hashMapResorts.get(regionId));
						Collections.sort(listFavoritesDistance, SummerRegionsListComparatorDistance.getInstance());
						adapterFavoritesDistance = new SummerRegionsListAdapter(context, listFavoritesDistance);
						adapterFavoritesDistance.getFilter().filter(currentFilterText);
						listFavoritesAz.add(hashMapResorts.get(regionId));
						Collections.sort(listFavoritesAz, SummerRegionsListComparatorAz.getInstance());
						adapterFavoritesAz = new SummerRegionsListAdapter(context, listFavoritesAz);
						adapterFavoritesAz.getFilter().filter(currentFilterText);
					}
				}
			}
		}
		else if(requestCode == 1001) // Remove from favorites
		{
			if(position == 0) // OK, else Cancel
			{
				String favoritesString = sharedPreferences.getString("favorites", "");
				// Removal pads a trailing ";", replaces ";id;" with one ";" and drops the padding:
				// removing 12 from ";12;34" goes ";12;34;" to ";34;" to ";34". An id not in the
				// string leaves it unchanged.
				favoritesString = (favoritesString + ";").replace(";" + regionId + ";", ";");
				favoritesString = favoritesString.substring(0, favoritesString.length() - 1);
				editor.putString("favorites", favoritesString);
				editor.commit();
				
				for(int i = 0; i < listFavoritesDistance.size(); i++)
				{
				}
				for(int i = 0; i < listFavoritesAz.size(); i++)
				{
				}
				
				// The empty hint depends on the distance favorites list.
				if(listFavoritesDistance.size() == 0)
					textViewFavorites.setVisibility(View.VISIBLE);
				
				// Set adapter
				Thread thread = new Thread()
				{
					@Override
					public void run()
					{
						// Wait for adapter
						while(!adapterFavoritesAz.isFinished());
							
						// Set adapter on the UI thread
						handler.post(setAdapter);
					}
				};
				// A worker thread spins until the alphabetic favorites adapter reports its
				// filtering finished, then posts setAdapter, because views may only be changed on
				// the main thread.
				thread.start();
			}
		}
		else if(requestCode == 2000) // Add to favorites
		{
			if(position == 0) // OK, else Cancel
			{
				String favoritesString = sharedPreferences.getString("favoritesWinter", "");
				if(!(favoritesString + ";").contains(";" + regionIdWinter + ";"))
				{
					editor.putString("favoritesWinter", favoritesString + ";" + regionIdWinter);
					editor.commit();
					
					if(hashMapResortsWinter.containsKey(regionIdWinter))
					{
						listFavoritesDistanceWinter.add(hashMapResortsWinter.get(regionIdWinter));
						Collections.sort(listFavoritesDistanceWinter, WinterRegionsListComparatorDistanceDeprecated.getInstance());
						adapterFavoritesDistanceWinter = new WinterRegionsListAdapterDeprecated(context, listFavoritesDistanceWinter);
						adapterFavoritesDistanceWinter.getFilter().filter(currentFilterTextWinter);
						listFavoritesAzWinter.add(hashMapResortsWinter.get(regionIdWinter));
						Collections.sort(listFavoritesAzWinter, WinterRegionsListComparatorAzDeprecated.getInstance());
						adapterFavoritesAzWinter = new WinterRegionsListAdapterDeprecated(context, listFavoritesAzWinter);
						adapterFavoritesAzWinter.getFilter().filter(currentFilterTextWinter);
						listFavoritesLiftsWinter.add(hashMapResortsWinter.get(regionIdWinter));
						Collections.sort(listFavoritesLiftsWinter, WinterRegionsListComparatorLiftsDeprecated.getInstance());
						adapterFavoritesLiftsWinter = new WinterRegionsListAdapterDeprecated(context, listFavoritesLiftsWinter);
						adapterFavoritesLiftsWinter.getFilter().filter(currentFilterTextWinter);
						listFavoritesSnowWinter.add(hashMapResortsWinter.get(regionIdWinter));
						Collections.sort(listFavoritesSnowWinter, WinterRegionsListComparatorSnowDeprecated.getInstance());
						adapterFavoritesSnowWinter = new WinterRegionsListAdapterDeprecated(context, listFavoritesSnowWinter);
						adapterFavoritesSnowWinter.getFilter().filter(currentFilterTextWinter);
					}
				}
			}
		}
		else if(requestCode == 2001) // Remove from favorites
		{
			if(position == 0) // OK, else Cancel
			{
				String favoritesString = sharedPreferences.getString("favoritesWinter", "");
				favoritesString = (favoritesString + ";").replace(";" + regionIdWinter + ";", ";");
				favoritesString = favoritesString.substring(0, favoritesString.length() - 1);
				editor.putString("favoritesWinter", favoritesString);
				editor.commit();
				
				for(int i = 0; i < listFavoritesDistanceWinter.size(); i++)
				{
					// Each loop removes the first favorite whose id matches ignoring case,
					// rebuilds and refilters that list's adapter, and ends by setting i to the
					// list size.
					if(listFavoritesDistanceWinter.get(i).getRegionId().compareToIgnoreCase(regionIdWinter) == 0)
					{
						listFavoritesDistanceWinter.remove(i);
						adapterFavoritesDistanceWinter = new WinterRegionsListAdapterDeprecated(context, listFavoritesDistanceWinter);
						adapterFavoritesDistanceWinter.getFilter().filter(currentFilterTextWinter);
						i = listFavoritesDistanceWinter.size();
					}
				}
				for(int i = 0; i < listFavoritesAzWinter.size(); i++)
				{
					if(listFavoritesAzWinter.get(i).getRegionId().compareToIgnoreCase(regionIdWinter) == 0)
					{
						listFavoritesAzWinter.remove(i);
						adapterFavoritesAzWinter = new WinterRegionsListAdapterDeprecated(context, listFavoritesAzWinter);
						adapterFavoritesAzWinter.getFilter().filter(currentFilterTextWinter);
						i = listFavoritesAzWinter.size();
					}
				}
				for(int i = 0; i < listFavoritesLiftsWinter.size(); i++)
				{
					if(listFavoritesLiftsWinter.get(i).getRegionId().compareToIgnoreCase(regionIdWinter) == 0)
					{
						listFavoritesLiftsWinter.remove(i);
						adapterFavoritesLiftsWinter = new WinterRegionsListAdapterDeprecated(context, listFavoritesLiftsWinter);
						adapterFavoritesLiftsWinter.getFilter().filter(currentFilterTextWinter);
						i = listFavoritesLiftsWinter.size();
					}
				}
				for(int i = 0; i < listFavoritesSnowWinter.size(); i++)
				{
					if(listFavoritesSnowWinter.get(i).getRegionId().compareToIgnoreCase(regionIdWinter) == 0)
					{
						listFavoritesSnowWinter.remove(i);
						adapterFavoritesSnowWinter = new WinterRegionsListAdapterDeprecated(context, listFavoritesSnowWinter);
						adapterFavoritesSnowWinter.getFilter().filter(currentFilterTextWinter);
						i = listFavoritesSnowWinter.size();
					}
				}
				
				if(listFavoritesDistanceWinter.size() == 0)
					textViewFavoritesWinter.setVisibility(View.VISIBLE);
				
				// Set adapter
				Thread thread = new Thread()
				{
					@Override
					public void run()
					{
						// Wait for adapter
						while(!adapterFavoritesSnowWinter.isFinished());
							
						// Set adapter on the UI thread
						handler.post(setAdapterWinter);
					}
				};
				// The wait uses the snow favorites adapter, the last one rebuilt above, before
				// posting setAdapterWinter.
				thread.start();
			}
		}
		else
			finish();
	}
	
	// Summer AsyncTasks
	private class LoadXmlTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params) 
		{
			// Loads the summer region XML from summerRegionsListUrl with the same network,
			// cache-save and cache-fallback steps as HomeTask, but maps both parse failure and
			// missing data to 1, which shows the tab's message panel.
			dataRegions = HttpManager.getInstance(context).httpGetInputStream(summerRegionsListUrl);
			if(dataRegions != null)
			{
				// Save list to cache
				if(CacheManager.getInstance(getApplicationContext()).saveInputStream(summerRegionsListUrl, dataRegions))
					dataRegions = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(summerRegionsListUrl);
				
				// Error generation
				if(!generateListRegions())
					return 1;
			}
			else
			{
				// Fall back to cached list
				dataRegions = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(summerRegionsListUrl);
				if(dataRegions != null)
				{
					// Error generation
					if(!generateListRegions())
						return 1;
				}
				else
					return 1;
			}
			return backPressed ? -1 : 0;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			if(result == 0)
				createViewRegions();
			else if(result == 1)
			{
				LinearLayout linearLayoutLoading = (LinearLayout)regionsView.findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout)regionsView.findViewById(R.id.linearLayoutMessage);
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private class DrawPinsTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			// Runs on the main thread before doInBackground: marks a draw as running and shows the
			// map's loading overlay, which stays until the current draw completes normally.
			drawPinsTaskIsRunning = true;
			frameLayoutLoadingMap.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Integer doInBackground(Void... params) 
		{
			// Remove old pins
			if(itemizedOverlays != null)
				for(int i = 0; i < itemizedOverlays.size(); i++)
						overlays.remove(itemizedOverlays.get(i));
			
			// The previous run's pin groups have just been taken off the map; the bounds are reset
			// so this run's points alone define the view.
			itemizedOverlays = new ArrayList<ItemizedOverlayCustom>();
			maxMinLatitudeSet = false;
			maxMinLongitudeSet = false;
			SummerRegionsListAdapter summerRegionsListAdapter;
			// Pins come from the distance adapter, or its favorites counterpart in favorites mode,
			// after spinning until that adapter's filtering finishes, so getCount and getItem
			// reflect the filtered rows.
			if(favorites)
				summerRegionsListAdapter = adapterFavoritesDistance;
			else
				summerRegionsListAdapter = adapterDistance;
			while(!summerRegionsListAdapter.isFinished());
			
			for(int i = 0; i < summerRegionsListAdapter.getCount(); i++)
			{
				// Back press and cancellation are checked before every row; a cancelled run clears
				// the flag itself and returns -1.
				if(backPressed)
					return -1;
				else if(cancelDrawPinsTask)
				{
					cancelDrawPinsTask = false;
					return -1;
				}
				
				// New ItemizedOverlay every 50 items
				if(i % 50 == 0)
				{
					ItemizedOverlayCustom itemizedOverlay = new ItemizedOverlayCustom(getResources().getDrawable(R.drawable.pin_blue_small), getResources().getDrawable(R.drawable.pin_blue), context, mapView);
					// Groups follow the row index, not the pin count: rows 0 to 49 go to the first
					// group and row 50 starts the second, even when some rows had no coordinates.
					itemizedOverlays.add(itemizedOverlay);
				}
				
				SummerRegionsListItem summerRegionsListItem = summerRegionsListAdapter.getItem(i);
				// Rows with latitude or longitude equal to -1 get no pin and do not affect the
				// bounds.
				if(summerRegionsListItem.getLatitude() != -1 && summerRegionsListItem.getLongitude() != -1)
				{							
					// Set max and min latitude and longitude				
					double lat = summerRegionsListItem.getLatitude();
					double lon = summerRegionsListItem.getLongitude();
					
					if(maxMinLatitudeSet)
					{
						// Bounds start at the first pinned point; the else-if is enough because a
						// value above the current maximum cannot also be below the minimum.
						if(lat > maxLat)
							maxLat = lat;
						else if(lat < minLat)
							minLat = lat;
					}
					else
					{
						maxLat = lat;
						minLat = lat;
						maxMinLatitudeSet = true;
					}
					
					if(maxMinLongitudeSet)
					{
						if(lon > maxLon)
							maxLon = lon;
						else if(lon < minLon)
							minLon = lon;
					}
					else
					{
						maxLon = lon;
						minLon = lon;
						maxMinLongitudeSet = true;
					}

					// Add overlays to itemized overlays
					itemizedOverlays.get(itemizedOverlays.size() - 1).addOverlay(new OverlayItem(new GeoPoint((int)(lat * 1E6), (int)(lon * 1E6)), summerRegionsListItem.getName(), summerRegionsListItem.getSubtitle()));
					// GeoPoint takes microdegrees, e.g. latitude 47.25 becomes 47250000; the
					// detail URL and type of each pin are registered in the same group.
					itemizedOverlays.get(itemizedOverlays.size() - 1).addUrlType(summerRegionsListItem.getUrl(), "summerRegionsDetail");
				}
			}
			
			// Add itemized overlays to the overlays only if the first one contains items
			if(itemizedOverlays.size() != 0 && itemizedOverlays.get(0).size() != 0)
				for(int i = 0; i < itemizedOverlays.size(); i++)
					overlays.add(itemizedOverlays.get(i));
			
			// Set center
			if(itemizedOverlays.size() != 0 && itemizedOverlays.get(0).size() != 1)
				mapController.zoomToSpan((int)(Math.abs(maxLat - minLat) * 1E6), (int)(Math.abs(maxLon - minLon) * 1E6));
			else
				mapController.setZoom(getResources().getInteger(R.integer.default_zoom));
			// Above, the map zooms to the bounds' span in microdegrees, e.g. latitudes 46.0 to
			// 47.5 give 1500000, unless there are no groups or the first group holds exactly one
			// pin, which use default_zoom. The centre is the midpoint of the bounds; without any
			// pinned point the bounds keep earlier values, 0 before any draw.
			mapController.setCenter(new GeoPoint((int)((maxLat + minLat) / 2 * 1E6), (int)((maxLon + minLon) / 2 * 1E6)));
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			// A cancelled or replaced task leaves the loading view and the running flag to the new one.
			if(result != 0 || this != drawPinsTask)
				return;
			// Only a non-favorites draw clears mapClickedForFirstTime, so the first map view
			// outside favorites still forces a draw.
			if(!favorites)
				mapClickedForFirstTime = false;
			frameLayoutLoadingMap.setVisibility(View.GONE);
			drawPinsTaskIsRunning = false;
		}
	}
	
	// Winter AsyncTasks
	private class LoadXmlTaskWinter extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params) 
		{
			// Winter counterpart of LoadXmlTask, reading winterRegionsListUrl and building the
			// winter tab on success.
			dataRegionsWinter = HttpManager.getInstance(context).httpGetInputStream(winterRegionsListUrl);
			if(dataRegionsWinter != null)
			{
				// Save list to cache
				if(CacheManager.getInstance(getApplicationContext()).saveInputStream(winterRegionsListUrl, dataRegionsWinter))
					dataRegionsWinter = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(winterRegionsListUrl);
				
				// Error generation
				if(!generateListRegionsWinter())
					return 1;
			}
			else
			{
				// Fall back to cached list
				dataRegionsWinter = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(winterRegionsListUrl);
				if(dataRegionsWinter != null)
				{
					// Error generation
					if(!generateListRegionsWinter())
						return 1;
				}
				else
					return 1;
			}
			return backPressed ? -1 : 0;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			if(result == 0)
				createViewRegionsWinter();
			else if(result == 1)
			{
				LinearLayout linearLayoutLoading = (LinearLayout)regionsViewWinter.findViewById(R.id.linearLayoutLoading); 
				LinearLayout linearLayoutMessage = (LinearLayout)regionsViewWinter.findViewById(R.id.linearLayoutMessage);
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private class DrawPinsTaskWinter extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			// Same as DrawPinsTask for the winter map, with the Winter flags, bounds and overlays,
			// and pins registered with type winterRegionsDetail and each item's detail URL.
			drawPinsTaskIsRunningWinter = true;
			frameLayoutLoadingMapWinter.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Integer doInBackground(Void... params) 
		{
			// Remove old pins
			if(itemizedOverlaysWinter != null)
				for(int i = 0; i < itemizedOverlaysWinter.size(); i++)
					overlaysWinter.remove(itemizedOverlaysWinter.get(i));
			
			itemizedOverlaysWinter = new ArrayList<ItemizedOverlayCustom>();
			maxMinLatitudeSetWinter = false;
			maxMinLongitudeSetWinter = false;
			WinterRegionsListAdapterDeprecated winterRegionsListAdapter;
			if(favoritesWinter)
				winterRegionsListAdapter = adapterFavoritesDistanceWinter;
			else
				winterRegionsListAdapter = adapterDistanceWinter;
			while(!winterRegionsListAdapter.isFinished());
			
			for(int i = 0; i < winterRegionsListAdapter.getCount(); i++)
			{
				if(backPressed)
					return -1;
				else if(cancelDrawPinsTaskWinter)
				{
					cancelDrawPinsTaskWinter = false;
					return -1;
				}
				
				// New ItemizedOverlay every 50 items
				if(i % 50 == 0)
				{
					ItemizedOverlayCustom itemizedOverlay = new ItemizedOverlayCustom(getResources().getDrawable(R.drawable.pin_blue_small), getResources().getDrawable(R.drawable.pin_blue), context, mapViewWinter);
					itemizedOverlaysWinter.add(itemizedOverlay);
				}
				
				WinterRegionsListItemDeprecated winterRegionsListItem = winterRegionsListAdapter.getItem(i);
				if(winterRegionsListItem.getLatitude() != -1 && winterRegionsListItem.getLongitude() != -1)
				{							
					// Set max and min latitude and longitude				
					double lat = winterRegionsListItem.getLatitude();
					double lon = winterRegionsListItem.getLongitude();
					
					if(maxMinLatitudeSetWinter)
					{
						if(lat > maxLatWinter)
							maxLatWinter = lat;
						else if(lat < minLatWinter)
							minLatWinter = lat;
					}
					else
					{
						maxLatWinter = lat;
						minLatWinter = lat;
						maxMinLatitudeSetWinter = true;
					}
					
					if(maxMinLongitudeSetWinter)
					{
						if(lon > maxLonWinter)
							maxLonWinter = lon;
						else if(lon < minLonWinter)
							minLonWinter = lon;
					}
					else
					{
						maxLonWinter = lon;
						minLonWinter = lon;
						maxMinLongitudeSetWinter = true;
					}

					// Add overlays to itemized overlays
					itemizedOverlaysWinter.get(itemizedOverlaysWinter.size() - 1).addOverlay(new OverlayItem(new GeoPoint((int)(lat * 1E6), (int)(lon * 1E6)), winterRegionsListItem.getName(), winterRegionsListItem.getSubTitle()));
					itemizedOverlaysWinter.get(itemizedOverlaysWinter.size() - 1).addUrlType(winterRegionsListItem.getDetailUrl(), "winterRegionsDetail");
				}
			}
			
			// Add itemized overlays to the overlays only if the first one contains items
			if(itemizedOverlaysWinter.size() != 0 && itemizedOverlaysWinter.get(0).size() != 0)
				for(int i = 0; i < itemizedOverlaysWinter.size(); i++)
					overlaysWinter.add(itemizedOverlaysWinter.get(i));
			
			// Set center
			if(itemizedOverlaysWinter.size() != 0 && itemizedOverlaysWinter.get(0).size() != 1)
				mapControllerWinter.zoomToSpan((int)(Math.abs(maxLatWinter - minLatWinter) * 1E6), (int)(Math.abs(maxLonWinter - minLonWinter) * 1E6));
			else
				mapControllerWinter.setZoom(getResources().getInteger(R.integer.default_zoom));
			mapControllerWinter.setCenter(new GeoPoint((int)((maxLatWinter + minLatWinter) / 2 * 1E6), (int)((maxLonWinter + minLonWinter) / 2 * 1E6)));
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			// A cancelled or replaced task leaves the loading view and the running flag to the new one.
			if(result != 0 || this != drawPinsTaskWinter)
				return;
			// Only a non-favorites draw clears mapClickedForFirstTimeWinter.
			if(!favoritesWinter)
				mapClickedForFirstTimeWinter = false;
			frameLayoutLoadingMapWinter.setVisibility(View.GONE);
			drawPinsTaskIsRunningWinter = false;
		}
	}
	
	// Timer Runnable's
	private Runnable startAnimation = new Runnable() 
	{
		public void run() 
		{
			// Posted from LoadJSONTask through handler: shows the animation frame and starts both
			// halves, of which only the left animation has an end listener.
			findViewById(R.id.frameLayoutAnimation).setVisibility(View.VISIBLE);
			imageViewLeft.startAnimation(animationLeft);
			imageViewRight.startAnimation(animationRight);
		}
	};
}
