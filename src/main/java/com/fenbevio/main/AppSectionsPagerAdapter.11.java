package com.fenbevio.main;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenbevio.R;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.regions.WinterRegionsListAdapter;
import com.fenbevio.regions.WinterRegionsListComparatorAz;
import com.fenbevio.regions.WinterRegionsListComparatorDistance;
import com.fenbevio.regions.WinterRegionsListComparatorLifts;
import com.fenbevio.regions.WinterRegionsListComparatorNewSnow;
import com.fenbevio.regions.WinterRegionsListComparatorSnow;
import com.fenbevio.regions.WinterRegionsListComparatorSnowForecast;
import com.fenbevio.regions.WinterRegionsListComparatorWeather;
import com.fenbevio.regions.WinterRegionsListItem;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AppSectionsPagerAdapter extends FragmentPagerAdapter {

    private static Context context;
    private static ViewPagerCustom viewPager;
    private static String winterRegionsListUrl;

    public static class FragmentWinterRegionsView extends Fragment implements FragmentInterface, DialogResult {

        private String regionId;

        private boolean xmlLoadedSuccessful;
        private String data;
        private Intent broadcastIntent;
        private SharedPreferences sharedPreferences;
        private SharedPreferences.Editor editor;
        /**
         * Every loaded resort keyed by id, used to look up the item to add when a region becomes a
         * favorite.
         */
        private HashMap<String, WinterRegionsListItem> hashMapResorts = new HashMap<String, WinterRegionsListItem>();
        private List<WinterRegionsListItem> listFavoritesAz = new ArrayList<WinterRegionsListItem>();
        private List<WinterRegionsListItem> listFavoritesDistance = new ArrayList<WinterRegionsListItem>();
        private List<WinterRegionsListItem> listFavoritesLifts = new ArrayList<WinterRegionsListItem>();
        private List<WinterRegionsListItem> listFavoritesSnow = new ArrayList<WinterRegionsListItem>();
        private List<WinterRegionsListItem> listFavoritesNewSnow = new ArrayList<WinterRegionsListItem>();
        private List<WinterRegionsListItem> listFavoritesSnowForecast = new ArrayList<WinterRegionsListItem>();
        private List<WinterRegionsListItem> listFavoritesWeather = new ArrayList<WinterRegionsListItem>();
        private WinterRegionsListAdapter adapterDistance;
        private WinterRegionsListAdapter adapterFavoritesAz;
        private WinterRegionsListAdapter adapterFavoritesDistance;
        private WinterRegionsListAdapter adapterFavoritesLifts;
        private WinterRegionsListAdapter adapterFavoritesSnow;
        private WinterRegionsListAdapter adapterFavoritesNewSnow;
        private WinterRegionsListAdapter adapterFavoritesSnowForecast;
        private WinterRegionsListAdapter adapterFavoritesWeather;
        private boolean currentFavorites = false;
        private String currentFilterText = "";
        private SupportMapFragmentCustom supportMapFragmentCustom;
        private GoogleMap googleMap;
        private DrawPinsTask drawPinsTask;
        private MarkerOptions markerOptionsUserLocation;
        private LatLngBounds latLngBounds;
        private Resources resources;
        private boolean cancelDrawPinsTask = false;
        private boolean drawPinsTaskIsRunning = false;
        private List<MarkerOptions> listMarkerOptions;
        private double maxLat;
        private double minLat;
        private double maxLon;
        private double minLon;
        private boolean maxMinLatitudeSet = false;
        private boolean maxMinLongitudeSet = false;
        private HashMap<String, Integer> hashMapMarkerMapping;
        private TextView textViewFavorites;
        private boolean loadXmlTaskFinished = false;
        private LinearLayout linearLayoutList;
        private FrameLayout frameLayoutLoadingMap;
        private CameraPosition cameraPosition = null;
        private Handler handler = new Handler();
        /**
         * Index into listMarkerOptions of the pin whose info window is open, or -1 for none.
         */
        private int activeMarker = -1;
        /**
         * While true, showMap leaves the pager's swipe state unchanged.
         */
        private boolean locked = true;

        @Override
        public void dialogResult(final int request, final int result) {
            // Request 2000 adds regionId to the winter favorites, 2001 removes it; in both, result
            // 0 confirms the action and any other result leaves everything unchanged.
            if (request == 2000) {
                if(result == 0) {
                    String favorites = sharedPreferences.getString("favoritesWinter", "");
                    // The membership test is a plain substring check on the ";"-joined string, so
                    // an id contained inside a longer stored id counts as already present and is
                    // not added again.
                    if(!favorites.contains(regionId)) {
                        // Favorites are kept as one string where each id is preceded by ";", e.g.
                        // "" then ";12" then ";12;40"; removal below relies on that leading
                        // separator.
                        editor.putString("favoritesWinter", favorites + ";" + regionId);
                        editor.commit();
                        // add to lists
                        if(hashMapResorts.containsKey(regionId)) {
                            // Each sort order has its own list and adapter; all seven must receive
                            // the same item and be refiltered with the current filter text so
                            // switching sort keeps the same favorites.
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
                            // Notifies other components that the favorites changed, sent only
                            // after preferences and lists agree.
                            context.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if(request == 2001) {
                if(result == 0) {
                    String favorites = sharedPreferences.getString("favoritesWinter", "");
                    // Removes every ";"+regionId occurrence. replaceAll treats the pattern as a
                    // regular expression, so an id holding regex metacharacters would match
                    // differently from the literal text.
                    favorites = favorites.replaceAll(";" + regionId, "");
                    editor.putString("favoritesWinter", favorites);
                    editor.commit();
                    // remove from lists
                    int i, size;
                    size = listFavoritesDistance.size();
                    for(i = 0; i < size; i++) {
                        if(listFavoritesDistance.get(i).getId().compareToIgnoreCase(regionId) == 0) {
                            listFavoritesDistance.remove(i);
                            adapterFavoritesDistance = new WinterRegionsListAdapter(context, listFavoritesDistance);
                            adapterFavoritesDistance.getFilter().filter(currentFilterText);
                            // Setting i to the new size ends the loop after the first match, so at
                            // most one entry per list is removed and the shifted indices after
                            // remove are never read.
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
                    // The distance list stands for all favorite lists, which are kept with the
                    // same members, so an empty one shows the empty-favorites hint.
                    if(listFavoritesDistance.size() == 0) {
                        textViewFavorites.setVisibility(View.VISIBLE);
                    }

                    // wait until the last adapter has finished filtering, then apply the adapter on the UI thread
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            while(true) {
                                // Spins without sleeping until the weather adapter, the last one
                                // refiltered above, reports its filter done, then hands setAdapter
                                // to the main thread through the handler, since views can only be
                                // touched there.
                                if(adapterFavoritesWeather.isFinished()) {
                                    handler.post(setAdapter);
                                    return;
                                }
                            }
                        }
                    };
                    thread.start();

                    context.sendBroadcast(broadcastIntent);
                }
            }
        }

        @Override
        public void mapIsVisible() {
            setUpMap();
            checkIfDataChanged();
            if(!drawPinsTaskIsRunning) {
                drawPinsTask = new DrawPinsTask();
                drawPinsTask.execute();
            }
            else {
                cancelDrawPinsTask = true;
                // Busy-waits on the calling thread until the running DrawPinsTask reaches its next
                // loop check, sees the flag and resets it to false; only then is a fresh task
                // started. If the running task has already left its loop, nothing clears the flag
                // and this loop never ends.
                while(cancelDrawPinsTask) {}
                drawPinsTask = new DrawPinsTask();
                drawPinsTask.execute();
            }
        }

        @Override
        public void showMap() {
            // While locked, the pager keeps its swipe state; otherwise swiping is turned off when
            // the map is shown with the list hidden, so horizontal map gestures do not change
            // pages.
            if(!locked) {
                if(viewPager.isSwipeable() && linearLayoutList.getVisibility() == View.GONE) {
                    viewPager.setSwipeable(false);
                }
            }
            supportMapFragmentCustom = (SupportMapFragmentCustom) this.getChildFragmentManager().findFragmentByTag("mapFragmentTag");
            // The map fragment is found by tag first, so it is added only once even if showMap is
            // called repeatedly.
            if (supportMapFragmentCustom == null) {
                supportMapFragmentCustom = SupportMapFragmentCustom.newInstance();
                supportMapFragmentCustom.setFragmentInterface(this);
                FragmentTransaction fragmentTransaction = this.getChildFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.frameLayoutMap, supportMapFragmentCustom, "mapFragmentTag");
                fragmentTransaction.commit();
            }
        }

        @Override
        public void hideMap() {
            if(!viewPager.isSwipeable()) {
                viewPager.setSwipeable(true);
            }
            supportMapFragmentCustom = (SupportMapFragmentCustom) this.getChildFragmentManager().findFragmentByTag("mapFragmentTag");
            if (supportMapFragmentCustom != null) {
                // The camera position is saved before removal so the next pin drawing restores
                // this view instead of fitting all pins.
                cameraPosition = googleMap.getCameraPosition();
                FragmentTransaction fragmentTransaction = this.getChildFragmentManager().beginTransaction();
                fragmentTransaction.remove(supportMapFragmentCustom);
                fragmentTransaction.commit();
            }
        }

        private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {

            @Override
            protected Integer doInBackground(Void... params) {
                // Fresh network data is cached for offline use; on a failed request the cached
                // copy is used, and only when both are missing, or generateList fails, is 1
                // returned.
                data = HttpManager.getInstance(context).httpGet(winterRegionsListUrl);
                if(data != null) {
                    CacheManager.getInstance(context).save(winterRegionsListUrl, data);
                    if(!generateList()) {
                        return 1;
                    }
                }
                else {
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

                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if(result == 0) {
                    xmlLoadedSuccessful = true;
                }
                else if(result == 1) {
                    xmlLoadedSuccessful = false;
                }
                // createView runs for both outcomes, so the view must handle xmlLoadedSuccessful
                // being false.
                createView();
                loadXmlTaskFinished = true;
            }
        }

        private class DrawPinsTask extends AsyncTask<Void, Void, Integer> {

            @Override
            protected void onPreExecute() {
                drawPinsTaskIsRunning = true;
                frameLayoutLoadingMap.setVisibility(View.VISIBLE);
                googleMap.clear();
                // The user location marker is added only once a position has been set, and is
                // added again after each clear.
                if(markerOptionsUserLocation.getPosition() != null) {
                    googleMap.addMarker(markerOptionsUserLocation);
                }
            }

            @Override
            protected Integer doInBackground(Void... params) {
                listMarkerOptions = new ArrayList<MarkerOptions>();
                hashMapMarkerMapping = new HashMap<String, Integer>();
                maxMinLatitudeSet = false;
                maxMinLongitudeSet = false;
                WinterRegionsListAdapter adapter;
                if(currentFavorites) {
                    adapter = adapterFavoritesDistance;
                }
                else {
                    adapter = adapterDistance;
                }
                // Waits for the adapter's pending filter so getCount and getItem below see the
                // filtered result.
                while(true) {
                    if(adapter.isFinished()) {
                        break;
                    }
                }
                for(int i = 0; i < adapter.getCount(); i++) {
                    // Cancellation is checked per item; the flag is reset here, which is what
                    // releases the busy-wait in mapIsVisible.
                    if(cancelDrawPinsTask) {
                        cancelDrawPinsTask = false;
                        return -1;
                    }
                    WinterRegionsListItem item = adapter.getItem(i);
                    // A coordinate of -1 marks an item without a location; such items get no pin
                    // and do not affect the bounds.
                    if(item.getLatitude() != -1 && item.getLongitude() != -1) {
                        double lat = item.getLatitude();
                        double lon = item.getLongitude();
                        listMarkerOptions.add(new MarkerOptions().position(new LatLng(item.getLatitude(), item.getLongitude())).title(item.getName()).snippet("").icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue_small)));
                        // The first located item seeds min and max; later items only widen them.
                        // Because of the else-if, an item raising the max is not checked against
                        // the min, which is sound only since every earlier value already lies
                        // between the two.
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
                // With no located items the bounds are built from stale or zero min and max
                // values; onPostExecute then skips the camera move because the marker list is
                // empty.
                latLngBounds = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if(cameraPosition == null) {
                    Marker marker;
                    for(int i = 0; i < listMarkerOptions.size(); i++) {
                        marker = googleMap.addMarker(listMarkerOptions.get(i));
                        // Maps each marker id to its index in listMarkerOptions, which matches the
                        // position in the filtered adapter.
                        hashMapMarkerMapping.put(marker.getId(), i);
                    }

                    if(listMarkerOptions.size() > 0) {
                        // A bounds fit needs two or more points; a single pin instead centers on
                        // it at the default zoom with no bearing or tilt.
                        if(listMarkerOptions.size() > 1) {
                            // Padding of 24 dp converted to pixels and rounded, e.g. density 2.0
                            // gives 24*2+0.5 = 48.5, cast to 48.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int)(24 * resources.getDisplayMetrics().density + 0.5f)));
                        }
                        else {
                            CameraPosition cameraPosition = new CameraPosition.Builder().target(listMarkerOptions.get(0).getPosition()).zoom(resources.getInteger(R.integer.default_zoom)).bearing(0).tilt(0).build();
                            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        }
                    }

                    if(activeMarker != -1) {
                        activeMarker = -1;
                    }
                }
                else {
                    Marker marker;
                    for(int i = 0; i < listMarkerOptions.size(); i++) {
                        marker = googleMap.addMarker(listMarkerOptions.get(i));
                        hashMapMarkerMapping.put(marker.getId(), i);
                        // Reopens the info window of the pin that was active before the map was
                        // hidden.
                        if(i == activeMarker) {
                            marker.showInfoWindow();
                        }
                    }

                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    // Cleared so the restored view is used once; the next drawing fits the pins
                    // again.
                    cameraPosition = null;
                }

                frameLayoutLoadingMap.setVisibility(View.GONE);
                // Reset last, after the loading overlay is hidden, so mapIsVisible only treats the
                // task as finished once all markers are on the map.
                drawPinsTaskIsRunning = false;
            }
        }

    }
}
