/*
 * Loads a KML document from the URL given in the launching intent, draws its route as a polyline
 * and its named points as markers on a Google map, and tracks the user's position for a directions
 * button. onCreate starts LoadXmlTask, which fetches the stream in the background (network first,
 * then cache) and parses it with generateContent. On success, onPostExecute binds views and starts
 * LoadIntentTask, which builds the overlay options off the UI thread in generateOverlays.
 * createView then applies them to the map on the UI thread and fits the camera to the route. The
 * stages share state only through fields, so they must run in this order. Location updates are
 * registered in onResume, removed in onPause, and move the user marker through locationListener.
 */
package com.fenbevio.map;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.fenbevio.R;
import com.fenbevio.dialog.DialogCustom;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.infowindow.InfoWindowAdapterCustom;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.statistics.ActivityStatistics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MapKml extends ActivityStatistics implements DialogResult {

    /**
     * Stream the parser reads. When the cache stores the download, this is replaced by the cached
     * copy, so parsing reads the cache rather than the network stream.
     */
    private InputStream data;

    private Context context;

    // Views
    private FrameLayout frameLayoutDirections;
    private FrameLayout frameLayoutLayers;

    private ImageView imageViewDirections;
    private ImageView imageViewLayers;

    private GoogleMap googleMap;

    // Objects
    private LatLngBounds latLngBounds;

    /**
     * Route points as whitespace-separated KML tuples "lon,lat[,alt]". Stays null until a
     * LineString is parsed. Index 0 also becomes the directions destination.
     */
    private String[] coordinates;
    private List<String> listNames, listCoordinates;

    private PolylineOptions polylineOptions;
    private List<MarkerOptions> listMarkerOptions;

    /**
     * Set once back is pressed. Each task checks it at the end of its background work and returns
     * -1, so later stages and view setup are skipped.
     */
    private boolean backPressed = false;

    private DialogCustom dialogCustom;

    private FrameLayout frameLayoutZoomIn;
    private ImageView imageViewZoomIn;
    private FrameLayout frameLayoutZoomOut;
    private ImageView imageViewZoomOut;
    private FrameLayout frameLayoutUserLocation;
    private FrameLayout frameLayoutLoading;

    /**
     * These track whether each zoom button is currently styled as enabled, so the camera listener
     * only swaps drawables when that state changes. Both start false, so the first camera change
     * enables every button that is not at its limit.
     */
    private boolean zoomInActive;
    private boolean zoomOutActive;

    private LocationManager locationManager;
    private Marker markerUserLocation = null;
    private MarkerOptions markerOptionsUserLocation;
    /**
     * -1 marks "no fix yet". The directions button tests longitudeUser against it before
     * launching.
     */
    private double latitudeUser = -1;
    private double longitudeUser = -1;

    /**
     * First route point, filled by generateOverlays and used as the directions destination.
     */
    private double latitude, longitude;

    private LoadXmlTask loadXmlTask;
    private LoadIntentTask loadIntentTask;

    private String url;

    private LinearLayout.LayoutParams layoutParamsButton;

    private LinearLayout linearLayoutButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map);
        initializeActionBar(true, false);

        context = this;

        // Download and parsing run off the UI thread. Views are only touched from onPostExecute.
        loadXmlTask = new LoadXmlTask();
        loadXmlTask.execute();
    }

    /**
     * Parses the KML in data into the route (coordinates) and the named points (listNames and
     * listCoordinates, kept index-aligned). Returns false on a parse or read error, or when no
     * LineString route was found; the fields may then be half filled.
     */
    private boolean generateContent() {

        boolean flag = true;

        try {

            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParserFactory.setNamespaceAware(true);

            XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
            xmlPullParser.setInput(data, null);

            boolean lineString = false;
            // Holds the text of the most recent name element. Each point's coordinates are paired
            // with whatever name came before them, which may be the document's or an earlier
            // placemark's name. It starts empty.
            String name = "";

            listNames = new ArrayList<>();
            listCoordinates = new ArrayList<>();

            int eventType = xmlPullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG) {
                    // nextText moves the parser to the matching END_TAG, and next() below then
                    // steps past it.
                    if (xmlPullParser.getName().compareToIgnoreCase("name") == 0) {
                        name = xmlPullParser.nextText();
                    } else if (xmlPullParser.getName().compareToIgnoreCase("LineString") == 0) {
                        lineString = true;
                    } else if (xmlPullParser.getName().compareToIgnoreCase("coordinates") == 0) {
                        // Only coordinates that follow a LineString start tag become the route. A
                        // later LineString overwrites coordinates, so the last one wins. For
                        // example, " 10,20,0 11,21,0 " is trimmed and split into ["10,20,0",
                        // "11,21,0"]. Any other coordinates element is stored as a named point.
                        if (lineString) {
                            coordinates = xmlPullParser.nextText().trim().split("\\s+");
                            lineString = false;
                        } else {
                            listNames.add(name);
                            listCoordinates.add(xmlPullParser.nextText());
                        }
                    }
                }
                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            flag = false;
        } catch (IOException e) {
            e.printStackTrace();
            flag = false;
        }

        // True only when no exception occurred and a route was found. Named points alone are not
        // enough.
        return flag && coordinates != null;

    }

    private class LoadXmlTask extends AsyncTask<Void, Void, Integer> {

        protected Integer doInBackground(Void... voids) {

            // The launching intent must carry the "url" extra.
            url = getIntent().getExtras().getString("url");

            data = HttpManager.getInstance(context).httpGetInputStream(url);

            if (data != null) {

                // After a successful save, the stream is reopened from the cache before parsing.
                if (CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data)) {
                    data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
                }

                if (!generateContent()) {
                    // Result codes: 0 continues setup, 1 shows the error message, and -1 (back
                    // pressed) does nothing in onPostExecute.
                    return 1;
                }
            } else {

                // Network fetch returned nothing, so a previously cached copy is used if present.
                // Without one, the failure message is shown.
                data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);

                if (data != null) {
                    if (!generateContent()) {
                        return 1;
                    }
                } else {
                    return 1;
                }

            }
            if (backPressed) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer value) {

            if (value == 0) {
                // Views and locationManager must be bound here, before LoadIntentTask runs,
                // because generateOverlays reads locationManager.
                findViewsByID();
                loadIntentTask = new LoadIntentTask();
                loadIntentTask.execute();
            } else if (value == 1) {
                LinearLayout linearLayoutLoading = findViewById(R.id.linearLayoutLoading);
                LinearLayout linearLayoutMessage = findViewById(R.id.linearLayoutMessage);

                linearLayoutLoading.setVisibility(View.GONE);
                linearLayoutMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    private class LoadIntentTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {

            // generateOverlays only builds option objects and makes no map calls. Adding them to
            // the map happens in createView on the UI thread.
            generateOverlays();

            if (backPressed) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer value) {

            if (value == 0) {
                createView();
            }

        }
    }

    private void findViewsByID() {

        LayoutInflater layoutInflater = getLayoutInflater();

        // Each bottom-bar button gets a fixed width from a dimension resource and fills the bar's
        // height.
        layoutParamsButton = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.bottom_bar_button_width_icon), LinearLayout.LayoutParams.MATCH_PARENT);

        linearLayoutButtons = findViewById(R.id.linearLayoutButtons);

        // Inflated without a parent. createView attaches them to linearLayoutButtons with
        // layoutParamsButton.
        frameLayoutDirections = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
        frameLayoutLayers = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);

        imageViewDirections = frameLayoutDirections.findViewById(R.id.imageViewIcon);
        imageViewLayers = frameLayoutLayers.findViewById(R.id.imageViewIcon);

        // googleMap stays null when the map fragment is absent, and createView then skips all map
        // setup.
        if (getSupportFragmentManager().findFragmentById(R.id.map) != null) {
            googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        }

        frameLayoutZoomIn = findViewById(R.id.frameLayoutZoomIn);
        imageViewZoomIn = findViewById(R.id.ImageViewZoomIn);

        frameLayoutZoomOut = findViewById(R.id.frameLayoutZoomOut);
        imageViewZoomOut = findViewById(R.id.imageViewZoomOut);

        frameLayoutUserLocation = findViewById(R.id.frameLayoutUserLocation);

        frameLayoutLoading = findViewById(R.id.frameLayoutLoading);

        // onResume has normally created it already.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private void generateOverlays() {

        markerOptionsUserLocation = new MarkerOptions();
        markerOptionsUserLocation.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location));
        markerOptionsUserLocation.anchor(.5f, .5f);

        // Chooses the newer of the last GPS and network fixes by getTime. For example, GPS time
        // 1000 and network time 2000 selects network. If only one exists it is used. If neither
        // exists, the marker has no position and latitudeUser/longitudeUser stay -1.
        Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (locationGPS != null) {
            if (locationNetwork != null) {
                if (locationGPS.getTime() > locationNetwork.getTime()) {
                    markerOptionsUserLocation.position(new LatLng(locationGPS.getLatitude(), locationGPS.getLongitude()));
                    latitudeUser = locationGPS.getLatitude();
                    longitudeUser = locationGPS.getLongitude();
                } else {
                    markerOptionsUserLocation.position(new LatLng(locationNetwork.getLatitude(), locationNetwork.getLongitude()));
                    latitudeUser = locationNetwork.getLatitude();
                    longitudeUser = locationNetwork.getLongitude();
                }
            } else {
                markerOptionsUserLocation.position(new LatLng(locationGPS.getLatitude(), locationGPS.getLongitude()));
                latitudeUser = locationGPS.getLatitude();
                longitudeUser = locationGPS.getLongitude();
            }
        } else if (locationNetwork != null) {
            markerOptionsUserLocation.position(new LatLng(locationNetwork.getLatitude(), locationNetwork.getLongitude()));
            latitudeUser = locationNetwork.getLatitude();
            longitudeUser = locationNetwork.getLongitude();
        }

        polylineOptions = new PolylineOptions();
        // 3 dp converted to pixels. At density 2.0 the width is 6.5 px.
        polylineOptions.width(3 * context.getResources().getDisplayMetrics().density + 0.5f);
        polylineOptions.color(getResources().getColor(R.color.kml_overlay));
        polylineOptions.geodesic(true);

        String[] temp;

        // KML lists longitude first, so temp[1] is latitude and temp[0] longitude. For example,
        // "10,20,0" gives lat 20, lon 10.
        temp = coordinates[0].split(",");
        double latitudeMin, latitudeMax, longitudeMin, longitudeMax, latitude, longitude;

        latitudeMin = latitudeMax = Double.parseDouble(temp[1]);
        longitudeMin = longitudeMax = Double.parseDouble(temp[0]);

        // The route's first point is kept as the destination for the directions button.
        this.latitude = latitudeMax;
        this.longitude = longitudeMax;

        polylineOptions.add(new LatLng(latitudeMax, longitudeMax));

        for (int i = 1; i < coordinates.length; i++) {

            temp = coordinates[i].split(",");
            latitude = Double.parseDouble(temp[1]);
            longitude = Double.parseDouble(temp[0]);

            polylineOptions.add(new LatLng(latitude, longitude));

            // An else-if is enough because min and max both start at the first point, so no value
            // can be above max and below min at once. For example, with first lat 20, lat 25
            // raises max to 25 and lat 18 lowers min to 18.
            if (latitude > latitudeMax) {
                latitudeMax = latitude;
            } else if (latitude < latitudeMin) {
                latitudeMin = latitude;
            }

            if (longitude > longitudeMax) {
                longitudeMax = longitude;
            } else if (longitude < longitudeMin) {
                longitudeMin = longitude;
            }

        }

        // Southwest and northeast corners enclosing every route point, used to fit the camera.
        latLngBounds = new LatLngBounds(new LatLng(latitudeMin, longitudeMin), new LatLng(latitudeMax, longitudeMax));

        // listMarkerOptions stays null when there are no named points, and createView checks for
        // that.
        if (listNames.size() != 0) {

            listMarkerOptions = new ArrayList<>();
            for (int i = 0; i < listNames.size(); i++) {

                // Same lon,lat order as the route. The empty snippet is passed to the custom info
                // window adapter.
                listMarkerOptions.add(new MarkerOptions()
                        .position(new LatLng(Double.parseDouble(listCoordinates.get(i).split(",")[1]), Double.parseDouble(listCoordinates.get(i).split(",")[0])))
                        .title(listNames.get(i))
                        .snippet("")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue_small)));
            }

        }
    }

    private void createView() {

        // Without a map, only the directions button and hiding the loading overlay remain.
        if (googleMap != null) {

            googleMap.getUiSettings().setZoomControlsEnabled(false);
            // Hybrid is the initial type, matching dialog position 1.
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

            googleMap.setInfoWindowAdapter(new InfoWindowAdapterCustom(this, false));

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

                    // Does nothing until a user marker exists, either from generateOverlays or the
                    // first location update.
                    if (markerUserLocation != null) {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLng(markerUserLocation.getPosition()));
                    }
                }
            });

            // The layers button is added before the directions button, so it comes first in the
            // bar when a map exists.
            frameLayoutLayers.setLayoutParams(layoutParamsButton);
            linearLayoutButtons.addView(frameLayoutLayers);

            imageViewLayers.setImageResource(R.drawable.icon_list_2);

            frameLayoutLayers.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The dialog offers two entries. The chosen index comes back through
                            // dialogResult: 0 for the map view, 1 for the satellite (hybrid) view.
                            dialogCustom = new DialogCustom(context, R.style.dialog, 0, MapKml.this,
                                    new String[]{getResources().getString(R.string.map_view), getResources().getString(R.string.satellite_view)},
                                    null,
                                    null,
                                    null,
                                    null);
                            dialogCustom.show();
                        }
                    }
            );

            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                                                    @Override
                                                    public void onCameraChange(CameraPosition cameraPosition) {

                                                        // At maximum zoom the button loses its press
                                                        // foreground and gets the inactive background.
                                                        // Otherwise it is restored only if it was inactive,
                                                        // which avoids resetting drawables on every camera
                                                        // move. Zoom out mirrors this at the minimum level.
                                                        if (googleMap.getCameraPosition().zoom >= googleMap.getMaxZoomLevel()) {

                                                            frameLayoutZoomIn.setForeground(null);
                                                            imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button_inactive);
                                                            zoomInActive = false;
                                                        } else if (!zoomInActive) {

                                                            frameLayoutZoomIn.setForeground(getResources().getDrawable(R.drawable.foreground_button_selector));
                                                            imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button);
                                                            zoomInActive = true;
                                                        }

                                                        if (googleMap.getCameraPosition().zoom <= googleMap.getMinZoomLevel()) {

                                                            frameLayoutZoomOut.setForeground(null);
                                                            imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button_inactive);
                                                            zoomOutActive = false;
                                                        } else if (!zoomOutActive) {

                                                            frameLayoutZoomOut.setForeground(getResources().getDrawable(R.drawable.foreground_button_selector));
                                                            imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button);
                                                            zoomOutActive = true;
                                                        }

                                                    }
                                                }
            );

            googleMap.addPolyline(polylineOptions);

            if (listMarkerOptions != null) {
                for (int i = 0; i < listMarkerOptions.size(); i++) {
                    googleMap.addMarker(listMarkerOptions.get(i));
                }
            }

            // Guard against adding a second user marker if locationListener already added one.
            if (markerOptionsUserLocation.getPosition() != null && markerUserLocation == null) {
                markerUserLocation = googleMap.addMarker(markerOptionsUserLocation);
            }

            // Fits the route bounds with 24 dp of padding, truncated to int. At density 3.0, 72.5
            // becomes 72 px.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) (24 * context.getResources().getDisplayMetrics().density + 0.5f)));
        }

        frameLayoutDirections.setLayoutParams(layoutParamsButton);
        linearLayoutButtons.addView(frameLayoutDirections);

        imageViewDirections.setImageResource(R.drawable.icon_car);

        frameLayoutDirections.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only launches once a user position is known. The ACTION_VIEW intent
                        // carries the user's position as start and the route's first point as
                        // destination, and opens any app that handles the URI.
                        if (longitudeUser != -1) {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + latitudeUser + "," + longitudeUser + "&daddr=" + latitude + "," + longitude));
                            startActivity(intent);
                        }
                    }
                }
        );

        // Hides the loading overlay once setup is done, whether or not the map exists.
        frameLayoutLoading.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Read by still-running tasks so they skip the remaining UI setup after the activity
        // starts closing.
        backPressed = true;
    }

    @Override
    public void dialogResult(int requestCode, int position) {

        // Positions match the dialog entries. Any other position changes nothing, and the type is
        // only set when it differs from the current one.
        if (position == 0) {
            if (googleMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        } else if (position == 1) {
            if (googleMap.getMapType() != GoogleMap.MAP_TYPE_HYBRID) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
        }
    }

    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {

            if (location != null) {

                latitudeUser = location.getLatitude();
                longitudeUser = location.getLongitude();

                // Covers the case where no last-known fix existed when overlays were built: the
                // first update sets the position and adds the marker. This needs both the options
                // and the map to exist.
                if (markerOptionsUserLocation != null && markerOptionsUserLocation.getPosition() == null && googleMap != null) {

                    markerOptionsUserLocation.position(new LatLng(latitudeUser, longitudeUser));
                    markerUserLocation = googleMap.addMarker(markerOptionsUserLocation);
                }

                // Later updates move the existing marker to the new fix.
                if (markerUserLocation != null) {
                    markerUserLocation.setPosition(new LatLng(latitudeUser, longitudeUser));
                }
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();

        if (locationManager != null) {
            // Stops updates while paused. onResume registers them again.
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs before findViewsByID, so the manager is usually first created here.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        try {
            // Requesting a provider that the device lacks throws IllegalArgumentException. Each
            // provider is guarded so that the other request still runs.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, getResources().getInteger(R.integer.gps_interval), getResources().getInteger(R.integer.gps_distance), locationListener);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, getResources().getInteger(R.integer.gps_interval), getResources().getInteger(R.integer.gps_distance), locationListener);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }
}
