/*
 * Shows a detail screen for one winter region: it downloads an XML document from the URL in the
 * starting intent, or falls back to a cached copy, and turns it into list rows described by a JSON
 * template in the app's private file named plist. LoadXmlTask parses the XML, finds the views and
 * calls generateList on its worker thread; its onPostExecute then calls createView and starts
 * LoadImageTask for the header picture. generateList walks the template entries, resolves %%
 * segments as XPath strings against the XML and sends ## segments through getFunctionByKey to the
 * function helpers. Those helpers return row text and pass everything else back through shared
 * fields (icon, subTitle, type, rowUrl, iconColor, and the exception flag with its companion
 * flags), which generateList reads and partly resets for each entry. Per-row sponsor images, the
 * badge and the back-press flag are handled after the list is built.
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
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenbevio.R;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.SponsorManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.manager.UnitsManager;
import com.fenbevio.picturegallery.PictureGallery;
import com.fenbevio.statistics.ActivityStatistics;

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
import java.util.Map;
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

// WinterRegionsDetail.class
public class WinterRegionsDetail extends ActivityStatistics{
	
	// Member variables
	private RegionsDetailAdapter adapter;
	/**
	 * Set to this activity in onCreate before LoadXmlTask starts; the worker thread and every
	 * anonymous listener use it for managers and intents.
	 */
	private Context context;
	/**
	 * Assigned at the start of generateList; the function helpers read colors, strings and
	 * drawables from it, so they must not run before that assignment.
	 */
	private Resources resources;
	/**
	 * Started once from onCreate; its result code decides whether createView and LoadImageTask
	 * run.
	 */
	private LoadXmlTask loadXmlTask;
	private LoadImageTask loadImageTask;
	private ListView listView;
	/**
	 * Found in findViewsByID on the worker thread; the loading frame is hidden at the end of
	 * createView, the image frames are sized in LoadXmlTask.onPostExecute, and the header frame
	 * gets the map click listener.
	 */
	private FrameLayout frameLayoutLoading, frameLayoutImage, frameLayoutLoadingImage, frameLayoutHeader, 
		frameLayoutBadgeRight, frameLayoutBadgeLeft, frameLayoutBadgeRightSelector, frameLayoutBadgeLeftSelector;
	private ImageView imageView, imageViewExpand, imageViewBadgeRightBackground, imageViewBadgeRightIcon, 
		imageViewBadgeLeftBackground, imageViewBadgeLeftIcon;
	/**
	 * Cached XML stream, used only when the download gives no data; parseXmlXPath reads it once.
	 */
	private InputStream data;
	/**
	 * Parsed region XML that every %% segment and getValueByTag call is evaluated against; null
	 * until LoadXmlTask has parsed it.
	 */
	private Document documentWinterRegionsDetail;
	/**
	 * Scratch values for one template entry: generateList resets title, subTitle, type and rowUrl
	 * per entry, and helpers may overwrite subTitle, type and rowUrl while the title is built. url
	 * is the intent's URL; panorama and skimapTouch are filled by LoadImageTask.
	 */
	private String url, type, title, subTitle, rowUrl, panorama, skimapTouch;
	/**
	 * Set by onBackPressed; once true, LoadXmlTask returns -1 and sponsor image downloads drop
	 * their bitmap.
	 */
	private boolean backPressed = false;
	/**
	 * Maps the weather code text found in the XML to a drawable for functionWeather; an unknown
	 * code leaves that day's icon null.
	 */
	private HashMap<String, Integer> hashMapWeatherStatus = new HashMap<String, Integer>();
	/**
	 * stringArray holds the three day texts from functionWeather; urls and captions hold the
	 * webcam lists from functionWebcams and go into the row built in the final else of
	 * generateList.
	 */
	private String[] stringArray, urls, captions;
	private Drawable[] iconArray;
	/**
	 * icon is the current row's icon and is reset to null per entry; iconDanger is set only by
	 * functionDanger and used only for the danger row.
	 */
	private Drawable icon, iconDanger;
	/**
	 * The danger text and icon maps share the same keys, so functionDanger's containsKey check on
	 * the icon map also guarantees a text entry.
	 */
	private HashMap<String, String> hashMapDangerText = new HashMap<String, String>();
	private HashMap<String, Integer> hashMapDangerIcon = new HashMap<String, Integer>();
	/**
	 * Snow condition code to localized label, read only by functionSnow; an unknown code adds no
	 * condition text.
	 */
	private HashMap<String, String> hashMapSnowStatus = new HashMap<String, String>();
	/**
	 * Rows in display order. Indices stored in hashMapResortDetailCellImages point into this list,
	 * and createView appends the badge placeholder last.
	 */
	private List<RegionsDetailItem> listWinterRegionsDetail = new ArrayList<RegionsDetailItem>();
	/**
	 * -1 means no color. It is set from the entry's iconColor first and may then be replaced by a
	 * helper that runs while the subtitle or title is built.
	 */
	private int iconColor;
	/**
	 * The four input patterns differ only in one- or two-digit month and day; functionDate,
	 * functionWeather and functionSnow try them in this order and keep the first that parses.
	 */
	private SimpleDateFormat simpleDateFormatIn = new SimpleDateFormat("MM-dd-yyyy'T'HH:mm:ss");	
	private SimpleDateFormat simpleDateFormatIn2 = new SimpleDateFormat("M-dd-yyyy'T'HH:mm:ss");
	private SimpleDateFormat simpleDateFormatIn3 = new SimpleDateFormat("MM-d-yyyy'T'HH:mm:ss");	
	private SimpleDateFormat simpleDateFormatIn4 = new SimpleDateFormat("M-d-yyyy'T'HH:mm:ss");	
	/**
	 * Output formats: date with time for functionDate, date only for functionSnow.
	 */
	private SimpleDateFormat simpleDateFormatOut = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	private SimpleDateFormat simpleDateFormatOut2 = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * The long pattern parses lastUpdateUTC in the resort subtitles; the short one parses new-snow
	 * dates in functionSnow2 and functionSnow3.
	 */
	private SimpleDateFormat simpleDateFormatLong = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private SimpleDateFormat simpleDateFormatShort = new SimpleDateFormat("yyyy-MM-dd");
	private UnitsManager unitsManager;
	/**
	 * exception tells generateList that a helper wants the row built by the special branch; each
	 * companion flag picks which special row. generateList clears exception after each such entry,
	 * but a companion flag is cleared only when its own branch adds a row.
	 */
	private boolean exception = false, addWeather = false, addDirections = false, advertisers = false, 
		lifts = false, slopes = false, danger=false, funparks = false, avalanche = false;
	/**
	 * Shared by every click handler; each handler overwrites it right before starting the
	 * activity.
	 */
	private Intent intent;
	/**
	 * Header picture decoded in LoadImageTask.doInBackground and shown in its onPostExecute.
	 */
	private Bitmap bitmap;
	/**
	 * Created in findViewsByID, which has to run before generateList because every tag lookup
	 * evaluates through it.
	 */
	private XPath xPath;
	/**
	 * Targets for the special lifts, slopes, funparks, directions and advertisers rows. Their
	 * helpers write them and the exception branch of generateList reads them; the values are not
	 * reset between entries.
	 */
	private String urlLifts = "", typeLifts = "", urlSlopes = "", typeSlopes = "", urlFunparks = "", typeFunparks = "",
		urlDirections, urlAdvertisers, typeAdvertisers;
	/**
	 * One-decimal pattern; for example 12.3456 formats as 12.3.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.0");
	/**
	 * The newer last-known fix chosen in generateList; while it is null, functionDirections
	 * returns empty text.
	 */
	private Location userLocation;
	private LocationManager locationManager;
	/**
	 * Set by functionSlopes. The plain branch of generateList applies it to the next row it adds,
	 * unless that row's type is weatherYr, yr or oberland.
	 */
	private boolean subtitleEqualTitle = false;
	/**
	 * Badge settings written by functionBadge. createView shows a badge only when badgeType is
	 * non-empty, and only badgePosition equal to left, ignoring case, puts it on the left.
	 */
	private Drawable badgeIcon = null;
	private String badgeUrl = "", badgeType = "", badgeColor = "", badgePosition = "";
	/**
	 * Optional headers object from the template, keyed by the tag that functionAdvertisers
	 * derives; it stays null for the array form of the template or when headers is absent.
	 */
	private JSONObject headers = null;
	/**
	 * Pending header for the next advertisers row; hHeight -1 and null strings mean none.
	 * generateList copies them onto that row and resets them. resortDetailCellImageUrl is the
	 * sponsor image URL for the row being built.
	 */
	private int hHeight = -1;
	private String hBackgroundImage = null, hType = null, hUrl = null, resortDetailCellImageUrl;
	/**
	 * List index to image URL for rows whose sponsor image could not be decoded from the cache;
	 * createView starts one download per entry.
	 */
	private HashMap<Integer, String> hashMapResortDetailCellImages = new HashMap<Integer, String>();
	/**
	 * Set by functionWeatherYr2 or functionSnow3 when a sponsor image URL exists; generateList
	 * applies it to the row just added and clears it.
	 */
	private boolean showResortDetailCellImage = false;
	
	
	/**
	 * Sets up the layout and action bar, then starts LoadXmlTask. Views are looked up and the list
	 * is built from that task, so nothing here touches views beyond setContentView.
	 */
	@Override
	protected void onCreate(Bundle icicle){
		
		// Calling super onCreate
		super.onCreate(icicle);
		
		// Loading the layout
		setContentView(R.layout.regions_detail);
		
		// Initializing the action bar
		this.initializeActionBar(true, false);
		
		// Setting the context
		context = this;
		
		// Load the XML file
		loadXmlTask = new LoadXmlTask();
		loadXmlTask.execute();
	}
	
	/**
	 * Looks up the views, the location service and a new XPath evaluator. LoadXmlTask calls it
	 * after a successful parse and before generateList, which needs locationManager and xPath.
	 */
	private void findViewsByID(){
		listView = (ListView) findViewById(R.id.listView);
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		frameLayoutImage = (FrameLayout) findViewById(R.id.frameLayoutImage);
		frameLayoutLoadingImage = (FrameLayout) findViewById(R.id.frameLayoutLoadingImage);
		imageView = (ImageView) findViewById(R.id.imageView);
		imageViewExpand = (ImageView) findViewById(R.id.imageViewExpand);
		frameLayoutBadgeRight = (FrameLayout) findViewById(R.id.frameLayoutBadgeRight);
		frameLayoutBadgeRightSelector = (FrameLayout) findViewById(R.id.frameLayoutBadgeRightSelector);
		imageViewBadgeRightBackground = (ImageView) findViewById(R.id.imageViewBadgeRightBackground);
		imageViewBadgeRightIcon = (ImageView) findViewById(R.id.imageViewBadgeRightIcon);
		frameLayoutBadgeLeft = (FrameLayout) findViewById(R.id.frameLayoutBadgeLeft);
		frameLayoutBadgeLeftSelector = (FrameLayout) findViewById(R.id.frameLayoutBadgeLeftSelector);
		imageViewBadgeLeftBackground = (ImageView) findViewById(R.id.imageViewBadgeLeftBackground);
		imageViewBadgeLeftIcon = (ImageView) findViewById(R.id.imageViewBadgeLeftIcon);
		frameLayoutHeader = (FrameLayout) findViewById(R.id.frameLayoutHeader);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		xPath = XPathFactory.newInstance().newXPath();	
	}
	
	/**
	 * Builds listWinterRegionsDetail from the template and the parsed XML. An exception that is
	 * not caught inside the loop, such as from a bad color string, a non-numeric value reaching
	 * Integer.parseInt or an entry without title, reaches the final catch and ends the loop,
	 * keeping the rows added so far.
	 */
	private void generateList(){
		this.resources = getResources();
		
		// Weather codes are compared as exact text; several codes share a drawable.
		this.hashMapWeatherStatus.put("19", R.drawable.w03);
		this.hashMapWeatherStatus.put("102", R.drawable.w11);
		this.hashMapWeatherStatus.put("131", R.drawable.w02);
		this.hashMapWeatherStatus.put("151", R.drawable.w15);
		this.hashMapWeatherStatus.put("227", R.drawable.w10);
		this.hashMapWeatherStatus.put("235", R.drawable.w13);
		this.hashMapWeatherStatus.put("237", R.drawable.w12);
		this.hashMapWeatherStatus.put("238", R.drawable.w14);
		this.hashMapWeatherStatus.put("239", R.drawable.w01);
		this.hashMapWeatherStatus.put("255", R.drawable.w04);
		this.hashMapWeatherStatus.put("280", R.drawable.w01);
		this.hashMapWeatherStatus.put("281", R.drawable.w05);
		this.hashMapWeatherStatus.put("282", R.drawable.w10);
		this.hashMapWeatherStatus.put("283", R.drawable.w08);
		this.hashMapWeatherStatus.put("284", R.drawable.w15);
		this.hashMapWeatherStatus.put("311", R.drawable.w03);
		this.hashMapWeatherStatus.put("406", R.drawable.w06);
		
		// Snow condition codes to localized labels; looked up only in functionSnow.
		this.hashMapSnowStatus.put("3", this.context.getResources().getString(R.string.snowfree));
		this.hashMapSnowStatus.put("6", this.context.getResources().getString(R.string.excellent));
		this.hashMapSnowStatus.put("342", this.context.getResources().getString(R.string.corn_snow));
		this.hashMapSnowStatus.put("334", this.context.getResources().getString(R.string.non_slip));
		this.hashMapSnowStatus.put("114", this.context.getResources().getString(R.string.hard));
		this.hashMapSnowStatus.put("117", this.context.getResources().getString(R.string.hard_slush));
		this.hashMapSnowStatus.put("146", this.context.getResources().getString(R.string.wet));
		this.hashMapSnowStatus.put("363", this.context.getResources().getString(R.string.new_snow));
		this.hashMapSnowStatus.put("222", this.context.getResources().getString(R.string.powder));
		this.hashMapSnowStatus.put("223", this.context.getResources().getString(R.string.powder_hard));
		this.hashMapSnowStatus.put("225", this.context.getResources().getString(R.string.powder_slush));
		this.hashMapSnowStatus.put("263", this.context.getResources().getString(R.string.partially_snowfree));
		
		// Each danger code gets both a text and an icon, because functionDanger checks the icon
		// map and reads the text map.
		this.hashMapDangerText.put("129", this.context.getResources().getString(R.string.avalanche_warning_light_switched_off));
		this.hashMapDangerIcon.put("129", R.drawable.stufe0);
		this.hashMapDangerText.put("91", this.context.getResources().getString(R.string.low_avalanche_danger));
		this.hashMapDangerIcon.put("91", R.drawable.stufe1);
		this.hashMapDangerText.put("136", this.context.getResources().getString(R.string.moderate_avalanche_danger));
		this.hashMapDangerIcon.put("136", R.drawable.stufe2);
		this.hashMapDangerText.put("71", this.context.getResources().getString(R.string.considerable_avalanche_danger));
		this.hashMapDangerIcon.put("71", R.drawable.stufe3);
		this.hashMapDangerText.put("107", this.context.getResources().getString(R.string.high_avalanche_danger));
		this.hashMapDangerIcon.put("107", R.drawable.stufe4);
		this.hashMapDangerText.put("240", this.context.getResources().getString(R.string.extreme_avalanche_danger));
		this.hashMapDangerIcon.put("240", R.drawable.stufe5);
		
		// Keeps the newer of the GPS and network last-known fixes by their time, or whichever one
		// exists; with neither, userLocation stays null.
		Location gps = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location network = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (gps != null){
			if (network != null){
				if (gps.getTime() > network.getTime())
					this.userLocation = gps;
				else
					this.userLocation = network;
			}
			else{
				this.userLocation = gps;
			}
		}
		else{
			if (network != null){
				this.userLocation = network;
			}
		}
		
		// Unit conversions for altitude, temperature, snow height and distance used by the
		// function helpers.
		this.unitsManager = UnitsManager.getInstance(this.context);
		
		FileInputStream fileInputStream;
		String plist;
		try{
			// The template lives in the private file plist; inputStreamToString joins its lines
			// without line breaks before the JSON is parsed.
			fileInputStream = openFileInput("plist");
			plist = this.inputStreamToString(fileInputStream);
			fileInputStream.close();
			
			// Two template shapes are accepted: winterRegionsDetailTemplate as an object holding a
			// content array and optional headers, or as the content array itself. The plist text
			// is tokenized again for each check, and a root that is not a JSON object produces no
			// rows.
			if (new JSONTokener(plist).nextValue() instanceof JSONObject){
				JSONArray content;
				JSONObject root;
				if (((JSONObject) new JSONTokener(plist).nextValue()).get("winterRegionsDetailTemplate") instanceof JSONObject){
					root = ((JSONObject) new JSONTokener(plist).nextValue()).getJSONObject("winterRegionsDetailTemplate");
					content = root.getJSONArray("content");
					if (!root.isNull("headers"))
						this.headers = root.getJSONObject("headers");
				}
				else{
					root = (JSONObject) new JSONTokener(plist).nextValue();
					content = (JSONArray) root.get("winterRegionsDetailTemplate");
				}
				
				// Per entry the order is iconColor, icon, subTitle, title, type, url. Helpers
				// called while the title is built can therefore replace subTitle, and the entry's
				// own type and url, when present, replace anything a helper set.
				for (int i=0; i<content.length(); i++){
					JSONObject jsonObject = (JSONObject) content.get(i);
					
					// Reset values
					this.icon = null;
					// Per-entry reset so nothing carries over from the previous row; exception and
					// its companion flags are not reset here.
					this.title = "";
					this.subTitle = "";
					this.type = "";
					this.rowUrl = "";
					this.iconColor = -1;
					
					
					
					// Color.parseColor throws on text it cannot read, which ends the whole loop
					// through the outer catch.
					if (!jsonObject.isNull("iconColor"))
						this.iconColor = Color.parseColor(jsonObject.getString("iconColor"));
					
					
					
					if (!jsonObject.isNull("icon")){	
						try{
							// The icon name is cut at its first dot and looked up as a drawable
							// field by reflection, e.g. lift.png looks up R.drawable.lift; a
							// missing field is logged and the icon stays null.
							this.icon = this.getResources().getDrawable(R.drawable.class.getField("" + jsonObject.getString("icon").split("\\.")[0]).getInt(null));
						}
						catch (Exception e){
							e.printStackTrace();
						}
					}
					
					
					
					if (!jsonObject.isNull("subTitle")){
						// Segments split on ;; are joined in order: %% segments are evaluated as
						// XPath against the XML, ## segments go to getFunctionByKey, others are
						// literal. For example Top;;%%a/b gives Top followed by the string value
						// of a/b; a lookup returning null appends the text null.
						String[] temp = jsonObject.getString("subTitle").split(";;");
						for (int j=0; j<temp.length; j++){
							if (temp[j].startsWith("%%"))
								this.subTitle += this.getValueByTag(temp[j].substring(2));
							else if (temp[j].startsWith("##"))
								this.subTitle += this.getFunctionByKey(temp[j].substring(2));
							else
								this.subTitle += temp[j];
						}
					}
										
					
					
					// The title follows the same segment rules but is required: getString throws
					// when it is missing. Functions called here run after the subtitle is built,
					// so their subTitle changes win.
					String[] temp = jsonObject.getString("title").split(";;");
					for (int j=0; j<temp.length; j++){
						if (temp[j].startsWith("%%"))
							this.title += this.getValueByTag(temp[j].substring(2));
						else if (temp[j].startsWith("##"))
							this.title += this.getFunctionByKey(temp[j].substring(2));
						else
							this.title += temp[j];
					}
					
					
					
					if (!jsonObject.isNull("type")){
						this.type = jsonObject.getString("type");
						// A %%-prefixed type is resolved from the XML and becomes empty when the
						// value is null, empty or a dash.
						if (this.type.startsWith("%%")){
							if (this.checkIfUseful(this.getValueByTag(this.type.substring(2))))
								this.type = this.getValueByTag(this.type.substring(2));
							else
								this.type = "";
						}
					}
									
					
					
					boolean urlByTag = false;
					if (!jsonObject.isNull("url")){
						this.rowUrl = jsonObject.getString("url");
						if (this.rowUrl.startsWith("%%")){
							// urlByTag records that the url came from the XML, so the plain branch
							// drops the row when that lookup gave nothing useful.
							urlByTag = true;
							if (this.checkIfUseful(this.getValueByTag(this.rowUrl.substring(2))))
								this.rowUrl = this.getValueByTag(this.rowUrl.substring(2));
							else
								this.rowUrl = "";
						}
					}
					
					
					
					if (!this.exception){
						// Plain row: kept when title or subtitle has text and, for a tag-based
						// url, when the url resolved.
						if ((this.title.length() != 0 || this.subTitle.length() != 0) && (!urlByTag || (urlByTag && this.rowUrl.length() != 0))){
							this.listWinterRegionsDetail.add(new RegionsDetailItem(this.icon, this.title, this.subTitle, this.type, this.rowUrl, this.iconColor));
							
							// For weatherYr, yr and oberland rows the background is turned off
							// instead; for other rows a pending subtitleEqualTitle from
							// functionSlopes is applied and cleared.
							if (this.type.compareToIgnoreCase("weatherYr") != 0 && this.type.compareToIgnoreCase("yr") != 0 && this.type.compareToIgnoreCase("oberland") != 0){
								if (this.subtitleEqualTitle){
									this.listWinterRegionsDetail.get(this.listWinterRegionsDetail.size() - 1).setSubtitleEqualTitle(true);
									this.subtitleEqualTitle = false;
								}
							}
							else
								this.listWinterRegionsDetail.get(this.listWinterRegionsDetail.size() - 1).setBackground(false);
							
							// Sponsor image: decoded from the cached file when there is one; when
							// the file is missing or does not decode, the row index and URL are
							// queued for createView to download.
							if (this.showResortDetailCellImage){
								String filePath = CacheManager.getInstance(this.context).retrieveData(this.resortDetailCellImageUrl);			
								if (filePath != null){
									Bitmap resortDetailCellImage = null;
									try{
										resortDetailCellImage = BitmapFactory.decodeFile(filePath);
									} catch (Exception e){ 
										e.printStackTrace(); 
									}
									
									if (resortDetailCellImage != null){
										this.listWinterRegionsDetail.get(this.listWinterRegionsDetail.size() - 1).setResortDetailCellImage(resortDetailCellImage, this.getResources().getDisplayMetrics());
									}
									else{
										this.hashMapResortDetailCellImages.put(this.listWinterRegionsDetail.size() - 1, this.resortDetailCellImageUrl);
									}
								}
								else{
									this.hashMapResortDetailCellImages.put(this.listWinterRegionsDetail.size() - 1, this.resortDetailCellImageUrl);
								}
								this.showResortDetailCellImage = false;
							}
						}
					}
					else{
						// Special rows. The weather row is added even with empty title and
						// subtitle; the rest need some text. The checks run in this order and only
						// the first flag that matches is consumed.
						if (this.addWeather){
							this.listWinterRegionsDetail.add(new RegionsDetailItem(this.iconArray, this.stringArray, this.type, this.rowUrl));
							this.addWeather = false;
						}
						else if (this.title.length() != 0 || this.subTitle.length() != 0){
							if (this.advertisers){
								// Advertiser rows use the type and URL from functionAdvertisers
								// and take the pending header, which is then reset so it applies
								// to one row only.
								this.listWinterRegionsDetail.add(new RegionsDetailItem(this.icon, this.title, this.subTitle, this.typeAdvertisers, this.urlAdvertisers, this.iconColor));
								if (this.hBackgroundImage != null){
									this.listWinterRegionsDetail.get(this.listWinterRegionsDetail.size() - 1).setHeader(this.hHeight, this.hBackgroundImage, this.hType, this.hUrl);
									this.hHeight = -1; this.hBackgroundImage = null; this.hType = null; this.hUrl = null;
								}
								this.advertisers = false;
							}
							else if (this.lifts){
								// Lifts row with the link built by functionLifts. When
								// functionSlopes also set its flag in this entry, this row gets
								// subtitleEqualTitle and the slopes flag is cleared, so no
								// separate slopes row is made.
								this.listWinterRegionsDetail.add(new RegionsDetailItem(this.icon, this.title, this.subTitle, this.typeLifts, this.urlLifts, this.iconColor));
								this.lifts = false;
								
								if (this.slopes){
									this.listWinterRegionsDetail.get(this.listWinterRegionsDetail.size() - 1).setSubtitleEqualTitle(true);
									this.slopes = false;
								}
							}
							else if (this.slopes){
								// Slopes row with the link built by the slopes helper.
								this.listWinterRegionsDetail.add(new RegionsDetailItem(this.icon, this.title, this.subTitle, this.typeSlopes, this.urlSlopes, this.iconColor));
								this.slopes = false;
							}
							else if (this.addDirections){
								// Directions row linking to the maps URL built from the user's
								// position.
								this.listWinterRegionsDetail.add(new RegionsDetailItem(this.icon, this.title, this.subTitle, this.type, this.urlDirections, this.iconColor));
								this.addDirections = false;
							}
							else if (this.danger){
								// The danger row uses the icon from functionDanger and the entry's rowUrl.
								this.listWinterRegionsDetail.add(new RegionsDetailItem(this.iconDanger, this.title, this.subTitle, this.type, this.rowUrl, this.iconColor));
								this.danger = false;
							}
							else if (this.funparks){
								this.listWinterRegionsDetail.add(new RegionsDetailItem(this.icon, this.title, this.subTitle, this.typeFunparks, this.urlFunparks, this.iconColor));
								this.funparks = false;
							}
							else if (this.avalanche){
								// An avalanche row appears only with a subtitle, and without
								// background; the flag is cleared either way.
								if (this.subTitle.length() != 0){
									this.listWinterRegionsDetail.add(new RegionsDetailItem(this.icon, this.title, this.subTitle, this.type, this.rowUrl, this.iconColor));
									this.listWinterRegionsDetail.get(this.listWinterRegionsDetail.size() - 1).setBackground(false);
								}
								this.avalanche = false;
							}
							else{
								// The remaining case is the webcam row, carrying the urls and
								// captions from functionWebcams for the pictureGallery click
								// handling.
								this.listWinterRegionsDetail.add(new RegionsDetailItem(this.icon, this.title, this.subTitle, this.type, this.urls, this.captions));
							}
						}
						// Cleared after every special entry, whether or not a row was added.
						this.exception = false;
					}
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Attaches the adapter, starts the queued sponsor image downloads, wires row clicks, adds the
	 * badge when one was set and hides the loading overlay. It runs on the main thread from
	 * LoadXmlTask.onPostExecute, after generateList has filled the list.
	 */
	private void createView(){	
		this.adapter = new RegionsDetailAdapter(this.context, this.listWinterRegionsDetail);
		this.listView.setAdapter(this.adapter);
		
		// Downloads start only after the adapter exists, since their results update adapter items
		// by position.
		for (Map.Entry<Integer, String> entry : this.hashMapResortDetailCellImages.entrySet())
		    this.downloadResortDetailCellImage(entry.getKey(), entry.getValue());
		
		// Handling list item clicks
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	RegionsDetailItem object = (RegionsDetailItem) parent.getItemAtPosition(position);
	        	
	        	// pictureGallery rows open the gallery with the webcam urls and captions instead
	        	// of going through TypeManager.
	        	if (object.getType().compareToIgnoreCase("pictureGallery") == 0){
	        		intent = new Intent().setClass(context, PictureGallery.class);
	        		
	        		// Forwarding urls and captions in the intent
	 				intent.putExtra("urls", object.getUrls());
	 				intent.putExtra("captions", object.getCaptions());
	        		
	 				// Setting the flag
		 			setIgnoreOnRestartForCount();
		 			startActivity(intent);
	        	}
	        	else{
	        		// Generate the intent
		 			intent = TypeManager.getInstance(context).getIntent(object.getType(), object.getUrl(), "", -1, -1, null);
		 			if (intent != null){
		 				// Header extras are sent only when the row has a header image; type and
		 				// url are added only as a pair.
		 				if (object.getHeaderBackgroundImage() != null){
		 					intent.putExtra("headerHeight", object.getHeaderHeight());
		 					intent.putExtra("headerBackgroundImage", object.getHeaderBackgroundImage());
		 					if (object.getHeaderType() != null && object.getHeaderUrl() != null){
		 						intent.putExtra("headerType", object.getHeaderType());
		 						intent.putExtra("headerUrl", object.getHeaderUrl());
		 					}
		 				}
		 				// When the built intent carries ignoreOnRestartForCount as true,
		 				// setIgnoreOnRestartForCount is called first; the activity is started in
		 				// both cases.
		 				if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")){
				 			// Setting the flag
				 			setIgnoreOnRestartForCount();
				 			startActivity(intent);
		 				}
		 				else
		 					startActivity(intent);
		 			} 
	        	}
	        }   
	    });
		
		// Check if there is a badge
		if (this.badgeType.length() != 0){
			// An empty placeholder row with url badge is appended at the end, so the indices
			// already queued for image downloads still point at the same rows.
			this.listWinterRegionsDetail.add(new RegionsDetailItem(null, "", "", "", "badge", -1));
			this.adapter.notifyDataSetChanged();
			
			// Only a position of left, ignoring case, uses the left badge; any other value,
			// including empty, uses the right one.
			if (this.badgePosition.compareToIgnoreCase("left") == 0){
				// Show badge left
				Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.badge_left);
				// setFillAfter keeps the selector at the animation's end state.
				animation.setFillAfter(true);
				this.frameLayoutBadgeLeftSelector.startAnimation(animation);
				
				this.frameLayoutBadgeLeftSelector.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						intent = TypeManager.getInstance(context).getIntent(badgeType, badgeUrl, "", -1, -1, null);
			 			if (intent != null){
			 				if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")){
					 			// Setting the flag
					 			setIgnoreOnRestartForCount();
					 			startActivity(intent);
			 				}
			 				else
			 					startActivity(intent);
			 			}
					}
				});
				
				// An unparsable badge color is logged and the background stays untinted.
				try{
					this.imageViewBadgeLeftBackground.setColorFilter(Color.parseColor(this.badgeColor), PorterDuff.Mode.SRC_ATOP);
				}
				catch (Exception e){
					e.printStackTrace();
				}
				
				if (this.badgeIcon != null)
					this.imageViewBadgeLeftIcon.setImageDrawable(this.badgeIcon);
				
				this.frameLayoutBadgeLeft.setVisibility(View.VISIBLE);
			}
			else{
				// Show badge right
				Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.badge_right);
				animation.setFillAfter(true);
				this.frameLayoutBadgeRightSelector.startAnimation(animation);
				
				// Same click handling as the left badge.
				this.frameLayoutBadgeRightSelector.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						intent = TypeManager.getInstance(context).getIntent(badgeType, badgeUrl, "", -1, -1, null);
			 			if (intent != null){
			 				if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")){
					 			// Setting the flag
					 			setIgnoreOnRestartForCount();
					 			startActivity(intent);
			 				}
			 				else
			 					startActivity(intent);
			 			}
					}
		        });
				
				try{
					this.imageViewBadgeRightBackground.setColorFilter(Color.parseColor(this.badgeColor), PorterDuff.Mode.SRC_ATOP);
				}
				catch (Exception e){
					e.printStackTrace();
				}
				
				if (this.badgeIcon != null)
					this.imageViewBadgeRightIcon.setImageDrawable(this.badgeIcon);
				
				this.frameLayoutBadgeRight.setVisibility(View.VISIBLE);
			}
		}
		// Hidden last, after the list and badge are in place.
		this.frameLayoutLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Evaluates an XPath expression to a string against the parsed XML. A path that matches
	 * nothing gives an empty string; an invalid expression is logged and gives null, which
	 * checkIfUseful treats as missing.
	 */
	private String getValueByTag(String tag){
		String value = null;
		
		try{
			value = (String) xPath.evaluate(tag, this.documentWinterRegionsDetail, XPathConstants.STRING);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	/**
	 * Like getValueByTag but returns the matched nodes; used only for webcams, and null on an
	 * invalid expression.
	 */
	private NodeList getValueByTagNodeList(String tag){
		NodeList nodeList = null;
		
		try{
			nodeList = (NodeList) xPath.evaluate(tag, this.documentWinterRegionsDetail, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		
		return nodeList;
	}
	
	/**
	 * Dispatches a ## segment. The key is split on single semicolons: part 0 names the function,
	 * each tag argument has its first two characters dropped before evaluation, and the others are
	 * literal. E.g. functionDate;%%a/b;Updated calls functionDate with the value of a/b and
	 * Updated. An unknown name returns empty; too few parts throw out to generateList.
	 */
	private String getFunctionByKey(String key){
		String temp = "";
		String[] string = key.split(";");
		
		if (string[0].compareToIgnoreCase("functionResortSubtitle2") == 0)	
			temp = this.functionResortSubtitle2(this.getValueByTag(string[1].substring(2)), this.getValueByTag(string[2].substring(2)), this.getValueByTag(string[3].substring(2)), this.getValueByTag(string[4].substring(2)), string[6], this.getValueByTag(string[5].substring(2)));
		else if (string[0].compareToIgnoreCase("functionResortSubtitle") == 0)	
			temp = this.functionResortSubtitle(this.getValueByTag(string[1].substring(2)), this.getValueByTag(string[2].substring(2)), this.getValueByTag(string[3].substring(2)), this.getValueByTag(string[4].substring(2)), string[5]);
		else if (string[0].compareToIgnoreCase("functionWeatherYr") == 0)
			temp = this.functionWeatherYr(this.getValueByTag(string[1].substring(2)), this.getValueByTag(string[2].substring(2)), this.getValueByTag(string[3].substring(2)), string[4]);
		else if (string[0].compareToIgnoreCase("functionWeatherYr2") == 0)
			temp = this.functionWeatherYr2(this.getValueByTag(string[1].substring(2)), this.getValueByTag(string[2].substring(2)), this.getValueByTag(string[3].substring(2)), this.getValueByTag(string[4].substring(2)), Boolean.parseBoolean(string[5]));
		else if (string[0].compareToIgnoreCase("functionSnow2") == 0)
			temp = this.functionSnow2(this.getValueByTag(string[1].substring(2)), this.getValueByTag(string[2].substring(2)), this.getValueByTag(string[3].substring(2)), this.getValueByTag(string[4].substring(2)), this.getValueByTag(string[5].substring(2)), this.getValueByTag(string[6].substring(2)), this.getValueByTag(string[7].substring(2)), string[8], string[9]);
		else if (string[0].compareToIgnoreCase("functionSnow3") == 0)
			temp = this.functionSnow3(this.getValueByTag(string[1].substring(2)), this.getValueByTag(string[2].substring(2)), this.getValueByTag(string[3].substring(2)), this.getValueByTag(string[4].substring(2)), this.getValueByTag(string[5].substring(2)), this.getValueByTag(string[6].substring(2)), this.getValueByTag(string[7].substring(2)), string[8], string[9], string[10], this.getValueByTag(string[11].substring(2)));
		else if (string[0].compareToIgnoreCase("functionAvalanche") == 0)
			temp = this.functionAvalanche(this.getValueByTag(string[1].substring(2)), this.getValueByTag(string[2].substring(2)), this.getValueByTag(string[3].substring(2)));		
		else if (string[0].compareToIgnoreCase("functionFunparks2") == 0)
			temp = this.functionFunparks2(this.getValueByTag(string[1].substring(2)), this.getValueByTag(string[2].substring(2)), this.getValueByTag(string[3].substring(2)), string[4], string[5], string[6], string[7]);
		else if (string[0].compareToIgnoreCase("functionValleyMountain") == 0)
			temp = this.functionValleyMountain(this.getValueByTag(string[1].substring(2)), this.getValueByTag(string[2].substring(2)));
		else if (string[0].compareToIgnoreCase("functionResortOpenClosed") == 0)
			temp = this.functionResortOpenClosed(this.getValueByTag(string[1].substring(2)), string[2], string[3]);
		else if (string[0].compareToIgnoreCase("functionDate") == 0)	
			temp = this.functionDate(this.getValueByTag(string[1].substring(2)), string[2]);
		else if (string[0].compareToIgnoreCase("functionWeather") == 0)
			temp = this.functionWeather(this.getValueByTag(string[1].substring(2)), this.getValueByTag(string[2].substring(2)), this.getValueByTag(string[3].substring(2)), this.getValueByTag(string[4].substring(2)), this.getValueByTag(string[5].substring(2)), this.getValueByTag(string[6].substring(2)), this.getValueByTag(string[7].substring(2)), this.getValueByTag(string[8].substring(2)), this.getValueByTag(string[9].substring(2)), this.getValueByTag(string[10].substring(2)));	
		else if (string[0].compareToIgnoreCase("functionLifts") == 0){
			// Eight parts select functionLifts; any other count uses functionLiftsDeprecated,
			// which reads only parts 1 to 5.
			if (string.length == 8)
				temp = this.functionLifts(this.getValueByTag(string[1].substring(2)), this.getValueByTag(string[2].substring(2)), this.getValueByTag(string[3].substring(2)), string[4], string[5], string[6], string[7]);
			else
				temp = this.functionLiftsDeprecated(this.getValueByTag(string[1].substring(2)), this.getValueByTag(string[2].substring(2)), this.getValueByTag(string[3].substring(2)), string[4], string[5]);
		}
		else if (string[0].compareToIgnoreCase("functionSlopes") == 0){
			// Ten parts select functionSlopes, eight select functionSlopesDeprecated2, and any
			// other count selects functionSlopesDeprecated.
			if (string.length == 10)
				temp = this.functionSlopes(this.getValueByTag(string[1].substring(2)), this.getValueByTag(string[2].substring(2)), this.getValueByTag(string[3].substring(2)), this.getValueByTag(string[4].substring(2)), this.getValueByTag(string[5].substring(2)), string[6], string[7], string[8], string[9]);
			else if (string.length == 8)
				temp = this.functionSlopesDeprecated2(this.getValueByTag(string[1].substring(2)), this.getValueByTag(string[2].substring(2)), this.getValueByTag(string[3].substring(2)), this.getValueByTag(string[4].substring(2)), this.getValueByTag(string[5].substring(2)), string[6], string[7]);
			else
				temp = this.functionSlopesDeprecated(this.getValueByTag(string[1].substring(2)), this.getValueByTag(string[2].substring(2)), this.getValueByTag(string[3].substring(2)), this.getValueByTag(string[4].substring(2)), string[5], string[6]);
		}
		else if (string[0].compareToIgnoreCase("functionSnow") == 0){
			temp = this.functionSnow(this.getValueByTag(string[1].substring(2)), this.getValueByTag(string[2].substring(2)), this.getValueByTag(string[3].substring(2)), this.getValueByTag(string[4].substring(2)), string[5]);	
		}
		else if (string[0].compareToIgnoreCase("functionWebcams") == 0){
			temp = this.functionWebcams(this.getValueByTagNodeList(string[1].substring(2)), string[2], string[3]);	
		}
		else if (string[0].compareToIgnoreCase("functionDirections") == 0)	
			temp = this.functionDirections(this.getValueByTag(string[1].substring(2)), this.getValueByTag(string[2].substring(2)), string[3]);		
		else if (string[0].compareToIgnoreCase("functionAdvertisers") == 0){
			// The tag is the second-to-last path segment of argument 1, e.g.
			// %%x/advertisers/multiple yields advertisers; it keys into headers. Argument 8
			// becomes true only for the text true, ignoring case.
			String[] array = string[1].split("/");
			temp = this.functionAdvertisers(array[array.length-2], this.getValueByTag(string[1].substring(2)), this.getValueByTag(string[2].substring(2)), this.getValueByTag(string[3].substring(2)), string[4], string[5], string[6], string[7], Boolean.parseBoolean(string[8]));
		}	
		else if (string[0].compareToIgnoreCase("functionDanger") == 0){
			temp = this.functionDanger(this.getValueByTag(string[1].substring(2)));
		}
		else if (string[0].compareToIgnoreCase("functionFunparks") == 0){
			// Six parts select functionFunparks, any other count functionFunparksDeprecated.
			if (string.length == 6)
				temp = this.functionFunparks(this.getValueByTag(string[1].substring(2)), this.getValueByTag(string[2].substring(2)), this.getValueByTag(string[3].substring(2)), string[4], string[5]);
			else
				temp = this.functionFunparksDeprecated(this.getValueByTag(string[1].substring(2)), this.getValueByTag(string[2].substring(2)), string[3], string[4]);
		}
		else if (string[0].compareToIgnoreCase("functionBadge") == 0){
			// All five badge arguments are tag lookups.
			temp = this.functionBadge(this.getValueByTag(string[1].substring(2)), this.getValueByTag(string[2].substring(2)), this.getValueByTag(string[3].substring(2)), this.getValueByTag(string[4].substring(2)), this.getValueByTag(string[5].substring(2)));
		}
		
		return temp;
	}
	
	/**
	 * Builds an altitude line from alt_vl and alt_mt, then text with a relative update time. E.g.
	 * 800 and 2100 give getAltitude(800)-getAltitude(2100) and the unit. The timestamp is parsed
	 * in the default zone and shifted by that zone's offset, so a one-hour offset moves it one
	 * hour later. A parse failure leaves only the altitude line.
	 */
	private String functionResortSubtitle(String alt_vl, String alt_mt, String ski, String lastUpdateUTC, String text){
		String temp = "";
		if (this.checkIfUseful(alt_vl) && this.checkIfUseful(alt_mt))
			temp = this.unitsManager.getAltitude(Integer.parseInt(alt_vl)) + "-" + this.unitsManager.getAltitude(Integer.parseInt(alt_mt)) + " " + this.unitsManager.getMeterFoot();
		else if (this.checkIfUseful(alt_vl))
			temp = this.unitsManager.getAltitude(Integer.parseInt(alt_vl)) + " " + this.unitsManager.getMeterFoot();
		else if (this.checkIfUseful(alt_mt))
			temp = this.unitsManager.getAltitude(Integer.parseInt(alt_mt)) + " " + this.unitsManager.getMeterFoot();
		
		// The line break is added only when an altitude part exists.
		if (temp.length() != 0)
			temp = temp + "\n";
		
		try{
			Date dateUTC = this.simpleDateFormatLong.parse(lastUpdateUTC);
			int timezone = TimeZone.getDefault().getOffset(dateUTC.getTime());
			Date date = new Date(dateUTC.getTime() + timezone);
			
			// With a week as transition resolution, times within the last week read as relative
			// and older ones as a date.
			temp = temp + text + " " + DateUtils.getRelativeDateTimeString(this.context, date.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);	
		}catch (ParseException e) {
			e.printStackTrace();
		}
		
		// ski changes only iconColor: 1 gives the open color, any other useful value the closed
		// color.
		if (this.checkIfUseful(ski)){
			if (ski.compareToIgnoreCase("1") == 0)
				this.iconColor = this.resources.getColor(R.color.resort_open);
			else
				this.iconColor = this.resources.getColor(R.color.resort_closed);
		}
		
		return temp;
	}
	
	/**
	 * Same as functionResortSubtitle with a status text line between the altitude and update
	 * lines. The second newline check runs on the combined text, so altitude without status gets a
	 * second line break and an empty line before the update text.
	 */
	private String functionResortSubtitle2(String alt_vl, String alt_mt, String ski, String lastUpdateUTC, String text, String resortStatusText){
		String temp = "";
		if (this.checkIfUseful(alt_vl) && this.checkIfUseful(alt_mt))
			temp = this.unitsManager.getAltitude(Integer.parseInt(alt_vl)) + "-" + this.unitsManager.getAltitude(Integer.parseInt(alt_mt)) + " " + this.unitsManager.getMeterFoot();
		else if (this.checkIfUseful(alt_vl))
			temp = this.unitsManager.getAltitude(Integer.parseInt(alt_vl)) + " " + this.unitsManager.getMeterFoot();
		else if (this.checkIfUseful(alt_mt))
			temp = this.unitsManager.getAltitude(Integer.parseInt(alt_mt)) + " " + this.unitsManager.getMeterFoot();
		
		if (temp.length() != 0)
			temp = temp + "\n";
		
		if (this.checkIfUseful(resortStatusText))
			temp = temp + resortStatusText;
		
		if (temp.length() != 0)
			temp = temp + "\n";
		
		try{
			Date dateUTC = this.simpleDateFormatLong.parse(lastUpdateUTC);
			int timezone = TimeZone.getDefault().getOffset(dateUTC.getTime());
			Date date = new Date(dateUTC.getTime() + timezone);
			
			temp = temp + text + " " + DateUtils.getRelativeDateTimeString(this.context, date.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);	
		}catch (ParseException e) {
			e.printStackTrace();
		}
		
		if (this.checkIfUseful(ski)){
			if (ski.compareToIgnoreCase("1") == 0)
				this.iconColor = this.resources.getColor(R.color.resort_open);
			else
				this.iconColor = this.resources.getColor(R.color.resort_closed);
		}
		
		return temp;
	}
	
	/**
	 * Sets the row icon from weather_ plus the icon name before its first dot, and the subtitle to
	 * the min/max temperatures; the returned text becomes the title. Non-numeric temperatures
	 * throw out to generateList.
	 */
	private String functionWeatherYr(String weatherIcon, String temperatureMin, String temperatureMax, String text){
		// Fill icon
		try{
			this.icon = getResources().getDrawable(R.drawable.class.getField("weather_" + weatherIcon.split("\\.")[0]).getInt(null));
		} catch (Exception e){
			e.printStackTrace();
		}
		
		// Fill subTitle
		this.subTitle = this.unitsManager.getTemperature(Integer.parseInt(temperatureMin)) + "/" + this.unitsManager.getTemperature(Integer.parseInt(temperatureMax)) + " " + this.unitsManager.getCelsiusFahrenheit();
		
		return text;
	}
	
	/**
	 * Like functionWeatherYr, but only when both temperatures are non-empty, with weather_unknown
	 * as the fallback icon; otherwise it returns empty text and leaves icon and subtitle
	 * unchanged. With the flag set and a sponsor URL for weatherYr, the row is marked for a cell
	 * image.
	 */
	private String functionWeatherYr2(String weatherIcon, String temperatureMin, String temperatureMax, String text, boolean showResortDetailCellImage){
		if (temperatureMin.length() != 0 && temperatureMax.length() != 0){
			// Fill icon
			try{
				this.icon = getResources().getDrawable(R.drawable.class.getField("weather_" + weatherIcon.split("\\.")[0]).getInt(null));
			} catch (Exception e){
				e.printStackTrace();
				this.icon = getResources().getDrawable(R.drawable.weather_unknown);
			}
			
			// Fill subTitle
			this.subTitle = this.unitsManager.getTemperature(Integer.parseInt(temperatureMin)) + "/" + this.unitsManager.getTemperature(Integer.parseInt(temperatureMax)) + " " + this.unitsManager.getCelsiusFahrenheit();
			
			if (showResortDetailCellImage){
				this.resortDetailCellImageUrl = SponsorManager.getInstance(this.context).getResortDetailCellImage("weatherYr");
				if (this.resortDetailCellImageUrl != null)
					this.showResortDetailCellImage = true;
			}
		}
		else
			text = "";
		
		return text;
	}
	
	/**
	 * Builds a snow depth line and a new-snow line and decides which becomes title or subtitle.
	 * Zero and dash count as missing depths: snow_min 0 with snow_max 120 shows only 120, and
	 * equal min and max are shown once.
	 */
	private String functionSnow2(String snow_min, String snow_max, String snow_cond_text, String newSnowDate, String newSnowHeight, String newSnowHighlight, String snowReportUrl, String text1, String text2){
		String temp = "";
		if (this.checkIfUsefulIncludeZero(snow_min) && this.checkIfUsefulIncludeZero(snow_max)){
			if (snow_min.compareToIgnoreCase(snow_max) != 0)
				temp = this.unitsManager.getSnowHeight(Integer.parseInt(snow_min)) + "-" + this.unitsManager.getSnowHeight(Integer.parseInt(snow_max)) + " " + this.unitsManager.getCentimeterInch();
			else
				temp = this.unitsManager.getSnowHeight(Integer.parseInt(snow_min)) + " " + this.unitsManager.getCentimeterInch();
		}
		else if (this.checkIfUsefulIncludeZero(snow_min))
			temp = this.unitsManager.getSnowHeight(Integer.parseInt(snow_min)) + " " + this.unitsManager.getCentimeterInch();
		else if (this.checkIfUsefulIncludeZero(snow_max))
			temp = this.unitsManager.getSnowHeight(Integer.parseInt(snow_max)) + " " + this.unitsManager.getCentimeterInch();	
		// The condition text is added only to a non-empty depth.
		if (temp.length() != 0 && checkIfUseful(snow_cond_text))
			temp = temp + ", " + snow_cond_text;			
		
		// New-snow line: text1 with the short local date and the new height, or text1 with the
		// height alone when there is no date. An unparsable date keeps text1 without a date.
		String temp2 = "";
		if (this.checkIfUseful(newSnowDate)){
			temp2 = text1;
			try{
				Date date = this.simpleDateFormatShort.parse(newSnowDate);
		        temp2 = temp2 + " " + DateFormat.getDateInstance(DateFormat.SHORT).format(date);
			} catch (ParseException e){
				e.printStackTrace();
			}
			if (this.checkIfUsefulIncludeZero(newSnowHeight))
				temp2 = temp2 + ", " + this.unitsManager.getSnowHeight(Integer.parseInt(newSnowHeight)) + " " + this.unitsManager.getCentimeterInch();
		}
		else if (this.checkIfUsefulIncludeZero(newSnowHeight))
			temp2 = text1 + " " + this.unitsManager.getSnowHeight(Integer.parseInt(newSnowHeight)) + " " + this.unitsManager.getCentimeterInch();
			
		// With a report URL the row becomes a snowYr link: when both lines are empty text2 is the
		// title; otherwise the depth, or text2 when it is empty, is the title and the new-snow
		// line the subtitle. Without a URL the new-snow line replaces the subtitle only when a
		// depth exists.
		if (this.checkIfUseful(snowReportUrl)){
			if (temp.length() == 0 && temp2.length() == 0){
				this.rowUrl = snowReportUrl;
				this.type = "snowYr";
				temp = text2;
			}
			else{
				if (temp.length() == 0)
					temp = text2;
				this.subTitle = temp2;
				this.rowUrl = snowReportUrl;
				this.type = "snowYr";
			}
		}
		else{
			if (temp.length() != 0)
				this.subTitle = temp2;
		}
		
		// A highlight of 1 overrides the row color.
		if (this.checkIfUseful(newSnowHighlight) && newSnowHighlight.compareToIgnoreCase("1") == 0)
			this.iconColor = this.resources.getColor(R.color.new_snow_highlight);
		
		return temp;
	}
	
	/**
	 * Same flow as functionSnow2 plus a forecast line, and it always asks SponsorManager for a
	 * snowYr cell image. Its first check uses checkIfUseful for snow_min, so snow_min 0 with
	 * snow_max 80 gives the range h(0)-h(80), where functionSnow2 shows only 80.
	 */
	private String functionSnow3(String snow_min, String snow_max, String snow_cond_text, String newSnowDate, String newSnowHeight, String newSnowHighlight, String snowReportUrl, String text1, String text2, String text3, String snowHeightForecast){
		String temp = "";
		if (this.checkIfUseful(snow_min) && this.checkIfUsefulIncludeZero(snow_max)){
			if (snow_min.compareToIgnoreCase(snow_max) != 0)
				temp = this.unitsManager.getSnowHeight(Integer.parseInt(snow_min)) + "-" + this.unitsManager.getSnowHeight(Integer.parseInt(snow_max)) + " " + this.unitsManager.getCentimeterInch();
			else
				temp = this.unitsManager.getSnowHeight(Integer.parseInt(snow_min)) + " " + this.unitsManager.getCentimeterInch();
		}
		else if (this.checkIfUsefulIncludeZero(snow_min))
			temp = this.unitsManager.getSnowHeight(Integer.parseInt(snow_min)) + " " + this.unitsManager.getCentimeterInch();
		else if (this.checkIfUsefulIncludeZero(snow_max))
			temp = this.unitsManager.getSnowHeight(Integer.parseInt(snow_max)) + " " + this.unitsManager.getCentimeterInch();	
		if (temp.length() != 0 && checkIfUseful(snow_cond_text))
			temp = temp + ", " + snow_cond_text;			
		
		String temp2 = "";
		if (this.checkIfUseful(newSnowDate)){
			temp2 = text1;
			try{
				Date date = this.simpleDateFormatShort.parse(newSnowDate);
		        temp2 = temp2 + " " + DateFormat.getDateInstance(DateFormat.SHORT).format(date);
			} catch (ParseException e){
				e.printStackTrace();
			}
			if (this.checkIfUsefulIncludeZero(newSnowHeight))
				temp2 = temp2 + ", " + this.unitsManager.getSnowHeight(Integer.parseInt(newSnowHeight)) + " " + this.unitsManager.getCentimeterInch();
		}
		else if (this.checkIfUsefulIncludeZero(newSnowHeight))
			temp2 = text1 + " " + this.unitsManager.getSnowHeight(Integer.parseInt(newSnowHeight)) + " " + this.unitsManager.getCentimeterInch();
		// The forecast line, text3 with the converted height, goes below the new-snow line; a zero
		// or missing forecast adds nothing.
		if (this.checkIfUsefulIncludeZero(snowHeightForecast)){
			if (temp2.length() != 0)
				temp2 = temp2 + "\n";
			temp2 = temp2 + text3 + " " + this.unitsManager.getSnowHeight(Integer.parseInt(snowHeightForecast)) + " " + this.unitsManager.getCentimeterInch();
		}
		
		if (this.checkIfUseful(snowReportUrl)){
			if (temp.length() == 0 && temp2.length() == 0){
				this.rowUrl = snowReportUrl;
				this.type = "snowYr";
				temp = text2;
			}
			else{
				if (temp.length() == 0)
					temp = text2;
				this.subTitle = temp2;
				this.rowUrl = snowReportUrl;
				this.type = "snowYr";
			}
		}
		else{
			if (temp.length() != 0)
				this.subTitle = temp2;
		}
		
		if (this.checkIfUseful(newSnowHighlight) && newSnowHighlight.compareToIgnoreCase("1") == 0)
			this.iconColor = this.resources.getColor(R.color.new_snow_highlight);
		
		// Runs whatever the depth data was; a non-null URL flags the row for a cell image.
		this.resortDetailCellImageUrl = SponsorManager.getInstance(this.context).getResortDetailCellImage("snowYr");
		if (this.resortDetailCellImageUrl != null)
			this.showResortDetailCellImage = true;
		
		return temp;
	}
	
	/**
	 * Builds open/total or total-only lift text. Zero counts as missing, so 0 open of 12 falls to
	 * the total-only branch and gives 12 with plural. A template link makes a special webApp row
	 * whose URL gets the lang parameter. Total 1 picks the singular labels: 1/1 with singularOpen,
	 * 3/12 with pluralOpen.
	 */
	private String functionLifts(String lifts_opened, String lifts_total, String template_link, String singular, String plural, String singularOpen, String pluralOpen){
		String temp = "";
		if (this.checkIfUsefulIncludeZero(lifts_opened) && this.checkIfUsefulIncludeZero(lifts_total)){
			if (this.checkIfUseful(template_link)){
				this.urlLifts = this.getUrlWithParameters(template_link);
				this.typeLifts = "webApp";
				this.exception = true;
				this.lifts = true;
			}
			if (lifts_total.compareToIgnoreCase("1") != 0)
				temp = lifts_opened + "/" + lifts_total + " " + pluralOpen;
			else
				temp = lifts_opened + "/" + lifts_total + " " + singularOpen;
		}
		else if (this.checkIfUsefulIncludeZero(lifts_total)){
			if (this.checkIfUseful(template_link)){
				this.urlLifts = this.getUrlWithParameters(template_link);
				this.typeLifts = "webApp";
				this.exception = true;
				this.lifts = true;
			}
			if (lifts_total.compareToIgnoreCase("1") != 0)
				temp = lifts_total + " " + plural;
			else
				temp = lifts_total + " " + singular;	
		}
			
		return temp;
	}
	
	/**
	 * Prefers lengths (l) over counts (c): length pair, count pair, length total, count total.
	 * Lengths are divided by 1000 for getDistance: above 5000 by integer division, e.g. 12345
	 * passes 12; otherwise as a float formatted to one decimal, e.g. 4200 passes 4.2. Each branch
	 * sets subtitleEqualTitle and, with a link, the slopes row.
	 */
	private String functionSlopes(String slopes_opened_l, String slopes_total_l, String slopes_opened_c, String slopes_total_c, String template_link, String singular, String plural, String singularOpen, String pluralOpen){
		String temp = "";
		if (this.checkIfUsefulIncludeZero(slopes_opened_l) && this.checkIfUsefulIncludeZero(slopes_total_l)){
			if (this.checkIfUseful(template_link)){
				this.urlSlopes = this.getUrlWithParameters(template_link);
				this.typeSlopes = "webApp";
				this.exception = true;
				this.slopes = true;
			}
			String opened, total;
			// The 5000 threshold is checked separately for opened and total, so 4800 of 6200
			// combines a one-decimal opened value with a whole-number total.
			if (Integer.parseInt(slopes_opened_l) > 5000)
				opened = String.valueOf(this.unitsManager.getDistance((int) Float.parseFloat(slopes_opened_l) / 1000));
			else
				opened = this.decimalFormat.format(this.unitsManager.getDistance(Float.parseFloat(slopes_opened_l) / 1000));
			if (Integer.parseInt(slopes_total_l) > 5000)
				total = String.valueOf(this.unitsManager.getDistance((int) Float.parseFloat(slopes_total_l) / 1000));
			else
				total = this.decimalFormat.format(this.unitsManager.getDistance(Float.parseFloat(slopes_total_l) / 1000));
			this.subtitleEqualTitle = true;		
			temp = opened + "/" + total + " " + this.unitsManager.getKilometerMile() + " " + pluralOpen;
		}
		else if (this.checkIfUsefulIncludeZero(slopes_opened_c) && this.checkIfUsefulIncludeZero(slopes_total_c)){
			if (this.checkIfUseful(template_link)){
				this.urlSlopes = this.getUrlWithParameters(template_link);
				this.typeSlopes = "webApp";
				this.exception = true;
				this.slopes = true;
			}
			this.subtitleEqualTitle = true;
			if (slopes_total_c.compareToIgnoreCase("1") != 0)
				temp = slopes_opened_c + "/" + slopes_total_c + " " + pluralOpen;
			else
				temp = slopes_opened_c + "/" + slopes_total_c + " " + singularOpen;
		}
		else if (this.checkIfUsefulIncludeZero(slopes_total_l)){
			if (this.checkIfUseful(template_link)){
				this.urlSlopes = this.getUrlWithParameters(template_link);
				this.typeSlopes = "webApp";
				this.exception = true;
				this.slopes = true;
			}
			String distance;
			if (Integer.parseInt(slopes_total_l) > 5000)			
				distance = String.valueOf(this.unitsManager.getDistance((int) Float.parseFloat(slopes_total_l) / 1000));	
			else					
				distance = this.decimalFormat.format(this.unitsManager.getDistance(Float.parseFloat(slopes_total_l) / 1000));
			this.subtitleEqualTitle = true;	
			temp = distance + " " + this.unitsManager.getKilometerMile() + " " + plural;		
		}
		else if (this.checkIfUsefulIncludeZero(slopes_total_c)){
			if (this.checkIfUseful(template_link)){
				this.urlSlopes = this.getUrlWithParameters(template_link);
				this.typeSlopes = "webApp";
				this.exception = true;
				this.slopes = true;
			}
			this.subtitleEqualTitle = true;
			if (slopes_total_c.compareToIgnoreCase("1") != 0)
				temp = slopes_total_c + " " + plural;
			else
				temp = slopes_total_c + " " + singular;
		}			
		
		return temp;
	}
	
	/**
	 * Always sets exception and the avalanche flag. A useful level picks the warning_level_
	 * drawable by reflection and, with a URL, makes the row a web link; without a level the
	 * returned text is empty.
	 */
	private String functionAvalanche(String avalancheWarningLevel, String avalancheWarningText, String avalancheWarningUrl){
		this.exception = true;
		this.avalanche = true;
		if (this.checkIfUseful(avalancheWarningLevel)){
			try{
				this.icon = getResources().getDrawable(R.drawable.class.getField("warning_level_" + avalancheWarningLevel).getInt(null));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (this.checkIfUseful(avalancheWarningUrl)){
				this.rowUrl = avalancheWarningUrl;
				this.type = "web";
			}
		}
		else
			avalancheWarningText = "";
		
		return avalancheWarningText;
	}
	
	/**
	 * Same rules as functionLifts for funpark counts, with the lang parameter on the link and the
	 * special funparks row.
	 */
	private String functionFunparks2(String funpark_op, String funpark_total, String template_link, String singular, String plural, String singularOpen, String pluralOpen){
		String temp = "";
		
		if (this.checkIfUsefulIncludeZero(funpark_op) && this.checkIfUsefulIncludeZero(funpark_total)){
			if (this.checkIfUseful(template_link)){
				this.urlFunparks = this.getUrlWithParameters(template_link);
				this.typeFunparks = "webApp";
				this.exception = true;
				this.funparks = true;
			}
			if (funpark_total.compareToIgnoreCase("1") != 0)
				temp = funpark_op + "/" + funpark_total + " " + pluralOpen;
			else
				temp = funpark_op + "/" + funpark_total + " " + singularOpen;
		}
		else if (this.checkIfUsefulIncludeZero(funpark_total)){
			if (this.checkIfUseful(template_link)){
				this.urlFunparks = this.getUrlWithParameters(template_link);
				this.typeFunparks = "webApp";
				this.exception = true;
				this.funparks = true;
			}
			if (funpark_total.compareToIgnoreCase("1") != 0)
				temp = funpark_total + " " + plural;
			else
				temp = funpark_total + " " + singular;	
		}
		
		return temp;
	}
	
	/**
	 * Joins the raw altitude strings with a literal m and no UnitsManager conversion; e.g. 800 and
	 * 2100 give 800-2100 m.
	 */
	private String functionValleyMountain(String alt_vl, String alt_mt){
		String temp = "";
		if (this.checkIfUseful(alt_vl) && this.checkIfUseful(alt_mt))
			temp = alt_vl + "-" + alt_mt + " m";
		else if (this.checkIfUseful(alt_vl))
			temp = alt_vl + " m";
		else if (this.checkIfUseful(alt_mt))
			temp = alt_mt + " m";

		return temp;
	}
	
	/**
	 * ski 1 returns resortOpen with the open color, any other useful value resortClosed with the
	 * closed color; a missing value gives empty text and leaves the color.
	 */
	private String functionResortOpenClosed(String ski, String resortOpen, String resortClosed){
		String temp = "";
		
		if (this.checkIfUseful(ski)){
			if (ski.compareToIgnoreCase("1") == 0){
				iconColor = resources.getColor(R.color.resort_open);
				temp = resortOpen;
			}
			else{
				iconColor = resources.getColor(R.color.resort_closed);
				temp = resortClosed;
			}
		}
		
		return temp;
	}
	
	/**
	 * Tries the four month/day input patterns in order and formats the first success as
	 * day.month.year hours:minutes after text; when none parse the result is empty.
	 */
	private String functionDate(String last_upd, String text){
		String temp = "";
		if (this.checkIfUseful(last_upd)){
			try{
				Date date = this.simpleDateFormatIn.parse(last_upd);
				temp = text + " " + this.simpleDateFormatOut.format(date);
			} catch (ParseException e){
				try{
					Date date = this.simpleDateFormatIn2.parse(last_upd);
					temp = text + " " + this.simpleDateFormatOut.format(date);
				} catch (ParseException e1){
					try{
						Date date = this.simpleDateFormatIn3.parse(last_upd);
						temp = text + " " + this.simpleDateFormatOut.format(date);
					} catch (ParseException e2){
						try{
							Date date = this.simpleDateFormatIn4.parse(last_upd);
							temp = text + " " + this.simpleDateFormatOut.format(date);
						} catch (ParseException e3){}
					}
				}
			}
		}
		
		return temp;
	}
	
	/**
	 * Builds three-day weather data instead of text: day labels from last_upd plus one and two
	 * days, icons from hashMapWeatherStatus and temperatures with a literal °C. It always sets
	 * exception, sets addWeather when any icon or temperature exists, and returns empty, so the
	 * row is built from stringArray and iconArray.
	 */
	private String functionWeather(String weather_today, String temp_min, String temp_max, String weather_tomorrow, String temp_min_tomorrow, String temp_max_tomorrow, String weather_in2days, String temp_min_in2days, String temp_max_in2days, String last_upd) {
		Drawable icon1 = null, icon2 = null, icon3 = null;
		String string1 = "", string2 = "", string3 = "";
		
		String day1 = "";
		String day2 = "";
		String day3 = "";
		
		if (this.checkIfUseful(last_upd)){
			// Day labels use the localized pattern from simple_date_format; each ends with a line
			// break so the temperature sits beneath it.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(resources.getString(R.string.simple_date_format));
			Calendar calendar = Calendar.getInstance();
			
			try{
				Date date = this.simpleDateFormatIn.parse(last_upd);
				day1 = simpleDateFormat.format(date) + "\n";
				calendar.setTime(date);
				// Calendar.add rolls over months and years, so the last day of a month is followed
				// by the first of the next.
				calendar.add(Calendar.DATE, 1);
				day2 = simpleDateFormat.format(calendar.getTime()) + "\n";
				calendar.add(Calendar.DATE, 1);
				day3 = simpleDateFormat.format(calendar.getTime()) + "\n";
			} catch (ParseException e) {
				try{
					Date date = this.simpleDateFormatIn2.parse(last_upd);
					day1 = simpleDateFormat.format(date) + "\n";
					calendar.setTime(date);
					calendar.add(Calendar.DATE, 1);
					day2 = simpleDateFormat.format(calendar.getTime()) + "\n";
					calendar.add(Calendar.DATE, 1);
					day3 = simpleDateFormat.format(calendar.getTime()) + "\n";
				} catch (ParseException e1) {
					try{
						Date date = this.simpleDateFormatIn3.parse(last_upd);
						day1 = simpleDateFormat.format(date) + "\n";
						calendar.setTime(date);
						calendar.add(Calendar.DATE, 1);
						day2 = simpleDateFormat.format(calendar.getTime()) + "\n";
						calendar.add(Calendar.DATE, 1);
						day3 = simpleDateFormat.format(calendar.getTime()) + "\n";
					} catch (ParseException e2) {
						try{
							Date date = this.simpleDateFormatIn4.parse(last_upd);
							day1 = simpleDateFormat.format(date) + "\n";
							calendar.setTime(date);
							calendar.add(Calendar.DATE, 1);
							day2 = simpleDateFormat.format(calendar.getTime()) + "\n";
							calendar.add(Calendar.DATE, 1);
							day3 = simpleDateFormat.format(calendar.getTime()) + "\n";
						} catch (ParseException e3) {}
					}
				}
			}
		}
		
		if (this.hashMapWeatherStatus.get(weather_today) != null){
			icon1 = this.resources.getDrawable(this.hashMapWeatherStatus.get(weather_today));
			this.addWeather = true;
		}
		
		if (this.hashMapWeatherStatus.get(weather_tomorrow) != null){
			icon2 = this.resources.getDrawable(this.hashMapWeatherStatus.get(weather_tomorrow));
			this.addWeather = true;
		}
		
		if (this.hashMapWeatherStatus.get(weather_in2days) != null){
			icon3 = this.resources.getDrawable(this.hashMapWeatherStatus.get(weather_in2days));
			this.addWeather = true;
		}
		
		// Min and max together give min/max; otherwise whichever exists is shown alone, and a day
		// with neither leaves its slot empty.
		if (this.checkIfUseful(temp_min) && this.checkIfUseful(temp_max)){
			string1 = day1 + temp_min + "/" + temp_max + " °C";
			this.addWeather = true;
		}
		else{
			if (this.checkIfUseful(temp_min)){
				string1 = day1 + temp_min + " °C";
				this.addWeather = true;
			}
			else if (this.checkIfUseful(temp_max)){
				string1 = day1 + temp_max + " °C";
				this.addWeather = true;
			}
		}
		
		if (this.checkIfUseful(temp_min_tomorrow) && this.checkIfUseful(temp_max_tomorrow)){
			string2 = day2 + temp_min_tomorrow + "/" + temp_max_tomorrow + " °C";
			this.addWeather = true;
		}
		else{
			if (this.checkIfUseful(temp_min_tomorrow)){
				string2 = day2 + temp_min_tomorrow + " °C";
				this.addWeather = true;
			}
			else if (this.checkIfUseful(temp_max_tomorrow)){
				string2 = day2 + temp_max_tomorrow + " °C";
				this.addWeather = true;
			}
		}
		
		if (this.checkIfUseful(temp_min_in2days) && this.checkIfUseful(temp_max_in2days)){
			string3 = day3 + temp_min_in2days + "/" + temp_max_in2days + " °C";
			this.addWeather = true;
		}
		else{
			if (this.checkIfUseful(temp_min_in2days)){
				string3 = day3 + temp_min_in2days + " °C";
				this.addWeather = true;
			}
			else if (this.checkIfUseful(temp_max_in2days)){
				string3 = day3 + temp_max_in2days + " °C";
				this.addWeather = true;
			}
		}
		
		this.exception = true;
		this.stringArray = new String[]{string1, string2, string3};
		this.iconArray = new Drawable[]{icon1, icon2, icon3};
		
		return "";
	}
	
	/**
	 * Variant for keys without eight parts: the link is used without the lang parameter, the
	 * singular label is chosen when opened is 1, and the total-only case keeps the label's first
	 * word, e.g. a plural of lifts open contributes lifts.
	 */
	private String functionLiftsDeprecated(String lifts_opened, String lifts_total, String template_link, String singular, String plural){
		String temp = "";
		if (this.checkIfUsefulIncludeZero(lifts_opened) && this.checkIfUsefulIncludeZero(lifts_total)){
			if (this.checkIfUseful(template_link)){
				this.urlLifts = template_link;
				this.typeLifts = "webApp";
				this.exception = true;
				this.lifts = true;
			}
			if (lifts_opened.compareToIgnoreCase("1") != 0)
				temp = lifts_opened + "/" + lifts_total + " " + plural;
			else
				temp = lifts_opened + "/" + lifts_total + " " + singular;
		}
		else if (this.checkIfUsefulIncludeZero(lifts_total)){
			if (this.checkIfUseful(template_link)){
				this.urlLifts = template_link;
				this.typeLifts = "webApp";
				this.exception = true;
				this.lifts = true;
			}
			if (lifts_total.compareToIgnoreCase("1") != 0)
				temp = lifts_total + " " + plural.split(" ")[0];
			else
				temp = lifts_total + " " + singular.split(" ")[0];	
		}
			
		return temp;
	}
	
	/**
	 * Variant for eight-part keys: no unit conversion and a literal km. The total alone decides
	 * both formats: above 5000 both are whole numbers by integer division, e.g. 4800 of 6200 gives
	 * 4/6 km; otherwise both get one decimal. The link is kept unchanged and subtitleEqualTitle is
	 * not set.
	 */
	private String functionSlopesDeprecated2(String slopes_opened_l, String slopes_total_l, String slopes_opened_c, String slopes_total_c, String template_link, String singular, String plural){
		String temp = "";
		if (this.checkIfUsefulIncludeZero(slopes_opened_l) && this.checkIfUsefulIncludeZero(slopes_total_l)){
			if (this.checkIfUseful(template_link)){
				this.urlSlopes = template_link;
				this.typeSlopes = "webApp";
				this.exception = true;
				this.slopes = true;
			}
			String opened, total;
			if (Integer.parseInt(slopes_total_l) > 5000){		
				opened = String.valueOf(Integer.parseInt(slopes_opened_l) / 1000);
				total = String.valueOf(Integer.parseInt(slopes_total_l) / 1000);
			}
			else{					
				opened = this.decimalFormat.format(Double.parseDouble(slopes_opened_l) / 1000);
				total = this.decimalFormat.format(Double.parseDouble(slopes_total_l) / 1000);
			}				
			temp = opened + "/" + total + " km " + plural;
		}
		else if (this.checkIfUsefulIncludeZero(slopes_opened_c) && this.checkIfUsefulIncludeZero(slopes_total_c)){
			if (this.checkIfUseful(template_link)){
				this.urlSlopes = template_link;
				this.typeSlopes = "webApp";
				this.exception = true;
				this.slopes = true;
			}
			if (slopes_opened_c.compareToIgnoreCase("1") != 0)
				temp = slopes_opened_c + "/" + slopes_total_c + " " + plural;
			else
				temp = slopes_opened_c + "/" + slopes_total_c + " " + singular;
		}
		else if (this.checkIfUsefulIncludeZero(slopes_total_l)){
			if (this.checkIfUseful(template_link)){
				this.urlSlopes = template_link;
				this.typeSlopes = "webApp";
				this.exception = true;
				this.slopes = true;
			}
			String distance;
			if (Integer.parseInt(slopes_total_l) > 5000)			
				distance = String.valueOf(Integer.parseInt(slopes_total_l) / 1000);	
			else					
				distance = this.decimalFormat.format(Double.parseDouble(slopes_total_l) / 1000);
			temp = distance + " km " + plural.split(" ")[0];		
		}
		else if (this.checkIfUsefulIncludeZero(slopes_total_c)){
			if (this.checkIfUseful(template_link)){
				this.urlSlopes = template_link;
				this.typeSlopes = "webApp";
				this.exception = true;
				this.slopes = true;
			}
			if (slopes_total_c.compareToIgnoreCase("1") != 0)
				temp = slopes_total_c + " " + plural.split(" ")[0];
			else
				temp = slopes_total_c + " " + singular.split(" ")[0];
		}			
		
		return temp;
	}
	
	/**
	 * Variant with no link. Here zero counts as a value, and the length total is tried before the
	 * count pair.
	 */
	private String functionSlopesDeprecated(String slopes_opened_l, String slopes_total_l, String slopes_opened_c, String slopes_total_c, String singular, String plural){
		String temp = "";
		if (this.checkIfUseful(slopes_opened_l) && this.checkIfUseful(slopes_total_l)){
			String opened, total;
			if (Integer.parseInt(slopes_total_l) > 5000){		
				opened = String.valueOf(Integer.parseInt(slopes_opened_l) / 1000);
				total = String.valueOf(Integer.parseInt(slopes_total_l) / 1000);
			}
			else{					
				opened = this.decimalFormat.format(Double.parseDouble(slopes_opened_l) / 1000);
				total = this.decimalFormat.format(Double.parseDouble(slopes_total_l) / 1000);
			}				
			temp = opened + "/" + total + " km " + plural;
		}
		else if (this.checkIfUseful(slopes_total_l)){
			String distance;
			if (Integer.parseInt(slopes_total_l) > 5000)			
				distance = String.valueOf(Integer.parseInt(slopes_total_l) / 1000);	
			else					
				distance = this.decimalFormat.format(Double.parseDouble(slopes_total_l) / 1000);
			temp = distance + " km " + plural.split(" ")[0];		
		}
		else if (this.checkIfUseful(slopes_opened_c) && this.checkIfUseful(slopes_total_c)){
			if (slopes_opened_c.compareToIgnoreCase("1") != 0)
				temp = slopes_opened_c + "/" + slopes_total_c + " " + plural;
			else
				temp = slopes_opened_c + "/" + slopes_total_c + " " + singular;
		}
		else if (this.checkIfUseful(slopes_total_c)){
			if (slopes_total_c.compareToIgnoreCase("1") != 0)
				temp = slopes_total_c + " " + plural.split(" ")[0];
			else
				temp = slopes_total_c + " " + singular.split(" ")[0];
		}			
	
		return temp;
	}
	
	/**
	 * Raw depth range in cm with a condition label from hashMapSnowStatus, then on a new line text
	 * with the last snowfall date as day.month.year; either part may be empty.
	 */
	private String functionSnow(String snow_min, String snow_max, String last_snow_mt, String snow_cond, String text){
		String temp = "";
		String temp2 = "";
		if (this.checkIfUsefulIncludeZero(snow_min) && this.checkIfUsefulIncludeZero(snow_max))
			temp = snow_min + "-" + snow_max + " cm";
		else if (this.checkIfUsefulIncludeZero(snow_min))
			temp = snow_min + " cm";
		else if (this.checkIfUsefulIncludeZero(snow_max))
			temp = snow_max + " cm";		
		if (temp.length() != 0 && this.hashMapSnowStatus.get(snow_cond) != null)
			temp = temp + ", " + this.hashMapSnowStatus.get(snow_cond);			
		if (this.checkIfUseful(last_snow_mt)){
			try{
				Date date = this.simpleDateFormatIn.parse(last_snow_mt);
		        temp2 = this.simpleDateFormatOut2.format(date);
		        temp2 = text + " " + temp2;
			} catch (ParseException e){
				try{
					Date date = this.simpleDateFormatIn2.parse(last_snow_mt);
			        temp2 = this.simpleDateFormatOut2.format(date);
			        temp2 = text + " " + temp2;
				} catch (ParseException e1){
					try{
						Date date = this.simpleDateFormatIn3.parse(last_snow_mt);
				        temp2 = this.simpleDateFormatOut2.format(date);
				        temp2 = text + " " + temp2;
					} catch (ParseException e2){
						try{
							Date date = this.simpleDateFormatIn4.parse(last_snow_mt);
					        temp2 = this.simpleDateFormatOut2.format(date);
					        temp2 = text + " " + temp2;
						} catch (ParseException e3){
							
						}
					}
				}
			}
		}
		
		if (temp2.length() != 0 && temp.length() != 0)
			temp = temp + "\n";
		
		return temp + temp2;
	}
	
	/**
	 * Collects url and name from each matched node into urls and captions, sets exception so the
	 * final else of generateList builds the webcam row, and returns the count with singular for
	 * exactly one and plural otherwise. No match returns empty and changes nothing.
	 */
	private String functionWebcams(NodeList nodeList, String singular, String plural){
		String temp = "";
		List<String> urls = new ArrayList<String>();
		List<String> captions = new ArrayList<String>();
		
		if (nodeList != null && nodeList.getLength() != 0){
			for (int i=0; i<nodeList.getLength(); i++){
				try{
					// Both paths are relative to the current node.
					urls.add((String) xPath.compile("url").evaluate(nodeList.item(i), XPathConstants.STRING));
					captions.add((String) xPath.compile("name").evaluate(nodeList.item(i), XPathConstants.STRING));
				} catch (XPathExpressionException e) {
					e.printStackTrace();
				}
			}

			this.urls = urls.toArray(new String[urls.size()]);
			this.captions = captions.toArray(new String[captions.size()]);
			this.exception = true;
			
			if (nodeList.getLength() != 1)
				temp = nodeList.getLength() + " " + plural;
			else
				temp = nodeList.getLength() + " " + singular;
		}
		
		return temp;
	}
	
	/**
	 * Computes the distance from the user's fix to x as latitude and y as longitude. results[0] is
	 * in metres and is divided by 1000 before getDistance, e.g. 12345.6 passes 12.3456, shown with
	 * one decimal.
	 */
	private String functionDirections(String x, String y, String text){
		String temp = "";
		
		if (this.userLocation != null && this.checkIfUseful(x) && this.checkIfUseful(y)){
			double lat = Double.parseDouble(x);
			double lng = Double.parseDouble(y);
			float[] results = new float[3];
			Location.distanceBetween(this.userLocation.getLatitude(), this.userLocation.getLongitude(), lat, lng, results);
			this.exception = true;
			this.addDirections = true;
			// The link carries the start and destination coordinates as saddr and daddr.
			this.urlDirections = "http://maps.google.com/maps?saddr=" + this.userLocation.getLatitude() + "," + this.userLocation.getLongitude() + "&daddr=" + lat + "," + lng;
			temp = text + " (" + this.decimalFormat.format(this.unitsManager.getDistance(results[0] / 1000)) + " " + this.unitsManager.getKilometerMile() + ")";
		}
		
		return temp;
	}

	/**
	 * Only a useful name creates the special advertisers row; otherwise the text is emptied. A
	 * headers entry for the tag with both height and backgroundImage becomes the pending header,
	 * with type and url optional.
	 */
	private String functionAdvertisers(String tag, String multiple, String name, String url, String textToReplace, String replacementSingle, String replacementMulti, String text, boolean useName){
		if (this.checkIfUseful(name)){
			this.exception = true;
			this.advertisers = true;
			
			if (this.headers != null && !this.headers.isNull(tag)){
				try{
					JSONObject jsonObject = this.headers.getJSONObject(tag);
					if (!jsonObject.isNull("height") && !jsonObject.isNull("backgroundImage")){
						this.hHeight = jsonObject.getInt("height");
						this.hBackgroundImage = jsonObject.getString("backgroundImage");
						if (!jsonObject.isNull("type"))
							this.hType = jsonObject.getString("type");
						if (!jsonObject.isNull("url"))
							this.hUrl = jsonObject.getString("url");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// multiple 1 gives a list link; otherwise a detail link when url is non-empty, else no
			// type. replaceAll treats textToReplace as a regular expression. useName swaps the
			// title text for the name.
			if (multiple.compareToIgnoreCase("1") == 0){
				this.typeAdvertisers = "bestOfList";
				this.urlAdvertisers = url.replaceAll(textToReplace, replacementMulti);
			}
			else{
				if (url.length() > 0)
					this.typeAdvertisers = "bestOfDetail";
				else
					this.typeAdvertisers = "";
				this.urlAdvertisers = url.replaceAll(textToReplace, replacementSingle);
				if (useName)
					text = name;
			}
		}
		else
			text = "";
		
		return text;
	}
	
	/**
	 * A known state code sets iconDanger and the danger flag and returns the level text; an
	 * unknown code returns empty and sets nothing.
	 */
	private String functionDanger(String state){
		String temp = "";

		if (this.hashMapDangerIcon.containsKey(state)){
			this.iconDanger = this.resources.getDrawable(this.hashMapDangerIcon.get(state));
			this.exception = true;
			this.danger = true;
			temp = this.hashMapDangerText.get(state);
		}
		
		return temp;
	}
	
	/**
	 * Counts only, with no link: the singular label when opened is 1, and the first word of the
	 * label for the total-only case.
	 */
	private String functionFunparksDeprecated(String funpark_op, String funpark_total, String singular, String plural){
		String temp = "";
		if (this.checkIfUsefulIncludeZero(funpark_op) && this.checkIfUsefulIncludeZero(funpark_total)){
			if (funpark_op.compareToIgnoreCase("1") != 0)
				temp = funpark_op + "/" + funpark_total + " " + plural;
			else
				temp = funpark_op + "/" + funpark_total + " " + singular;
		}
		else if (this.checkIfUsefulIncludeZero(funpark_total)){
			if (funpark_total.compareToIgnoreCase("1") != 0)
				temp = funpark_total + " " + plural.split(" ")[0];
			else
				temp = funpark_total + " " + singular.split(" ")[0];	
		}
		
		return temp;
	}
	/**
	 * Variant for six-part keys: the link is kept without the lang parameter; otherwise it labels
	 * like functionFunparksDeprecated and sets the funparks row.
	 */
	private String functionFunparks(String funpark_op, String funpark_total, String template_link, String singular, String plural){
		String temp = "";
		if (this.checkIfUsefulIncludeZero(funpark_op) && this.checkIfUsefulIncludeZero(funpark_total)){
			if (this.checkIfUseful(template_link)){
				this.urlFunparks = template_link;
				this.typeFunparks = "webApp";
				this.exception = true;
				this.funparks = true;
			}
			if (funpark_op.compareToIgnoreCase("1") != 0)
				temp = funpark_op + "/" + funpark_total + " " + plural;
			else
				temp = funpark_op + "/" + funpark_total + " " + singular;
		}
		else if (this.checkIfUsefulIncludeZero(funpark_total)){
			if (this.checkIfUseful(template_link)){
				this.urlFunparks = template_link;
				this.typeFunparks = "webApp";
				this.exception = true;
				this.funparks = true;
			}
			if (funpark_total.compareToIgnoreCase("1") != 0)
				temp = funpark_total + " " + plural.split(" ")[0];
			else
				temp = funpark_total + " " + singular.split(" ")[0];	
		}
		
		return temp;
	}
	
	/**
	 * Stores badge settings for createView and returns empty, so the segment adds no text. An icon
	 * that cannot be found is logged and badgeIcon keeps its earlier value.
	 */
	private String functionBadge(String icon, String url, String type, String color, String position){
		try{
			this.badgeIcon = getResources().getDrawable(R.drawable.class.getField("" + icon.split("\\.")[0]).getInt(null));
		} catch (Exception e){
			e.printStackTrace();
		}
		
		this.badgeUrl = url;
		this.badgeType = type;
		this.badgeColor = color;
		this.badgePosition = position;
		
		return "";
	}
	
	/**
	 * Null, empty and a lone dash count as missing.
	 */
	private boolean checkIfUseful(String text){
		return (text != null && text.length() != 0 && text.compareToIgnoreCase("-") != 0);
	}
	
	/**
	 * Also treats 0 as missing; used for counts and heights where a zero is not shown.
	 */
	private boolean checkIfUsefulIncludeZero(String text){
		return (text != null && text.length() != 0 && text.compareToIgnoreCase("-") != 0 && text.compareToIgnoreCase("0") != 0);
	}
	
	/**
	 * method to get parsed XML document based on XPath object
	 * @param data InputStream object to be parsed
	 * @return Document parsed or NULL if failed parsing
	 */
	public Document parseXmlXPath(InputStream data) {
	    // Any parse or configuration failure is logged and gives null, which both LoadXmlTask
	    // paths treat as failure. A parser that rejects the features is logged and parsing goes on
	    // with its defaults.
	    try {
	      DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	      // Keep external entities out of the parse where the parser supports it
	      try {
	        builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	      } catch (ParserConfigurationException e) {
	        e.printStackTrace();
	      }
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
	
	/**
	 * Flags the back press after the normal handling, so background work that is still running can
	 * see it.
	 */
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		
		this.backPressed = true;
	}
	
	/**
	 * readLine strips line terminators, so lines are joined with nothing between them; a read
	 * error returns what was read so far. The caller closes the stream.
	 */
	private String inputStreamToString(InputStream is){
		StringBuilder total = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		String line;
		try{
			while ((line = rd.readLine()) != null) {
				total.append(line);
			}
		}catch (IOException e) {
			e.printStackTrace();
		}
		return total.toString();
	}
	
	/**
	 * Adds the language code with & when the URL already has a query and with ? otherwise; e.g.
	 * page?a=1 becomes page?a=1&lang= followed by the code.
	 */
	private String getUrlWithParameters(String url){
		if (url.contains("?"))
			return url + "&lang=" + resources.getString(R.string.language_code);
		else
			return url + "?lang=" + resources.getString(R.string.language_code);
	}
	
	/**
	 * Fetches one sponsor cell image off the main thread and sets it on the list row at position;
	 * the URL and the position go in as the two task parameters.
	 */
	private void downloadResortDetailCellImage(int position, String url){
		new AsyncTask<String, Void, Bitmap>(){
			// Row index, set only after a successful decode, which is the only case in which
			// onPostExecute uses it.
			private int position;
			
			@Override
			protected Bitmap doInBackground(String...params){
				Bitmap bitmap = null;
				
				// A null result leaves the row without an image.
				byte[] data = HttpManager.getInstance(context).httpGetByteArray(params[0]);
				if (data != null){
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					// A failed decode is retried once with one extra byte appended; the unmodified
					// bytes are what gets cached.
					if (bitmap == null){
						// Retry with a trailing 0xD9 byte appended
						byte[] eofJPEG = new byte[]{(byte) 0xD9}; 
						byte[] data2 = new byte[data.length + eofJPEG.length]; 
						System.arraycopy(data, 0, data2, 0, data.length);  
						System.arraycopy(eofJPEG, 0, data2, data2.length - eofJPEG.length, eofJPEG.length);	
						bitmap = BitmapFactory.decodeByteArray(data2, 0, data2.length);
					}
					if (bitmap != null){
						CacheManager.getInstance(context).saveData(params[0], data);
						position = Integer.valueOf(params[1]);
						// After a back press the bitmap is dropped, although the data has already
						// been cached.
						if (WinterRegionsDetail.this.backPressed)
							bitmap = null;
					}
				}
				
				return bitmap;
			}
			
			@Override
			protected void onPostExecute(Bitmap result){
				// Updates the item in place and refreshes the list.
				if (result != null){
					((RegionsDetailItem) WinterRegionsDetail.this.adapter.getItem(position)).setResortDetailCellImage(result, WinterRegionsDetail.this.getResources().getDisplayMetrics());
					WinterRegionsDetail.this.adapter.notifyDataSetChanged();
				}
			}
		}.execute(new String[]{url, String.valueOf(position)});
	}
	
	// LoadXmlTask.class
	private class LoadXmlTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Runs the download, parse, view lookup and list building. It returns 0 on success, 1 when
		 * neither the download nor the cache yields a parsable document, and -1 when back was
		 * pressed meanwhile.
		 */
		@Override
		protected Integer doInBackground(Void... params) {			
			// Get the URL from the Intent
			url = getIntent().getExtras().getString("url");
		  
			// A successful download is cached before parsing, and a parse failure then returns 1
			// without trying an older cached copy.
			byte[] byteArray = HttpManager.getInstance(context).httpGetByteArray(url);
			if (byteArray != null){
				CacheManager.getInstance(getApplicationContext()).saveData(url, byteArray);
				documentWinterRegionsDetail = parseXmlXPath(new ByteArrayInputStream(byteArray));
				if (documentWinterRegionsDetail == null)
					return 1;
				
				findViewsByID();
				generateList();
			}
			else{
				// No download: use the cached copy when there is one.
				data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				if (data == null)
					return 1;
				documentWinterRegionsDetail = parseXmlXPath(data);
				if (documentWinterRegionsDetail == null)
					return 1;
				
				findViewsByID();
				generateList();
			}
			
			// Checked only after the work is done, so the list is built even when back was
			// pressed.
			if (backPressed)
				return -1;
			
			// Download completed - returning 0
			return 0;
		}
		
		/**
		 * -1 does nothing. For 0 the header image and its loading frame get height width/640*260,
		 * e.g. width 1080 gives 438, then the list is shown and the header image load starts. For
		 * 1 the loading layout is swapped for the message layout.
		 */
		@Override
		protected void onPostExecute(Integer result) {				
			// Checking the result
			if (result == 0){
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, (int) (getWindowManager().getDefaultDisplay().getWidth()/640.0f * 260.0f));
				imageView.setLayoutParams(params);
				frameLayoutLoadingImage.setLayoutParams(params);
				createView();		
				loadImageTask = new LoadImageTask();
				loadImageTask.execute();
			}
			else if (result == 1){
				LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}
	}
	
	// LoadImageTask.class
	private class LoadImageTask extends AsyncTask<Void, Void, Integer> {		
		/**
		 * Reads three header values from fixed XPath paths and downloads and decodes the
		 * panorama_320 image into bitmap. Returns 1 when there is no useful image URL, no data or
		 * no decodable image, and 0 otherwise.
		 */
		@Override
		protected Integer doInBackground(Void... params) {				
			String imageUrl = null;
			try {
				imageUrl = (String) xPath.evaluate("regions/REGION/region_details/panorama_320", documentWinterRegionsDetail, XPathConstants.STRING);
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
			
			try {
				panorama = (String) xPath.evaluate("regions/REGION/region_details/panorama", documentWinterRegionsDetail, XPathConstants.STRING);
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
			
			try {
				skimapTouch = (String) xPath.evaluate("regions/REGION/region_details/skimap_touch", documentWinterRegionsDetail, XPathConstants.STRING);
			} catch (XPathExpressionException e) {
				e.printStackTrace();
			}
			
			if (checkIfUseful(imageUrl)){
				byte[] data = HttpManager.getInstance(context).httpGetByteArray(imageUrl);
				if (data == null)
					return 1;
				
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap == null){
					// Retry with a trailing 0xD9 byte appended
					byte[] eofJPEG = new byte[]{(byte) 0xD9};	
					byte[] data2 = new byte[data.length + eofJPEG.length];	
					System.arraycopy(data, 0, data2, 0, data.length); 
					System.arraycopy(eofJPEG, 0, data2, data2.length - eofJPEG.length, eofJPEG.length);
					bitmap = BitmapFactory.decodeByteArray(data2, 0, data2.length);	
					if (bitmap == null)
						return 1;
				}
			}
			else
				return 1;
		
			return 0;
		}
			
		/**
		 * On success shows the image and makes the header open Skimap, with skimap_touch when the
		 * SDK version is above 10 and that value is useful, else with panorama; with neither, the
		 * expand icon is hidden. On failure the image frame is hidden.
		 */
		@Override
		protected void onPostExecute(Integer result) {				
			// Checking the result
			if (result == 0){
				imageView.setImageBitmap(bitmap);
				
				if (Build.VERSION.SDK_INT > 10 && checkIfUseful(skimapTouch)){
					frameLayoutHeader.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v){
							intent = new Intent().setClass(context, Skimap.class);
							intent.putExtra("url", skimapTouch);
							// Setting the flag
							setIgnoreOnRestartForCount();
							startActivity(intent);
						}
					});
				}
				else if (checkIfUseful(panorama)){
					frameLayoutHeader.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v){
							intent = new Intent().setClass(context, Skimap.class);
							intent.putExtra("url", panorama);
							// Setting the flag
							setIgnoreOnRestartForCount();
							startActivity(intent);
						}
					});
				}
				else
					imageViewExpand.setVisibility(View.GONE);
				
				frameLayoutLoadingImage.setVisibility(View.GONE);				
			}
			else if (result == 1){
				frameLayoutImage.setVisibility(View.GONE);
			}
		}
	}
}
