/*
 * Builds the pages of a ViewPager from a shared list of Tab objects and defines the fragments that
 * fill them. Each page type is picked in getItem by its type string. The fragments include a
 * search form driven by a downloaded XML definition, summer and winter region lists with a map
 * mode and stored favorites, a home screen of widgets and buttons, and an overview list. The
 * adapter keeps its context, tabs, URLs and pager in static fields, and every nested fragment
 * reads them from there. The constructor must therefore run before any page fragment's onCreate; a
 * fragment that finds the context null asks the CoverPicture activity to remove it. The winter
 * view shares its favorites list with the home page through a static field and package-prefixed
 * broadcasts.
 */
package com.fenbevio.main;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import com.fenbevio.R;
import com.fenbevio.bestof.FragmentBestOfDetail;
import com.fenbevio.bestof.FragmentBestOfList;
import com.fenbevio.dialog.DialogActivity;
import com.fenbevio.dialog.DialogCustom;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.filterlist.FilterListAdapter;
import com.fenbevio.filterlist.FilterListItem;
import com.fenbevio.grid.FragmentGrid;
import com.fenbevio.infowindow.InfoWindowAdapterCustom;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.manager.UnitsManager;
import com.fenbevio.regions.FragmentSimpleISKIFreerideRegionsList;
import com.fenbevio.regions.FragmentWinterRegionsDetail;
import com.fenbevio.regions.SimpleISKIFreerideRegionsListAdapter;
import com.fenbevio.regions.SummerRegionsListAdapter;
import com.fenbevio.regions.SummerRegionsListComparatorAz;
import com.fenbevio.regions.SummerRegionsListComparatorDistance;
import com.fenbevio.regions.SummerRegionsListItem;
import com.fenbevio.regions.WinterRegionsListAdapter;
import com.fenbevio.regions.WinterRegionsListComparatorAz;
import com.fenbevio.regions.WinterRegionsListComparatorDistance;
import com.fenbevio.regions.WinterRegionsListComparatorLifts;
import com.fenbevio.regions.WinterRegionsListComparatorNewSnow;
import com.fenbevio.regions.WinterRegionsListComparatorSnow;
import com.fenbevio.regions.WinterRegionsListComparatorSnowForecast;
import com.fenbevio.regions.WinterRegionsListComparatorWeather;
import com.fenbevio.regions.WinterRegionsListItem;
import com.fenbevio.snowtrex.snowtrexbookinglist.SnowtrexBookingListAdapter;
import com.fenbevio.snowtrex.snowtrexbookinglist.SnowtrexBookingListItem;
import com.fenbevio.snowtrex.snowtrexsearch.SnowtrexAutocompleteAdapter;
import com.fenbevio.snowtrex.snowtrexsearch.SnowtrexAutocompleteItem;
import com.fenbevio.trackersummary.FragmentTrackerSummary;
import com.fenbevio.web.FragmentWeb;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Configuration is held in static fields rather than instance fields so that the nested static
 * fragment classes can reach it without a reference to the adapter. Each new adapter overwrites
 * these values for every fragment, including fragments that already exist.
 */
public class AppSectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Every nested fragment checks this for null in onCreate and onCreateView. Null means the
     * adapter constructor has not run, and the fragment removes itself or returns no view. It is
     * cast to CoverPicture and to Activity in many places, so it must be that activity.
     */
    private static Context context = null;
	/**
	 * Indexed by page position. getItem reads the Tab for a position, and the home, overview and
	 * search fragments look their Tab up again with the "position" argument. The list must
	 * therefore keep the same order for as long as the fragments exist.
	 */
	private static List<Tab> listTabs = null;
	/**
	 * Width used to turn percentages from the tab configuration into pixel sizes. FragmentOverview
	 * sizes its logo and both logo margins from it, and FragmentHome sizes its logo from it.
	 */
	private static int displayWidth = 0;
	/**
	 * JSON source for FragmentWinterRegionsView's LoadJsonTask. FragmentHome also passes it as the
	 * "url" argument when it embeds a FragmentSimpleISKIFreerideRegionsList.
	 */
	private static String winterRegionsListUrl = null;
	/**
	 * JSON source for FragmentSummerRegionsView's LoadJsonTask. The download result is saved to
	 * the cache under this same URL, and the cached copy is the fallback when the download fails.
	 */
	private static String summerRegionsListUrl = null;
	/**
	 * The region views switch swiping on and off through this field. In map mode with the lock
	 * open, swiping is turned off so drag gestures reach the map.
	 */
	private static ViewPagerCustom viewPager = null;
	/**
	 * Holds the last instance that getItem created for a "simpleISKIFreerideRegionsList" tab.
	 * FragmentHome reads its favorites from this instance in its broadcast receiver and in
	 * dialogResult, so it stays null until getItem has run for such a tab.
	 */
	private static FragmentSimpleISKIFreerideRegionsList fragmentSimpleISKIFreerideRegionsList = null;
	
	/**
	 * Set by FragmentWinterRegionsView.generateList to the same list object the winter view keeps
	 * its distance-sorted favorites in, not a copy. Later adds and removes in the winter view
	 * therefore show up in FragmentHome's adapter once FragmentHome calls notifyDataSetChanged.
	 */
	private static List<WinterRegionsListItem> listFavoritesDistanceWinter = null;

	/**
	 * Stores every argument in the static fields. Fragments created before this call keep reading
	 * whatever values the statics held at the time they read them.
	 */
	public AppSectionsPagerAdapter(FragmentManager fragementManager, Context context, List<Tab> listTabs,
			int displayWidth, String winterRegionsListUrl, String summerRegionsListUrl, ViewPagerCustom viewPager) {
		// The FragmentManager goes to FragmentPagerAdapter, which decides when getItem is called
		// for a position.
		super(fragementManager);
		// The statics are assigned one by one and are not synchronized. Any fragment created
		// afterwards sees the new values.
		AppSectionsPagerAdapter.context = context;
		AppSectionsPagerAdapter.listTabs = listTabs;
		AppSectionsPagerAdapter.displayWidth = displayWidth;
		AppSectionsPagerAdapter.winterRegionsListUrl = winterRegionsListUrl;
		AppSectionsPagerAdapter.summerRegionsListUrl = summerRegionsListUrl;
		AppSectionsPagerAdapter.viewPager = viewPager;
	}

	// Picks the fragment for a tab by its type; unknown types get an empty fragment
	@Override
	public Fragment getItem(int position) {
		// The tab type decides the fragment class. Every comparison below ignores case, so "Grid"
		// and "grid" both select FragmentGrid. The branches are tried top to bottom and the first
		// match wins.
		Tab tab = listTabs.get(position);
		Fragment fragment;
		// The overview, home and search fragments receive only their position. They fetch their
		// Tab from listTabs themselves, so the list must still hold the same Tab at that index
		// when they are created.
		if (tab.getType().compareToIgnoreCase("overview") == 0) {
			fragment = new FragmentOverview();
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			fragment.setArguments(bundle);
		} else if (tab.getType().compareToIgnoreCase("home") == 0) {
			fragment = new FragmentHome();
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			fragment.setArguments(bundle);
		} else if (tab.getType().compareToIgnoreCase("winterregionsview") == 0) {
			// The region views receive no arguments. They read their list URLs from the static
			// summerRegionsListUrl and winterRegionsListUrl fields.
			fragment = new FragmentWinterRegionsView();
		} else if (tab.getType().compareToIgnoreCase("summerregionsview") == 0) {
			fragment = new FragmentSummerRegionsView();
		} else if (tab.getType().compareToIgnoreCase("snowtrexSearch") == 0) {
			fragment = new FragmentSnowtrexSearch();
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			fragment.setArguments(bundle);
		} else if (tab.getType().compareToIgnoreCase("grid") == 0) {
			fragment = new FragmentGrid();
			Bundle bundle = new Bundle();
			// The grid always receives its URL. The colours are only passed when non-zero, so a
			// colour of 0 counts as "not configured" and the grid uses its own default.
			bundle.putString("url", tab.getUrl());
			if (tab.getFontColor() != 0) {
				bundle.putInt("fontColor", tab.getFontColor());
			}
			if (tab.getGridColor() != 0) {
				bundle.putInt("gridColor", tab.getGridColor());
			}
			// A border width of 0 is passed through, while any negative value is left out as "not
			// set". This is unlike the colours, where 0 is the value that gets left out.
			if (tab.getBorderWidth() >= 0) {
				bundle.putInt("borderWidth", tab.getBorderWidth());
			}
			// The header keys are only added when a background image exists. headerType and
			// headerUrl go in together or not at all, so a receiver never gets one without the
			// other.
			if (tab.getHeaderBackgroundImage() != null) {
				bundle.putInt("headerHeight", tab.getHeaderHeight());
				bundle.putString("headerBackgroundImage", tab.getHeaderBackgroundImage());
				if (tab.getHeaderType() != null && tab.getHeaderUrl() != null) {
					bundle.putString("headerType", tab.getHeaderType());
					bundle.putString("headerUrl", tab.getHeaderUrl());
				}
				// headerFixedPosition is only sent along with a header image. Without an image the
				// key is absent, and the fragment falls back to whatever default getBoolean gives.
				bundle.putBoolean("headerFixedPosition", tab.getHeaderFixedPosition());
			}
			fragment.setArguments(bundle);
		} else if (tab.getType().compareToIgnoreCase("webApp") == 0) {
			fragment = new FragmentWeb();
			Bundle bundle = new Bundle();
			bundle.putString("url", tab.getUrl());
			fragment.setArguments(bundle);
		} else if (tab.getType().compareToIgnoreCase("winterRegionsDetail") == 0) {
			fragment = new FragmentWinterRegionsDetail();
			Bundle bundle = new Bundle();
			bundle.putString("url", tab.getUrl());
			fragment.setArguments(bundle);
		} else if (tab.getType().compareToIgnoreCase("bestOfList") == 0) {
			// The best-of list is the only URL-based page that also receives its position, next to
			// the URL and the optional header keys.
			fragment = new FragmentBestOfList();
			Bundle bundle = new Bundle();
			bundle.putString("url", tab.getUrl());
			bundle.putInt("position", position);
			if (tab.getHeaderBackgroundImage() != null) {
				bundle.putInt("headerHeight", tab.getHeaderHeight());
				bundle.putString("headerBackgroundImage", tab.getHeaderBackgroundImage());
				if (tab.getHeaderType() != null && tab.getHeaderUrl() != null) {
					bundle.putString("headerType", tab.getHeaderType());
					bundle.putString("headerUrl", tab.getHeaderUrl());
				}
			}
			fragment.setArguments(bundle);
		} else if (tab.getType().compareToIgnoreCase("bestOfDetail") == 0) {
			fragment = new FragmentBestOfDetail();
			Bundle bundle = new Bundle();
			bundle.putString("url", tab.getUrl());
			fragment.setArguments(bundle);
		} else if (tab.getType().compareToIgnoreCase("trackerSummary") == 0) {
			// The tracker summary only gets an arguments bundle when a header image exists.
			// Otherwise setArguments is never called and getArguments returns null inside that
			// fragment.
			fragment = new FragmentTrackerSummary();
			if (tab.getHeaderBackgroundImage() != null) {
				Bundle bundle = new Bundle();
				bundle.putInt("headerHeight", tab.getHeaderHeight());
				bundle.putString("headerBackgroundImage", tab.getHeaderBackgroundImage());
				if (tab.getHeaderType() != null && tab.getHeaderUrl() != null) {
					bundle.putString("headerType", tab.getHeaderType());
					bundle.putString("headerUrl", tab.getHeaderUrl());
				}
				fragment.setArguments(bundle);
			}
		} else if (tab.getType().compareToIgnoreCase("simpleISKIFreerideRegionsList") == 0) {
			// The new instance is also kept in the static field so FragmentHome can read its
			// favorites. A second tab of this type replaces the reference with the later instance.
			fragmentSimpleISKIFreerideRegionsList = new FragmentSimpleISKIFreerideRegionsList();
			Bundle bundle = new Bundle();
			bundle.putString("url", tab.getUrl());
			if (tab.getHeaderBackgroundImage() != null) {
				bundle.putInt("headerHeight", tab.getHeaderHeight());
				bundle.putString("headerBackgroundImage", tab.getHeaderBackgroundImage());
				if (tab.getHeaderType() != null && tab.getHeaderUrl() != null) {
					bundle.putString("headerType", tab.getHeaderType());
					bundle.putString("headerUrl", tab.getHeaderUrl());
				}
			}
			fragmentSimpleISKIFreerideRegionsList.setArguments(bundle);
			fragment = fragmentSimpleISKIFreerideRegionsList;
		} else {
			// Unknown types get a bare Fragment. Its default onCreateView returns no view, so the
			// page is empty and there is no error.
			fragment = new Fragment();
		}
		return fragment;
	}

	@Override
	public int getCount() {
		// The page count follows listTabs. Changing the list requires the adapter to be told,
		// otherwise positions and getItem fall out of step.
		return listTabs.size();
	}

	/*FragmentSnowtrexSearch*/
	public static class FragmentSnowtrexSearch extends Fragment implements FragmentInterface, DialogResult {

		/**
		 * Looked up in onCreate from listTabs. Its header URL is the base of every form request
		 * that generateUrl builds.
		 */
		private Tab tab = null;
		private View view = null;

		/**
		 * frameLayoutLoading covers the first load. frameLayoutLoadingSearch covers reloads that
		 * follow a selection. createView tells the two cases apart by which of them is visible.
		 */
		private FrameLayout frameLayoutLoading = null;
		private FrameLayout frameLayoutSearch = null;
		private FrameLayout frameLayoutLoadingSearch = null;
		private FrameLayout frameLayoutArrival = null;
		private FrameLayout frameLayoutDuration = null;
		private LinearLayout linearLayoutLoading = null;
		private LinearLayout linearLayoutMessage = null;
		private TextView textViewSearchButton = null;
		private TextView textViewArrival = null;
		private TextView textViewArrivalButton = null;
		private TextView textViewDestination = null;
		private TextView textViewAutocomplete = null;
		private TextView textViewDuration = null;
		private TextView textViewDurationButton = null;
		private ListView listViewAutocomplete = null;
		private FrameLayout frameLayoutAutocomplete = null;
		private EditText editTextDestination = null;
		private FrameLayout frameLayoutBorderLeft = null;
		private FrameLayout frameLayoutBorderBottom = null;
		private FrameLayout frameLayoutBorderRight = null;
		private FrameLayout frameLayoutDelete = null;
		
		/**
		 * searchType and searchUrl describe the search that the search button starts. They come
		 * from the <search> element of the latest form XML and are replaced on every reload.
		 */
		private String searchType = null;
		private String searchTitle = null;
		private String searchUrl = null;
		/**
		 * Each of the three form dimensions has a label, a current title shown to the user, and
		 * the current parameter name and value that generateUrl appends to the request.
		 */
		private String destinationTitle = null;
		private String destinationPlaceholder = null;
		private String destinationAutocompleteUrl = null;
		private String destinationCurrentValue = null;
		private String destinationCurrentTitle = null;
		private String destinationCurrentParameter = null;
		private String arrivalTitle = null;
		/**
		 * The arrival options are kept as three parallel lists. Index i of each list belongs to
		 * the same option, so a dialog index can be used directly on all three.
		 */
		private List<String> arrivalItemsValue = null;
		private List<String> arrivalItemsTitle = null;
		private List<String> arrivalItemsParameter = null;
		/**
		 * An empty current value means "no arrival chosen". generateUrl and AutocompleteTask then
		 * leave the arrival parameter out.
		 */
		private String arrivalCurrentValue = null;
		private String arrivalCurrentTitle = null;
		private String arrivalCurrentParameter = null;
		private String durationTitle = null;
		/**
		 * The duration options use the same parallel layout as the arrival options. Unlike the
		 * arrival lists, they never contain "#" header rows.
		 */
		private List<String> durationItemsValue = null;
		private List<String> durationItemsTitle = null;
		private List<String> durationItemsParameter = null;
		private String durationCurrentValue = null;
		private String durationCurrentTitle = null;
		private String durationCurrentParameter = null;
		
		/**
		 * Starts as the tab's header URL. generateUrl rebuilds it with the current selections, and
		 * LoadXmlTask downloads it.
		 */
		private String url = null;
		/**
		 * Response stream handed from LoadXmlTask to generateContent through this field. It is
		 * replaced on every load, and the parser reads from wherever it currently points.
		 */
		private InputStream data = null;
		private DialogCustom dialogCustom = null;
		
		/**
		 * Set to the time of the most recent keystroke. An AutocompleteTask only shows its results
		 * when its own stamp equals this one, so answers that arrive late for older keystrokes are
		 * dropped.
		 */
		private long queryTimestamp = 0;
		/**
		 * Tells onCreateView whether LoadXmlTask has already delivered. When it has, the view is
		 * built right away; otherwise onPostExecute builds it when the load ends.
		 */
		private boolean loadXmlTaskFinished = false;
		private boolean xmlLoadedSuccessful = false;
		private int position = 0;
		private TextWatcher textWatcher = null;
		/**
		 * True only until the first selection. generateUrl clears it, after which filtered URLs
		 * are neither saved to the cache nor read back from it.
		 */
		private boolean useCache = true;
		/**
		 * The last destination text the user submitted. clearFocus puts it back into an emptied
		 * field, and onTextChanged keeps the active element registered while it is non-empty.
		 */
		protected String lastSearch = "";
		private InputMethodManager inputMethodManager = null;
		
		/**
		 * Tracks whether this fragment opened the soft keyboard. It keeps the click and focus
		 * handlers from showing the keyboard twice, and clearFocus from hiding a keyboard it never
		 * opened.
		 */
		private boolean keyboardVisible = false;
		private boolean activeElementVisible = false;
		/**
		 * One-shot flag. When set, the next clearFocus leaves the autocomplete list showing and
		 * then clears the flag.
		 */
		private boolean keepListViewVisible = false;

		/**
		 * Autocomplete requests that arrive while five are already running wait in this queue.
		 * Each finished task starts the oldest waiting one.
		 */
		private List<AutocompleteTask> autocompleteTaskQueue = new ArrayList<AutocompleteTask>();
		private int runningAutocompleteTaskCount = 0;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A null static context means the adapter has not been set up. The fragment asks the
			// hosting CoverPicture activity to remove it by tag and starts no loading.
			if (AppSectionsPagerAdapter.context == null) {
				((CoverPicture)getActivity()).removeFragment(getTag());
			} else {
				// The position argument comes from getItem. The Tab is read back from the shared
				// list, and its header URL is taken as the address of the form definition.
				position = getArguments().getInt("position");
				tab = AppSectionsPagerAdapter.listTabs.get(position);
				url = tab.getHeaderUrl();
				// Loading starts in onCreate, before any view exists. The result may therefore
				// arrive either before or after onCreateView, which is why loadXmlTaskFinished
				// exists.
				LoadXmlTask loadXmlTask = new LoadXmlTask();
				loadXmlTask.execute();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			if (AppSectionsPagerAdapter.context != null) {
				// The layout is inflated from the static context with no parent, and the container
				// the framework passes in is not used.
				view = LayoutInflater.from(AppSectionsPagerAdapter.context).inflate(R.layout.snowtrex_search, null);
				findViewsById();
				// If the XML arrived first, the view is built now. Otherwise
				// LoadXmlTask.onPostExecute calls createView once the download ends.
				if (loadXmlTaskFinished) {
					createView();
				}
				return view;
			}
			return null;
		}

		/**
		 * Caches every view this fragment touches. It must run on the freshly inflated view before
		 * createView, since every branch of createView uses these fields.
		 */
		private void findViewsById() {
			linearLayoutLoading = (LinearLayout)view.findViewById(R.id.linearLayoutLoading);
			linearLayoutMessage = (LinearLayout)view.findViewById(R.id.linearLayoutMessage);
			frameLayoutLoading = (FrameLayout)view.findViewById(R.id.frameLayoutLoading);
			frameLayoutLoadingSearch = (FrameLayout)view.findViewById(R.id.frameLayoutLoadingSearch);
			frameLayoutSearch = (FrameLayout)view.findViewById(R.id.frameLayoutSearch);
			textViewSearchButton = (TextView)view.findViewById(R.id.textViewSearchButton);
			frameLayoutArrival = (FrameLayout)view.findViewById(R.id.frameLayoutArrival);
			textViewArrivalButton = (TextView)view.findViewById(R.id.textViewArrivalButton);
			textViewArrival = (TextView)view.findViewById(R.id.textViewArrival);
			frameLayoutDuration = (FrameLayout)view.findViewById(R.id.frameLayoutDuration);
			textViewDurationButton = (TextView)view.findViewById(R.id.textViewDurationButton);
			textViewDuration = (TextView)view.findViewById(R.id.textViewDuration);
			textViewDestination = (TextView)view.findViewById(R.id.textViewDestination);
					
			listViewAutocomplete = (ListView)view.findViewById(R.id.listViewAutocomplete);
			frameLayoutAutocomplete = (FrameLayout)view.findViewById(R.id.frameLayoutAutocomplete);
			textViewAutocomplete = (TextView)view.findViewById(R.id.textViewAutocomplete);
			editTextDestination = (EditText)view.findViewById(R.id.editTextSearch);
			
			frameLayoutBorderLeft = (FrameLayout)view.findViewById(R.id.frameLayoutBorderLeft);
			frameLayoutBorderBottom = (FrameLayout)view.findViewById(R.id.frameLayoutBorderBottom);
			frameLayoutBorderRight = (FrameLayout)view.findViewById(R.id.frameLayoutBorderRight);
			frameLayoutDelete = (FrameLayout)view.findViewById(R.id.frameLayoutDelete);
		}
		
		/**
		 * Builds the form from the parsed XML or shows a failure. A visible
		 * frameLayoutLoadingSearch marks a reload after a selection; otherwise this is the first
		 * load, and the full-screen loader is what gets hidden.
		 */
		private void createView() {
			if (xmlLoadedSuccessful) {
				// Duration uses request code 0. dialogResult uses that code to apply the chosen
				// index to the duration lists.
				frameLayoutDuration.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is given only the titles. The index it returns is mapped back
						// to a parameter and value through the parallel lists.
						dialogCustom = new DialogCustom(context, R.style.dialog, 0, FragmentSnowtrexSearch.this, durationItemsTitle.toArray(new String[durationItemsTitle.size()]), null, durationTitle, null, null);
						dialogCustom.show();
					}
				});
				textViewDurationButton.setText(durationCurrentTitle);
				textViewDuration.setText(durationTitle);
				frameLayoutArrival.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Arrival uses request code 1. Its titles can include "#"-prefixed group
						// headers, whose parameter and value are empty. If such an index comes
						// back, arrival ends up empty and generateUrl leaves it out of the
						// request.
						dialogCustom = new DialogCustom(context, R.style.dialog, 1, FragmentSnowtrexSearch.this, arrivalItemsTitle.toArray(new String[arrivalItemsTitle.size()]), null, arrivalTitle, null, null);
						dialogCustom.show();
					}
				});
				textViewArrivalButton.setText(arrivalCurrentTitle);
				textViewArrival.setText(arrivalTitle);
				// The search button only proceeds when searchUrl contains "?", which means the
				// server included at least one query parameter. For example "…/search" is refused
				// and "…/search?d=7" is opened.
				frameLayoutSearch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (searchUrl.contains("?")) {
							// TypeManager turns the type and URL into an Intent. A null intent
							// means nothing is started and no message is shown.
							Intent intent = TypeManager.getInstance(context).getIntent(searchType, searchUrl, "", -1, -1, null);
							if (intent != null) {
								if (intent.getExtras() != null) {
									// When the intent's extras carry ignoreOnRestartForCount, the
									// activity is told through setIgnoreOnRestartForCount before
									// the new screen starts.
									if (intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
										((CoverPicture) context).setIgnoreOnRestartForCount();
									}
								}
								startActivity(intent);
							}
						}
						else {
							String message = getResources().getString(R.string.choose_at_least_one_parameter_to_narrow_down_your_search);
							String positiveButtonText = getResources().getString(R.string.ok);
							// Request code 3 is a plain message with one OK button. dialogResult
							// does nothing for this code.
							dialogCustom = new DialogCustom(context, R.style.dialog, 3, FragmentSnowtrexSearch.this, null, message, null, positiveButtonText, null);
							dialogCustom.show();
						}
					}
				});
				textViewSearchButton.setText(searchTitle);
				textViewDestination.setText(destinationTitle);
				editTextDestination.setHint(destinationPlaceholder);
				// The field shows the current destination title from the XML. The text watcher is
				// only added further down, so this setText starts no autocomplete request.
				editTextDestination.setText(destinationCurrentTitle);
				((EditTextSearchBar) editTextDestination).setFragment(this);
				// Looked up once here and kept. The click, focus and delete handlers and
				// clearFocus use it to show and hide the keyboard.
				inputMethodManager = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
				// On the keyboard's search key, the typed text becomes lastSearch.
				// keepListViewVisible is set first so that the clearFocus call leaves the
				// autocomplete results on screen.
				editTextDestination.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							keepListViewVisible = true;
							clearFocus();
							lastSearch = editTextDestination.getText().toString();
							performSearch();
						}
						// Returning false leaves the editor action unconsumed, so the default
						// handling for the key still runs.
						return false;
					}
				});
				// A tap opens the keyboard only once, guarded by keyboardVisible. It also
				// registers this fragment with the activity through addKeyboard; clearFocus undoes
				// that with removeKeyboard. The autocomplete panel is shown on every tap.
				editTextDestination.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!keyboardVisible) {
							editTextDestination.setFocusable(true);
							editTextDestination.setFocusableInTouchMode(true);
							editTextDestination.requestFocus();
							setColor(getResources().getColor(R.color.active));
							inputMethodManager.showSoftInput(editTextDestination, 0);
							keyboardVisible = true;
							((CoverPicture) context).addKeyboard(FragmentSnowtrexSearch.this);
						}
						frameLayoutAutocomplete.setVisibility(View.VISIBLE);
					}
				});
				// Gaining focus first closes any open active element, then opens the keyboard the
				// same way a tap does. Losing focus does nothing here; clearFocus handles that
				// path.
				editTextDestination.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							if (activeElementVisible) {
								hideActiveElement();
								activeElementVisible = false;
							}
							if (!keyboardVisible) {
								editTextDestination.setFocusable(true);
								editTextDestination.setFocusableInTouchMode(true);
								editTextDestination.requestFocus();
								setColor(getResources().getColor(R.color.active));
								inputMethodManager.showSoftInput(editTextDestination, 0);
								keyboardVisible = true;
								((CoverPicture) context).addKeyboard(FragmentSnowtrexSearch.this);
							}
							frameLayoutAutocomplete.setVisibility(View.VISIBLE);
						}
					}
				});
				// Every text change, including ones made by setText in clearFocus, setText and
				// onBackPressed, starts an autocomplete request for the whole current text.
				textWatcher = new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						queryTimestamp = System.currentTimeMillis();
						// The query is encoded with the one-argument URLEncoder.encode, which uses
						// the platform default charset and turns spaces into "+".
						AutocompleteTask autocompleteTask = new AutocompleteTask(URLEncoder.encode(s.toString()), queryTimestamp);
						// At most five requests run at once. For example, typing six characters
						// quickly runs five tasks and queues the sixth until one of them finishes.
						if (runningAutocompleteTaskCount < 5) {
							runningAutocompleteTaskCount++;
							autocompleteTask.execute(new Void[0]);
						}
						else {
							autocompleteTaskQueue.add(autocompleteTask);
						}
						// The delete button appears with the first character and registers this
						// fragment as the active element. When the text becomes empty the button
						// is hidden, and the element is only unregistered when no search is in
						// effect.
						if (s.length() == 1 && frameLayoutDelete.getVisibility() == View.GONE) {
							frameLayoutDelete.setVisibility(View.VISIBLE);
							((CoverPicture) context).addActiveElement(FragmentSnowtrexSearch.this);
						}
						else if (s.length() == 0 && frameLayoutDelete.getVisibility() == View.VISIBLE) {
							frameLayoutDelete.setVisibility(View.GONE);
							if (lastSearch.length() == 0) {
								((CoverPicture) context).removeActiveElement();
							}
						}
					}

					@Override
					public void afterTextChanged(Editable s) {}
				};
				editTextDestination.addTextChangedListener(textWatcher);
				frameLayoutDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (activeElementVisible) {
							hideActiveElement();
							activeElementVisible = false;
						}
						editTextDestination.setText("");
						if (!keyboardVisible) {
							editTextDestination.setFocusable(true);
							editTextDestination.setFocusableInTouchMode(true);
							editTextDestination.requestFocus();
							setColor(getResources().getColor(R.color.active));
							inputMethodManager.showSoftInput(editTextDestination, 0);
							keyboardVisible = true;
							((CoverPicture) context).addKeyboard(FragmentSnowtrexSearch.this);
						}
					}
				});
				// Rows whose title starts with "#" are group headers made by
				// generateContentAutocomplete, and taps on them are ignored. A real row sets the
				// destination parameter and value and reloads the form, and the server's answer
				// supplies the new current titles.
				listViewAutocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						SnowtrexAutocompleteItem item = (SnowtrexAutocompleteItem) parent.getItemAtPosition(position);
						if (!item.getTitle().startsWith("#")) { // No Header
							clearFocus();
							destinationCurrentParameter = item.getParameter();
							destinationCurrentValue = item.getValue();
							generateUrl();
							frameLayoutLoadingSearch.setVisibility(View.VISIBLE);
							LoadXmlTask loadXmlTask = new LoadXmlTask();
							loadXmlTask.execute();
						}
					}
				});
				// Only the indicator that is showing is hidden: the small one after a reload, or
				// the full-screen one after the first load.
				if (frameLayoutLoadingSearch.getVisibility() == View.VISIBLE) {
					frameLayoutLoadingSearch.setVisibility(View.GONE);
				}
				else {
					frameLayoutLoading.setVisibility(View.GONE);
				}
			}
			else {
				// A failed reload keeps the existing form and shows a no-connection dialog with
				// request code 2. A failed first load replaces the loader with the message layout,
				// because there is no form to keep.
				if (frameLayoutLoadingSearch.getVisibility() == View.VISIBLE) {
					frameLayoutLoadingSearch.setVisibility(View.GONE);
					dialogCustom = new DialogCustom(context, R.style.dialog, 2, FragmentSnowtrexSearch.this, null, getResources().getString(R.string.message_no_internet_connection), null, getResources().getString(R.string.ok), null);
					dialogCustom.show();
				}
				else {
					linearLayoutLoading.setVisibility(View.GONE);
					linearLayoutMessage.setVisibility(View.VISIBLE);
				}
			}
		}
		
		/**
		 * Fills the form fields from the XML in one pass. Boolean flags record which elements the
		 * parser is inside, and the same tag names (title, parameter, value) are routed by those
		 * flags. nextText consumes the text and the closing tag, so END_TAG is never seen for
		 * those leaf elements.
		 */
		private boolean generateContent() {
			boolean result = false;
			XmlPullParserFactory xmlPullParserFactory;
			XmlPullParser xmlPullParser;
			try {
				xmlPullParserFactory = XmlPullParserFactory.newInstance();
				xmlPullParserFactory.setNamespaceAware(true);
				xmlPullParser = xmlPullParserFactory.newPullParser();
				xmlPullParser.setInput(data, null);
				int event = xmlPullParser.getEventType();
				boolean destination = false;
				boolean duration = false;
				boolean arrival = false;
				boolean search = false;
				boolean current = false;
				boolean group = false;
				boolean groups = false;
				// The option lists are recreated on each parse, so a reload replaces every option.
				// The current title, parameter and value fields are not cleared, so an element
				// missing from a reload keeps its previous value.
				durationItemsTitle = new ArrayList<>();
				durationItemsParameter = new ArrayList<>();
				durationItemsValue = new ArrayList<>();
				// These accumulators collect one option and are only read at the </item> end tag.
				// They are not reset after an item, so an item that lacks a field carries over the
				// previous item's value.
				String durationItemTitle = "";
				String durationItemParameter = "";
				String durationItemValue = "";
				arrivalItemsTitle = new ArrayList<>();
				arrivalItemsParameter = new ArrayList<>();
				arrivalItemsValue = new ArrayList<>();
				String arrivalItemTitle = "";
				String arrivalItemParameter = "";
				String arrivalItemValue = "";
				// Tag checks use compareToIgnoreCase. Start tags that match nothing, such as
				// <item> or <groups> content outside a known section, are skipped without error.
				while (event != XmlPullParser.END_DOCUMENT)  {
					if (event == XmlPullParser.START_TAG) {
						if (xmlPullParser.getName().compareToIgnoreCase("destination") == 0) {
							destination = true;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("duration") == 0) {
							duration = true;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("arrival") == 0) {
							arrival = true;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("search") == 0) {
							search = true;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("current") == 0) {
							current = true;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("group") == 0) {
							// A <group> start marks the next arrival title inside <groups> as a
							// header. The flag is only cleared when that title is read, not at
							// </group>.
							group = true;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("groups") == 0) {
							groups = true;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("title") == 0) {
							// The search section is checked before the others, so a title inside
							// <search> is never taken as an arrival, duration or destination
							// label.
							if (search) {
								searchTitle = xmlPullParser.nextText();
							}
							else if (arrival) {
								if (groups) {
									if (group) {
										String temp = xmlPullParser.nextText();
										if (temp.length() > 0) {
											// A non-empty group title becomes a "#"-prefixed
											// header row with empty parameter and value. This
											// keeps the three arrival lists the same length and in
											// step.
											arrivalItemsTitle.add("#" + temp);
											arrivalItemsParameter.add("");
											arrivalItemsValue.add("");
										}
										group = false;
									}
									else {
										// Titles of items inside arrival groups wait in the
										// accumulator until </item> adds them.
										arrivalItemTitle = xmlPullParser.nextText();
									}
								}
								else if (current) {
									arrivalCurrentTitle = xmlPullParser.nextText();
								}
								else {
									arrivalTitle = xmlPullParser.nextText();
								}
							}
							else if (duration) {
								if (groups) {
									// Duration titles inside <groups> are all treated as item
									// titles. A group title there is overwritten by the next
									// item's title before </item> stores it.
									durationItemTitle = xmlPullParser.nextText();
								}
								else if (current) {
									durationCurrentTitle = xmlPullParser.nextText();
								}
								else {
									durationTitle = xmlPullParser.nextText();
								}
							}
							else if (destination) {
								if (current) {
									destinationCurrentTitle = xmlPullParser.nextText();
								}
								else {
									destinationTitle = xmlPullParser.nextText();
								}
							}
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("parameter") == 0) {
							if (arrival) {
								if (groups) {
									arrivalItemParameter = xmlPullParser.nextText();
								}
								else if (current) {
									arrivalCurrentParameter = xmlPullParser.nextText();
								}
							}
							else if (duration) {
								if (groups) {
									durationItemParameter = xmlPullParser.nextText();
								}
								else if (current) {
									durationCurrentParameter = xmlPullParser.nextText();
								}
							}
							else if (destination) {
								// The destination has no option list. Its parameter and value go
								// straight into the current fields, with no check of the current
								// flag.
								destinationCurrentParameter = xmlPullParser.nextText();
							}
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("value") == 0) {
							if (arrival) {
								if (groups) {
									arrivalItemValue = xmlPullParser.nextText();
								}
								else if (current) {
									arrivalCurrentValue = xmlPullParser.nextText();
								}
							}
							else if (duration) {
								if (groups) {
									durationItemValue = xmlPullParser.nextText();
								}
								else if (current) {
									durationCurrentValue = xmlPullParser.nextText();
								}
							}
							else if (destination) {
								destinationCurrentValue = xmlPullParser.nextText();
							}
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("type") == 0) {
							if (search) {
								searchType = xmlPullParser.nextText();
							}
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("url") == 0) {
							if (search) {
								searchUrl = xmlPullParser.nextText();
							}
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("placeholder") == 0) {
							if (destination) {
								destinationPlaceholder = xmlPullParser.nextText();
							}
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("autocompleteUrl") == 0) {
							if (destination) {
								destinationAutocompleteUrl = xmlPullParser.nextText();
							}
						}
					}
					else if (event == XmlPullParser.END_TAG) {
						// Options are only stored at </item>, and only inside <groups>. Items
						// outside a groups element are read but never added.
						if (xmlPullParser.getName().compareToIgnoreCase("item") == 0) {
							if (duration) {
								if (groups) {
									durationItemsTitle.add(durationItemTitle);
									durationItemsParameter.add(durationItemParameter);
									durationItemsValue.add(durationItemValue);
								}
							}
							else if (arrival) {
								if (groups) {
									arrivalItemsTitle.add(arrivalItemTitle);
									arrivalItemsParameter.add(arrivalItemParameter);
									arrivalItemsValue.add(arrivalItemValue);
								}
							}
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("destination") == 0) {
							destination = false;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("duration") == 0) {
							duration = false;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("arrival") == 0) {
							arrival = false;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("search") == 0) {
							search = false;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("current") == 0) {
							// The section flags are cleared at their end tags, so a title that
							// follows </current> inside arrival or duration is read as the section
							// label again.
							current = false;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("groups") == 0) {
							groups = false;
						}
					}
					event = xmlPullParser.next();
				}
				// true only when the whole document was parsed. A parser or stream error returns
				// false, and LoadXmlTask turns that into result 1.
				result = true;
			} catch (XmlPullParserException e) {
				result = false;
				e.printStackTrace();
			} catch (IOException e) {
				result = false;
				e.printStackTrace();
			}
			return result;
		}

        /**
         * The search page has no map, so the three map callbacks of FragmentInterface do nothing
         * here.
         */
        @Override
        public void showMap() {

        }

        @Override
        public void hideMap() {

        }

        @Override
        public void mapIsVisible() {
        }

        /**
         * Downloads and parses the form XML off the main thread. It returns 0 on success and 1 on
         * any failure, and onPostExecute turns that into xmlLoadedSuccessful.
         */
        private class LoadXmlTask extends AsyncTask<Void, Void, Integer> {

            @Override
            protected Integer doInBackground(Void... params) {
                // A null stream is treated as a failed download.
                data = HttpManager.getInstance(context).httpGetInputStream(url);
                if (data != null) {
                    if (useCache) {
                        // On the first load the response is saved to the cache. When saving
                        // succeeds, parsing reads the cached copy instead of the original stream;
                        // when it fails, the original stream is parsed.
                        if (CacheManager.getInstance(context).saveInputStream(url, data)) {
                            data = CacheManager.getInstance(context).retrieveInputStream(url);
                        }
                    }
                    // generateContent runs on this background thread and writes the form fields
                    // that createView later reads on the main thread.
                    if (generateContent()) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    // Fall back to the cached copy when the download failed.
                    if (useCache) {
                        data = CacheManager.getInstance(context).retrieveInputStream(url);
                        if (data != null) {
                            if (generateContent()) {
                                return 0;
                            }
                        }
                    }
                    return 1;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Any other result value leaves xmlLoadedSuccessful as it was. Only 0 and 1 are
                // ever returned.
                if (result == 0) {
                    xmlLoadedSuccessful = true;
                } else if (result == 1) {
                    xmlLoadedSuccessful = false;
                }
                // createView runs before loadXmlTaskFinished is set. An onCreateView that runs
                // after this point then builds the view a second time from the already parsed
                // data.
                createView();
                loadXmlTaskFinished = true;
            }

        }

        /**
         * Fetches autocomplete rows for one query. Each task carries the timestamp of the
         * keystroke that started it and compares it to the fragment's latest stamp when it
         * finishes.
         */
        private class AutocompleteTask extends AsyncTask<Void, Void, Integer> {

            /**
             * Already URL-encoded by onTextChanged, and appended to the request as the query
             * parameter.
             */
            private String queryParamter;
            private List<SnowtrexAutocompleteItem> list;
            private long queryTimestamp;
            private SnowtrexAutocompleteAdapter adapter;

            public AutocompleteTask(String parameter, long queryTimestamp) {
                this.queryParamter = parameter;
                this.queryTimestamp = queryTimestamp;
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // The query is added with "?" or "&" depending on whether the base URL already has
                // a query. For example "…/ac" becomes "…/ac?query=ber", and "…/ac?x=1" becomes
                // "…/ac?x=1&query=ber".
                String url;
                if (destinationAutocompleteUrl.contains("?")) {
                    url = destinationAutocompleteUrl + "&query=" + queryParamter;
                } else {
                    url = destinationAutocompleteUrl + "?query=" + queryParamter;
                }
                // The current duration and arrival selections are appended, but only when
                // non-empty, so suggestions match the chosen travel period. Example result:
                // "…/ac?query=ber&d=7".
                if (durationCurrentValue.length() > 0) {
                    if (url.contains("?")) {
                        url += "&" + durationCurrentParameter + "=" + durationCurrentValue;
                    } else {
                        url += "?" + durationCurrentParameter + "=" + durationCurrentValue;
                    }
                }
                if (arrivalCurrentValue.length() > 0) {
                    if (url.contains("?")) {
                        url += "&" + arrivalCurrentParameter + "=" + arrivalCurrentValue;
                    } else {
                        url += "?" + arrivalCurrentParameter + "=" + arrivalCurrentValue;
                    }
                }
                InputStream data;
                // The list and the adapter are built on the background thread and filled by the
                // parser. The adapter is only attached to the ListView in onPostExecute.
                list = new ArrayList<SnowtrexAutocompleteItem>();
                adapter = new SnowtrexAutocompleteAdapter(context, list);
                data = HttpManager.getInstance(context).httpGetInputStream(url);
                if (data != null) {
                    // A parse failure and a missing stream both return 1, which onPostExecute
                    // shows as a no-connection message.
                    if (!generateContentAutocomplete(data, list, adapter)) {
                        return 1;
                    }
                } else {
                    return 1;
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Only the result of the latest query is shown.
                if (queryTimestamp == FragmentSnowtrexSearch.this.queryTimestamp) {
                    // The adapter is set even on failure, so an outdated result list is replaced
                    // by an empty one before the message appears.
                    listViewAutocomplete.setAdapter(adapter);
                    if (result == 0) {
                        // Success with zero rows shows the "no results" text. Success with rows
                        // hides the message line.
                        if (adapter.getCount() > 0) {
                            textViewAutocomplete.setVisibility(View.GONE);
                        } else {
                            textViewAutocomplete.setText(getResources()
                                    .getString(R.string.no_results));
                            textViewAutocomplete.setVisibility(View.VISIBLE);
                        }
                    } else if (result == 1) {
                        textViewAutocomplete.setText(getResources()
                                .getString(R.string.message_no_internet_connection));
                        textViewAutocomplete.setVisibility(View.VISIBLE);
                    }
                }
                // Math.max keeps the counter from dropping below zero.
                runningAutocompleteTaskCount = Math.max(0, runningAutocompleteTaskCount - 1);
                // The oldest queued task is started and removed from the queue, one task per
                // finished task.
                if (runningAutocompleteTaskCount < 5 &&
                        autocompleteTaskQueue.size() > 0) {
                    AutocompleteTask task = autocompleteTaskQueue.get(0);
                    task.execute();
                    autocompleteTaskQueue.remove(task);
                }
            }

        }

        /**
         * Parses autocomplete rows into the list the adapter wraps. The title read just before
         * each <items> start becomes a "#" header row; then each </item> adds a normal row. For
         * example <title>Regions</title><items><item><title>X</title>… gives "#Regions" followed
         * by "X".
         */
        private boolean generateContentAutocomplete(InputStream data,
                                                    List<SnowtrexAutocompleteItem> list,
                                                    SnowtrexAutocompleteAdapter adapter) {
            try {
                XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
                xmlPullParserFactory.setNamespaceAware(true);
                XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
                xmlPullParser.setInput(data, null);
                int eventType = xmlPullParser.getEventType();
                String title = "";
                String parameter = "";
                String value = "";
                // -1 means "no flag". The value is reset after every header and item row.
                int countryCode = -1;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (xmlPullParser.getName().compareToIgnoreCase("items") == 0) {
                            list.add(new SnowtrexAutocompleteItem("#" + title, parameter, value,
                                    countryCode));
                            title = "";
                            parameter = "";
                            value = "";
                            countryCode = -1;
                        } else if (xmlPullParser.getName().compareToIgnoreCase("title") == 0) {
                            title = xmlPullParser.nextText();
                        } else if (xmlPullParser.getName().compareToIgnoreCase("parameter") == 0) {
                            parameter = xmlPullParser.nextText();
                        } else if (xmlPullParser.getName().compareToIgnoreCase("value") == 0) {
                            value = xmlPullParser.nextText();
                        } else if (xmlPullParser.getName().compareToIgnoreCase("countryCode") == 0) {
                            try {
                                // Resolve the flag drawable from the country code.
                                String countryCodeString = xmlPullParser.nextText();
                                // The flag drawable is found by reflection on R.drawable. The
                                // field name is "flag_" plus the part before the first dot, in
                                // lower case, so "XY.png" selects flag_xy. A missing field is
                                // logged and the previous countryCode value is kept.
                                countryCode = R.drawable.class.getField("flag_" + countryCodeString
                                        .split("\\.")[0].toLowerCase()).getInt(null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        if (xmlPullParser.getName().compareToIgnoreCase("item") == 0) {
                            list.add(new SnowtrexAutocompleteItem(title, parameter, value,
                                    countryCode));
                            title = "";
                            parameter = "";
                            value = "";
                            countryCode = -1;
                        }
                    }
                    eventType = xmlPullParser.next();
                }
                // true only when the document was read to its end. Rows added before an error stay
                // in the list but the task reports failure.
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
         * Receives the dialog choice by request code. Code 0 is duration and code 1 is arrival;
         * codes 2 and 3 are message dialogs and are ignored.
         */
        @Override
        public void dialogResult(int requestCode, int result) {
            // Duration.
            if (requestCode == 0) {
                // A negative result means no option was picked, and nothing changes.
                if (result > -1) {
                    // The index selects from the parallel lists, so the parameter and value always
                    // belong to the title the user saw at that position.
                    durationCurrentParameter = durationItemsParameter.get(result);
                    durationCurrentValue = durationItemsValue.get(result);
                    generateUrl();
                    // The form is reloaded with the new selection. The server's answer supplies
                    // the new current titles and search URL, which createView then shows.
                    frameLayoutLoadingSearch.setVisibility(View.VISIBLE);
                    LoadXmlTask loadXmlTask = new LoadXmlTask();
                    loadXmlTask.execute();
                }
            } else if (requestCode == 1) {
                // Arrival.
                if (result > -1) {
                    arrivalCurrentParameter = arrivalItemsParameter.get(result);
                    arrivalCurrentValue = arrivalItemsValue.get(result);
                    generateUrl();
                    frameLayoutLoadingSearch.setVisibility(View.VISIBLE);
                    LoadXmlTask loadXmlTask = new LoadXmlTask();
                    loadXmlTask.execute();
                }
            }
        }

        /**
         * Back first closes an open active element. Otherwise it clears the destination; with the
         * suggestion list hidden it also drops the destination selection and reloads the form, and
         * with the list showing it only closes the field and restores the current title.
         */
        @Override
        public void onBackPressed() {
            if (activeElementVisible) {
                hideActiveElement();
                activeElementVisible = false;
                if (lastSearch.length() == 0) {
                    ((CoverPicture) context).removeActiveElement();
                }
            } else {
                editTextDestination.setText("");
                // The text was just set to "", so lastSearch becomes empty as well.
                lastSearch = editTextDestination.getText().toString();
                performSearch();
                ((CoverPicture) context).removeActiveElement();
                // A hidden suggestion list means the destination was already applied. Its value is
                // cleared so the reload built by generateUrl leaves it out.
                if (frameLayoutAutocomplete.getVisibility() == View.GONE) {
                    destinationCurrentValue = "";
                    clearFocus();
                    generateUrl();
                    frameLayoutLoadingSearch.setVisibility(View.VISIBLE);
                    LoadXmlTask loadXmlTask = new LoadXmlTask();
                    loadXmlTask.execute();
                } else {
                    clearFocus();
                    // With the list open, nothing was applied yet. The field goes back to the
                    // destination title from the last loaded form.
                    setText();
                }
            }
        }

        private void performSearch() {

        }

        private void hideActiveElement() {

        }

        /**
         * The three border strips around the search field take one colour. The active colour marks
         * editing, and clearFocus sets a fixed neutral colour.
         */
        private void setColor(int color) {
            frameLayoutBorderLeft.setBackgroundColor(color);
            frameLayoutBorderBottom.setBackgroundColor(color);
            frameLayoutBorderRight.setBackgroundColor(color);
        }

        /**
         * Closes editing in a fixed order: drop focus, reset the border colour, hide the keyboard
         * if this fragment opened it, restore lastSearch into an empty field, then hide the
         * suggestions unless keepListViewVisible asked to keep them.
         */
        @Override
        public void clearFocus() {
            editTextDestination.clearFocus();
            setColor(Color.parseColor("#505050"));
            if (keyboardVisible) {
                inputMethodManager.hideSoftInputFromWindow(editTextDestination.getWindowToken(), 0);
                keyboardVisible = false;
                ((CoverPicture) context).removeKeyboard();
            }
            if (lastSearch.length() > 0 && editTextDestination.getText().length() == 0) {
                // This setText fires the text watcher and therefore starts another autocomplete
                // request.
                editTextDestination.setText(lastSearch);
            }
            if (!keepListViewVisible) {
                frameLayoutAutocomplete.setVisibility(View.GONE);
            } else {
                // The keep-visible request is used up by this one call and then cleared.
                keepListViewVisible = false;
            }
        }

        /**
         * Shows the destination title from the last loaded form. The delete button is shown if
         * that title is not empty, but it is never hidden here.
         */
        public void setText() {
            editTextDestination.setText(destinationCurrentTitle);
            if (editTextDestination.getText().length() > 0) {
                frameLayoutDelete.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Rebuilds the request URL from the tab's header URL every time, so repeated selections
         * never pile up. Duration, arrival and destination are appended in that order, each only
         * when its value is non-empty. For example base "…/form" with d=7 and a=sat gives
         * "…/form?d=7&a=sat".
         */
        private void generateUrl() {
            if (useCache) {
                // Once any selection is made, caching is off for the rest of this fragment's life.
                useCache = false;
            }
            url = tab.getHeaderUrl();
            if (durationCurrentValue.length() > 0) {
                if (url.contains("?")) {
                    url += "&" + durationCurrentParameter + "=" + durationCurrentValue;
                } else {
                    url += "?" + durationCurrentParameter + "=" + durationCurrentValue;
                }
            }
            if (arrivalCurrentValue.length() > 0) {
                if (url.contains("?")) {
                    url += "&" + arrivalCurrentParameter + "=" + arrivalCurrentValue;
                } else {
                    url += "?" + arrivalCurrentParameter + "=" + arrivalCurrentValue;
                }
            }
            if (destinationCurrentValue.length() > 0) {
                if (url.contains("?")) {
                    // Values are appended as they came from the XML or the autocomplete rows,
                    // without further encoding.
                    url += "&" + destinationCurrentParameter + "=" + destinationCurrentValue;
                } else {
                    url += "?" + destinationCurrentParameter + "=" + destinationCurrentValue;
                }
            }
        }
	}
	/*************************************************************************************************/

	/**
	 * A fragment that shows the summer regions list and map view.
	 */
    public static class FragmentSummerRegionsView extends Fragment
            implements FragmentInterface, DialogResult {

        /**
         * Tag used to find the child map fragment. showMap, hideMap and the map filter item look
         * the fragment up by this tag instead of keeping it across removal.
         */
        private static final String MAP_FRAGMENT_TAG = "mapFragmentTag";

        /**
         * Raw JSON text of the region list. It comes from the network or, as a fallback, from the
         * cache, and generateList parses it.
         */
        private String data;
        private View regionsView;
        private LayoutInflater layoutInflater;
        private InputMethodManager inputMethodManager;
        /**
         * Maps a Google Maps marker id to the position of its region in the adapter the latest
         * DrawPinsTask read. The info window handler uses it to find the region behind a tapped
         * marker.
         */
        private HashMap<String, Integer> hashMapMarkerMapping;
        private ImageView imageViewZoomIn;
        private ImageView imageViewZoomOut;
        private FrameLayout frameLayoutZoomIn;
        private FrameLayout frameLayoutZoomOut;
        private ImageView imageViewLock;
        private FrameLayout frameLayoutLock;
        private FrameLayout frameLayoutLockOverlay;
        private ImageView imageViewFilter1;
        private ImageView imageViewFilter2;
        private FrameLayout frameLayoutFilter;
        private FrameLayout frameLayoutFilterBackground;
        private FrameLayout frameLayoutFilterContainer;
        private ListView listViewFilter;
        private FrameLayout frameLayoutUserLocation;
        private FrameLayout frameLayoutLoadingMap;
        private FrameLayout frameLayoutBorderLeft;
        private FrameLayout frameLayoutBorderBottom;
        private FrameLayout frameLayoutBorderRight;
        private EditText editTextSearch;
        private FrameLayout frameLayoutDelete;
        /**
         * Bounding box of the drawn pins. The two "Set" flags tell the first pin, which sets both
         * ends, apart from later pins, which only widen them.
         */
        private boolean maxMinLatitudeSet = false;
        private double minLat;
        private double maxLat;
        private double minLon;
        private double maxLon;

        private boolean maxMinLongitudeSet = false;
        /**
         * Set by LoadJsonTask.onPostExecute. createView picks between the full UI and the error
         * message with it.
         */
        private boolean xmlLoadedSuccessful;
        private boolean loadXmlTaskFinished = false;
        private Location userLocation;
        private GoogleMap googleMap;
        private LatLngBounds latLngBounds;
        private SupportMapFragmentCustom supportMapFragmentCustom;
        private ListView listView;
        /**
         * Four adapters exist: all regions and favorites, each sorted by distance or by name. The
         * list shows whichever pair activeButton and currentFavorites select.
         */
        private SummerRegionsListAdapter adapterDistance;
        private SummerRegionsListAdapter adapterFavoritesDistance;
        private SummerRegionsListAdapter adapterAz;
        private SummerRegionsListAdapter adapterFavoritesAz;
        private FilterListAdapter adapterFilter;
        //0 = az, 1 = distance
        private int activeButton = 1;
        /**
         * currentFavorites is what the UI shows; previousFavorites is what the last redraw used.
         * checkIfDataChanged compares the two.
         */
        private boolean currentFavorites = false;
        private boolean previousFavorites = false;
        /**
         * The search text now in effect and the one the pins were last drawn with.
         */
        private String currentFilterText = "";
        private String previousFilterText = "";
        private DrawPinsTask drawPinsTask;
        /**
         * Set by the main thread to stop a running DrawPinsTask, and read on the task's background
         * thread. volatile makes the write visible there.
         */
        private volatile boolean cancelDrawPinsTask = false;
        /**
         * True from a DrawPinsTask's onPreExecute until its onPostExecute finishes drawing. New
         * draws check it to decide whether to cancel a running task first.
         */
        private boolean drawPinsTaskIsRunning = false;
        /**
         * Makes the first checkIfDataChanged call return true, so the first map view always draws
         * its pins.
         */
        private boolean mapClickedForFirstTime = true;
        /**
         * Id of the region a long-press dialog refers to. dialogResult reads it when the user
         * confirms.
         */
        private String regionId;
        /**
         * The selected category followed by "|", or empty for "all". It is put in front of the
         * search text in every filter string.
         */
        private String currentCategoryText = "";
        private String previousCategoryText = "";
        /**
         * Saved by hideMap and used once by the next DrawPinsTask to restore the camera instead of
         * fitting all pins. It is then cleared.
         */
        private CameraPosition cameraPosition = null;
        /**
         * Adapter position of the region whose pin was last tapped, or -1. A redraw that restores
         * the camera reopens that pin's info window.
         */
        private int activeMarker = -1;
        private boolean keyboardVisible = false;
        //Current search text
        protected String lastSearch = "";
        //Check if an active element is visible
        private boolean activeElementVisible = false;
        private TextView textViewFavorites;
        private boolean zoomInActive;
        private boolean zoomOutActive;
        /**
         * While locked, the overlay covers the map and the pager can be swiped. Unlocking hides
         * the overlay and stops swiping so the map gets gestures.
         */
        private boolean locked = true;
        /**
         * Filled by generateList in a fixed order: 0 name, 1 distance, 2 map, 3 divider, 4 all, 5
         * favorites, then four categories. The code uses activeButton, the literal 2 and size()-6
         * as indices into this order.
         */
        private List<FilterListItem> listFilterItems = new ArrayList<FilterListItem>();
        /**
         * The highlighted entry in the filter group (all, favorites or a category). Exactly one is
         * marked active at a time.
         */
        private FilterListItem filterListItemFilterFavoritesActive;
        /**
         * The highlighted entry in the view group (a list order or the map).
         */
        private FilterListItem filterListItemListMapActive;
        /**
         * Built on the background thread by DrawPinsTask and turned into markers on the main
         * thread.
         */
        private List<MarkerOptions> listMarkerOptions;
        // The adapter position of the item behind each MarkerOptions in listMarkerOptions
        private List<Integer> listMarkerItemIndex;
        private DialogCustom dialogCustom;
        /**
         * One decimal place, used for distances of 5 units or less.
         */
        private DecimalFormat decimalFormat = new DecimalFormat("0.0");
        /**
         * Region id to item. It resolves the stored favorite ids and the id picked in the
         * long-press dialog.
         */
        private HashMap<String, SummerRegionsListItem> hashMapResorts =
                new HashMap<String, SummerRegionsListItem>();
        /**
         * The same item objects appear in every list. Only the order differs.
         */
        private List<SummerRegionsListItem> listRegionsAz = new ArrayList<SummerRegionsListItem>();
        private List<SummerRegionsListItem> listRegionsDistance =
                new ArrayList<SummerRegionsListItem>();
        private List<SummerRegionsListItem> listFavoritesAz = new ArrayList<SummerRegionsListItem>();
        private List<SummerRegionsListItem> listFavoritesDistance =
                new ArrayList<SummerRegionsListItem>();
        /**
         * The favorites string is stored under "favoritesSummer". editor is kept so dialogResult
         * can write it back.
         */
        private SharedPreferences sharedPreferences;
        private SharedPreferences.Editor editor;
        private Intent broadcastIntent;
        private LinearLayout linearLayoutButtons1;
        /**
         * Bottom-bar rows that the filter button and the lock button are inserted into at runtime.
         */
        private LinearLayout linearLayoutButtons2;
        private LinearLayout.LayoutParams layoutParamsButton;
        private Resources resources;
        private LinearLayout linearLayoutList;
        private LinearLayout linearLayoutFilter;
        /**
         * Opening and closing animations for the filter panel. fillAfter keeps each view at its
         * end state.
         */
        private Animation filterAlphaIn;
        private Animation filterAlphaOut;
        private Animation filterTranslateIn;
        private Animation filterTranslateOut;
        /**
         * Whether the filter panel is open. The filter button uses it to choose between opening
         * and closing.
         */
        private boolean filterIn = false;
        private TextWatcher textWatcher;
        private MarkerOptions markerOptionsUserLocation;

        /**
         * Created while the fragment is set up, so posting to it runs on that thread. The waiting
         * thread in dialogResult uses it to set the adapter from the right thread.
         */
        private Handler handler = new Handler();
        /**
         * Re-attaches the favorites adapter that matches the current order. dialogResult replaces
         * the favorites adapters with new instances, and this puts the new one on the list.
         */
        private Runnable setAdapter = new Runnable() {
            public void run() {
                if (activeButton == 1) {
                    listView.setAdapter(adapterFavoritesDistance);
                } else {
                    listView.setAdapter(adapterFavoritesAz);
                }
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A null static context means the adapter has not been set up, so the fragment asks
            // the activity to remove it and loads nothing.
            if (context == null) {
                ((CoverPicture) getActivity()).removeFragment(getTag());
            } else {
                // Kept so that background and later callbacks can read strings and colours without
                // calling getResources each time.
                resources = getResources();
                // The JSON load starts in onCreate, so the list may be ready before or after
                // onCreateView.
                LoadJsonTask loadJsonTask = new LoadJsonTask();
                loadJsonTask.execute();
            }
        }

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                                 Bundle savedInstanceState) {
            if (context == null) {
                return null;
            } else {
                // Inflated from the static context with no parent. createView runs now only if
                // LoadJsonTask has already finished; otherwise the task calls it.
                regionsView = LayoutInflater.from(context)
                        .inflate(R.layout.regions_list, null);
                if (loadXmlTaskFinished) {
                    createView();
                }

                return regionsView;
            }

        }

		/**
		 * Loads the regions list from json, sorts it and builds the favorites and filter items.
		 * @return false if the json data could not be parsed
		 */
		private boolean generateList() {
			// user location: the newer of the last known gps and network fixes
			markerOptionsUserLocation = new MarkerOptions();
			// The anchor puts the centre of the location icon on the user's position.
			markerOptionsUserLocation.anchor(0.5f, 0.5f);
			// Both last known fixes are read, and the one with the later getTime wins. With no fix
			// at all, userLocation stays null and the marker has no position, so no user pin is
			// drawn.
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (locationGps != null) {
				if (locationNetwork != null) {
					if (locationGps.getTime() > locationNetwork.getTime()) {
						markerOptionsUserLocation.position(new LatLng(locationGps.getLatitude(), locationGps.getLongitude()));
						userLocation = locationGps;
					} else {
						markerOptionsUserLocation.position(new LatLng(locationNetwork.getLatitude(), locationNetwork.getLongitude()));
						userLocation = locationNetwork;
					}
				} else {
					markerOptionsUserLocation.position(new LatLng(locationGps.getLatitude(), locationGps.getLongitude()));
					userLocation = locationGps;
				}
			} else if (locationNetwork != null) {
				markerOptionsUserLocation.position(new LatLng(locationNetwork.getLatitude(), locationNetwork.getLongitude()));
				userLocation = locationNetwork;
			}

			// parse resorts json
			try {
				JSONTokener tokenizer = new JSONTokener(data);
				// The top-level value is checked with a separate tokenizer. Anything other than a
				// JSON object, such as an array, makes the whole load fail.
				if (!(new JSONTokener(data).nextValue() instanceof JSONObject)) {
					return false;
				}
				// The original tokenizer still stands at the start, so the object is parsed a
				// second time here.
				JSONObject jsonData = (JSONObject) tokenizer.nextValue();
				JSONArray jsonArrayData = jsonData.getJSONArray("items");
				float[] results = new float[3];
				UnitsManager unitsManager = UnitsManager.getInstance(context);

				for (int i = 0; i < jsonArrayData.length(); i++) {
					// Each region is parsed inside its own try. A region missing a required field
					// is logged and skipped, and the rest still load.
					try {
						JSONObject jsonListItem = jsonArrayData.getJSONObject(i);
						String id = String.valueOf(jsonListItem.getInt("id"));
						String name = jsonListItem.getString("name");
						String subtitle = "";
						if (!jsonListItem.isNull("subtitle")) {
							subtitle = jsonListItem.getString("subtitle");
						}
						String keywords = jsonListItem.getString("keywords");
						String categories = "";
						if (!jsonListItem.isNull("categories")) {
							categories = jsonListItem.getString("categories");
						}

						JSONObject location = jsonListItem.getJSONObject("location");
						double latitude = location.getDouble("latitude");
						double longitude = location.getDouble("longitude");

						String distance = null;
						// Used as the distance when no user location is known. The distance text
						// then stays null.
						float distanceFloat = 40075f;
						if (userLocation != null) {
							Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), latitude, longitude, results);
							// distanceBetween writes metres into results[0]. They are divided into
							// kilometres and then converted by UnitsManager to the unit shown.
							distanceFloat = results[0] / 1000;
							distanceFloat = unitsManager.getDistance(distanceFloat);
							// Above 5 the distance is rounded to a whole number, otherwise one
							// decimal is kept. For example 12.6 gives "13" and 3.14 gives "3.1",
							// with the locale's decimal separator.
							if (distanceFloat > 5) {
								distance = String.valueOf(Math.round(distanceFloat));
							} else {
								distance = decimalFormat.format(distanceFloat);
							}
						}

						int temperatureMin = jsonListItem.getInt("temperatureMin");
						// Temperatures are converted to the user's unit once, here, and stored
						// converted.
						temperatureMin = unitsManager.getTemperature(temperatureMin);

						int temperatureMax = jsonListItem.getInt("temperatureMax");
						temperatureMax = unitsManager.getTemperature(temperatureMax);

						String type = jsonListItem.getString("type");

						String url = jsonListItem.getString("url");

						int weatherIconResource = -1;
						try {
							String weatherIcon = jsonListItem.getString("weatherIcon");
							// The weather icon is found by reflection on R.drawable as "weather_"
							// plus the name before the first dot. A missing field leaves -1.
							weatherIconResource = R.drawable.class.getField("weather_" + weatherIcon.split("\\.")[0]).getInt(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						boolean weatherWarning = false;
						if (!jsonListItem.isNull("weatherWarning")) {
							weatherWarning = jsonListItem.getBoolean("weatherWarning");
						}
						
						SummerRegionsListItem summerRegionsListItem = new SummerRegionsListItem(id, name, subtitle, keywords, 
								categories, temperatureMin, temperatureMax, weatherIconResource, weatherWarning, 
								latitude, longitude, distanceFloat, distance, type, url);
						
						// The map and both full lists share the same item object, so one parsed
						// region appears in all three.
						hashMapResorts.put(id, summerRegionsListItem);
						listRegionsAz.add(summerRegionsListItem);
						listRegionsDistance.add(summerRegionsListItem);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}

			// Each list is sorted once with its own comparator. Filtering later happens inside the
			// adapters and does not re-sort.
			Collections.sort(listRegionsAz, SummerRegionsListComparatorAz.getInstance());
			Collections.sort(listRegionsDistance, SummerRegionsListComparatorDistance.getInstance());

			adapterAz = new SummerRegionsListAdapter(context, listRegionsAz);
			adapterDistance = new SummerRegionsListAdapter(context, listRegionsDistance);

			// favoriten
			sharedPreferences = context.getSharedPreferences("sharedPreferences", 0);
			editor = sharedPreferences.edit();

			// The stored string holds each id preceded by ";", so splitting ";12;40" gives "",
			// "12" and "40". The empty first element and any id no longer in the data are skipped
			// by the containsKey check.
			String stringIds = sharedPreferences.getString("favoritesSummer", "");
			if (stringIds.length() != 0) {
				String[] ids = stringIds.split(";");
				for (int i = 0; i < ids.length; i++) {
					if (hashMapResorts.containsKey(ids[i])) {
						listFavoritesDistance.add(hashMapResorts.get(ids[i]));
						listFavoritesAz.add(hashMapResorts.get(ids[i]));
					}
				}
			}

			Collections.sort(listFavoritesDistance, SummerRegionsListComparatorDistance.getInstance());
			adapterFavoritesDistance = new SummerRegionsListAdapter(context, listFavoritesDistance);
			Collections.sort(listFavoritesAz, SummerRegionsListComparatorAz.getInstance());
			adapterFavoritesAz = new SummerRegionsListAdapter(context, listFavoritesAz);

			// The first three entries switch the view and carry the adapter to show; the map entry
			// has none.
			listFilterItems.add(new FilterListItem(R.drawable.icon_az, resources.getString(R.string.alphabetic), adapterAz, "list", null));
			listFilterItems.add(new FilterListItem(R.drawable.icon_crosshair, resources.getString(R.string.distance), adapterDistance, "list", null));
			listFilterItems.add(new FilterListItem(R.drawable.icon_map, resources.getString(R.string.map), null, "map", null));

			// The divider has type "divider", which matches no branch of the filter click handler.
			listFilterItems.add(new FilterListItem(-1, null, null, "divider", null));
			// "all" has an empty category, which resets currentCategoryText to "".
			listFilterItems.add(new FilterListItem(R.drawable.icon_expand, resources.getString(R.string.all), null, "filter", ""));
			listFilterItems.add(new FilterListItem(R.drawable.icon_heart, resources.getString(R.string.favorites), null, "favorites", ""));
			// The category string of each entry is placed, followed by "|", in front of the search
			// text when the adapters are filtered.
			listFilterItems.add(new FilterListItem(R.drawable.icon_mountain, resources.getString(R.string.mountain), null, "filter", "berg"));
			listFilterItems.add(new FilterListItem(R.drawable.icon_swimming, resources.getString(R.string.lake), null, "filter", "wasser"));
			listFilterItems.add(new FilterListItem(R.drawable.icon_wine, resources.getString(R.string.wine), null, "filter", "wein"));
			listFilterItems.add(new FilterListItem(R.drawable.icon_climbing, resources.getString(R.string.climbing), null, "filter", "klettern"));

			// One adapter for the whole filter panel, covering the view entries, the divider and
			// the filter entries.
			adapterFilter = new FilterListAdapter(context, listFilterItems);

			return true;
		}

        /**
         * Builds the whole list, filter and map UI only after the JSON loaded. It wires the search
         * field, adds the filter and lock buttons to the bottom bar, and sets the defaults of
         * distance order and all regions. Otherwise it shows the error message.
         */
        private void createView()
        {

            //We know that the view frame has loaded successfully
            if (xmlLoadedSuccessful) {

                // These views must be looked up here, because DrawPinsTask and the filter handlers
                // use them after createView has run.
                frameLayoutLoadingMap = (FrameLayout) regionsView.findViewById(R.id.frameLayoutLoadingMap);
                linearLayoutList = (LinearLayout) regionsView.findViewById(R.id.linearLayoutList);
                textViewFavorites = (TextView) regionsView.findViewById(R.id.textViewFavorites);
                //Set the listview
                listView = (ListView) regionsView.findViewById(R.id.listView);
                //Set the click listener
                listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The tapped region's type and URL are handed to TypeManager. The activity
                        // is always told to ignore the restart count before the screen starts.
                        SummerRegionsListItem summerRegionsListItem = (SummerRegionsListItem) parent.getItemAtPosition(position);
                        //Start the activity
                        Intent intent = TypeManager.getInstance(context).getIntent(summerRegionsListItem.getType(), summerRegionsListItem.getUrl(), "", -1, -1, null);
                        ((CoverPicture)context).setIgnoreOnRestartForCount();
                        startActivity(intent);
                    }
                });

                // A long press offers removal when a favorites adapter is showing and adding
                // otherwise. Request codes 2001 and 2000 tell dialogResult which action was
                // confirmed.
                listView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // The check compares adapter objects, so it only holds while the list
                        // shows the same favorites instance that the fields reference.
                        if (listView.getAdapter().equals(adapterFavoritesDistance) || listView.getAdapter().equals(adapterFavoritesAz))
                        {
                            regionId = ((SummerRegionsListItem) parent.getItemAtPosition(position)).getId();
                            dialogCustom = new DialogCustom(context, R.style.dialog, 2001, FragmentSummerRegionsView.this, null, resources.getString(R.string.remove_from_favorites) , null, resources.getString(R.string.ok), resources.getString(R.string.cancel));
                            dialogCustom.show();
                        }
                        else
                        {
                            regionId = ((SummerRegionsListItem) parent.getItemAtPosition(position)).getId();
                            dialogCustom = new DialogCustom(context, R.style.dialog, 2000, FragmentSummerRegionsView.this, null, resources.getString(R.string.add_to_favorites) , null, resources.getString(R.string.ok), resources.getString(R.string.cancel));
                            dialogCustom.show();
                        }
                        // Returning true consumes the long press, so no item click follows it.
                        return true;
                    }
                });

                //Get the editText
                editTextSearch = (EditText) regionsView.findViewById(R.id.editTextSearch);
                //Get the actions bar top borders
                frameLayoutBorderLeft = (FrameLayout) regionsView.findViewById(R.id.frameLayoutBorderLeft);
                // The border strips change colour through setColor to show whether the field is
                // being edited.
                frameLayoutBorderBottom = (FrameLayout) regionsView.findViewById(R.id.frameLayoutBorderBottom);
                frameLayoutBorderRight = (FrameLayout) regionsView.findViewById(R.id.frameLayoutBorderRight);
                frameLayoutDelete = (FrameLayout) regionsView.findViewById(R.id.frameLayoutDelete);

                ((EditTextSearchBar) editTextSearch).setFragment(this);

                // Kept for the click, focus and delete handlers and for clearFocus.
                inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // On the search key an empty field is ignored, and so is text equal to lastSearch,
                // ignoring case. Only changed text closes the keyboard and filters.
                editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_SEARCH)
                        {
                            if (editTextSearch.length() == 0)
                            {
                                //Nothing to search for
                                return true;
                            }
                            else {
                                //Check if the search has changed
                                if (editTextSearch.getText().toString().compareToIgnoreCase(lastSearch) != 0) {
                                    //Dismiss focus
                                    clearFocus();
                                    //Get the current text
                                    lastSearch = editTextSearch.getText().toString();
                                    //Search
                                    performSearch();
                                }
                            }
                        }

                        // Returning false lets the default handling of the editor action run.
                        return false;
                    }
                });

                //Bind the click event
                editTextSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The keyboard is only opened when this fragment has not opened it
                        // already. addKeyboard tells the activity which fragment owns it.
                        if (!keyboardVisible) {
                            editTextSearch.setFocusable(true);
                            editTextSearch.setFocusableInTouchMode(true);
                            editTextSearch.requestFocus();

                            setColor(resources.getColor(R.color.active));

                            inputMethodManager.showSoftInput(editTextSearch, 0);
                            keyboardVisible = true;

                            ((CoverPicture)context).addKeyboard(FragmentSummerRegionsView.this);
                        }
                    }
                });

                editTextSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean isFocused) {
                        // Gaining focus closes an open filter panel before the keyboard opens, so
                        // the two never cover the screen together.
                        if (isFocused) {
                            if (activeElementVisible)
                            {
                                hideActiveElement();
                                activeElementVisible = false;
                            }

                            if (!keyboardVisible) {
                                editTextSearch.setFocusable(true);
                                editTextSearch.setFocusableInTouchMode(true);
                                editTextSearch.requestFocus();

                                setColor(resources.getColor(R.color.active));

                                inputMethodManager.showSoftInput(editTextSearch, 0);
                                keyboardVisible = true;

                                ((CoverPicture)context).addKeyboard(FragmentSummerRegionsView.this);
                            }
                        }
                    }
                });

                // This watcher only manages the delete button and the active element. Filtering
                // waits for the search key.
                textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        //Check if the delete button should be displayed
                        if (s.length() == 1 && frameLayoutDelete.getVisibility() == View.GONE)
                        {
                            frameLayoutDelete.setVisibility(View.VISIBLE);
                            ((CoverPicture)context).addActiveElement(FragmentSummerRegionsView.this);
                        }
                        else if (s.length() == 0 && frameLayoutDelete.getVisibility() == View.VISIBLE)
                        {
                            // The active element is only unregistered when no search is in effect,
                            // so a search that is still applied keeps back-press handling with
                            // this fragment.
                            frameLayoutDelete.setVisibility(View.GONE);
                            //Deactivate only when no search is performed at the moment
                            if (lastSearch.length() == 0)
                            {
                                ((CoverPicture)context).removeActiveElement();
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                };

                editTextSearch.addTextChangedListener(textWatcher);

                // Clearing the text does not change lastSearch or the filters. It empties the
                // field and reopens the keyboard for new input.
                frameLayoutDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Check if an active element is visible
                        if (activeElementVisible)
                        {
                            hideActiveElement();
                            activeElementVisible = false;
                        }

                        editTextSearch.setText("");
                        if (!keyboardVisible) {
                            editTextSearch.setFocusable(true);
                            editTextSearch.setFocusableInTouchMode(true);

                            editTextSearch.requestFocus();

                            setColor(resources.getColor(R.color.active));

                            inputMethodManager.showSoftInput(editTextSearch, 0);
                            keyboardVisible = true;

                            ((CoverPicture)context).addKeyboard(FragmentSummerRegionsView.this);
                        }
                    }
                });

                //Get the layout inflater
                layoutInflater = ((Activity) context).getLayoutInflater();
                //Create the layout parameters
                layoutParamsButton = new LinearLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.bottom_bar_button_width_icon), LinearLayout.LayoutParams.MATCH_PARENT);
                //Add layout 1
                linearLayoutButtons1 = (LinearLayout) regionsView.findViewById(R.id.linearLayoutButtons1);
                //Inflate
                frameLayoutFilter = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icons, null);
                //Get layout items
                imageViewFilter1 = (ImageView) frameLayoutFilter.findViewById(R.id.imageViewIcon1);
                imageViewFilter2 = (ImageView) frameLayoutFilter.findViewById(R.id.imageViewIcon2);
                //Apply layout parameters
                frameLayoutFilter.setLayoutParams(layoutParamsButton);
                //Add the layout
                linearLayoutButtons1.addView(frameLayoutFilter);

                //Add layout 2
                linearLayoutButtons2 = (LinearLayout) regionsView.findViewById(R.id.linearLayoutButtons2);
                //Inflate
                frameLayoutLock = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
                //Get layout items
                imageViewLock = (ImageView) frameLayoutLock.findViewById(R.id.imageViewIcon);
                // The lock button starts locked and hidden. It only shows while the map is
                // visible.
                imageViewLock.setImageResource(R.drawable.icon_lock);
                //Apply layout parameters
                frameLayoutLock.setLayoutParams(layoutParamsButton);
                //Add the layout
                linearLayoutButtons2.addView(frameLayoutLock);
                // Hidden until the map filter item shows it. The list item hides it again.
                frameLayoutLock.setVisibility(View.GONE);

                frameLayoutLockOverlay = (FrameLayout) regionsView.findViewById(R.id.frameLayoutLockOverlay);

                //Set filter items
                frameLayoutFilterContainer = (FrameLayout) regionsView.findViewById(R.id.frameLayoutFilterContainer);
                frameLayoutFilterBackground = (FrameLayout) regionsView.findViewById(R.id.frameLayoutFilterBackground);
                linearLayoutFilter = (LinearLayout) regionsView.findViewById(R.id.linearLayoutFilter);
                //Get listview
                listViewFilter = (ListView) regionsView.findViewById(R.id.listViewFilter);
                //Load the animations
                filterTranslateIn = AnimationUtils.loadAnimation(context, R.anim.filter_translate_in);
                filterTranslateOut = AnimationUtils.loadAnimation(context, R.anim.filter_translate_out);
                filterAlphaIn = AnimationUtils.loadAnimation(context, R.anim.filter_alpha_in);
                filterAlphaOut = AnimationUtils.loadAnimation(context, R.anim.filter_alpha_out);
                // fillAfter keeps the panel where each animation ends. The panel is only set to
                // GONE by the translate-out listener once the closing animation has run.
                filterTranslateIn.setFillAfter(true);
                filterTranslateOut.setFillAfter(true);
                filterAlphaIn.setFillAfter(true);
                filterAlphaOut.setFillAfter(true);
                filterTranslateOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hiding the panel after the closing animation keeps the slide visible
                        // while still removing the panel from layout.
                        linearLayoutFilter.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                //Set filter button clickListener
                frameLayoutFilter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button toggles the panel. The active element is only registered or
                        // unregistered when the delete button is hidden, because a typed search
                        // already holds that registration.
                        if (filterIn) {
                            frameLayoutFilterContainer.startAnimation(filterTranslateOut);
                            frameLayoutFilterBackground.startAnimation(filterAlphaOut);
                            filterIn = false;
                            activeElementVisible = filterIn;

                            if (frameLayoutDelete.getVisibility() == View.GONE)
                            {
                                ((CoverPicture)context).removeActiveElement();
                            }
                        }
                        else
                        {
                            // The adapter is attached again each time the panel opens, so the
                            // active highlights changed by setActive are redrawn.
                            listViewFilter.setAdapter(adapterFilter);
                            linearLayoutFilter.setVisibility(View.VISIBLE);
                            frameLayoutFilterContainer.startAnimation(filterTranslateIn);
                            frameLayoutFilterBackground.startAnimation(filterAlphaIn);
                            filterIn = true;
                            activeElementVisible = filterIn;

                            if (frameLayoutDelete.getVisibility() == View.GONE)
                            {
                                ((CoverPicture)context).addActiveElement(FragmentSummerRegionsView.this);
                            }
                        }
                    }
                });
                //Attach the onItemClickListener
                listViewFilter.setAdapter(adapterFilter);
                listViewFilter.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The item's type string selects the action: "list" picks an order, "map"
                        // shows the map, "filter" applies a category and "favorites" limits to
                        // favorites.
                        FilterListItem filterListItem = (FilterListItem) parent.getItemAtPosition(position);

                        if (filterListItem.getType().compareToIgnoreCase("list") == 0)
                        {
                            // Returning to a list always re-enables pager swiping, whatever the
                            // lock state.
                            if (!viewPager.isSwipeable()) {
                                viewPager.setSwipeable(true);
                            }

                            // The adapter object decides the order. The distance adapter gives 1
                            // and every other list adapter gives 0, which are also the entries'
                            // positions in listFilterItems.
                            if (filterListItem.getAdapter().equals(adapterDistance))
                            {
                                activeButton = 1;
                            }
                            else
                            {
                                activeButton = 0;
                            }
                            //Set the filter item list map to active
                            filterListItemListMapActive.setActive(false);
                            // activeButton doubles as the index of the list entry to highlight,
                            // which holds because the list entries sit at positions 0 and 1.
                            filterListItemListMapActive = listFilterItems.get(activeButton);
                            filterListItemListMapActive.setActive(true);

                            //Check if we currently wants to see our favorites
                            if (!currentFavorites) {
                                // In favorites mode the favorites adapter with the same order is
                                // shown instead of the item's own adapter.
                                listView.setAdapter(filterListItem.getAdapter());
                            } else {
                                if (activeButton == 1) {
                                    listView.setAdapter(adapterFavoritesDistance);
                                } else {
                                    listView.setAdapter(adapterFavoritesAz);
                                }
                            }

                            if (frameLayoutLock.getVisibility() == View.VISIBLE)
                            {
                                frameLayoutLock.setVisibility(View.GONE);
                            }

                            //Show the listview
                            linearLayoutList.setVisibility(View.VISIBLE);

                            //Switch the icon
                            imageViewFilter1.setImageResource(filterListItem.getIcon());
                        }
                        else if (filterListItem.getType().compareToIgnoreCase("map") == 0)
                        {
                            // Swiping is only turned off when the lock is open. A locked map
                            // leaves the pager swipeable.
                            if (!locked) {
                                if (viewPager.isSwipeable()) {
                                    viewPager.setSwipeable(false);
                                }
                            }

                            //Set the filter item list map button to active
                            filterListItemListMapActive.setActive(false);
                            // Position 2 is the map entry in the fixed filter order.
                            filterListItemListMapActive = listFilterItems.get(2);
                            filterListItemListMapActive.setActive(true);

                            ((CoverPicture)context).addMap(FragmentSummerRegionsView.this);

                            // The map fragment is created on first use. Pins for a new map
                            // fragment are not drawn here; mapIsVisible draws them.
                            supportMapFragmentCustom = (SupportMapFragmentCustom) getChildFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
                            if (supportMapFragmentCustom == null)
                            {
                                //Create the map fragment
                                supportMapFragmentCustom = SupportMapFragmentCustom.newInstance();
                                supportMapFragmentCustom.setFragmentInterface(FragmentSummerRegionsView.this);

                                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                                fragmentTransaction.add(R.id.frameLayoutMap, supportMapFragmentCustom, MAP_FRAGMENT_TAG);
                                fragmentTransaction.commit();
                            }
                            else
                            {
                                // An existing map is only redrawn when the filters changed since
                                // the last draw. A running draw is cancelled and waited for, then
                                // a fresh task starts.
                                if (checkIfDataChanged()) {
                                    if (!drawPinsTaskIsRunning) {
                                        drawPinsTask = new DrawPinsTask();
                                        drawPinsTask.execute();
                                    } else {
                                        cancelDrawPinsTask = true;
                                        // get blocks the main thread until the cancelled task
                                        // returns, so two draws never run at once.
                                        try {drawPinsTask.get();} catch (Exception e) {e.printStackTrace();}
                                        cancelDrawPinsTask = false;
                                        drawPinsTask = new DrawPinsTask();
                                        drawPinsTask.execute();
                                    }
                                }
                            }

                            if (frameLayoutLock.getVisibility() == View.GONE)
                            {
                                frameLayoutLock.setVisibility(View.VISIBLE);
                            }

                            //Hide the listview
                            linearLayoutList.setVisibility(View.GONE);

                            //Switch the icon
                            imageViewFilter1.setImageResource(filterListItem.getIcon());
                        }
                        else if (filterListItem.getType().compareToIgnoreCase("filter") == 0)
                        {
                            // The filter group highlight moves to the tapped position, which
                            // clears the favorites or previous category highlight.
                            filterListItemFilterFavoritesActive.setActive(false);
                            filterListItemFilterFavoritesActive = listFilterItems.get(position);
                            filterListItemFilterFavoritesActive.setActive(true);

                            if (textViewFavorites.getVisibility() == View.VISIBLE)
                            {
                                textViewFavorites.setVisibility(View.GONE);
                            }

                            // Picking a category leaves favorites mode. The list switches back to
                            // the full adapter with the current order.
                            if (currentFavorites) {
                                currentFavorites = false;
                                if (activeButton == 1) {
                                    listView.setAdapter(adapterDistance);
                                } else {
                                    listView.setAdapter(adapterAz);
                                }
                            }

                            // The filter string is the category plus "|" followed by the search
                            // text. For example category "berg" with text "tal" gives "berg|tal",
                            // while "all" with the same text gives just "tal".
                            currentCategoryText = filterListItem.getCategory();
                            if (filterListItem.getCategory().length() != 0)
                            {
                                currentCategoryText = currentCategoryText + "|";
                            }
                            // All four adapters are filtered alike, so switching order or
                            // favorites later shows the same subset.
                            adapterAz.getFilter().filter(currentCategoryText + currentFilterText);
                            adapterDistance.getFilter().filter(currentCategoryText + currentFilterText);
                            adapterFavoritesDistance.getFilter().filter(currentCategoryText + currentFilterText);
                            adapterFavoritesAz.getFilter().filter(currentCategoryText + currentFilterText);

                            // With the list hidden the map is showing, so the pins are redrawn
                            // when the filter state changed.
                            if (linearLayoutList.getVisibility() == View.GONE)
                            {
                                if (checkIfDataChanged()) {
                                    if (!drawPinsTaskIsRunning) {
                                        drawPinsTask = new DrawPinsTask();
                                        drawPinsTask.execute();
                                    } else {
                                        cancelDrawPinsTask = true;
                                        try {drawPinsTask.get();} catch (Exception e) {e.printStackTrace();}
                                        cancelDrawPinsTask = false;
                                        drawPinsTask = new DrawPinsTask();
                                        drawPinsTask.execute();
                                    }
                                }
                            }

                            //Switch the icon
                            imageViewFilter2.setImageResource(filterListItem.getIcon());
                        }
                        else if (filterListItem.getType().compareToIgnoreCase("favorites") == 0)
                        {
                            // Favorites are marked active even when favorites mode is already on.
                            // Only the switch itself is skipped.
                            filterListItemFilterFavoritesActive.setActive(false);
                            filterListItemFilterFavoritesActive = listFilterItems.get(position);
                            filterListItemFilterFavoritesActive.setActive(true);

                            if (textViewFavorites.getVisibility() == View.GONE)
                            {
                                // The empty hint shows when there are no favorites at all.
                                // listFavoritesDistance is used because it holds the same items as
                                // the A–Z favorites.
                                if (listFavoritesDistance.size() == 0) {
                                    textViewFavorites.setVisibility(View.VISIBLE);
                                }
                            }

                            if (!currentFavorites) {
                                currentFavorites = true;
                                // From the list view the favorites adapter is shown directly. From
                                // the map, the pins are redrawn from the favorites adapter
                                // instead.
                                if (linearLayoutList.getVisibility() == View.VISIBLE) {
                                    if (activeButton == 1) {
                                        listView.setAdapter(adapterFavoritesDistance);
                                    } else {
                                        listView.setAdapter(adapterFavoritesAz);
                                    }
                                }
                                else
                                {
                                    if (checkIfDataChanged()) {
                                        if (!drawPinsTaskIsRunning) {
                                            drawPinsTask = new DrawPinsTask();
                                            drawPinsTask.execute();
                                        } else {
                                            cancelDrawPinsTask = true;
                                            try {drawPinsTask.get();} catch (Exception e) {e.printStackTrace();}
                                            cancelDrawPinsTask = false;
                                            drawPinsTask = new DrawPinsTask();
                                            drawPinsTask.execute();
                                        }
                                    }
                                }

                                //Switch the icon
                                imageViewFilter2.setImageResource(filterListItem.getIcon());
                            }
                        }

                        // The type is compared by reference. None of the items built in
                        // generateList has type "text", so every tap, the divider included, closes
                        // the panel.
                        if (filterListItem.getType() != "text") {
                            frameLayoutFilterContainer.startAnimation(filterTranslateOut);
                            frameLayoutFilterBackground.startAnimation(filterAlphaOut);
                            filterIn = false;
                            activeElementVisible = filterIn;
                            // The active element is only released when no typed text holds it
                            // through the delete button.
                            if (frameLayoutDelete.getVisibility() == View.GONE)
                            {
                                ((CoverPicture)context).removeActiveElement();
                            }
                        }
                    }
                });

                //Set default values
                imageViewFilter1.setImageResource(R.drawable.icon_crosshair);
                // activeButton starts at 1, so the distance entry is highlighted and the distance
                // adapter is shown.
                filterListItemListMapActive = listFilterItems.get(activeButton);
                filterListItemListMapActive.setActive(true);
                // With ten entries, size()-6 is index 4, the "all" entry.
                filterListItemFilterFavoritesActive = listFilterItems.get(listFilterItems.size() - 6);
                filterListItemFilterFavoritesActive.setActive(true);
                listView.setAdapter(adapterDistance);
                imageViewFilter2.setImageResource(R.drawable.icon_expand);

                // Toggles the lock. Unlocked, the overlay is hidden and pager swiping stops so the
                // map receives gestures; locked, both are restored.
                frameLayoutLock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (locked)
                        {
                            frameLayoutLockOverlay.setVisibility(View.GONE);
                            viewPager.setSwipeable(false);
                            imageViewLock.setImageResource(R.drawable.icon_unlock);
                            locked = false;
                        }
                        else
                        {
                            frameLayoutLockOverlay.setVisibility(View.VISIBLE);
                            viewPager.setSwipeable(true);
                            imageViewLock.setImageResource(R.drawable.icon_lock);
                            locked = true;
                        }
                    }
                });
                // The loading overlay is only removed once all wiring is done.
                FrameLayout frameLayoutLoading = (FrameLayout) regionsView.findViewById(R.id.frameLayoutLoading);
                frameLayoutLoading.setVisibility(View.GONE);
            }
            else
            {
                // On failure only the message is shown. None of the fields set in the success
                // branch exist, so handlers that use them must not run.
                LinearLayout linearLayoutLoading = (LinearLayout) regionsView.findViewById(R.id.linearLayoutLoading);
                LinearLayout linearLayoutMessage = (LinearLayout) regionsView.findViewById(R.id.linearLayoutMessage);

                linearLayoutLoading.setVisibility(View.GONE);
                linearLayoutMessage.setVisibility(View.VISIBLE);
            }
        }
		
		private void setColor(int color) {
			frameLayoutBorderLeft.setBackgroundColor(color);
			frameLayoutBorderBottom.setBackgroundColor(color);
			frameLayoutBorderRight.setBackgroundColor(color);
		}
		
		/**
		 * Closes editing: drops focus, resets the border colour, hides a keyboard this fragment
		 * opened and restores lastSearch into an empty field. The list itself is not touched.
		 */
		@Override
		public void clearFocus() {
			editTextSearch.clearFocus();
			
			setColor(Color.parseColor("#505050"));
			
	        // removeKeyboard tells the activity this fragment no longer owns the keyboard,
	        // matching the addKeyboard call made when it opened.
	        if (keyboardVisible == true) {
				inputMethodManager.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
				keyboardVisible = false;
	        	((CoverPicture) context).removeKeyboard();
	        }
			
			// Putting lastSearch back into an empty field keeps the shown text equal to the filter
			// in effect.
			if (lastSearch.length() > 0 && editTextSearch.getText().length() == 0) {
				editTextSearch.setText(lastSearch);
			}
		}
		
		/**
		 * Applies lastSearch as the search text. The full adapters are filtered with the category
		 * in front; the favorites adapters get only the text.
		 */
		private void performSearch() {
			currentFilterText = lastSearch;
			adapterAz.getFilter().filter(currentCategoryText + currentFilterText);
			adapterDistance.getFilter().filter(currentCategoryText + currentFilterText);
			// For example category "berg|" and text "tal" gives "berg|tal" for the full lists but
			// "tal" for favorites.
			adapterFavoritesDistance.getFilter().filter(currentFilterText);
			adapterFavoritesAz.getFilter().filter(currentFilterText);
			// The adapter the list already shows is set again, which rebinds the list to it.
			listView.setAdapter(listView.getAdapter());
			
			// With the list hidden the map is showing, so the pins are redrawn if
			// checkIfDataChanged reports a change.
			if (linearLayoutList.getVisibility() == View.GONE) {
				if (checkIfDataChanged() == true) {
					if (drawPinsTaskIsRunning == false) {
						drawPinsTask = new DrawPinsTask();
						drawPinsTask.execute();
					} else {
						cancelDrawPinsTask = true;
						// Blocks the calling thread until the running DrawPinsTask has returned;
						// a new task is started only after the old one has stopped.
						try {drawPinsTask.get();} catch (Exception e) {e.printStackTrace();}
						cancelDrawPinsTask = false;
						drawPinsTask = new DrawPinsTask();
						drawPinsTask.execute();
					}
				}
			}
		}
		
		/**
		 * Starts the closing animations and marks the panel closed. activeElementVisible is left
		 * to the callers.
		 */
		private void hideActiveElement() {
			frameLayoutFilterContainer.startAnimation(filterTranslateOut);
			frameLayoutFilterBackground.startAnimation(filterAlphaOut);
			
			filterIn = false;
		}
		
		/**
		 * Returns true when the search text, the category (both ignoring case) or the favorites
		 * mode differ from the values of the last draw, or on the very first call. On true, the
		 * current values become the new previous values, so a second call with no change returns
		 * false.
		 */
		private boolean checkIfDataChanged() {
			boolean dataChanged;
			
			// For example text "tal" against previous "TAL", same category and same mode, after
			// the first call, counts as unchanged.
			if ((currentFilterText.compareToIgnoreCase(previousFilterText) == 0) && (mapClickedForFirstTime == false) && (currentCategoryText.compareToIgnoreCase(previousCategoryText) == 0) && (currentFavorites == previousFavorites)) {
				dataChanged = false;
			} else {
				dataChanged = true;
			}
			
			// Cleared on the first call whatever the result, so only that first call is forced to
			// true.
			if (mapClickedForFirstTime == true) {
				mapClickedForFirstTime = false;
			}
			
			// The previous values are only updated on a change, so the next call compares against
			// the state that was actually drawn.
			if (dataChanged == true) {
				previousFilterText = currentFilterText;
				previousCategoryText = currentCategoryText;
				previousFavorites = currentFavorites;
			}
			
			return dataChanged;
		}
		
		/**
		 * Binds the map controls. getMap may still give null when the map is not ready, and in
		 * that case no listeners are set and DrawPinsTask cannot draw.
		 */
		private void setUpMap() {
			if (supportMapFragmentCustom != null) {
				googleMap = supportMapFragmentCustom.getMap();
			}
			
			// The user icon is set here and not in generateList. The marker options are reused by
			// every DrawPinsTask.
			markerOptionsUserLocation.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location));
			
			// The zoom and location buttons are part of the region layout, not the map fragment,
			// so they are looked up in regionsView.
			frameLayoutZoomIn = (FrameLayout) regionsView.findViewById(R.id.frameLayoutZoomIn);
			imageViewZoomIn = (ImageView) regionsView.findViewById(R.id.ImageViewZoomIn);
			frameLayoutZoomOut = (FrameLayout) regionsView.findViewById(R.id.frameLayoutZoomOut);
			imageViewZoomOut = (ImageView) regionsView.findViewById(R.id.imageViewZoomOut);
			frameLayoutUserLocation = (FrameLayout) regionsView.findViewById(R.id.frameLayoutUserLocation);
			
			if (googleMap != null) {
				googleMap.getUiSettings().setZoomControlsEnabled(false);
				// A hybrid map with the built-in zoom controls off. The layout's own buttons below
				// replace them.
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				// The custom info window adapter draws the popup for each pin.
				googleMap.setInfoWindowAdapter(new InfoWindowAdapterCustom(context, true));
				
	            frameLayoutZoomIn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						googleMap.animateCamera(CameraUpdateFactory.zoomIn());
					}
				});
	            
	            
				frameLayoutZoomOut.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						googleMap.animateCamera(CameraUpdateFactory.zoomOut());
					}
				});
				
				// Centres on the user only when a location fix gave the marker a position.
				frameLayoutUserLocation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (markerOptionsUserLocation.getPosition() != null) {
							googleMap.animateCamera(CameraUpdateFactory.newLatLng(markerOptionsUserLocation.getPosition()));
						}
					}
				});
				
		        // After every camera change the zoom buttons are styled inactive at the maximum or
		        // minimum zoom. The zoomInActive and zoomOutActive flags keep the active drawables
		        // from being set again on each change.
		        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
		            @Override
		            public void onCameraChange(CameraPosition cameraPosition) {
		                if (googleMap.getCameraPosition().zoom >= googleMap.getMaxZoomLevel()) {
		                	frameLayoutZoomIn.setForeground(null);
		                	imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button_inactive);
		                	zoomInActive = false;
		                } else {
		                	if (zoomInActive == false) {
			                	frameLayoutZoomIn.setForeground(resources.getDrawable(R.drawable.foreground_button_selector));
			                	imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button);
			                	zoomInActive = true;
		                	}
		                }
		                
		                if (googleMap.getCameraPosition().zoom <= googleMap.getMinZoomLevel()) {
		                	frameLayoutZoomOut.setForeground(null);
		                	imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button_inactive);
		                	zoomOutActive = false;
		                } else {
		                	if (zoomOutActive == false) {
			                	frameLayoutZoomOut.setForeground(resources.getDrawable(R.drawable.foreground_button_selector));
			                	imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button);
			                	zoomOutActive = true;
		                	}
		                }
		            }
		        });
				
				// The adapter is chosen the same way DrawPinsTask chose it, so the stored position
				// points at the right region.
				googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick(Marker marker) {
						SummerRegionsListAdapter adapter;
						SummerRegionsListItem listItem;
						Intent intent;
						
						if (currentFavorites == true) {
							adapter = adapterFavoritesDistance;
						} else {
							adapter = adapterDistance;
						}
						
						// The marker id maps to the region's position in the filtered adapter used
						// for the latest draw.
						listItem = adapter.getItem(hashMapMarkerMapping.get(marker.getId()));
						
						intent = TypeManager.getInstance(context).getIntent(listItem.getType(), listItem.getUrl(), "", -1, -1, null);
						
						if (intent != null) {
							// The restart-count flag is only set when the intent's extras request
							// it. The screen is started in both cases.
							if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
								((CoverPicture) context).setIgnoreOnRestartForCount();
								startActivity(intent);
							} else {
								startActivity(intent);
							}
						}
					}
				});
				
				googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						// Taps on markers unknown to the map, such as the user pin, leave
						// activeMarker unchanged.
						if (hashMapMarkerMapping.containsKey(marker.getId())) {
							activeMarker = hashMapMarkerMapping.get(marker.getId());
						}
						// Returning false keeps the map's default marker handling, which opens the
						// info window and moves the camera.
						return false;
					}
				});
				
				// Tapping empty map clears the selection, so no info window is reopened on the
				// next redraw.
				googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng point) {
						activeMarker = -1;
					}
				});
			}
		}
		
		/**
		 * Back first closes an open filter panel. Otherwise it clears the search text, reapplies
		 * the now empty search and releases the active element.
		 */
		@Override
		public void onBackPressed() {
			if (activeElementVisible == true) {
				hideActiveElement();
				activeElementVisible = false;
				if (lastSearch.length() == 0) {
					((CoverPicture) context).removeActiveElement();
				}
			} else {
				editTextSearch.setText("");
				// The text was just emptied, so lastSearch becomes "" and performSearch removes
				// the text filter.
				lastSearch = editTextSearch.getText().toString();
				performSearch();
				((CoverPicture) context).removeActiveElement();
			}
		}

		/**
		 * position 0 is the confirming button. Code 2000 adds regionId to the favorites and code
		 * 2001 removes it.
		 */
		@Override
		public void dialogResult(int requestCode, int position) {
			int i;
			String temp;
			
			if (requestCode == 2000) {
				if (position == 0) {
		            temp = sharedPreferences.getString("favoritesSummer", "");

		            // Favorites are kept as one string of ids, each preceded by ";". The check,
		            // on whole ids, stops an id being added twice.
		            if ((temp + ";").contains(";" + regionId + ";") == false) {
		            	// The id is appended with a leading ";". For example "" becomes ";17", and
		            	// ";17" becomes ";17;23".
		            	editor.putString("favoritesSummer", temp + ";" + regionId);
				    	editor.commit();

				    	// The in-memory lists only change when the id is in the loaded data. The
				    	// stored string changes in any case.
				    	if (hashMapResorts.containsKey(regionId)) {
					    	listFavoritesDistance.add(hashMapResorts.get(regionId));
					    	Collections.sort(listFavoritesDistance, SummerRegionsListComparatorDistance.getInstance());
							// New adapters are built over the updated list and filtered with the
							// search text only, without category, as in performSearch.
							adapterFavoritesDistance = new SummerRegionsListAdapter(context, listFavoritesDistance);
							adapterFavoritesDistance.getFilter().filter(currentFilterText);
					    	listFavoritesAz.add(hashMapResorts.get(regionId));
					    	Collections.sort(listFavoritesAz, SummerRegionsListComparatorAz.getInstance());
							adapterFavoritesAz = new SummerRegionsListAdapter(context, listFavoritesAz);
							adapterFavoritesAz.getFilter().filter(currentFilterText);
				    	}
		            }
				}
			} else if (requestCode == 2001) {
				if (position == 0) {
		            temp = sharedPreferences.getString("favoritesSummer", "");
        			// Appending ";" lets the last id match too. For example ";17;23" becomes
        			// ";17;23;", removing ";17;" gives ";23;", and cutting the last character
        			// gives ";23". Removing the only id turns ";17" into "".
        			temp = (temp + ";").replace(";" + regionId + ";", ";");
        			temp = temp.substring(0, temp.length() - 1);
			    	editor.putString("favoritesSummer", temp);
			    	editor.commit();
			    	
		        	// After a match the index is set to the list size, which ends the loop, so at
		        	// most one entry is removed.
		        	for (i = 0; i < listFavoritesDistance.size(); i++) {
		        		if (listFavoritesDistance.get(i).getId().compareToIgnoreCase(regionId) == 0) {
		        			listFavoritesDistance.remove(i);
		        			adapterFavoritesDistance = new SummerRegionsListAdapter(context, listFavoritesDistance);
		        			adapterFavoritesDistance.getFilter().filter(currentFilterText);
		        			i = listFavoritesDistance.size();
		        		}
		        	}
		        	for (i = 0; i < listFavoritesAz.size(); i++) {
		        		if (listFavoritesAz.get(i).getId().compareToIgnoreCase(regionId) == 0) {
		        			listFavoritesAz.remove(i);
		        			adapterFavoritesAz = new SummerRegionsListAdapter(context, listFavoritesAz);
		        			adapterFavoritesAz.getFilter().filter(currentFilterText);
		        			i = listFavoritesAz.size();
		        		}
		        	}
		        	// The empty hint shows as soon as the last favorite is removed.
		        	if (listFavoritesDistance.size() == 0) {
		        		textViewFavorites.setVisibility(View.VISIBLE);
		        	}
			    	
					// A helper thread spins until the A–Z favorites adapter reports isFinished,
					// then posts setAdapter to the handler so the list swaps adapters on the
					// handler's thread.
					Thread thread = new Thread() {
					    @Override
					    public void run() {
					    	while(adapterFavoritesAz.isFinished() == false) {}
					    	handler.post(setAdapter);
				      	}
					};
					thread.start();
					
					// Other components would be told that the favorites changed, but this view never
					// sets broadcastIntent (no page listens for summer favorites), and sending null fails.
					if (broadcastIntent != null) {
						context.sendBroadcast(broadcastIntent);
					}
				}
			}
		}

		/**
		 * Called when the map becomes visible. It binds the map, updates the previous-state values
		 * and always draws, cancelling and awaiting a running draw first.
		 */
		@Override
		public void mapIsVisible() {
			setUpMap();
			// The result is ignored. The call only records the current filters as drawn and clears
			// the first-time flag.
			checkIfDataChanged();
			
			if (drawPinsTaskIsRunning == false) {
				drawPinsTask = new DrawPinsTask();
				drawPinsTask.execute();
			} else {
				cancelDrawPinsTask = true;
				// Same wait as in performSearch: blocks until the running task has returned,
				// then starts a fresh task.
				try {drawPinsTask.get();} catch (Exception e) {e.printStackTrace();}
				cancelDrawPinsTask = false;
				drawPinsTask = new DrawPinsTask();
				drawPinsTask.execute();
			}
		}

		/**
		 * With the lock open and the list hidden, swiping is stopped so the map gets gestures. The
		 * map fragment is added again if hideMap removed it.
		 */
		@Override
		public void showMap() {
			if (locked == false && viewPager.isSwipeable() == true && linearLayoutList.getVisibility() == View.GONE) {
				viewPager.setSwipeable(false);
			}
			supportMapFragmentCustom = (SupportMapFragmentCustom) getChildFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
			if (supportMapFragmentCustom == null) {
				supportMapFragmentCustom = SupportMapFragmentCustom.newInstance();
				supportMapFragmentCustom.setFragmentInterface((FragmentInterface) this);
				FragmentTransaction fragmentTransaction  = getChildFragmentManager().beginTransaction();
				fragmentTransaction.add(R.id.frameLayoutMap, supportMapFragmentCustom, MAP_FRAGMENT_TAG);
				fragmentTransaction.commit();
			}
		}

		/**
		 * Turns pager swiping back on and removes the map fragment. Before removal the camera
		 * position is saved so the next draw can restore it.
		 */
		@Override
		public void hideMap() {
			if (viewPager.isSwipeable() == false) {
				viewPager.setSwipeable(true);
			}
			supportMapFragmentCustom = (SupportMapFragmentCustom) getChildFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
			if (supportMapFragmentCustom != null) {
				// googleMap must already be set here. The saved position is used once by the next
				// DrawPinsTask.
				cameraPosition = googleMap.getCameraPosition();
				FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
				fragmentTransaction.remove(supportMapFragmentCustom);
				fragmentTransaction.commit();
			}
		}

		/**
		 * Draws the pins of the currently filtered distance adapter in three steps. The map is
		 * cleared on the main thread, marker options and bounds are built in the background, and
		 * markers are added and the camera is moved on the main thread again.
		 */
		private class DrawPinsTask extends AsyncTask<Void, Void, Integer> {
			@Override
			protected void onPreExecute() {
				// Set before any work, so a draw requested during this run cancels and waits
				// instead of starting a second task.
				drawPinsTaskIsRunning = true;

				frameLayoutLoadingMap.setVisibility(View.VISIBLE);

				// Clearing removes every marker, so the user pin is added back first.
				googleMap.clear();
				if (markerOptionsUserLocation.getPosition() != null)
					googleMap.addMarker(markerOptionsUserLocation);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				// Create new marker options list.
				listMarkerOptions = new ArrayList<MarkerOptions>();
				// All three collections are recreated per run. Positions stored by an older run no
				// longer apply after a redraw.
				listMarkerItemIndex = new ArrayList<Integer>();
				hashMapMarkerMapping = new HashMap<String, Integer>();
				maxMinLatitudeSet = false;
				maxMinLongitudeSet = false;

				SummerRegionsListAdapter adapter;
				// The same adapter choice is repeated in the info window handler, so the stored
				// positions match it.
				if (currentFavorites)
					adapter = adapterFavoritesDistance;
				else
					adapter = adapterDistance;

				while (adapter.isFinished() == false) {}

				// Add all filtered markers.
				SummerRegionsListItem summerRegionsListItem;
				// getCount is re-read on each pass, so the loop follows the filtered size at that
				// moment.
				for (int index = 0; index < adapter.getCount(); index++) {
					// The cancel flag is checked before each region. A cancelled run clears the
					// flag and returns -1, and onPostExecute then skips drawing.
					if (cancelDrawPinsTask) {
						cancelDrawPinsTask = false;
						return -1;
					}

					summerRegionsListItem = adapter.getItem(index);
					// -1 in either coordinate marks a region without a position. It gets no pin
					// and does not affect the bounds.
					if (summerRegionsListItem.getLatitude() != -1 && summerRegionsListItem.getLongitude() != -1) {
						double latitude = summerRegionsListItem.getLatitude();
						double longitude = summerRegionsListItem.getLongitude();

						listMarkerOptions.add(
								new MarkerOptions()
										.position(new LatLng(summerRegionsListItem.getLatitude(), summerRegionsListItem.getLongitude()))
										.title(summerRegionsListItem.getName()).snippet("")
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue_small))
						);
						// The adapter position is stored next to each marker options entry, so
						// onPostExecute can map the real marker id to it.
						listMarkerItemIndex.add(index);

						// The first pin sets both ends; later pins only widen the box. For example
						// latitudes 47.1, 46.8 and 47.5 give minLat 46.8 and maxLat 47.5.
						if (maxMinLatitudeSet) {
							if (latitude > maxLat)
								maxLat = latitude;
							else if (latitude < minLat)
								minLat = latitude;
						} else {
							maxLat = latitude;
							minLat = latitude;
							maxMinLatitudeSet = true;
						}

						if (maxMinLongitudeSet) {
							if (longitude > maxLon)
								maxLon = longitude;
							else if (longitude < minLon)
								minLon = longitude;
						} else {
							maxLon = longitude;
							minLon = longitude;
							maxMinLongitudeSet = true;
						}
					}
				}

				// With no pins, the bounds keep values from an earlier run or zero. onPostExecute
				// only uses them when at least two markers exist.
				latLngBounds = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));

				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// A cancelled or replaced task draws nothing and leaves the running flag to the new one.
				if (result != 0 || this != drawPinsTask)
					return;

				// Without a saved camera, every marker is added and the camera fits the pins. With
				// a saved camera, the markers are added, the selected pin's info window is
				// reopened and the camera is restored.
				if (cameraPosition == null) {
					// Add all filtered markers.
					for (int index = 0; index < listMarkerOptions.size(); index++)
						hashMapMarkerMapping.put(googleMap.addMarker(listMarkerOptions.get(index)).getId(), listMarkerItemIndex.get(index));

					// All markers are available on the map at this stage.
					if (listMarkerOptions.size() > 0) {
						// Two or more pins fit the bounds with 24 dp of padding, for example 48 px
						// at density 2 (24 × 2 + 0.5, truncated). A single pin is centred at the
						// default zoom instead, since a one-point bounds has no size to fit.
						if (listMarkerOptions.size() > 1)
							googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) (24 * (resources.getDisplayMetrics().density) + 0.5f)));
						else
							googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(listMarkerOptions.get(0).getPosition()).zoom(resources.getInteger(R.integer.default_zoom)).bearing(0).tilt(0).build()));
					}

					// After a fresh fit the earlier selection no longer applies, so activeMarker
					// is cleared.
					if (activeMarker != -1)
						activeMarker = -1;
				} else {
					// Add all filtered markers.
					Marker marker;
					for (int index = 0; index < listMarkerOptions.size(); index++) {
						marker = googleMap.addMarker(listMarkerOptions.get(index));

						hashMapMarkerMapping.put(marker.getId(), listMarkerItemIndex.get(index));
						// activeMarker is the adapter position of the selected pin's item. It reopens
						// the info window of the pin that was selected before the view was rebuilt.
						if (listMarkerItemIndex.get(index) == activeMarker)
							marker.showInfoWindow();
					}

					// The camera saved by hideMap is applied once and then cleared, so later
					// filter redraws fit the pins again.
					googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					cameraPosition = null;
				}

				frameLayoutLoadingMap.setVisibility(View.GONE);

				// Cleared only after drawing finished. A cancelled or replaced run returns early
				// and leaves the flag to the task that replaced it.
				drawPinsTaskIsRunning = false;
			}
		}

		/**
		 * Loads the region JSON off the main thread and parses it there with generateList. It
		 * returns 0 on success and 1 when neither network nor cache gives parseable data.
		 */
		private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {
			@Override
			protected Integer doInBackground(Void... params) {
				// A null result is treated as a failed download.
				data = HttpManager.getInstance(context).httpGet(summerRegionsListUrl);

				if (data != null) {
					// Update the cache with the fresh data.
					CacheManager.getInstance(context).save(summerRegionsListUrl, data);

					// generateList runs here, on the background thread, including its location
					// lookup and preference reads.
					if (generateList() == false)
						return 1;
				} else {
					// The cached copy is only read when the download failed.
					data = CacheManager.getInstance(context).retrieve(summerRegionsListUrl);
					if (data != null) {
						if (generateList() == false)
							return 1;
					} else
						return 1;
				}
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Any result other than 0 or 1 would leave the flag unchanged. Only those two
				// values are returned.
				if (result == 0)
					xmlLoadedSuccessful = true;
				else if (result == 1)
					xmlLoadedSuccessful = false;

				// createView runs before loadXmlTaskFinished is set. An onCreateView that runs
				// later then builds the view again from the parsed data.
				createView();

				loadXmlTaskFinished = true;
			}
		}

    }

	/**
	 * Winter counterpart of the summer view, with seven sort orders instead of two. It also
	 * publishes its distance-sorted favorites to FragmentHome through the static list and
	 * package-prefixed broadcasts.
	 */
	public static class FragmentWinterRegionsView extends Fragment implements FragmentInterface, DialogResult {
		/**
		 * Tag used to find the child map fragment in showMap, hideMap and the map filter item.
		 */
		private static final String MAP_FRAGMENT_TAG = "mapFragmentTag";

		/**
		 * Kept in a field so the dialog stays referenced while it is open. dialogResult receives
		 * its answer.
		 */
		private DialogCustom dialogCustom;

		/**
		 * One decimal place for distances of 5 units or less.
		 */
		private DecimalFormat decimalFormat = new DecimalFormat("0.0");

		/**
		 * Shows one of the fourteen adapters, picked by activeButton and currentFavorites.
		 */
		private ListView listView;
		private EditText editTextSearch;
		/**
		 * Id of the region a long-press dialog refers to. dialogResult reads it when the user
		 * confirms.
		 */
		private String regionId;
		private View regionsView;
		private LayoutInflater layoutInflater;
		private LinearLayout linearLayoutList, linearLayoutButtons1, linearLayoutButtons2;
		private LinearLayout.LayoutParams layoutParamsButton;
		/**
		 * The bottom-bar buttons, the map controls, the filter panel parts and the search field
		 * borders, all looked up or inflated in createView and setUpMap.
		 */
		private FrameLayout frameLayoutZoomIn, frameLayoutZoomOut, frameLayoutUserLocation, frameLayoutDelete, frameLayoutLoadingMap, frameLayoutFilter, frameLayoutFilterContainer, frameLayoutFilterBackground, frameLayoutBorderLeft, frameLayoutBorderRight, frameLayoutBorderBottom, frameLayoutLock, frameLayoutLockOverlay;
		private ImageView imageViewZoomIn, imageViewZoomOut, imageViewLock;
		private ImageView imageViewFilter1, imageViewFilter2;
		private LinearLayout linearLayoutFilter;
		private ListView listViewFilter;
		private Animation filterTranslateIn, filterTranslateOut, filterAlphaIn, filterAlphaOut;
		/**
		 * Only one draw should run at a time. Callers cancel and wait for this task before
		 * replacing it.
		 */
		private DrawPinsTask drawPinsTask;
		private Resources resources;
		private SupportMapFragmentCustom supportMapFragmentCustom;
		private GoogleMap googleMap;
		private InputMethodManager inputMethodManager;
		/**
		 * Seven full adapters and seven favorites adapters, one per sort order. A tapped list
		 * entry is matched to its order by comparing adapter objects.
		 */
		private WinterRegionsListAdapter adapterAz, adapterDistance, adapterLifts, adapterSnow, adapterNewSnow, adapterSnowForecast, adapterWeather, adapterFavoritesAz, adapterFavoritesDistance, adapterFavoritesLifts, adapterFavoritesSnow, adapterFavoritesNewSnow, adapterFavoritesSnowForecast, adapterFavoritesWeather;
		/**
		 * Single adapter for the filter panel, covering the view entries, the divider and the
		 * filter entries.
		 */
		private FilterListAdapter adapterFilter;
		private TextView textViewFavorites;
		private TextWatcher textWatcher;

		/**
		 * Set by LoadJsonTask.onPostExecute. createView picks between the full UI and the error
		 * message with it.
		 */
		private boolean xmlLoadedSuccessful;
		/**
		 * Raw JSON text from the network or the cache. generateList parses it.
		 */
		private String data;

		// Hash map and lists to contain all regions.
		private HashMap<String, WinterRegionsListItem> hashMapResorts = new HashMap<String, WinterRegionsListItem>();
		/**
		 * Every list holds the same item objects in a different order. The favorites lists hold
		 * the subset whose ids are stored in preferences.
		 */
		private List<WinterRegionsListItem> listRegionsAz = new ArrayList<WinterRegionsListItem>(), listRegionsDistance = new ArrayList<WinterRegionsListItem>(), listRegionsLifts = new ArrayList<WinterRegionsListItem>(), listRegionsSnow = new ArrayList<WinterRegionsListItem>(), listRegionsNewSnow = new ArrayList<WinterRegionsListItem>(), listRegionsSnowForecast = new ArrayList<WinterRegionsListItem>(), listRegionsWeather = new ArrayList<WinterRegionsListItem>(), listFavoritesAz = new ArrayList<WinterRegionsListItem>(), listFavoritesDistance = new ArrayList<WinterRegionsListItem>(), listFavoritesLifts = new ArrayList<WinterRegionsListItem>(), listFavoritesSnow = new ArrayList<WinterRegionsListItem>(), listFavoritesNewSnow = new ArrayList<WinterRegionsListItem>(), listFavoritesSnowForecast = new ArrayList<WinterRegionsListItem>(), listFavoritesWeather = new ArrayList<WinterRegionsListItem>();

		/**
		 * Index of the current order, which is also its position in listFilterItems: 0 name, 1
		 * lifts, 2 snow, 3 new snow, 4 forecast, 5 weather, 6 distance. It starts at 6, distance.
		 */
		private int activeButton = 6;
		// Control variables.
		private boolean currentFavorites = false, previousFavorites = false;
		/**
		 * The search text now applied and the one used for the last pin draw.
		 */
		private String currentFilterText = "", previousFilterText = "";
		/**
		 * Written on the main thread and read by DrawPinsTask on its background thread, hence
		 * volatile.
		 */
		private volatile boolean cancelDrawPinsTask = false;
		/**
		 * mapClickedForFirstTime makes the first checkIfDataChanged call return true, so the first
		 * map view always draws.
		 */
		private boolean drawPinsTaskIsRunning = false, mapClickedForFirstTime = true;
		/**
		 * The category followed by "|", or empty. It is put in front of the search text in the
		 * full-list filters.
		 */
		private String currentCategoryText = "", previousCategoryText = "";
		/**
		 * Tell the first pin of a draw, which sets both ends of the bounds, apart from later pins,
		 * which only widen them.
		 */
		private boolean maxMinLatitudeSet = false, maxMinLongitudeSet = false;
		/**
		 * Tells onCreateView whether the JSON already arrived, in which case createView runs
		 * immediately.
		 */
		private boolean loadXmlTaskFinished = false;
		/**
		 * Saved by hideMap and applied once by the next draw, instead of fitting the pins.
		 */
		private CameraPosition cameraPosition = null;
        /**
         * Adapter position of the item whose pin has its info window open, or -1 for none.
         */
		private int activeMarker = -1;
		/**
		 * Bounding box of the drawn pins. It is only used when at least two markers exist.
		 */
		private double minLat, maxLat, minLon, maxLon;
		/**
		 * Whether this fragment opened the keyboard. It guards against showing or hiding it twice.
		 */
		private boolean keyboardVisible = false;
		/**
		 * The search text last submitted. clearFocus restores it into an emptied field.
		 */
		protected String lastSearch = "";

		/**
		 * Built at the end of generateList. It is sent whenever the favorites change so
		 * FragmentHome can refresh its list.
		 */
		private Intent broadcastIntent;

		// Object to contain all google markers and a hash map to keep track of all marker ids.
        // maps a marker id to the position of its item in the adapter used for the creation of the marker
		private HashMap<String, Integer> hashMapMarkerMapping;
		/**
		 * Built in the background by DrawPinsTask and turned into markers on the main thread.
		 */
		private List<MarkerOptions> listMarkerOptions;
		// The adapter position of the item behind each MarkerOptions in listMarkerOptions
		private List<Integer> listMarkerItemIndex;
		/**
		 * Given a position in generateList when a location fix exists, and its icon in setUpMap.
		 */
		private MarkerOptions markerOptionsUserLocation;

		/**
		 * The favorites string lives under "favoritesWinter" in the same preferences file the
		 * summer view uses.
		 */
		private SharedPreferences.Editor editor;
		private SharedPreferences sharedPreferences;

		/**
		 * Rebuilt by each DrawPinsTask from the pins it collects.
		 */
		private LatLngBounds latLngBounds;

		private Location userLocation;

		/**
		 * Keep the zoom buttons from getting their active drawables set again on every camera
		 * change.
		 */
		private boolean zoomInActive, zoomOutActive;

		/**
		 * True while the filter panel is open. Back presses close it first.
		 */
		private boolean activeElementVisible = false;

		// Filters.
		private boolean locked = true;
		/**
		 * The highlighted entries of the filter group and the view group. One of each is active at
		 * a time.
		 */
		private FilterListItem filterListItemFilterFavoritesActive, filterListItemListMapActive;
		/**
		 * Built by generateList in a fixed order: seven orders at 0–6, map at 7, divider at 8, all
		 * at 9 and favorites at 10. The code addresses these by literal index, by activeButton and
		 * by size()-1 or size()-2.
		 */
		private List<FilterListItem> listFilterItems = new ArrayList<FilterListItem>();

		/**
		 * Whether the filter panel is open. The filter button uses it to choose between opening
		 * and closing.
		 */
		private boolean filterIn = false;

		/**
		 * Created while the fragment is set up. The waiting thread in dialogResult posts
		 * setAdapter to it.
		 */
		private Handler handler = new Handler();
		/**
		 * Re-attaches the favorites adapter for the current order. It is needed because removing a
		 * favorite replaces all seven favorites adapters with new instances.
		 */
		private Runnable setAdapter = new Runnable() {
			@Override
			public void run() {
				// Any value other than 1–6 falls through to the A–Z favorites, matching
				// activeButton 0.
				if (activeButton == 1)
					listView.setAdapter(adapterFavoritesLifts);
				else if (activeButton == 2)
					listView.setAdapter(adapterFavoritesSnow);
				else if (activeButton == 3)
					listView.setAdapter(adapterFavoritesNewSnow);
				else if (activeButton == 4)
					listView.setAdapter(adapterFavoritesSnowForecast);
				else if (activeButton == 5)
					listView.setAdapter(adapterFavoritesWeather);
				else if (activeButton == 6)
					listView.setAdapter(adapterFavoritesDistance);
				else
					listView.setAdapter(adapterFavoritesAz);
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// A null static context means the adapter has not been set up, so the fragment removes
			// itself and loads nothing.
			if (context == null)
				((CoverPicture)getActivity()).removeFragment(getTag());
			else {
				// Kept so background parsing and later callbacks can read colours and strings.
				resources = getResources();

				// Loading starts in onCreate. Whichever finishes second, the view or the load,
				// triggers createView.
				LoadJsonTask loadJsonTask = new LoadJsonTask();
				loadJsonTask.execute();
			}
		}

		@Override
		public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
			// Returns null when the adapter was never set up, so the page has no view.
			View view = null;
			if (context != null) {
				// Inflated from the static context with no parent; the container the framework
				// passes in is not used.
				regionsView = LayoutInflater.from(context).inflate(R.layout.regions_list, null);

				// When the load already finished, the UI is built now. Otherwise LoadJsonTask does
				// it.
				if (loadXmlTaskFinished == true)
					createView();

				view = regionsView;
			}
			return view;
		}

		/**
		 * Parses the resorts, builds seven sorted lists and adapters plus seven favorites lists,
		 * and fills the filter entries. It then shares the distance favorites through the static
		 * field and broadcasts that they are loaded. It returns false when the JSON is not an
		 * object or fails to parse.
		 */
		private boolean generateList() {
			// Prepare my location
			markerOptionsUserLocation = new MarkerOptions();
			// The anchor puts the centre of the location icon on the user's position.
			markerOptionsUserLocation.anchor(0.5f, 0.5f);
			// The later of the GPS and network fixes is used. With neither, no distances are
			// computed and every resort keeps the default distance.
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (locationGPS != null) {
				if (locationNetwork != null) {
					if (locationGPS.getTime() > locationNetwork.getTime()) {
						// GPS is newer
						markerOptionsUserLocation.position(new LatLng(locationGPS.getLatitude(), locationGPS.getLongitude()));
						userLocation = locationGPS;
					} else {
						// Network is newer
						markerOptionsUserLocation.position(new LatLng(locationNetwork.getLatitude(), locationNetwork.getLongitude()));
						userLocation = locationNetwork;
					}
				} else {
					// Network location is missing
					markerOptionsUserLocation.position(new LatLng(locationGPS.getLatitude(), locationGPS.getLongitude()));
					userLocation = locationGPS;
				}
			} else {
				// GPS location is missing
				if (locationNetwork != null) {
					markerOptionsUserLocation.position(new LatLng(locationNetwork.getLatitude(), locationNetwork.getLongitude()));
					userLocation = locationNetwork;
				}
			}
			// Parse JSON data
			try {					
				// The top value is checked first, and anything but an object fails the load. A
				// second tokenizer then parses the text again for use.
				Object object = new JSONTokener(data).nextValue();
				if (object instanceof JSONObject) {
					object = (JSONObject) new JSONTokener(data).nextValue();
					
					// The resort array is taken from "items". A missing key throws, which the
					// outer catch turns into false.
					JSONArray resorts = ((JSONObject) object).getJSONArray("items");

					// Date format yyyy-MM-dd
					SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					// Distance between user and resort
					float[] distanceResult = new float[3];
					// Converts distances, temperatures and snow heights into the user's units.
					UnitsManager unitsManager = UnitsManager.getInstance(context);

					for (int a = 0; a < resorts.length(); a++) {
						// Each resort is parsed in its own try, so one bad entry is logged and
						// skipped.
						try {
							// Read data from JSON
							JSONObject entry = resorts.getJSONObject(a);								
							String resortID = String.valueOf(entry.getInt("id"));
							String resortName = entry.getString("name");
							int resortLiftsOpen;
							int resortLiftsTotal;
							String resortLifts;
							// Lifts text: with both counts positive it is "open/total", for
							// example 5 and 12 give "5/12". With only the total, open counts as 0
							// and the text is "12". Otherwise the text is empty and both counts
							// are 0.
							if (!entry.isNull("liftsOpen") && entry.getInt("liftsOpen") > 0 && !entry.isNull("liftsTotal") && entry.getInt("liftsTotal") > 0) {
								resortLiftsOpen = entry.getInt("liftsOpen");
								resortLiftsTotal = entry.getInt("liftsTotal");
								resortLifts = resortLiftsOpen + "/" + resortLiftsTotal;
							}
							else if (!entry.isNull("liftsTotal") && entry.getInt("liftsTotal") > 0) {
								// A liftsOpen of 0 lands here as well, so "0/12" is never shown;
								// only the total is.
								resortLiftsOpen = 0;
								resortLiftsTotal = entry.getInt("liftsTotal");
								resortLifts = String.valueOf(resortLiftsTotal);
							}
							else {
								// Resorts without a positive total get 0 for both counts and no
								// text.
								resortLiftsOpen = 0;								
								resortLiftsTotal = 0;
								resortLifts = "";
							}
							// keywords is required. A resort without it throws and is skipped.
							String resortKeywords = entry.getString("keywords");
							JSONObject resortLocation = entry.getJSONObject("location");
							double resortLatitude = resortLocation.getDouble("latitude");
							double resortLongitude = resortLocation.getDouble("longitude");
							float dst = 40075.0f; // Equator circumference
							// Stays null when no location is known, so no distance text is shown.
							String resortDistance = null;
							if (userLocation != null) {
								Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), resortLatitude, resortLongitude, distanceResult);
								// Metres become kilometres, then UnitsManager converts them to the
								// unit shown.
								dst = unitsManager.getDistance(distanceResult[0] / 1000.0f);
								// Above 5 the value is rounded to a whole number, otherwise one
								// decimal is kept. For example 7.4 gives "7" and 2.25 gives "2.2",
								// since DecimalFormat rounds half to even.
								if (dst > 5) {
									resortDistance = String.valueOf(Math.round(dst));
								} else {
									resortDistance = decimalFormat.format(dst);
								}
							}
							// Both temperatures are converted once here and stored in the user's
							// unit.
							int resortTemperatureMin = entry.getInt("temperatureMin");
							resortTemperatureMin = unitsManager.getTemperature(resortTemperatureMin);
							int resortTemperatureMax = entry.getInt("temperatureMax");
							resortTemperatureMax = unitsManager.getTemperature(resortTemperatureMax);
							String resortType = entry.getString("type");
							String resortURL = entry.getString("url");
							// Weather icon
							int resourceIdWeatherIcon = -1;
							try {
								// Reflection on R.drawable finds "weather_" plus the name before
								// the first dot. A missing field is logged and -1 is kept.
								resourceIdWeatherIcon = R.drawable.class.getField("weather_" + entry.getString("weatherIcon").split("\\.")[0]).getInt(null);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// fineWeatherValue is required and has no fallback; a resort without
							// it is skipped.
							int resortFineWeatherValue = entry.getInt("fineWeatherValue");
							// New snow
							int resortNewSnowHeightInt = -1;
							// -1 marks "no new snow value". Present values are converted to the
							// user's unit.
							if (!entry.isNull("newSnowHeight")) {
								resortNewSnowHeightInt  = entry.getInt("newSnowHeight");
								resortNewSnowHeightInt = unitsManager.getSnowHeight(resortNewSnowHeightInt);
							}
							// The raw date is only kept when it parsed, so it is "" whenever the
							// formatted value is null.
							String resortNewSnowDate = "";
							String resortNewSnowDateFormatted = null;
							if (!entry.isNull("newSnowDate")) {
								try {
									// The yyyy-MM-dd input is shown as the device locale's short
									// date.
									resortNewSnowDateFormatted = DateFormat.getDateInstance(DateFormat.SHORT).format(inputDateFormat.parse(entry.getString("newSnowDate")));
									resortNewSnowDate = entry.getString("newSnowDate");
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
							// Highlighted new snow uses a colour resource. Not highlighted and
							// missing both use the same fixed colour.
							int resortNewSnowHighlight;
							if (!entry.isNull("newSnowHighlight")) {
								if (entry.getBoolean("newSnowHighlight")) {
									// Highlighted new snow
									resortNewSnowHighlight = resources.getColor(R.color.new_snow_highlight);
								} else {
									// No highlight for new snow
									resortNewSnowHighlight = Color.parseColor("#8892A3");
								}
							} else {
								// No highlight for new snow
								resortNewSnowHighlight = Color.parseColor("#8892A3");
							}
							// Is closed / open
							int resortIsClosedColor;
							// Sort key for open state: 1 open, 2 closed, 3 unknown. Each state
							// also gets its own colour.
							int resortIsClosedSorting = 3;
							if (!entry.isNull("isClosed")) {
								if (entry.getBoolean("isClosed")) {
									// Closed
									resortIsClosedColor = resources.getColor(R.color.resort_closed);
									resortIsClosedSorting = 2;
								} else {
									// Open
									resortIsClosedColor = resources.getColor(R.color.resort_open);
									resortIsClosedSorting = 1;
								}
							} else {
								// Not available
								resortIsClosedColor = Color.parseColor("#808080");
								resortIsClosedSorting = 3;
							}
							// Snow height
							int resortSnowHeightInt = -1;
							// A single snowHeight wins. Otherwise a min and max pair is read.
							// Unused values stay -1.
							int resortSnowHeightMinInt = -1;
							int resortSnowHeightMaxInt = -1;
							if (!entry.isNull("snowHeight")) {
								// Snow only on one height
								resortSnowHeightInt = entry.getInt("snowHeight");
								resortSnowHeightInt = unitsManager.getSnowHeight(resortSnowHeightInt);
							} else if (!entry.isNull("snowHeightMin")) {
								// Difference between two heights
								resortSnowHeightMinInt = entry.getInt("snowHeightMin");
								resortSnowHeightMinInt = unitsManager.getSnowHeight(resortSnowHeightMinInt);
								// snowHeightMax is read whenever snowHeightMin exists, and a
								// resort with min but no max throws and is skipped.
								resortSnowHeightMaxInt = entry.getInt("snowHeightMax");
								resortSnowHeightMaxInt = unitsManager.getSnowHeight(resortSnowHeightMaxInt);
							}
							// New snow forecast
							int resortSnowForecastInt = -1;
							// -1 marks "no forecast". Present values are converted to the user's
							// unit.
							if (!entry.isNull("snowHeightForecast")) {
								resortSnowForecastInt  = entry.getInt("snowHeightForecast");
								resortSnowForecastInt = unitsManager.getSnowHeight(resortSnowForecastInt);
							}
							
							// Add resort to lists
							WinterRegionsListItem resort = new WinterRegionsListItem(
									resortID,
									resortName,
									resortLiftsOpen,
									resortLiftsTotal,
									resortLifts,
									resortKeywords,
									resortLatitude,
									resortLongitude,
									dst,
									resortDistance,
									resortIsClosedColor,
									resortIsClosedSorting,
									resortSnowHeightInt,
									resortSnowHeightMinInt,
									resortSnowHeightMaxInt,
									resortTemperatureMin,
									resortTemperatureMax,
									resourceIdWeatherIcon,
									resortNewSnowHeightInt,
									resortNewSnowDate,
									resortNewSnowDateFormatted,
									resortNewSnowHighlight,
									resortFineWeatherValue,
									resortSnowForecastInt,
									resortType,
									resortURL,
									-1,
									""
							);
							// The resort is stored by id for favorite lookup and added to every
							// full list. All of them share the one object.
							hashMapResorts.put(resortID, resort);
							listRegionsAz.add(resort);
							listRegionsDistance.add(resort);
							listRegionsLifts.add(resort);
							listRegionsSnow.add(resort);
							listRegionsNewSnow.add(resort);
							listRegionsSnowForecast.add(resort);
							listRegionsWeather.add(resort);
						} catch (JSONException e) {
							// A bad resort is logged and the loop goes on with the next one.
							e.printStackTrace();
						}
					}
					
				} else {
					// A top-level value that is not an object, such as an array, fails the whole
					// load.
					return false;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				return false;
			}
			
			// Sort lists
			Collections.sort(listRegionsAz, WinterRegionsListComparatorAz.getInstance());
			// Each list is sorted once by its comparator. Filtering later happens inside the
			// adapters and keeps that order.
			Collections.sort(listRegionsDistance, WinterRegionsListComparatorDistance.getInstance());
			Collections.sort(listRegionsLifts, WinterRegionsListComparatorLifts.getInstance());
			Collections.sort(listRegionsSnow, WinterRegionsListComparatorSnow.getInstance());
			Collections.sort(listRegionsNewSnow, WinterRegionsListComparatorNewSnow.getInstance());
			Collections.sort(listRegionsSnowForecast, WinterRegionsListComparatorSnowForecast.getInstance());
			Collections.sort(listRegionsWeather, WinterRegionsListComparatorWeather.getInstance());

			// Set adapters
			adapterAz = new WinterRegionsListAdapter(context, listRegionsAz);
			// One adapter per order, each over its own sorted list.
			adapterDistance = new WinterRegionsListAdapter(context, listRegionsDistance);
			adapterLifts = new WinterRegionsListAdapter(context, listRegionsLifts);
			adapterSnow = new WinterRegionsListAdapter(context, listRegionsSnow);
			adapterNewSnow = new WinterRegionsListAdapter(context, listRegionsNewSnow);
			adapterSnowForecast = new WinterRegionsListAdapter(context, listRegionsSnowForecast);
			adapterWeather = new WinterRegionsListAdapter(context, listRegionsWeather);
			
			// Get favorites from shared preferences
			sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
			// The editor is kept for dialogResult, which writes the favorites back.
			editor = sharedPreferences.edit();
			// The stored format is each id preceded by ";", for example ";12;40".
			String stringFavorites = sharedPreferences.getString("favoritesWinter", "");
			if (stringFavorites.length() != 0) {
				// There are some favorites
				String[] arrayFavorites = stringFavorites.split(";");
				// Splitting gives a leading empty element. That element and ids no longer in the
				// data fail containsKey and are skipped.
				for (int a = 0; a < arrayFavorites.length; a++) {
					// Add favorite
					if (hashMapResorts.containsKey(arrayFavorites[a])) {
						// Each favorite is added to all seven favorites lists, which are sorted
						// below.
						listFavoritesDistance.add(hashMapResorts.get(arrayFavorites[a]));
						listFavoritesAz.add(hashMapResorts.get(arrayFavorites[a]));
						listFavoritesLifts.add(hashMapResorts.get(arrayFavorites[a]));
						listFavoritesSnow.add(hashMapResorts.get(arrayFavorites[a]));
						listFavoritesNewSnow.add(hashMapResorts.get(arrayFavorites[a]));
						listFavoritesSnowForecast.add(hashMapResorts.get(arrayFavorites[a]));
						listFavoritesWeather.add(hashMapResorts.get(arrayFavorites[a]));
					}
				}
			}

			// Sort favorites lists			
			Collections.sort(listFavoritesDistance, WinterRegionsListComparatorDistance.getInstance());
			// Each favorites list is sorted with the same comparator as its full counterpart, so
			// both views of an order agree.
			adapterFavoritesDistance = new WinterRegionsListAdapter(context, listFavoritesDistance);
			Collections.sort(listFavoritesAz, WinterRegionsListComparatorAz.getInstance());
			adapterFavoritesAz = new WinterRegionsListAdapter(context, listFavoritesAz);
			Collections.sort(listFavoritesLifts, WinterRegionsListComparatorLifts.getInstance());
			adapterFavoritesLifts = new WinterRegionsListAdapter(context, listFavoritesLifts);
			Collections.sort(listFavoritesSnow, WinterRegionsListComparatorSnow.getInstance());
			adapterFavoritesSnow = new WinterRegionsListAdapter(context, listFavoritesSnow);
			Collections.sort(listFavoritesNewSnow, WinterRegionsListComparatorNewSnow.getInstance());
			adapterFavoritesNewSnow = new WinterRegionsListAdapter(context, listFavoritesNewSnow);
			Collections.sort(listFavoritesSnowForecast, WinterRegionsListComparatorSnowForecast.getInstance());
			adapterFavoritesSnowForecast = new WinterRegionsListAdapter(context, listFavoritesSnowForecast);
			Collections.sort(listFavoritesWeather, WinterRegionsListComparatorWeather.getInstance());
			adapterFavoritesWeather = new WinterRegionsListAdapter(context, listFavoritesWeather);
			
			// Set adapter for filter list
			listFilterItems.add(new FilterListItem(R.drawable.icon_az, resources.getString(R.string.alphabetic), adapterAz, "list", null));
			// Each list entry carries the adapter of its order. The click handler compares against
			// these objects to set activeButton.
			listFilterItems.add(new FilterListItem(R.drawable.icon_gondolas, resources.getString(R.string.open_resorts), adapterLifts, "list", null));
			listFilterItems.add(new FilterListItem(R.drawable.icon_snow, resources.getString(R.string.snow_depth), adapterSnow, "list", null));
			listFilterItems.add(new FilterListItem(R.drawable.icon_snow_2, resources.getString(R.string.fresh_snow), adapterNewSnow, "list", null));
			listFilterItems.add(new FilterListItem(R.drawable.icon_snow_forecast, resources.getString(R.string.snow_forecast_48h), adapterSnowForecast, "list", null));
			listFilterItems.add(new FilterListItem(R.drawable.icon_sun, resources.getString(R.string.weather), adapterWeather, "list", null));
			listFilterItems.add(new FilterListItem(R.drawable.icon_crosshair, resources.getString(R.string.distance), adapterDistance, "list", null));
			// Position 7 is the map entry. The click handler refers to it by that literal.
			listFilterItems.add(new FilterListItem(R.drawable.icon_map, resources.getString(R.string.map), null, "map", null));
			// The divider matches no type in the click handler.
			listFilterItems.add(new FilterListItem(-1, null, null, "divider", null));
			// Position 9, "all", with an empty category. It is also reached as size()-2.
			listFilterItems.add(new FilterListItem(R.drawable.icon_expand, resources.getString(R.string.all), null, "filter", ""));
			// Position 10, favorites, also reached as size()-1.
			listFilterItems.add(new FilterListItem(R.drawable.icon_heart, resources.getString(R.string.favorites), null, "favorites", ""));
			adapterFilter = new FilterListAdapter(context, listFilterItems);
			
			// Share favorites sorted by distance
			listFavoritesDistanceWinter = listFavoritesDistance;
			
			// Sent once the favorites are ready. FragmentHome then builds its adapter over
			// listFavoritesDistanceWinter.
			Intent intent = new Intent();
			// The action is prefixed with the package name so it matches the filters FragmentHome
			// registers.
			intent.setAction(context.getPackageName() + ".FAVORITES_LOADED_ACTION");
			context.sendBroadcast(intent);
			
			// Set broadcast intent
			broadcastIntent = new Intent();
			// Prepared now and sent later, whenever a favorite is added or removed.
			broadcastIntent.setAction(context.getPackageName() + ".FAVORITES_CHANGED_ACTION");
			
			// Success even if some resorts were skipped, as long as the top level parsed.
			return true;
		}

		/**
		 * Builds the list, filter and map UI after a successful load, with distance order and all
		 * regions as the default. Otherwise it shows the error message.
		 */
		private void createView(){
			
			// None of the fields set below exist on failure, so handlers and methods that use them
			// must not run then.
			if (xmlLoadedSuccessful){
				frameLayoutLoadingMap = (FrameLayout)regionsView.findViewById(R.id.frameLayoutLoadingMap);
				linearLayoutList = (LinearLayout)regionsView.findViewById(R.id.linearLayoutList);
				textViewFavorites = (TextView)regionsView.findViewById(R.id.textViewFavorites);
				// The list starts with adapterDistance, set at the end of this method.
				listView = (ListView)regionsView.findViewById(R.id.listView);
				// The tapped resort's type and URL go through TypeManager. The activity is always
				// told to ignore the restart count first.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id){
						WinterRegionsListItem winterRegionsListItem = (WinterRegionsListItem)parent.getItemAtPosition(position);
	                    // The intent is started without a null check, unlike the map and widget
	                    // paths.
	                    Intent intent = TypeManager.getInstance(context).getIntent(winterRegionsListItem.getType(), winterRegionsListItem.getUrl(), "", -1, -1, null);
	                    ((CoverPicture)context).setIgnoreOnRestartForCount();
	                    startActivity(intent);
					}
				});
				// Long press on any favorites adapter offers removal (code 2001); on a full
				// adapter it offers adding (code 2000).
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
					
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
						// All seven favorites adapters are checked by identity. A removal replaces
						// them, so the list is re-pointed at the new instances through setAdapter.
						if (listView.getAdapter().equals(adapterFavoritesDistance) || listView.getAdapter().equals(adapterFavoritesAz) || listView.getAdapter().equals(adapterFavoritesLifts) || listView.getAdapter().equals(adapterFavoritesSnow) || listView.getAdapter().equals(adapterFavoritesNewSnow) || listView.getAdapter().equals(adapterFavoritesSnowForecast) || listView.getAdapter().equals(adapterFavoritesWeather)){
							// The id is stored for dialogResult, which runs after the user
							// answers.
							regionId = ((WinterRegionsListItem)parent.getItemAtPosition(position)).getId();
							dialogCustom = new DialogCustom(context, R.style.dialog, 2001, FragmentWinterRegionsView.this, null, resources.getString(R.string.remove_from_favorites), null, resources.getString(R.string.ok), resources.getString(R.string.cancel));
							dialogCustom.show();
						}else{
							// Adding uses the same regionId field. Only the request code differs.
							regionId = ((WinterRegionsListItem)parent.getItemAtPosition(position)).getId();
							dialogCustom = new DialogCustom(context, R.style.dialog, 2000, FragmentWinterRegionsView.this, null, resources.getString(R.string.add_to_favorites), null, resources.getString(R.string.ok), resources.getString(R.string.cancel));
							dialogCustom.show();
						}
						
						return true;
					}
				});
				// Must be an EditTextSearchBar in the layout, because the cast below needs it.
				// That view gets this fragment through setFragment.
				editTextSearch = (EditText)regionsView.findViewById(R.id.editTextSearch);
				frameLayoutBorderLeft = (FrameLayout)regionsView.findViewById(R.id.frameLayoutBorderLeft);
				frameLayoutBorderBottom = (FrameLayout)regionsView.findViewById(R.id.frameLayoutBorderBottom);
				frameLayoutBorderRight = (FrameLayout)regionsView.findViewById(R.id.frameLayoutBorderRight);
				frameLayoutDelete = (FrameLayout)regionsView.findViewById(R.id.frameLayoutDelete);
				((EditTextSearchBar)editTextSearch).setFragment(this);
				// Kept for showing and hiding the keyboard in the handlers and in clearFocus.
				inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				
				// On the search key an empty field is consumed and ignored, and text equal to
				// lastSearch ignoring case does nothing. Only new text closes the keyboard and
				// filters.
				editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener(){
					
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
						if (actionId == EditorInfo.IME_ACTION_SEARCH){
							// Returning true here swallows the action so an empty search does not
							// reach default handling.
							if (editTextSearch.length() == 0)
								return true;
							// For example "Arlberg" after "arlberg" is treated as the same search.
							if (editTextSearch.getText().toString().compareToIgnoreCase(lastSearch) != 0){
								clearFocus();
								lastSearch = editTextSearch.getText().toString();
								performSearch();
							}
						}
						return false;
					}
				});
				// The keyboard opens once, guarded by keyboardVisible. addKeyboard tells the
				// activity this fragment owns it.
				editTextSearch.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View v){
						if (keyboardVisible == false){
							editTextSearch.setFocusable(true);
							editTextSearch.setFocusableInTouchMode(true);
							editTextSearch.requestFocus();
							setColor(resources.getColor(R.color.active));
							inputMethodManager.showSoftInput(editTextSearch, 0);
							keyboardVisible = true;
							((CoverPicture)context).addKeyboard(FragmentWinterRegionsView.this);
						}
					}
				});
				// Gaining focus first closes an open filter panel, then opens the keyboard the
				// same way a tap does.
				editTextSearch.setOnFocusChangeListener(new View.OnFocusChangeListener(){
					
					@Override
					public void onFocusChange(View v, boolean hasFocus){
						if (hasFocus){
							if (activeElementVisible){
								hideActiveElement();
								activeElementVisible = false;
							}
							if (keyboardVisible == false){
								editTextSearch.setFocusable(true);
								editTextSearch.setFocusableInTouchMode(true);
								editTextSearch.requestFocus();
								setColor(resources.getColor(R.color.active));
								inputMethodManager.showSoftInput(editTextSearch, 0);
								keyboardVisible = true;
								((CoverPicture)context).addKeyboard(FragmentWinterRegionsView.this);
							}
						}
					}
				});
				// Only toggles the delete button and the active element. Filtering waits for the
				// search key.
				textWatcher = new TextWatcher(){

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after){}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count){
						if (s.length() == 1 && frameLayoutDelete.getVisibility() == View.GONE){
							frameLayoutDelete.setVisibility(View.VISIBLE);
							((CoverPicture)context).addActiveElement(FragmentWinterRegionsView.this);
						}else if(s.length() == 0 && frameLayoutDelete.getVisibility() == View.VISIBLE){
							frameLayoutDelete.setVisibility(View.GONE);
							if (lastSearch.length() == 0) //If this is the case, nothing is in the search bar, so no reason to have the active element visible
								((CoverPicture)context).removeActiveElement();	
						}
					}

					@Override
					public void afterTextChanged(Editable s){}
				};
				editTextSearch.addTextChangedListener(textWatcher);
				// Empties the field and reopens the keyboard. The applied search stays until the
				// user searches again or presses back.
				frameLayoutDelete.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View v){
						if (activeElementVisible){
							hideActiveElement();
							activeElementVisible = false;
						}
						editTextSearch.setText("");
						if (keyboardVisible == false){
							editTextSearch.setFocusable(true);
							editTextSearch.setFocusableInTouchMode(true);
							editTextSearch.requestFocus();
							setColor(resources.getColor(R.color.active));
							inputMethodManager.showSoftInput(editTextSearch, 0);
							keyboardVisible = true;
							((CoverPicture)context).addKeyboard(FragmentWinterRegionsView.this);
						}
					}
				});
				
				// Used for the two bottom-bar buttons, which are inflated here and added to the
				// layout at runtime.
				layoutInflater = ((Activity)context).getLayoutInflater();
				layoutParamsButton = new LinearLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.bottom_bar_button_width_icon), LinearLayout.LayoutParams.MATCH_PARENT);
				linearLayoutButtons1 = (LinearLayout)regionsView.findViewById(R.id.linearLayoutButtons1);
				// One button with two icons: imageViewFilter1 shows the view (order or map),
				// imageViewFilter2 the filter (all or favorites).
				frameLayoutFilter = (FrameLayout)layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icons, null);
				imageViewFilter1 = (ImageView)frameLayoutFilter.findViewById(R.id.imageViewIcon1);
				imageViewFilter2 = (ImageView)frameLayoutFilter.findViewById(R.id.imageViewIcon2);
				frameLayoutFilter.setLayoutParams(layoutParamsButton);
				linearLayoutButtons1.addView(frameLayoutFilter);
				linearLayoutButtons2 = (LinearLayout)regionsView.findViewById(R.id.linearLayoutButtons2);
				// The lock button starts locked and hidden. The map filter item shows it.
				frameLayoutLock = (FrameLayout)layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
				imageViewLock = (ImageView)frameLayoutLock.findViewById(R.id.imageViewIcon);
				imageViewLock.setImageResource(R.drawable.icon_lock);
				frameLayoutLock.setLayoutParams(layoutParamsButton);
				linearLayoutButtons2.addView(frameLayoutLock);
				// Hidden until the map is chosen. The list entries hide it again.
				frameLayoutLock.setVisibility(View.GONE);
				frameLayoutLockOverlay = (FrameLayout)regionsView.findViewById(R.id.frameLayoutLockOverlay);
				
				frameLayoutFilterContainer = (FrameLayout)regionsView.findViewById(R.id.frameLayoutFilterContainer);
				frameLayoutFilterBackground = (FrameLayout)regionsView.findViewById(R.id.frameLayoutFilterBackground);
				linearLayoutFilter = (LinearLayout)regionsView.findViewById(R.id.linearLayoutFilter);
				listViewFilter = (ListView)regionsView.findViewById(R.id.listViewFilter);
				// fillAfter keeps each view at the end of its animation. The translate-out
				// listener then sets the panel to GONE.
				filterTranslateIn = AnimationUtils.loadAnimation(context, R.anim.filter_translate_in);
				filterTranslateOut = AnimationUtils.loadAnimation(context, R.anim.filter_translate_out);
				filterAlphaIn = AnimationUtils.loadAnimation(context, R.anim.filter_alpha_in);
				filterAlphaOut = AnimationUtils.loadAnimation(context, R.anim.filter_alpha_out);
				filterTranslateIn.setFillAfter(true);
				filterTranslateOut.setFillAfter(true);
				filterAlphaIn.setFillAfter(true);
				filterAlphaOut.setFillAfter(true);
				// Hides the panel only after the slide-out finished, so the animation stays
				// visible.
				filterTranslateOut.setAnimationListener(new Animation.AnimationListener(){
					
					@Override
					public void onAnimationStart(Animation animation){}
					
					@Override
					public void onAnimationRepeat(Animation animation){}
					
					@Override
					public void onAnimationEnd(Animation animation){
						linearLayoutFilter.setVisibility(View.GONE);
					}
				});
				// Toggles the panel. The active element is only added or removed while the delete
				// button is hidden, since typed text already holds it otherwise.
				frameLayoutFilter.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View v){
						if (filterIn){
							frameLayoutFilterContainer.startAnimation(filterTranslateOut);
							frameLayoutFilterBackground.startAnimation(filterAlphaOut);
							filterIn = false;
							activeElementVisible = filterIn;
							if (frameLayoutDelete.getVisibility() == View.GONE)
								((CoverPicture)context).removeActiveElement();	
						}else{
							// The adapter is attached again on each opening, so changed highlights
							// are redrawn.
							listViewFilter.setAdapter(adapterFilter);
							linearLayoutFilter.setVisibility(View.VISIBLE);
							frameLayoutFilterContainer.startAnimation(filterTranslateIn);
							frameLayoutFilterBackground.startAnimation(filterAlphaIn);
							filterIn = true;
							activeElementVisible = filterIn;
							if (frameLayoutDelete.getVisibility() == View.GONE)
								((CoverPicture)context).addActiveElement(FragmentWinterRegionsView.this);	
						}
					}
				});
				// Attached once here as well, so the panel has content even before the first
				// opening.
				listViewFilter.setAdapter(adapterFilter);
				listViewFilter.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id){
						// Dispatches by the entry's type: "list", "map", "filter" or "favorites".
						// The divider matches none of them.
						FilterListItem filterListItem = (FilterListItem)parent.getItemAtPosition(position);
						if (filterListItem.getType().compareToIgnoreCase("list") == 0){
							// Showing a list always re-enables pager swiping.
							if (viewPager.isSwipeable() == false)
								viewPager.setSwipeable(true);
							// The order is found by adapter identity. The resulting number is also
							// the entry's position, used next to move the highlight.
							if (filterListItem.getAdapter().equals(adapterLifts))
								activeButton = 1;
							else if (filterListItem.getAdapter().equals(adapterSnow))
								activeButton = 2;
							else if (filterListItem.getAdapter().equals(adapterNewSnow))
								activeButton = 3;
							else if (filterListItem.getAdapter().equals(adapterSnowForecast))
								activeButton = 4;
							else if (filterListItem.getAdapter().equals(adapterWeather))
								activeButton = 5;
							else if (filterListItem.getAdapter().equals(adapterDistance))
								activeButton = 6;
							else
								activeButton = 0;
							filterListItemListMapActive.setActive(false);
							// activeButton doubles as the index of the entry to highlight, valid
							// because orders 0–6 sit at positions 0–6.
							filterListItemListMapActive = listFilterItems.get(activeButton);
							filterListItemListMapActive.setActive(true);
							// In favorites mode the favorites adapter of the same order is shown
							// instead of the entry's own adapter.
							if (currentFavorites == false)
								listView.setAdapter(filterListItem.getAdapter());
							else{
								if (activeButton == 1)
									listView.setAdapter(adapterFavoritesLifts);
								else if (activeButton == 2)
									listView.setAdapter(adapterFavoritesSnow);
								else if (activeButton == 3)
									listView.setAdapter(adapterFavoritesNewSnow);
								else if (activeButton == 4)
									listView.setAdapter(adapterFavoritesSnowForecast);
								else if (activeButton == 5)
									listView.setAdapter(adapterFavoritesWeather);
								else if (activeButton == 6)
									listView.setAdapter(adapterFavoritesDistance);
								else
									listView.setAdapter(adapterFavoritesAz);
							}
							// The lock button belongs to map mode and is hidden for lists.
							if (frameLayoutLock.getVisibility() == View.VISIBLE)
								frameLayoutLock.setVisibility(View.GONE);
							linearLayoutList.setVisibility(View.VISIBLE);
							imageViewFilter1.setImageResource(filterListItem.getIcon());
						}else if (filterListItem.getType().compareToIgnoreCase("map") == 0){
							// Swiping is only stopped when the map is unlocked.
							if (locked == false && viewPager.isSwipeable())
								viewPager.setSwipeable(false);
							filterListItemListMapActive.setActive(false);
							// Position 7 is the map entry.
							filterListItemListMapActive = listFilterItems.get(7);
							filterListItemListMapActive.setActive(true);
							((CoverPicture)context).addMap(FragmentWinterRegionsView.this);
							
							// The map fragment is created on first use. A new map fragment gets
							// its pins from mapIsVisible, not from this branch.
							supportMapFragmentCustom = (SupportMapFragmentCustom)getChildFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
							if (supportMapFragmentCustom == null){
								supportMapFragmentCustom = SupportMapFragmentCustom.newInstance();
								supportMapFragmentCustom.setFragmentInterface(FragmentWinterRegionsView.this); 
							    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
							    fragmentTransaction.add(R.id.frameLayoutMap, supportMapFragmentCustom, MAP_FRAGMENT_TAG);
							    fragmentTransaction.commit();
							}else{
								if (checkIfDataChanged()){ //filter state has changed since last map state
									//it's possible that the map fragment exists, but there are no pins on it yet, as data check is done before pins are added
									if (drawPinsTaskIsRunning == false){ //check is necessary here otherwise 2x task is triggered
										drawPinsTask = new DrawPinsTask(); //only one copy of task can be running at a time
										drawPinsTask.execute();
									}else{ //there is an instance of the task currently executing
										cancelDrawPinsTask = true;
										// get blocks the main thread until the cancelled task has
										// returned.
										try {drawPinsTask.get();} catch (Exception e) {e.printStackTrace();}
										cancelDrawPinsTask = false;
											drawPinsTask = new DrawPinsTask();
											drawPinsTask.execute();
									}
								}
							}
							// The lock button is shown only in map mode.
							if (frameLayoutLock.getVisibility() == View.GONE)
								frameLayoutLock.setVisibility(View.VISIBLE);
							// Hiding the list is also how other handlers detect that the map is
							// showing.
							linearLayoutList.setVisibility(View.GONE);
							imageViewFilter1.setImageResource(filterListItem.getIcon());
						}else if (filterListItem.getType().compareToIgnoreCase("filter") == 0){//category or distance filter
							// Index size()-2 is "all", the only "filter" entry in this view, so
							// the highlight moves there.
							filterListItemFilterFavoritesActive.setActive(false);
							// Literal position of "all" in the fixed order: with eleven entries
							// this is 9.
							filterListItemFilterFavoritesActive = listFilterItems.get(listFilterItems.size() - 2);
							filterListItemFilterFavoritesActive.setActive(true);
							if (textViewFavorites.getVisibility() == View.VISIBLE)
								textViewFavorites.setVisibility(View.GONE);
							// Leaving favorites mode switches the list back to the full adapter of
							// the current order.
							if (currentFavorites){
								currentFavorites = false;
								if (activeButton == 1)
									listView.setAdapter(adapterLifts);
								else if (activeButton == 2)
									listView.setAdapter(adapterSnow);
								else if (activeButton == 3)
									listView.setAdapter(adapterNewSnow);
								else if (activeButton == 4)
									listView.setAdapter(adapterSnowForecast);
								else if (activeButton == 5)
									listView.setAdapter(adapterWeather);
								else if (activeButton == 6)
									listView.setAdapter(adapterDistance);
								else
									listView.setAdapter(adapterAz);
							}

							// An empty category, as for "all", leaves only the search text in the
							// filter string.
							currentCategoryText = filterListItem.getCategory();
							if (filterListItem.getCategory().length() != 0) //category specified
								currentCategoryText += "|"; //add OR character
							// Full and favorites adapters here all get the category plus the text.
							// performSearch filters favorites by the text alone.
							adapterAz.getFilter().filter(currentCategoryText+currentFilterText);
							adapterDistance.getFilter().filter(currentCategoryText+currentFilterText);
							adapterLifts.getFilter().filter(currentCategoryText+currentFilterText);
							adapterSnow.getFilter().filter(currentCategoryText+currentFilterText);
							adapterNewSnow.getFilter().filter(currentCategoryText+currentFilterText);
							adapterSnowForecast.getFilter().filter(currentCategoryText+currentFilterText);
							adapterWeather.getFilter().filter(currentCategoryText+currentFilterText);
							
							// The favorites adapters are filtered too, so switching to favorites
							// later shows the same subset.
							adapterFavoritesDistance.getFilter().filter(currentCategoryText+currentFilterText);
							adapterFavoritesAz.getFilter().filter(currentCategoryText+currentFilterText);
							adapterFavoritesLifts.getFilter().filter(currentCategoryText+currentFilterText);
							adapterFavoritesSnow.getFilter().filter(currentCategoryText+currentFilterText);
							adapterFavoritesNewSnow.getFilter().filter(currentCategoryText+currentFilterText);
							adapterFavoritesSnowForecast.getFilter().filter(currentCategoryText+currentFilterText);
							adapterFavoritesWeather.getFilter().filter(currentCategoryText+currentFilterText);
							
							if (linearLayoutList.getVisibility() == View.GONE && checkIfDataChanged()){ //if not visible, this is from the using the filter and not selecting and item in a list
								if (drawPinsTaskIsRunning == false){ 
									drawPinsTask = new DrawPinsTask(); 
									drawPinsTask.execute();
								}else{
									cancelDrawPinsTask = true;
									try {drawPinsTask.get();} catch (Exception e) {e.printStackTrace();}
									cancelDrawPinsTask = false;
										drawPinsTask = new DrawPinsTask();
										drawPinsTask.execute();
								}
							}
							imageViewFilter2.setImageResource(filterListItem.getIcon());
						}else if (filterListItem.getType().compareToIgnoreCase("favorites") == 0){ //favorites
							// size()-1 is the favorites entry, position 10.
							filterListItemFilterFavoritesActive.setActive(false);
							filterListItemFilterFavoritesActive = listFilterItems.get(listFilterItems.size() - 1);
							filterListItemFilterFavoritesActive.setActive(true);
							if (textViewFavorites.getVisibility() == View.GONE && listFavoritesDistance.size() == 0)//ok to change favorites label
								textViewFavorites.setVisibility(View.VISIBLE);
							// Only the first press switches mode. Pressing favorites again just
							// refreshes the highlight.
							if (currentFavorites == false){
								currentFavorites = true;
								if (linearLayoutList.getVisibility() == View.VISIBLE){ //If favorites button is pressed from map, do not change the list
									if (activeButton == 1)
										listView.setAdapter(adapterFavoritesLifts);
									else if (activeButton == 2)
										listView.setAdapter(adapterFavoritesSnow);
									else if (activeButton == 3)
										listView.setAdapter(adapterFavoritesNewSnow);
									else if (activeButton == 4)
										listView.setAdapter(adapterFavoritesSnowForecast);
									else if (activeButton == 5)
										listView.setAdapter(adapterFavoritesWeather);
									else if (activeButton == 6)
										listView.setAdapter(adapterFavoritesDistance);
									else
										listView.setAdapter(adapterFavoritesAz);
								}else{ //check if data has changed on map fragment in case user has changed favorites list
									// On the map the pins are redrawn from the favorites adapter
									// if the state changed.
									if (checkIfDataChanged()){
										if (drawPinsTaskIsRunning == false){ 
											drawPinsTask = new DrawPinsTask(); 
											drawPinsTask.execute();
										}else{
											cancelDrawPinsTask = true;
											try {drawPinsTask.get();} catch (Exception e) {e.printStackTrace();}
											cancelDrawPinsTask = false;
												drawPinsTask = new DrawPinsTask();
												drawPinsTask.execute();
										}
									}		
								}
								// The icon only changes when the mode actually switched.
								imageViewFilter2.setImageResource(filterListItem.getIcon());
							}
						}
						if (filterListItem.getType() != "text"){ //don't collapse drop down if category text was selected
							frameLayoutFilterContainer.startAnimation(filterTranslateOut);
							frameLayoutFilterBackground.startAnimation(filterAlphaOut);
							filterIn = false;
							activeElementVisible = filterIn;
							if (frameLayoutDelete.getVisibility() == View.GONE)
								((CoverPicture)context).removeActiveElement();	
						}
					}
				});
				
				//Set listviews and buttons to default appearance
				imageViewFilter1.setImageResource(R.drawable.icon_crosshair);
				// activeButton starts at 6, so the distance entry is highlighted to match the
				// adapter set below.
				filterListItemListMapActive = listFilterItems.get(activeButton);
				filterListItemListMapActive.setActive(true);
				// size()-2 is the "all" entry, the default filter.
				filterListItemFilterFavoritesActive = listFilterItems.get(listFilterItems.size() - 2);
				filterListItemFilterFavoritesActive.setActive(true);
				// The list starts with all resorts by distance.
				listView.setAdapter(adapterDistance);
				imageViewFilter2.setImageResource(R.drawable.icon_expand);
				// Toggles the lock. Unlocked hides the overlay and stops pager swiping so the map
				// receives gestures; locked restores both.
				frameLayoutLock.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v){
						if (locked){
							frameLayoutLockOverlay.setVisibility(View.GONE);
							viewPager.setSwipeable(false);
							imageViewLock.setImageResource(R.drawable.icon_unlock);
							locked = false;
						}else{
							frameLayoutLockOverlay.setVisibility(View.VISIBLE);
							viewPager.setSwipeable(true);
							imageViewLock.setImageResource(R.drawable.icon_lock);
							locked = true;
						}
					}
				});
				
				//Remove Loading View
				FrameLayout frameLayoutLoading = (FrameLayout)regionsView.findViewById(R.id.frameLayoutLoading);
				// The loading overlay is removed only once all wiring above is done.
				frameLayoutLoading.setVisibility(View.GONE);
			}else{//Show message
				// On failure the spinner is replaced by the message layout, and none of the list
				// UI is built.
				LinearLayout linearLayoutLoading = (LinearLayout)regionsView.findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout)regionsView.findViewById(R.id.linearLayoutMessage);
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}

        /**
         * The three border strips around the search field share one colour that shows whether it
         * is being edited.
         */
        private void setColor(int color) {
            frameLayoutBorderLeft.setBackgroundColor(color);
            frameLayoutBorderBottom.setBackgroundColor(color);
            frameLayoutBorderRight.setBackgroundColor(color);
        }

        /**
         * Drops focus, resets the border to a fixed neutral colour, hides a keyboard this fragment
         * opened and restores lastSearch into an empty field.
         */
        @Override
        public void clearFocus() {
            editTextSearch.clearFocus();
            setColor(Color.parseColor("#505050"));
            if (keyboardVisible) {
                inputMethodManager.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
                keyboardVisible = false;
                ((CoverPicture) context).removeKeyboard();
            }
            // Putting the applied search back into an empty field keeps the visible text equal to
            // the filter in effect.
            if (lastSearch.length() > 0) {
                if (editTextSearch.getText().length() == 0) {
                    editTextSearch.setText(lastSearch);
                }
            }
        }

        /**
         * Applies lastSearch. The full adapters get the category plus the text; the favorites
         * adapters get the text alone. The list is rebound to its adapter and, with the map
         * showing, the pins are redrawn.
         */
        private void performSearch() {
            currentFilterText = lastSearch;
            adapterAz.getFilter().filter(currentCategoryText + currentFilterText);
            adapterDistance.getFilter().filter(currentCategoryText + currentFilterText);
            adapterLifts.getFilter().filter(currentCategoryText + currentFilterText);
            adapterSnow.getFilter().filter(currentCategoryText + currentFilterText);
            adapterNewSnow.getFilter().filter(currentCategoryText + currentFilterText);
            adapterSnowForecast.getFilter().filter(currentCategoryText + currentFilterText);
            adapterWeather.getFilter().filter(currentCategoryText + currentFilterText);
            // For example with category "x|" and text "tal", the full lists filter on "x|tal" and
            // favorites on "tal".
            adapterFavoritesDistance.getFilter().filter(currentFilterText);
            adapterFavoritesAz.getFilter().filter(currentFilterText);
            adapterFavoritesLifts.getFilter().filter(currentFilterText);
            adapterFavoritesSnow.getFilter().filter(currentFilterText);
            adapterFavoritesNewSnow.getFilter().filter(currentFilterText);
            adapterFavoritesSnowForecast.getFilter().filter(currentFilterText);
            adapterFavoritesWeather.getFilter().filter(currentFilterText);
            // The same adapter is set again, which rebinds the list to it.
            listView.setAdapter(listView.getAdapter());
            // if the map is active refresh the pins
            if (linearLayoutList.getVisibility() == View.GONE) {
                // The draw only runs on a real change. checkIfDataChanged also records the new
                // state as drawn.
                if (checkIfDataChanged()) {
                    if (!drawPinsTaskIsRunning) {
                        drawPinsTask = new DrawPinsTask();
                        drawPinsTask.execute();
                    }
                    else {
                        cancelDrawPinsTask = true;
                        // wait until the drawPinsTask is finished to launch again
                        try {drawPinsTask.get();} catch (Exception e) {e.printStackTrace();}
                        cancelDrawPinsTask = false;
                        drawPinsTask = new DrawPinsTask();
                        drawPinsTask.execute();
                    }
                }
            }
        }

        /**
         * Starts the closing animations and marks the panel closed. activeElementVisible is left
         * to the callers.
         */
        private void hideActiveElement() {
            frameLayoutFilterContainer.startAnimation(filterTranslateOut);
            frameLayoutFilterBackground.startAnimation(filterAlphaOut);
            filterIn = false;
        }

        /**
         * Method checks if the data displayed on the list or map is changed by the filter, favorite or category button
         * @return true if the data changed, else return false
         */
        private boolean checkIfDataChanged() {
            // compare the values of the filters with the previous values of the filters

            boolean returnValue;
            // A change in search text or category is detected ignoring case. A change of favorites
            // mode, or the first call, also counts.
            if (currentFilterText.compareToIgnoreCase(previousFilterText) != 0 || mapClickedForFirstTime ||
                    currentCategoryText.compareToIgnoreCase(previousCategoryText) != 0 || currentFavorites != previousFavorites)
                returnValue = true;
            else
                returnValue = false;

            // set the mapClickForFirstTime to false to prevent it from triggering true
            if (mapClickedForFirstTime) {
                mapClickedForFirstTime = false;
            }

            // The previous values are only updated on a change, so a second call with no change
            // returns false.
            if (returnValue) {
                previousFilterText = currentFilterText;
                previousCategoryText = currentCategoryText;
                previousFavorites = currentFavorites;
            }

            return returnValue;
        }

        /**
         * Binds the map controls to the map fragment. If the map is not ready, getMap may give
         * null; then no listeners are set and the user icon is still prepared.
         */
        private void setUpMap() {
            // supportMapFragmentCustom is set by showMap or the map filter item before this runs.
            if (supportMapFragmentCustom != null)
                googleMap = supportMapFragmentCustom.getMap();

            // The user icon is set on the shared marker options, which each DrawPinsTask reuses.
            markerOptionsUserLocation.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location));

            frameLayoutZoomIn = (FrameLayout) regionsView.findViewById(R.id.frameLayoutZoomIn);
            imageViewZoomIn = (ImageView) regionsView.findViewById(R.id.ImageViewZoomIn);
            frameLayoutZoomOut = (FrameLayout) regionsView.findViewById(R.id.frameLayoutZoomOut);
            imageViewZoomOut = (ImageView) regionsView.findViewById(R.id.imageViewZoomOut);
            frameLayoutUserLocation = (FrameLayout) regionsView.findViewById(R.id.frameLayoutUserLocation);

            // Listeners are only attached when the map exists. DrawPinsTask uses googleMap
            // directly in onPreExecute.
            if (googleMap != null) {
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                // set MAP_TYPE_HYBRID
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                // Pins show their popups through the custom info window adapter.
                googleMap.setInfoWindowAdapter(new InfoWindowAdapterCustom(context, true));

                frameLayoutZoomIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        googleMap.animateCamera(CameraUpdateFactory.zoomIn());
                    }
                });

                frameLayoutZoomOut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        googleMap.animateCamera(CameraUpdateFactory.zoomOut());
                    }
                });

                frameLayoutUserLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (markerOptionsUserLocation.getPosition() != null)
                            googleMap.animateCamera(CameraUpdateFactory.newLatLng(markerOptionsUserLocation.getPosition()));
                    }
                });

                // After every camera move the zoom buttons are styled inactive at the zoom limits.
                // The active drawables are only set again after the button was inactive.
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition position) {
                        // set the style of the zoomIn button
                        if (googleMap.getCameraPosition().zoom >= googleMap.getMaxZoomLevel()) {
                            frameLayoutZoomIn.setForeground(null);
                            imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button_inactive);
                            zoomInActive = false;
                        }
                        else if (!zoomInActive) {
                            frameLayoutZoomIn.setForeground(resources.getDrawable(R.drawable.foreground_button_selector));
                            imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button);
                            zoomInActive = true;
                        }

                        // set the style of the zoomOut button
                        if (googleMap.getCameraPosition().zoom <= googleMap.getMinZoomLevel()) {
                            frameLayoutZoomOut.setForeground(null);
                            imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button_inactive);
                            zoomOutActive = false;
                        }
                        else if (!zoomOutActive) {
                            frameLayoutZoomOut.setForeground(resources.getDrawable(R.drawable.foreground_button_selector));
                            imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button);
                            zoomOutActive = true;
                        }
                    }
                });

                // Opens the resort behind a pin. The adapter is chosen the same way DrawPinsTask
                // chose it, so the stored position is valid.
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // adapterItem contains all the necessary information
                        WinterRegionsListAdapter adapter;
                        if (currentFavorites)
                            adapter = adapterFavoritesDistance;
                        else
                            adapter = adapterDistance;
                        // The map holds the resort's position in the filtered adapter used for the
                        // latest draw.
                        WinterRegionsListItem adapterItem = adapter.getItem(hashMapMarkerMapping.get(marker.getId()));
                        Intent intent = TypeManager.getInstance(context).getIntent(adapterItem.getType(),
                                adapterItem.getUrl(), "", -1, -1, null);
                        // The restart-count flag is only set when the intent's extras ask for it.
                        // The screen starts in both cases.
                        if (intent != null) {
                            if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
                                ((CoverPicture) context).setIgnoreOnRestartForCount();
                                startActivity(intent);
                            }
                            else
                                startActivity(intent);
                        }
                    }
                });

                // Remembers the adapter position of a tapped resort pin. Taps on the user pin are
                // not in the map and are ignored.
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        if (hashMapMarkerMapping.containsKey(marker.getId()))
                            activeMarker = hashMapMarkerMapping.get(marker.getId());
                        // Returning false keeps the map's default behaviour of opening the info
                        // window and moving to the marker.
                        return false;
                    }
                });

                // Tapping empty map clears the selection so no popup reopens on redraw.
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        activeMarker = -1;
                    }
                });
            }
        }

        /**
         * Back closes the filter panel first. Otherwise it clears and reapplies the search and
         * releases the active element.
         */
        @Override
        public void onBackPressed() {
            // The active element is only released here when no search is applied.
            if (activeElementVisible) {
                hideActiveElement();
                activeElementVisible = false;

                if (lastSearch.length() == 0)
                    ((CoverPicture) context).removeActiveElement();
            }
            else {
                // Emptying the field and copying it makes lastSearch "", so performSearch removes
                // the text filter.
                editTextSearch.setText("");
                lastSearch = editTextSearch.getText().toString();
                performSearch();

                ((CoverPicture) context).removeActiveElement();
            }
        }

        /**
         * result 0 is the confirming button. Code 2000 adds regionId, and code 2001 removes it,
         * from preferences and from all seven favorites lists.
         */
        @Override
        public void dialogResult(final int request, final int result) {
            if (request == 2000) {
                if(result == 0) {
                    // The stored string has each id preceded by ";". Appending ";" before the
                    // search lets the last id match as a whole id too.
                    String favorites = sharedPreferences.getString("favoritesWinter", "");
                    // The membership test matches whole ids in the ";"-joined string.
                    if(!(favorites + ";").contains(";" + regionId + ";")) {
                        // For example "" becomes ";7", and ";7" becomes ";7;9".
                        editor.putString("favoritesWinter", favorites + ";" + regionId);
                        editor.commit();
                        // add to lists
                        if(hashMapResorts.containsKey(regionId)) {
                            // Each of the seven favorites lists gets the resort, is re-sorted and
                            // gets a fresh adapter filtered with the search text alone.
                            listFavoritesDistance.add(hashMapResorts.get(regionId));
                            Collections.sort(listFavoritesDistance, WinterRegionsListComparatorDistance.getInstance());
                            adapterFavoritesDistance = new WinterRegionsListAdapter(context, listFavoritesDistance);
                            adapterFavoritesDistance.getFilter().filter(currentFilterText);
                            listFavoritesAz.add(hashMapResorts.get(regionId));
                            Collections.sort(listFavoritesAz, WinterRegionsListComparatorAz.getInstance());
                            adapterFavoritesAz = new WinterRegionsListAdapter(context, listFavoritesAz);
                            adapterFavoritesAz.getFilter().filter(currentFilterText);
                            listFavoritesLifts.add(hashMapResorts.get(regionId));
                            Collections.sort(listFavoritesLifts, WinterRegionsListComparatorLifts.getInstance());
                            adapterFavoritesLifts = new WinterRegionsListAdapter(context, listFavoritesLifts);
                            adapterFavoritesLifts.getFilter().filter(currentFilterText);
                            listFavoritesSnow.add(hashMapResorts.get(regionId));
                            Collections.sort(listFavoritesSnow, WinterRegionsListComparatorSnow.getInstance());
                            adapterFavoritesSnow = new WinterRegionsListAdapter(context, listFavoritesSnow);
                            adapterFavoritesSnow.getFilter().filter(currentFilterText);
                            listFavoritesNewSnow.add(hashMapResorts.get(regionId));
                            Collections.sort(listFavoritesNewSnow, WinterRegionsListComparatorNewSnow.getInstance());
                            adapterFavoritesNewSnow = new WinterRegionsListAdapter(context, listFavoritesNewSnow);
                            adapterFavoritesNewSnow.getFilter().filter(currentFilterText);
                            listFavoritesSnowForecast.add(hashMapResorts.get(regionId));
                            Collections.sort(listFavoritesSnowForecast, WinterRegionsListComparatorSnowForecast.getInstance());
                            adapterFavoritesSnowForecast = new WinterRegionsListAdapter(context, listFavoritesSnowForecast);
                            adapterFavoritesSnowForecast.getFilter().filter(currentFilterText);
                            listFavoritesWeather.add(hashMapResorts.get(regionId));
                            Collections.sort(listFavoritesWeather, WinterRegionsListComparatorWeather.getInstance());
                            adapterFavoritesWeather = new WinterRegionsListAdapter(context, listFavoritesWeather);
                            adapterFavoritesWeather.getFilter().filter(currentFilterText);
                            // The change broadcast is only sent when the resort was known and the
                            // lists changed. FragmentHome shares listFavoritesDistance and
                            // refreshes from it.
                            context.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if(request == 2001) {
                if(result == 0) {
                    // The same string format as for adding. Every occurrence of the whole id is
                    // removed.
                    String favorites = sharedPreferences.getString("favoritesWinter", "");
                    // Removes the whole ";"+regionId entry.
                    favorites = (favorites + ";").replace(";" + regionId + ";", ";");
                    // Cuts the ";" appended above. For example ";7;9" becomes ";7;9;", then ";9;"
                    // after the replace, then ";9".
                    favorites = favorites.substring(0, favorites.length() - 1);
                    editor.putString("favoritesWinter", favorites);
                    editor.commit();
                    // remove from lists
                    int i, size;
                    // The size is read before the loop. After a removal, i becomes the new size,
                    // one less than the old; the increment then reaches the old size and the loop
                    // ends, so at most one entry goes.
                    size = listFavoritesDistance.size();
                    for(i = 0; i < size; i++) {
                        if(listFavoritesDistance.get(i).getId().compareToIgnoreCase(regionId) == 0) {
                            listFavoritesDistance.remove(i);
                            adapterFavoritesDistance = new WinterRegionsListAdapter(context, listFavoritesDistance);
                            adapterFavoritesDistance.getFilter().filter(currentFilterText);
                            i = listFavoritesDistance.size();
                        }
                    }
                    size = listFavoritesAz.size();
                    for(i = 0; i < size; i++) {
                        if(listFavoritesAz.get(i).getId().compareToIgnoreCase(regionId) == 0) {
                            listFavoritesAz.remove(i);
                            adapterFavoritesAz = new WinterRegionsListAdapter(context, listFavoritesAz);
                            adapterFavoritesAz.getFilter().filter(currentFilterText);
                            i = listFavoritesAz.size();
                        }
                    }
                    size = listFavoritesLifts.size();
                    for(i = 0; i < size; i++) {
                        if(listFavoritesLifts.get(i).getId().compareToIgnoreCase(regionId) == 0) {
                            listFavoritesLifts.remove(i);
                            adapterFavoritesLifts = new WinterRegionsListAdapter(context, listFavoritesLifts);
                            adapterFavoritesLifts.getFilter().filter(currentFilterText);
                            i = listFavoritesLifts.size();
                        }
                    }
                    size = listFavoritesSnow.size();
                    for(i = 0; i < size; i++) {
                        if(listFavoritesSnow.get(i).getId().compareToIgnoreCase(regionId) == 0) {
                            listFavoritesSnow.remove(i);
                            adapterFavoritesSnow = new WinterRegionsListAdapter(context, listFavoritesSnow);
                            adapterFavoritesSnow.getFilter().filter(currentFilterText);
                            i = listFavoritesSnow.size();
                        }
                    }
                    size = listFavoritesNewSnow.size();
                    for(i = 0; i < size; i++) {
                        if(listFavoritesNewSnow.get(i).getId().compareToIgnoreCase(regionId) == 0) {
                            listFavoritesNewSnow.remove(i);
                            adapterFavoritesNewSnow = new WinterRegionsListAdapter(context, listFavoritesNewSnow);
                            adapterFavoritesNewSnow.getFilter().filter(currentFilterText);
                            i = listFavoritesNewSnow.size();
                        }
                    }
                    size = listFavoritesSnowForecast.size();
                    for(i = 0; i < size; i++) {
                        if(listFavoritesSnowForecast.get(i).getId().compareToIgnoreCase(regionId) == 0) {
                            listFavoritesSnowForecast.remove(i);
                            adapterFavoritesSnowForecast = new WinterRegionsListAdapter(context, listFavoritesSnowForecast);
                            adapterFavoritesSnowForecast.getFilter().filter(currentFilterText);
                            i = listFavoritesSnowForecast.size();
                        }
                    }
                    size = listFavoritesWeather.size();
                    for(i = 0; i < size; i++) {
                        if(listFavoritesWeather.get(i).getId().compareToIgnoreCase(regionId) == 0) {
                            listFavoritesWeather.remove(i);
                            adapterFavoritesWeather = new WinterRegionsListAdapter(context, listFavoritesWeather);
                            adapterFavoritesWeather.getFilter().filter(currentFilterText);
                            i = listFavoritesWeather.size();
                        }
                    }
                    // The empty hint shows once the last favorite is gone.
                    if(listFavoritesDistance.size() == 0) {
                        textViewFavorites.setVisibility(View.VISIBLE);
                    }

                    // wait until the last adapter has finished filtering, then apply the adapter on the UI thread
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            // The helper thread spins until adapterFavoritesWeather, the last
                            // adapter rebuilt above, reports isFinished, then posts setAdapter to
                            // the handler.
                            while(true) {
                                if(adapterFavoritesWeather.isFinished()) {
                                    handler.post(setAdapter);
                                    return;
                                }
                            }
                        }
                    };
                    thread.start();

                    // Sent after every removal, even when the id was not in the lists.
                    context.sendBroadcast(broadcastIntent);
                }
            }
        }

        /**
         * Called when the map becomes visible. It binds the map, records the filters as drawn and
         * always draws, cancelling and awaiting a running draw first.
         */
        @Override
        public void mapIsVisible() {
            setUpMap();
            // The result is ignored. The call brings the previous values in line and clears the
            // first-time flag.
            checkIfDataChanged();
            if(!drawPinsTaskIsRunning) {
                drawPinsTask = new DrawPinsTask();
                drawPinsTask.execute();
            }
            else {
                cancelDrawPinsTask = true;
                // Blocks the calling thread until the running DrawPinsTask has returned, then
                // resets the flag itself, since a task that has already left its loop never clears
                // it; only then is a fresh task started.
                try {drawPinsTask.get();} catch(Exception e) {e.printStackTrace();}
                cancelDrawPinsTask = false;
                drawPinsTask = new DrawPinsTask();
                drawPinsTask.execute();
            }
        }

        @Override
        public void showMap() {
            // Swiping stops only when unlocked and in map mode, that is with the list hidden.
            if(!locked) {
                if(viewPager.isSwipeable() && linearLayoutList.getVisibility() == View.GONE) {
                    viewPager.setSwipeable(false);
                }
            }
            // The child fragment is found by tag because hideMap removes it. A missing map
            // fragment is added back.
            supportMapFragmentCustom = (SupportMapFragmentCustom) this.getChildFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
            if (supportMapFragmentCustom == null) {
                supportMapFragmentCustom = SupportMapFragmentCustom.newInstance();
                supportMapFragmentCustom.setFragmentInterface(this);
                FragmentTransaction fragmentTransaction = this.getChildFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.frameLayoutMap, supportMapFragmentCustom, MAP_FRAGMENT_TAG);
                fragmentTransaction.commit();
            }
        }

        @Override
        public void hideMap() {
            // Swiping always comes back when the map is hidden.
            if(!viewPager.isSwipeable()) {
                viewPager.setSwipeable(true);
            }
            supportMapFragmentCustom = (SupportMapFragmentCustom) this.getChildFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
            if (supportMapFragmentCustom != null) {
                // Saved so the next draw restores the view instead of fitting the pins. googleMap
                // must be set by then.
                cameraPosition = googleMap.getCameraPosition();
                FragmentTransaction fragmentTransaction = this.getChildFragmentManager().beginTransaction();
                fragmentTransaction.remove(supportMapFragmentCustom);
                fragmentTransaction.commit();
            }
        }

        /**
         * Loads the winter JSON off the main thread. It returns 0 when network or cache data
         * parses, and 1 otherwise.
         */
        private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {

            @Override
            protected Integer doInBackground(Void... params) {
                // A null result is treated as a failed download.
                data = HttpManager.getInstance(context).httpGet(winterRegionsListUrl);
                if(data != null) {
                    // Fresh data replaces the cached copy before parsing.
                    CacheManager.getInstance(context).save(winterRegionsListUrl, data);
                    if(!generateList()) {
                        return 1;
                    }
                }
                else {
                    // The cache is only read when the download failed.
                    data = CacheManager.getInstance(context).retrieve(winterRegionsListUrl);
                    if(data != null) {
                        if(!generateList()) {
                            return 1;
                        }
                    }
                    else {
                        return 1;
                    }
                }

                // generateList has run on this background thread, including its broadcast of
                // FAVORITES_LOADED_ACTION.
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Only 0 and 1 are returned, so the flag is always set.
                if(result == 0) {
                    xmlLoadedSuccessful = true;
                }
                else if(result == 1) {
                    xmlLoadedSuccessful = false;
                }
                // createView runs before the flag is set. A later onCreateView then builds the
                // view again from the parsed data.
                createView();
                loadXmlTaskFinished = true;
            }
        }

        /**
         * Draws pins for the filtered distance adapter, or its favorites counterpart. The map is
         * cleared on the main thread, the options and bounds are built in the background, and the
         * markers and camera are applied on the main thread.
         */
        private class DrawPinsTask extends AsyncTask<Void, Void, Integer> {

            @Override
            protected void onPreExecute() {
                // Marked running before anything else, so new draws cancel and wait instead of
                // starting alongside.
                drawPinsTaskIsRunning = true;
                frameLayoutLoadingMap.setVisibility(View.VISIBLE);
                // Clearing removes all markers, so the user pin is added back right away when a
                // fix exists.
                googleMap.clear();
                if(markerOptionsUserLocation.getPosition() != null) {
                    googleMap.addMarker(markerOptionsUserLocation);
                }
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // Recreated per run, so positions stored by an earlier draw are dropped.
                listMarkerOptions = new ArrayList<MarkerOptions>();
                listMarkerItemIndex = new ArrayList<Integer>();
                hashMapMarkerMapping = new HashMap<String, Integer>();
                maxMinLatitudeSet = false;
                maxMinLongitudeSet = false;
                // Chosen the same way as in the info window handler, so the stored positions
                // match.
                WinterRegionsListAdapter adapter;
                if(currentFavorites) {
                    adapter = adapterFavoritesDistance;
                }
                else {
                    adapter = adapterDistance;
                }
                // Busy-waits on this background thread until the adapter reports its filtering is
                // finished.
                while(true) {
                    if(adapter.isFinished()) {
                        break;
                    }
                }
                // getCount is read on every pass of the loop.
                for(int i = 0; i < adapter.getCount(); i++) {
                    // Cancellation is checked per item; the flag is reset here, and mapIsVisible
                    // waits for this task to return before it starts the next one.
                    if(cancelDrawPinsTask) {
                        cancelDrawPinsTask = false;
                        return -1;
                    }
                    WinterRegionsListItem item = adapter.getItem(i);
                    // -1 marks a resort without coordinates; it gets no pin and does not affect
                    // the bounds.
                    if(item.getLatitude() != -1 && item.getLongitude() != -1) {
                        double lat = item.getLatitude();
                        double lon = item.getLongitude();
                        listMarkerOptions.add(new MarkerOptions().position(new LatLng(item.getLatitude(), item.getLongitude())).title(item.getName()).snippet("").icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue_small)));
                        listMarkerItemIndex.add(i);
                        // The first pin sets both ends; later pins widen them. For example
                        // longitudes 10.2, 9.8 and 11.0 give minLon 9.8 and maxLon 11.0.
                        if(maxMinLatitudeSet) {
                            if(lat > maxLat) {
                                maxLat = lat;
                            }
                            else if(lat < minLat) {
                                minLat = lat;
                            }
                        }
                        else {
                            maxLat = lat;
                            minLat = lat;
                            maxMinLatitudeSet = true;
                        }
                        if(maxMinLongitudeSet) {
                            if(lon > maxLon) {
                                maxLon = lon;
                            }
                            else if(lon < minLon) {
                                minLon = lon;
                            }
                        }
                        else {
                            maxLon = lon;
                            minLon = lon;
                            maxMinLongitudeSet = true;
                        }
                    }
                }
                // Without pins the bounds keep older or zero values. They are only used when at
                // least two markers exist.
                latLngBounds = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // A cancelled or replaced task draws nothing and leaves the running flag to the new one.
                if(result != 0 || this != drawPinsTask) {
                    return;
                }
                // With no saved camera, the markers are added and the camera fits them. Otherwise
                // the markers are added, the selected popup is reopened and the camera is
                // restored.
                if(cameraPosition == null) {
                    Marker marker;
                    for(int i = 0; i < listMarkerOptions.size(); i++) {
                        marker = googleMap.addMarker(listMarkerOptions.get(i));
                        // Maps each marker id to the position of its item in the filtered adapter,
                        // which listMarkerItemIndex keeps.
                        hashMapMarkerMapping.put(marker.getId(), listMarkerItemIndex.get(i));
                    }

                    // With no markers the camera does not move.
                    if(listMarkerOptions.size() > 0) {
                        if(listMarkerOptions.size() > 1) {
                            // 24 dp of padding rounded to pixels; at density 3 that is 72 px (24 ×
                            // 3 + 0.5, truncated).
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int)(24 * resources.getDisplayMetrics().density + 0.5f)));
                        }
                        else {
                            // A single pin is centred at the configured default zoom with no tilt
                            // or rotation, since a one-point bounds cannot be fitted.
                            CameraPosition cameraPosition = new CameraPosition.Builder().target(listMarkerOptions.get(0).getPosition()).zoom(resources.getInteger(R.integer.default_zoom)).bearing(0).tilt(0).build();
                            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        }
                    }

                    // After a fresh fit the old selection is cleared.
                    if(activeMarker != -1) {
                        activeMarker = -1;
                    }
                }
                else {
                    Marker marker;
                    for(int i = 0; i < listMarkerOptions.size(); i++) {
                        marker = googleMap.addMarker(listMarkerOptions.get(i));
                        hashMapMarkerMapping.put(marker.getId(), listMarkerItemIndex.get(i));
                        // Reopens the popup of the resort selected before the map was hidden,
                        // matched by adapter position.
                        if(listMarkerItemIndex.get(i) == activeMarker) {
                            marker.showInfoWindow();
                        }
                    }

                    // The saved camera is used once and then cleared, so later filter redraws fit
                    // the pins again.
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    cameraPosition = null;
                }

                // The spinner is hidden and the running flag cleared only after a complete draw.
                frameLayoutLoadingMap.setVisibility(View.GONE);
                drawPinsTaskIsRunning = false;
            }
        }
	}

    // instance of the Home fragment
    //Handles home layout.
    public static class FragmentHome extends Fragment implements FragmentInterfaceHome, DialogResult {
        /**
         * Holds the background image, scroll view, widget and button columns and the favorites
         * list area.
         */
        private View viewHome; //Home view including the background and scroll view.
        /**
         * Widget bitmaps by widget index. getBitmap replaces the entry whenever the WebView
         * renders again.
         */
        private HashMap<Integer, Bitmap> hashMapWidgets; //Widget images.
        /**
         * Set by any widget WebView load error. refresh then rebuilds all widgets even before the
         * interval has passed.
         */
        private boolean widgetError; //Any widget error.
        private SharedPreferences sharedPreferences;
        private SharedPreferences.Editor editor;
        /**
         * Time the widgets were last built. refresh rebuilds them when more than 300000 ms, five
         * minutes, have passed.
         */
        private long widgetTime = 0; //Last receiving time of widgets.
        private String logoImage = null; //Logo images.
        /**
         * "left", "center" or "right" from the XML. Any other value leaves the logo's gravity
         * unset.
         */
        private String
                logoAlignment;
        private LinearLayout linearLayoutWidgets; //Including widgets.
		private LinearLayout linearLayoutWebView;
        /**
         * Read from the XML as a percentage of the tab height and turned into pixels in
         * functionHome.
         */
        private int widgetsMarginTop = 0; //Margin top of widgets in pixel.
        private LinearLayout linearLayoutButtons; //Including buttons.
        /**
         * Only the first widget gets the top margin; later ones use layoutParamsImageViewWidgets.
         * The first child decides which.
         */
        private LinearLayout.LayoutParams layoutParamsImageViewFirstWidgets; //Layout of first widget.
        private LinearLayout.LayoutParams layoutParamsImageViewWidgets; //Layout of other widgets.
        private LinearLayout.LayoutParams layoutParamsFrameLayoutButtons; //Layout of other buttons.
        private LinearLayout.LayoutParams layoutParamsFrameLayoutFirstButtons; //Layout of first button.
        private LinearLayout.LayoutParams layoutParamsLogo; //Layout of logo.
        /**
         * "square" and "circle" choose special layouts in createViewHome. Any other value uses the
         * default round or cornered layout.
         */
        private String buttonShape = ""; //Shape of buttons.
        private List<WidgetHome> listWidgets = new ArrayList<WidgetHome>(); //List of widgets.
        private List<ButtonHome> listButtons = new ArrayList<ButtonHome>(); //List of buttons.
        /**
         * Set after createViewHome has run once. onCreateView uses it to rebuild the view when it
         * is created again.
         */
        private boolean homeTaskFinished = false; //Indicate whether home task has been finished.
        /**
         * Ten dp, converted to pixels in functionHome with the usual +0.5 rounding.
         */
        private int marginDp = 10; //Margin of widgets and buttons scaled to display metrics; in dp.
        private int marginPx; //Margin of widgets and buttons scaled to display metrics; in px.
        /**
         * Stream for the home XML, filled by HomeTask from the network or the cache.
         */
        private InputStream dataInputStream; //Contains data from web.
        private String priceFrom; //Preis ab or price from.
        /**
         * Read from the booking list XML and handed to its adapter along with priceFrom.
         */
        private String currency; //Fixed currency for all buttons.
        /**
         * Tab height in pixels. All top margins are percentages of it, so HomeTask only starts
         * once it is known.
         */
        private int viewHeight = 0; //Height of tab.
        private String buttonStyle; //Style of buttons.
        private String widgetStyle; //Style of widgets.
        /**
         * "default" puts the widgets on the left and the buttons on the right; any other value
         * swaps them.
         */
        private String homeLayout;
        /**
         * Corner radii in dp with their pixel versions, computed after parsing.
         */
        private int buttonRadiusDp = 2;
        private int buttonRadiusPx;
        private int widgetRadiusDp = 2;
        private int widgetRadiusPx;
        private int circleRadiusPx;
        private int circleRadiusDp = 25;
        /**
         * Address of the home XML, taken from the tab's header URL.
         */
        private String urlHome; //Header url of the tab.
        /**
         * Registered in onCreate for four actions and unregistered in onDestroy.
         */
        private BroadcastReceiver broadcastReceiver;
        private Tab tab;
        private int position;
        private ProgressBar progressBar;
        /**
         * Built over the static winter favorites list once the winter view broadcasts that it is
         * loaded.
         */
        private WinterRegionsListAdapter adapterFavoritesDistance = null;
        private SimpleISKIFreerideRegionsListAdapter adapterSimpleISKIFreerideRegionsListFavoritesDistance = null;
        private TextView textView;
        /**
         * The favorite chosen by long press in the freeride list. dialogResult removes it.
         */
        private WinterRegionsListItem item;
        /**
         * Percentage of the tab height read from the XML, converted to pixels after parsing.
         */
        private int buttonsMarginTop;
        private ListView listView;
        /**
         * Token received with a personal message and stored in preferences so it is sent with the
         * next request.
         */
        private String personalMessageToken;
        private int
        		logoMarginTop,
        		logoWidth;
        private String personalMessageText;
        private PersonalMessageTask personalMessageTask;
        /**
         * Time of the last personal message request. refresh starts a new one after more than
         * 300000 ms.
         */
        private long personalMessageTime = 0;
        /**
         * listType picks what fills the lower list: a booking list, an embedded freeride list,
         * freeride favorites or, by default, winter favorites.
         */
        private String listType = null;
        private String listUrl = null;
        private List<SnowtrexBookingListItem> listSnowtrexBookingList = new ArrayList<SnowtrexBookingListItem>();
        private SnowtrexBookingListAdapter adapterSnowtrexBookingList = null;
        /**
         * Input format of the booking dates.
         */
        private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A null static context means the adapter has not been set up, so the fragment removes
            // itself and registers nothing.
            if (context == null) {
                ((CoverPicture) getActivity()).removeFragment(getTag());
            } else {
                // The position comes from getItem. The tab's header URL is the address of the home
                // XML.
                position = getArguments().getInt("position");
                tab = listTabs.get(position);
                urlHome = tab.getHeaderUrl();
                // One receiver handles four actions, checked with contains. The freeride actions
                // contain "FAVORITES_LOADED_ACTION" as part of their names, so they must be
                // checked before that shorter name.
                broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Freeride favorites are loaded: an adapter is built over the freeride
                        // fragment's favorites. If the list view already exists, the spinner is
                        // hidden and the adapter attached.
                        if (intent.getAction().contains("FAVORITES_LOADED_ACTION_SIMPLE_ISKI_FREERIDE_REGIONS_LIST")) {
                            adapterSimpleISKIFreerideRegionsListFavoritesDistance = new SimpleISKIFreerideRegionsListAdapter(context, fragmentSimpleISKIFreerideRegionsList.getListFavoritesDistance());
                            if (listView != null) {
                                progressBar.setVisibility(View.GONE);
                                listView.setAdapter(adapterSimpleISKIFreerideRegionsListFavoritesDistance);
                                if (fragmentSimpleISKIFreerideRegionsList.getListFavoritesDistance().size() == 0) {
                                    textView.setVisibility(View.VISIBLE);
                                }
                            }
                        } else if (intent.getAction().contains("FAVORITES_CHANGED_ACTION_SIMPLE_ISKI_FREERIDE_REGIONS_LIST")) {
                            // The change action may come before the loaded action was handled. In
                            // that case the adapter is created here first.
                            if (adapterSimpleISKIFreerideRegionsListFavoritesDistance == null) {
                                adapterSimpleISKIFreerideRegionsListFavoritesDistance = new SimpleISKIFreerideRegionsListAdapter(context, fragmentSimpleISKIFreerideRegionsList.getListFavoritesDistance());
                            }
                            adapterSimpleISKIFreerideRegionsListFavoritesDistance.notifyDataSetChanged();
                            if (listView != null) {
                                if (fragmentSimpleISKIFreerideRegionsList.getListFavoritesDistance().size() == 0) {
                                    textView.setVisibility(View.VISIBLE);
                                } else if (fragmentSimpleISKIFreerideRegionsList.getListFavoritesDistance().size() == 1 && textView.getVisibility() == View.VISIBLE) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        } else if (intent.getAction().contains("FAVORITES_LOADED_ACTION")) {
                            adapterFavoritesDistance = new WinterRegionsListAdapter(context, listFavoritesDistanceWinter);
                            if (listView != null) {
                                progressBar.setVisibility(View.GONE);
                                listView.setAdapter(adapterFavoritesDistance);
                                if (listFavoritesDistanceWinter.size() == 0) {
                                    textView.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // Remaining action: winter favorites changed. The adapter is created
                            // if needed and refreshed over the shared list.
                            if (adapterFavoritesDistance == null) {
                                adapterFavoritesDistance = new WinterRegionsListAdapter(context, listFavoritesDistanceWinter);
                            }
                            adapterFavoritesDistance.notifyDataSetChanged();
                            if (listView != null) {
                                if (listFavoritesDistanceWinter.size() == 0) {
                                    textView.setVisibility(View.VISIBLE);
                                } else if (listFavoritesDistanceWinter.size() == 1 && textView.getVisibility() == View.VISIBLE) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                };
                // Each action gets its own filter, and the same receiver is registered four times,
                // once per filter.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(context.getPackageName() + ".FAVORITES_LOADED_ACTION");
                context.registerReceiver(broadcastReceiver, intentFilter);
                IntentFilter intentFilter2 = new IntentFilter();
                intentFilter2.addAction(context.getPackageName() + ".FAVORITES_CHANGED_ACTION");
                context.registerReceiver(broadcastReceiver, intentFilter2);
                IntentFilter intentFilter3 = new IntentFilter();
                intentFilter3.addAction(context.getPackageName() + ".FAVORITES_LOADED_ACTION_SIMPLE_ISKI_FREERIDE_REGIONS_LIST");
                context.registerReceiver(broadcastReceiver, intentFilter3);
                IntentFilter intentFilter4 = new IntentFilter();
                intentFilter4.addAction(context.getPackageName() + ".FAVORITES_CHANGED_ACTION_SIMPLE_ISKI_FREERIDE_REGIONS_LIST");
                context.registerReceiver(broadcastReceiver, intentFilter4);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (context != null) {
                viewHome = LayoutInflater.from(context).inflate(R.layout.tab_content_home, null);
                // The height is only worked out on the first creation; later views reuse it and
                // the loaded data.
                if (viewHeight == 0) {
                    // A configured header height is used directly. Otherwise the view's measured
                    // height is awaited.
                    if (tab.getHeaderHeight() != -1) {
                        viewHeight = tab.getHeaderHeight();
                        HomeTask homeTask = new HomeTask();
                        homeTask.execute();
                    } else {
                        ViewTreeObserver viewTreeObserver = viewHome.getViewTreeObserver();
                        // The listener fires on every layout pass until a positive height appears.
                        // Then it removes itself and starts HomeTask once.
                        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                viewHeight = viewHome.getHeight();
                                if (viewHeight > 0) {
                                    viewHome.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    HomeTask homeTask = new HomeTask();
                                    homeTask.execute();
                                }
                            }
                        });
                    }
                }

                //Sets size of the background image.
                ImageView imageViewBackground = (ImageView) viewHome.findViewById(R.id.imageViewBackground);
                // With a configured height, the background image and the scroll view are both
                // sized to it.
                if (tab.getHeaderHeight() != -1) {
                    FrameLayout.LayoutParams frameLayoutLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, tab.getHeaderHeight());
                    imageViewBackground.setLayoutParams(frameLayoutLayoutParams);
                    LinearLayout.LayoutParams linearLayoutLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tab.getHeaderHeight());
                    ScrollView scrollView = (ScrollView) viewHome.findViewById(R.id.scrollView);
                    scrollView.setLayoutParams(linearLayoutLayoutParams);
                }
                // The header image is set even before the home XML has loaded.
                imageViewBackground.setImageDrawable(tab.getHeaderImage());
                // When HomeTask finished earlier, the widgets and buttons are rebuilt into this
                // new view.
                if (homeTaskFinished) {
                    createViewHome();
                }
                return viewHome;
            } else {
                return null;
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Unregistering only happens when the receiver exists. An IllegalArgumentException
            // from a receiver that was not registered is logged.
            if (context != null && broadcastReceiver != null) {
                try {
                    context.unregisterReceiver(broadcastReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Parses the home XML into widgets, buttons, logo, margins and layout options, then turns
         * percentages and dp values into pixel layout parameters. It runs on HomeTask's background
         * thread and returns false on a parse error or when the fragment is no longer added.
         */
        private boolean functionHome() {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                // The stream comes from the network or the cache, chosen by HomeTask.
                xpp.setInput(dataInputStream, null);

                // compile the metadata of widgets and buttons
                int eventType = xpp.getEventType();
                // Section flags say which element the parser is inside. Leaf tags such as url and
                // type are routed by them.
                boolean widgets = false,
                        buttons = false,
                        logo = false,
                        help = false,
                        poiAlert = false,
                        freerideAlert = false,
                        live = false,
                        list = false,
                        header = false;
                // Accumulators for the widget being read. They are stored and reset at </widget>.
                String widgetSize = "",
                       widgetWidgetUrl = "",
                       widgetUrl = "",
                       widgetType = "";
                int widgetActiveButton = -1;
                // Accumulators for the button being read. They are stored and reset at </button>.
                String buttonIcon = "",
                       buttonTitle = "",
                       buttonUrl = "",
                       buttonType = "";
                // -1 means "not given" for the colour and for the active button.
                int buttonBackgroundColor = -1,
                	buttonActiveButton = -1;
                boolean buttonUsesLocation = false;
                String buttonItemsTitle = "",
                       helpUrl = "",
                       helpType = "";
                // A button's own header, attached only when both height and image were read.
                int headerHeight = -1;
                String headerBackgroundImage = null,
                	   headerType = null,
                	   headerUrl = null;
                // Section start tags are checked before leaf tags, so a tag named "list" always
                // opens the list section, even inside widgets or buttons.
                while (eventType != XmlPullParser.END_DOCUMENT) {

                    if (eventType == XmlPullParser.START_TAG) {

                        // check for dedicated start tag
                        if (xpp.getName().compareToIgnoreCase("widgets") == 0) {
                            widgets = true;
                        } else if (xpp.getName().compareToIgnoreCase("buttons") == 0) {
                            buttons = true;
                        } else if (xpp.getName().compareToIgnoreCase("logo") == 0) {
                            logo = true;
                        } else if (xpp.getName().compareToIgnoreCase("help") == 0) {
                            help = true;
                        } else if (xpp.getName().compareToIgnoreCase("list") == 0) {
                        	list = true;
                        } else if (xpp.getName().compareToIgnoreCase("header") == 0) {
                        	// Inside buttons a header element redirects url and type into the
                        	// header fields until </header>.
                        	header = true;
                        } else if (widgets) {
                    		/*
                    		 * widgets will be added to the list of widgets
                    		 */
                    		if (xpp.getName().compareToIgnoreCase("size") == 0) {
                                widgetSize = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("widgetUrl") == 0) {
                            	widgetWidgetUrl = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("url") == 0) {
                            	// A url or type inside a help element is stored separately and
                            	// folded into the widget URL at </widget>.
                            	if (!help) {
                            		widgetUrl = xpp.nextText();
                            	} else {
                            		helpUrl = xpp.nextText();
                            	}
                            } else if (xpp.getName().compareToIgnoreCase("type") == 0) {
                            	if (!help) {
                            		widgetType = xpp.nextText();
                            	} else {
                            		helpType = xpp.nextText();
                            	}
                            } else if (xpp.getName().compareToIgnoreCase("activeButton") == 0) {
                                // A value that is not a whole number throws NumberFormatException,
                                // which neither catch handles.
                                widgetActiveButton = Integer.parseInt(xpp.nextText());
                            }
                    	} else if (buttons) {
                    		/*
                    		 * buttons will be added to the list of buttons
                    		 */
                            if (xpp.getName().compareToIgnoreCase("icon") == 0) {
                                buttonIcon = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("title") == 0) {
                                buttonTitle = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("url") == 0) {
                            	// Inside buttons, url goes to help, then to header, then to the
                            	// button itself, in that order of precedence.
                            	if (!help) {
                            		if (!header) {
                            			buttonUrl = xpp.nextText();	
                            		} else {
                            			headerUrl = xpp.nextText();	
                            		}
                            		
                            	} else {
                                	helpUrl = xpp.nextText();
                                }
                            } else if (xpp.getName().compareToIgnoreCase("type") == 0) {
                            	if (!help) {
                            		if (!header) {
                            			buttonType = xpp.nextText();
                            		} else {
                            			headerType = xpp.nextText();
                            		}
                                    
                                } else {
                                	helpType = xpp.nextText();
                                }
                            } else if (xpp.getName().compareToIgnoreCase("backgroundColor") == 0) {
                                String backgroundColor = xpp.nextText();
                                // Color.parseColor throws IllegalArgumentException on an unknown
                                // format, which neither catch handles.
                                buttonBackgroundColor = Color.parseColor(backgroundColor);
                            } else if (xpp.getName().compareToIgnoreCase("activeButton") == 0) {
                            	buttonActiveButton = Integer.parseInt(xpp.nextText());
                            } else if (xpp.getName().compareToIgnoreCase("usesLocation") == 0) {
                            	buttonUsesLocation = Boolean.parseBoolean(xpp.nextText());
                            } else if (xpp.getName().compareToIgnoreCase("poiAlert") == 0) {
                            	// The three alert flags may appear in any button and the last
                            	// value read wins. They are saved to preferences after the loop.
                            	poiAlert = Boolean.parseBoolean(xpp.nextText());
                            } else if (xpp.getName().compareToIgnoreCase("freerideAlert") == 0) {
                            	freerideAlert = Boolean.parseBoolean(xpp.nextText());
                            } else if (xpp.getName().compareToIgnoreCase("live") == 0) {
                            	live = Boolean.parseBoolean(xpp.nextText());
                            } else if (xpp.getName().compareToIgnoreCase("items") == 0) {
                            	// An items element supplies the button URL and replaces any
                            	// earlier url of that button.
                            	buttonUrl = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("itemsTitle") == 0) {
                            	buttonItemsTitle = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("backgroundImage") == 0) {
                            	// The header image and height are read in the button section,
                            	// whether or not they sit inside a header element.
                            	headerBackgroundImage = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("height") == 0) {
                            	headerHeight = Integer.parseInt(xpp.nextText());
                            }
                    	} else if (logo) {
                    		/*
                    		 * the actual logo of the app
                    		 */
                            // retrieve the path to the logo image
                            if (xpp.getName().compareToIgnoreCase("image") == 0) {
                                // Only the logo section's image, alignment and width are read
                                // here.
                                logoImage = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("alignment") == 0) {
                                logoAlignment = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("width") == 0) {
                                logoWidth = Integer.parseInt(xpp.nextText());
                            }
                        } else {
                            // Top-level settings, outside widgets, buttons and logo. The list
                            // section's url and type are only read once no top-level setting
                            // matched.
                            if (xpp.getName().compareToIgnoreCase("widgetsMarginTop") == 0) {
                                widgetsMarginTop = Integer.parseInt(xpp.nextText());
                            } else if (xpp.getName().compareToIgnoreCase("buttonsMarginTop") == 0) {
                                buttonsMarginTop = Integer.parseInt(xpp.nextText());
                            } else if (xpp.getName().compareToIgnoreCase("logoMarginTop") == 0) {
                                logoMarginTop = Integer.parseInt(xpp.nextText());
                            } else if (xpp.getName().compareToIgnoreCase("layout") == 0) {
                            	homeLayout = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("buttonStyle") == 0) {
                            	buttonStyle = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("buttonShape") == 0) {
                            	buttonShape = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("widgetStyle") == 0) {
                            	widgetStyle = xpp.nextText();
                            } else if (list) {
                            	// These come from the list element and decide the lower list in
                            	// createViewHome.
                            	if (xpp.getName().compareToIgnoreCase("url") == 0) {
                                	listUrl = xpp.nextText();
                            	} else if (xpp.getName().compareToIgnoreCase("type") == 0) {
                        			listType = xpp.nextText();
                            	}
                            }
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        // Only widgets, buttons, logo and header are closed here. The list flag
                        // stays set once a list element was opened.
                        if (xpp.getName().compareToIgnoreCase("widgets") == 0) {
                            widgets = false;
                        } else if (xpp.getName().compareToIgnoreCase("buttons") == 0) {
                            buttons = false;
                        } else if (xpp.getName().compareToIgnoreCase("logo") == 0) {
                            logo = false;
                        } else if (xpp.getName().compareToIgnoreCase("header") == 0) {
                        	header = false;
                        } else if (xpp.getName().compareToIgnoreCase("widget") == 0) {
                            // When both help values exist, the widget URL becomes "type;url". For
                            // example "web" and "h/x" give "web;h/x".
                            if (helpType.length() != 0 && helpUrl.length() != 0) {
                            	widgetUrl = helpType + ";" + helpUrl;
                            }
                            // Each widget is stored in document order, and the widget index used
                            // to place bitmaps follows this order.
                            listWidgets.add(new WidgetHome(widgetSize, widgetWidgetUrl, widgetUrl, widgetType, widgetActiveButton));
                            // reset
                            widgetSize = "";
                            widgetWidgetUrl = "";
                            widgetUrl = "";
                            widgetType = "";
                            widgetActiveButton = -1;
                            helpUrl = "";
                            helpType = "";
                        } else if (xpp.getName().compareToIgnoreCase("button") == 0) {
                            // Help values override the button URL in the same "type;url" form.
                            if (helpType.length() != 0 && helpUrl.length() != 0) {
                            	buttonUrl = helpType + ";" + helpUrl;
                            }
                            // The button is added first. Header and items title are attached to
                            // the last entry right after.
                            listButtons.add(new ButtonHome(buttonIcon, buttonTitle, buttonUrl, buttonType, buttonBackgroundColor, buttonActiveButton, buttonUsesLocation));
                            // A header needs both a height and an image, otherwise it is dropped.
                            if (headerHeight != -1 && headerBackgroundImage != null) {
                            	listButtons.get(listButtons.size() - 1).setHeader(headerHeight, headerBackgroundImage, headerType, headerUrl);
                            }
                            // An empty items title is not attached.
                            if (buttonItemsTitle.length() != 0) {
                            	listButtons.get(listButtons.size() - 1).setItemsTitle(buttonItemsTitle);
                            }
                            // reset
                            buttonIcon = "";
                            buttonTitle = "";
                            buttonUrl = "";
                            buttonType = "";
                            buttonBackgroundColor = -1;
                        	buttonActiveButton = -1;
                        	buttonUsesLocation = false;
                        	buttonItemsTitle = "";
                            helpUrl = "";
                            helpType = "";
                            headerHeight = -1;
                            headerBackgroundImage = null;
                            headerType = null;
                            headerUrl = null;
                        } else if (xpp.getName().compareToIgnoreCase("help") == 0) {
                        	help = false;
                        }
                    }

                    // next
                    eventType = xpp.next();
                }
                
                // The alert and live flags are written once per parse with the last values read.
                // Absent flags save false.
                editor.putBoolean("poiAlert", poiAlert);
                editor.putBoolean("freerideAlert", freerideAlert);
                editor.putBoolean("live", live);
                editor.commit();

            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // check if fragment added to activity
            if (!isAdded()) return false;

            // convert dp to px
            marginPx = (int) (marginDp * this.getResources().getDisplayMetrics().density + 0.5f);

            // dp to px with +0.5 rounding. For example 2 dp at density 1.5 gives 3 px and 25 dp at
            // density 2 gives 50 px.
            buttonRadiusPx = (int) (buttonRadiusDp * this.getResources().getDisplayMetrics().density + 0.5f);
            widgetRadiusPx = (int) (widgetRadiusDp * this.getResources().getDisplayMetrics().density + 0.5f);
            circleRadiusPx = (int) (circleRadiusDp * this.getResources().getDisplayMetrics().density + 0.5f);

            // hashmap of widget bitmaps
            hashMapWidgets = new HashMap<Integer, Bitmap>();

            // convert percentual to absolute number
            widgetsMarginTop = (int) ((float) viewHeight * widgetsMarginTop / 100);
            // The percentage becomes pixels of the tab height. For example 10 with viewHeight 800
            // gives 80 px.
            buttonsMarginTop = (int) ((float) viewHeight * buttonsMarginTop / 100);

            // define layout parameters for imageviews
            layoutParamsImageViewWidgets = new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.WRAP_CONTENT,
            		LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // Widgets after the first get side and bottom margins but no top margin.
            layoutParamsImageViewWidgets.bottomMargin = marginPx;
            layoutParamsImageViewWidgets.rightMargin = marginPx;
            layoutParamsImageViewWidgets.leftMargin = marginPx;
            layoutParamsImageViewWidgets.topMargin = 0;
            
            // define layout parameters for imageviews of first row
            layoutParamsImageViewFirstWidgets = new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.WRAP_CONTENT,
            		LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // The first widget also gets the top offset from the XML.
            layoutParamsImageViewFirstWidgets.bottomMargin = marginPx;
            layoutParamsImageViewFirstWidgets.rightMargin = marginPx;
            layoutParamsImageViewFirstWidgets.leftMargin = marginPx;
            layoutParamsImageViewFirstWidgets.topMargin = widgetsMarginTop;

            // define layout parameters for framelayouts of buttons
            layoutParamsFrameLayoutButtons = new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.WRAP_CONTENT,
            		LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // Buttons after the first get only a bottom margin here; the side margins are set
            // below.
            layoutParamsFrameLayoutButtons.bottomMargin = marginPx;
            layoutParamsFrameLayoutButtons.topMargin = 0;
            
            // define layout parameters for framelayouts of buttons of first row
            layoutParamsFrameLayoutFirstButtons = new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.WRAP_CONTENT,
            		LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // The first button also gets the top offset.
            layoutParamsFrameLayoutFirstButtons.bottomMargin = marginPx;
            layoutParamsFrameLayoutFirstButtons.topMargin = buttonsMarginTop;
            
            // With "default", buttons sit on the right. Cornered buttons then touch the right
            // edge, since their right margin is 0.
            if (homeLayout.compareToIgnoreCase("default") == 0) {
            	// buttonStyle must have been read, otherwise this comparison fails on null.
            	if (buttonStyle.compareToIgnoreCase("cornered") == 0) {
            		layoutParamsFrameLayoutButtons.rightMargin = 0;
            		layoutParamsFrameLayoutFirstButtons.rightMargin = 0;
            	} else {
            		layoutParamsFrameLayoutButtons.rightMargin = marginPx;
            		layoutParamsFrameLayoutFirstButtons.rightMargin = marginPx;
            	}
            	layoutParamsFrameLayoutButtons.leftMargin = marginPx;
            	layoutParamsFrameLayoutFirstButtons.leftMargin = marginPx;
            } else {
            	// With the mirrored layout, buttons sit on the left. Cornered buttons then touch
            	// the left edge.
            	layoutParamsFrameLayoutButtons.rightMargin = marginPx;
            	layoutParamsFrameLayoutFirstButtons.rightMargin = marginPx;
            	if (buttonStyle.compareToIgnoreCase("cornered") == 0) {
            		layoutParamsFrameLayoutButtons.leftMargin = 0;
            		layoutParamsFrameLayoutFirstButtons.leftMargin = 0;
            	} else {
            		layoutParamsFrameLayoutButtons.leftMargin = marginPx;
            		layoutParamsFrameLayoutFirstButtons.leftMargin = marginPx;
            	}
            }

            // The logo is only laid out when the XML gave an image.
            if (logoImage != null) {
                // Top margin as a percentage of the tab height, width as a percentage of the
                // display width. For example displayWidth 1080 and width 40 give 432 px.
                logoMarginTop = (int) ((float) viewHeight * logoMarginTop / 100);
            	int absoluteLogoWidth = (int) ((float) AppSectionsPagerAdapter.displayWidth * logoWidth / 100); 
            	layoutParamsLogo = new LinearLayout.LayoutParams(
            			absoluteLogoWidth,
                		LinearLayout.LayoutParams.WRAP_CONTENT
                );
            	layoutParamsLogo.bottomMargin = marginPx;
            	layoutParamsLogo.rightMargin = marginPx;
            	layoutParamsLogo.leftMargin = marginPx;
                layoutParamsLogo.topMargin = logoMarginTop;
                // Alignment is matched ignoring case. An unknown value keeps the default gravity.
                if (logoAlignment.compareToIgnoreCase("left") == 0) {
                	layoutParamsLogo.gravity = Gravity.LEFT;
                } else if (logoAlignment.compareToIgnoreCase("center") == 0) {
                	layoutParamsLogo.gravity = Gravity.CENTER;
                } else if (logoAlignment.compareToIgnoreCase("right") == 0) {
                	layoutParamsLogo.gravity = Gravity.RIGHT;
                }
            }
            
            // The booking list is fetched by its own task, started from here, and fills its list
            // when that task ends.
            if (listType != null &&
            		listType.compareToIgnoreCase("snowtrexbookingList") == 0) {
    			SnowtrexBookingListTask snowtrexBookingListTask = new SnowtrexBookingListTask();
    			snowtrexBookingListTask.execute(listUrl);
    		}

            return true;
        }
		
		/**
		 * Parses booking offers into listSnowtrexBookingList. Field accumulators are stored at
		 * each </element> and reset. Errors are logged and items read so far are kept; the adapter
		 * is only built when at least one item exists.
		 */
		private void generateSnowtrexBookingList(final InputStream inputStream) {
			try {

				XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
				xmlPullParserFactory.setNamespaceAware(true);
				XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
				xmlPullParser.setInput(inputStream, null);
				
				// Tags are matched by name anywhere in the document. Only type depends on being
				// inside <elements>.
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
				// -1 means no stars given.
				float starsCount = -1f;
				String starsType = "";
				String offerId = "";
				int countryCode = -1;
				// Set at <elements>, so a type tag before the offers does not become an offer
				// type.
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
							type = xmlPullParser.nextText();
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("price") == 0) {
							price = xmlPullParser.nextText();
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("priceColor") == 0) {
							String priceColorString = xmlPullParser.nextText();
							// Color.parseColor throws IllegalArgumentException on an unknown
							// format, which neither catch handles.
							priceColor = Color.parseColor(priceColorString);
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("dateFrom") == 0) {
							dateFrom = xmlPullParser.nextText();
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("dateTo") == 0) {
							dateTo = xmlPullParser.nextText();
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("starsCount") == 0) {
							// A non-numeric value throws NumberFormatException, which neither
							// catch handles.
							starsCount = Float.parseFloat(xmlPullParser.nextText());
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("starsType") == 0) {
							starsType = xmlPullParser.nextText();
							// A "sun" star type is shown with the "flake" style.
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
								countryCode = R.drawable.class.getField("flag_" + xmlPullParser.nextText().split("\\.")[0].toLowerCase()).getInt(null);
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("elements") == 0) {
							// Never cleared, so every type tag after the first <elements> counts
							// as an offer type.
							elements = true;
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("currency") == 0) {
							// Currency and price-from label apply to the whole list and go to the
							// adapter.
							currency = xmlPullParser.nextText();
						}

						else if (xmlPullParser.getName().compareToIgnoreCase("priceFrom") == 0) {
							priceFrom = xmlPullParser.nextText();
						}
					}
					
					else if (eventType == XmlPullParser.END_TAG) {
						if (xmlPullParser.getName().compareToIgnoreCase("element") == 0) {
							
							// The dates are appended to the subtitle in the locale's short format:
							// "from - to" when an end date exists, otherwise only the start. An
							// unparseable date is logged and nothing is appended.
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
							
							// The offer is stored with the accumulated values, then all of them
							// are reset for the next element.
							SnowtrexBookingListItem snowtrexBookingListItem = new SnowtrexBookingListItem(imageUrl, title, subTitle, detailUrl, type, price, priceColor, starsCount, starsType, offerId, countryCode);
							listSnowtrexBookingList.add(snowtrexBookingListItem);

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
			
			// The adapter is only built when something was parsed. SnowtrexBookingListTask reads a
			// null adapter as failure.
			if (listSnowtrexBookingList.size() > 0) {
				// Every booking item is given this fragment through the static setter so items can
				// call notifyDataSetChanged.
				SnowtrexBookingListItem.setFragementInterfaceHome(this);
				adapterSnowtrexBookingList = new SnowtrexBookingListAdapter(context, listSnowtrexBookingList, currency, priceFrom);
			}
		}
		
		private void createViewHome() {
						
			// "default" puts widgets in the left column and buttons in the right; any other layout
			// swaps them.
			if (homeLayout.compareToIgnoreCase("default") == 0) {
				linearLayoutWidgets = (LinearLayout) viewHome.findViewById(R.id.linearLayoutLeft);
				linearLayoutButtons = (LinearLayout) viewHome.findViewById(R.id.linearLayoutRight);
			}

			else {
				linearLayoutWidgets = (LinearLayout) viewHome.findViewById(R.id.linearLayoutRight);
				linearLayoutButtons = (LinearLayout) viewHome.findViewById(R.id.linearLayoutLeft);
			}

			((LinearLayout.LayoutParams) linearLayoutWidgets.getLayoutParams()).weight = 1;
		
			// A fresh build clears the error flag and restarts the refresh interval.
			widgetError = false;
			widgetTime = System.currentTimeMillis();

			// widget width: largest whole multiple of 320dp that fits the display width
			int widgetBaseWidthPx = (int) (320f * getResources().getDisplayMetrics().density + 0.5f);
			// The width comes from the activity's display. For example base width 640 px (320 dp
			// at density 2) with display 1080 gives 1 × 640 = 640 px.
			int displayWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
			// Integer division rounds down to whole base widths. A display narrower than one base
			// width gives 0.
			int widgetWidth = widgetBaseWidthPx * (displayWidth / widgetBaseWidthPx);
			
			// Holds the off-screen WebViews. Their renderings are copied into the image views in
			// the widget column.
			linearLayoutWebView = (LinearLayout) viewHome.findViewById(R.id.linearLayoutWebView);
			
			for (int i = 0; i < listWidgets.size(); ++i) {
				
				final WidgetHome widget = listWidgets.get(i);
				// The index links the WebView to the FrameLayout at the same child position in the
				// widget column. Both are added in the same loop pass.
				widget.setIndex(i);
				widget.setError(false);
				
				// The height scales with widgetWidth by size name, with a different ratio for each
				// size.
				int height;
				// Heights for widgetWidth = 1280: small 384, medium 768, any other size 1536.
				if (widget.getSize().compareToIgnoreCase("small") == 0) height = (int) ((widgetWidth / 10f) * 3f);
				else if (widget.getSize().compareToIgnoreCase("medium") == 0) height = (int) ((widgetWidth / 5f) * 3f);
				else height = (int) ((widgetWidth / 5f) * 6f);
				
				// The WebView gets the exact pixel size, so its rendering matches the bitmap
				// copied from it.
				final LinearLayout.LayoutParams layoutParamsWebView = new LinearLayout.LayoutParams(widgetWidth, height);
				
				WebView webView = (WebView) LayoutInflater.from(context).inflate(R.layout.web_view_widget, null);
				webView.setLayoutParams(layoutParamsWebView);
				
				WebSettings webSettings = webView.getSettings();
				// JavaScript is on because the widgets are web pages.
				webSettings.setJavaScriptEnabled(true);
				webSettings.setSupportZoom(false);
				
				// Each new rendering of the page is copied into the widget's image view. It is
				// skipped after a load error or while the WebView has no size.
				webView.setPictureListener(new WebView.PictureListener() {
					
					@Override
					public void onNewPicture(WebView view, Picture picture) {
						
						if (!widget.getError()) {
							// getChildAt(widget.getIndex()) relies on the widget column holding
							// nothing but these FrameLayouts, in widget order.
							if (view.getWidth() != 0 && view.getHeight() != 0) ((ImageView) ((FrameLayout) linearLayoutWidgets.getChildAt(widget.getIndex())).getChildAt(0)).setImageBitmap(getBitmap(view, widget.getIndex()));
						}
					}
				});
				
				// A load error marks both this widget and the whole page, so refresh rebuilds all
				// widgets early.
				webView.setWebViewClient(new WebViewClient() {
					
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
						widgetError = true;
						widget.setError(true);
					}
				});
				
				// Each widget column entry is a FrameLayout whose first child is the image view
				// that receives the bitmap.
				FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.frame_layout_widget, null);
				// Round widgets get the selector foreground for touch feedback. getBitmap also
				// rounds their corners.
				if (widgetStyle.compareToIgnoreCase("round") == 0) frameLayout.setForeground(getResources().getDrawable(R.drawable.foreground_button_selector));
				
				// The first child gets the layout params with the top offset; the rest get the
				// normal ones.
				if (linearLayoutWidgets.getChildCount() != 0) frameLayout.setLayoutParams(layoutParamsImageViewWidgets);
				else frameLayout.setLayoutParams(layoutParamsImageViewFirstWidgets);
				// A widget without a type has no click action.
				if (widget.getType().length() != 0) {
					
					frameLayout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							
							// The widget's active button is passed on; the radius argument is -1.
							Intent intent = TypeManager.getInstance(context).getIntent(widget.getType(), widget.getUrl(), "", -1, widget.getActiveButton(), null);
							if (intent != null) {
								
								if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount"))
									((CoverPicture) context).setIgnoreOnRestartForCount();
								
								startActivity(intent);
							}
						}
					});
				}
				
					// The FrameLayout and WebView are added together, so their indices stay
					// aligned. The URL is loaded last.
					linearLayoutWidgets.addView(frameLayout);
					linearLayoutWebView.addView(webView);
					webView.loadUrl(widget.getWidgetUrl());
			}
			
			for (int j = 0; j < listButtons.size(); ++j) {
				
				final ButtonHome button = listButtons.get(j);
				FrameLayout frameLayout;

				// Cornered buttons use a flat background colour. Round styles use a PaintDrawable
				// with corner radius.
				if (buttonStyle.compareToIgnoreCase("cornered") == 0) {
					
					// The square shape selects a different layout file.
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
						// A circle is drawn as a rounded rectangle with a 25 dp radius, which
						// gives a circle for a 50 dp square button.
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
				
				// The first button gets the top offset; the others the normal params.
				if (linearLayoutButtons.getChildCount() != 0) frameLayout.setLayoutParams(layoutParamsFrameLayoutButtons);
				else frameLayout.setLayoutParams(layoutParamsFrameLayoutFirstButtons);
				
				ImageView imageView = (ImageView) frameLayout.findViewById(R.id.imageViewIcon);
				
				try {
					// The icon file name is cut at the first dot and looked up as a drawable by
					// name. A missing drawable is logged and the icon left empty.
					imageView.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(button.getIcon().split("\\.")[0], "drawable", context.getPackageName())));
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				
				TextView textView = (TextView) frameLayout.findViewById(R.id.textViewTitle);
				textView.setText(button.getTitle());
				
				// A click passes the button's location use to TypeManager before asking it for the
				// intent, and adds the button's header data to the intent.
				frameLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						// The location flag is set first so it applies to the intent built right
						// after.
						TypeManager.getInstance(context).setUsesLocation(button.getUsesLocation());
						
						Intent intent = TypeManager.getInstance(context).getIntent(button.getType(), button.getUrl(), button.getItemsTitle(), -1, button.getActiveButton(), null);
						if (intent != null) {
							
							// Header extras are only added when the button has a header image.
							// Type and URL are added as a pair.
							if (button.getHeaderBackgroundImage() != null) {
								intent.putExtra("headerHeight", button.getHeaderHeight());
								intent.putExtra("headerBackgroundImage", button.getHeaderBackgroundImage());
								
								if (button.getHeaderType() != null && button.getHeaderUrl() != null) {
									intent.putExtra("headerType", button.getHeaderType());
									intent.putExtra("headerUrl", button.getHeaderUrl());
								}
							}
							
							// The activity ignores its next restart count when the intent asks for
							// it.
							if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount"))
								((CoverPicture) context).setIgnoreOnRestartForCount();
							
							startActivity(intent);
						}
					}
				});
				
				linearLayoutButtons.addView(frameLayout);
			}
			
			// The logo layout params were built in functionHome only when a logo image was parsed.
			if (logoImage != null) {
				ImageView imageViewLogo = (ImageView) viewHome.findViewById(R.id.imageViewLogo);
				imageViewLogo.setLayoutParams(layoutParamsLogo);
				
				try {
					// The logo name is cut at the first dot and resolved as a drawable. Failure is
					// logged.
					imageViewLogo.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(logoImage.split("\\.")[0], "drawable", context.getPackageName())));
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}

			// The booking list fills itself when its task ends, so nothing is added here.
			if (listType != null && listType.compareToIgnoreCase("snowtrexBookingList") == 0) {
			}

			else if (listType != null && listType.compareToIgnoreCase("simpleISKIFreerideRegionsList") == 0) {
				// An embedded freeride list is added as a child into the frameLayout area and
				// loads from the winter list URL.
				Bundle bundle = new Bundle();
				bundle.putString("url", winterRegionsListUrl);
				FragmentSimpleISKIFreerideRegionsList fragmentSimpleISKIFreerideRegionsList = new FragmentSimpleISKIFreerideRegionsList();
				fragmentSimpleISKIFreerideRegionsList.setArguments(bundle);
				// The transaction uses getFragmentManager, so the freeride list is added next to
				// this fragment rather than as its child.
				getFragmentManager().beginTransaction().add(R.id.frameLayout, fragmentSimpleISKIFreerideRegionsList).commit();
			}

			else if (listType != null && listType.compareToIgnoreCase("simpleISKIFreerideRegionsFavorites") == 0) {

				// Freeride favorites mode: the list fills when the loaded broadcast arrives, or
				// right away if it already arrived.
				textView = (TextView) viewHome.findViewById(R.id.textView);
				progressBar = (ProgressBar) viewHome.findViewById(R.id.progressBar);
				listView = (ListView) viewHome.findViewById(R.id.listView);

				// An adapter made by an earlier broadcast is attached immediately and the spinner
				// hidden.
				if (adapterSimpleISKIFreerideRegionsListFavoritesDistance != null) {
					progressBar.setVisibility(View.GONE);
					listView.setAdapter(adapterSimpleISKIFreerideRegionsListFavoritesDistance);
					if (fragmentSimpleISKIFreerideRegionsList.getListFavoritesDistance().size() == 0) textView.setVisibility(View.VISIBLE);
				}

				// Rows are read as WinterRegionsListItem. The type and URL open the detail, and
				// the restart count is ignored.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						WinterRegionsListItem item = (WinterRegionsListItem) parent.getItemAtPosition(position);
						Intent intent = TypeManager.getInstance(context).getIntent(item.getType(), item.getUrl(), "", -1, -1, null);
						((CoverPicture) context).setIgnoreOnRestartForCount();
						startActivity(intent);
					}
				});

				// Long press offers removal with code 2001. The chosen item is kept for
				// dialogResult.
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						item = (WinterRegionsListItem) parent.getItemAtPosition(position);
						DialogCustom dialogCustom = new DialogCustom(context, R.style.dialog, 2001, FragmentHome.this, null, context.getResources().getString(R.string.remove_from_favorites), null, context.getResources().getString(R.string.ok), context.getResources().getString(R.string.cancel));
						dialogCustom.show();
						return(true);
					}
				});
			}

			else {

				// Default mode shows the winter favorites shared through
				// listFavoritesDistanceWinter.
				textView = (TextView) viewHome.findViewById(R.id.textView);
				progressBar = (ProgressBar) viewHome.findViewById(R.id.progressBar);
				listView = (ListView) viewHome.findViewById(R.id.listView);

				// If the loaded broadcast came earlier, the adapter is attached now. Otherwise the
				// receiver attaches it later.
				if (adapterFavoritesDistance != null) {
					progressBar.setVisibility(View.GONE);
					listView.setAdapter(adapterFavoritesDistance);
					if (listFavoritesDistanceWinter.size() == 0) textView.setVisibility(View.VISIBLE);
				}

				// The winter favorites open their detail the same way as the winter list itself.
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

		/**
		 * Called by booking items. It refreshes the list and sets the item image queue size to the
		 * number of visible rows.
		 */
		public void notifyDataSetChanged() {
			if (this.adapterSnowtrexBookingList != null) {
				((BaseAdapter) this.listView.getAdapter()).notifyDataSetChanged();
				// The queue size follows the visible child count at the moment of the call.
				SnowtrexBookingListItem.setMaxQueueSize(this.listView.getChildCount());
			}
		}

		/**
		 * Refreshes the booking list and rebuilds the widgets after an error or after more than
		 * 300000 ms. It also starts a personal message request when the last one is older than
		 * that.
		 */
		public void refresh() {

			if ((this.listView != null) && (this.adapterSnowtrexBookingList != null)) {
				((BaseAdapter) this.listView.getAdapter()).notifyDataSetChanged();
			}

			// Only when widgets exist, and only after an error or when they are older than the
			// interval.
			if ((this.listWidgets.size() > 0) && ((this.widgetError) || ((System.currentTimeMillis() - this.widgetTime) > 300000))) {
				this.widgetError = false;
				this.widgetTime = System.currentTimeMillis();
				// Widget width is recalculated the same way as in createViewHome, in whole
				// multiples of 320 dp.
				int widgetWidth = (int) (320 * this.getResources().getDisplayMetrics().density + 0.5f);
				int displayWidth = ((Activity) AppSectionsPagerAdapter.context).getWindowManager().getDefaultDisplay().getWidth();
				widgetWidth *= (displayWidth / widgetWidth);
				int widgetHeight;
				FrameLayout frameLayout;
			    WebView webView;
				// Looked up again because refresh can run before createViewHome stored it.
				this.linearLayoutWebView = (LinearLayout) this.viewHome.findViewById(R.id.linearLayoutWebView);
				// The new widgets take the place of the old ones.
				this.linearLayoutWidgets.removeAllViews();
				// Both columns are emptied together so the widget index still points at the
				// matching FrameLayout.
				this.linearLayoutWebView.removeAllViews();
				for (int i = 0; i < this.listWidgets.size(); i++) {
					final WidgetHome widget = this.listWidgets.get(i);
					widget.setIndex(i);
					widget.setError(false);
					if (widget.getSize().compareToIgnoreCase("small") == 0) {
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
							FragmentHome.this.widgetError = true;
							widget.setError(true);
						}
					});
					frameLayout = (FrameLayout) LayoutInflater.from(AppSectionsPagerAdapter.context).inflate(R.layout.frame_layout_widget, null);
					if (this.widgetStyle.compareToIgnoreCase("round") == 0) {
						frameLayout.setForeground(this.getResources().getDrawable(R.drawable.foreground_button_selector));
					}
					if (this.linearLayoutWidgets.getChildCount() != 0) {
						frameLayout.setLayoutParams(this.layoutParamsImageViewWidgets);
					} else {
						frameLayout.setLayoutParams(this.layoutParamsImageViewFirstWidgets);
					}
					if (widget.getType().length() != 0) {
						frameLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = TypeManager.getInstance(AppSectionsPagerAdapter.context).getIntent(widget.getType(), widget.getUrl(), "", -1, widget.getActiveButton(), null);
								if (intent != null) {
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

			// Personal messages are requested at most once per 300000 ms, counted from the
			// previous request.
			if ((System.currentTimeMillis() - this.personalMessageTime) > 300000) {
				this.personalMessageTime = System.currentTimeMillis();
				this.personalMessageTask = new PersonalMessageTask();
				this.personalMessageTask.execute();
			}
		}

		/**
		 * Draws the WebView into a new bitmap stored under the widget index. Round widgets are
		 * then replaced by a rounded copy.
		 */
		private Bitmap getBitmap(View view, int index) {
			this.hashMapWidgets.put(index, Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
			Canvas canvas = new Canvas(this.hashMapWidgets.get(index));
			view.draw(canvas);
			// The rounding call recycles the square bitmap, so only the rounded one stays in the
			// map.
			if (this.widgetStyle.compareToIgnoreCase("round") == 0) {
				this.hashMapWidgets.put(index, this.getBitmap(this.hashMapWidgets.get(index), this.widgetRadiusPx));
			}
			return this.hashMapWidgets.get(index);
		}

		/**
		 * Clips a bitmap to rounded corners. A rounded rectangle is drawn as a mask, then the
		 * bitmap is drawn with SRC_IN, which keeps pixels only inside the mask. The source bitmap
		 * is recycled, so the caller must not use it afterwards.
		 */
		public Bitmap getBitmap(Bitmap bitmap, int radius) {
			Bitmap bitmapRoundedCorners = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmapRoundedCorners);
			int color = 0xFF424242;
			Paint paint = new Paint();
			Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			RectF rectF = new RectF(rect);
			float roundPx = radius;
			paint.setAntiAlias(true);
			// The canvas starts fully transparent, so the corners outside the mask stay
			// see-through.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
			// SRC_IN keeps the source pixels only where the mask was drawn.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
			// The input is recycled here. getBitmap replaces its map entry with the result
			// straight away.
			bitmap.recycle();
			return bitmapRoundedCorners;
		}

		/**
		 * Shows the personal message as notification id 0, replacing any earlier one. Tapping it
		 * opens DialogActivity with the text.
		 */
		private void createNotification() {
			NotificationManager notificationManager = (NotificationManager) AppSectionsPagerAdapter.context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The earlier message is removed before the new one is posted under the same id.
			notificationManager.cancel(0);
			Notification notification = new Notification(R.drawable.ic_launcher, this.personalMessageText, System.currentTimeMillis());
			Intent intent = new Intent(AppSectionsPagerAdapter.context, DialogActivity.class);
			intent.putExtra("text", this.personalMessageText);
			// FLAG_UPDATE_CURRENT makes the pending intent carry the latest text.
			PendingIntent pendingIntent = PendingIntent.getActivity(AppSectionsPagerAdapter.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(AppSectionsPagerAdapter.context, AppSectionsPagerAdapter.context.getResources().getString(R.string.app_name), this.personalMessageText,
					pendingIntent);
			notificationManager.notify(0, notification);
		}

		/**
		 * Only code 2001 is handled. position 0 confirms removing the long-pressed freeride
		 * favorite.
		 */
		@Override
		public void dialogResult(int requestCode, int position) {
			switch (requestCode) {
			case (2001):
				if (position == 0) {
					// The favorite is removed in the freeride fragment and from its favorites
					// list, which the adapter here wraps, so notifyDataSetChanged shows the
					// change.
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

		/**
		 * Downloads the home XML, caches it and parses it in the background. It returns 0 on
		 * success, 1 when neither network nor cache has data, and 2 when parsing fails.
		 */
		private class HomeTask extends AsyncTask<Void, Void, Integer> {
			@Override
			protected Integer doInBackground(Void... params) {
                
				// Preferences are opened here because functionHome writes the alert flags through
				// editor.
				sharedPreferences = AppSectionsPagerAdapter.context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
				editor = sharedPreferences.edit();

				// A null stream is treated as a failed download.
				dataInputStream = HttpManager.getInstance(AppSectionsPagerAdapter.context).httpGetInputStream(urlHome);
				if (dataInputStream != null) {
					// When saving to the cache succeeds, the cached copy is parsed instead of the
					// original stream.
					if (CacheManager.getInstance(AppSectionsPagerAdapter.context).saveInputStream(urlHome, dataInputStream)) {
						dataInputStream = CacheManager.getInstance(AppSectionsPagerAdapter.context).retrieveInputStream(urlHome);
					}
					if (!functionHome()) {
						return 2;
					}
				} else {
					// The cache is the fallback when the download failed.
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
				// The view is only built on success and while the fragment is still added.
				// Failures leave the header image alone on screen.
				if ((isAdded()) && (result == 0)) {
					createViewHome();
					homeTaskFinished = true;
				}
			}
		}

		/**
		 * Fetches a personal message as JSON, stores any new token, and shows a notification when
		 * the answer holds text.
		 */
		private class PersonalMessageTask extends AsyncTask<Void, Void, Integer> {

			// pm_token: aus dem SharedPreferences zuruecklesen und als
			// URL-Parameter
			// uebertragen (falls vorhanden).

			@Override
			protected Integer doInBackground(Void... params) {
				// The stored token is sent as the pm_token query parameter when one exists.
				String url = "";
				if (FragmentHome.this.sharedPreferences.getString("pm_token", null) != null) {
					url += "?pm_token=" + FragmentHome.this.sharedPreferences.getString("pm_token", null);
				}
				// The endpoint is built from the base URL resource.
				url = getResources().getString(R.string.url_base) + "/personal_message.json" + url;

				// A null answer, or the text "401", counts as no message.
				String data = com.branofen.manager.HttpManager.getInstance(AppSectionsPagerAdapter.context).httpGet(url, true);

				if (data == null) {
					return -1;
				} else if (data.compareToIgnoreCase("401") == 0) {
					return -1;
				}

				try {
					JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();

					// The token is replaced on each successful parse and persisted when present.
					FragmentHome.this.personalMessageToken = null;
					if (!jsonObject.isNull("pm_token")) {
						FragmentHome.this.personalMessageToken = jsonObject.getString("pm_token");
						FragmentHome.this.editor.putString("pm_token", FragmentHome.this.personalMessageToken);
						FragmentHome.this.editor.commit();
					}
					FragmentHome.this.personalMessageText = null;
					// A missing text returns -1, so no notification is shown.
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
				// Only a result of 0 leads to a notification.
				if (result == 0) {
					createNotification();
				}
			}
		}

		/**
		 * Downloads the booking list XML, caches it and parses it in the background. It always
		 * returns 0; success is judged by whether an adapter was built.
		 */
		private class SnowtrexBookingListTask extends AsyncTask<String, Void, Integer> {

			@Override
			protected Integer doInBackground(String... params) {
				// The URL is the list URL from the home XML, passed to execute by functionHome.
				String url = params[0];
				InputStream data = HttpManager.getInstance(context).httpGetInputStream(url);
				if (data != null) {
					// When saving to the cache succeeds, the cached copy is parsed.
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
				// The return value is not used to report failure. onPostExecute checks
				// adapterSnowtrexBookingList instead.
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// The views are looked up here because this task may finish before createViewHome
				// has run.
				FragmentHome.this.textView = (TextView) FragmentHome.this.viewHome.findViewById(R.id.textView);
				FragmentHome.this.progressBar = (ProgressBar) FragmentHome.this.viewHome.findViewById(R.id.progressBar);
				// With no adapter nothing was parsed, so the no-connection text replaces the
				// spinner.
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

    //Handles overview layout.
    public static class FragmentOverview extends Fragment {
        /**
         * The Tab for this page, read in onCreate from the shared list by the position argument.
         */
        private Tab tab;
        /**
         * Logo margin and size in pixels, computed in onCreate from percentages of displayWidth.
         */
        private int verticalMargin;
        private int logoWidth;
        private int logoHeight;
        private int topMargin;
        /**
         * Built in onCreate when the tab has a logo and applied to the logo view in onCreateView.
         */
        private FrameLayout.LayoutParams layoutParams;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (context == null) {
                ((CoverPicture) getActivity()).removeFragment(getTag());
            } else {
                // The position argument from getItem selects the Tab.
                tab = listTabs.get(getArguments().getInt("position"));
                // Logo layout is only computed when the tab has a logo image.
                if (tab.getLogoImage() != null) {
                    // Both margins and the width are percentages of the display width, so a
                    // vertical margin also scales with width. For example 5 on a 1080 px display
                    // gives 54 px.
                    int horizontalMargin = (int) ((float) displayWidth * tab.getLogoHorizontalMargin() / 100.0F);
                    verticalMargin = (int) ((float) displayWidth * tab.getLogoVerticalMargin() / 100.0F);
                    logoWidth = (int) ((float) displayWidth * tab.getLogoWidth() / 100.0F);
                    layoutParams = new FrameLayout.LayoutParams(logoWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
                    // Alignment strings like "top|left" are matched as a whole, ignoring case.
                    // Each sets gravity and only the margins on the sides it touches. An unknown
                    // value leaves the default gravity with no margins.
                    if (tab.getLogoAlignment().compareToIgnoreCase("top|left") == 0) {
                        layoutParams.gravity = Gravity.TOP|Gravity.LEFT;
                        layoutParams.topMargin = verticalMargin;
                        layoutParams.leftMargin = horizontalMargin;
                    } else if (tab.getLogoAlignment().compareToIgnoreCase("top|center") == 0) {
                        layoutParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
                        layoutParams.topMargin = verticalMargin;
                    } else if (tab.getLogoAlignment().compareToIgnoreCase("top|right") == 0) {
                        layoutParams.gravity = Gravity.TOP|Gravity.RIGHT;
                        layoutParams.topMargin = verticalMargin;
                        layoutParams.rightMargin = horizontalMargin;
                    } else if (tab.getLogoAlignment().compareToIgnoreCase("center|left") == 0) {
                        layoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
                        layoutParams.leftMargin = horizontalMargin;
                    } else if (tab.getLogoAlignment().compareToIgnoreCase("center") == 0) {
                        layoutParams.gravity = Gravity.CENTER;
                    } else if (tab.getLogoAlignment().compareToIgnoreCase("center|right") == 0) {
                        layoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
                        layoutParams.rightMargin = horizontalMargin;
                    } else if (tab.getLogoAlignment().compareToIgnoreCase("bottom|left") == 0) {
                        layoutParams.gravity = Gravity.BOTTOM|Gravity.LEFT;
                        layoutParams.bottomMargin = verticalMargin;
                        layoutParams.leftMargin = horizontalMargin;
                    } else if (tab.getLogoAlignment().compareToIgnoreCase("bottom|center") == 0) {
                        layoutParams.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
                        layoutParams.bottomMargin = verticalMargin;
                    } else if (tab.getLogoAlignment().compareToIgnoreCase("bottom|right") == 0) {
                        layoutParams.gravity = Gravity.BOTTOM|Gravity.RIGHT;
                        layoutParams.bottomMargin = verticalMargin;
                        layoutParams.rightMargin = horizontalMargin;
                    }
                    // In full-screen header mode the logo height is needed to push the list below
                    // it.
                    if (getResources().getBoolean(R.bool.full_screen_header_images)) {
                        Drawable drawable = getResources().getDrawable(getResources().getIdentifier(tab.getLogoImage().split("\\.")[0], "drawable", context.getPackageName()));
                        // The height follows the drawable's aspect ratio. For example logoWidth
                        // 432 and an intrinsic size of 200 × 100 give ratio 2.16 and height 216.
                        float ratio = (float) logoWidth / drawable.getIntrinsicWidth();
                        logoHeight = (int) (drawable.getIntrinsicHeight() * ratio);
                    }
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (context != null) {
                View view = null;
                // A resource flag picks between two overview layouts; both have a listView and an
                // imageViewLogo.
                if (getResources().getBoolean(R.bool.full_screen_header_images)) {
                    view = LayoutInflater.from(context).inflate(R.layout.tab_content_overview2, null);
                } else {
                    view = LayoutInflater.from(context).inflate(R.layout.tab_content_overview, null);
                }
                ListView listView = (ListView) view.findViewById(R.id.listView);
                // The logo view gets the params from onCreate and a drawable resolved from the
                // file name before the first dot.
                if (tab.getLogoImage() != null) {
                    ImageView imageViewLogo = (ImageView) view.findViewById(R.id.imageViewLogo);
                    imageViewLogo.setLayoutParams(layoutParams);
                    try {
                        imageViewLogo.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(tab.getLogoImage().split("\\.")[0], "drawable", context.getPackageName())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (getResources().getBoolean(R.bool.full_screen_header_images)) {
                        // In full-screen mode the list's top margin grows by the logo's vertical
                        // margin and height, so the list starts below the logo.
                        topMargin = ((FrameLayout.LayoutParams) listView.getLayoutParams()).topMargin + verticalMargin + logoHeight;
                        ((FrameLayout.LayoutParams) listView.getLayoutParams()).topMargin = topMargin;
                    }
                }
                // The rows come from the tab's main list items.
                listView.setAdapter(new MainListItemListAdapter(context, tab.getMainListItems()));
                listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        //Gets the item of the selected row.
                        MainListItem mainListItem = (MainListItem) (MainListItem) parent.getItemAtPosition(position);

                        // The item's location flag is set on TypeManager before the intent is
                        // built.
                        TypeManager.getInstance(context).setUsesLocation(mainListItem.getUsesLocation());

                        //Gets the intent for the selected row.
                        Intent intent = TypeManager.getInstance(context).getIntent(mainListItem.getType(), mainListItem.getUrl(), "", mainListItem.getRadius(), mainListItem.getActiveButton(), null);

                        //Adds the header data of the item to the intent.
                        if (intent != null) {
                            // Header extras are only added when the item has a header image. Type
                            // and URL are added as a pair.
                            if (mainListItem.getHeaderBackgroundImage() != null) {
                                intent.putExtra("headerHeight", mainListItem.getHeaderHeight());
                                intent.putExtra("headerBackgroundImage", mainListItem.getHeaderBackgroundImage());
                                if (mainListItem.getHeaderType() != null && mainListItem.getHeaderUrl() != null) {
                                    intent.putExtra("headerType", mainListItem.getHeaderType());
                                    intent.putExtra("headerUrl", mainListItem.getHeaderUrl());
                                }
                            }
                            if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
                                ((CoverPicture) context).setIgnoreOnRestartForCount();
                                startActivity(intent);
                            } else {
                                startActivity(intent);
                            }
                        }
                    }
                });

                // The header image is sized to the configured height when one is set, and is only
                // clickable when the tab has a header URL.
                if (tab.getHeaderImage() != null) {
                    ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                    if (tab.getHeaderHeight() != -1) {
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, tab.getHeaderHeight());
                        imageView.setLayoutParams(layoutParams);
                    }
                    imageView.setImageDrawable(tab.getHeaderImage());
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (tab.getHeaderUrl() != null) {
                                // Without a header type, the URL is opened as a plain ACTION_VIEW
                                // intent. Any failure, such as no app to handle it, is logged.
                                if (tab.getHeaderType() == null) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tab.getHeaderUrl()));
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // With a type, TypeManager builds the intent. The restart
                                    // count is ignored when its extras ask for it.
                                    Intent intent = TypeManager.getInstance(context).getIntent(tab.getHeaderType(), tab.getHeaderUrl(), "", -1, -1, null);
                                    if (intent != null) {
                                        if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
                                            ((CoverPicture) context).setIgnoreOnRestartForCount();
                                            startActivity(intent);
                                        } else {
                                            startActivity(intent);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }

                return view;
            } else {
                return null;
            }
        }
    }

}
