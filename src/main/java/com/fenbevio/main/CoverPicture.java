/*
 * Launch activity that shows a cover image while a background task checks a remote version list,
 * then downloads (or reads from cache) a JSON configuration and builds a tabbed ViewPager from it.
 * LoadJSONTask does the network and parsing work, calling generateListTabs to turn the JSON into
 * Tab objects and preferences, then findViewsByID; onPostExecute either calls createView or shows
 * an error dialog chosen by its integer result. The cover is hidden once the layout is ready and
 * any intro animation has ended, after which an optional-update dialog may appear. Fragments
 * register through the add* methods, keyed by tab position, so tab switches, Back and restarts can
 * be routed to them. Alongside this the activity registers for push messages, records tab clicks
 * in a statistics database, and restarts itself when a units-changed broadcast arrives.
 */
package com.fenbevio.main;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.fenbevio.R;
import com.fenbevio.beacons.ApplicationBeacons;
import com.fenbevio.bestof.FragmentInterfaceBestOfList;
import com.fenbevio.dialog.DialogCustom;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.SponsorManager;
import com.fenbevio.statistics.ActivityStatistics;
import com.fenbevio.statistics.StatisticsDbHelper;
import com.branofen.manager.HttpManager;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements DialogResult so each DialogCustom shown here reports its button back through
 * dialogResult, with the identifier passed at construction (0, 1 or 2) telling which dialog it
 * was.
 */
public class CoverPicture extends ActivityStatistics implements DialogResult
{
	/**
	 * Region URLs come from the configuration's appInformation block, and only the two list URLs
	 * are handed to the pager adapter; url and data hold the configuration address and its raw
	 * text for generateListTabs.
	 */
	private String url, data, winterRegionsDetailUrl, winterRegionsListUrl, summerRegionsDetailUrl, summerRegionsListUrl;
	/**
	 * Set by a Back press that leaves the activity; LoadJSONTask checks it so a late result
	 * neither builds the view nor shows a dialog.
	 */
	private boolean backPressed = false;
	private Context context;
	/**
	 * Both are created in LoadJSONTask only after the hard version check passes; createUUID and
	 * generateListTabs rely on them being set first.
	 */
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * Remote header image URLs that were not cached at parse time; DownloadImagesTask fetches them
	 * after the view is built.
	 */
	private List<String> listUrls = new ArrayList<String>();
	private List<Tab> listTabs = new ArrayList<Tab>();
	private ArrayList<Region> listRegions = new ArrayList<Region>();
	private AppSectionsPagerAdapter appSectionsPagerAdapter;
	private int displayWidth;
	private DialogCustom dialogCustom;
	private LinearLayout linearLayoutCoverPicture;
	/**
	 * Handshake between the JSON load and the intro animation: each side sets its own flag and
	 * hides the cover only if the other is already done, so the cover is removed after whichever
	 * finishes last.
	 */
	private boolean jsonLoaded = false, animationFinished = false;
	/**
	 * Fragment callbacks keyed by tab position; the add* methods fill these maps and the tab
	 * listener, onBackPressed and onRestart read them.
	 */
	private HashMap<Integer, FragmentInterface> hashMapActiveElements = new HashMap<Integer, FragmentInterface>();
	private FragmentInterface fragmentInterfaceKeyboard = null;
	private HashMap<Integer, FragmentInterface> hashMapMaps = new HashMap<Integer, FragmentInterface>();
	private HashMap<Integer, FragmentInterfaceHome> hashMapHomes = new HashMap<Integer, FragmentInterfaceHome>();
	private HashMap<Integer, FragmentInterfaceBestOfList> hashMapBestOfLists = new HashMap<Integer, FragmentInterfaceBestOfList>();
	/**
	 * Index of the selected tab and the one selected before it, both updated in the tab-change
	 * listener.
	 */
	private int currentPosition = 0, previousPosition;
	private LoadJSONTask loadJSONTask;
	private DownloadImagesTask downloadImagesTask;
	private FragmentInterfaceTrackerSummary fragmentInterfaceTrackerSummary = null;
	private Animation animationLeft, animationRight;
	private FrameLayout frameLayoutAnimation;
	private ImageView imageViewLeft, imageViewRight;
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Version thresholds from the kill switch list, both 0 when no entry applies; versionCode is
	 * this install's version. versionCode <= softKillSwitch offers an update, and versionCode <=
	 * hardKillSwitch blocks the app.
	 */
	private int softKillSwitch = 0, hardKillSwitch = 0, versionCode;
	/**
	 * UTC formatter for click timestamps, built in generateListTabs; SaveToStatisticsTask appends
	 * a literal Z to its output.
	 */
	private SimpleDateFormat simpleDateFormat;
	private ViewPagerCustom viewPager;
	private TabHost tabHost;
	private ImageView imageViewCoverPicture, imageViewCoverPictureHeader;
	/**
	 * Created on the main thread with the activity, so runnables posted from LoadJSONTask and the
	 * delayed cover hide run there.
	 */
	private Handler handler = new Handler();
	/**
	 * Shows the animation overlay and starts both half images moving; it is posted from the
	 * background task so the view work runs on the main thread.
	 */
	private Runnable startAnimation = new Runnable()
	{		
		public void run()
		{
			frameLayoutAnimation.setVisibility(View.VISIBLE);
			imageViewLeft.startAnimation(animationLeft);
			imageViewRight.startAnimation(animationRight);
		}
	};
	/**
	 * Delayed cover hide for the cover_picture_logo_2 and cover_picture_2 modes: it removes the
	 * cover, leaves fullscreen, drops the bitmaps to free memory and then offers the
	 * optional-update dialog.
	 */
	private Runnable hideCoverPicture = new Runnable()
	{		
		public void run()
		{
			linearLayoutCoverPicture.setVisibility(View.GONE);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			imageViewCoverPicture.setImageBitmap(null);
			if(getResources().getBoolean(R.bool.cover_picture_header))
			{
				imageViewCoverPictureHeader.setImageBitmap(null);
			}
			// Example: installed versionCode 42 with softKillSwitch 45 or 42 shows the
			// non-cancelable update dialog; with softKillSwitch 41 it is not shown.
			if(versionCode <= softKillSwitch)
			{
				dialogCustom = new DialogCustom(context, R.style.dialog, 2, CoverPicture.this, null, getResources().getString(R.string.a_new_app_version_is_available_please_update_the_current_version), null, getResources().getString(R.string.dismiss), getResources().getString(R.string.update_));
				dialogCustom.setCancelable(false);
				dialogCustom.show();
			}
		}
	};
	/**
	 * Attached to the Google Play services error dialog: cancelling it closes the activity,
	 * because the loading path in onCreate never starts in that case.
	 */
	private OnCancelListener onCancelListener = new OnCancelListener()
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			finish();
		}
	};
	
	/**
	 * Chooses the layout, drops a duplicate launcher start, then either shows the Play services
	 * error dialog or starts loading, registers the units receiver and begins push registration.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		if(!getResources().getBoolean(R.bool.tab_bar_bottom))
		{
			setContentView(R.layout.main_menu);
		}
		else
		{
			setContentView(R.layout.main_menu_tab_bar_bottom);
		}
		// When launched from the launcher while a task already exists (this activity is not its
		// root), finishing here returns the user to the existing task instead of stacking a second
		// copy.
		if(!isTaskRoot())
		{
		    final Intent intent = getIntent();
		    final String intentAction = intent.getAction();
		    if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN))
		    {
		        finish();
		        return;
		    }
		}
		// The availability check is made twice, once to test and once to pass the error code to
		// the dialog; on failure nothing else in onCreate runs, so context and the receiver stay
		// null.
		if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS)
		{
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this), this, 0, onCancelListener);
			dialog.show();
		}
		else
		{
			initializeActionBar(false, false);
			if(getResources().getBoolean(R.bool.hide_action_bar))
			{
				findViewById(R.id.frameLayoutActionBar).setVisibility(View.GONE);
			}
			// context must be set before LoadJSONTask runs, since its background work and dialogs
			// use it.
			context = this;
			Display display = getWindowManager().getDefaultDisplay();
			// Width in pixels is the base for scaling header heights in generateListTabs and is
			// also passed to the pager adapter.
			displayWidth = display.getWidth();
			if(getResources().getBoolean(R.bool.cover_picture_logo))
			{
				ImageView imageView = (ImageView)findViewById(R.id.imageViewCoverPicture);
				imageView.setImageResource(R.drawable.cover_picture_logo);
				if(getResources().getBoolean(R.bool.cover_picture_header))
				{
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.round((float)displayWidth / (float)640 * (float)640));
					ImageView imageView2 = (ImageView)findViewById(R.id.imageViewCoverPictureHeader);
					imageView2.setLayoutParams(layoutParams);
					imageView2.setVisibility(View.VISIBLE);
				}
			}
			// Started before the receiver is registered; its result reaches onPostExecute on the
			// main thread.
			loadJSONTask = new LoadJSONTask();
			loadJSONTask.execute();
			// A units change rebuilds everything by finishing and starting a fresh instance, which
			// fetches and parses the configuration again.
			broadcastReceiver = new BroadcastReceiver()
			{             
				@Override
				public void onReceive(Context context, Intent intent)
				{
					finish();
					startActivity(new Intent(context, CoverPicture.class));
			    }
			};
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(context.getPackageName() + ".UNITS_CHANGED_ACTION");
			context.registerReceiver(broadcastReceiver, intentFilter);
			// Push registration is skipped when sender_id is empty; otherwise it runs only if no
			// id is stored for the current app version.
			if(getResources().getString(R.string.sender_id).length() != 0)
			{
				String registrationId = getRegistrationId(context);
		        if(registrationId.length() == 0)
		        {
		        	registerInBackground();
		        }
			}
		}
	}
	
	/**
	 * Stores a random UUID under the key UUID on first run only; later calls keep the existing
	 * value. Requires sharedPreferences and editor to be set.
	 */
	private void createUUID()
	{
		if(sharedPreferences.getString("UUID", "").length() == 0)
		{
			editor.putString("UUID", java.util.UUID.randomUUID().toString());
			editor.commit();
		}
	}
	
	/**
	 * Parses data into listTabs and preferences and returns false on any uncaught exception, which
	 * LoadJSONTask turns into result 2. If the top-level JSON value is not an object, nothing is
	 * parsed and true is returned with listTabs empty.
	 */
	private boolean generateListTabs()
	{
		boolean bool;
		int i;

		// Locale.ROOT exists only from API 9, so older devices use English; either keeps the
		// formatted digits ASCII.
		if(Build.VERSION.SDK_INT >= 9)
		{
			simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);
		}
		else
		{
			simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
		}
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try
		{
			// The raw configuration text is written to the private file plist before parsing, so
			// it is kept even when parsing fails; write errors are only logged.
			FileOutputStream fileOutputStream = openFileOutput("plist", Context.MODE_PRIVATE);
			fileOutputStream.write(data.getBytes());
			fileOutputStream.close();
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		SponsorManager.update();
		try
		{
			// The text is tokenized twice, once to test the value's type and once to get the
			// object.
			if(new JSONTokener(data).nextValue() instanceof JSONObject)
			{	
				JSONObject json = (JSONObject)new JSONTokener(data).nextValue();
				// Each region URL is copied into both its field and preferences only when present;
				// otherwise the field and the stored value keep what they had.
				if(!((JSONObject)json.get("appInformation")).isNull("winterRegionsDetailUrl"))
				{
					winterRegionsDetailUrl = ((JSONObject)json.get("appInformation")).getString("winterRegionsDetailUrl");
					editor.putString("winterRegionsDetailUrl", winterRegionsDetailUrl);
				}
				if(!((JSONObject)json.get("appInformation")).isNull("winterRegionsListUrl"))
				{
					winterRegionsListUrl = ((JSONObject)json.get("appInformation")).getString("winterRegionsListUrl");
					editor.putString("winterRegionsListUrl", winterRegionsListUrl);
				}
				if(!((JSONObject)json.get("appInformation")).isNull("summerRegionsDetailUrl"))
				{
					summerRegionsDetailUrl = ((JSONObject)json.get("appInformation")).getString("summerRegionsDetailUrl");
					editor.putString("summerRegionsDetailUrl", summerRegionsDetailUrl);
				}
				if(!((JSONObject)json.get("appInformation")).isNull("summerRegionsListUrl"))
				{
					summerRegionsListUrl = ((JSONObject)json.get("appInformation")).getString("summerRegionsListUrl");
					editor.putString("summerRegionsListUrl", summerRegionsListUrl);
				}
				if(!((JSONObject)json.get("appInformation")).isNull("noBackground"))
				{
					editor.putBoolean("noBackground", ((JSONObject)json.get("appInformation")).getBoolean("noBackground"));
				}
				else
				{
					editor.putBoolean("noBackground", false);
				}
				// appId is required: a missing key throws and the whole parse fails.
				editor.putString("appID", ((JSONObject)json.get("appInformation")).getString("appId"));
				editor.commit();
				createNewSessionId();
				// Beacon regions are changed only on devices that pass areRequirementsMet;
				// elsewhere neither initializeBeacons nor disableRegions is called. An empty or
				// missing beaconRegions array turns regions off.
				if(areRequirementsMet())
				{
					if(!json.isNull("beaconRegions"))
					{
						JSONArray jsonArray = json.getJSONArray("beaconRegions");
						if(jsonArray.length() > 0)
						{
							for(i = 0; i < jsonArray.length(); i++)
							{
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								if(!jsonObject.isNull("uuid"))
								{
									// Entries without uuid are skipped; major and minor are
									// optional and passed as null when absent, and each region
									// gets a fresh random UUID as its name.
									Identifier identifierUUID = Identifier.parse(jsonObject.getString("uuid"));
									Identifier identifierMajor = null;
									Identifier identifierMinor = null;
									if(!jsonObject.isNull("major"))
									{
										identifierMajor = Identifier.parse(String.valueOf(jsonObject.getInt("major")));
									}
									if(!jsonObject.isNull("minor"))
									{
										identifierMinor = Identifier.parse(String.valueOf(jsonObject.getInt("minor")));
									}
									listRegions.add(new Region(java.util.UUID.randomUUID().toString(), identifierUUID, identifierMajor, identifierMinor));
								}
							}
							((ApplicationBeacons)getApplication()).initializeBeacons(listRegions);
						}
						else
						{
							((ApplicationBeacons)getApplication()).disableRegions();
						}
					}
					else
					{
						((ApplicationBeacons)getApplication()).disableRegions();
					}
				}
				// tabs is required; each element becomes one Tab in listTabs in order, so an
				// element's index here is also its page and tab index.
				JSONArray jsonArray = (JSONArray)json.get("tabs");
				boolean poiAlert = false, freerideAlert = false, live = false;
				for(i = 0; i < jsonArray.length(); i++)
				{
					JSONObject jsonObject = (JSONObject)jsonArray.get(i);
					BitmapDrawable bitmapDrawableNetwork = null;
					Drawable drawableLocal = null;
					if(!jsonObject.isNull("headerImage"))
					{
						if(!jsonObject.getString("headerImage").contains("http://"))
						{
							try
							{
								drawableLocal = getResources().getDrawable(getResources().getIdentifier(jsonObject.getString("headerImage").split("\\.")[0], "drawable", getPackageName()));
								editor.putString("headerImage" + i, jsonObject.getString("headerImage"));
								editor.commit();
							}
							catch(Exception e)
							{
								drawableLocal = null;
							}
						}
						else
						{
							// For a remote image the cache entry is passed to BitmapDrawable's
							// file-path constructor; when it loads, it takes precedence over
							// drawableLocal when the Tab is built.
							CacheManager cacheManager = CacheManager.getInstance(context);
							String img = cacheManager.retrieveData(jsonObject.getString("headerImage"));
							if(img != null)
							{
								try
								{
									bitmapDrawableNetwork = new BitmapDrawable(getResources(), img);
								}
								catch(Exception e)
								{
									bitmapDrawableNetwork = null;
								}
							}
							else
							{
								// Not cached yet: show the bundled fallback and download the image later
								try
								{
									// Fallback order: the name stored for this index by an earlier
									// run, else a default built from the index, e.g. i = 0 gives
									// header_01.jpg and resource header_01. The URL is queued
									// either way, so the downloaded image appears from the next
									// parse on.
									drawableLocal = getResources().getDrawable(getResources().getIdentifier(sharedPreferences.getString("headerImage" + i, "header_0" + (i + 1) + ".jpg").split("\\.")[0], "drawable", getPackageName()));
								}
								catch(Exception e)
								{
									drawableLocal = null;
								}
								listUrls.add(jsonObject.getString("headerImage"));
							}
						}
					}
					// -1 marks the height as not given; the value is applied after the Tab is
					// created.
					int headerHeight = -1;
					if(!jsonObject.isNull("headerHeight"))
					{
						headerHeight = jsonObject.getInt("headerHeight");
					}
					String headerUrl = null;
					if(!jsonObject.isNull("headerUrl"))
					{
						headerUrl = jsonObject.getString("headerUrl");
					}
					String headerType = null;
					if(!jsonObject.isNull("headerType"))
					{
						headerType = jsonObject.getString("headerType");
					}
					boolean headerFixedPosition = false;
					if(!jsonObject.isNull("headerFixedPosition"))
					{
						headerFixedPosition = jsonObject.getBoolean("headerFixedPosition");
					}
					String headerBackgroundImage = null;
					if(!jsonObject.isNull("headerBackgroundImage"))
					{
						headerBackgroundImage = jsonObject.getString("headerBackgroundImage");
					}
					Drawable drawableTab;
					try
					{
						// A missing or unknown icon leaves the tab without one instead of failing
						// the parse.
						drawableTab = getResources().getDrawable(getResources().getIdentifier(jsonObject.getString("icon").split("\\.")[0], "drawable", getPackageName()));
					}
					catch(Exception e)
					{
						drawableTab = null;
					}
					// title and type are required; missing either fails the whole parse.
					String title = jsonObject.getString("title");
					String type = jsonObject.getString("type");
					String headerLogo = null, headerLogoAlignment = null;
					int headerLogoHorizontalMargin = 0, headerLogoVerticalMargin = 0, headerLogoWidth = 0;
					// Inside headerLogo, image, alignment and width are required, while both
					// margins default to 0.
					if(!jsonObject.isNull("headerLogo"))
					{
						JSONObject jsonObjectHeaderLogo = jsonObject.getJSONObject("headerLogo");
						headerLogo = jsonObjectHeaderLogo.getString("image");
						headerLogoAlignment = jsonObjectHeaderLogo.getString("alignment");
						if(!jsonObjectHeaderLogo.isNull("horizontalMargin"))
						{
							headerLogoHorizontalMargin = jsonObjectHeaderLogo.getInt("horizontalMargin");
						}
						if(!jsonObjectHeaderLogo.isNull("verticalMargin"))
						{
							headerLogoVerticalMargin = jsonObjectHeaderLogo.getInt("verticalMargin");
						}
						headerLogoWidth = jsonObjectHeaderLogo.getInt("width");
					}
					String tabUrl = null;
					if(!jsonObject.isNull("url")){
						tabUrl = jsonObject.getString("url");						
					}
					// 0 means not set for both colours, so a colour that parses to 0 (fully
					// transparent black) is never applied; an unparseable colour string is only
					// logged.
					int fontColor = 0;
					if(!jsonObject.isNull("fontColor"))
					{
						try
						{
							fontColor = Color.parseColor(jsonObject.getString("fontColor"));
						}
						catch(Exception e)
						{
							e.printStackTrace();
                        }
					}
                    int gridColor = 0;
                    if(!jsonObject.isNull("gridColor"))
                    {
                        try
                        {
                            gridColor = Color.parseColor(jsonObject.getString("gridColor"));
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
					// -1 means not set; any value of 0 or more is applied after the Tab is built.
					int borderWidth = -1;
					if(!jsonObject.isNull("borderWidth"))
					{
						borderWidth = jsonObject.getInt("borderWidth");
					}
					List<MainListItem>listMainListItems;
					if(!jsonObject.isNull("content"))
					{
						listMainListItems = new ArrayList<MainListItem>();
						JSONArray jsonArrayContent = jsonObject.getJSONArray("content");
						for(int j = 0; j < jsonArrayContent.length(); j++)
						{
							JSONObject jsonObjectContent = (JSONObject)jsonArrayContent.get(j);
							Drawable drawableItem;
							try
							{
								drawableItem = getResources().getDrawable(getResources().getIdentifier(jsonObjectContent.getString("icon").split("\\.")[0], "drawable", getPackageName()));
							}
							catch(Exception e)
							{
								drawableItem = null;
							}
							String itemTitle = jsonObjectContent.getString("title");
							String itemType = jsonObjectContent.getString("type");
							// URL precedence for an item: the items array as JSON text overrides
							// help, help overrides url, and url defaults to an empty string.
							// Example: help with type pdf and url a.pdf yields pdf;a.pdf.
							String itemUrl = "";
							if(!jsonObjectContent.isNull("url"))
							{
								itemUrl = jsonObjectContent.getString("url");
							}
							if(!jsonObjectContent.isNull("help"))
							{
								JSONObject jsonObjectContentHelp = jsonObjectContent.getJSONObject("help");
								if(!jsonObjectContentHelp.isNull("type") && !jsonObjectContentHelp.isNull("url"))
								{
									itemUrl = jsonObjectContentHelp.getString("type") + ";" + jsonObjectContentHelp.getString("url");
								}
							}
							if(!jsonObjectContent.isNull("items"))
							{
								JSONArray jsonArrayMapItems = jsonObjectContent.getJSONArray("items");
								itemUrl = jsonArrayMapItems.toString();
							}
							// One of four MainListItem constructors is chosen by whether radius
							// and activeButton are present.
							if(jsonObjectContent.isNull("radius"))
							{
								if(jsonObjectContent.isNull("activeButton"))
								{
									listMainListItems.add(new MainListItem(drawableItem, itemTitle, itemType, itemUrl));
								}
								else
								{
									listMainListItems.add(new MainListItem(jsonObjectContent.getInt("activeButton"), drawableItem, itemTitle, itemType, itemUrl));
								}
							}
							else
							{
								if(jsonObjectContent.isNull("activeButton"))
								{
									listMainListItems.add(new MainListItem(drawableItem, itemTitle, itemType, itemUrl, jsonObjectContent.getInt("radius")));
								}
								else
								{
									listMainListItems.add(new MainListItem(jsonObjectContent.getInt("activeButton"), drawableItem, itemTitle, itemType, itemUrl, jsonObjectContent.getInt("radius")));
								}
							}
							// The setters below act on the item just added; a header is applied
							// only when both height and backgroundImage are present.
							if(!jsonObjectContent.isNull("header"))
							{
								JSONObject jsonObjectHeader = jsonObjectContent.getJSONObject("header");
								if(!jsonObjectHeader.isNull("height") && !jsonObjectHeader.isNull("backgroundImage"))
								{
									int height = jsonObjectHeader.getInt("height");
									String backgroundImage = jsonObjectHeader.getString("backgroundImage");
									String itemHeaderType = null;
									if(!jsonObjectHeader.isNull("type"))
									{
										itemHeaderType = jsonObjectHeader.getString("type");
									}
									String itemHeaderUrl = null;
									if(!jsonObjectHeader.isNull("url"))
									{
										itemHeaderUrl = jsonObjectHeader.getString("url");
									}
									listMainListItems.get(listMainListItems.size() - 1).setHeader(height, backgroundImage, itemHeaderType, itemHeaderUrl);
								}
							}
							// Unlike the tab-level colours, parseColor here is not caught locally,
							// so an unparseable item colour fails the whole parse.
							if(!jsonObjectContent.isNull("backgroundColor"))
							{
								listMainListItems.get(listMainListItems.size() - 1).setBackgroundColor(Color.parseColor(jsonObjectContent.getString("backgroundColor")));
							}
							if(!jsonObjectContent.isNull("fontColor"))
							{
								listMainListItems.get(listMainListItems.size() - 1).setFontColor(Color.parseColor(jsonObjectContent.getString("fontColor")));
							}
							if(!jsonObjectContent.isNull("plainIconColor"))
							{
								listMainListItems.get(listMainListItems.size() - 1).setPlainIconColor(Color.parseColor(jsonObjectContent.getString("plainIconColor")));
							}
							if(!jsonObjectContent.isNull("usesLocation"))
							{
								listMainListItems.get(listMainListItems.size() - 1).setUsesLocation(jsonObjectContent.getBoolean("usesLocation"));
							}
							// These flags are shared across all tabs: the last item anywhere that
							// sets one decides its value, and each is stored once after the loop,
							// false when never set.
							if(!jsonObjectContent.isNull("poiAlert"))
							{
								poiAlert = jsonObjectContent.getBoolean("poiAlert");
							}
							if(!jsonObjectContent.isNull("freerideAlert"))
							{
								freerideAlert = jsonObjectContent.getBoolean("freerideAlert");
							}
							if(!jsonObjectContent.isNull("live"))
							{
								live = jsonObjectContent.getBoolean("live");
							}
						}
					}
					else
					{
						// Without a content array the tab's item list is null rather than empty.
						listMainListItems = null;
					}					
					listTabs.add(new Tab(title, drawableTab, headerUrl, bitmapDrawableNetwork != null ? bitmapDrawableNetwork : drawableLocal, listMainListItems, type, headerType, headerLogo, headerLogoAlignment, headerLogoHorizontalMargin, headerLogoVerticalMargin, headerLogoWidth));
					if(headerHeight != -1)
					{
						if(headerBackgroundImage == null)
						{
							// Without a background image the height is scaled from a
							// 480-pixel-wide design: 200 on a 1080-pixel display gives round(1080
							// / 480 * 200) = 450. With a background image the raw value is stored
							// together with the image name.
							listTabs.get(listTabs.size() - 1).setHeaderHeight(Math.round((float)displayWidth / (float)480 * (float)headerHeight));
						}
						else
						{
							listTabs.get(listTabs.size() - 1).setHeaderHeight(headerHeight);
							listTabs.get(listTabs.size() - 1).setHeaderBackgroundImage(headerBackgroundImage);
						}
					}
					listTabs.get(listTabs.size() - 1).setHeaderFixedPosition(headerFixedPosition);
					if(tabUrl != null)
					{						
						listTabs.get(listTabs.size() - 1).setUrl(tabUrl);
					}
					if(fontColor != 0)
                    {
                    	listTabs.get(listTabs.size() - 1).setFontColor(fontColor);
                    }

                    if(gridColor != 0)
                    {
                        listTabs.get(listTabs.size() - 1).setGridColor(gridColor);
                    }
					if(borderWidth >= 0)
					{
						listTabs.get(listTabs.size() - 1).setBorderWidth(borderWidth);
					}
				}
				editor.putBoolean("poiAlert", poiAlert);
				editor.putBoolean("freerideAlert", freerideAlert);
				editor.putBoolean("live", live);
				editor.commit();
			}
			// Also reached when the top-level value is not a JSON object, so that case counts as
			// success.
			bool = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			bool = false;
		}
		
		return bool;
	}

	/**
	 * Looks up the views that createView and the cover hiding use; LoadJSONTask calls it only
	 * after a successful parse.
	 */
	private void findViewsByID()
	{
		imageViewCoverPicture = (ImageView)findViewById(R.id.imageViewCoverPicture);
		imageViewCoverPictureHeader = (ImageView)findViewById(R.id.imageViewCoverPictureHeader);
		linearLayoutCoverPicture = (LinearLayout)findViewById(R.id.linearLayoutCoverPicture);
		viewPager = (ViewPagerCustom)findViewById(R.id.viewPager);
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
	}
	
	/**
	 * Binds the pager to the adapter, builds one tab per page and links the two so selecting
	 * either moves the other, then hides the cover in one of three modes chosen by resource flags.
	 * Runs on the main thread after LoadJSONTask has set appSectionsPagerAdapter.
	 */
	private void createView()
	{
		// Keeps every page alive off screen: 5 tabs give a limit of 4.
		viewPager.setOffscreenPageLimit(listTabs.size() - 1);
		viewPager.setAdapter(appSectionsPagerAdapter);
		tabHost.setup();

		for(int i = 0; i < appSectionsPagerAdapter.getCount(); i++)
		{
			boolean divider = true;
			if(i == (appSectionsPagerAdapter.getCount() - 1))
			{
				divider = false;
			}
			// Each tab's tag is its index as a string, which the change listener parses back into
			// a position.
			tabHost.addTab(tabHost.newTabSpec(String.valueOf(i)).setIndicator(createTab(listTabs.get(i).getName(), listTabs.get(i).getIcon(), divider)).setContent(new TabFactory(this)));
		}
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				tabHost.setCurrentTab(position);
			}
		});
		tabHost.setOnTabChangedListener(new OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				// Every tab change records a click for the new tab's type and index in the
				// background.
				SaveToStatisticsTask saveToStatisticsTask = new SaveToStatisticsTask();
				saveToStatisticsTask.execute(new String[]{listTabs.get(Integer.parseInt(tabId)).getType(), tabId});
				viewPager.setCurrentItem(Integer.parseInt(tabId));
				previousPosition = currentPosition;
				currentPosition = Integer.parseInt(tabId);
				// Clears focus from a registered text field so the keyboard does not stay up on
				// the new tab.
				if(fragmentInterfaceKeyboard != null)
				{
					fragmentInterfaceKeyboard.clearFocus();
				}
				// At most one action runs per change: leaving a map tab hides its map, otherwise
				// entering one shows it; a home tab is refreshed only when no maps are registered
				// at all.
				if(!hashMapMaps.isEmpty())
				{
					if(hashMapMaps.containsKey(previousPosition))
					{
						hashMapMaps.get(previousPosition).hideMap();
					}
					else if(hashMapMaps.containsKey(currentPosition))
					{
						hashMapMaps.get(currentPosition).showMap();
					}
				}
				else if(!hashMapHomes.isEmpty() && hashMapHomes.containsKey(currentPosition))
				{
					hashMapHomes.get(currentPosition).refresh();
				}
				// Leaving a best-of list restores pager swiping; entering one lets the list set
				// the pager's swipe state itself.
				if(!hashMapBestOfLists.isEmpty())
				{
					if(hashMapBestOfLists.containsKey(previousPosition))
					{
						if(!viewPager.isSwipeable())
						{
							viewPager.setSwipeable(true);
						}
					}
					if(hashMapBestOfLists.containsKey(currentPosition))
					{
						hashMapBestOfLists.get(currentPosition).setSwipeable();
					}
				}
			}
		});
		viewPager.setCurrentItem(0);
		tabHost.setCurrentTab(0);
		// Animation mode: marks the layout ready and hides the cover only if the animation has
		// already ended; otherwise the animation listener does it.
		if(getResources().getBoolean(R.bool.animation))
		{
			jsonLoaded = true;
			if(animationFinished)
			{
				linearLayoutCoverPicture.setVisibility(View.GONE);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				imageViewCoverPicture.setImageBitmap(null);
				if(versionCode <= softKillSwitch)
				{
					dialogCustom = new DialogCustom(context, R.style.dialog, 2, CoverPicture.this, null, getResources().getString(R.string.a_new_app_version_is_available_please_update_the_current_version), null, getResources().getString(R.string.dismiss), getResources().getString(R.string.update_));
					dialogCustom.setCancelable(false);
					dialogCustom.show();
				}
			}
		}
		else if(getResources().getBoolean(R.bool.cover_picture_logo_2) || getResources().getBoolean(R.bool.cover_picture_2))
		{
			// Second-image modes swap in the second cover image and remove the cover 2000 ms later
			// through hideCoverPicture.
			if(getResources().getBoolean(R.bool.cover_picture_logo_2))
			{
				imageViewCoverPicture.setImageResource(R.drawable.cover_picture_logo_2);
				if(getResources().getBoolean(R.bool.cover_picture_header))
				{
					imageViewCoverPictureHeader.setImageResource(R.drawable.cover_picture_header);
				}
				handler.postDelayed(hideCoverPicture, 2000);
			}
			else if(getResources().getBoolean(R.bool.cover_picture_2))
			{
				imageViewCoverPicture.setImageResource(R.drawable.cover_picture_2);
				handler.postDelayed(hideCoverPicture, 2000);
			}
		}
		else
		{
			// With no animation and no second image, the cover is removed at once.
			linearLayoutCoverPicture.setVisibility(View.GONE);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			imageViewCoverPicture.setImageBitmap(null);
			if(versionCode <= softKillSwitch)
			{
				dialogCustom = new DialogCustom(context, R.style.dialog, 2, CoverPicture.this, null, getResources().getString(R.string.a_new_app_version_is_available_please_update_the_current_version), null, getResources().getString(R.string.dismiss), getResources().getString(R.string.update_));
				dialogCustom.setCancelable(false);
				dialogCustom.show();
			}
		}
	}

	/**
	 * Inflates one tab indicator in the style named by tab_style, compared case-insensitively:
	 * text, icon, or anything else for a small icon plus title. Titles are shown upper-case, and
	 * divider false hides the separator, as for the last tab.
	 */
	private View createTab(String title, Drawable icon, boolean divider)
	{
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.tab, null);
		TextView textViewTitle = (TextView)view.findViewById(R.id.textViewTitle);
		ImageView imageViewIcon = (ImageView)view.findViewById(R.id.imageViewIcon);
		LinearLayout linearLayoutIconTitle = (LinearLayout)view.findViewById(R.id.linearLayoutIconTitle);
		if(getResources().getString(R.string.tab_style).compareToIgnoreCase("text") == 0)
		{
			imageViewIcon.setVisibility(View.GONE);
			linearLayoutIconTitle.setVisibility(View.GONE);
			// tab_max_lines 0 keeps the single-line title view; any other value switches to the
			// multi-line view.
			if(getResources().getInteger(R.integer.tab_max_lines) == 0)
			{
				textViewTitle.setText(title.toUpperCase());
			}
			else
			{
				TextView textViewTitleMultiLine = (TextView)view.findViewById(R.id.textViewTitleMultiLine);

				textViewTitle.setVisibility(View.GONE);
				textViewTitleMultiLine.setText(title.toUpperCase());
				textViewTitleMultiLine.setVisibility(View.VISIBLE);
			}
		}
		else if(getResources().getString(R.string.tab_style).compareToIgnoreCase("icon") == 0)
		{
			textViewTitle.setVisibility(View.GONE);
			linearLayoutIconTitle.setVisibility(View.GONE);
			imageViewIcon.setImageDrawable(icon);
		}
		else
		{
			imageViewIcon.setVisibility(View.GONE);
			textViewTitle.setVisibility(View.GONE);
			ImageView imageViewIconSmall = (ImageView)view.findViewById(R.id.imageViewIconSmall);
			TextView textViewTitleSmall = (TextView)view.findViewById(R.id.textViewTitleSmall);
			imageViewIconSmall.setImageDrawable(icon);
			textViewTitleSmall.setText(title.toUpperCase());
			// 60 dp converted to pixels and rounded: density 2.0 gives (int)(120 + 0.5) = 120.
			int height = (int)(60 * context.getResources().getDisplayMetrics().density + 0.5f);
			view.setMinimumHeight(height);
		}
		if(!divider)
		{
			view.findViewById(R.id.frameLayoutDivider).setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * A fragment registered as active element for the current tab takes Back; otherwise the
	 * default action runs and backPressed is set so a pending LoadJSONTask result is ignored.
	 */
	@Override
	public void onBackPressed()
	{
		if(!hashMapActiveElements.containsKey(currentPosition))
		{
			super.onBackPressed();
			backPressed = true;
		}
		else
		{
			hashMapActiveElements.get(currentPosition).onBackPressed();
		}
	}

	/**
	 * On return to the activity, refreshes the current tab's home and, once per mainMenuRefresh
	 * flag, the tracker summary; the flag is cleared before refreshing so it triggers only once.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(!hashMapHomes.isEmpty() && hashMapHomes.containsKey(currentPosition))
		{
			hashMapHomes.get(currentPosition).refresh();
		}
		if(fragmentInterfaceTrackerSummary != null)
		{
			SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
			if(sharedPreferences.getBoolean("mainMenuRefresh", false))
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("mainMenuRefresh", false);
				editor.commit();
				fragmentInterfaceTrackerSummary.refresh();
			}
		}
	}

	/**
	 * Unregisters the units receiver; an IllegalArgumentException for a receiver that is not
	 * registered is only logged.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(broadcastReceiver != null)
		{
			try
			{
				context.unregisterReceiver(broadcastReceiver);			    
			}
			catch(IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void dialogResult(int identifier, int result)
	{
		// 2: optional update, 1: unsupported version, anything else: error message
		if(identifier == 2)
		{
			if(result == 1)
			{
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		}
		else if(identifier == 1)
		{
			if(result == 1)
			{
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
			finish();
		}
		else
		{
			finish();
		}
	}

	/**
	 * Any returning activity result closes this activity, whatever the request or result code.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent i)
	{
		finish();
	}
	
	/**
	 * Removes the fragment with the given tag in its own committed transaction.
	 */
	protected void removeFragment(String tag)
	{
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.remove(getSupportFragmentManager().findFragmentByTag(tag));
		fragmentTransaction.commit();
	}
	
	/**
	 * Keyed by currentPosition at call time, so it must be called while the owning tab is
	 * selected; a second call on the same tab replaces the first.
	 */
	protected void addActiveElement(FragmentInterface fragmentInterface)
	{
		hashMapActiveElements.put(currentPosition, fragmentInterface);
	}
	
	/**
	 * Removes the entry for the tab selected now, not necessarily the one that added it.
	 */
	protected void removeActiveElement()
	{
		hashMapActiveElements.remove(currentPosition);
	}

	/**
	 * Only one keyboard owner is kept; a new one replaces the old.
	 */
	protected void addKeyboard(FragmentInterface fragmentInterface)
	{
		fragmentInterfaceKeyboard = fragmentInterface;
	}
	
	protected void removeKeyboard()
	{
		fragmentInterfaceKeyboard = null;
	}
	
	/**
	 * Also keyed by the tab selected at call time.
	 */
	protected void addMap(FragmentInterface fragmentInterface)
	{
		hashMapMaps.put(currentPosition, fragmentInterface);
	}
	
	/**
	 * Unlike addActiveElement and addMap, the position is passed explicitly.
	 */
	protected void addHome(int position, FragmentInterfaceHome fragmentInterfaceHome)
	{
		hashMapHomes.put(position, fragmentInterfaceHome);
	}
	
	/**
	 * Null until findViewsByID runs after a successful parse.
	 */
	public ViewPagerCustom getViewPager()
	{
		return viewPager;
	}
	
	/**
	 * Background loading whose integer result selects what onPostExecute shows: 0 builds the view,
	 * 1 means no network and no cache, 2 a parse failure, 3 an unsupported version, -1 that Back
	 * was pressed.
	 */
	private class LoadJSONTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			// Animation setup: each half image gets half the display width, e.g. 1080 px gives two
			// 540 px halves; setting the layout parameters and starting the animation are posted
			// to the main thread.
			if(getResources().getBoolean(R.bool.animation))
			{
				Display display = getWindowManager().getDefaultDisplay();
				final FrameLayout.LayoutParams layoutParamsLeft = new FrameLayout.LayoutParams(display.getWidth() / 2, LayoutParams.MATCH_PARENT);
				layoutParamsLeft.gravity = Gravity.LEFT;
				final FrameLayout.LayoutParams layoutParamsRight = new FrameLayout.LayoutParams(display.getWidth() / 2, LayoutParams.MATCH_PARENT);
				layoutParamsRight.gravity = Gravity.RIGHT;
				frameLayoutAnimation = (FrameLayout)findViewById(R.id.frameLayoutAnimation);
				imageViewLeft = (ImageView)findViewById(R.id.imageViewLeft);
				imageViewRight = (ImageView)findViewById(R.id.imageViewRight);
				handler.post(new Runnable()
				{
					public void run()
					{
						imageViewLeft.setLayoutParams(layoutParamsLeft);
						imageViewRight.setLayoutParams(layoutParamsRight);
					}
				});
				animationLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_left);
				animationRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_right);
				// setFillAfter keeps both halves at their end position until the overlay is
				// hidden.
				animationLeft.setFillAfter(true);
				animationRight.setFillAfter(true);
				// Only the left animation has a listener, so its end counts as the animation
				// having finished.
				animationLeft.setAnimationListener(new AnimationListener()
				{
					public void onAnimationStart(Animation animation){}
					public void onAnimationRepeat(Animation animation){}										
					public void onAnimationEnd(Animation animation)
					{
						animationFinished = true;
						frameLayoutAnimation.setVisibility(View.GONE);
						imageViewLeft.setImageBitmap(null);
						imageViewRight.setImageBitmap(null);
						if(jsonLoaded)
						{
							linearLayoutCoverPicture.setVisibility(View.GONE);
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
							imageViewCoverPicture.setImageBitmap(null);
							if(versionCode <= softKillSwitch)
							{
								dialogCustom = new DialogCustom(context, R.style.dialog, 2, CoverPicture.this, null, getResources().getString(R.string.a_new_app_version_is_available_please_update_the_current_version), null, getResources().getString(R.string.dismiss), getResources().getString(R.string.update_));
								dialogCustom.setCancelable(false);
								dialogCustom.show();
							}
						}
					}
				});
				handler.post(startAnimation);
			}
			// Keeps the cover visible for a minimum time before loading: 1500 ms normally, 1000 ms
			// when cover_picture_logo_2 is set, since that mode adds its own 2000 ms after
			// loading.
			if(!getResources().getBoolean(R.bool.cover_picture_logo_2))
			{
				try
				{
					Thread.sleep(1500);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				try
				{
					Thread.sleep(1000);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			// Kill switch: version thresholds for an optional (soft) or forced (hard) update, cached for offline use
			boolean toBeSaved = true;
			String urlKillSwitch = "http://cms.app-vendor.example/killSwitchAndroid.js";
			String dataKillSwitch = com.fenbevio.manager.HttpManager.getInstance(getApplicationContext()).httpGet(urlKillSwitch);
			// With no network the cached copy is used, and toBeSaved stops it being written back.
			if(dataKillSwitch == null)
			{
				dataKillSwitch = CacheManager.getInstance(getApplicationContext()).retrieve(urlKillSwitch);
				toBeSaved = false;
			}
			try
			{
				if(dataKillSwitch != null)
				{
					if(new JSONTokener(dataKillSwitch).nextValue() instanceof JSONArray)
					{
						JSONArray jsonArray = (JSONArray)new JSONTokener(dataKillSwitch).nextValue();
						for(int i = 0; i < jsonArray.length(); i++)
						{
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							// Only the first entry whose packageName matches case-insensitively is
							// read; the loop stops there even if its minSdkVersion excludes this
							// device, in which case both thresholds stay 0.
							if(jsonObject.getString("packageName").compareToIgnoreCase(getPackageName()) == 0)
							{
								int minSdkVersion = 0;
								if(!jsonObject.isNull("minSdkVersion"))
								{
									minSdkVersion = jsonObject.getInt("minSdkVersion");
								}
								if(android.os.Build.VERSION.SDK_INT >= minSdkVersion)
								{
									if(!jsonObject.isNull("softKillSwitch"))
									{
										softKillSwitch = jsonObject.getInt("softKillSwitch");
									}
									if(!jsonObject.isNull("hardKillSwitch"))
									{
										hardKillSwitch = jsonObject.getInt("hardKillSwitch");
									}
								}
								break;
							}
						}
						// The fetched list is cached only when it parsed as a JSON array.
						if(toBeSaved)
						{
							CacheManager.getInstance(getApplicationContext()).save(urlKillSwitch, dataKillSwitch);
						}
					}
				}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			try
			{
				// If the package lookup fails versionCode stays 0, which passes the check below
				// only when hardKillSwitch is negative.
				versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			}
			catch(NameNotFoundException e)
			{
				e.printStackTrace();
			}
			// Example: versionCode 42 with hardKillSwitch 40 continues, while hardKillSwitch 42 or
			// more returns 3 and the unsupported-version dialog. With no matching entry
			// hardKillSwitch is 0, so any positive versionCode continues.
			if(versionCode > hardKillSwitch)
			{
				sharedPreferences = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
				editor = sharedPreferences.edit();
				createUUID();
				url = getApplicationContext().getResources().getString(R.string.json_url);
				// A successful download is cached before parsing; on failure the last cached copy
				// is parsed instead, and result 1 is returned only when neither exists.
				data = com.fenbevio.manager.HttpManager.getInstance(context).httpGet(url);
				if(data != null)
				{
					CacheManager.getInstance(getApplicationContext()).save(url, data);
					if(!generateListTabs())
					{
						return 2;
					}
					findViewsByID();
				}
				else
				{
					data = CacheManager.getInstance(getApplicationContext()).retrieve(url);
					if(data == null)
					{
						return 1;
					}
					else
					{
						if(!generateListTabs())
						{
							return 2;
						}
						findViewsByID();
					}
				}
				// Back during loading skips creating the adapter.
				if(backPressed)
				{
					return -1;
				}
				else
				{
					appSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager(), context, listTabs, displayWidth, winterRegionsListUrl, summerRegionsListUrl, viewPager);
				}
				return 0;
			}
			return backPressed ? -1 : 3;
		}
		
		/**
		 * Runs on the main thread; after a Back press every result is ignored, and result -1 shows
		 * nothing.
		 */
		protected void onPostExecute(Integer result)
		{
			if(!backPressed)
			{
				if(result == 0)
				{
					createView();
					// Header images missing from the cache are fetched only after the view exists.
					if(listUrls.size() != 0)
					{
						downloadImagesTask = new DownloadImagesTask();
						downloadImagesTask.execute();
					}
				}
				else if(result == 1)
				{
					// Error dialogs use identifier 0, so their button finishes the activity in
					// dialogResult.
					dialogCustom = new DialogCustom(context, R.style.dialog, 0, CoverPicture.this, null, getResources().getString(R.string.message_internet_connection_required), null, getResources().getString(R.string.ok), null);
					dialogCustom.setCancelable(false);
					dialogCustom.show();
				}
				else if(result == 2)
				{
					dialogCustom = new DialogCustom(context, R.style.dialog, 0, CoverPicture.this, null, getResources().getString(R.string.message_unknown_error), null, getResources().getString(R.string.ok), null);
					dialogCustom.setCancelable(false);
					dialogCustom.show();
				}
				else if(result == 3)
				{
					// Identifier 1: Exit just closes, while Update opens the store and then
					// closes.
					dialogCustom = new DialogCustom(context, R.style.dialog, 1, CoverPicture.this, null, getResources().getString(R.string.this_app_version_is_no_longer_supported_please_update_the_current_version_), null, getResources().getString(R.string.exit), getResources().getString(R.string.update_));
					dialogCustom.setCancelable(false);
					dialogCustom.show();
				}
			}
		}
	}
	
	/**
	 * Writes one tab-click record into the statistics database; params[0] is the tab type and
	 * params[1] its index as text.
	 */
	private class SaveToStatisticsTask extends AsyncTask<String, Void, Integer>
	{
		@Override
		protected Integer doInBackground(String... params)
		{
			JSONObject jsonObject = new JSONObject();
			try
			{
				// A null or empty type records nothing.
				if(params[0] != null && params[0].length() != 0)
				{
					// Both region list types are recorded as resortList.
					if(params[0].compareToIgnoreCase("winterregionsview") == 0)
					{
						params[0] = "resortList";
					}
					else if(params[0].compareToIgnoreCase("summerregionsview") == 0)
					{
						params[0] = "resortList";
					}
					jsonObject.put("type", params[0]);
					jsonObject.put("tabIndex", Integer.parseInt(params[1]));
					// The pattern has no zone field, so Z is appended; the formatter is set to
					// UTC, which makes the suffix accurate.
					jsonObject.put("timestamp", simpleDateFormat.format(new Date()) + "Z");
					StatisticsDbHelper statisticsDbHelper = StatisticsDbHelper.getInstance(getApplicationContext());
					SQLiteDatabase database = statisticsDbHelper.openDatabase();
					// The click is tied to the most recent session by timestamp; with no session
					// row, nothing is inserted.
					Cursor cursor = database.query("SessionInformation", new String[]{"sessionId"}, null, null, null, null, "timestamp DESC", "1");
					if(cursor.getCount() > 0)
					{
						cursor.moveToFirst();
						ContentValues contentValuesClick = new ContentValues();
						contentValuesClick.put("sessionId", cursor.getString(cursor.getColumnIndexOrThrow("sessionId")));
						// The row timestamp is whole seconds since the epoch, while the JSON
						// carries the formatted UTC time.
						contentValuesClick.put("timestamp", System.currentTimeMillis() / 1000);
						contentValuesClick.put("click", jsonObject.toString());
						database.insert("SessionClick", null, contentValuesClick);
					}
					cursor.close();
				}
			}
			catch(IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			return 0;
		}    
	}
	
	/**
	 * Downloads each queued header URL in order and caches the bytes under that URL, where
	 * generateListTabs finds them on a later parse; failed downloads are skipped and queued again
	 * on the next parse.
	 */
	private class DownloadImagesTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			for(int i = 0; i < listUrls.size(); i++)
			{
				byte[] byteArray = com.fenbevio.manager.HttpManager.getInstance(context).httpGetByteArray(listUrls.get(i));
				if(byteArray != null)
				{
					CacheManager.getInstance(context).saveData(listUrls.get(i), byteArray);
				}
			}
			return 0;
		}
	}

	/**
	 * Position passed explicitly, as in addHome.
	 */
	public void addBestOfList(int position, FragmentInterfaceBestOfList fragmentInterfaceBestOfList)
	{
		hashMapBestOfLists.put(position, fragmentInterfaceBestOfList);
	}
	
	/**
	 * onRestart refreshes the registered tracker summary when mainMenuRefresh is set.
	 */
	public void setTrackerSummary(FragmentInterfaceTrackerSummary fragmentInterfaceTrackerSummary)
	{
		this.fragmentInterfaceTrackerSummary = fragmentInterfaceTrackerSummary;
	}

    /**
     * Returns the stored push registration id, or an empty string when none is stored or it was
     * stored under another app version, which makes onCreate register again.
     */
    private String getRegistrationId(Context context)
    {
        SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString("registrationId", "");
        if(registrationId.length() == 0)
        {
            return "";
        }
        // A stored id is only valid for the app version it was registered with
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if(registeredVersion != currentVersion)
        {
            return "";
        }
        return registrationId;
    }

    /**
     * Push data lives in its own preferences file named after this class, apart from the
     * sharedPreferences file used elsewhere.
     */
    private SharedPreferences getGCMPreferences(Context context)
    {
        return getSharedPreferences(CoverPicture.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns Integer.MIN_VALUE when the package lookup fails.
     */
    private static int getAppVersion(Context context)
    {
        int versionCode;
        try
        {
        	PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        }
        catch(NameNotFoundException e)
        {
        	e.printStackTrace();
            versionCode = Integer.MIN_VALUE;
        }
        return versionCode;
    }

    /**
     * Registers with the sender id off the main thread, reports the id to the backend and then
     * stores it; an IOException is logged and nothing is stored, so the next launch tries again.
     */
    private void registerInBackground()
    {
        new AsyncTask<Void, Void, Void>()
        {
            protected Void doInBackground(Void... params)
            {
                try
                {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    String registrationId = gcm.register(getResources().getString(R.string.sender_id));
                    sendRegistrationIdToBackend(registrationId);
                    storeRegistrationId(context, registrationId);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Saves the id with the current app version so getRegistrationId can reject it after an
     * update.
     */
    private void storeRegistrationId(Context context, String regId)
    {
        SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registrationId", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    /**
     * Sends the id as the tail of a GET URL built from url_base and url_register_device_token;
     * this HttpManager is the one imported from com.branofen.manager, unlike the fully qualified
     * class used elsewhere.
     */
    private void sendRegistrationIdToBackend(String registrationId)
    {
    	HttpManager.getInstance(context).httpGet(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_register_device_token) + registrationId, false);
    }
    
    // Bluetooth LE beacons need API 18 and the BLE system feature; the constant is looked up by reflection
    private boolean areRequirementsMet()
	{
		// Devices below API 18 return false without reflection, and any reflection or lookup error
		// also yields false.
		boolean result;
		if(android.os.Build.VERSION.SDK_INT < 18)
		{
			result = false;
		}
		else
		{
			try
			{
				Field field = Class.forName("android.content.pm.PackageManager").getField("FEATURE_BLUETOOTH_LE");
				result = getPackageManager().hasSystemFeature((String)field.get(getPackageManager()));
			}
			catch(SecurityException e)
			{
				e.printStackTrace();
				result = false;
			}
			catch(IllegalArgumentException e)
			{
				e.printStackTrace();
				result = false;
			}
			catch(ClassNotFoundException e)
			{
				e.printStackTrace();
				result = false;
			}
			catch(NoSuchFieldException e)
			{
				e.printStackTrace();
				result = false;
			}
			catch(IllegalAccessException e)
			{
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}
}
