package com.fenbevio.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenbevio.R;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.infowindow.InfoWindowAdapterCustom;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.regions.WinterRegionsListAdapter;
import com.fenbevio.regions.WinterRegionsListItem;
import java.util.HashMap;

public class AppSectionsPagerAdapter extends FragmentPagerAdapter {
    /**
     * This context is cast to CoverPicture throughout, so it must be that activity.
     */
    private static Context context;

    /**
     * Fragment for winter regions that shows them as a filterable list or as map pins, with
     * favorites and category filters. The same search text is applied to every sort order's
     * adapter, so switching sort order keeps the filter.
     */
    public static class FragmentWinterRegionsView extends Fragment implements FragmentInterface, DialogResult {
        private ListView listView;
        private LinearLayout linearLayoutList;
        private View regionsView;
        private GoogleMap googleMap;
        private SupportMapFragmentCustom supportMapFragmentCustom;
        private Resources resources;
        private FrameLayout frameLayoutZoomIn, frameLayoutZoomOut, frameLayoutUserLocation, frameLayoutBorderLeft, frameLayoutBorderBottom, frameLayoutBorderRight;
        private ImageView imageViewZoomIn, imageViewZoomOut;
        private boolean zoomInActive, zoomOutActive;
        private MarkerOptions markerOptionsUserLocation;
        private boolean currentFavorites = false;
        private boolean previousFavorites = false;
        private String currentFilterText = "";
        private String previousFilterText = "";
        private DrawPinsTask drawPinsTask;
        // maps a marker id to the position of its item in the adapter used for the creation of the marker
        private HashMap<String, Integer> hashMapMarkerMapping;
        private boolean cancelDrawPinsTask = false;
        private boolean drawPinsTaskIsRunning = false;
        private boolean mapClickedForFirstTime = true;
        private WinterRegionsListAdapter adapterAz, adapterDistance, adapterLifts, adapterSnow, adapterNewSnow,
                adapterSnowForecast, adapterWeather, adapterFavoritesDistance, adapterFavoritesAz, adapterFavoritesLifts,
                adapterFavoritesSnow, adapterFavoritesNewSnow, adapterFavoritesSnowForecast, adapterFavoritesWeather;
        private String currentCategoryText = "";
        private String previousCategoryText = "";
        private int activeMarker = -1;
        private boolean keyboardVisible = false;
        private EditText editTextSearch;
        private InputMethodManager inputMethodManager;
        protected String lastSearch = "";
        private FrameLayout frameLayoutFilterContainer, frameLayoutFilterBackground;
        private Animation filterTranslateOut, filterAlphaOut;
        private boolean activeElementVisible = false;
        private boolean filterIn = false;

        /**
         * Colours the left, bottom and right borders of the search field. clearFocus uses this to
         * restore the unfocused grey.
         */
        private void setColor(int color) {
            frameLayoutBorderLeft.setBackgroundColor(color);
            frameLayoutBorderBottom.setBackgroundColor(color);
            frameLayoutBorderRight.setBackgroundColor(color);
        }

        @Override
        public void clearFocus() {
            editTextSearch.clearFocus();
            setColor(Color.parseColor("#505050"));
            // The keyboard is hidden, and the activity is told, only if this fragment recorded it
            // as visible.
            if (keyboardVisible) {
                inputMethodManager.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
                keyboardVisible = false;
                ((CoverPicture) context).removeKeyboard();
            }
            // If the field was emptied while editing, the last submitted search is written back,
            // so the field matches the filter that is actually applied.
            if (lastSearch.length() > 0) {
                if (editTextSearch.getText().length() == 0) {
                    editTextSearch.setText(lastSearch);
                }
            }
        }

        private void performSearch() {
            currentFilterText = lastSearch;
            // Non-favorite adapters filter on the category text with the search text appended. For
            // example, category "A" and search "x" filter on "Ax". Favorites adapters get only the
            // search text, so the category has no effect on them.
            adapterAz.getFilter().filter(currentCategoryText + currentFilterText);
            adapterDistance.getFilter().filter(currentCategoryText + currentFilterText);
            adapterLifts.getFilter().filter(currentCategoryText + currentFilterText);
            adapterSnow.getFilter().filter(currentCategoryText + currentFilterText);
            adapterNewSnow.getFilter().filter(currentCategoryText + currentFilterText);
            adapterSnowForecast.getFilter().filter(currentCategoryText + currentFilterText);
            adapterWeather.getFilter().filter(currentCategoryText + currentFilterText);
            adapterFavoritesDistance.getFilter().filter(currentFilterText);
            adapterFavoritesAz.getFilter().filter(currentFilterText);
            adapterFavoritesLifts.getFilter().filter(currentFilterText);
            adapterFavoritesSnow.getFilter().filter(currentFilterText);
            adapterFavoritesNewSnow.getFilter().filter(currentFilterText);
            adapterFavoritesSnowForecast.getFilter().filter(currentFilterText);
            adapterFavoritesWeather.getFilter().filter(currentFilterText);
            // Setting the current adapter again makes the list redraw with the newly filtered
            // contents.
            listView.setAdapter(listView.getAdapter());
            // if the map is active refresh the pins
            if (linearLayoutList.getVisibility() == View.GONE) {
                // Pins are rebuilt only while the map is showing (the list is GONE) and only if
                // the filter, category or favorites state differs from the last draw. If the list
                // is showing, nothing is drawn here. The first map display after that still sees
                // the change, because the previous values were not updated.
                if (checkIfDataChanged()) {
                    if (!drawPinsTaskIsRunning) {
                        drawPinsTask = new DrawPinsTask();
                        drawPinsTask.execute();
                    }
                    else {
                        cancelDrawPinsTask = true;
                        // wait until the drawPinsTask is finished to launch again
                        while (cancelDrawPinsTask);
                        drawPinsTask = new DrawPinsTask();
                        drawPinsTask.execute();
                    }
                }
            }
        }

        private void hideActiveElement() {
            // The out-animations hide the filter panel and its background together, and filterIn
            // records that the panel is closed.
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
            // Case-insensitive comparison, so changing only the letter case of the search or
            // category text does not count as a change. The first time the map is shown, the
            // result is always true, so the pins are drawn once even if no filter was touched.
            if (currentFilterText.compareToIgnoreCase(previousFilterText) != 0 || mapClickedForFirstTime ||
                    currentCategoryText.compareToIgnoreCase(previousCategoryText) != 0 || currentFavorites != previousFavorites)
                returnValue = true;
            else
                returnValue = false;

            // set the mapClickForFirstTime to false to prevent it from triggering true
            if (mapClickedForFirstTime) {
                mapClickedForFirstTime = false;
            }

            // The previous values are saved only when something changed. The next call then
            // compares against the state the pins were last drawn for.
            if (returnValue) {
                previousFilterText = currentFilterText;
                previousCategoryText = currentCategoryText;
                previousFavorites = currentFavorites;
            }

            return returnValue;
        }

        private void setUpMap() {
            // googleMap keeps its earlier value if there is no map fragment. All listeners below
            // are attached only when a map is available.
            if (supportMapFragmentCustom != null)
                googleMap = supportMapFragmentCustom.getMap();

            // markerOptionsUserLocation must already be created before setUpMap runs.
            markerOptionsUserLocation.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location));

            frameLayoutZoomIn = (FrameLayout) regionsView.findViewById(R.id.frameLayoutZoomIn);
            imageViewZoomIn = (ImageView) regionsView.findViewById(R.id.ImageViewZoomIn);
            frameLayoutZoomOut = (FrameLayout) regionsView.findViewById(R.id.frameLayoutZoomOut);
            imageViewZoomOut = (ImageView) regionsView.findViewById(R.id.imageViewZoomOut);
            frameLayoutUserLocation = (FrameLayout) regionsView.findViewById(R.id.frameLayoutUserLocation);

            if (googleMap != null) {
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                // set MAP_TYPE_HYBRID
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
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
                        // The position stays null until a user location has been set, and tapping
                        // the button does nothing before then.
                        if (markerOptionsUserLocation.getPosition() != null)
                            googleMap.animateCamera(CameraUpdateFactory.newLatLng(markerOptionsUserLocation.getPosition()));
                    }
                });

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

                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // adapterItem contains all the necessary information
                        WinterRegionsListAdapter adapter;
                        if (currentFavorites)
                            adapter = adapterFavoritesDistance;
                        else
                            adapter = adapterDistance;
                        // The marker id must be in hashMapMarkerMapping, and its position must
                        // refer to the adapter the pins were built from. This is the favorites
                        // distance adapter when favorites are active, otherwise the distance
                        // adapter. A marker without a mapping makes get() return null, and
                        // unboxing it throws.
                        WinterRegionsListItem adapterItem = adapter.getItem(hashMapMarkerMapping.get(marker.getId()));
                        Intent intent = TypeManager.getInstance(context).getIntent(adapterItem.getType(),
                                adapterItem.getUrl(), "", -1, -1, null);
                        if (intent != null) {
                            // Only intents with the "ignoreOnRestartForCount" extra set to true
                            // notify the activity before starting. Both branches start the intent.
                            if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
                                ((CoverPicture) context).setIgnoreOnRestartForCount();
                                startActivity(intent);
                            }
                            else
                                startActivity(intent);
                        }
                    }
                });

                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Only markers created from adapter items update activeMarker. The
                        // user-location marker, for example, leaves it unchanged. Returning false
                        // keeps the map's default marker behaviour, which shows the info window
                        // and centres the camera.
                        if (hashMapMarkerMapping.containsKey(marker.getId()))
                            activeMarker = hashMapMarkerMapping.get(marker.getId());
                        return false;
                    }
                });

                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        // -1 means no marker is selected. Tapping empty map clears the selection.
                        activeMarker = -1;
                    }
                });
            }
        }

        @Override
        public void onBackPressed() {
            // The first back press only closes the filter panel. The activity's active element is
            // removed only if no search is applied. When the panel is already closed, back clears
            // the search instead.
            if (activeElementVisible) {
                hideActiveElement();
                activeElementVisible = false;

                if (lastSearch.length() == 0)
                    ((CoverPicture) context).removeActiveElement();
            }
            else {
                editTextSearch.setText("");
                // lastSearch is read back from the cleared field, so it is "" and performSearch
                // removes the text filter.
                lastSearch = editTextSearch.getText().toString();
                performSearch();

                ((CoverPicture) context).removeActiveElement();
            }
        }
    }
}
