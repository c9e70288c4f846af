/*
 * Shows points of interest from an XML feed in three ways: over the live camera image through
 * arView, as a list, and as pins on a Google map, switched by a bottom bar. onCreate checks for a
 * camera, reads the header of an altitude grid asset and starts LoadXmlTask. That task loads the
 * feed over HTTP or from the cache, parses it into categories with generateList, waits for the
 * first location and then hands over to createView on the main thread, which wires the views.
 * After that, locationListener and sensorEventListener keep userLocation, azimuth and pitch
 * current, and each location update recomputes the POIs' directions, resorts them and starts a
 * DrawPinsTask that rebuilds the map markers. Only one DrawPinsTask runs at a time: a new request
 * sets cancelDrawPinsTask, blocks on the old task's get() and then starts the next one, while
 * onResume and onPause acquire and give up the camera, location updates and sensors.
 */
package com.fenbevio.ar;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenbevio.R;
import com.fenbevio.infowindow.InfoWindowAdapterCustom;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.UnitsManager;
import com.fenbevio.statistics.ActivityStatistics;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AR extends ActivityStatistics {

    /**
     * Static, so the angles survive for the life of the process; -1 means they have not been read
     * yet, and getCameraInstance fills both from the first camera it opens. If no camera ever
     * opens, createView hands -1 and 0 to arView.setViewAngles.
     */
    private static float horizontalViewAngle = -1, verticalViewAngle;

    // *** LOW PASS ***
    static final float ALPHA = 0.15f;

    // *** VIEW ***
    private LinearLayout linearLayoutButtons1, linearLayoutButtons2, linearLayoutDebug;

    private FrameLayout frameLayoutCategories, frameLayoutAr, frameLayoutList, frameLayoutMap, frameLayoutIndicatorAr,
            frameLayoutIndicatorList, frameLayoutIndicatorMap, frameLayoutCategoriesView, frameLayoutAR,
            frameLayoutMapView, frameLayoutLoadingMap, frameLayoutTextField, frameLayoutClose, frameLayoutLoading,
            frameLayoutUserLocation, frameLayoutZoomIn, frameLayoutZoomOut;

    private ImageView imageViewCategories, imageViewAr, imageViewList, imageViewMap, imageViewGps, imageViewZoomIn,
            imageViewZoomOut;

    private TextView textViewCurrentAltitude, textViewTitle, textViewDescription, textViewLocation, textViewAltitude,
            textViewDirection;

    private EditText editTextDirection;

    private ScrollView scrollView;

    private ListView listViewCategories, listViewPOIs;

    private Button buttonDebug, buttonLocation1, buttonLocation2, buttonLocation3, buttonLocationNo,
            buttonApplyDirection;

    private ToggleButton toggleButtonDirection, toggleButtonShowValues;

    private GoogleMap googleMap;

    private View googleMapView;

    private ARView arView;

    private LinearLayout.LayoutParams layoutParamsButton;

    // *** XML PARSING ***
    private List<Category> listCategories;

    /**
     * Replaced at the start of every DrawPinsTask run and always the same length as
     * listMarkerItemIndex, because both get an entry in the same branch for each POI that has
     * coordinates.
     */
    private List<MarkerOptions> listMarkerOptions;
    // The adapter position of the item behind each MarkerOptions in listMarkerOptions
    private List<Integer> listMarkerItemIndex;

    // *** MANAGERS ***
    private LocationManager locationManager;

    private SensorManager sensorManager;

    // *** ADAPTERS ***
    private ARCategoriesAdapter adapterCategories;

    private ARPOIsAdapter adapterPOIs;

    // *** AR ***
    private InputStream data;

    /**
     * Taken from the "url" extra of the starting intent; it is both the download address and the
     * cache key, and the stream read from it is kept in data until generateList parses it.
     */
    private String url;

    /**
     * Edges of the altitude grid in degrees, read from the asset header in the order north, east,
     * south, west; checkIfLocationIsInsideBounds and adjustAltitude measure against them.
     */
    private double north, east, south, west;

    /**
     * Holds the last maxPois element parsed, and later the value of whichever category is active;
     * it is handed to the POI adapter and picks the index used for arView's maximum radius, so it
     * must be at least 1 whenever the active category has POIs.
     */
    private int maxPois;

    /**
     * Read from a poiAltitudeOffset element that lies outside both pois and category blocks, and
     * passed to every POI built after it; POIs parsed before such an element get 0 or the previous
     * value.
     */
    private float poiAltitudeOffset;

    /**
     * backPressed is set by onBackPressed and ends the location wait in LoadXmlTask as well as any
     * running DrawPinsTask loop. online is set only after a successful download and decides
     * whether state elements are read. altitudeDataAvailable records whether the grid header could
     * be read in onCreate.
     */
    private boolean backPressed = false, online = false, altitudeDataAvailable;

    /**
     * A map redraw is due while activeCategory differs from activeCategoryPrev. activeCategoryPrev
     * stays -1 and each redraw copies it into activeCategory, so with the starting 0 the first map
     * visit draws pins and later visits do not, while choosing a category (position 0 or more)
     * makes the next map visit draw again.
     */
    private int activeCategory = 0, activeCategoryPrev = -1;

    // *** DRAWPINS ***
    private boolean drawPinsTaskIsRunning = false;
    /**
     * Volatile because the main thread sets it and DrawPinsTask.doInBackground polls it on a
     * worker thread.
     */
    private volatile boolean cancelDrawPinsTask = false;

    /**
     * The most recently started task; onPostExecute compares itself with this field, so a task
     * that has been replaced draws nothing.
     */
    private DrawPinsTask drawPinsTask;

    // *** LOCATION ***
    // LoadXmlTask waits on another thread until the listener sets it, so it is volatile.
    private volatile Location userLocation;
    /**
     * The POI list of the active category as returned by its getListPOIs; it stays null until
     * createView runs, which is why the location listener checks it before use.
     */
    private ArrayList<POI> listPOIs;
    /**
     * Built at the end of doInBackground from the marker extremes and used in onPostExecute to fit
     * the camera when there is more than one marker.
     */
    private LatLngBounds latLngBounds;

    /**
     * Running extremes of the marker coordinates in the current DrawPinsTask run;
     * maxMinLatitudeSet and maxMinLongitudeSet say whether the first value of the run has been
     * taken yet.
     */
    private double maxLat, maxLon, minLat, minLon;

    private boolean maxMinLatitudeSet = false, maxMinLongitudeSet = false;

    // *** CAMERA ***
    private Camera camera = null;

    /**
     * Built for whatever getCameraInstance returned and inserted at index 0 of frameLayoutAR; it
     * is set to null whenever the camera is released, and null is the signal to build a new one.
     */
    private CameraPreview cameraPreview = null;

    /**
     * Passed to every CameraPreview that is built.
     */
    private float aspectRatio;

    // ***
    private MarkerOptions markerOptionsUserLocation;

    // *** CONTEXT ***
    private Context context;

    // *** BOTTOM BAR ***
    private int activeButton = 0;

    // *** TASKS ***
    private LoadXmlTask loadXmlTask;

    /**
     * Marker id to POI, rebuilt by each DrawPinsTask; the marker click listener looks the clicked
     * marker up here to set activePOI.
     */
    private HashMap<String, POI> hashMapMarkerMapping;

    // *** MAP ***
    private Marker markerUserLocation = null;

    /**
     * The POI whose marker was last clicked; DrawPinsTask reopens its info window after a redraw,
     * and a map click or a category change clears it.
     */
    private POI activePOI = null;

    /**
     * The enabled look each zoom button currently has, so the camera change listener swaps
     * drawables only when the look has to change; both start false.
     */
    private boolean zoomInActive, zoomOutActive;

    // *** ALTITUDE ***
    private short rowCount, columnCount;

    /**
     * Meters covered by one grid cell north to south and east to west, computed in onCreate;
     * adjustAltitude divides distances from the southern and western edges by them.
     */
    private float tileHeight, tileWidth;

    // *** ALTITUDE DEBUG ***
    private boolean showValues = false;

    // *** UNITS ***
    private UnitsManager unitsManager;

    /**
     * While true, locationListener ignores real location updates, and the location set by a debug
     * button stays in use.
     */
    private boolean usePredefinedLocation = false;
    /**
     * While true, the sensor listener reports direction in place of the measured azimuth.
     */
    private boolean usePredefinedDirection = false;
    /**
     * Azimuth in degrees taken from editTextDirection; it is used only while
     * usePredefinedDirection is true.
     */
    private int direction = 0;
    /**
     * Set once in onCreate from the package manager's camera feature check.
     */
    private boolean featureCamera;

    /**
     * After the layout is set, onCreate either shows the no-camera message or reads the altitude
     * header and starts LoadXmlTask; the views themselves are looked up later, inside that task.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ar);

        // Check for the camera feature
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            featureCamera = false;
        } else {
            featureCamera = true;
        }

        // Without a camera LoadXmlTask never starts, so context, the views and every
        // listener-related field stay unset; for that reason onResume and onPause do nothing
        // unless featureCamera is true.
        if(!featureCamera){
            // Show not support message
            TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
            LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
            LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);
            textViewMessage.setText(getResources().getString(R.string.we_are_sorry_a_camera_on_the_back_is_required_to_use_this_feature));
            linearLayoutLoading.setVisibility(View.GONE);
            linearLayoutMessage.setVisibility(View.VISIBLE);
        } else {
            // Instantiate context
            context = this;

            Display display = getWindowManager().getDefaultDisplay();

            // The float cast keeps the division from truncating; for example 1080 / 1920 gives
            // 0.5625 rather than 0.
            aspectRatio = (float) display.getWidth() / display.getHeight();

            try {
                // The asset starts with a 36-byte header: four doubles (north, east, south, west,
                // 8 bytes each) and two shorts (rowCount and columnCount, 2 bytes each). After it
                // come rowCount * columnCount altitude shorts, which adjustAltitude reads one at a
                // time.
                InputStream inputStream = getAssets().open("altitude_data.bin");

                DataInputStream dataInputStream = new DataInputStream(inputStream);

                north = dataInputStream.readDouble();
                east = dataInputStream.readDouble();
                south = dataInputStream.readDouble();
                west = dataInputStream.readDouble();

                rowCount = dataInputStream.readShort();
                columnCount = dataInputStream.readShort();

                // distanceBetween writes the distance in meters to results[0] and can also write
                // the bearings to the other two slots; only the distance is used here.
                float[] results = new float[3];

                // Measured along the parallel through the middle latitude, from the west edge to
                // the east edge.
                Location.distanceBetween((north + south) / 2, west, (north + south) / 2, east, results);

                // The east-west span is measured at the mid latitude and divided by columnCount. Both
                // counts must be non-zero, or the tile sizes become infinite or NaN.
                tileWidth = results[0] / columnCount;

                // Measured along the meridian through the middle longitude, reusing results; for
                // example a 9000 m span over 100 rows gives tiles 90 m high.
                Location.distanceBetween(north, (west + east) / 2, south, (west + east) / 2, results);

                // The north-south span along the mid longitude is divided by rowCount.
                tileHeight = results[0] / rowCount;

                dataInputStream.close();
                inputStream.close();

                // Set only after the whole header and both tile sizes were read; a missing or
                // short asset throws IOException and leaves the altitude correction off for every
                // location update.
                altitudeDataAvailable = true;
            } catch (IOException e) {
                altitudeDataAvailable = false;
                e.printStackTrace();
            }

            loadXmlTask = new LoadXmlTask();
            // doInBackground runs on a worker thread, and onPostExecute calls createView on the
            // main thread once the feed is parsed and a location is known.
            loadXmlTask.execute();
        }
    }

    /**
     * Looks up every view the activity uses and inflates the bottom bar buttons. It runs inside
     * LoadXmlTask.doInBackground before generateList and only fetches references; createView
     * attaches and configures them later.
     */
    private void findViewsByID() {
        // *** LAYOUT ***
        LayoutInflater layoutInflater = getLayoutInflater();

        // One LayoutParams object is shared by the categories, AR, list and map buttons: the icon
        // width from resources and the full bar height.
        layoutParamsButton = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(
                R.dimen.bottom_bar_button_width_icon), LinearLayout.LayoutParams.MATCH_PARENT);

        // *** BOTTOM BAR ***
        linearLayoutButtons1 = (LinearLayout) findViewById(R.id.linearLayoutButtons1);

        linearLayoutButtons2 = (LinearLayout) findViewById(R.id.linearLayoutButtons2);

        // Each button is inflated from the same layout with no parent, so each has its own
        // imageViewIcon and frameLayoutIndicator, found through the button rather than the
        // activity; createView adds them to the bars.
        frameLayoutCategories = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon,
                null);

        imageViewCategories = (ImageView) frameLayoutCategories.findViewById(R.id.imageViewIcon);

        frameLayoutAr = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);

        frameLayoutList = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);

        frameLayoutMap = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);

        imageViewAr = (ImageView) frameLayoutAr.findViewById(R.id.imageViewIcon);

        imageViewList = (ImageView) frameLayoutList.findViewById(R.id.imageViewIcon);

        imageViewMap = (ImageView) frameLayoutMap.findViewById(R.id.imageViewIcon);

        frameLayoutIndicatorAr = (FrameLayout) frameLayoutAr.findViewById(R.id.frameLayoutIndicator);

        frameLayoutIndicatorList = (FrameLayout) frameLayoutList.findViewById(R.id.frameLayoutIndicator);

        frameLayoutIndicatorMap = (FrameLayout) frameLayoutMap.findViewById(R.id.frameLayoutIndicator);

        // *** LIST ***
        listViewCategories = (ListView) findViewById(R.id.listViewCategories);

        listViewPOIs = (ListView) findViewById(R.id.listViewPOIs);

        // *** LOCATION ***
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // *** MAP ***
        frameLayoutLoadingMap = (FrameLayout) findViewById(R.id.frameLayoutLoadingMap);

        frameLayoutMapView = (FrameLayout) findViewById(R.id.frameLayoutMapView);

        frameLayoutCategoriesView = (FrameLayout) findViewById(R.id.frameLayoutCategoriesView);

        // *** AR ***
        frameLayoutAR = (FrameLayout) findViewById(R.id.frameLayoutAR);

        imageViewGps = (ImageView) findViewById(R.id.imageViewGps);

        textViewCurrentAltitude = (TextView) findViewById(R.id.textViewCurrentAltitude);

        arView = (ARView) findViewById(R.id.arView);

        // *** ORIENTATION ***
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // *** TEXT FIELD ***
        frameLayoutTextField = (FrameLayout) findViewById(R.id.frameLayoutTextField);

        frameLayoutClose = (FrameLayout) findViewById(R.id.frameLayoutClose);

        textViewTitle = (TextView) findViewById(R.id.textViewTitle);

        textViewDescription = (TextView) findViewById(R.id.textViewDescription);

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);

        // *** DEBUG BUTTON ***
        buttonDebug = (Button) findViewById(R.id.buttonDebug);

        // *** DEBUG LAYOUT ***
        linearLayoutDebug = (LinearLayout) findViewById(R.id.linearLayoutDebug);

        // *** DEBUG 1 ***
        buttonLocation1 = (Button) findViewById(R.id.buttonLocation1);

        buttonLocation2 = (Button) findViewById(R.id.buttonLocation2);

        buttonLocation3 = (Button) findViewById(R.id.buttonLocation3);

        buttonLocationNo = (Button) findViewById(R.id.buttonLocationNo);

        textViewLocation = (TextView) findViewById(R.id.textViewLocation);

        // *** DEBUG 2 ***
        toggleButtonShowValues = (ToggleButton) findViewById(R.id.toggleButtonShowValues);

        textViewAltitude = (TextView) findViewById(R.id.textViewAltitude);

        // *** DEBUG 3 ***
        textViewDirection = (TextView) findViewById(R.id.textViewDirection);

        toggleButtonDirection = (ToggleButton) findViewById(R.id.toggleButtonDirection);

        editTextDirection = (EditText) findViewById(R.id.editTextDirection);

        buttonApplyDirection = (Button) findViewById(R.id.buttonApplyDirection);

        // *** ZOOM ***
        frameLayoutZoomIn = (FrameLayout) findViewById(R.id.frameLayoutZoomIn);

        imageViewZoomIn = (ImageView) findViewById(R.id.ImageViewZoomIn);

        frameLayoutZoomOut = (FrameLayout) findViewById(R.id.frameLayoutZoomOut);

        imageViewZoomOut = (ImageView) findViewById(R.id.imageViewZoomOut);

        // *** User Location ***
        frameLayoutUserLocation = (FrameLayout) findViewById(R.id.frameLayoutUserLocation);
    }

    // *** XML PARSING ***
    private boolean generateList() {

        // Parses data as a flat stream of pull events. While a pois block is open, the fields of
        // the current poi are kept as strings and turned into a POI at each closing poi tag; while
        // a category block is open, its name, icon, type and maxPois are kept, and the closing
        // category tag builds a Category from them and the list of the last pois block.
        // POI.initialize runs first, before any POI is built.
        POI.initialize(context);

        listCategories = new ArrayList<Category>();

        try {
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();

            xmlPullParserFactory.setNamespaceAware(true);

            XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();

            // A null encoding lets the parser take the encoding from the document itself.
            xmlPullParser.setInput(data, null);

            // POI
            List<POI> listPOIs = null;

            // pois and isCategory say which block is open; because pois is tested first below,
            // every tag inside a pois block is treated as a POI field, even when that block sits
            // inside a category.
            boolean pois = false, isCategory = false;

            // Values stay strings until the closing poi tag, so a poi with a missing element fails
            // as a whole: parseDouble("") throws and that POI is skipped.
            String title = "", description = "", icon = "", color = "";

            String latitude = "", longitude = "", altitude = "";

            String state = "", number = "";

            // CATEGORY
            String type = "", category2Name = "", category2Icon = "";

            // Null until an ignoreVerticalData element is read and never reset, so later
            // categories reuse the last value; a category closed while it is still null makes
            // Integer.parseInt throw and is dropped by the catch.
            String category2IgnoreVerticalData = null;

            // Starts at START_DOCUMENT; each pass handles one event, and next() at the bottom
            // advances.
            int eventType = xmlPullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Tag names match case-insensitively, so POIS, Pois and pois all open the
                    // block.
                    if (xmlPullParser.getName().compareToIgnoreCase("pois") == 0) {
                        pois = true;

                        // Every pois block starts a new list, and the next closing category tag
                        // stores that list; a category without its own pois block gets the
                        // previous block's list, or null.
                        listPOIs = new ArrayList<POI>();
                    } else if (xmlPullParser.getName().compareToIgnoreCase("category") == 0) {
                        isCategory = true;
                    } else if (pois) {
                        if (xmlPullParser.getName().compareToIgnoreCase("title") == 0) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so next() moves past it and field end tags never reach the
                            // END_TAG branch.
                            title = xmlPullParser.nextText();
                        } else if (xmlPullParser.getName().compareToIgnoreCase("description") == 0) {
                            description = xmlPullParser.nextText();
                        } else if (xmlPullParser.getName().compareToIgnoreCase("icon") == 0) {
                            icon = xmlPullParser.nextText();
                        } else if (xmlPullParser.getName().compareToIgnoreCase("color") == 0) {
                            color = xmlPullParser.nextText();
                        } else if (xmlPullParser.getName().compareToIgnoreCase("latitude") == 0) {
                            latitude = xmlPullParser.nextText();
                        } else if (xmlPullParser.getName().compareToIgnoreCase("longitude") == 0) {
                            longitude = xmlPullParser.nextText();
                        } else if (xmlPullParser.getName().compareToIgnoreCase("altitude") == 0) {
                            altitude = xmlPullParser.nextText();
                        }
                        // State is only taken from online data
                        else if (xmlPullParser.getName().compareToIgnoreCase("state") == 0) {
                            // Cached data is parsed with online false, so state stays "" there.
                            if (online) {
                                state = xmlPullParser.nextText();
                            }
                        } else if (xmlPullParser.getName().compareToIgnoreCase("number") == 0) {
                            number = xmlPullParser.nextText();
                        }
                    } else if (isCategory) {
                        // Reached only inside a category and outside pois, so an icon here is the
                        // category's own icon, while an icon inside pois belongs to the POI.
                        if (xmlPullParser.getName().compareToIgnoreCase("name") == 0) {
                            category2Name = xmlPullParser.nextText();
                        } else if (xmlPullParser.getName().compareToIgnoreCase("icon") == 0) {
                            category2Icon = xmlPullParser.nextText();
                        } else if (xmlPullParser.getName().compareToIgnoreCase("type") == 0) {
                            type = xmlPullParser.nextText();
                        }
                        // ! STILL IN CATEGORY !
                        else if (xmlPullParser.getName().compareToIgnoreCase("maxPois") == 0) {
                            // Written to the field at once; the Category built at the closing tag
                            // receives whatever maxPois holds then, which is the last value seen
                            // so far.
                            maxPois = Integer.parseInt(xmlPullParser.nextText());
                        }
                    } else if (xmlPullParser.getName().compareToIgnoreCase("ignoreVerticalData") == 0) {
                        // Matched only outside both blocks: inside a category the isCategory
                        // branch takes the tag and ignores it.
                        category2IgnoreVerticalData = xmlPullParser.nextText();
                    } else if (xmlPullParser.getName().compareToIgnoreCase("poiAltitudeOffset") == 0) {
                        // Also matched only outside both blocks; the value applies to POIs parsed
                        // after it.
                        poiAltitudeOffset = Float.parseFloat(xmlPullParser.nextText());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // The closing poi tag builds the POI from the collected strings and then
                    // clears them, so no value carries over into the next poi.
                    if (xmlPullParser.getName().compareToIgnoreCase("poi") == 0) {
                        // POIs
                        try {
                            // The icon name is cut at the first dot before the drawable lookup, so
                            // "bus.png" looks up "bus", and getIdentifier returns 0 for an unknown
                            // name. Any parse failure, such as an empty latitude, is caught and
                            // printed and drops only this POI.
                            listPOIs.add(new POI(Double.parseDouble(latitude), Double.parseDouble(longitude), Double
                                    .parseDouble(altitude), poiAltitudeOffset, title, description, getResources()
                                    .getIdentifier(icon.split("\\.")[0], "drawable", getPackageName()), color,
                                    state, number));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // RESET POI
                        title = "";
                        description = "";
                        icon = "";
                        color = "";
                        latitude = "";
                        longitude = "";
                        altitude = "";

                        state = "";
                        number = "";
                    } else if (xmlPullParser.getName().compareToIgnoreCase("category") == 0) {
                        // CATEGORY
                        try {
                            // The category icon is resolved by reflection on R.drawable, using the
                            // name up to the first dot; an unknown name or an unparsable
                            // ignoreVerticalData throws and drops the whole category.
                            listCategories.add(new Category((ArrayList<POI>) listPOIs, type, category2Name,
                                    getResources().getDrawable(
                                    R.drawable.class.getField(category2Icon.split("\\.")[0]).getInt(null)),
                                    Integer.parseInt(category2IgnoreVerticalData), maxPois));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // RESET CATEGORY
                        type = "";
                        category2Name = "";
                        category2Icon = "";

                        // Only type, name, icon and the flag are reset; maxPois and
                        // category2IgnoreVerticalData carry over to the next category.
                        isCategory = false;
                    } else if (xmlPullParser.getName().compareToIgnoreCase("pois") == 0) {
                        pois = false;
                    }
                }

                // next() also throws on malformed XML, which the catch below handles.
                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            // A malformed document or a read error ends parsing; categories already added stay in
            // listCategories, but LoadXmlTask reports 1 and createView never runs.
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // True even when no category was built; createView reads listCategories.get(0), so the
        // feed must produce at least one category.
        return true;
    }

    /**
     * Runs once on the main thread from LoadXmlTask.onPostExecute, after userLocation and
     * markerOptionsUserLocation are set. It configures the map, shows the first category in the AR
     * view and the list, adds the bottom bar buttons and attaches every click handler; the map
     * setup is skipped when no map object is available.
     */
    private void createView() {
        // *** GOOGLE MAP ***
        if (getSupportFragmentManager().findFragmentById(R.id.map) != null) {
            // The same fragment supplies both the map object and its view; the map and AR buttons
            // later add and remove that view.
            googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

            googleMapView = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getView();
        }

        // *** MAP ***
        if (googleMap != null) {
            // The activity's own zoom buttons replace the built-in controls.
            googleMap.getUiSettings().setZoomControlsEnabled(false);

            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

            // *** INFOWINDOW ***
            googleMap.setInfoWindowAdapter(new InfoWindowAdapterCustom(this, false));

            // *** ZOOM ***
            frameLayoutZoomIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleMap.animateCamera(CameraUpdateFactory.zoomIn());
                }
            });

            frameLayoutZoomOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleMap.animateCamera(CameraUpdateFactory.zoomOut());
                }
            });

            // *** User Location ***
            frameLayoutUserLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Move Camera to location marker
                    if (markerUserLocation.getPosition() != null) {
                        // Animates to the user marker; DrawPinsTask replaces that marker on every
                        // run and updates markerUserLocation, so the newest one is used.
                        googleMap.animateCamera(CameraUpdateFactory.newLatLng(markerUserLocation.getPosition()));
                    }
                }
            });

            // Keeps the zoom buttons' look in step with the zoom limits. At the maximum zoom the
            // zoom-in button gets the inactive background and no foreground, and it is restored on
            // the first change below the maximum, since zoomInActive is then false; the zoom-out
            // button works the same way at the minimum. The click handlers stay attached in both
            // states.
            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition position) {
                    if (googleMap.getCameraPosition().zoom >= googleMap.getMaxZoomLevel()) {
                        frameLayoutZoomIn.setForeground(null);
                        imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button_inactive);
                        zoomInActive = false;
                    } else if (!zoomInActive) {
                        frameLayoutZoomIn.setForeground(getResources().getDrawable(
                                R.drawable.foreground_button_selector));
                        imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button);
                        zoomInActive = true;
                    }

                    if (googleMap.getCameraPosition().zoom <= googleMap.getMinZoomLevel()) {
                        frameLayoutZoomOut.setForeground(null);
                        imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button_inactive);
                        zoomOutActive = false;
                    } else if (!zoomOutActive) {
                        frameLayoutZoomOut.setForeground(getResources().getDrawable(
                                R.drawable.foreground_button_selector));
                        imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button);
                        zoomOutActive = true;
                    }
                }
            });

            // Returning false keeps the map's default handling, so the marker is still centered
            // and its info window opened.
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(final Marker marker) {
                    // *** INFOWINDOW ***
                    activePOI = hashMapMarkerMapping.get(marker.getId());

                    return false;
                }
            });

            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                    // Clearing the selection keeps the next redraw from reopening an info window.
                    activePOI = null;
                }
            });

            // *** CREATE MARKER FOR USER POSITION
            markerUserLocation = googleMap.addMarker(markerOptionsUserLocation);
        }

        // *** LOCATION ***
        if (userLocation.getAccuracy() > getResources().getInteger(R.integer.gps_accuracy_3)) {
            // The accuracy radius in meters picks one of four icons by comparing it with three
            // integer resources; the chain covers every value when gps_accuracy <= gps_accuracy_2
            // <= gps_accuracy_3. With limits of 10, 25 and 50, for example, 60 gets gps_1, 30 gets
            // gps_2, 20 gets gps_3 and 8 gets gps_0.
            imageViewGps.setImageDrawable(getResources().getDrawable(R.drawable.gps_1));
            imageViewGps.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
        } else if (userLocation.getAccuracy() > getResources().getInteger(R.integer.gps_accuracy_2)
                && userLocation.getAccuracy() <= getResources().getInteger(R.integer.gps_accuracy_3)) {
            imageViewGps.setImageDrawable(getResources().getDrawable(R.drawable.gps_2));
            imageViewGps.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
        } else if (userLocation.getAccuracy() > getResources().getInteger(R.integer.gps_accuracy)
                && userLocation.getAccuracy() <= getResources().getInteger(R.integer.gps_accuracy_2)) {
            imageViewGps.setImageDrawable(getResources().getDrawable(R.drawable.gps_3));
            imageViewGps.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
        } else if (userLocation.getAccuracy() <= getResources().getInteger(R.integer.gps_accuracy)) {
            imageViewGps.setImageDrawable(getResources().getDrawable(R.drawable.gps_0));
            imageViewGps.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
        }

        // *** AR ***
        // initialize camera
        if (camera == null) {
            // onResume may already have opened the camera and built a preview, so both are created
            // here only when still null; getCameraInstance returns null when the camera cannot be
            // opened.
            camera = getCameraInstance();
        }

        if (cameraPreview == null) {
            cameraPreview = new CameraPreview(context, camera, aspectRatio);
        }

        // The preview is added only while frameLayoutAR holds three children without it, and at
        // index 0 so it lies behind them; onResume uses the same test, so the preview is never
        // added twice.
        if (frameLayoutAR.getChildCount() == 3) {
            frameLayoutAR.addView(cameraPreview, 0);
        }

        // *** CATEGORY LIST ***
        adapterCategories = new ARCategoriesAdapter(context, listCategories);

        listViewCategories.setAdapter(adapterCategories);

        // Choosing a category makes it active for every view: the list gets a new adapter, the
        // POIs get fresh directions for userLocation, arView gets the list, and the map is redrawn
        // if it is showing.
        listViewCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                activePOI = null;

                Category categoryActive = (Category) adapterView.getItemAtPosition(position);

                // maxPois must be set before the adapter below is built, since both the adapter
                // and the radius use it.
                maxPois = categoryActive.getMaxPois();

                frameLayoutCategoriesView.setVisibility(View.GONE);

                activeCategory = position;

                // A new adapter, so that DrawPinsTask walks the items of the new category.
                adapterPOIs = new ARPOIsAdapter(context, categoryActive.getListPOIs(), maxPois);

                listViewPOIs.setAdapter(adapterPOIs);

                listPOIs = categoryActive.getListPOIs();

                // Directions are updated before sortPOIs, so the order reflects the current
                // position.
                for (int i = 0; i < listPOIs.size(); i++) {
                    listPOIs.get(i).setDirection(userLocation);
                }

                arView.setPOIs(listPOIs);

                arView.sortPOIs();

                // A type of "point" in any letter case turns navigation off; any other type turns
                // it on.
                if (categoryActive.getType().compareToIgnoreCase("point") == 0) {
                    arView.disableNavigation();
                } else {
                    arView.enableNavigation();
                }

                frameLayoutTextField.setVisibility(View.GONE);

                arView.updateRadar();

                if (listPOIs.size() != 0) {
                    // The radius is the distance of the POI at index min(maxPois, size) - 1,
                    // rounded up. For example, with maxPois 5 and 12 POIs it uses index 4, and a
                    // distance of 812.3 gives 813; with only 3 POIs it uses index 2.
                    arView.setMaxRadius((int) Math.ceil(listPOIs.get(Math.min(maxPois, listPOIs.size()) - 1)
                            .getDistanceFloat()));
                }

                // redraws pins when the map is shown
                if (activeButton == 2 && activeCategory != activeCategoryPrev) {
                    // Only a visible map is redrawn here; when the map is hidden, activeCategory
                    // now differs from activeCategoryPrev and the map button redraws on its next
                    // click. Copying activeCategoryPrev into activeCategory marks the redraw as
                    // done.
                    activeCategory = activeCategoryPrev;

                    if (!drawPinsTaskIsRunning) {
                        drawPinsTask = new DrawPinsTask();
                        // true makes the finished task move the camera to the new pins.
                        drawPinsTask.execute(true);
                    } else {
                        // The running task stops when it notices this flag inside its loop. The
                        // caller waits for it to return, so the new task only starts after the
                        // old one has stopped.
                        cancelDrawPinsTask = true;

                        // wait until the running task has stopped
                        try {drawPinsTask.get();} catch (Exception e) {e.printStackTrace();}
                        // Reset here as well as in the task, because a task that had already
                        // passed its last check returns without clearing the flag.
                        cancelDrawPinsTask = false;

                        // This handler holds the main thread, so the old task's onPostExecute runs
                        // only after this point; it then finds that drawPinsTask is the new task,
                        // and it neither draws nor clears drawPinsTaskIsRunning.
                        drawPinsTask = new DrawPinsTask();
                        drawPinsTask.execute(true);
                    }
                }
            }
        });

        // *** POI LIST ***
        maxPois = listCategories.get(0).getMaxPois();

        // The first category is shown at start; the adapter, arView and the ignore-vertical-data
        // radius all take their values from listCategories.get(0).
        adapterPOIs = new ARPOIsAdapter(context, listCategories.get(0).getListPOIs(), maxPois);

        listViewPOIs.setAdapter(adapterPOIs);

        listViewPOIs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            }
        });

        // LOAD INITIAL POIS
        listPOIs = new ArrayList<POI>();

        // The same steps as a category click, done once for the first category.
        listPOIs = listCategories.get(0).getListPOIs();

        for (int i = 0; i < listPOIs.size(); i++) {
            listPOIs.get(i).setDirection(userLocation);
        }

        arView.setPOIs(listPOIs);

        arView.sortPOIs();

        if (listCategories.get(0).getType().compareToIgnoreCase("point") == 0) {
            arView.disableNavigation();
        } else {
            arView.enableNavigation();
        }

        arView.updateRadar();

        if (listPOIs.size() != 0) {
            arView.setMaxRadius((int) Math.ceil(listPOIs.get(Math.min(maxPois, listPOIs.size()) - 1)
                    .getDistanceFloat()));
        }

        // Called once here, after the first location has arrived and the POIs have directions.
        arView.gpsPositionReceived();

        // The first two angles come from the first camera opened by getCameraInstance; the third
        // is a fixed horizontal angle from resources.
        arView.setViewAngles(horizontalViewAngle, verticalViewAngle,
                getResources().getInteger(R.integer.horizontal_view_angle_navigation));

        // INITIAL
        arView.setIgnoreVerticalDataRadius(listCategories.get(0).getIgnoreVerticalData());

        // *** CATEGORIES BOTTOM BAR INITIALIZATION ***
        frameLayoutCategories.setLayoutParams(layoutParamsButton);

        // The categories button goes to the first bar and the AR, list and map buttons to the
        // second; createView runs once, so each is added once.
        linearLayoutButtons1.addView(frameLayoutCategories);

        imageViewCategories.setImageResource(R.drawable.icon_list_2);

        // No indicator

        frameLayoutCategories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (frameLayoutCategoriesView.getVisibility() == View.VISIBLE) {
                    frameLayoutCategoriesView.setVisibility(View.GONE);
                } else {
                    frameLayoutCategoriesView.setVisibility(View.VISIBLE);
                }
            }
        });

        // *** AR BOTTOM BAR INITIALIZATION ***
        frameLayoutAr.setLayoutParams(layoutParamsButton);

        linearLayoutButtons2.addView(frameLayoutAr);

        imageViewAr.setImageResource(R.drawable.icon_ar);

        // Has indicator
        frameLayoutIndicatorAr.setVisibility(View.VISIBLE);

        frameLayoutAr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // activeButton is 0 for the AR view, 1 for the list and 2 for the map; only the
                // value 2 is tested, by the category click handler.
                activeButton = 0;

                // *** MAP ***
                if (googleMapView.getParent() != null) {
                    // The map view is detached while the camera is shown, and the map button adds
                    // it again.
                    frameLayoutMapView.removeView(googleMapView);
                }

                // *** CAMERA ***
                if (cameraPreview == null || cameraPreview.getParent() == null) {
                    // After the map button released the camera, cameraPreview is null, so a new
                    // camera and preview are made and put at index 0, behind the other children.
                    camera = getCameraInstance();

                    cameraPreview = new CameraPreview(context, camera, aspectRatio);

                    frameLayoutAR.addView(cameraPreview, 0);
                }

                // Has no indicator
                frameLayoutIndicatorList.setVisibility(View.GONE);

                // Has no indicator
                frameLayoutIndicatorMap.setVisibility(View.GONE);

                // Has indicator
                frameLayoutIndicatorAr.setVisibility(View.VISIBLE);

                listViewPOIs.setVisibility(View.GONE);

                frameLayoutMapView.setVisibility(View.GONE);

                if (frameLayoutCategoriesView.getVisibility() == View.VISIBLE) {
                    frameLayoutCategoriesView.setVisibility(View.GONE);
                }
            }
        });

        // *** LIST BOTTOM BAR INITIALIZATION ***
        frameLayoutList.setLayoutParams(layoutParamsButton);

        linearLayoutButtons2.addView(frameLayoutList);

        imageViewList.setImageResource(R.drawable.icon_list);

        // No indicator

        frameLayoutList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is shown over the camera view; the camera and the map view are left as
                // they are.
                activeButton = 1;

                // Has no indicator
                frameLayoutIndicatorAr.setVisibility(View.GONE);

                // Has no indicator
                frameLayoutIndicatorMap.setVisibility(View.GONE);

                // Has indicator
                frameLayoutIndicatorList.setVisibility(View.VISIBLE);

                listViewPOIs.setVisibility(View.VISIBLE);

                frameLayoutMapView.setVisibility(View.GONE);

                if (frameLayoutCategoriesView.getVisibility() == View.VISIBLE) {
                    frameLayoutCategoriesView.setVisibility(View.GONE);
                }
            }
        });

        // *** MAP BOTTOM BAR INITIALIZATION ***
        frameLayoutMap.setLayoutParams(layoutParamsButton);

        linearLayoutButtons2.addView(frameLayoutMap);

        imageViewMap.setImageResource(R.drawable.icon_map);

        // No indicator

        frameLayoutMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to the map releases the camera and drops the preview, so the AR button
                // builds new ones later.
                activeButton = 2;

                // *** CAMERA ***
                if (cameraPreview != null && cameraPreview.getParent() != null) {
                    releaseCamera();

                    frameLayoutAR.removeView(cameraPreview);

                    cameraPreview = null;
                }

                // *** MAP ***
                if (googleMapView.getParent() == null) {
                    // Index 0 puts the map beneath the other children of frameLayoutMapView.
                    frameLayoutMapView.addView(googleMapView, 0);
                }

                // Has no indicator
                frameLayoutIndicatorAr.setVisibility(View.GONE);

                // Has no indicator
                frameLayoutIndicatorList.setVisibility(View.GONE);

                // Has indicator
                frameLayoutIndicatorMap.setVisibility(View.VISIBLE);

                frameLayoutMapView.setVisibility(View.VISIBLE);

                listViewPOIs.setVisibility(View.GONE);

                if (frameLayoutCategoriesView.getVisibility() == View.VISIBLE) {
                    frameLayoutCategoriesView.setVisibility(View.GONE);
                }

                // FROM CATEGORY
                if (activeCategory != activeCategoryPrev) {
                    // Same redraw rule as in the category handler: pins are drawn when a category
                    // change or the first visit left activeCategory different from
                    // activeCategoryPrev, and true fits the camera to them.
                    activeCategory = activeCategoryPrev;

                    if (!drawPinsTaskIsRunning) {
                        drawPinsTask = new DrawPinsTask();
                        drawPinsTask.execute(true);
                    } else {
                        cancelDrawPinsTask = true;

                        // wait until the running task has stopped
                        try {drawPinsTask.get();} catch (Exception e) {e.printStackTrace();}
                        cancelDrawPinsTask = false;

                        drawPinsTask = new DrawPinsTask();
                        drawPinsTask.execute(true);
                    }
                }
            }
        });

        // *** CLOSE BUTTON *** (TEXT FIELD)
        frameLayoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // arView's radar is updated after the text field is hidden, as in the category
                // handler.
                frameLayoutTextField.setVisibility(View.GONE);

                arView.updateRadar();
            }
        });

        // *** DEBUG BUTTON ***
        buttonDebug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linearLayoutDebug.getVisibility() == View.VISIBLE) {
                    linearLayoutDebug.setVisibility(View.GONE);
                } else {
                    linearLayoutDebug.setVisibility(View.VISIBLE);
                }
            }
        });

        // *** TOGGLE BUTTON ***
        toggleButtonShowValues.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // showValues gates the debug altitude and direction texts in both listeners.
                showValues = isChecked;
            }
        });

        // *** BUTTON DEBUG 1 ***
        buttonLocation1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text has the form latitude;longitude;altitude, for example
                // "47.37;8.54;408", and becomes the user's location. The flag makes
                // locationListener ignore real updates until the No button is pressed. The text
                // must be a String for the cast, and all three parts must parse as doubles.
                usePredefinedLocation = true;

                textViewLocation.setText("Active Location: " + buttonLocation1.getText());

                String[] temp = ((String) buttonLocation1.getText()).split(";");

                // The fields of the existing userLocation object are changed in place, so every
                // holder of that object sees the new position.
                userLocation.setLatitude(Double.parseDouble(temp[0]));
                userLocation.setLongitude(Double.parseDouble(temp[1]));
                userLocation.setAltitude(Double.parseDouble(temp[2]));

                // user location marker update
                markerUserLocation.setPosition(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));

                // Update indicator
                imageViewGps.setImageDrawable(getResources().getDrawable(R.drawable.gps_0));

                imageViewGps.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);

                // The same POI update as in locationListener; false keeps the map camera where it
                // is.
                for (int i = 0; i < listPOIs.size(); i++) {
                    listPOIs.get(i).setDirection(userLocation);
                }

                arView.setPOIs(listPOIs);

                arView.sortPOIs();

                if (listPOIs.size() != 0) {
                    arView.setMaxRadius((int) Math.ceil(listPOIs.get(Math.min(maxPois, listPOIs.size()) - 1)
                            .getDistanceFloat()));
                }

                adapterPOIs.notifyDataSetChanged();

                if (!drawPinsTaskIsRunning) {
                    drawPinsTask = new DrawPinsTask();
                    drawPinsTask.execute(false);
                } else {
                    cancelDrawPinsTask = true;

                    // ensure only one instance
                    try {drawPinsTask.get();} catch (Exception e) {e.printStackTrace();}
                    cancelDrawPinsTask = false;

                    drawPinsTask = new DrawPinsTask();
                    drawPinsTask.execute(false);
                }
            }
        });

        // *** BUTTON DEBUG 2 ***
        buttonLocation2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works like the first location button, using this button's text.
                usePredefinedLocation = true;

                textViewLocation.setText("Active Location: " + buttonLocation2.getText());

                String[] temp = ((String) buttonLocation2.getText()).split(";");

                userLocation.setLatitude(Double.parseDouble(temp[0]));
                userLocation.setLongitude(Double.parseDouble(temp[1]));
                userLocation.setAltitude(Double.parseDouble(temp[2]));

                // user location marker update
                markerUserLocation.setPosition(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));

                // Update indicator
                imageViewGps.setImageDrawable(getResources().getDrawable(R.drawable.gps_0));

                imageViewGps.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);

                for (int i = 0; i < listPOIs.size(); i++) {
                    listPOIs.get(i).setDirection(userLocation);
                }

                arView.setPOIs(listPOIs);

                arView.sortPOIs();

                if (listPOIs.size() != 0) {
                    arView.setMaxRadius((int) Math.ceil(listPOIs.get(Math.min(maxPois, listPOIs.size()) - 1)
                            .getDistanceFloat()));
                }

                adapterPOIs.notifyDataSetChanged();

                if (!drawPinsTaskIsRunning) {
                    drawPinsTask = new DrawPinsTask();
                    drawPinsTask.execute(false);
                } else {
                    cancelDrawPinsTask = true;

                    // ensure only one instance
                    try {drawPinsTask.get();} catch (Exception e) {e.printStackTrace();}
                    cancelDrawPinsTask = false;

                    drawPinsTask = new DrawPinsTask();
                    drawPinsTask.execute(false);
                }
            }
        });

        // *** BUTTON DEBUG 3 ***
        buttonLocation3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works like the first location button, using this button's text.
                usePredefinedLocation = true;

                textViewLocation.setText("Active Location: " + buttonLocation3.getText());

                String[] temp = ((String) buttonLocation3.getText()).split(";");

                userLocation.setLatitude(Double.parseDouble(temp[0]));
                userLocation.setLongitude(Double.parseDouble(temp[1]));
                userLocation.setAltitude(Double.parseDouble(temp[2]));

                // user location marker update
                markerUserLocation.setPosition(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));

                // Update indicator
                imageViewGps.setImageDrawable(getResources().getDrawable(R.drawable.gps_0));

                imageViewGps.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);

                for (int i = 0; i < listPOIs.size(); i++) {
                    listPOIs.get(i).setDirection(userLocation);
                }

                arView.setPOIs(listPOIs);

                arView.sortPOIs();

                if (listPOIs.size() != 0) {
                    arView.setMaxRadius((int) Math.ceil(listPOIs.get(Math.min(maxPois, listPOIs.size()) - 1)
                            .getDistanceFloat()));
                }

                adapterPOIs.notifyDataSetChanged();

                if (!drawPinsTaskIsRunning) {
                    drawPinsTask = new DrawPinsTask();
                    drawPinsTask.execute(false);
                } else {
                    cancelDrawPinsTask = true;

                    // ensure only one instance
                    try {drawPinsTask.get();} catch (Exception e) {e.printStackTrace();}
                    cancelDrawPinsTask = false;

                    drawPinsTask = new DrawPinsTask();
                    drawPinsTask.execute(false);
                }
            }
        });

        // *** BUTTON DEBUG NO ***
        buttonLocationNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Real updates are used again from the next one on; userLocation keeps the
                // predefined position until then.
                usePredefinedLocation = false;

                textViewLocation.setText("Active Location: " + buttonLocationNo.getText());
            }
        });

        // *** TOGGLE BUTTON DIRECTION ***
        toggleButtonDirection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked makes the sensor listener report direction in place of the measured
                // azimuth; direction itself changes only when the apply button is pressed.
                usePredefinedDirection = isChecked;
            }
        });

        // *** BUTTON APPLY PREDEFINED DIRECTION ***
        buttonApplyDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read only while the toggle is on and the field is not empty; the
                // number is used as given, with no wrap into 0 to 359.
                if (usePredefinedDirection && editTextDirection.getText() != null
                        && editTextDirection.getText().length() != 0) {
                    direction = Integer.parseInt(editTextDirection.getText().toString());
                }
            }
        });

        // *** INITIALIZE CURRENT GPS TEXTVIEW ***
        textViewCurrentAltitude.setText("- " + unitsManager.getMeterFoot());

        // *** HIDE LOADING ***
        frameLayoutLoading.setVisibility(View.GONE);
    }

    // *** CAMERA ***
    public static Camera getCameraInstance() {
        // Opens the default camera; if Camera.open throws, the exception is dropped and null is
        // returned, and the view angles stay unread until a later call succeeds.
        Camera camera = null;

        try {
            camera = Camera.open();

            // Read the view angles only once
            if (horizontalViewAngle == -1) {
                horizontalViewAngle = camera.getParameters().getHorizontalViewAngle();

                verticalViewAngle = camera.getParameters().getVerticalViewAngle();
            }
        } catch (Exception e) {
        }

        return camera;
    }

    private void releaseCamera() {
        if (camera != null) {
            // Releasing frees the camera, and setting the field to null lets onResume, createView
            // and the AR button open it again.
            camera.release();

            camera = null;
        }
    }

    // *** TEXT FIELD ***
    public void setVisibleScrollView(final String title, final String description) {
        // Fills the text field and scrolls back to the top, so a new description starts at its
        // beginning even after a long one was scrolled.
        textViewTitle.setText(title);

        textViewDescription.setText(description);

        scrollView.scrollTo(0, 0);

        frameLayoutTextField.setVisibility(View.VISIBLE);
    }

    // *** LISTENER ***
    private LocationListener locationListener = new LocationListener() {
        // Registered with both the GPS and the network provider in onResume, so updates from
        // either arrive here in turn and each one replaces userLocation; only onLocationChanged
        // does any work.
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

        public void onLocationChanged(Location locationCurrent) {
            // Null locations are ignored, and so is every update while a debug location is active.
            if (locationCurrent != null && !usePredefinedLocation) {
                // Inside the grid, the provider's altitude is replaced by the grid value; outside
                // it, or without grid data, the provider's altitude is kept.
                if (altitudeDataAvailable && checkIfLocationIsInsideBounds(locationCurrent)) {
                    locationCurrent = adjustAltitude(locationCurrent);
                }

                // Setting this volatile field is what ends LoadXmlTask's wait for the first
                // location.
                userLocation = locationCurrent;

                // The null checks cover updates that arrive before findViewsByID and createView
                // have run.
                if (markerUserLocation != null) {
                    markerUserLocation.setPosition(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
                }

                if (imageViewGps != null) {
                    // The same icon chain as in createView.
                    if (userLocation.getAccuracy() > getResources().getInteger(R.integer.gps_accuracy_3)) {
                        imageViewGps.setImageDrawable(getResources().getDrawable(R.drawable.gps_1));
                        imageViewGps.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
                    } else if (userLocation.getAccuracy() > getResources().getInteger(R.integer.gps_accuracy_2)
                            && userLocation.getAccuracy() <= getResources().getInteger(R.integer.gps_accuracy_3)) {
                        imageViewGps.setImageDrawable(getResources().getDrawable(R.drawable.gps_2));
                        imageViewGps.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
                    } else if (userLocation.getAccuracy() > getResources().getInteger(R.integer.gps_accuracy)
                            && userLocation.getAccuracy() <= getResources().getInteger(R.integer.gps_accuracy_2)) {
                        imageViewGps.setImageDrawable(getResources().getDrawable(R.drawable.gps_3));
                        imageViewGps.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
                    } else if (userLocation.getAccuracy() <= getResources().getInteger(R.integer.gps_accuracy)) {
                        imageViewGps.setImageDrawable(getResources().getDrawable(R.drawable.gps_0));
                        imageViewGps.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
                    }
                }

                // Without an altitude in the update, the text keeps its previous value.
                if (textViewCurrentAltitude != null && locationCurrent.hasAltitude()) {
                    textViewCurrentAltitude.setText(unitsManager.getAltitude((int) Math.round(locationCurrent
                            .getAltitude())) + " " + unitsManager.getMeterFoot());
                }

                // *** UPDATE POIs ***
                if (listPOIs != null) {
                    // createView sets listPOIs together with adapterPOIs, so the adapter is usable
                    // whenever this runs. Each update refreshes directions, order, radius and the
                    // list, then redraws the pins without moving the camera.
                    for (int i = 0; i < listPOIs.size(); i++) {
                        listPOIs.get(i).setDirection(userLocation);
                    }

                    arView.setPOIs(listPOIs);

                    arView.sortPOIs();

                    if (listPOIs.size() != 0) {
                        arView.setMaxRadius((int) Math.ceil(listPOIs
                                .get(Math.min(maxPois, listPOIs.size()) - 1).getDistanceFloat()));
                    }

                    adapterPOIs.notifyDataSetChanged();

                    if (!drawPinsTaskIsRunning) {
                        drawPinsTask = new DrawPinsTask();
                        drawPinsTask.execute(false);
                    } else {
                        // Blocks the main thread until the running task notices the flag and
                        // returns.
                        cancelDrawPinsTask = true;

                        // ensure only one instance
                        try {drawPinsTask.get();} catch (Exception e) {e.printStackTrace();}
                        cancelDrawPinsTask = false;

                        drawPinsTask = new DrawPinsTask();
                        drawPinsTask.execute(false);
                    }
                }

                // *** DEBUG ***
                if (showValues) {
                    // The cast truncates toward zero, so 408.9 is shown as "408 m".
                    textViewAltitude.setText((int) locationCurrent.getAltitude() + " m");
                }
            }
        }
    };

    // To check if location is inside of the data file range
    private boolean checkIfLocationIsInsideBounds(Location locationCurrent) {
        // Edges count as inside; the test compares plain degrees, so it relies on west being below
        // east and south below north as stored in the header.
        if (locationCurrent.getLatitude() <= north && locationCurrent.getLongitude() <= east
                && locationCurrent.getLatitude() >= south && locationCurrent.getLongitude() >= west) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds the grid cell for the location and reads its altitude from the asset. Rows count from
     * the southern edge, columns from the western edge, and cells are stored row by row. For
     * example, with 200 columns and tiles 90 m high and 100 m wide, a point 455 m north of the
     * south edge and 1234 m east of the west edge is row 5, column 12, index 200 * 5 + 12 = 1012,
     * read at byte 1012 * 2 + 36 = 2060.
     */
    private Location adjustAltitude(Location locationCurrent) {
        float[] results = new float[3];

        // Rows
        Location.distanceBetween(locationCurrent.getLatitude(), locationCurrent.getLongitude(), south,
                locationCurrent.getLongitude(), results);

        // Calculate distance to border and divide by tile height
        int row = Math.min(rowCount - 1, (int) (results[0] / tileHeight));

        // Columns
        Location.distanceBetween(locationCurrent.getLatitude(), locationCurrent.getLongitude(),
                locationCurrent.getLatitude(), west, results);

        // Math.min moves a point lying exactly on the north or east edge, whose distance would
        // give row rowCount or column columnCount, into the last cell.
        int column = Math.min(columnCount - 1, (int) (results[0] / tileWidth));

        int index = columnCount * row + column;

        try {
            // The asset is opened again for every corrected location, and only two bytes are read
            // after the skip.
            InputStream inputStream = getAssets().open("altitude_data.bin");

            DataInputStream dataInputStream = new DataInputStream(inputStream);

            // Skip the 36 byte header and read the altitude at index
            dataInputStream.skip(index * 2 + 36);

            // The signed 16-bit value becomes the altitude unchanged.
            locationCurrent.setAltitude(dataInputStream.readShort());

            dataInputStream.close();
            inputStream.close();
        } catch (IOException e) {
            // On a read error the location keeps its provider altitude.
            e.printStackTrace();
        }

        return locationCurrent;
    }

    /**
     * Combines smoothed accelerometer and magnetometer readings into an orientation and passes
     * azimuth and pitch in whole degrees to arView.
     */
    private SensorEventListener sensorEventListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        // The smoothed readings; each stays null until its sensor first reports, and after that
        // lowPass keeps updating the same array.
        private float[] valuesAccelerometer = null, valuesMagneticField = null;
        // 4x4 arrays, which getRotationMatrix and remapCoordinateSystem accept as well as 3x3
        // ones.
        private float[] rotationMatrix = new float[16], remappedRotationMatrix = new float[16],
                orientation = new float[3];

        private int azimuth, pitch;

        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // The event's values are copied because lowPass returns its first input as the new
                // state array, and the framework may reuse the event's own array.
                valuesAccelerometer = lowPass(event.values.clone(), valuesAccelerometer);
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                valuesMagneticField = lowPass(event.values.clone(), valuesMagneticField);
            }

            // Orientation can only be computed once both sensors have reported.
            if (valuesAccelerometer != null && valuesMagneticField != null) {
                SensorManager.getRotationMatrix(rotationMatrix, null, valuesAccelerometer, valuesMagneticField);

                // Remap for a device held upright with the camera facing forward
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z,
                        remappedRotationMatrix);

                // azimuth [-pi, pi], pitch [-pi/2, pi/2], roll [-pi, pi]
                SensorManager.getOrientation(remappedRotationMatrix, orientation);

                // *** AZIMUTH ***
                azimuth = (int) Math.round(Math.toDegrees(orientation[0]));

                // Wraps the signed degrees into 0 to 359: -90 becomes 270, and 45 stays 45.
                azimuth = (azimuth + 360) % 360;

                // *** PITCH (NEGATED) ***
                pitch = (int) (Math.round(Math.toDegrees(orientation[1])) * -1);

                // arView is null until findViewsByID has run, so early readings are dropped.
                if (arView != null) {
                    if (usePredefinedDirection) {
                        // The override replaces only the azimuth; pitch is still measured.
                        azimuth = direction;
                    }

                    arView.setDirection(azimuth, pitch);
                }

                // *** DEBUG ***
                if (showValues) {
                    textViewDirection.setText(", " + azimuth + "\u00B0" + " (" + pitch + "\u00B0" + ")");
                }
            }
        }
    };

    // noise reduce
    protected float[] lowPass(float[] input, float[] output) {
        // An exponential moving average with ALPHA = 0.15: each new sample moves the kept value
        // 15% of the way toward it. The first call has no history and returns input itself as the
        // new state.
        if (output != null) {
            for (int i = 0; i < input.length; i++) {
                // For example, a kept value of 10 and a new sample of 20 give 10 + 0.15 * (20 -
                // 10) = 11.5; output is changed in place and returned.
                output[i] = output[i] + ALPHA * (input[i] - output[i]);
            }

            return output;
        }

        return input;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(featureCamera){

            if (locationManager == null) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            }

            try {
                // requestLocationUpdates throws IllegalArgumentException when the provider does
                // not exist on the device; catching it for each provider separately lets the other
                // one still register. Interval and distance come from integer resources.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, getResources().getInteger(
                        R.integer.gps_interval), getResources().getInteger(R.integer.gps_distance), locationListener);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, getResources().getInteger(
                        R.integer.gps_interval), getResources().getInteger(R.integer.gps_distance), locationListener);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (sensorManager == null) {
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            }

            // Both sensors feed the same listener, which tells them apart by sensor type.
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

            // On the first resume the views have not been looked up yet, so frameLayoutAR is null
            // and createView adds the preview later; on later resumes the preview removed by
            // onPause is added back here.
            if (camera == null) {
                camera = getCameraInstance();
            }

            if (cameraPreview == null) {
                cameraPreview = new CameraPreview(context, camera, aspectRatio);
            }

            if (frameLayoutAR != null && frameLayoutAR.getChildCount() == 3) {
                frameLayoutAR.addView(cameraPreview, 0);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(featureCamera){

            if (locationManager != null) {
                // One call stops both providers, since both were registered with the same
                // listener.
                locationManager.removeUpdates(locationListener);
            }

            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorEventListener);
            }

            // The camera is released on every pause, and the preview is dropped so that onResume
            // builds one for the newly opened camera.
            releaseCamera();

            if (frameLayoutAR != null) {
                frameLayoutAR.removeView(cameraPreview);
            }

            cameraPreview = null;
        }
    }

    // *** TASKS ***
    private class DrawPinsTask extends AsyncTask<Boolean, Void, Integer> {
        /**
         * Rebuilds the map pins for the current adapter items. onPreExecute clears the map on the
         * main thread, doInBackground builds marker options and their bounds on a worker thread,
         * and onPostExecute adds the markers and maps them to POIs. moveCamera is the single
         * parameter: true fits the camera to the pins, false leaves the camera alone.
         */
        private boolean moveCamera;

        @Override
        protected void onPreExecute() {
            // Set on the main thread inside execute(), before the worker starts, so callers
            // checking the flag right after execute see the new task as running.
            drawPinsTaskIsRunning = true;

            // The loading overlay stays until onPostExecute of the current task hides it.
            frameLayoutLoadingMap.setVisibility(View.VISIBLE);

            // *** MAP (RENEW POI PINS) ***
            googleMap.clear();

            // re adds the position marker
            markerOptionsUserLocation.position(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));

            // googleMap.clear() also removed the user marker, so it is added again at the current
            // userLocation, and markerUserLocation now names the new marker.
            markerUserLocation = googleMap.addMarker(markerOptionsUserLocation);
        }

        @Override
        protected Integer doInBackground(Boolean... temp) {
            moveCamera = temp[0];

            // New lists and a new mapping each run; the mapping stays empty until onPostExecute
            // fills it, so a marker click in between finds no POI.
            listMarkerOptions = new ArrayList<MarkerOptions>();
            listMarkerItemIndex = new ArrayList<Integer>();

            hashMapMarkerMapping = new HashMap<String, POI>();

            // Reset so that this run's extremes start from its first pin.
            maxMinLatitudeSet = false;
            maxMinLongitudeSet = false;

            // The flags are checked before each item, so a cancel or back press takes effect
            // between items.
            for (int i = 0; i < adapterPOIs.getCount(); i++) {
                // A back press or a cancel request ends the loop early. Only the cancel flag is
                // reset here; the caller waits for this task to return before it starts the next one.
                if (backPressed) {
                    return -1;
                } else if (cancelDrawPinsTask) {
                    cancelDrawPinsTask = false;

                    return -1;
                }

                POI poi = adapterPOIs.getItem(i);

                // A coordinate of -1 marks a missing value; such POIs get no pin and do not affect
                // the bounds.
                if (poi.getLatitude() != -1 && poi.getLongitude() != -1) {
                    double vTemp = poi.getLatitude();

                    // *** MARKER ***
                    listMarkerOptions.add(new MarkerOptions().position(new LatLng(poi.getLatitude(), poi
                            .getLongitude())).title(poi.getTitle()).snippet("").icon(
                            BitmapDescriptorFactory.fromResource(R.drawable.pin_blue_small)));
                    // The adapter position is recorded because skipped POIs would otherwise shift
                    // the pairing of markers and items.
                    listMarkerItemIndex.add(i);

                    // *** CALCULATE BOUNDS FOR CAMERA VIEW ***
                    if (maxMinLatitudeSet) {
                        // The first value sets both extremes, so no later value can be both above
                        // the maximum and below the minimum, and one else-if is enough.
                        if (vTemp > maxLat) {
                            maxLat = vTemp;
                        } else if (vTemp < minLat) {
                            minLat = vTemp;
                        }
                    } else {
                        // initialize min, max with current
                        maxLat = vTemp;
                        minLat = vTemp;

                        maxMinLatitudeSet = true;
                    }

                    vTemp = poi.getLongitude();

                    if (maxMinLongitudeSet) {
                        if (vTemp > maxLon) {
                            maxLon = vTemp;
                        } else if (vTemp < minLon) {
                            minLon = vTemp;
                        }
                    } else {
                        // initialize min, max with current
                        maxLon = vTemp;
                        minLon = vTemp;

                        maxMinLongitudeSet = true;
                    }
                }
            }

            // SW,NE ordered
            latLngBounds = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));

            // If no POI had coordinates, the extremes keep their old values, but the bounds then
            // go unused because there are no markers.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer temp) {
            // A cancelled or replaced task draws nothing and leaves the running flag to the new one.
            if (temp != 0 || this != drawPinsTask) {
                return;
            }

            for (int i = 0; i < listMarkerOptions.size(); i++) {
                // The markers are added here on the main thread, since the map may only be changed
                // there.
                Marker marker = googleMap.addMarker(listMarkerOptions.get(i));

                // Markers are paired with adapter items through listMarkerItemIndex.
                POI poi = adapterPOIs.getItem(listMarkerItemIndex.get(i));

                // Reopen the info window of the previously selected POI
                if (activePOI != null && poi == activePOI) {
                    marker.showInfoWindow();
                }

                // Marker ids exist only once the map has added the marker, so the click lookup
                // table is filled here.
                hashMapMarkerMapping.put(marker.getId(), poi);
            }

            if (moveCamera && listMarkerOptions.size() > 0) {
                // With several pins the bounds get a padding of 24 dp in pixels, rounded: at
                // density 2.75 that is 24 * 2.75 + 0.5 = 66.5, cast to 66. A single pin is
                // centered at the zoom level from resources instead, since its bounds would be a
                // single point.
                if (listMarkerOptions.size() > 1) {

                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) (24 * context
                            .getResources().getDisplayMetrics().density + 0.5f)));
                } else {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(listMarkerOptions.get(0).getPosition(),
                            getResources().getInteger(R.integer.default_zoom)));
                }
            }

            frameLayoutLoadingMap.setVisibility(View.GONE);

            // Cleared only by the task that is still current; a replaced task has already returned
            // above.
            drawPinsTaskIsRunning = false;
        }
    }

    /**
     * Loads and parses the feed on a worker thread and waits for the first location. The result
     * code picks what onPostExecute shows: 0 builds the views, 1 means the feed could not be
     * loaded or parsed, 2 means neither location provider is enabled, and -1, after a back press,
     * shows nothing.
     */
    private class LoadXmlTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... temp) {
            // Check if GPS provider or Network provider for GPS coordinates available
            if (!((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                    .isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                    !((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                            .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Checked before any network work, so nothing is downloaded when no location can
                // arrive.
                return 2;
            }

            // Initialize unitsManager
            unitsManager = UnitsManager.getInstance(context);

            // getExtras() returns null when the intent carries no extras, so the starting intent
            // must provide "url".
            url = getIntent().getExtras().getString("url");

            // A null stream means the download gave no data, and the cached copy is used instead.
            data = HttpManager.getInstance(context).httpGetInputStream(url);

            if (data != null) {
                online = true;

                // After a successful save the feed is read back from the cache for parsing; online
                // stays true either way, so state elements are read.
                if (CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data)) {
                    data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
                }

                // The views are looked up here, before parsing, and createView uses them later.
                findViewsByID();

                if (!generateList()) {
                    return 1;
                }
            } else {
                // Offline path: online stays false, so state elements are skipped during parsing.
                data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);

                if (data == null) {
                    return 1;
                }

                findViewsByID();

                if (!generateList()) {
                    return 1;
                }
            }

            // Update UI with a progress update
            publishProgress();

            // Waiting for location
            while (userLocation == null && !backPressed) {
            }

            // The empty loop just above spins until the location listener sets userLocation or the
            // user presses back; the progress update before it tells the user that a location is
            // being determined.
            if (backPressed) {
                return -1;
            }

            // User location marker
            markerOptionsUserLocation = new MarkerOptions();
            // The user marker options are prepared here because createView and every DrawPinsTask
            // add the user marker from them.
            markerOptionsUserLocation.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location));
            // Anchored at the icon's center, so the icon sits over the position.
            markerOptionsUserLocation.anchor(0.5f, 0.5f);
            markerOptionsUserLocation.position(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));

            return 0;
        }

        @Override
        protected void onProgressUpdate(Void... temp) {
            // Runs on the main thread after publishProgress.
            TextView textViewLoading = (TextView) findViewById(R.id.textViewLoading);
            textViewLoading.setText(getResources().getString(R.string.location_determination));
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            if (responseCode == 0) {
                createView();
            } else if (responseCode == 1) {
                // The message layout replaces the loading layout; its text comes from the layout
                // itself.
                LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
                LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);

                linearLayoutLoading.setVisibility(View.GONE);
                linearLayoutMessage.setVisibility(View.VISIBLE);
            } else if (responseCode == 2) {
                ProgressBar progressBarLoading = (ProgressBar) findViewById(R.id.progressBarLoading);
                TextView textViewLoading = (TextView) findViewById(R.id.textViewLoading);

                // The spinner is hidden while the loading layout stays, now asking the user to
                // turn on location services.
                progressBarLoading.setVisibility(View.GONE);
                textViewLoading.setText(getResources()
                        .getString(
                                R.string.location_determination_failed_activate_the_location_services));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the flag ends LoadXmlTask's wait for a location and
        // stops a running DrawPinsTask at its next item.
        super.onBackPressed();

        backPressed = true;
    }
}
