/*
 * Builds a detail list for one winter region from a downloaded XML document and a JSON row
 * template read from the private file "plist". LoadXmlTask fetches the XML or falls back to its
 * cached copy, parses it and runs generateList, which fills each template row's title, subtitle,
 * type and url with literal text, a "%%" XPath lookup or a "##" function* helper. Helpers report
 * back through shared fields: they overwrite the current row's icon, color, subtitle, type or url,
 * or raise exception plus one flag that picks a special row kind. createView then binds the rows
 * to a ListView and wires row and badge clicks, and LoadImageTask loads the header picture.
 */
package com.fenbevio.regions;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenbevio.R;
import com.fenbevio.main.CoverPicture;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.manager.UnitsManager;
import com.fenbevio.picturegallery.PictureGallery;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Work runs in a fixed order across threads: onCreate starts LoadXmlTask before onCreateView
 * inflates rootView, doInBackground downloads, parses and runs generateList off the UI thread, and
 * only onPostExecute touches views, calling findViewsByID before createView and then starting
 * LoadImageTask. The hosting activity must be a CoverPicture, because the click handlers cast
 * getActivity() to it, and the fragment's arguments must hold a "url" string, which doInBackground
 * reads without a null check.
 */
public class FragmentWinterRegionsDetail extends Fragment {
    private Context context;
    private Resources resources;
    private Intent intent;
    private ListView listView;
    private RegionsDetailAdapter adapter;
    /**
     * Cached copy of the XML, read only when the download returns null; it is handed straight to
     * the parser.
     */
    private InputStream data;
    private String url;
    private LoadXmlTask loadXmlTask;
    /**
     * XPath engine created in LoadXmlTask.doInBackground before any lookup; getValueByTag,
     * getValueByTagNodeList, functionWebcams and LoadImageTask all reuse this one instance.
     */
    private XPath xPath;
    /**
     * Parsed region XML that every "%%" expression is evaluated against; it stays null until
     * LoadXmlTask parses it, and a null parse result makes the task report failure instead of
     * calling generateList.
     */
    private Document documentWinterRegionsDetail;
    private WindowManager windowManager;
    /**
     * Header picture decoded in LoadImageTask.doInBackground and shown in its onPostExecute on the
     * UI thread.
     */
    private Bitmap bitmap;
    private LoadImageTask loadImageTask;
    /**
     * Value of the panorama element; when it passes checkIfUseful a tap on the header opens Skimap
     * with it, otherwise the expand icon is hidden.
     */
    private String panorama;
    private LocationManager locationManager;
    /**
     * Newer of the GPS and network last known fixes, chosen in generateList; it stays null when
     * neither provider has a fix, and then functionDirections yields an empty string and no
     * directions row is built.
     */
    private Location userLocation;
    private UnitsManager unitsManager;
    /**
     * Raised by onDestroy and read by LoadXmlTask after generateList, so a fragment destroyed
     * while loading returns -1 and onPostExecute changes no views.
     */
    private boolean backPressed = false;
    /* elements for the UI */
    private View rootView;
    private FrameLayout frameLayoutLoading;
    private FrameLayout frameLayoutImage;
    private FrameLayout frameLayoutLoadingImage;
    private ImageView imageView;
    private ImageView imageViewExpand;
    private FrameLayout frameLayoutBadgeRight;
    private FrameLayout frameLayoutBadgeRightSelector;
    private ImageView imageViewBadgeRightBackground;
    private ImageView imageViewBadgeRightIcon;
    private FrameLayout frameLayoutBadgeLeft;
    private FrameLayout frameLayoutBadgeLeftSelector;
    private ImageView imageViewBadgeLeftBackground;
    private ImageView imageViewBadgeLeftIcon;
    private FrameLayout frameLayoutHeader;
    /**
     * Lookup tables from document code strings to weather drawables, danger texts and icons, and
     * snow condition texts; they are filled at the start of generateList, so the helpers that read
     * them work only once that has happened.
     */
    private HashMap<String, Integer> hashMapWeatherStatus = new HashMap<>();
    private HashMap<String, String> hashMapDangerText = new HashMap<>();
    private HashMap<String, Integer> hashMapDangerIcon = new HashMap<>();
    private HashMap<String, String> hashMapSnowStatus = new HashMap<>();
    /**
     * Working values of the template row being built; generateList resets them at the start of
     * each row, and function* helpers may overwrite them while the title or subtitle is being
     * resolved. An iconColor of -1 means no color was set.
     */
    private Drawable icon;
    private String title;
    private String subTitle;
    private String type;
    private String rowUrl;
    private int iconColor;
    private List<RegionsDetailItem> listWinterRegionsDetail = new ArrayList<>();
    /**
     * Four input patterns for the same timestamp, tried in this order by functionDate,
     * functionWeather and functionSnow; they differ only in whether month and day are written with
     * one or two digits.
     */
    private SimpleDateFormat simpleDateFormatIn = new SimpleDateFormat("MM-dd-yyyy'T'HH:mm:ss");
    private SimpleDateFormat simpleDateFormatIn2 = new SimpleDateFormat("M-dd-yyyy'T'HH:mm:ss");
    private SimpleDateFormat simpleDateFormatIn3 = new SimpleDateFormat("MM-d-yyyy'T'HH:mm:ss");
    private SimpleDateFormat simpleDateFormatIn4 = new SimpleDateFormat("M-d-yyyy'T'HH:mm:ss");
    /**
     * Output patterns: day, month, year and time for functionDate, date only for the last snowfall
     * line of functionSnow.
     */
    private SimpleDateFormat simpleDateFormatOut = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    private SimpleDateFormat simpleDateFormatOut2 = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * The long pattern parses last_conditions_update in both resort subtitle helpers, the short
     * one parses the new snow date in functionSnow2.
     */
    private SimpleDateFormat simpleDateFormatLong = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private SimpleDateFormat simpleDateFormatShort = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Set by a function* helper to route the current row through the special-case chain in
     * generateList instead of the plain path; that chain clears it once the row is handled, so it
     * lasts for one row.
     */
    private boolean exception = false;
    /**
     * Each flag names the special row the exception chain builds and is cleared by its own branch;
     * the chain tests them in the order addWeather, advertisers, lifts, slopes, addDirections,
     * danger, funparks, avalanche.
     */
    private boolean addWeather = false;
    private boolean addDirections = false;
    private boolean advertisers = false;
    private boolean lifts = false;
    private boolean slopes = false;
    private boolean danger = false;
    private boolean funparks = false;
    private boolean avalanche = false;
    /**
     * Destination and type of the lifts, slopes and funparks rows, written by their helpers
     * whenever a useful link is given and before the matching flag is raised, so the empty
     * defaults are never read by a flagged branch.
     */
    private String urlLifts = "";
    private String typeLifts = "";
    private String urlSlopes = "";
    private String typeSlopes = "";
    private String urlFunparks = "";
    private String typeFunparks = "";
    /**
     * Icon chosen by functionDanger from hashMapDangerIcon; the danger branch uses it in place of
     * the template icon.
     */
    private Drawable iconDanger;
    private String urlDirections;
    private String urlAdvertisers;
    private String typeAdvertisers;
    /**
     * Three icons and three text lines of the weather row, written together by functionWeather;
     * index 0 belongs to the update day and indexes 1 and 2 to the two following days.
     */
    private Drawable[] iconArray;
    private String[] stringArray;
    /**
     * Webcam urls and names from functionWebcams, kept index-aligned; they go into the last branch
     * of the exception chain and from that row into the PictureGallery intent.
     */
    private String[] urls;
    private String[] captions;
    /**
     * One fractional digit, so a distance of 12.345 is shown as "12.3".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.0");
    /**
     * Badge settings written by functionBadge; createView shows a badge only when badgeType is
     * non-empty, on the left for position "left" and on the right for any other value.
     */
    private Drawable badgeIcon = null;
    private String badgeUrl = "";
    private String badgeType = "";
    private String badgeColor = "";
    private String badgePosition = "";
    /**
     * Optional "headers" object of the object-form template, keyed by the parent element name that
     * functionAdvertisers derives from its path argument.
     */
    private JSONObject headers = null;
    /**
     * Header values staged by functionAdvertisers for the next advertisers row; a null
     * hBackgroundImage means nothing is staged, and generateList resets all four after attaching
     * them so each staging is used once.
     */
    private int hHeight = -1;
    private String hBackgroundImage = null;
    private String hType = null;
    private String hUrl = null;

    /* method called when instantiating the fragment, the resources are initialized, are created the tasks to obtain all the information */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context, resources and window manager are captured while the fragment is
        // attached, so the background task and later callbacks can use them without calling
        // getActivity().
        context = getActivity().getApplicationContext();
        resources = getResources();
        windowManager = getActivity().getWindowManager();

        // initialization of the tasks
        loadXmlTask = new LoadXmlTask();
        // The download starts before the layout exists; its results reach the views only in
        // onPostExecute, which reads rootView set by onCreateView.
        loadXmlTask.execute();
    }

    /* the layout of the fragment is created */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept for LoadXmlTask.onPostExecute, which binds every child view from it and
        // shows the error message from it.
        rootView = inflater.inflate(R.layout.fragment_regions_detail, container, false);
        return rootView;
    }

    /**
     * Binds every view field from the inflated layout; it runs only from LoadXmlTask.onPostExecute
     * on success, so these fields stay null on the failure path and createView and LoadImageTask
     * depend on it having run first.
     */
    private void findViewsByID(View view) {
        listView = (ListView) view.findViewById(R.id.listView);
        frameLayoutLoading = (FrameLayout) view.findViewById(R.id.frameLayoutLoading);
        frameLayoutImage = (FrameLayout) view.findViewById(R.id.frameLayoutImage);
        frameLayoutLoadingImage = (FrameLayout) view.findViewById(R.id.frameLayoutLoadingImage);
        imageView = (ImageView) view.findViewById(R.id.imageView);
        imageViewExpand = (ImageView) view.findViewById(R.id.imageViewExpand);
        frameLayoutBadgeRight = (FrameLayout) view.findViewById(R.id.frameLayoutBadgeRight);
        frameLayoutBadgeRightSelector = (FrameLayout) view.findViewById(R.id.frameLayoutBadgeRightSelector);
        imageViewBadgeRightBackground = (ImageView) view.findViewById(R.id.imageViewBadgeRightBackground);
        imageViewBadgeRightIcon = (ImageView) view.findViewById(R.id.imageViewBadgeRightIcon);
        frameLayoutBadgeLeft = (FrameLayout) view.findViewById(R.id.frameLayoutBadgeLeft);
        frameLayoutBadgeLeftSelector = (FrameLayout) view.findViewById(R.id.frameLayoutBadgeLeftSelector);
        imageViewBadgeLeftBackground = (ImageView) view.findViewById(R.id.imageViewBadgeLeftBackground);
        imageViewBadgeLeftIcon = (ImageView) view.findViewById(R.id.imageViewBadgeLeftIcon);
        frameLayoutHeader = (FrameLayout) view.findViewById(R.id.frameLayoutHeader);
    }

    /* builds the rows of the list from the template and the XML document */
    private void generateList() {
        // Weather codes from the document map to icon drawables for functionWeather; several codes
        // share one drawable, and a code not listed leaves that forecast slot without an icon.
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

        // Snow condition codes map to localized texts that functionSnow appends after the snow
        // height; an unknown code adds no text.
        hashMapSnowStatus.put("3", resources.getString(R.string.snowfree));
        hashMapSnowStatus.put("6", resources.getString(R.string.excellent));
        hashMapSnowStatus.put("342", resources.getString(R.string.corn_snow));
        hashMapSnowStatus.put("334", resources.getString(R.string.non_slip));
        hashMapSnowStatus.put("114", resources.getString(R.string.hard));
        hashMapSnowStatus.put("117", resources.getString(R.string.hard_slush));
        hashMapSnowStatus.put("146", resources.getString(R.string.wet));
        hashMapSnowStatus.put("363", resources.getString(R.string.new_snow));
        hashMapSnowStatus.put("222", resources.getString(R.string.powder));
        hashMapSnowStatus.put("223", resources.getString(R.string.powder_hard));
        hashMapSnowStatus.put("225", resources.getString(R.string.powder_slush));
        hashMapSnowStatus.put("263", resources.getString(R.string.partially_snowfree));

        // Danger codes fill two maps with the same keys, one for the text and one for the icon, so
        // functionDanger can check one map and then read both.
        hashMapDangerText.put("129", resources.getString(R.string.avalanche_warning_light_switched_off));
        hashMapDangerIcon.put("129", R.drawable.stufe0);
        hashMapDangerText.put("91", resources.getString(R.string.low_avalanche_danger));
        hashMapDangerIcon.put("91", R.drawable.stufe1);
        hashMapDangerText.put("136", resources.getString(R.string.moderate_avalanche_danger));
        hashMapDangerIcon.put("136", R.drawable.stufe2);
        hashMapDangerText.put("71", resources.getString(R.string.considerable_avalanche_danger));
        hashMapDangerIcon.put("71", R.drawable.stufe3);
        hashMapDangerText.put("107", resources.getString(R.string.high_avalanche_danger));
        hashMapDangerIcon.put("107", R.drawable.stufe4);
        hashMapDangerText.put("240", resources.getString(R.string.extreme_avalanche_danger));
        hashMapDangerIcon.put("240", R.drawable.stufe5);

        // Either provider's last known fix may be null; when both exist the one with the larger
        // getTime, the more recent, wins, and on equal times the network fix is taken.
        Location locationGpsProvider = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location locationNetworkProvider = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (locationGpsProvider != null) {
            if (locationNetworkProvider != null) {
                if (locationGpsProvider.getTime() > locationNetworkProvider.getTime()) {
                    userLocation = locationGpsProvider;
                } else {
                    userLocation = locationNetworkProvider;
                }
            } else
                userLocation = locationGpsProvider;
        } else if (locationNetworkProvider != null)
            userLocation = locationNetworkProvider;

        unitsManager = UnitsManager.getInstance(context);

        // Any exception while reading or walking the template, including a NumberFormatException
        // or missing array index thrown by a helper, lands in the catch at the end and stops the
        // loop, so rows after the failing one are not built.
        try {
            // The template is read whole into one string; inputStreamToString drops line breaks,
            // which the JSON parser does not need.
            FileInputStream fileIn = context.openFileInput("plist");
            String plist = inputStreamToString(fileIn);
            fileIn.close();

            // A template whose top level is not a JSON object yields no rows. The string is
            // tokenized again for each lookup below, each time producing a fresh JSONObject.
            if (new JSONTokener(plist).nextValue() instanceof JSONObject) {
                JSONArray jsonArray;

                /* type of structure the JSONArray of items in the list and as JSONObject */
                if (((JSONObject) new JSONTokener(plist).nextValue()).get("winterRegionsDetailTemplate") instanceof JSONObject) {
                    // Object form: the rows live under "content", and an optional "headers" object
                    // is kept for functionAdvertisers.
                    JSONObject jsonObject = ((JSONObject) new JSONTokener(plist).nextValue()).
                            getJSONObject("winterRegionsDetailTemplate");
                    jsonArray = jsonObject.getJSONArray("content");

                    if (!jsonObject.isNull("headers"))
                        headers = jsonObject.getJSONObject("headers");
                } else {
                    // Array form: the key holds the rows directly, so headers stays null and no
                    // advertiser header can be staged.
                    jsonArray = ((JSONArray) ((JSONObject) new JSONTokener(plist).nextValue()).
                            get("winterRegionsDetailTemplate"));
                }

                // Each element must be a JSONObject; any other element type throws
                // ClassCastException, which ends the loop through the outer catch.
                for (int i = 0; i < jsonArray.length(); i++) {
                    /* type of structure in one of items in the list */
                    JSONObject object = (JSONObject) jsonArray.get(i);

                    /* initialization of values assigned in the cell */
                    icon = null;
                    // Clearing the working values here keeps one row's icon, texts, type, url or
                    // color from leaking into the next row.
                    title = "";
                    subTitle = "";
                    type = "";
                    rowUrl = "";
                    // A present iconColor is parsed with Color.parseColor, which throws on an
                    // unknown format and so ends the whole loop through the outer catch, unlike
                    // the icon lookup whose failure is caught per row.
                    iconColor = -1;

                    /* color */
                    if (!object.isNull("iconColor"))
                        iconColor = Color.parseColor(object.getString("iconColor"));

                    /* icon */
                    if (!object.isNull("icon"))
                        try {
                            /* Java reflection - we use this technique because we cannot get directly the ID of the resource, like "R.drawable.ID" with the title that is indicated
                             in the template */
                            icon = resources.getDrawable(R.drawable.class.getField(object.getString("icon").split("\\.")[0]).getInt(null));
                        } catch (Exception e) {
                            // A missing drawable field only leaves icon null and the row is still
                            // built; the lookup uses the text before the first dot, so an icon
                            // value "name.png" resolves R.drawable.name.
                            e.printStackTrace();
                        }

                    /* subtitle */
                    if (!object.isNull("subTitle")) {
                        // The subtitle is resolved before the title. Functions called from the
                        // title, such as functionWeatherYr or functionSnow2, can therefore
                        // overwrite subTitle, type and rowUrl for this row.
                        String[] temp = object.getString("subTitle").split(";;");

                        // Parts split on ";;" are concatenated in order: a "%%" part adds an XPath
                        // result, a "##" part a helper's output, anything else is literal. For
                        // "Open;;%%a/b" with a/b evaluating to "3" the subtitle becomes "Open3";
                        // an invalid expression adds the text "null", since getValueByTag returns
                        // null then.
                        for (int j = 0; j < temp.length; j++)
                            if (temp[j].startsWith("%%"))
                                subTitle += getValueByTag(temp[j].substring(2));
                            else if (temp[j].startsWith("##"))
                                subTitle += getFunctionByKey(temp[j].substring(2));
                            else
                                subTitle += temp[j];
                    }

                    /* title */
                    String[] temp = object.getString("title").split(";;");

                    // The title is resolved the same way and is required: getString throws when
                    // "title" is absent, ending the loop through the outer catch.
                    for (int j = 0; j < temp.length; j++)
                        if (temp[j].startsWith("%%"))
                            title += getValueByTag(temp[j].substring(2));
                        else if (temp[j].startsWith("##"))
                            title += getFunctionByKey(temp[j].substring(2));
                        else
                            title += temp[j];

                    /* type */
                    if (!object.isNull("type")) {
                        // A "%%" type is replaced by its XPath value, or by "" when that value
                        // fails checkIfUseful; any other type is kept exactly as written.
                        type = object.getString("type");

                        if (type.startsWith("%%"))
                            if (checkIfUseful(getValueByTag(type.substring(2))))
                                type = getValueByTag(type.substring(2));
                            else
                                type = "";
                    }

                    /* url, sort of template is enough to know if url contains a XPATH expression and must be obtained the value from the document */
                    boolean urlByTag = false;
                    // urlByTag records that the url came from the document, so an empty resolved
                    // url can drop the row below, while a literal url is kept as written.
                    if (!object.isNull("url")) {
                        rowUrl = object.getString("url");

                        // A "%%" url that evaluates to nothing, "" or "-" becomes "", which
                        // together with urlByTag drops the row on the plain path.
                        if (rowUrl.startsWith("%%")) {
                            urlByTag = true;

                            if (checkIfUseful(getValueByTag(rowUrl.substring(2))))
                                rowUrl = getValueByTag(rowUrl.substring(2));
                            else
                                rowUrl = "";
                        }
                    }

                    /* pre-check for avoid problems with empty rows */
                    if (!exception) {
                        // Plain path: the row is dropped when both texts are empty, or when the
                        // url was a "%%" lookup that resolved to nothing; a literal url, even an
                        // empty one, never drops a row.
                        if (!((title.length() == 0 && subTitle.length() == 0) || (urlByTag && (urlByTag && rowUrl.length() == 0)))) {
                            listWinterRegionsDetail.add(new RegionsDetailItem(icon, title, subTitle, type, rowUrl, iconColor));

                            /* when the row is "weatherYr", "yr" or "oberland", we disable the background style of the row (shadow) */
                            if (type.compareToIgnoreCase("weatherYr") == 0 || type.compareToIgnoreCase("yr") == 0 || type.compareToIgnoreCase("oberland") == 0)
                                listWinterRegionsDetail.get(listWinterRegionsDetail.size() - 1).setBackground(false);
                        }
                    } else {
                        // Special path, entered when a helper raised exception while this row was
                        // resolved. Branch order decides which flag a row uses: only the first
                        // raised flag in the chain is consumed and cleared here, and with both
                        // texts empty nothing is added unless it is a weather row.
                        if (addWeather) {
                            // The weather row is built from the arrays functionWeather filled,
                            // with the template's type and url; its own title and subtitle are not
                            // used.
                            listWinterRegionsDetail.add(new RegionsDetailItem(iconArray, stringArray, type, rowUrl));

                            addWeather = false;
                        } else if ((title.length() == 0 && subTitle.length() == 0)) ;
                        else if (advertisers) {
                            // Type and url come from functionAdvertisers; a staged header is
                            // attached to this row and then cleared so a later advertisers row
                            // does not reuse it.
                            listWinterRegionsDetail.add(new RegionsDetailItem(icon, title, subTitle, typeAdvertisers, urlAdvertisers, iconColor));

                            if (hBackgroundImage != null) {
                                listWinterRegionsDetail.get(listWinterRegionsDetail.size() - 1).setHeader(hHeight, hBackgroundImage, hType, hUrl);

                                hHeight = -1;
                                hBackgroundImage = null;
                                hType = null;
                                hUrl = null;
                            }

                            advertisers = false;
                        } else if (lifts) {
                            // Lifts, slopes and funparks rows keep the template texts and icon but
                            // take the webApp type and url prepared by their helper.
                            listWinterRegionsDetail.add(new RegionsDetailItem(icon, title, subTitle, typeLifts, urlLifts, iconColor));

                            lifts = false;
                        } else if (slopes) {
                            listWinterRegionsDetail.add(new RegionsDetailItem(icon, title, subTitle, typeSlopes, urlSlopes, iconColor));

                            slopes = false;
                        } else if (addDirections) {
                            // The directions row opens the maps url built by functionDirections
                            // instead of the template url.
                            listWinterRegionsDetail.add(new RegionsDetailItem(icon, title, subTitle, type, urlDirections, iconColor));

                            addDirections = false;
                        } else if (danger) {
                            // The danger row swaps the template icon for the one functionDanger
                            // picked from the danger state.
                            listWinterRegionsDetail.add(new RegionsDetailItem(iconDanger, title, subTitle, type, rowUrl, iconColor));

                            danger = false;
                        } else if (funparks) {
                            listWinterRegionsDetail.add(new RegionsDetailItem(icon, title, subTitle, typeFunparks, urlFunparks, iconColor));

                            funparks = false;
                        } else if (avalanche) {
                            // Avalanche rows need a non-empty subtitle and are drawn without the
                            // row background; without a subtitle nothing is added.
                            if (subTitle.length() != 0) {
                                listWinterRegionsDetail.add(new RegionsDetailItem(icon, title, subTitle, type, rowUrl, iconColor));
                                listWinterRegionsDetail.get(listWinterRegionsDetail.size() - 1).setBackground(false);
                            }

                            avalanche = false;
                        } else
                            listWinterRegionsDetail.add(new RegionsDetailItem(icon, title, subTitle, type, urls, captions));

                        // Any remaining exception case, such as a webcam row from functionWebcams,
                        // reached the last branch above, which builds a row carrying urls and
                        // captions. Clearing exception here returns the next row to the plain
                        // path.
                        exception = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* method to show the information after process all the information ok */
    @SuppressWarnings("deprecation")
    private void createView() {
        // Runs on the UI thread after generateList has finished, so the list is complete when
        // handed to the adapter; the later badge item is an addition and needs
        // notifyDataSetChanged.
        adapter = new RegionsDetailAdapter(context, listWinterRegionsDetail);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The tapped item decides the target: a picture gallery gets its urls and captions
                // passed on, any other type goes through TypeManager.
                RegionsDetailItem item = (RegionsDetailItem) parent.getItemAtPosition(position);

                /* when click on one row, some times we need to share additional information to the new fragment of the new detail activity (like photos gallery) or we just
                call the activity directly */
                if (item.getType().compareToIgnoreCase("pictureGallery") == 0) {
                    // PictureGallery receives the webcam urls and captions as string arrays; the
                    // host is told via setIgnoreOnRestartForCount before the activity starts.
                    intent = new Intent().setClass(context, PictureGallery.class);
                    intent.putExtra("urls", item.getUrls());
                    intent.putExtra("captions", item.getCaptions());

                    ((CoverPicture) getActivity()).setIgnoreOnRestartForCount();
                    startActivity(intent);
                } else {
                    // TypeManager turns the row's type and url into an intent; when it returns
                    // null the tap does nothing.
                    intent = TypeManager.getInstance(getActivity()).getIntent(item.getType(), item.getUrl(), "", -1, -1, null);

                    if (intent != null) {

                        // Header extras go along only when the row has a background image, and
                        // type and url only when both are set, matching what functionAdvertisers
                        // staged for advertisers rows.
                        if (item.getHeaderBackgroundImage() != null) {
                            intent.putExtra("headerHeight", item.getHeaderHeight());
                            intent.putExtra("headerBackgroundImage", item.getHeaderBackgroundImage());

                            if (item.getHeaderType() != null && item.getHeaderUrl() != null) {
                                intent.putExtra("headerType", item.getHeaderType());
                                intent.putExtra("headerUrl", item.getHeaderUrl());
                            }
                        }

                        // When the intent's extras carry ignoreOnRestartForCount as true, the
                        // CoverPicture host is notified first; in both branches the intent is
                        // started once.
                        if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
                            ((CoverPicture) getActivity()).setIgnoreOnRestartForCount();
                            startActivity(intent);
                        } else
                            startActivity(intent);
                    }
                }
            }
        });

        /* badge */
        if (badgeType.length() != 0) {
            // An extra item whose url is "badge" is appended after the adapter was set, so
            // notifyDataSetChanged is needed for the list to show it.
            listWinterRegionsDetail.add(new RegionsDetailItem(null, "", "", "", "badge", -1));
            adapter.notifyDataSetChanged();

            // Only "left", in any letter case, picks the left badge; every other position,
            // including an empty one, uses the right badge.
            if (badgePosition.compareToIgnoreCase("left") == 0) {
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.badge_left);
                // setFillAfter keeps the badge at the animation's end position instead of
                // returning to its start.
                animation.setFillAfter(true);
                frameLayoutBadgeLeftSelector.startAnimation(animation);

                frameLayoutBadgeLeftSelector.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The badge opens its target the same way as a list row, through
                        // TypeManager with badgeType and badgeUrl, and does nothing on a null
                        // intent.
                        intent = TypeManager.getInstance(getActivity()).getIntent(badgeType, badgeUrl, "", -1, -1, null);

                        if (intent != null) {
                            if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
                                ((CoverPicture) getActivity()).setIgnoreOnRestartForCount();
                                startActivity(intent);
                            } else
                                startActivity(intent);
                        }
                    }
                });

                // An invalid or empty color string makes Color.parseColor throw; it is caught so
                // the badge still shows, only untinted.
                try {
                    imageViewBadgeLeftBackground.setColorFilter(Color.parseColor(badgeColor), PorterDuff.Mode.SRC_ATOP);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A failed icon lookup in functionBadge leaves badgeIcon null, so the layout's own
                // icon stays in place.
                if (badgeIcon != null)
                    imageViewBadgeLeftIcon.setImageDrawable(badgeIcon);

                frameLayoutBadgeLeft.setVisibility(View.VISIBLE);
            } else {
                // Mirror of the left badge setup, using the right-hand views and animation.
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.badge_right);
                animation.setFillAfter(true);
                frameLayoutBadgeRightSelector.startAnimation(animation);

                frameLayoutBadgeRightSelector.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        intent = TypeManager.getInstance(getActivity()).getIntent(badgeType, badgeUrl, "", -1, -1, null);

                        if (intent != null) {
                            if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
                                ((CoverPicture) getActivity()).setIgnoreOnRestartForCount();
                                startActivity(intent);
                            } else
                                startActivity(intent);
                        }
                    }
                });

                try {
                    // Same tint handling as the left badge: an unparsable color leaves the
                    // background untinted.
                    imageViewBadgeRightBackground.setColorFilter(Color.parseColor(badgeColor), PorterDuff.Mode.SRC_ATOP);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (badgeIcon != null)
                    imageViewBadgeRightIcon.setImageDrawable(badgeIcon);

                frameLayoutBadgeRight.setVisibility(View.VISIBLE);
            }
        }

        /* changes views visibility */
        frameLayoutLoading.setVisibility(View.GONE);
    }

    /* obtaining the absolute value by tag */
    private String getValueByTag(String tag) {
        // Evaluates an XPath expression against the document as a string; an expression that
        // matches nothing gives "", while an invalid expression gives null after the stack trace
        // is printed.
        String temp = null;
        try {
            temp = (String) xPath.evaluate(tag, documentWinterRegionsDetail, XPathConstants.STRING);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }

        return temp;
    }

    /* obtaining the node list by tag */
    private NodeList getValueByTagNodeList(String tag) {
        // Node set counterpart for helpers that need every match, such as functionWebcams; an
        // invalid expression returns null.
        NodeList temp = null;
        try {
            temp = (NodeList) xPath.evaluate(tag, documentWinterRegionsDetail, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }

        return temp;
    }

    /* resolves a "##" template entry: the first part names the function, the rest are its arguments */
    private String getFunctionByKey(String value) {
        // Arguments are split on a single ";", so a "##" part can carry them without being cut by
        // the ";;" split in generateList. Field arguments lose their first two characters before
        // evaluation: for "functionDate;%%path;Updated" the path is evaluated and "Updated" is the
        // label. An unknown name returns "", too few arguments throw
        // ArrayIndexOutOfBoundsException.
        String result = "";
        String[] string = value.split(";");

        /* we checks whatever function we need to apply, sort of we are using inline functions to avoid check all cases when parsing the template */
        if (string[0].compareToIgnoreCase("functionResortSubtitle2") == 0) {
            /* string[0]: function name */
            /* string[1]: field: alt_vl */
            /* string[2]: field: alt_mt */
            /* string[3]: field: ski_op */
            /* string[4]: field: last_conditions_update */
            /* string[5]: field: resort_status_txt */
            /* string[6]: text for the label "last update" */

            result = functionResortSubtitle2(getValueByTag(string[1].substring(2)), getValueByTag(string[2].substring(2)),
                    getValueByTag(string[3].substring(2)), getValueByTag(string[4].substring(2)),
                    string[6], getValueByTag(string[5].substring(2)));
        } else if (string[0].compareToIgnoreCase("functionResortSubtitle") == 0) {
            /* string[0]: function name */
            /* string[1]: field: alt_vl */
            /* string[2]: field: alt_mt */
            /* string[3]: field: ski_op */
            /* string[4]: field: last_conditions_update */
            /* string[5]: text for the label "last update" */

            result = functionResortSubtitle(getValueByTag(string[1].substring(2)), getValueByTag(string[2].substring(2)),
                    getValueByTag(string[3].substring(2)), getValueByTag(string[4].substring(2)), string[5]);
        } else if (string[0].compareToIgnoreCase("functionWeatherYr") == 0) {
            /* string[0]: function name */
            /* string[1]: field: weather_name_yr */
            /* string[2]: field: temp_min */
            /* string[3]: field: temp_max */
            /* string[4]: text for the title of the row */

            result = functionWeatherYr(getValueByTag(string[1].substring(2)), getValueByTag(string[2].substring(2)),
                    getValueByTag(string[3].substring(2)), string[4]);
        } else if (string[0].compareToIgnoreCase("functionSnow2") == 0) {
            /* string[0]: function name */
            /* string[1]: field: conditions_snow_min */
            /* string[2]: field: conditions_snow_max */
            /* string[3]: field: conditions_snow_type */
            /* string[4]: field: conditions_new_snow_date */
            /* string[5]: field: conditions_new_snow_height */
            /* string[6]: field: conditions_new_snow_highlight */
            /* string[7]: field: conditions_snow_report_url */
            /* string[8]: text for the label "new snow" */
            /* string[9]: text for the title when there is no snow height to show */

            result = functionSnow2(getValueByTag(string[1].substring(2)), getValueByTag(string[2].substring(2)),
                    getValueByTag(string[3].substring(2)), getValueByTag(string[4].substring(2)),
                    getValueByTag(string[5].substring(2)), getValueByTag(string[6].substring(2)),
                    getValueByTag(string[7].substring(2)), string[8], string[9]);
        } else if (string[0].compareToIgnoreCase("functionAvalanche") == 0) {
            /* string[0]: function name */
            /* string[1]: field: warning_level */
            /* string[2]: field: warning_text */
            /* string[3]: field: warning_web_url */

            result = functionAvalanche(getValueByTag(string[1].substring(2)), getValueByTag(string[2].substring(2)),
                    getValueByTag(string[3].substring(2)));
        } else if (string[0].compareToIgnoreCase("functionFunparks2") == 0) {
            /* string[0]: function name */
            /* string[1]: field: funpark_op */
            /* string[2]: field: funpark_total */
            /* string[3]: field: template_link */
            /* string[4]: text for the text singular */
            /* string[5]: text for the text plural */
            /* string[6]: text for the text singular with the open count */
            /* string[7]: text for the text plural with the open count */

            result = functionFunparks2(getValueByTag(string[1].substring(2)), getValueByTag(string[2].substring(2)),
                    getValueByTag(string[3].substring(2)), string[4], string[5], string[6], string[7]);
        } else if (string[0].compareToIgnoreCase("functionValleyMountain") == 0) {
            /* string[0]: function name */
            /* string[1]: field: alt_vl */
            /* string[2]: field: alt_mt */

            result = functionValleyMountain(getValueByTag(string[1].substring(2)), getValueByTag(string[2].substring(2)));
        } else if (string[0].compareToIgnoreCase("functionResortOpenClosed") == 0) {
            /* string[0]: function name */
            /* string[1]: field: ski_op */
            /* string[2]: text for ski resort open */
            /* string[3]: text for ski resort closed */

            result = functionResortOpenClosed(getValueByTag(string[1].substring(2)), string[2], string[3]);
        } else if (string[0].compareToIgnoreCase("functionDate") == 0) {
            /* string[0]: function name */
            /* string[1]: field: last_conditions_update */
            /* string[2]: text for the label "last update" */

            result = functionDate(getValueByTag(string[1].substring(2)), string[2]);
        } else if (string[0].compareToIgnoreCase("functionWeather") == 0) {
            /* string[0]: function name */
            /* string[1]: field: weather_today */
            /* string[2]: field: temp_min */
            /* string[3]: field: temp_max */
            /* string[4]: field: weather_tomorrow */
            /* string[5]: field: temp_min_tomorrow */
            /* string[6]: field: temp_max_tomorrow */
            /* string[7]: field: weather_in2days */
            /* string[8]: field: temp_min_in2days */
            /* string[9]: field: temp_max_in2days */
            /* string[10]: field: last_conditions_update */

            result = functionWeather(getValueByTag(string[1].substring(2)), getValueByTag(string[2].substring(2)),
                    getValueByTag(string[3].substring(2)), getValueByTag(string[4].substring(2)),
                    getValueByTag(string[5].substring(2)), getValueByTag(string[6].substring(2)),
                    getValueByTag(string[7].substring(2)), getValueByTag(string[8].substring(2)),
                    getValueByTag(string[9].substring(2)), getValueByTag(string[10].substring(2)));
        } else if (string[0].compareToIgnoreCase("functionLifts") == 0)
            if (string.length == 8)
                /* string[0]: function name */
                /* string[1]: field: lifts_op */
                /* string[2]: field: lifts_total */
                /* string[3]: field: template_link */
                /* string[4]: text for the text singular */
                /* string[5]: text for the text plural */
                /* string[6]: text for the text singular with the open count */
                /* string[7]: text for the text plural with the open count */
                result = functionLifts(getValueByTag(string[1].substring(2)), getValueByTag(string[2].substring(2)),
                        getValueByTag(string[3].substring(2)), string[4], string[5], string[6], string[7]);
            else
                /* string[0]: function name */
                /* string[1]: field: lifts_op */
                /* string[2]: field: lifts_total */
                /* string[3]: field: template_link */
                /* string[4]: text for the text singular */
                /* string[5]: text for the text plural */

                result = functionLiftsDeprecated(getValueByTag(string[1].substring(2)), getValueByTag(string[2].substring(2)),
                        getValueByTag(string[3].substring(2)), string[4], string[5]);
        else if (string[0].compareToIgnoreCase("functionSlopes") == 0)
            if (string.length == 10)
                /* string[0]: function name */
                /* string[1]: field: dist_ski_op */
                /* string[2]: field: dist_ski_total */
                /* string[3]: field: dist_cc_op */
                /* string[4]: field: dist_cc_total */
                /* string[5]: field: template_link */
                /* string[6]: text for the text singular */
                /* string[7]: text for the text plural */
                /* string[8]: text for the text singular with the open count */
                /* string[9]: text for the text plural with the open count */
                result = functionSlopes(getValueByTag(string[1].substring(2)), getValueByTag(string[2].substring(2)),
                        getValueByTag(string[3].substring(2)), getValueByTag(string[4].substring(2)),
                        getValueByTag(string[5].substring(2)), string[6], string[7], string[8], string[9]);
            else if (string.length == 8)
                /* string[0]: function name */
                /* string[1]: field: dist_ski_op */
                /* string[2]: field: dist_ski_total */
                /* string[3]: field: dist_cc_op */
                /* string[4]: field: dist_cc_total */
                /* string[5]: field: template_link */
                /* string[6]: text for the text singular */
                /* string[7]: text for the text plural */
                result = functionSlopesDeprecated2(getValueByTag(string[1].substring(2)), getValueByTag(string[2].substring(2)),
                        getValueByTag(string[3].substring(2)), getValueByTag(string[4].substring(2)),
                        getValueByTag(string[5].substring(2)), string[6], string[7]);
            else
                /* string[0]: function name */
                /* string[1]: field: dist_ski_op */
                /* string[2]: field: dist_ski_total */
                /* string[3]: field: dist_cc_op */
                /* string[4]: field: dist_cc_total */
                /* string[5]: text for the text singular */
                /* string[6]: text for the text plural */

                result = functionSlopesDeprecated(getValueByTag(string[1].substring(2)), getValueByTag(string[2].substring(2)),
                        getValueByTag(string[3].substring(2)), getValueByTag(string[4].substring(2)), string[5], string[6]);
        else if (string[0].compareToIgnoreCase("functionSnow") == 0) {
            /* string[0]: function name */
            /* string[1]: field: snow_min */
            /* string[2]: field: snow_max */
            /* string[3]: field: last_snow_mt */
            /* string[4]: field: snow_conditions */
            /* string[5]: text for the label "last update" */

            result = functionSnow(getValueByTag(string[1].substring(2)), getValueByTag(string[2].substring(2)),
                    getValueByTag(string[3].substring(2)), getValueByTag(string[4].substring(2)), string[5]);
        } else if (string[0].compareToIgnoreCase("functionWebcams") == 0) {
            /* string[0]: function name */
            /* string[1]: field: webcams/webcam */
            /* string[2]: text for single webcam */
            /* string[3]: text for multiple webcams */

            result = functionWebcams(getValueByTagNodeList(string[1].substring(2)), string[2], string[3]);
        } else if (string[0].compareToIgnoreCase("functionDirections") == 0) {
            /* string[0]: function name */
            /* string[1]: field: gps_lat */
            /* string[2]: field: gps_lon */
            /* string[3]: the text of the string to add */

            result = functionDirections(getValueByTag(string[1].substring(2)), getValueByTag(string[2].substring(2)),
                    string[3]);
        } else if (string[0].compareToIgnoreCase("functionAdvertisers") == 0) {
            /* string[0]: function name */
            /* string[1]: field: flag for multiple entries, its parent element name is the key of the header */
            /* string[2]: field: name */
            /* string[3]: field: nav.url */
            /* string[4]: string to replace */
            /* string[5]: string for the unique url */
            /* string[6]: string for the multiple urls */
            /* string[7]: label for the row */
            /* string[8]: whether the name is shown instead of the label */

            String[] v = string[1].split("/");
            // The header key is the second-to-last path segment:
            // "%%regions/REGION/advertisers/multi" splits into four parts and gives "advertisers".
            // A path without a "/" throws ArrayIndexOutOfBoundsException.
            result = functionAdvertisers(v[v.length - 2], getValueByTag(string[1].substring(2)), getValueByTag(string[2].substring(2)),
                    getValueByTag(string[3].substring(2)), string[4], string[5], string[6], string[7],
                    Boolean.parseBoolean(string[8]));
        } else if (string[0].compareToIgnoreCase("functionDanger") == 0) {
            /* string[0]: function name */
            /* string[1]: field: avalanche_danger_state */

            result = functionDanger(getValueByTag(string[1].substring(2)));
        } else if (string[0].compareToIgnoreCase("functionFunparks") == 0)
            if (string.length == 6)
                /* string[0]: function name */
                /* string[1]: field: funpark_op */
                /* string[2]: field: funpark_total */
                /* string[3]: field: template_link */
                /* string[4]: text for the text singular */
                /* string[5]: text for the text plural */
                result = functionFunparks(getValueByTag(string[1].substring(2)), getValueByTag(string[2].substring(2)),
                        getValueByTag(string[3].substring(2)), string[4], string[5]);
            else
                /* string[0]: function name */
                /* string[1]: field: funpark_op */
                /* string[2]: field: funpark_total */
                /* string[3]: text for the text singular */
                /* string[4]: text for the text plural */
                result = functionFunparksDeprecated(getValueByTag(string[1].substring(2)), getValueByTag(string[2].substring(2)),
                        string[3], string[4]);
        else if (string[0].compareToIgnoreCase("functionBadge") == 0)
            /* string[0]: function name */
            /* string[1]: field: badge_icon */
            /* string[2]: field: badge_url */
            /* string[3]: field: badge_type */
            /* string[4]: field: badge_color */
            /* string[5]: field: badge_position */

            result = functionBadge(getValueByTag(string[1].substring(2)), getValueByTag(string[2].substring(2)),
                    getValueByTag(string[3].substring(2)), getValueByTag(string[4].substring(2)),
                    getValueByTag(string[5].substring(2)));

        // The result is what the calling title or subtitle appends; helpers that only set fields
        // return "".
        return result;
    }

    /**
     * Builds up to two lines: the altitude span converted by unitsManager, then the relative time
     * of the last update. With alt_vl "800" and alt_mt "2100" the two converted altitudes are
     * joined by "-" and followed by the unit; with one present only that one is shown. Non-integer
     * altitudes throw NumberFormatException. It also colors the row icon from ski, where only "1"
     * means open.
     */
    private String functionResortSubtitle(String alt_vl, String alt_mt, String ski, String last_conditions_update, String lastUpdate) {
        String temp = "";

        if (checkIfUseful(alt_vl) && checkIfUseful(alt_mt))
            temp = unitsManager.getAltitude(Integer.parseInt(alt_vl)) + "-" + unitsManager.getAltitude(Integer.parseInt(alt_mt)) + " " + unitsManager.getMeterFoot();
        else if (checkIfUseful(alt_vl))
            temp = unitsManager.getAltitude(Integer.parseInt(alt_vl)) + " " + unitsManager.getMeterFoot();
        else if (checkIfUseful(alt_mt))
            temp = unitsManager.getAltitude(Integer.parseInt(alt_mt)) + " " + unitsManager.getMeterFoot();

        // The line break is added only when an altitude line exists, so a resort without altitudes
        // starts directly with the update text.
        if (temp.length() != 0)
            temp += "\n";

        /* the update time is given in UTC, it is shifted to the local time zone */
        try {
            Date date = simpleDateFormatLong.parse(last_conditions_update);
            // The default zone's offset at that instant is added, so in a zone one hour ahead the
            // shown time moves one hour later. A missing element evaluates to "", which fails to
            // parse and only omits the update line.
            int offset = TimeZone.getDefault().getOffset(date.getTime());
            date = new Date(date.getTime() + offset);

            // With a one-second minimum resolution and a one-week transition, update times within
            // the last week read as relative spans and older ones as absolute dates.
            temp += lastUpdate + " " + DateUtils.getRelativeDateTimeString(context, date.getTime(), DateUtils.SECOND_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS, 0);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        /* change the icon color of the row for indicates the state, open or closed */
        if (checkIfUseful(ski))
            if (ski.compareToIgnoreCase("1") == 0)
                iconColor = resources.getColor(R.color.resort_open);
            else
                iconColor = resources.getColor(R.color.resort_closed);

        return temp;
    }

    /**
     * Same as functionResortSubtitle with the resort status text as an extra middle line; each
     * line break is added only when text already precedes it, so missing parts leave no blank
     * lines.
     */
    private String functionResortSubtitle2(String alt_vl, String alt_mt, String ski, String last_conditions_update, String lastUpdate,
                                           String resort_status_txt) {
        String temp = "";

        if (checkIfUseful(alt_vl) && checkIfUseful(alt_mt))
            temp = unitsManager.getAltitude(Integer.parseInt(alt_vl)) + "-" + unitsManager.getAltitude(Integer.parseInt(alt_mt)) + " " + unitsManager.getMeterFoot();
        else if (checkIfUseful(alt_vl))
            temp = unitsManager.getAltitude(Integer.parseInt(alt_vl)) + " " + unitsManager.getMeterFoot();
        else if (checkIfUseful(alt_mt))
            temp = unitsManager.getAltitude(Integer.parseInt(alt_mt)) + " " + unitsManager.getMeterFoot();

        if (temp.length() != 0)
            temp += "\n";

        if (checkIfUseful(resort_status_txt))
            temp += resort_status_txt;

        if (temp.length() != 0)
            temp += "\n";

        /* the update time is given in UTC, it is shifted to the local time zone */
        try {
            Date date = simpleDateFormatLong.parse(last_conditions_update);
            int offset = TimeZone.getDefault().getOffset(date.getTime());
            date = new Date(date.getTime() + offset);

            temp += lastUpdate + " " + DateUtils.getRelativeDateTimeString(context, date.getTime(), DateUtils.SECOND_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS, 0);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        /* change the icon color of the row for indicates the state, open or closed */
        if (checkIfUseful(ski))
            if (ski.compareToIgnoreCase("1") == 0)
                iconColor = resources.getColor(R.color.resort_open);
            else
                iconColor = resources.getColor(R.color.resort_closed);

        return temp;
    }

    /**
     * Meant for a title: sets the row icon to the drawable named "weather_" plus the text before
     * the first dot of the weather value, replaces the subtitle with the min and max temperature
     * converted by unitsManager, and returns the given title text. Non-integer temperatures throw
     * NumberFormatException.
     */
    private String functionWeatherYr(String weather, String tempMin, String tempMax, String title) {
        try {
            /* Java reflection - we use this technique because we cannot get directly the ID of the resource, like "R.drawable.ID" with the title that is indicated in
            the template */
            icon = resources.getDrawable(R.drawable.class.getField("weather_" + weather.split("\\.")[0]).getInt(null));
        } catch (Exception e) {
            e.printStackTrace();
        }

        subTitle = unitsManager.getTemperature(Integer.parseInt(tempMin)) + "/" + unitsManager.getTemperature(Integer.parseInt(tempMax)) + " " + unitsManager.getCelsiusFahrenheit();

        return title;
    }

    /**
     * Builds the snow height line as its return value and may replace the row's subtitle, url,
     * type and icon color; the result feeds the title that called it.
     */
    private String functionSnow2(String snowMin, String snowMax, String snowType, String newSnowDate, String newSnowHeight, String flagNewSnow, String reportUrl,
                                 String newSnow, String title) {
        String snowCentimeter = "";
        String newSnowTxt = "";

        // snowMin "40" and snowMax "120" give a converted range joined by "-", equal strings give
        // a single value, and "0" counts as missing, so "0" and "80" show only the 80 value.
        if (checkIfUsefulIncludeZero(snowMin) && checkIfUsefulIncludeZero(snowMax))
            if (snowMin.compareToIgnoreCase(snowMax) != 0)
                snowCentimeter = unitsManager.getSnowHeight(Integer.parseInt(snowMin)) + "-" + unitsManager.getSnowHeight(Integer.parseInt(snowMax)) + " " + unitsManager.getCentimeterInch();
            else
                snowCentimeter = unitsManager.getSnowHeight(Integer.parseInt(snowMin)) + " " + unitsManager.getCentimeterInch();
        else if (checkIfUsefulIncludeZero(snowMin))
            snowCentimeter = unitsManager.getSnowHeight(Integer.parseInt(snowMin)) + " " + unitsManager.getCentimeterInch();
        else if (checkIfUsefulIncludeZero(snowMax))
            snowCentimeter = unitsManager.getSnowHeight(Integer.parseInt(snowMax)) + " " + unitsManager.getCentimeterInch();

        // The snow type is appended only after a height, so a type without any height is not
        // shown.
        if (snowCentimeter.length() != 0)
            if (checkIfUseful(snowType))
                snowCentimeter += ", " + snowType;

        // The new snow line starts with the label and adds the date in the device's short format,
        // then the converted height; a date that fails to parse leaves just the label and height.
        if (checkIfUseful(newSnowDate)) {
            newSnowTxt = newSnow;

            try {
                Date date = simpleDateFormatShort.parse(newSnowDate);
                newSnowTxt += " " + DateFormat.getDateInstance(DateFormat.SHORT).format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (checkIfUsefulIncludeZero(newSnowHeight))
                newSnowTxt += ", " + unitsManager.getSnowHeight(Integer.parseInt(newSnowHeight)) + " " + unitsManager.getCentimeterInch();
        } else if (checkIfUsefulIncludeZero(newSnowHeight))
            newSnowTxt = newSnow + " " + unitsManager.getSnowHeight(Integer.parseInt(newSnowHeight)) + " " + unitsManager.getCentimeterInch();

        // A useful report url makes the row open type "snowYr". Without any snow numbers the title
        // argument stands in as the text; otherwise the new snow line replaces the subtitle.
        // Without a url the new snow line replaces the subtitle only when a height exists.
        if (checkIfUseful(reportUrl)) {
            if (snowCentimeter.length() == 0 && newSnowTxt.length() == 0) {
                rowUrl = reportUrl;
                type = "snowYr";
                snowCentimeter = title;
            } else {
                if (snowCentimeter.length() == 0)
                    snowCentimeter = title;

                subTitle = newSnowTxt;
                rowUrl = reportUrl;
                type = "snowYr";
            }
        } else if (snowCentimeter.length() != 0)
            subTitle = newSnowTxt;

        // Only "1" highlights the row icon; any other value leaves the color unchanged.
        if (checkIfUseful(flagNewSnow) && flagNewSnow.compareToIgnoreCase("1") == 0)
            iconColor = resources.getColor(R.color.new_snow_highlight);

        return snowCentimeter;
    }

    /**
     * liftsOp "5" and liftsTotal "12" give "5/12 " plus pluralO, a total of "1" uses singularO. An
     * op of "0" fails checkIfUsefulIncludeZero, so the second branch shows only the total with
     * plural or singular. A useful url raises exception and lifts so generateList builds a webApp
     * row whose url carries the lang parameter.
     */
    private String functionLifts(String liftsOp, String liftsTotal, String url, String singular, String plural, String singularO, String pluralO) {
        String temp = "";

        if (checkIfUsefulIncludeZero(liftsOp) && checkIfUsefulIncludeZero(liftsTotal)) {
            if (checkIfUseful(url)) {
                urlLifts = getUrlWithParameters(url);
                typeLifts = "webApp";
                exception = true;
                lifts = true;
            }

            if (liftsTotal.compareToIgnoreCase("1") != 0)
                temp = liftsOp + "/" + liftsTotal + " " + pluralO;
            else
                temp = liftsOp + "/" + liftsTotal + " " + singularO;
        } else if (checkIfUsefulIncludeZero(liftsTotal)) {
            if (checkIfUseful(url)) {
                urlLifts = getUrlWithParameters(url);
                typeLifts = "webApp";
                exception = true;
                lifts = true;
            }

            if (liftsTotal.compareToIgnoreCase("1") != 0)
                temp = liftsTotal + " " + plural;
            else
                temp = liftsTotal + " " + singular;
        }

        return temp;
    }

    /**
     * Uses the first branch whose values pass checkIfUsefulIncludeZero: downhill open and total,
     * then cross-country open and total, then downhill total, then cross-country total. Downhill
     * values must be integer strings because Integer.parseInt decides their format.
     */
    private String functionSlopes(String skiOp, String skiTotal, String ccOp, String ccTotal, String url, String singular, String plural, String singularO, String pluralO) {
        String temp = "";

        if (checkIfUsefulIncludeZero(skiOp) && checkIfUsefulIncludeZero(skiTotal)) {
            if (checkIfUseful(url)) {
                urlSlopes = getUrlWithParameters(url);
                typeSlopes = "webApp";
                exception = true;
                slopes = true;
            }

            // Above 5000 the value is truncated to whole units before getDistance, so "12500"
            // passes 12; otherwise it is divided as a float and shown with one decimal, so "3200"
            // passes 3.2 to getDistance.
            if (Integer.parseInt(skiOp) > 5000)
                skiOp = String.valueOf(unitsManager.getDistance((int) Float.parseFloat(skiOp) / 1000));
            else
                skiOp = decimalFormat.format(unitsManager.getDistance(Float.parseFloat(skiOp) / 1000));

            if (Integer.parseInt(skiTotal) > 5000)
                skiTotal = String.valueOf(unitsManager.getDistance(((int) Float.parseFloat(skiTotal)) / 1000));
            else
                skiTotal = decimalFormat.format(unitsManager.getDistance(Float.parseFloat(skiTotal) / 1000));

            // The open/total pair always uses pluralO here, whatever the counts are.
            temp = skiOp + "/" + skiTotal + " " + unitsManager.getKilometerMile() + " " + pluralO;
        } else if (checkIfUsefulIncludeZero(ccOp) && checkIfUsefulIncludeZero(ccTotal)) {
            if (checkIfUseful(url)) {
                urlSlopes = getUrlWithParameters(url);
                typeSlopes = "webApp";
                exception = true;
                slopes = true;
            }

            // Cross-country values are counts, not distances, so they get no unit conversion and
            // pick singularO only for a total of exactly "1".
            if (ccTotal.compareToIgnoreCase("1") != 0)
                temp = ccOp + "/" + ccTotal + " " + pluralO;
            else
                temp = ccOp + "/" + ccTotal + " " + singularO;
        } else if (checkIfUsefulIncludeZero(skiTotal)) {
            if (checkIfUseful(url)) {
                urlSlopes = getUrlWithParameters(url);
                typeSlopes = "webApp";
                exception = true;
                slopes = true;
            }

            if (Integer.parseInt(skiTotal) > 5000)
                skiTotal = String.valueOf(unitsManager.getDistance((int) Float.parseFloat(skiTotal) / 1000));
            else
                skiTotal = decimalFormat.format(unitsManager.getDistance(Float.parseFloat(skiTotal) / 1000));

            // A total alone always uses the plural text, followed by the distance unit from
            // unitsManager.
            temp = skiTotal + " " + unitsManager.getKilometerMile() + " " + plural;
        } else if (checkIfUsefulIncludeZero(ccTotal)) {
            if (checkIfUseful(url)) {
                urlSlopes = getUrlWithParameters(url);
                typeSlopes = "webApp";
                exception = true;
                slopes = true;
            }

            if (ccTotal.compareToIgnoreCase("1") != 0)
                temp = ccTotal + " " + plural;
            else
                temp = ccTotal + " " + singular;
        }

        return temp;
    }

    /**
     * Used for the avalanche row: returns the warning text when a level exists and "" otherwise,
     * sets the icon named "warning_level_" plus the level, and with a useful url makes the row
     * open it as type "web".
     */
    private String functionAvalanche(String warningLevel, String warningText, String url) {
        String temp = warningText;

        // Both flags are raised on every call, even without a level, so the row takes the
        // avalanche branch, which adds it only when the subtitle is non-empty.
        exception = true;
        avalanche = true;

        if (checkIfUseful(warningLevel)) {
            try {
                /* Java reflection - we use this technique because we cannot get directly the ID of the resource, like "R.drawable.ID" with the title that is indicated in
                the template */
                icon = resources.getDrawable(R.drawable.class.getField("warning_level_" + warningLevel).getInt(null));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (checkIfUseful(url)) {
                rowUrl = url;
                type = "web";
            }
        } else
            temp = "";

        return temp;
    }

    /**
     * Same rules as functionLifts for fun parks: open and total with the "O" texts, total alone
     * with singular or plural, and a useful url raises funparks for a webApp row.
     */
    private String functionFunparks2(String parksOp, String parksTotal, String url, String singular, String plural, String singularO, String pluralO) {
        String temp = "";

        if (checkIfUsefulIncludeZero(parksOp) && checkIfUsefulIncludeZero(parksTotal)) {
            if (checkIfUseful(url)) {
                urlFunparks = getUrlWithParameters(url);
                typeFunparks = "webApp";
                exception = true;
                funparks = true;
            }

            if (parksTotal.compareToIgnoreCase("1") != 0)
                temp = parksOp + "/" + parksTotal + " " + pluralO;
            else
                temp = parksOp + "/" + parksTotal + " " + singularO;
        } else if (checkIfUsefulIncludeZero(parksTotal)) {
            if (checkIfUseful(url)) {
                urlFunparks = getUrlWithParameters(url);
                typeFunparks = "webApp";
                exception = true;
                funparks = true;
            }

            if (parksTotal.compareToIgnoreCase("1") != 0)
                temp = parksTotal + " " + plural;
            else
                temp = parksTotal + " " + singular;
        }

        return temp;
    }

    /**
     * Shows raw values with a fixed " m" suffix and no unit conversion: "800" and "2100" give
     * "800-2100 m", one value alone gives just that value.
     */
    private String functionValleyMountain(String alt_vl, String alt_mt) {
        String temp = "";

        if (checkIfUseful(alt_vl) && checkIfUseful(alt_mt))
            temp = alt_vl + "-" + alt_mt + " m";
        else if (checkIfUseful(alt_vl))
            temp = alt_vl + " m";
        else if (checkIfUseful(alt_mt))
            temp = alt_mt + " m";

        return temp;
    }

    /**
     * Returns the open text for "1", the closed text for any other useful value, and "" when the
     * value is missing; iconColor is set to match in the first two cases.
     */
    private String functionResortOpenClosed(String skiOp, String open, String closed) {
        String temp = open;

        /* change the icon color of the row for indicates the state, open or closed */
        if (checkIfUseful(skiOp))
            if (skiOp.compareToIgnoreCase("1") == 0)
                iconColor = resources.getColor(R.color.resort_open);
            else {
                iconColor = resources.getColor(R.color.resort_closed);

                temp = closed;
            }
        else
            temp = "";

        return temp;
    }

    /**
     * Tries the four input patterns in order and writes the first that parses as day.month.year
     * hours:minutes after the label; when none parses, or the value is missing, the result is "".
     */
    private String functionDate(String lastConditionsUpdate, String lastUpdate) {
        String temp = "";
        Date date;

        if (checkIfUseful(lastConditionsUpdate)) {
            try {
                date = simpleDateFormatIn.parse(lastConditionsUpdate);
                temp = lastUpdate + " " + simpleDateFormatOut.format(date);
            } catch (ParseException e) {
                try {
                    date = simpleDateFormatIn2.parse(lastConditionsUpdate);
                    temp = lastUpdate + " " + simpleDateFormatOut.format(date);
                } catch (ParseException e2) {
                    try {
                        date = simpleDateFormatIn3.parse(lastConditionsUpdate);
                        temp = lastUpdate + " " + simpleDateFormatOut.format(date);
                    } catch (ParseException e3) {
                        try {
                            date = simpleDateFormatIn4.parse(lastConditionsUpdate);
                            temp = lastUpdate + " " + simpleDateFormatOut.format(date);
                        } catch (ParseException e4) {
                            temp = "";
                        }
                    }
                }
            }
        }

        return temp;
    }

    /**
     * Fills three forecast slots for the weather row and returns "", since the content lives in
     * iconArray and stringArray rather than in the title.
     */
    private String functionWeather(String weatherToday, String tempMinToday, String tempMaxToday, String weatherTomorrow, String tempMinTomorrow, String tempMaxTomorrow,
                                   String weatherD2, String tempMinD2, String tempMaxD2, String lastConditionsUpdate) {
        String line1 = "";
        Drawable icon1 = null;
        String line2 = "";
        Drawable icon2 = null;
        String line3 = "";
        Drawable icon3 = null;

        /* day labels for today and the two following days */
        String l1 = "";
        String l2 = "";
        String l3 = "";

        // Day labels start at the update day and advance with Calendar.add by one and two days,
        // formatted with the localized pattern R.string.simple_date_format; an unparsable date
        // leaves all three labels empty.
        if (checkIfUseful(lastConditionsUpdate)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(resources.getString(R.string.simple_date_format));
            Calendar cal = Calendar.getInstance();
            try {
                Date d1 = simpleDateFormatIn.parse(lastConditionsUpdate);
                l1 = simpleDateFormat.format(d1) + "\n";
                cal.setTime(d1);
                cal.add(Calendar.DATE, 1);
                l2 = simpleDateFormat.format(cal.getTime()) + "\n";
                cal.add(Calendar.DATE, 1);
                l3 = simpleDateFormat.format(cal.getTime()) + "\n";
            } catch (ParseException e) {
                try {
                    Date d2 = simpleDateFormatIn2.parse(lastConditionsUpdate);
                    l1 = simpleDateFormat.format(d2) + "\n";
                    cal.setTime(d2);
                    cal.add(Calendar.DATE, 1);
                    l2 = simpleDateFormat.format(cal.getTime()) + "\n";
                    cal.add(Calendar.DATE, 1);
                    l3 = simpleDateFormat.format(cal.getTime()) + "\n";
                } catch (ParseException e2) {
                    try {
                        Date d3 = simpleDateFormatIn3.parse(lastConditionsUpdate);
                        l1 = simpleDateFormat.format(d3) + "\n";
                        cal.setTime(d3);
                        cal.add(Calendar.DATE, 1);
                        l2 = simpleDateFormat.format(cal.getTime()) + "\n";
                        cal.add(Calendar.DATE, 1);
                        l3 = simpleDateFormat.format(cal.getTime()) + "\n";
                    } catch (ParseException e3) {
                        try {
                            Date d4 = simpleDateFormatIn4.parse(lastConditionsUpdate);
                            l1 = simpleDateFormat.format(d4) + "\n";
                            cal.setTime(d4);
                            cal.add(Calendar.DATE, 1);
                            l2 = simpleDateFormat.format(cal.getTime()) + "\n";
                            cal.add(Calendar.DATE, 1);
                            l3 = simpleDateFormat.format(cal.getTime()) + "\n";
                        } catch (ParseException e4) {
                        }
                    }
                }
            }
        }

        // Each code present in hashMapWeatherStatus sets one icon; an unknown code leaves that
        // slot null. Any icon or temperature found raises addWeather.
        if (hashMapWeatherStatus.get(weatherToday) != null) {
            icon1 = resources.getDrawable(hashMapWeatherStatus.get(weatherToday));
            addWeather = true;
        }

        if (hashMapWeatherStatus.get(weatherTomorrow) != null) {
            icon2 = resources.getDrawable(hashMapWeatherStatus.get(weatherTomorrow));
            addWeather = true;
        }

        if (hashMapWeatherStatus.get(weatherD2) != null) {
            icon3 = resources.getDrawable(hashMapWeatherStatus.get(weatherD2));
            addWeather = true;
        }

        // Temperatures are shown as given with a fixed Celsius sign and no unit conversion: "-3"
        // and "4" give "-3/4 °C" after the day label, and only one value present shows just that
        // one.
        if (checkIfUseful(tempMinToday) && checkIfUseful(tempMaxToday)) {
            line1 = l1 + tempMinToday + "/" + tempMaxToday + " \u00b0C";
            addWeather = true;
        } else if (checkIfUseful(tempMinToday)) {
            line1 = l1 + tempMinToday + " \u00b0C";
            addWeather = true;
        } else if (checkIfUseful(tempMaxToday)) {
            line1 = l1 + tempMaxToday + " \u00b0C";
            addWeather = true;
        }

        if (checkIfUseful(tempMinTomorrow) && checkIfUseful(tempMaxTomorrow)) {
            line2 = l2 + tempMinTomorrow + "/" + tempMaxTomorrow + " \u00b0C";
            addWeather = true;
        } else if (checkIfUseful(tempMinTomorrow)) {
            line2 = l2 + tempMinTomorrow + " \u00b0C";
            addWeather = true;
        } else if (checkIfUseful(tempMaxTomorrow)) {
            line2 = l2 + tempMaxTomorrow + " \u00b0C";
            addWeather = true;
        }

        if (checkIfUseful(tempMinD2) && checkIfUseful(tempMaxD2)) {
            line3 = l3 + tempMinD2 + "/" + tempMaxD2 + " \u00b0C";
            addWeather = true;
        } else if (checkIfUseful(tempMinD2)) {
            line3 = l3 + tempMinD2 + " \u00b0C";
            addWeather = true;
        } else if (checkIfUseful(tempMaxD2)) {
            line3 = l3 + tempMaxD2 + " \u00b0C";
            addWeather = true;
        }

        // exception is raised even when nothing was found; then addWeather stays false and the row
        // falls through to the later branches of the chain.
        exception = true;
        stringArray = new String[]{line1, line2, line3};
        iconArray = new Drawable[]{icon1, icon2, icon3};

        return "";
    }

    /**
     * Five-argument lifts form: the url is used as given without the lang parameter. The first
     * branch picks the text by liftsOp, the second by liftsTotal and keeps only the first word of
     * that text.
     */
    private String functionLiftsDeprecated(String liftsOp, String liftsTotal, String url, String singular, String plural) {
        String temp = "";

        if (checkIfUsefulIncludeZero(liftsOp) && checkIfUsefulIncludeZero(liftsTotal)) {
            if (checkIfUseful(url)) {
                urlLifts = url;
                typeLifts = "webApp";
                exception = true;
                lifts = true;
            }

            if (liftsOp.compareToIgnoreCase("1") != 0)
                temp = liftsOp + "/" + liftsTotal + " " + plural;
            else
                temp = liftsOp + "/" + liftsTotal + " " + singular;
        } else if (checkIfUsefulIncludeZero(liftsTotal)) {
            if (checkIfUseful(url)) {
                urlLifts = url;
                typeLifts = "webApp";
                exception = true;
                lifts = true;
            }

            if (liftsTotal.compareToIgnoreCase("1") != 0)
                temp = liftsTotal + " " + plural.split(" ")[0];
            else
                temp = liftsTotal + " " + singular.split(" ")[0];
        }

        return temp;
    }

    /**
     * Same branch order as functionSlopes but without unit conversion: distances get a fixed "
     * km", above 5000 by integer division ("12500" gives "12"), otherwise with one decimal ("3200"
     * gives "3.2"). The url is kept without the lang parameter.
     */
    private String functionSlopesDeprecated2(String skiOp, String skiTotal, String ccOp, String ccTotal, String url, String singular, String plural) {
        String temp = "";

        if (checkIfUsefulIncludeZero(skiOp) && checkIfUsefulIncludeZero(skiTotal)) {
            if (checkIfUseful(url)) {
                urlSlopes = url;
                typeSlopes = "webApp";
                exception = true;
                slopes = true;
            }

            if (Integer.parseInt(skiTotal) > 5000) {
                skiOp = String.valueOf(Integer.parseInt(skiOp) / 1000);
                skiTotal = String.valueOf(Integer.parseInt(skiTotal) / 1000);
            } else {
                skiOp = decimalFormat.format(Double.parseDouble(skiOp) / 1000);
                skiTotal = decimalFormat.format(Double.parseDouble(skiTotal) / 1000);
            }

            temp = skiOp + "/" + skiTotal + " km " + plural;
        } else if (checkIfUsefulIncludeZero(ccOp) && checkIfUsefulIncludeZero(ccTotal)) {
            if (checkIfUseful(url)) {
                urlSlopes = url;
                typeSlopes = "webApp";
                exception = true;
                slopes = true;
            }

            if (ccOp.compareToIgnoreCase("1") != 0)
                temp = ccOp + "/" + ccTotal + " " + plural;
            else
                temp = ccOp + "/" + ccTotal + " " + singular;
        } else if (checkIfUsefulIncludeZero(skiTotal)) {
            if (checkIfUseful(url)) {
                urlSlopes = url;
                typeSlopes = "webApp";
                exception = true;
                slopes = true;
            }

            if (Integer.parseInt(skiTotal) > 5000)
                skiTotal = String.valueOf(Integer.parseInt(skiTotal) / 1000);
            else
                skiTotal = decimalFormat.format(Double.parseDouble(skiTotal) / 1000);

            temp = skiTotal + " km " + plural.split(" ")[0];
        } else if (checkIfUsefulIncludeZero(ccTotal)) {
            if (checkIfUseful(url)) {
                urlSlopes = url;
                typeSlopes = "webApp";
                exception = true;
                slopes = true;
            }

            if (ccTotal.compareToIgnoreCase("1") != 0)
                temp = ccTotal + " " + plural.split(" ")[0];
            else
                temp = ccTotal + " " + singular.split(" ")[0];
        }

        return temp;
    }

    /**
     * Oldest slopes form: no url and no flags, and checkIfUseful lets "0" through. The downhill
     * total alone is tested before the cross-country pair, unlike the newer forms, and downhill
     * values must be integer strings.
     */
    private String functionSlopesDeprecated(String skiOp, String skiTotal, String ccOp, String ccTotal, String singular, String plural) {
        String temp = "";

        if (checkIfUseful(skiOp) && checkIfUseful(skiTotal)) {
            if (Integer.parseInt(skiTotal) > 5000) {
                skiOp = String.valueOf(Integer.parseInt(skiOp) / 1000);
                skiTotal = String.valueOf(Integer.parseInt(skiTotal) / 1000);
            } else {
                skiOp = decimalFormat.format(Double.parseDouble(skiOp) / 1000);
                skiTotal = decimalFormat.format(Double.parseDouble(skiTotal) / 1000);
            }

            temp = skiOp + "/" + skiTotal + " km " + plural;
        } else if (checkIfUseful(skiTotal)) {
            if (Integer.parseInt(skiTotal) > 5000)
                skiTotal = String.valueOf(Integer.parseInt(skiTotal) / 1000);
            else
                skiTotal = decimalFormat.format(Double.parseDouble(skiTotal) / 1000);

            temp = skiTotal + " km " + plural.split(" ")[0];
        } else if (checkIfUseful(ccOp) && checkIfUseful(ccTotal)) {
            if (ccOp.compareToIgnoreCase("1") != 0)
                temp = ccOp + "/" + ccTotal + " " + plural;
            else
                temp = ccOp + "/" + ccTotal + " " + singular;
        } else if (checkIfUseful(ccTotal)) {
            if (ccTotal.compareToIgnoreCase("1") != 0)
                temp = ccTotal + " " + plural.split(" ")[0];
            else
                temp = ccTotal + " " + singular.split(" ")[0];
        }

        return temp;
    }

    /**
     * Combines the snow range in raw centimetres with the condition text from hashMapSnowStatus,
     * then a second line with the label and last snowfall date. "30" and "90" with a known
     * condition give "30-90 cm, " plus its text.
     */
    private String functionSnow(String snowMin, String snowMax, String snowMT, String snowCondition, String lastSnowUpdate) {
        String snowCentimeter = "";
        String newSnowDate = "";

        if (checkIfUsefulIncludeZero(snowMin) && checkIfUsefulIncludeZero(snowMax))
            snowCentimeter = snowMin + "-" + snowMax + " cm";
        else if (checkIfUsefulIncludeZero(snowMin))
            snowCentimeter = snowMin + " cm";
        else if (checkIfUsefulIncludeZero(snowMax))
            snowCentimeter = snowMax + " cm";

        if (snowCentimeter.length() != 0)
            if (hashMapSnowStatus.get(snowCondition) != null)
                snowCentimeter += ", " + hashMapSnowStatus.get(snowCondition);

        // The date patterns are tried in order; if none parses the snowfall line is left out
        // without error.
        if (checkIfUseful(snowMT))
            try {
                Date date = simpleDateFormatIn.parse(snowMT);
                newSnowDate = simpleDateFormatOut2.format(date);
                newSnowDate = lastSnowUpdate + " " + newSnowDate;
            } catch (ParseException e1) {
                try {
                    Date date = simpleDateFormatIn2.parse(snowMT);
                    newSnowDate = simpleDateFormatOut2.format(date);
                    newSnowDate = lastSnowUpdate + " " + newSnowDate;
                } catch (ParseException e) {
                    try {
                        Date date = simpleDateFormatIn3.parse(snowMT);
                        newSnowDate = simpleDateFormatOut2.format(date);
                        newSnowDate = lastSnowUpdate + " " + newSnowDate;
                    } catch (ParseException e2) {
                        try {
                            Date date = simpleDateFormatIn4.parse(snowMT);
                            newSnowDate = simpleDateFormatOut2.format(date);
                            newSnowDate = lastSnowUpdate + " " + newSnowDate;
                        } catch (ParseException e3) {
                        }
                    }
                }
            }

        // The line break is added only when both parts exist, so one part alone has no stray
        // newline.
        if (newSnowDate.length() != 0 && snowCentimeter.length() != 0)
            snowCentimeter += "\n";

        return snowCentimeter + newSnowDate;
    }

    /**
     * Reads the url and name children of each matched node into urls and captions; three nodes
     * give "3 " plus the plural text, one gives the singular. A null or empty node list returns ""
     * and raises no flag, so the row takes the plain path.
     */
    private String functionWebcams(NodeList nodeList, String webcam, String webcams) {
        String temp = "";
        List<String> urlList = new ArrayList<>();
        List<String> captionList = new ArrayList<>();

        if (nodeList != null) {
            if (nodeList.getLength() == 0)
                temp = "";
            else {
                for (int i = 0; i < nodeList.getLength(); i++) {
                    try {
                        // A missing url or name child evaluates to "", so an entry without one
                        // still keeps both lists at the same length.
                        urlList.add((String) xPath.compile("url").evaluate(nodeList.item(i), XPathConstants.STRING));

                        captionList.add((String) xPath.compile("name").evaluate(nodeList.item(i), XPathConstants.STRING));
                    } catch (XPathExpressionException e) {
                        e.printStackTrace();
                    }
                }

                urls = urlList.toArray(new String[urlList.size()]);
                captions = captionList.toArray(new String[captionList.size()]);

                exception = true;

                if (nodeList.getLength() != 1)
                    temp = nodeList.getLength() + " " + webcams;
                else
                    temp = nodeList.getLength() + " " + webcam;
            }
        }

        return temp;
    }

    /**
     * Needs userLocation and both coordinates; otherwise it returns "" and the row with no other
     * text is dropped on the plain path.
     */
    private String functionDirections(String x, String y, String directions) {
        String temp = "";

        if (userLocation != null && checkIfUseful(x) && checkIfUseful(y)) {
            double lat = Double.parseDouble(x);
            double lng = Double.parseDouble(y);

            float[] results = new float[3];
            // distanceBetween writes the distance in metres to results[0]; 12345 m becomes 12.345
            // before getDistance, and decimalFormat keeps one decimal of the converted value.
            Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), lat, lng, results);

            exception = true;
            addDirections = true;
            // The directions url holds the user's position as start and the region's coordinates
            // as destination, so it changes with the device location.
            urlDirections = "http://maps.google.com/maps?saddr=" + userLocation.getLatitude() + "," + userLocation.getLongitude() + "&daddr=" + lat + "," + lng;
            temp = directions + " (" + decimalFormat.format(unitsManager.getDistance(results[0] / 1000)) + " " + unitsManager.getKilometerMile() + ")";
        }

        return temp;
    }

    /**
     * Used for advertiser rows: when a name exists it raises the flags, stages an optional header
     * from headers, and chooses type, url and text from the multiple-entries flag passed as url.
     */
    private String functionAdvertisers(String id, String url, String name, String nav_url, String replaceValue, String single, String multiple, String label, boolean resolveName) {
        String temp = "";

        if (checkIfUseful(name)) {
            exception = true;
            advertisers = true;

            // A header is staged only when the template entry for id has both height and
            // backgroundImage; type and url are optional extras.
            if (headers != null) {
                if (!headers.isNull(id)) {
                    JSONObject h;

                    try {
                        h = headers.getJSONObject(id);

                        if (!h.isNull("height") && !h.isNull("backgroundImage")) {
                            hHeight = h.getInt("height");
                            hBackgroundImage = h.getString("backgroundImage");

                            if (!h.isNull("type"))
                                hType = h.getString("type");

                            if (!h.isNull("url"))
                                hUrl = h.getString("url");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A flag of "1" makes a list row whose text is the label; any other value makes a
            // detail row, or a row with empty type when nav_url is empty.
            if (url.compareToIgnoreCase("1") == 0) {
                typeAdvertisers = "bestOfList";
                // replaceAll treats replaceValue as a regular expression and the replacement text
                // as a pattern where "$" and "\" are special.
                urlAdvertisers = nav_url.replaceAll(replaceValue, multiple);

                temp = label;
            } else {
                if (nav_url.length() > 0)
                    typeAdvertisers = "bestOfDetail";
                else
                    typeAdvertisers = "";

                urlAdvertisers = nav_url.replaceAll(replaceValue, single);

                // resolveName chooses between showing the advertiser's own name and the fixed
                // label.
                if (resolveName)
                    temp = name;
                else
                    temp = label;
            }
        }

        return temp;
    }

    /**
     * Unknown states return "" and raise no flag, so the row takes the plain path and is dropped
     * when its other text is empty too.
     */
    private String functionDanger(String state) {
        String temp = "";

        if (hashMapDangerIcon.containsKey(state)) {
            iconDanger = resources.getDrawable(hashMapDangerIcon.get(state));

            exception = true;
            danger = true;

            temp = hashMapDangerText.get(state);
        }

        return temp;
    }

    private String functionFunparksDeprecated(String parksOp, String parksTotal, String singular, String plural) {
        String temp = "";

        if (checkIfUsefulIncludeZero(parksOp) && checkIfUsefulIncludeZero(parksTotal)) {
            if (parksOp.compareToIgnoreCase("1") != 0)
                temp = parksOp + "/" + parksTotal + " " + plural;
            else
                temp = parksOp + "/" + parksTotal + " " + singular;
        } else if (checkIfUsefulIncludeZero(parksTotal)) {
            if (parksTotal.compareToIgnoreCase("1") != 0)
                temp = parksTotal + " " + plural.split(" ")[0];
            else
                temp = parksTotal + " " + singular.split(" ")[0];
        }

        return temp;
    }

    private String functionFunparks(String parksOp, String parksTotal, String url, String singular, String plural) {
        String temp = "";

        if (checkIfUsefulIncludeZero(parksOp) && checkIfUsefulIncludeZero(parksTotal)) {
            if (checkIfUseful(url)) {
                urlFunparks = url;
                typeFunparks = "webApp";
                exception = true;
                funparks = true;
            }

            if (parksOp.compareToIgnoreCase("1") != 0)
                temp = parksOp + "/" + parksTotal + " " + plural;
            else
                temp = parksOp + "/" + parksTotal + " " + singular;
        } else if (checkIfUsefulIncludeZero(parksTotal)) {
            if (checkIfUseful(url)) {
                urlFunparks = url;
                typeFunparks = "webApp";
                exception = true;
                funparks = true;
            }

            if (parksTotal.compareToIgnoreCase("1") != 0)
                temp = parksTotal + " " + plural.split(" ")[0];
            else
                temp = parksTotal + " " + singular.split(" ")[0];
        }

        return temp;
    }

    /**
     * Stores the badge settings for createView and adds no text; the icon name resolves like
     * template icons, by the text before the first dot, and a failed lookup leaves badgeIcon
     * unchanged.
     */
    private String functionBadge(String icon, String url, String type, String color, String position) {
        try {
            badgeIcon = resources.getDrawable(R.drawable.class.getField(icon.split("\\.")[0]).getInt(null));
        } catch (Exception e) {
            e.printStackTrace();
        }

        badgeUrl = url;
        badgeType = type;
        badgeColor = color;
        badgePosition = position;

        return "";
    }

    /* checkers */
    private boolean checkIfUseful(String value) {
        // Treats null, "" and "-" as no data; "0" counts as data.
        return value != null && value.length() != 0 && value.compareToIgnoreCase("-") != 0;
    }

    /**
     * Also treats "0" as no data, so zero counts and zero heights are hidden rather than shown.
     */
    private boolean checkIfUsefulIncludeZero(String value) {
        return value != null && value.length() != 0 && value.compareToIgnoreCase("-") != 0 && value.compareToIgnoreCase("0") != 0;
    }

    /* get XML document, this kind of document can be by xPath can be parsed */
    public Document parseXmlXPath(InputStream data) {
        // Returns null on any parse, IO or configuration failure, which LoadXmlTask turns into
        // result 1 and the error message.
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

            /* external entities of the downloaded document are not resolved */
            try {
                // External general and parameter entities are switched off; if the factory rejects
                // a feature the exception is caught and parsing continues with its defaults.
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
            builderFactory.setExpandEntityReferences(false);

            DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();

            return documentBuilder.parse(data);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        return null;
    }

    /* Async Task to fetch all the information needed to show the initial content */
    private class LoadXmlTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Returns 0 when the list was built, 1 when neither download nor cache produced a parsable
         * document, and -1 when the fragment was destroyed meanwhile; onPostExecute acts on 0 and
         * 1 only.
         */
        @Override
        protected Integer doInBackground(Void... arg) {
            /* the location manager is used to obtain the last known location of the device */
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            /* another technique to use XML, based on specify special XML syntax for filtering contents in XML elements, XPath */
            xPath = XPathFactory.newInstance().newXPath();

            // The target url comes from the fragment arguments; without arguments getArguments()
            // returns null and the task fails with an exception.
            url = getArguments().getString("url");

            /* check if there is at least one response of server */
            byte[] array = HttpManager.getInstance(context).httpGetByteArray(url);

            // A fresh download is cached before parsing, so the stored copy is replaced even if
            // this download then fails to parse.
            if (array != null) {
                /* the XML is stored locally */
                CacheManager.getInstance(context).saveData(url, array);

                /* the XML document is parse */
                documentWinterRegionsDetail = parseXmlXPath(new ByteArrayInputStream(array));

				/* method to generate list of items */
                if (documentWinterRegionsDetail != null)
                    generateList();
                else
                    return 1;
            } else {
				/* server not responding, but the XML can be stored locally */
                data = CacheManager.getInstance(context).retrieveInputStream(url);
                /* Now we have the XML, just parse the content with the XPath parser */

                if (data != null) {
					/* the XML document is parse */
                    documentWinterRegionsDetail = parseXmlXPath(data);

					/* method to generate list of items */
                    if (documentWinterRegionsDetail != null)
                        generateList();
                    else
                        return 1;
                } else
                    return 1;
            }

            /* destroyed or user want to get back but the work in other thread does not end */
            if (backPressed)
                return -1;

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // isAdded guards against a fragment that was removed while the task ran.
            if (isAdded()) {
                /* normal behavior, it gets the work done asked */
                if (result == 0) {
                    findViewsByID(rootView);

                    /* to avoid changing the size of the view file in the xml file */
                    FrameLayout.LayoutParams layoutParams_ = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)
                            (windowManager.getDefaultDisplay().getWidth() / 640f * 260f));
                    // Height is the screen width scaled by 260/640, so a width of 1080 px gives
                    // 438 px; the picture and its loading overlay share the same params so both
                    // cover the same area.
                    imageView.setLayoutParams(layoutParams_);
                    frameLayoutLoadingImage.setLayoutParams(layoutParams_);

                    // createView needs the views bound by findViewsByID just above.
                    createView();

					/* Async task to fetch all the information where it is stored the cover picture to shown */
                    loadImageTask = new LoadImageTask();
                    // The header picture is requested only after the list is shown, so a slow
                    // image never delays the rows.
                    loadImageTask.execute();
                } else if (result == 1) {
                    // On failure the loading layout is replaced by the message layout; the list
                    // and badges are never set up.
                    LinearLayout linearLayoutLoading = (LinearLayout) rootView.findViewById(R.id.linearLayoutLoading);
                    LinearLayout linearLayoutMessage = (LinearLayout) rootView.findViewById(R.id.linearLayoutMessage);

                    linearLayoutLoading.setVisibility(View.GONE);
                    linearLayoutMessage.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /* Async task to fetch all the information where it is stored the cover picture to shown */
    private class LoadImageTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... arg) {
            // Returns 0 with bitmap set when the header picture decoded, and 1 when the path is
            // missing or download and decoding fail.
            byte[] array;

            /* we need to check if there is a template of cover picture (header) */
            String temp320 = null;
            try {
                // Reads the smaller header picture path and the full panorama path; a missing
                // element evaluates to "", which checkIfUseful rejects.
                temp320 = (String) xPath.evaluate("regions/REGION/region_details/panorama_320", documentWinterRegionsDetail, XPathConstants.STRING);
            } catch (XPathExpressionException e) {
                e.printStackTrace();
            }

            try {
                panorama = (String) xPath.evaluate("regions/REGION/region_details/panorama", documentWinterRegionsDetail, XPathConstants.STRING);
            } catch (XPathExpressionException e) {
                e.printStackTrace();
            }

            // Without a header picture path nothing is downloaded and the header frame is hidden.
            if (!checkIfUseful(temp320))
                return 1;

            array = HttpManager.getInstance(context).httpGetByteArray(temp320);

            if (array != null) {
                bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);

                /* if decoding fails, retry with a trailing JPEG end marker byte appended */
                if (bitmap == null) {
                    // The retry copy is one byte longer with 0xD9 as its last byte; if it still
                    // fails to decode, the header is hidden.
                    byte[] shiftedArray =  new byte[array.length + 1];

                    byte[] eofByte = {(byte) 0xD9};
                    System.arraycopy(array, 0, shiftedArray, 0, array.length);
                    System.arraycopy(eofByte, 0, shiftedArray, shiftedArray.length - 1, eofByte.length);

                    bitmap = BitmapFactory.decodeByteArray(shiftedArray, 0, shiftedArray.length);

                    if (bitmap == null)
                        return 1;
                }
            } else
                return 1;

            return 0;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Integer result) {
            /* we set the cover picture (header) */
            if (isAdded()) {
                // Result 0 shows the bitmap and hides the loading overlay; result 1 hides the
                // whole header frame.
                if (result == 0) {
                    imageView.setImageBitmap(bitmap);

                    if (checkIfUseful(panorama))
                        frameLayoutHeader.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Skimap receives the full panorama path; the host is told via
                                // setIgnoreOnRestartForCount before it starts.
                                intent = new Intent().setClass(context, Skimap.class);
                                intent.putExtra("url", panorama);
                                ((CoverPicture) getActivity()).setIgnoreOnRestartForCount();
                                startActivity(intent);
                            }
                        });
                    else
                        imageViewExpand.setVisibility(View.GONE);

                    frameLayoutLoadingImage.setVisibility(View.GONE);
                } else if (result == 1)
                    frameLayoutImage.setVisibility(View.GONE);
            }
        }
    }

    /* method called just before the fragment destroyed */
    @Override
    public void onDestroy() {
        // Raising backPressed does not stop the task; it only makes LoadXmlTask return -1 if its
        // check runs after this point.
        super.onDestroy();

		/* lets the running Async task know that its result must not be shown */
        backPressed = true;
    }

    /* this method allows to get a string object from a stream */
    private String inputStreamToString(InputStream is) {
        // Lines are joined without separators, so "a\nb" reads as "ab". The reader uses the
        // default charset and is not closed here; generateList closes the underlying stream.
        String line;
        StringBuilder total = new StringBuilder();

        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        try {
            while ((line = rd.readLine()) != null)
                total.append(line);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return total.toString();
    }

    /* appends the language code of the app to the url */
    private String getUrlWithParameters(String url) {
        // Appends the app's language code as lang, with "&" when a query already exists: "x?a=1"
        // becomes "x?a=1&lang=" plus the code and "x" becomes "x?lang=" plus the code.
        if (url.contains("?"))
            return url + "&lang=" + resources.getString(R.string.language_code);
        else
            return url + "?lang=" + resources.getString(R.string.language_code);
    }
}
