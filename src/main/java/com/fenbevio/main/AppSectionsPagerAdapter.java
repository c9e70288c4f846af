package com.fenbevio.main;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.fenbevio.R;
import com.fenbevio.bestof.FragmentBestOfDetail;
import com.fenbevio.bestof.FragmentBestOfList;
import com.fenbevio.dialog.DialogCustom;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.grid.FragmentGrid;
import com.fenbevio.regions.FragmentSimpleISKIFreerideRegionsList;
import com.fenbevio.regions.FragmentWinterRegionsDetail;
import com.fenbevio.regions.WinterRegionsListItem;
import com.fenbevio.trackersummary.FragmentTrackerSummary;
import com.fenbevio.web.FragmentWeb;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AppSectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * These fields are static so the nested fragments can reach them without an adapter instance.
     * Each new adapter overwrites them for every fragment.
     */
    private static Context context = null;
	private static List<Tab> listTabs = null;
	private static int displayWidth = 0;
	private static String winterRegionsListUrl = null;
	private static String summerRegionsListUrl = null;
	private static ViewPagerCustom viewPager = null;
	private static FragmentSimpleISKIFreerideRegionsList fragmentSimpleISKIFreerideRegionsList = null;
	
	private static List<WinterRegionsListItem> listFavoritesDistanceWinter = null;

	/**
	 * Building an adapter replaces the static state that all existing fragments of this class
	 * read.
	 */
	public AppSectionsPagerAdapter(FragmentManager fragementManager, Context context, List<Tab> listTabs,
			int displayWidth, String winterRegionsListUrl, String summerRegionsListUrl, ViewPagerCustom viewPager) {
		super(fragementManager);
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
		// The position must be within 0 to getCount() - 1. Tab types are matched
		// case-insensitively, so "Grid" and "grid" are the same.
		Tab tab = listTabs.get(position);
		Fragment fragment;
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
			bundle.putString("url", tab.getUrl());
			// A value of 0 means no color was set, so the key is left out and the fragment uses
			// its own default.
			if (tab.getFontColor() != 0) {
				bundle.putInt("fontColor", tab.getFontColor());
			}
			if (tab.getGridColor() != 0) {
				bundle.putInt("gridColor", tab.getGridColor());
			}
			// Only negative widths are skipped, so a border width of 0 is still passed on.
			if (tab.getBorderWidth() >= 0) {
				bundle.putInt("borderWidth", tab.getBorderWidth());
			}
			// Header settings are passed only when a background image exists. Type and URL go in
			// only as a pair, so the fragment never gets one without the other.
			if (tab.getHeaderBackgroundImage() != null) {
				bundle.putInt("headerHeight", tab.getHeaderHeight());
				bundle.putString("headerBackgroundImage", tab.getHeaderBackgroundImage());
				if (tab.getHeaderType() != null && tab.getHeaderUrl() != null) {
					bundle.putString("headerType", tab.getHeaderType());
					bundle.putString("headerUrl", tab.getHeaderUrl());
				}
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
			fragment = new FragmentTrackerSummary();
			// This fragment gets no arguments at all when there is no header image, so its
			// getArguments() returns null in that case.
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
			// The static field keeps whichever list fragment the pager created last and replaces
			// any earlier one.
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
			// An unknown type still yields a page, so getCount() stays equal to the number of
			// tabs.
			fragment = new Fragment();
		}
		return fragment;
	}

	@Override
	public int getCount() {
		// Every entry in listTabs becomes one page, including tabs with unknown types.
		return listTabs.size();
	}

	public static class FragmentSnowtrexSearch extends Fragment implements FragmentInterface, DialogResult {

		private Tab tab = null;
		private View view = null;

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
		
		private String searchType = null;
		private String searchTitle = null;
		private String searchUrl = null;
		private String destinationTitle = null;
		private String destinationPlaceholder = null;
		private String destinationAutocompleteUrl = null;
		private String destinationCurrentValue = null;
		private String destinationCurrentTitle = null;
		private String destinationCurrentParameter = null;
		private String arrivalTitle = null;
		private List<String> arrivalItemsValue = null;
		private List<String> arrivalItemsTitle = null;
		private List<String> arrivalItemsParameter = null;
		private String arrivalCurrentValue = null;
		private String arrivalCurrentTitle = null;
		private String arrivalCurrentParameter = null;
		private String durationTitle = null;
		private List<String> durationItemsValue = null;
		private List<String> durationItemsTitle = null;
		private List<String> durationItemsParameter = null;
		private String durationCurrentValue = null;
		private String durationCurrentTitle = null;
		private String durationCurrentParameter = null;
		
		private String url = null;
		private InputStream data = null;
		private DialogCustom dialogCustom = null;
		
		/**
		 * These values are written by the load and autocomplete tasks and checked before the view
		 * is filled.
		 */
		private long queryTimestamp = 0;
		private boolean loadXmlTaskFinished = false;
		private boolean xmlLoadedSuccessful = false;
		private int position = 0;
		private TextWatcher textWatcher = null;
		private boolean useCache = true;
		protected String lastSearch = "";
		private InputMethodManager inputMethodManager = null;
		
		private boolean keyboardVisible = false;
		private boolean activeElementVisible = false;
		private boolean keepListViewVisible = false;

		/**
		 * These are pending autocomplete requests. The counter tracks how many are in flight.
		 */
		private List<AutocompleteTask> autocompleteTaskQueue = new ArrayList<AutocompleteTask>();
		private int runningAutocompleteTaskCount = 0;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A null context means no adapter has been built in this process yet, for example when
			// the system recreates the fragment on its own. The fragment then asks the activity to
			// remove it instead of reading the tab list.
			if (AppSectionsPagerAdapter.context == null) {
				((CoverPicture)getActivity()).removeFragment(getTag());
			} else {
				// The position argument is set in getItem for this tab type, so the tab is read
				// back from the shared list at the same index. This only holds while that list
				// keeps its order.
				position = getArguments().getInt("position");
				tab = AppSectionsPagerAdapter.listTabs.get(position);
				// The header URL, not the tab URL, is the source the XML task loads.
				url = tab.getHeaderUrl();
				LoadXmlTask loadXmlTask = new LoadXmlTask();
				loadXmlTask.execute();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// The null return covers the same case as in onCreate, where the shared context is not
			// set.
			if (AppSectionsPagerAdapter.context != null) {
				// The view is inflated without a parent. The pager attaches the returned view
				// itself.
				view = LayoutInflater.from(AppSectionsPagerAdapter.context).inflate(R.layout.snowtrex_search, null);
				// This must run after view is assigned, because every lookup goes through it.
				findViewsById();
				// The XML task may still be running when the view is built. The view is filled
				// here only if loading already finished.
				if (loadXmlTaskFinished) {
					createView();
				}
				return view;
			}
			return null;
		}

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
	}
}
