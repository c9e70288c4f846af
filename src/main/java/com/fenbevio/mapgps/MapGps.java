/*
 * Shows a large map image from the assets in a zoomable view and marks the device position on it.
 * It can also overlay categories of points parsed from XML. The "sos" extra picks one of two
 * modes. In the normal mode, LoadXmlTask gets the category XML from the network or the cache and
 * runs generateList in the background, and createView then builds the zoom controls and one button
 * per category on the UI thread. In the sos mode, LoadXmlTaskSos reads only the map's location
 * calibration, and createViewSos makes a frame that opens the dialer. Fixes from the location
 * listener go into the latitude and longitude fields, and the update tasks turn them into image
 * pixels through matchUserLocation.
 */
package com.fenbevio.mapgps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevio.R;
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

/**
 * Most fields below are written by a background task or the location listener and read later on
 * the UI thread in onPostExecute or click handlers.
 */
public class MapGps extends ActivityStatistics {

    /**
     * Set in onCreate only on the branch that starts a loading task; generateList, generateListSos
     * and showToast use it.
     */
    private Context context;

    /**
     * Load tasks check this at the end of doInBackground and return -1, so onPostExecute builds no
     * views after the user has left.
     */
    private boolean backPressed = false;

    /**
     * Category XML stream, from the network or the cache; the second parser in generateList reads
     * it.
     */
    private InputStream data;

    /**
     * -1 means no fix has arrived yet; the update tasks test longitude against -1 to report that
     * case.
     */
    private double latitude = -1;

    private double longitude = -1;

    /**
     * True only when the category XML was downloaded in this run; status colours are parsed only
     * then, so cached data keeps statusColor at -1.
     */
    private boolean online = false;

    /**
     * Index of the selected category button, or -1 for none; it also equals that button's view id,
     * set in createView.
     */
    private int activeButton = -1;

    /**
     * Cleared when the gps tiles asset cannot be opened in generateList; createView then hides the
     * location button and skips the circle attributes.
     */
    private boolean locationDetecting = true;

    /**
     * In sos mode only the first matched fix moves the view to the user; later fixes just move the
     * marker.
     */
    private boolean setUserLocationForTheFirstTime = true;

    private boolean sos;

    private String url;

    /**
     * Prefix for the asset names "_2.jpg" and "_gps_tiles.xml"; only the normal mode replaces it
     * from the intent, so the sos mode uses this default.
     */
    private String placeholder = "skimap";

    /**
     * -1.0 means no minLatitude was read from the tiles header; matchUserLocation then uses the
     * per-tile lookup, and generateList scales plain x/y with skimapWidth. longitudeRange is only
     * meaningful once latitudeRange is set.
     */
    private double latitudeRange = -1.0;
    private double longitudeRange;

    /**
     * Full pixel size of the map image from the region decoder; maxZoom and the latitude/longitude
     * to pixel mapping both depend on it.
     */
    private int bitmapWidth;
    private int bitmapHeight;

    private BitmapRegionDecoder bitmapRegionDecoder;

    private DynamicZoomControl mZoomControl;

    private float maxZoom;

    private ImageZoomView mZoomView;

    private double maxLatitude;

    private double minLatitude;

    private double maxLongitude;

    private double minLongitude;

    /**
     * Width of the reference map that tile x/y values and circleRadius are measured in, read from
     * skimapWidth in the tiles file.
     */
    private int mapWidthUserLocation;

    private int radiusUserLocation;

    /**
     * Pixel position of the last match in full-image coordinates; matchUserLocation resets both to
     * -1, which means outside the covered area.
     */
    private int userLocationX;

    private int userLocationY;

    /**
     * bitmapWidth divided by mapWidthUserLocation, set in createView and createViewSos; for
     * example 4000 / 2000 gives 2.0, so a tile at x 150 lands at 300.
     */
    private float scaleFactorUserLocation;

    private FrameLayout frameLayoutLoading;

    private LinearLayout linearLayoutScrollView;

    private View layoutToast;

    private ImageView imageViewLocation;

    private FrameLayout frameLayoutSos;

    private LoadXmlTask loadXmlTask;

    private LoadXmlTaskSos loadXmlTaskSos;

    private LongPressZoomListener mZoomListener;

    private String colorUserLocation;

    private LocationManager locationManager;

    /**
     * The same listener is registered for the GPS and network providers, so the latest fix from
     * either one overwrites the fields.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onLocationChanged(Location location) {
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                // In sos mode every fix starts a new task so the marker follows the user; the
                // normal mode waits for a tap on the location button.
                if (sos) {
                    updateUserLocationTaskSos = new UpdateUserLocationTaskSos();
                    updateUserLocationTaskSos.execute();
                }
            }
        }
    };

    private UpdateUserLocationTask updateUserLocationTask;

    private UpdateUserLocationTaskSos updateUserLocationTaskSos;

    /**
     * Filled by generateList; the position of each category in the list is the id given to its
     * button in createView.
     */
    private List<Category> listCategories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sos extra chooses the mode and defaults to false.
        sos = getIntent().getExtras().getBoolean("sos", false);

        if (!sos) {
            placeholder = getIntent().getExtras().getString("placeholder");
            setContentView(R.layout.map_gps);

            // BitmapRegionDecoder exists only from API 10, so older devices get a message instead
            // of the map.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                context = this;
                loadXmlTask = new LoadXmlTask();
                loadXmlTask.execute();
            } else {
                TextView textView3 = (TextView) findViewById(R.id.textView3);
                textView3.setText(getResources().getString(R.string.we_are_sorry_for_this_view_at_least_android_2_3_3_is_required));
                findViewById(R.id.linearLayoutLoading).setVisibility(View.GONE);
                findViewById(R.id.linearLayoutMessage).setVisibility(View.VISIBLE);
            }

        } else {
            // The sos screen keeps the status bar, shows an action bar and is locked to portrait.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.sos);
            initializeActionBar(true, false);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                context = this;
                loadXmlTaskSos = new LoadXmlTaskSos();
                loadXmlTaskSos.execute();
            } else {
                // Without region decoding, the sos frame fills the screen and acts only as a
                // button that opens the dialer with the "url" extra as the number.
                FrameLayout frameLayoutSos = (FrameLayout) findViewById(R.id.frameLayoutSos);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                frameLayoutSos.setLayoutParams(layoutParams);

                frameLayoutSos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getIntent().getExtras().getString("url")));
                        startActivity(dial);
                    }
                });

                findViewById(R.id.imageZoomView).setVisibility(View.GONE);
                findViewById(R.id.frameLayoutLoading).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs inside LoadXmlTask.doInBackground before generateList, which needs mZoomView; it also
     * fetches the LocationManager if onResume has not.
     */
    private void findViewsByID() {
        mZoomView = (ImageZoomView) findViewById(R.id.imageZoomView);
        frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
        imageViewLocation = (ImageView) findViewById(R.id.imageViewLocation);
        linearLayoutScrollView = (LinearLayout) findViewById(R.id.linearLayoutScrollView);
        layoutToast = getLayoutInflater().inflate(R.layout.layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Reads the map image size and the tiles header, then parses the category XML. It returns
     * false on an XML error in either part and on an IO error in the category part. A missing
     * tiles asset only turns off location detection.
     */
    private boolean generateList() {
        mZoomView.setPlaceholder(placeholder);
        try {
            InputStream is = context.getAssets().open(placeholder + "_2.jpg");
            bitmapRegionDecoder = BitmapRegionDecoder.newInstance(is, false);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The image size is needed before the category parse, because skimapWidth scaling and
        // getX/getY use it.
        bitmapWidth = bitmapRegionDecoder.getWidth();
        bitmapHeight = bitmapRegionDecoder.getHeight();

        try {
            //gps_tiles.xml
            boolean gpsTilesDetecting = true;
            InputStream stream = getAssets().open(placeholder + "_gps_tiles.xml");
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser myParser = factory.newPullParser();
            myParser.setInput(stream, null);
            int event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (myParser.getName().compareToIgnoreCase("skimapWidth") == 0) {
                            mapWidthUserLocation = Integer.parseInt(myParser.nextText());
                        } else if (myParser.getName().compareToIgnoreCase("circleColor") == 0) {
                            colorUserLocation = myParser.nextText();
                        } else if (myParser.getName().compareToIgnoreCase("circleRadius") == 0) {
                            radiusUserLocation = Integer.parseInt(myParser.nextText());
                            gpsTilesDetecting = false;
                        } else if (myParser.getName().compareToIgnoreCase("maxLatitude") == 0) {
                            maxLatitude = Double.parseDouble(myParser.nextText());
                        } else if (myParser.getName().compareToIgnoreCase("minLatitude") == 0) {
                            minLatitude = Double.parseDouble(myParser.nextText());
                            // The range is computed when minLatitude arrives, so maxLatitude must
                            // come earlier in the file; the same holds for the longitude pair.
                            latitudeRange = maxLatitude - minLatitude;
                        } else if (myParser.getName().compareToIgnoreCase("maxLongitude") == 0) {
                            maxLongitude = Double.parseDouble(myParser.nextText());
                        } else if (myParser.getName().compareToIgnoreCase("minLongitude") == 0) {
                            minLongitude = Double.parseDouble(myParser.nextText());
                            longitudeRange = maxLongitude - minLongitude;
                        }
                        break;
                }
                if (gpsTilesDetecting) {
                    event = myParser.next();
                } else {
                    // This break is outside the switch, so it leaves the while loop once the
                    // header has been read.
                    break;
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            // Without a tiles file, parsing still continues with the categories, and only the
            // location features are dropped.
            locationDetecting = false;
        }

        // Runs a small state machine: an <elements> tag switches to element mode, and the tags
        // inside it fill per-element locals until </element>. Outside it, title, icon and style
        // belong to the current category until </category>.
        try {
            listCategories = new ArrayList<Category>();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser myParser = factory.newPullParser();
            myParser.setInput(data, null);
            int event = myParser.getEventType();
            String title = "";
            int icon = -1;
            String style = "";

            boolean elements = false;
            int x = -1;
            int y = -1;
            String elementTitle = "";
            String elementSubTitle = "";
            String type = "";
            String url = "";
            int statusColor = -1;
            int defaultColor = -1;
            Bitmap iconElement = null;
            String number = "";

            List<Element> listElements = new ArrayList<Element>();
            Element elementObject;
            // Stays -1 unless a skimapWidth tag appears outside <elements> while no latitude range
            // is known; for example, a 4000-wide image with skimapWidth 2000 gives 2.0, so x 150
            // becomes 300.
            float scaleFactor = -1.0f;

            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (myParser.getName().compareToIgnoreCase("elements") == 0) {
                            elements = true;
                            break;
                        }
                        if (elements) {
                            if (myParser.getName().compareToIgnoreCase("title") == 0) {
                                elementTitle = myParser.nextText();
                            } else if (myParser.getName().compareToIgnoreCase("subTitle") == 0) {
                                elementSubTitle = myParser.nextText();
                            } else if (myParser.getName().compareToIgnoreCase("type") == 0) {
                                type = myParser.nextText();
                            } else if (myParser.getName().compareToIgnoreCase("url") == 0) {
                                url = myParser.nextText();
                            } else if (myParser.getName().compareToIgnoreCase("status") == 0) {
                                // When offline, nextText is not called; the parser then steps
                                // through the text as a normal event. A malformed colour leaves
                                // statusColor at -1.
                                if (online) {
                                    try {
                                        statusColor = Color.parseColor(myParser.nextText());
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            } else if (myParser.getName().compareToIgnoreCase("circleColor") == 0) {
                                defaultColor = Color.parseColor(myParser.nextText());
                            } else if (myParser.getName().compareToIgnoreCase("icon") == 0) {
                                try {
                                    // The part of the icon text before the first dot names an
                                    // R.drawable field that is read by reflection, so "name.png"
                                    // looks up the field "name"; a failed lookup leaves
                                    // iconElement null.
                                    int id = R.drawable.class.getField(myParser.nextText().split("\\.")[0]).getInt(null);
                                    iconElement = BitmapFactory.decodeResource(getResources(), id);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else if (myParser.getName().compareToIgnoreCase("number") == 0) {
                                number = myParser.nextText();
                            } else if (myParser.getName().compareToIgnoreCase("x") == 0) {
                                x = (int) (Integer.parseInt(myParser.nextText()) * scaleFactor);
                            } else if (myParser.getName().compareToIgnoreCase("y") == 0) {
                                y = (int) (Integer.parseInt(myParser.nextText()) * scaleFactor);
                            } else if (myParser.getName().compareToIgnoreCase("latitude") == 0) {
                                // With a latitude range, elements can give geographic coordinates;
                                // getY and getX turn them into full-image pixels.
                                y = getY(Double.parseDouble(myParser.nextText()));
                            } else if (myParser.getName().compareToIgnoreCase("longitude") == 0) {
                                x = getX(Double.parseDouble(myParser.nextText()));
                            }
                        } else {
                            if (myParser.getName().compareToIgnoreCase("title") == 0) {
                                title = myParser.nextText();
                            } else if (myParser.getName().compareToIgnoreCase("icon") == 0) {
                                try {
                                    icon = R.drawable.class.getField(myParser.nextText().split("\\.")[0]).getInt(null);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else if (myParser.getName().compareToIgnoreCase("style") == 0) {
                                style = myParser.nextText();
                            } else if (myParser.getName().compareToIgnoreCase("skimapWidth") == 0) {
                                // Only the first numeric read consumes the tag text; in linear
                                // mode the tag is skipped.
                                if (latitudeRange == -1.0) {
                                    scaleFactor = (float) bitmapWidth / Integer.parseInt(myParser.nextText());
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // A finished element is stored, and its locals go back to their defaults
                        // so the next element does not inherit values.
                        if (myParser.getName().compareToIgnoreCase("element") == 0) {
                            elementObject = new Element(elementTitle, elementSubTitle, type, url,
                                    statusColor, defaultColor, iconElement, number, x, y);
                            listElements.add(elementObject);
                            elementTitle = "";
                            elementSubTitle = "";
                            type = "";
                            url = "";
                            statusColor = -1;
                            defaultColor = -1;
                            iconElement = null;
                            number = "";
                            x = -1;
                            y = -1;
                        } else if (myParser.getName().compareToIgnoreCase("category") == 0) {
                            // The category gets the accumulated element list, and a fresh list
                            // starts for the next category.
                            listCategories.add(new Category(title, icon, listElements, style));
                            title = "";
                            icon = -1;
                            listElements = new ArrayList<Element>();
                        } else if (myParser.getName().compareToIgnoreCase("elements") == 0) {
                            elements = false;
                        }
                        break;
                }
                event = myParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Runs on the UI thread after the load, when mZoomView has a measured size. It wires the zoom
     * control, listener and view to one ZoomState, then adds one button per category and hides the
     * loading overlay.
     */
    private void createView() {
        mZoomControl = new DynamicZoomControl();
        // The larger ratio of image to view size on either axis; for example, a 4000x3000 image in
        // an 800x1200 view gives max(5.0, 2.5) = 5.0.
        maxZoom = Math.max((float) bitmapWidth / mZoomView.getWidth(), (float) bitmapHeight / mZoomView.getHeight());
        mZoomListener = new LongPressZoomListener(getApplicationContext(), maxZoom, mZoomView);
        mZoomListener.setZoomControl(mZoomControl);
        mZoomView.setZoomState(mZoomControl.getZoomState());
        mZoomView.setBitmapRegionDecoder(bitmapRegionDecoder, maxZoom);

        scaleFactorUserLocation = (float) bitmapWidth / mapWidthUserLocation;

        if (locationDetecting) {
            // The circle radius is given in reference-map units and scaled to image pixels; for
            // example, radius 10 at factor 2.0 gives 20.
            mZoomView.setUserLocationAttributes((int) (radiusUserLocation * scaleFactorUserLocation), colorUserLocation);
        }

        mZoomView.setOnTouchListener(mZoomListener);
        // The aspect quotient comes from the view, and it must be set before resetZoomState zooms.
        mZoomControl.setAspectQuotient(mZoomView.getAspectQuotient());
        resetZoomState();

        if (locationDetecting) {
            imageViewLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap starts a fresh task, because an AsyncTask instance can only be
                    // executed once.
                    updateUserLocationTask = new UpdateUserLocationTask();
                    updateUserLocationTask.execute();
                }
            });
        } else {
            imageViewLocation.setVisibility(View.GONE);
            findViewById(R.id.linearLayoutSpace).setVisibility(View.GONE);
        }

        LayoutInflater inflater = getLayoutInflater();
        FrameLayout frameLayoutButton;
        ImageView imageViewIcon;

        for (int i = 0; i < listCategories.size(); i++) {
            final Category category = listCategories.get(i);
            frameLayoutButton = (FrameLayout) inflater.inflate(R.layout.frame_layout_button_map_gps, null);
            imageViewIcon = (ImageView) frameLayoutButton.findViewById(R.id.imageViewIcon);
            imageViewIcon.setImageResource(category.getIcon());
            // The button index doubles as the view id, so the click handler can find both the
            // category and the previously active button.
            imageViewIcon.setId(i);
            imageViewIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView imageView = (ImageView) v;
                    // Tapping the active button deselects it and clears the overlay; tapping
                    // another button moves the highlight and shows that category's elements.
                    if (activeButton == imageView.getId()) {
                        imageView.setBackgroundResource(R.drawable.button_map_gps_inactive);
                        imageView.clearColorFilter();
                        activeButton = -1;
                        mZoomView.setElements(null, "");
                    } else {
                        imageView.setBackgroundResource(R.drawable.button_map_gps_active);
                        imageView.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                        if (activeButton != -1) {
                            // Looks up the old button by child index, which works because the
                            // scroll layout receives these buttons in category order.
                            ImageView temp = (ImageView) linearLayoutScrollView.getChildAt(activeButton).findViewById(activeButton);
                            temp.setBackgroundResource(R.drawable.button_map_gps_inactive);
                            temp.clearColorFilter();
                        }
                        activeButton = imageView.getId();
                        mZoomView.setElements(listCategories.get(imageView.getId()).getElements(), listCategories.get(imageView.getId()).getStyle());
                    }
                }
            });
            linearLayoutScrollView.addView(frameLayoutButton);
        }
        frameLayoutLoading.setVisibility(View.GONE);
    }

    /**
     * Centres the pan at 0.5/0.5 and sets zoom 1, notifies observers, and then applies the current
     * maxZoom to the control.
     */
    private void resetZoomState() {
        mZoomControl.getZoomState().setPanX(0.5f);
        mZoomControl.getZoomState().setPanY(0.5f);
        mZoomControl.getZoomState().setZoom(1f);
        mZoomControl.getZoomState().notifyObservers();
        mZoomControl.setMaxZoom(maxZoom);
        mZoomControl.zoom(1f, 0, 0);
    }

    /**
     * The activity handles configuration changes itself here. After a rotation, the view's new
     * size is known only after the next layout, so maxZoom is recomputed in a one-shot global
     * layout listener. It skips this when the map was never built.
     */
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (mZoomListener != null) {
            ViewTreeObserver viewTreeObserver = mZoomView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    maxZoom = Math.max((float) bitmapWidth / mZoomView.getWidth(), (float) bitmapHeight / mZoomView.getHeight());
                    mZoomListener.setMaxZoom(maxZoom);
                    mZoomView.setMaxZoom(maxZoom);
                    resetZoomState();
                    // Removing itself keeps the recomputation to a single run per configuration
                    // change.
                    mZoomView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
    }

    /**
     * Result codes: 0 means a match, -1 means no fix yet, and -2 means the fix is outside the
     * covered area. Each code selects the view update or toast in onPostExecute.
     */
    private class UpdateUserLocationTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            if (longitude == -1) {
                return -1;
            } else {
                matchUserLocation();
                // matchUserLocation sets X and Y together, so checking Y alone tells whether a
                // match was found.
                if (userLocationY != -1) {
                    return 0;
                } else {
                    return -2;
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            if (result == 0) {
                mZoomView.showUserLocation(true);
                // The fling is stopped before the view moves to the user, so the pan is not
                // overridden by leftover momentum.
                mZoomControl.stopFling();
                mZoomView.updateUserLocation(userLocationX, userLocationY);
            } else if (result == -1) {
                // With no fix yet, an enabled provider means "still searching", and no enabled
                // provider asks the user to turn location services on.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    showToast(getResources().getString(R.string.location_determination_is_still_in_progress));
                } else {
                    showToast(getResources().getString(R.string.location_determination_failed_activate_the_location_services));
                }
            } else if (result == -2) {
                showToast(getResources().getString(R.string.you_are_located_outside_the_covered_area));
            }
        }
    }

    /**
     * Turns the current fix into full-image pixels. With a latitude range it checks the fix
     * against the bounds and interpolates with getX/getY. Otherwise it parses the tiles file again
     * on every call and takes the x/y of the first <tile> whose bounds contain the fix, scaled by
     * scaleFactorUserLocation.
     */
    private void matchUserLocation() {
        // The reset makes a miss report -1 instead of a stale earlier position.
        userLocationX = -1;
        userLocationY = -1;

        if (latitudeRange != -1.0) {
            if (latitude <= maxLatitude && latitude >= minLatitude && longitude <= maxLongitude && longitude >= minLongitude) {
                userLocationX = getX(longitude);
                userLocationY = getY(latitude);
            }
        } else {
            try {//gps_tiles.xml
                InputStream stream = getAssets().open(placeholder + "_gps_tiles.xml");
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser myParser = factory.newPullParser();
                myParser.setInput(stream, null);
                int event = myParser.getEventType();
                double maxLatitude = -1.0;
                double minLatitude = -1.0;
                double maxLongitude = -1.0;
                double minLongitude = -1.0;
                int x = -1;
                int y = -1;
                while (event != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            if (myParser.getName().compareToIgnoreCase("maxLatitude") == 0) {
                                maxLatitude = Double.parseDouble(myParser.nextText());
                            } else if (myParser.getName().compareToIgnoreCase("minLatitude") == 0) {
                                minLatitude = Double.parseDouble(myParser.nextText());
                            } else if (myParser.getName().compareToIgnoreCase("maxLongitude") == 0) {
                                maxLongitude = Double.parseDouble(myParser.nextText());
                            } else if (myParser.getName().compareToIgnoreCase("minLongitude") == 0) {
                                minLongitude = Double.parseDouble(myParser.nextText());
                            } else if (myParser.getName().compareToIgnoreCase("x") == 0) {
                                x = Integer.parseInt(myParser.nextText());
                            } else if (myParser.getName().compareToIgnoreCase("y") == 0) {
                                y = Integer.parseInt(myParser.nextText());
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // Containment is tested when a tile closes, after all of its bounds
                            // and coordinates have been read; returning here makes the first
                            // matching tile win.
                            if (myParser.getName().compareToIgnoreCase("tile") == 0) {
                                if (latitude <= maxLatitude && latitude >= minLatitude && longitude <= maxLongitude && longitude >= minLongitude) {
                                    // For example, a tile with x 100 and y 50 at factor 2.0 places
                                    // the user at 200, 100.
                                    userLocationX = (int) (x * scaleFactorUserLocation);
                                    userLocationY = (int) (y * scaleFactorUserLocation);
                                    return;
                                }
                            }
                            break;
                    }
                    event = myParser.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reuses the layout inflated once in findViewsByID and only swaps its text before each short
     * toast.
     */
    private void showToast(String content) {
        TextView textView = (TextView) layoutToast.findViewById(R.id.textView);
        textView.setText(content);
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layoutToast);
        toast.show();
    }

    /**
     * The sos version of findViewsByID, with no category bar, location button or toast layout.
     */
    private void findViewsByIDSos() {
        mZoomView = (ImageZoomView) findViewById(R.id.imageZoomView);
        frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
        frameLayoutSos = (FrameLayout) findViewById(R.id.frameLayoutSos);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Does the same image and tiles-header read as generateList but has no category parse. A
     * missing tiles file counts as failure here, because the sos map has no other content.
     */
    private boolean generateListSos() {
        mZoomView.setPlaceholder(placeholder);
        try {
            InputStream is = context.getAssets().open(placeholder + "_2.jpg");
            bitmapRegionDecoder = BitmapRegionDecoder.newInstance(is, false);
        } catch (IOException e) {
            e.printStackTrace();
        }

        bitmapWidth = bitmapRegionDecoder.getWidth();
        bitmapHeight = bitmapRegionDecoder.getHeight();

        try {
            boolean gpsTilesDetecting = true;
            InputStream stream = getAssets().open(placeholder + "_gps_tiles.xml");
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser myParser = factory.newPullParser();
            myParser.setInput(stream, null);
            int event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (myParser.getName().compareToIgnoreCase("skimapWidth") == 0) {
                            mapWidthUserLocation = Integer.parseInt(myParser.nextText());
                        } else if (myParser.getName().compareToIgnoreCase("circleColor") == 0) {
                            colorUserLocation = myParser.nextText();
                        } else if (myParser.getName().compareToIgnoreCase("circleRadius") == 0) {
                            radiusUserLocation = Integer.parseInt(myParser.nextText());
                            gpsTilesDetecting = false;
                        } else if (myParser.getName().compareToIgnoreCase("maxLatitude") == 0) {
                            maxLatitude = Double.parseDouble(myParser.nextText());
                        } else if (myParser.getName().compareToIgnoreCase("minLatitude") == 0) {
                            minLatitude = Double.parseDouble(myParser.nextText());
                            latitudeRange = maxLatitude - minLatitude;
                        } else if (myParser.getName().compareToIgnoreCase("maxLongitude") == 0) {
                            maxLongitude = Double.parseDouble(myParser.nextText());
                        } else if (myParser.getName().compareToIgnoreCase("minLongitude") == 0) {
                            minLongitude = Double.parseDouble(myParser.nextText());
                            longitudeRange = maxLongitude - minLongitude;
                        }
                        break;
                }

                if (gpsTilesDetecting) {
                    event = myParser.next();
                } else {
                    break;
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sets up the dialer tap and the same zoom wiring as createView, without category buttons or a
     * location button. The marker then appears only through UpdateUserLocationTaskSos.
     */
    private void createViewSos() {
        frameLayoutSos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getIntent().getExtras().getString("url")));
                startActivity(dial);
            }
        });

        mZoomControl = new DynamicZoomControl();
        maxZoom = Math.max((float) bitmapWidth / mZoomView.getWidth(), (float) bitmapHeight / mZoomView.getHeight());
        mZoomListener = new LongPressZoomListener(getApplicationContext(), maxZoom, mZoomView);
        mZoomListener.setZoomControl(mZoomControl);
        mZoomView.setZoomState(mZoomControl.getZoomState());
        mZoomView.setBitmapRegionDecoder(bitmapRegionDecoder, maxZoom);

        scaleFactorUserLocation = (float) bitmapWidth / mapWidthUserLocation;

        if (locationDetecting) {
            mZoomView.setUserLocationAttributes((int) (radiusUserLocation * scaleFactorUserLocation), colorUserLocation);
        }

        mZoomView.setOnTouchListener(mZoomListener);
        mZoomControl.setAspectQuotient(mZoomView.getAspectQuotient());
        resetZoomState();

        frameLayoutLoading.setVisibility(View.GONE);
    }

    /**
     * Result 0 builds the sos map, and 1 keeps only the dialer frame. -1, after back was pressed,
     * leaves the views untouched.
     */
    private class LoadXmlTaskSos extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            findViewsByIDSos();
            if (!generateListSos()) {
                return 1;
            }

            if (backPressed) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 0) {
                createViewSos();
            } else if (result == 1) {
                frameLayoutSos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getIntent().getExtras().getString("url")));
                        startActivity(dial);
                    }
                });

                mZoomView.setVisibility(View.GONE);
                frameLayoutLoading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tries the network first, caches and reopens the download when the save reports success, and
     * otherwise falls back to the cache. Result 1, for no data or failed parsing, shows the
     * message layout; 0 builds the map.
     */
    private class LoadXmlTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {

            url = getIntent().getExtras().getString("url");
            // The url extra is the category feed address here, while the sos mode uses the same
            // extra as a phone number.
            data = HttpManager.getInstance(context).httpGetInputStream(url);

            if (data != null) {
                online = true;
                // When the save reports success, the cached copy is reopened and parsed instead of
                // the network stream; otherwise the network stream is parsed.
                if (CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data)) {
                    data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
                }
                findViewsByID();
                if (!generateList()) {
                    return 1;
                }
            } else {
                // An offline start still works with a cached copy, with online left false.
                data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);

                if (data == null) {
                    return 1;
                } else {
                    findViewsByID();
                    if (!generateList()) {
                        return 1;
                    }
                }
            }

            publishProgress();
            if (backPressed) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 0) {
                createView();
            } else if (result == 1) {
                LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
                LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);
                linearLayoutLoading.setVisibility(View.GONE);
                linearLayoutMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backPressed = true;
    }

    /**
     * Linear interpolation with west at x = 0; for example, bounds 10.0 to 11.0 and a 4000-pixel
     * width put longitude 10.25 at 4000 * (1 - 0.75) = 1000.
     */
    private int getX(double longitude) {
        double differenceLongitude = maxLongitude - longitude;
        return (int) Math.round(bitmapWidth * (1 - differenceLongitude / longitudeRange));
    }

    /**
     * North is at y = 0; for example, bounds 46.0 to 47.0 and a 3000-pixel height put latitude
     * 46.8 at 3000 * 0.2 = 600.
     */
    private int getY(double latitude) {
        double differenceLatitude = maxLatitude - latitude;
        return (int) Math.round(bitmapHeight * (differenceLatitude / latitudeRange));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs before the load task has called findViewsByID, so the manager may not
        // exist yet.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        try {
            // requestLocationUpdates throws IllegalArgumentException for a provider the device
            // does not have, so each provider is registered on its own.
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

    @Override
    protected void onPause() {
        super.onPause();
        if (locationManager != null) {
            // Removing the listener stops fixes, and with them the sos update tasks, while the
            // activity is not in front.
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the touch listener and the ZoomState observers so they no longer point at this
        // activity's views.
        if (mZoomView != null) {
            mZoomView.setOnTouchListener(null);
        }
        if (mZoomControl != null) {
            mZoomControl.getZoomState().deleteObservers();
        }
    }

    /**
     * The sos version reports no fix and outside the area both as -1 and shows no toasts, because
     * it is triggered by each fix, not by a tap.
     */
    private class UpdateUserLocationTaskSos extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            if (longitude == -1) {
                return -1;
            } else {
                matchUserLocation();
                if (userLocationY != -1) {
                    return 0;
                } else {
                    return -1;
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            if (result == 0) {
                // The first match centres the view on the user; later matches move only the
                // marker, so the user can pan freely.
                if (setUserLocationForTheFirstTime) {
                    mZoomView.showUserLocation(true);
                    mZoomControl.stopFling();
                    mZoomView.updateUserLocation(userLocationX, userLocationY);
                    setUserLocationForTheFirstTime = false;
                } else {
                    mZoomView.updateUserLocationWithoutMoving(userLocationX, userLocationY);
                }
            }
        }
    }
}
