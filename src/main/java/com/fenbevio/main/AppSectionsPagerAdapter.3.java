package com.fenbevio.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenbevio.R;
import com.fenbevio.dialog.DialogCustom;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.filterlist.FilterListAdapter;
import com.fenbevio.filterlist.FilterListItem;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.regions.SummerRegionsListAdapter;
import com.fenbevio.regions.SummerRegionsListItem;
import com.fenbevio.snowtrex.snowtrexsearch.SnowtrexAutocompleteAdapter;
import com.fenbevio.snowtrex.snowtrexsearch.SnowtrexAutocompleteItem;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppSectionsPagerAdapter extends FragmentPagerAdapter {

    private static Context context;

    public static class FragmentSnowtrexSearch extends Fragment
            implements FragmentInterface, DialogResult {

        private boolean xmlLoadedSuccessful;
        private boolean loadXmlTaskFinished = false;
        private Tab tab;
        private String url;
        private String destinationAutocompleteUrl;
        private long queryTimestamp;
        private InputStream data;
        private boolean useCache = true;
        protected String lastSearch = "";
        private InputMethodManager inputMethodManager;
        private boolean keyboardVisible = false;
        private boolean activeElementVisible = false;
        private boolean keepListViewVisible = false;
        private List<AutocompleteTask> autocompleteTaskQueue = new ArrayList<AutocompleteTask>();
        private int runningAutocompleteTaskCount = 0;
        private String durationCurrentParameter;
        private String destinationCurrentParameter;
        private String destinationCurrentTitle;
        private String arrivalCurrentParameter;
        private String durationCurrentValue;
        private String destinationCurrentValue;
        private String arrivalCurrentValue;
        private List<String> durationItemsParameter;
        private List<String> durationItemsValue;
        private List<String> arrivalItemsParameter;
        private List<String> arrivalItemsValue;

        private EditText editTextDestination;
        private FrameLayout frameLayoutBorderLeft;
        private FrameLayout frameLayoutBorderBottom;
        private FrameLayout frameLayoutBorderRight;
        private FrameLayout frameLayoutAutocomplete;
        private ListView listViewAutocomplete;
        private TextView textViewAutocomplete;
        private FrameLayout frameLayoutDelete;
        private FrameLayout frameLayoutLoadingSearch;

        @Override
        public void showMap() {

        }

        @Override
        public void hideMap() {

        }

        @Override
        public void mapIsVisible() {
        }

        private class LoadXmlTask extends AsyncTask<Void, Void, Integer> {

            @Override
            protected Integer doInBackground(Void... params) {
                // The downloaded stream is written to the cache and then reopened from the cache,
                // because parsing the original stream after saving it would start from its
                // consumed end.
                data = HttpManager.getInstance(context).httpGetInputStream(url);
                if (data != null) {
                    if (useCache) {
                        // If saving fails, parsing continues on the original stream as returned by
                        // the download.
                        if (CacheManager.getInstance(context).saveInputStream(url, data)) {
                            data = CacheManager.getInstance(context).retrieveInputStream(url);
                        }
                    }
                    // 0 means parsed, 1 means download or parse failed; onPostExecute maps this to
                    // xmlLoadedSuccessful.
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
                if (result == 0) {
                    xmlLoadedSuccessful = true;
                } else if (result == 1) {
                    xmlLoadedSuccessful = false;
                }
                // The view is built in both the success and failure cases; createView must handle
                // xmlLoadedSuccessful being false.
                createView();
                // Set after createView so onCreateView does not build the view a second time while
                // this callback is running.
                loadXmlTaskFinished = true;
            }

        }

        private class AutocompleteTask extends AsyncTask<Void, Void, Integer> {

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
                String url;
                // The query is appended with "&" when the base address already has a query string,
                // otherwise with "?".
                if (destinationAutocompleteUrl.contains("?")) {
                    url = destinationAutocompleteUrl + "&query=" + queryParamter;
                } else {
                    url = destinationAutocompleteUrl + "?query=" + queryParamter;
                }
                // Duration and arrival filters are only appended when a value is selected; an
                // empty value adds no parameter.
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
                list = new ArrayList<SnowtrexAutocompleteItem>();
                adapter = new SnowtrexAutocompleteAdapter(context, list);
                data = HttpManager.getInstance(context).httpGetInputStream(url);
                if (data != null) {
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
                    // The adapter is set even on failure, so the list is emptied rather than left
                    // showing the previous query's results.
                    listViewAutocomplete.setAdapter(adapter);
                    if (result == 0) {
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
                // Clamped at zero so a task that was never counted as running cannot drive the
                // counter negative.
                runningAutocompleteTaskCount = Math.max(0, runningAutocompleteTaskCount - 1);
                // At most five autocomplete requests run at once; each finishing task starts the
                // oldest queued one, so the queue drains one task per completion.
                if (runningAutocompleteTaskCount < 5 &&
                        autocompleteTaskQueue.size() > 0) {
                    AutocompleteTask task = autocompleteTaskQueue.get(0);
                    task.execute();
                    // The task is removed after execute, so an exception from execute leaves it at
                    // the head of the queue.
                    autocompleteTaskQueue.remove(task);
                }
            }

        }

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
                // -1 marks an entry without a flag; it stays -1 when no countryCode tag was seen
                // or the lookup failed.
                int countryCode = -1;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (xmlPullParser.getName().compareToIgnoreCase("items") == 0) {
                            // An "items" start tag flushes whatever fields were read so far as an
                            // entry whose title is prefixed with "#", then resets them, so values
                            // gathered before a group header end up under that header.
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
                                // The drawable field name is "flag_" plus the lowercased text
                                // before the first dot, so "AT.x" looks up flag_at; a missing
                                // field throws and leaves countryCode at -1.
                                countryCode = R.drawable.class.getField("flag_" + countryCodeString
                                        .split("\\.")[0].toLowerCase()).getInt(null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        // Each closing "item" tag emits one entry from the fields collected since
                        // the last flush and resets them to their empty defaults.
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
         * requestCode 0 is the duration picker and 1 the arrival picker; a negative result means
         * nothing was chosen and leaves the search unchanged.
         */
        @Override
        public void dialogResult(int requestCode, int result) {
            // Duration.
            if (requestCode == 0) {
                if (result > -1) {
                    // result indexes the parameter and value lists in parallel, so both lists must
                    // have the same order and length.
                    durationCurrentParameter = durationItemsParameter.get(result);
                    durationCurrentValue = durationItemsValue.get(result);
                    generateUrl();
                    // The loading overlay is shown before the reload starts; the reload rebuilds
                    // the view when it finishes.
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
         * The first back press only closes the active element; the active element is removed from
         * the activity only when no search text is kept.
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
                // Clearing the field and then reading it back sets lastSearch to the empty string,
                // so clearFocus will not restore the old text.
                editTextDestination.setText("");
                lastSearch = editTextDestination.getText().toString();
                performSearch();
                ((CoverPicture) context).removeActiveElement();
                // When the autocomplete list is hidden the destination filter is dropped and the
                // results are reloaded; otherwise only the list is closed and the title restored.
                if (frameLayoutAutocomplete.getVisibility() == View.GONE) {
                    destinationCurrentValue = "";
                    clearFocus();
                    generateUrl();
                    frameLayoutLoadingSearch.setVisibility(View.VISIBLE);
                    LoadXmlTask loadXmlTask = new LoadXmlTask();
                    loadXmlTask.execute();
                } else {
                    clearFocus();
                    setText();
                }
            }
        }

        private void performSearch() {

        }

        private void hideActiveElement() {

        }

        private void setColor(int color) {
            frameLayoutBorderLeft.setBackgroundColor(color);
            frameLayoutBorderBottom.setBackgroundColor(color);
            frameLayoutBorderRight.setBackgroundColor(color);
        }

        @Override
        public void clearFocus() {
            editTextDestination.clearFocus();
            setColor(Color.parseColor("#505050"));
            // The keyboard is hidden only when this fragment tracked it as shown, keeping the
            // activity's keyboard state in step.
            if (keyboardVisible) {
                inputMethodManager.hideSoftInputFromWindow(editTextDestination.getWindowToken(), 0);
                keyboardVisible = false;
                ((CoverPicture) context).removeKeyboard();
            }
            // An empty field after editing falls back to the last submitted search text.
            if (lastSearch.length() > 0 && editTextDestination.getText().length() == 0) {
                editTextDestination.setText(lastSearch);
            }
            // keepListViewVisible spares the autocomplete list for exactly one clearFocus call and
            // is then reset.
            if (!keepListViewVisible) {
                frameLayoutAutocomplete.setVisibility(View.GONE);
            } else {
                keepListViewVisible = false;
            }
        }

        public void setText() {
            editTextDestination.setText(destinationCurrentTitle);
            // The delete button only appears for a non-empty title; it is not hidden here when the
            // title is empty.
            if (editTextDestination.getText().length() > 0) {
                frameLayoutDelete.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Any filtered URL disables the cache for the rest of this fragment's life, so only the
         * unfiltered header response is ever cached.
         */
        private void generateUrl() {
            if (useCache) {
                useCache = false;
            }
            // The URL is rebuilt from the tab's header address each time, so parameters never
            // accumulate across calls; order is duration, arrival, destination.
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
                    url += "&" + destinationCurrentParameter + "=" + destinationCurrentValue;
                } else {
                    url += "?" + destinationCurrentParameter + "=" + destinationCurrentValue;
                }
            }
        }

    }

    public static class FragmentSummerRegionsView extends Fragment
            implements FragmentInterface, DialogResult {

        private static final String MAP_FRAGMENT_TAG = "mapFragmentTag";

        private String data;
        private View regionsView;
        private LayoutInflater layoutInflater;
        private InputMethodManager inputMethodManager;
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
        private boolean maxMinLatitudeSet = false;
        private double minLat;
        private double maxLat;
        private double minLon;
        private double maxLon;

        private boolean maxMinLongitudeSet = false;
        private boolean xmlLoadedSuccessful;
        private boolean loadXmlTaskFinished = false;
        private Location userLocation;
        private GoogleMap googleMap;
        private LatLngBounds latLngBounds;
        private SupportMapFragmentCustom supportMapFragmentCustom;
        private ListView listView;
        private SummerRegionsListAdapter adapterDistance;
        private SummerRegionsListAdapter adapterFavoritesDistance;
        private SummerRegionsListAdapter adapterAz;
        private SummerRegionsListAdapter adapterFavoritesAz;
        private FilterListAdapter adapterFilter;
        private int activeButton = 1;
        private boolean currentFavorites = false;
        private boolean previousFavorites = false;
        private String currentFilterText = "";
        private String previousFilterText = "";
        private DrawPinsTask drawPinsTask;
        private boolean cancelDrawPinsTask = false;
        private boolean drawPinsTaskIsRunning = false;
        private boolean mapClickedForFirstTime = true;
        private String regionId;
        private String currentCategoryText = "";
        private String previousCategoryText = "";
        private CameraPosition cameraPosition = null;
        private int activeMarker = -1;
        private boolean keyboardVisible = false;
        protected String lastSearch = "";
        private boolean activeElementVisible = false;
        private TextView textViewFavorites;
        private boolean zoomInActive;
        private boolean zoomOutActive;
        private boolean locked = true;
        private List<FilterListItem> listFilterItems = new ArrayList<FilterListItem>();
        private FilterListItem filterListItemFilterFavoritesActive;
        private FilterListItem filterListItemListMapActive;
        private List<MarkerOptions> listMarkerOptions;
        private DialogCustom dialogCustom;
        private DecimalFormat decimalFormat = new DecimalFormat("0.0");
        private HashMap<String, SummerRegionsListItem> hashMapResorts =
                new HashMap<String, SummerRegionsListItem>();
        private List<SummerRegionsListItem> listRegionsAz = new ArrayList<SummerRegionsListItem>();
        private List<SummerRegionsListItem> listRegionsDistance =
                new ArrayList<SummerRegionsListItem>();
        private List<SummerRegionsListItem> listFavoritesAz = new ArrayList<SummerRegionsListItem>();
        private List<SummerRegionsListItem> listFavoritesDistance =
                new ArrayList<SummerRegionsListItem>();
        private SharedPreferences sharedPreferences;
        private SharedPreferences.Editor editor;
        private Intent broadcastIntent;
        private LinearLayout linearLayoutButtons1;
        private LinearLayout linearLayoutButtons2;
        private LinearLayout.LayoutParams layoutParamsButton;
        private Resources resources;
        private LinearLayout linearLayoutList;
        private LinearLayout linearLayoutFilter;
        private Animation filterAlphaIn;
        private Animation filterAlphaOut;
        private Animation filterTranslateIn;
        private Animation filterTranslateOut;
        private boolean filterIn = false;
        private TextWatcher textWatcher;
        private MarkerOptions markerOptionsUserLocation;

        /**
         * Created on the thread that constructs the fragment, so posted runnables run on the main
         * thread.
         */
        private Handler handler = new Handler();
        private Runnable setAdapter = new Runnable() {
            public void run() {
                // activeButton 1 selects the distance-sorted favourites, any other value the A–Z
                // list.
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
            // A null static context means the fragment was recreated without the adapter setting
            // it up, so the fragment removes itself instead of loading data.
            if (context == null) {
                ((CoverPicture) getActivity()).removeFragment(getTag());
            } else {
                resources = getResources();
                LoadJsonTask loadJsonTask = new LoadJsonTask();
                loadJsonTask.execute();
            }
        }

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                                 Bundle savedInstanceState) {
            // Returning null here matches onCreate removing the fragment when the context is
            // missing.
            if (context == null) {
                return null;
            } else {
                regionsView = LayoutInflater.from(context)
                        .inflate(R.layout.regions_list, null);
                // If loading already finished before the view was created, the view is built now;
                // otherwise the load task builds it when it completes.
                if (loadXmlTaskFinished) {
                    createView();
                }

                return regionsView;
            }

        }

    }
}
