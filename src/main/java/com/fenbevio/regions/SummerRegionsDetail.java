/*
 * Builds a detail screen for one summer region from two inputs: an XML document fetched from the
 * URL in the launching intent (or its cached copy), and a JSON row template read from the private
 * file "plist". LoadXmlTask parses the XML, then findViewsByID and generateList run in that order
 * on the background thread, because generateList needs xPath and locationManager set up first.
 * Each template entry becomes a list row: text prefixed with %% is an XPath expression evaluated
 * against the document, and text prefixed with ## names a helper dispatched by getFunctionByKey.
 * Helpers pass results back through shared fields (the exception flag, one mode flag, prepared
 * URLs and arrays), which the row loop reads and resets. The UI-thread step then shows the list
 * and an optional badge, and starts LoadImageTask to fetch the header panorama.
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
import com.fenbevio.manager.TypeManager;
import com.fenbevio.manager.UnitsManager;
import com.fenbevio.picturegallery.PictureGallery;
import com.fenbevio.statistics.ActivityStatistics;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Most fields below are scratch state for the template row being built, or values that helper
 * functions hand back to generateList, so their meaning depends on the order in which generateList
 * calls the helpers.
 */
public class SummerRegionsDetail extends ActivityStatistics {

	/**
	 * Set in onBackPressed and read at the end of LoadXmlTask.doInBackground, which then returns
	 * -1 so that onPostExecute builds no views.
	 */
	private boolean backPressed = false;
	private String url;
	private XPath xPath;
	private Location userLocation;
	/**
	 * Maps weather status strings from the XML to drawable ids for functionWeather. It is filled
	 * at the start of generateList. A status not in the map leaves that day's icon null.
	 */
	private HashMap<String, Integer> hashMapWeatherStatus = new HashMap<String, Integer>();
	private LoadXmlTask loadXmlTask;
	private LoadImageTask loadImageTask;
	private Context context;
	private Resources resources;
	/**
	 * Parsed region XML. LoadXmlTask writes it on its background thread, and every XPath lookup in
	 * getValueByTag, getValueByTagNodeList and LoadImageTask reads from it.
	 */
	private Document documentSummerRegionsDetail;
	private RegionsDetailAdapter adapter;
	private ListView listView;
	private FrameLayout frameLayoutLoading;
	private FrameLayout frameLayoutHeader;
	private FrameLayout frameLayoutImage;
	private FrameLayout frameLayoutLoadingImage;
	private FrameLayout frameLayoutBadgeRight;
	private FrameLayout frameLayoutBadgeRightSelector;
	private FrameLayout frameLayoutBadgeLeft;
	private FrameLayout frameLayoutBadgeLeftSelector;
	private ImageView imageView;
	private ImageView imageViewExpand;
	private ImageView imageViewBadgeRightBackground;
	private ImageView imageViewBadgeRightIcon;
	private ImageView imageViewBadgeLeftBackground;
	private ImageView imageViewBadgeLeftIcon;
	private Bitmap bitmap;
	/**
	 * Texts for today, tomorrow and the day after, built by functionWeather and consumed together
	 * with iconArray when the weather row is added.
	 */
	private String[] stringArray;
	private String panorama;
	private String[] captions;
	private String[] urls;
	private List<RegionsDetailItem> listSummerRegionsDetail = new ArrayList<RegionsDetailItem>();
	/**
	 * Stream from the network, or from the cache when the download fails.
	 */
	private InputStream data;
	private UnitsManager unitsManager;
	/**
	 * Per-row icon. generateList resets it for each entry, and helpers such as functionWeatherYr
	 * overwrite it as a side effect.
	 */
	private Drawable icon;
	private Drawable iconDanger;
	private Drawable[] iconArray;
	/**
	 * Icon tint parsed from the template; -1 means the template gave no colour.
	 */
	private int color;
	private String title;
	private String subTitle;
	private String type;
	private String rowUrl;
	private Intent intent;
	private LocationManager locationManager;
	/**
	 * Four patterns with one- or two-digit month and day fields. functionWeather tries them in
	 * this order until one parses last_upd.
	 */
	private SimpleDateFormat simpleDateFormatIn = new SimpleDateFormat("MM-dd-yyyy'T'HH:mm:ss");
	private SimpleDateFormat simpleDateFormatIn2 = new SimpleDateFormat("M-dd-yyyy'T'HH:mm:ss");
	private SimpleDateFormat simpleDateFormatIn3 = new SimpleDateFormat("MM-d-yyyy'T'HH:mm:ss");
	private SimpleDateFormat simpleDateFormatIn4 = new SimpleDateFormat("M-d-yyyy'T'HH:mm:ss");
	/**
	 * True once a helper has prepared a special row for the current entry. generateList then
	 * builds the row from the prepared fields instead of the plain template values, and clears the
	 * flag afterwards.
	 */
	private boolean exception = false;
	/**
	 * Mode flags, each set by one helper and cleared by generateList once it has added the
	 * matching row.
	 */
	private boolean addWeather = false;
	private boolean addDirections = false;
	private boolean advertisers = false;
	private boolean lifts = false;
	private boolean danger = false;
	private boolean bestOf = false;
	private boolean routes = false;
	private String urlDirections;
	private String urlAdvertisers;
	/**
	 * Web link and row type for the lifts row, set only when functionLifts receives a usable
	 * template link.
	 */
	private String urlLifts = "";
	private String typeLifts = "";
	private String typeAdvertisers;
	private String urlBestOf;
	private String urlRoutes;
	/**
	 * Badge settings from functionBadge. An empty badgeType means createView draws no badge.
	 */
	private Drawable badgeIcon = null;
	private String badgeUrl = "";
	private String badgeType = "";
	private String badgeColor = "";
	private String badgePosition = "";
	/**
	 * One decimal digit, so a distance value of 12.345 is shown as "12.3".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.0");
	/**
	 * Set by functionWeatherYr or functionWeatherYr2 when the warning value is "1". It is copied
	 * onto the next weatherYr, yr or oberland row and then reset.
	 */
	private boolean weatherWarning = false;

	@Override
	protected void onCreate(Bundle icicle) {
        
		super.onCreate(icicle);
		
        // Only the layout and action bar are set up here; views are looked up later inside
        // LoadXmlTask.
        setContentView(R.layout.regions_detail);
        initializeActionBar(true, false);
        
        context = this;
        
        loadXmlTask = new LoadXmlTask();
        // The download, parsing and list building all happen in this task, so nothing in the list
        // exists until it finishes.
        loadXmlTask.execute();
	}
	
	/**
	 * Called from LoadXmlTask.doInBackground after parsing succeeds. It also creates
	 * locationManager and xPath, which generateList and all XPath helpers depend on.
	 */
	private void findViewsByID() {
		
        listView = (ListView) findViewById(R.id.listView);
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		frameLayoutImage = (FrameLayout) findViewById(R.id.frameLayoutImage);
		frameLayoutLoadingImage = (FrameLayout) findViewById(R.id.frameLayoutLoadingImage);
		imageView = (ImageView) findViewById(R.id.imageView);
		imageViewExpand = (ImageView) findViewById(R.id.imageViewExpand);
		frameLayoutHeader = (FrameLayout) findViewById(R.id.frameLayoutHeader);
		frameLayoutBadgeRight = (FrameLayout) findViewById(R.id.frameLayoutBadgeRight);
		frameLayoutBadgeRightSelector = (FrameLayout) findViewById(R.id.frameLayoutBadgeRightSelector);
		imageViewBadgeRightBackground = (ImageView) findViewById(R.id.imageViewBadgeRightBackground);
		imageViewBadgeRightIcon = (ImageView) findViewById(R.id.imageViewBadgeRightIcon);
		frameLayoutBadgeLeft = (FrameLayout) findViewById(R.id.frameLayoutBadgeLeft);
		frameLayoutBadgeLeftSelector = (FrameLayout) findViewById(R.id.frameLayoutBadgeLeftSelector);
		imageViewBadgeLeftBackground = (ImageView) findViewById(R.id.imageViewBadgeLeftBackground);
		imageViewBadgeLeftIcon = (ImageView) findViewById(R.id.imageViewBadgeLeftIcon);
		locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		
        // One XPath instance is shared by every lookup in this activity.
        xPath = XPathFactory.newInstance().newXPath();
	}
	
	/**
	 * Turns the JSON template into listSummerRegionsDetail. For each entry it resolves icon,
	 * subtitle, title, type and url, in that order. When a title or subtitle helper has set
	 * exception, it builds the special row the helper prepared. Any exception not caught inside
	 * the loop ends the loop but keeps the rows already added.
	 */
	private void generateList() {
		
		resources = getResources();
		
		// Status strings are compared as exact text, so "19" matches but "019" does not.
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
		
	    // The newer of the GPS and network fixes wins by getTime. For example, a GPS fix at 1000
	    // and a network fix at 2000 picks the network fix, and equal times also pick network. With
	    // no fix at all, userLocation stays null and functionDirections returns "".
	    Location lastKnownLocationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);     
	    Location lastKnownLocationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    if(lastKnownLocationGps != null) {
	    	
        	if(lastKnownLocationNetwork != null) {
        		
        		if(lastKnownLocationGps.getTime() > lastKnownLocationNetwork.getTime()){
        			
            		userLocation = lastKnownLocationGps;
            		
        		} else {
        			
        			userLocation = lastKnownLocationNetwork;
        		}
        		
        	} else {
        		
        		userLocation = lastKnownLocationGps;
        	}
        	
        } else if(lastKnownLocationNetwork != null) {
        	
        	userLocation = lastKnownLocationNetwork;
        }
	    
	    unitsManager = UnitsManager.getInstance(context);
	                
    	try {
			
    		// The template is JSON stored in the app's private file "plist", read fully into one
    		// string before parsing.
    		FileInputStream fileInputStream = openFileInput("plist");
			String string = inputStreamToString(fileInputStream);
			fileInputStream.close();
			
			// Only a JSON object root is handled; any other root leaves the list empty without an
			// error.
			if (new JSONTokener(string).nextValue() instanceof JSONObject) {
				
				JSONArray jsonArray;
    			
    			// The template key may hold either an object whose "content" is the row array, or
    			// the row array itself.
    			if (((JSONObject) new JSONTokener(string).nextValue()).get("summerRegionsDetailTemplate") instanceof JSONObject) {
    				
    				jsonArray = (JSONArray) ((JSONObject) ((JSONObject) new JSONTokener(string).nextValue()).get("summerRegionsDetailTemplate")).get("content");
    				
    			} else {
    				
    				jsonArray = (JSONArray) ((JSONObject) new JSONTokener(string).nextValue()).get("summerRegionsDetailTemplate");	
    			}
    			
	            for (int i = 0; i < jsonArray.length(); i++){
	                
					JSONObject jsonObject = (JSONObject) jsonArray.get(i);
					
					// Reset every per-row field so values from the previous entry never leak into
					// this one.
					icon = null;
					title = "";
					subTitle = "";
					type = "";
					rowUrl = "";
					color = -1;
					
					if(jsonObject.isNull("iconColor") == false) {
						
						// An invalid colour string throws here, and the outer catch then stops the
						// whole loop.
						color = Color.parseColor(jsonObject.getString("iconColor"));
					}
					
					if(jsonObject.isNull("icon") == false) {
						
						try {
							
							// Reflection on R.drawable turns a file name into a resource id:
							// "lift.png" becomes the field "lift". If no such field exists, the
							// error is printed and icon stays null.
							icon = getResources().getDrawable(R.drawable.class.getField(jsonObject.getString("icon").split("\\.")[0]).getInt(null));
							
						} catch(Exception exception) {
							
							exception.printStackTrace();
						}
					}
					
					// The subtitle is resolved before the title on purpose. A title helper such as
					// functionWeatherYr assigns subTitle and icon itself, so its values win over
					// the template's subtitle.
					if(jsonObject.isNull("subTitle") == false) {
						
						subTitle = jsonObject.getString("subTitle");
						
						if(subTitle.startsWith("%%")) {
							
							subTitle = getValueByTag(subTitle.substring(2));
							
						} else if(subTitle.startsWith("##")) {
							
							subTitle = getFunctionByKey(subTitle.substring(2));
						}
					}
					
					// Unlike the other keys, "title" is required: getString throws when it is
					// missing, and that ends the loop through the outer catch.
					title = jsonObject.getString("title");
					
					if(title.startsWith("%%")) {
						
						title = getValueByTag(title.substring(2));
						
					} else if(title.startsWith("##")) {
						
						title = getFunctionByKey(title.substring(2));
					}
					
					if(jsonObject.isNull("type") == false) {
						
						type = jsonObject.getString("type");
						
						if(type.startsWith("%%")) {
							
							// A type read by XPath is kept only if checkIfUseful accepts it; an
							// empty or "-" value leaves the row with type "".
							if(checkIfUseful(getValueByTag(type.substring(2)))){
								
								type = getValueByTag(type.substring(2));
								
							} else {
								
								type = "";
							}
						}
					}
					
					// Marks that the URL came from the document, so a row whose looked-up URL
					// turns out empty is dropped. A literal URL in the template never drops its
					// row.
					boolean hasValue = false;
					
					if(jsonObject.isNull("url") == false) {
						
						rowUrl = jsonObject.getString("url");
						
						if(rowUrl.startsWith("%%")){
							
							hasValue = true;
							
							if(checkIfUseful(getValueByTag(rowUrl.substring(2)))){
								
								rowUrl = getValueByTag(rowUrl.substring(2));
								
							} else {
								
								rowUrl = "";
							}
						}
					}
					
					if(exception == false){
						
						// Rows with both texts empty are skipped. For example,
						// functionValleyMountain with neither altitude returns "", so that row
						// disappears unless its subtitle has text.
						if(title.length() != 0 || subTitle.length() != 0) {
							
							if(hasValue == false || (hasValue == true && rowUrl.length() != 0)){
								
								listSummerRegionsDetail.add(new RegionsDetailItem(icon, title, subTitle, type, rowUrl, color));
								
								// Rows with these types are drawn without background and carry the
								// pending weather warning, which is cleared so that it applies to
								// one row only.
								if(type.compareToIgnoreCase("weatherYr") == 0 || type.compareToIgnoreCase("yr") == 0 || type.compareToIgnoreCase("oberland") == 0) {
									
									listSummerRegionsDetail.get(listSummerRegionsDetail.size() - 1).setBackground(false);
									listSummerRegionsDetail.get(listSummerRegionsDetail.size() - 1).setWeatherWarning(weatherWarning);
									weatherWarning = false;
								}
							}
						}
						
					} else {
						
						// functionWeather always sets exception, but sets addWeather only when it
						// found at least one icon or temperature. Otherwise the entry falls
						// through to the text checks below with an empty title.
						if(addWeather == true) {
							
							listSummerRegionsDetail.add(new RegionsDetailItem(iconArray, stringArray, type, rowUrl));
							addWeather = false;
							
						} else {
						
							// Only the first set flag in this order is used and cleared. Each
							// helper sets at most one of them per call.
							if(title.length() != 0 || subTitle.length() != 0) {
								
								if(advertisers == true) {
									
									listSummerRegionsDetail.add(new RegionsDetailItem(icon, title, subTitle, typeAdvertisers, urlAdvertisers, color));
									advertisers = false;
									
								} else if(bestOf == true) {
									
									listSummerRegionsDetail.add(new RegionsDetailItem(icon, title, subTitle, "bestOfList", urlBestOf, color));
									bestOf = false;
									
								} else if(routes == true) {
									
									listSummerRegionsDetail.add(new RegionsDetailItem(icon, title, subTitle, "routesList", urlRoutes, color));
									routes = false;
									
								} else if(lifts == true) {
									
									listSummerRegionsDetail.add(new RegionsDetailItem(icon, title, subTitle, typeLifts, urlLifts, color));
									lifts = false;
									
								} else if(addDirections == true) {
									
									listSummerRegionsDetail.add(new RegionsDetailItem(icon, title, subTitle, type, urlDirections, color));
									addDirections = false;
									
								} else if(danger == true) {
									
									// No shown code sets danger to true, so this branch is not
									// reached from the helpers in this class.
									listSummerRegionsDetail.add(new RegionsDetailItem(iconDanger, title, subTitle, type, url, color));
									danger = false;
								
								} else {
									
									// Reached when a helper set exception without a mode flag, as
									// functionWebcams does, giving a gallery row built from urls
									// and captions.
									listSummerRegionsDetail.add(new RegionsDetailItem(icon, title, subTitle, type, urls, captions));
								}
							}
						}
						
						// Cleared here so the next entry starts in the plain template path.
						exception = false;
					}
	            }
			}
	        
		} catch (Exception e) {
			
			// Any JSON, parsing or reflection error outside the inner try ends generation, leaving
			// a partial list.
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the UI thread from LoadXmlTask.onPostExecute, after generateList has filled the list
	 * and any badge fields.
	 */
	private void createView() {
		
		adapter = new RegionsDetailAdapter(context, listSummerRegionsDetail);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				RegionsDetailItem regionsDetailItem = (RegionsDetailItem) ((RegionsDetailItem) parent.getItemAtPosition(position));
				
				// Gallery rows open PictureGallery with their URL and caption arrays. Every other
				// type is turned into an intent by TypeManager, and a null intent means the tap
				// does nothing.
				if(regionsDetailItem.getType().compareToIgnoreCase("pictureGallery") == 0) {
					
					intent = new Intent().setClass(context, PictureGallery.class);
					intent.putExtra("urls", regionsDetailItem.getUrls());
					intent.putExtra("captions", regionsDetailItem.getCaptions());
					setIgnoreOnRestartForCount();
					startActivity(intent);
					
				} else {
					
					intent = TypeManager.getInstance(context).getIntent(regionsDetailItem.getType(), regionsDetailItem.getUrl(), "", -1, -1, null);
					
					if(intent != null) {
						
						// The returned intent's "ignoreOnRestartForCount" extra decides whether
						// setIgnoreOnRestartForCount is called before launching; both branches
						// start the activity.
						if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount") == true) {
							
							setIgnoreOnRestartForCount();
							startActivity(intent);
							
						} else {
							
							startActivity(intent);
						}
					}
				}
			}
		});
		
		// A badge exists only when functionBadge ran with a non-empty type. A placeholder row with
		// "badge" as its URL is appended to the end of the list.
		if(badgeType.length() != 0) {
			
			listSummerRegionsDetail.add(new RegionsDetailItem(null, "", "", "", "badge", -1));
			adapter.notifyDataSetChanged();
			
			// Only "left" (any case) uses the left badge; every other value, including empty, uses
			// the right one.
			if(badgePosition.compareToIgnoreCase("left") == 0) {
				
				Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.badge_left);
				// Keeps the badge at the animation's end state instead of snapping back
				// afterwards.
				animation.setFillAfter(true);
				frameLayoutBadgeLeftSelector.startAnimation(animation);
				frameLayoutBadgeLeftSelector.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						intent = TypeManager.getInstance(context).getIntent(badgeType, badgeUrl, "", -1, -1, null);
						
						if(intent != null) {
							
							if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount") == true) {
								
								setIgnoreOnRestartForCount();
								startActivity(intent);
								
							} else {
								
								startActivity(intent);
							}
						}
					}
				});
				
				// An unparsable badge colour is printed and the background stays untinted, while
				// the badge is still shown.
				try {
					
					imageViewBadgeLeftBackground.setColorFilter(Color.parseColor(badgeColor), PorterDuff.Mode.SRC_ATOP);
					
				} catch (Exception e) {

					e.printStackTrace();
				}
				
				if(badgeIcon != null) {
					
					imageViewBadgeLeftIcon.setImageDrawable(badgeIcon);
				}
				
				frameLayoutBadgeLeft.setVisibility(View.VISIBLE);
				
			} else {
				
				Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.badge_right);
				animation.setFillAfter(true);
				frameLayoutBadgeRightSelector.startAnimation(animation);
				frameLayoutBadgeRightSelector.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						intent = TypeManager.getInstance(context).getIntent(badgeType, badgeUrl, "", -1, -1, null);
						
						if(intent != null) {
							
							if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount") == true) {
								
								setIgnoreOnRestartForCount();
								startActivity(intent);
								
							} else {
								
								startActivity(intent);
							}
						}
					}
				});
				
				try {
					
					imageViewBadgeRightBackground.setColorFilter(Color.parseColor(badgeColor), PorterDuff.Mode.SRC_ATOP);
					
				} catch (Exception e) {

					e.printStackTrace();
				}
				
				if(badgeIcon != null) {
					
					imageViewBadgeRightIcon.setImageDrawable(badgeIcon);
				}
				
				frameLayoutBadgeRight.setVisibility(View.VISIBLE);
			}
		}
		
		// The loading overlay is hidden only after the adapter and badge are in place.
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Downloads the header panorama after the list is shown. doInBackground returns 0 when a
	 * bitmap was decoded and 1 otherwise, and onPostExecute either shows the image or hides the
	 * image frame.
	 */
	private class LoadImageTask extends AsyncTask<Void, Void, Integer> {

    	@Override
    	protected Integer doInBackground(Void... params) {
	    			
    		String panorama_320 = null;
        	
        	try {
				
        		// The smaller panorama_320 image fills the header, while the full panorama value
        		// is only passed on when the header is tapped.
        		panorama_320 = (String) xPath.evaluate("regions/REGION/region_details/panorama_320", documentSummerRegionsDetail, XPathConstants.STRING);
				
			} catch (XPathExpressionException e) {
				
				e.printStackTrace();
			}
        	
        	try {
				
        		panorama = (String) xPath.evaluate("regions/REGION/region_details/panorama", documentSummerRegionsDetail, XPathConstants.STRING);
				
			} catch (XPathExpressionException e) {
				
				e.printStackTrace();
			}
        	
        	// A missing, empty or "-" image value fails without a network request.
        	if(checkIfUseful(panorama_320) == false) {
				
				return 1;
				
			} else {
				
				byte[] byteArray = HttpManager.getInstance(context).httpGetByteArray(panorama_320);
				
				if(byteArray == null) {
		        	
					return 1;
		        	
		        } else {
		        	
		        	// The bitmap field is written here on the background thread and read by
		        	// onPostExecute.
		        	bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		        	
		        	if(bitmap == null) {
		        		
		        		// retry with an extra 0xD9 byte appended, for truncated JPEG data
		        		byte[] tempBytes = new byte[byteArray.length + 1];
		        		byte[] eofBytes = {(byte)0xd9};
		        		// Copies the original bytes into the first byteArray.length positions; the
		        		// next line fills the single remaining last position.
		        		System.arraycopy(byteArray, 0, tempBytes, 0, byteArray.length);
		        		System.arraycopy(eofBytes, 0, tempBytes, tempBytes.length - 1, eofBytes.length);
		        		
		        		bitmap = BitmapFactory.decodeByteArray(tempBytes, 0, tempBytes.length);
		        		
		        		if(bitmap == null) {
		        			
		        			return 1;
		        		}
		        	}
		        	
		        	return 0;
		        }
			}
	    }

        @Override
        protected void onPostExecute(Integer result) {
        	
        	if(result == 0) {
        		
        		imageView.setImageBitmap(bitmap);
        		
        		// The header opens Skimap with the full panorama only if that value is usable;
        		// otherwise the expand icon is hidden and the header has no click action.
        		if(checkIfUseful(panorama)){
        			
        			frameLayoutHeader.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							intent = new Intent().setClass(context, Skimap.class);
							intent.putExtra("url", panorama);
							setIgnoreOnRestartForCount();
							startActivity(intent);
						}
					});
        			
        		} else {
        			
        			imageViewExpand.setVisibility(View.GONE);
        		}
		    	
        		frameLayoutLoadingImage.setVisibility(View.GONE);
        		
        	} else if(result == 1) {
        		
        		// On failure the whole image frame is removed, so the list starts at the top.
        		frameLayoutImage.setVisibility(View.GONE);
        	}
        }
	}
	
	/**
	 * Fetches and parses the region XML, then builds the list off the UI thread. It returns 0 for
	 * success, 1 when neither network nor cache gave a parsable document, and -1 when back was
	 * pressed, in which case onPostExecute does nothing.
	 */
	private class LoadXmlTask extends AsyncTask<Void, Void, Integer> {

    	@Override
    	protected Integer doInBackground(Void... params) {
    		
    		// Expects the launching intent to carry a "url" extra.
    		url = getIntent().getExtras().getString("url");
    		
    		data = HttpManager.getInstance(context).httpGetInputStream(url);
        	
        	if(data != null) {
        		
        		// When caching succeeds, the document is parsed from the cached copy rather than
        		// from data. If saving fails, data is parsed directly.
        		if(CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data) == true){
        			
        			documentSummerRegionsDetail = parseXmlXPath(CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url));
        			
        		} else {
        			
        			documentSummerRegionsDetail = parseXmlXPath(data);
        		}
        		
        		if(documentSummerRegionsDetail == null) {
        			
        			return 1;
        		}
        		
        		// Views are looked up and the list is built here, before any UI work in
        		// onPostExecute.
        		findViewsByID();
    	        generateList();
    	        
        	} else {
        		
        		// The network fetch returned null, so the last cached copy for the same URL is
        		// used instead.
        		data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
        		
        		if(data == null) {
            		
        			return 1;
            		
            	} else {
            		
            		documentSummerRegionsDetail = parseXmlXPath(data);
            		
            		if(documentSummerRegionsDetail == null) {
            			
            			return 1;
            		}
            		
            		findViewsByID();
        	        generateList();
            	}
        	}
        	
        	if(backPressed == true) {
	    		
	    		return - 1;
	    		
	    	} else {
	    		
	    		return 0;
	    	}
	    }
    	
        @Override
        protected void onPostExecute(Integer result) {
        	
        	if(result == 0) {
        		
        		// The header keeps a 640:260 ratio of the screen width; for example, a 480 px wide
        		// display gives a height of 480 / 640 * 260 = 195 px.
        		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, (int)((float) getWindowManager().getDefaultDisplay().getWidth() / 640 * 260));
				imageView.setLayoutParams(layoutParams);
				frameLayoutLoadingImage.setLayoutParams(layoutParams);
        		
		    	// The list is shown first, and the image download starts only afterwards.
		    	createView();
		    	
		        loadImageTask = new LoadImageTask();
		        loadImageTask.execute();
		        
        	} else if(result == 1) {
        		
        		// Failure swaps the loading indicator for the message layout.
        		LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
	    		LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);
	    		
	    		linearLayoutLoading.setVisibility(View.GONE);
	    		linearLayoutMessage.setVisibility(View.VISIBLE);
        	}
        }
	}
		
	/**
	 * Evaluates an XPath expression as a string. Per XPath string conversion, no matching node
	 * gives "", while an invalid expression is printed and gives null.
	 */
	private String getValueByTag(String string) {
		
		String value = null;
		
		try {
			
			value = (String) xPath.evaluate(string, documentSummerRegionsDetail, XPathConstants.STRING);
			
		} catch (XPathExpressionException e) {
			
			e.printStackTrace();
		}
		
		return value;
	}
	
	/**
	 * Node-set version of getValueByTag; it returns null if the expression cannot be evaluated.
	 */
	private NodeList getValueByTagNodeList(String string) {
		
		NodeList value = null;
		
		try {
			
			value = (NodeList) xPath.evaluate(string, documentSummerRegionsDetail, XPathConstants.NODESET);
			
		} catch (XPathExpressionException e) {
			
			e.printStackTrace();
		}
		
		return value;
	}
	
	// Key format: functionName;arg1;arg2;... where XPath arguments carry a two-character prefix that is stripped
	private String getFunctionByKey(String string) {
		
		// For example, "functionValleyMountain;%%a/min;%%a/max" looks up "a/min" and "a/max". An
		// argument missing from the key throws an index exception that ends generateList's loop.
		String[] arrayString = string.split(";");
		
		// Function names match case-insensitively, and an unknown name yields "", which hides the
		// row unless it has a subtitle.
		if(arrayString[0].compareToIgnoreCase("functionWeatherYr") == 0) {
			
			// The two weather variants differ only in the label: functionWeatherYr returns the
			// fifth argument literally, while functionWeatherYr2 reads it by XPath.
			return functionWeatherYr(getValueByTag(arrayString[1].substring(2)), getValueByTag(arrayString[2].substring(2)), getValueByTag(arrayString[3].substring(2)), getValueByTag("regions/REGION/region_details/weatherWarning"), arrayString[4]);
			
		} else if(arrayString[0].compareToIgnoreCase("functionWeatherYr2") == 0) {
			
			return functionWeatherYr2(getValueByTag(arrayString[1].substring(2)), getValueByTag(arrayString[2].substring(2)), getValueByTag(arrayString[3].substring(2)), getValueByTag("regions/REGION/region_details/weatherWarning"), getValueByTag(arrayString[4].substring(2)));
			
		} else if(arrayString[0].compareToIgnoreCase("functionValleyMountain") == 0) {
			
			return functionValleyMountain(getValueByTag(arrayString[1].substring(2)), getValueByTag(arrayString[2].substring(2)));
		
		} else if(arrayString[0].compareToIgnoreCase("functionWeather") == 0) {
			
			return functionWeather(getValueByTag(arrayString[1].substring(2)), getValueByTag(arrayString[2].substring(2)), getValueByTag(arrayString[3].substring(2)), getValueByTag(arrayString[4].substring(2)), getValueByTag(arrayString[5].substring(2)), getValueByTag(arrayString[6].substring(2)), getValueByTag(arrayString[7].substring(2)), getValueByTag(arrayString[8].substring(2)), getValueByTag(arrayString[9].substring(2)), getValueByTag(arrayString[10].substring(2)));
			
		} else if(arrayString[0].compareToIgnoreCase("functionLifts") == 0) {
			
			return functionLifts(getValueByTag(arrayString[1].substring(2)), getValueByTag(arrayString[2].substring(2)), getValueByTag(arrayString[3].substring(2)), arrayString[4], arrayString[5]);
			
		} else if(arrayString[0].compareToIgnoreCase("functionWebcams") == 0) {
			
			return functionWebcams(getValueByTagNodeList(arrayString[1].substring(2)), arrayString[2], arrayString[3]);
			
		} else if(arrayString[0].compareToIgnoreCase("functionDirections") == 0) {
			
			return functionDirections(getValueByTag(arrayString[1].substring(2)), getValueByTag(arrayString[2].substring(2)), arrayString[3]);
			
		} else if(arrayString[0].compareToIgnoreCase("functionAdvertisers") == 0) {
			
			return functionAdvertisers(getValueByTag(arrayString[1].substring(2)), getValueByTag(arrayString[2].substring(2)), getValueByTag(arrayString[3].substring(2)), arrayString[4], arrayString[5], arrayString[6], arrayString[7], Boolean.parseBoolean(arrayString[8]));
			
		} else if(arrayString[0].compareToIgnoreCase("functionBestOf") == 0) {
			
			return functionBestOf(getValueByTag(arrayString[1].substring(2)), arrayString[2], arrayString[3], arrayString[4], arrayString[5], arrayString[6]);
			
		} else if(arrayString[0].compareToIgnoreCase("functionRoutes") == 0) {
			
			return functionRoutes(getValueByTag(arrayString[1].substring(2)), arrayString[2], arrayString[3], arrayString[4]);
			
		} else if(arrayString[0].compareToIgnoreCase("functionBadge") == 0) {
			
			return functionBadge(getValueByTag(arrayString[1].substring(2)), getValueByTag(arrayString[2].substring(2)), getValueByTag(arrayString[3].substring(2)), getValueByTag(arrayString[4].substring(2)), getValueByTag(arrayString[5].substring(2)));
		}
		
		return "";
	}
	
	/**
	 * Sets icon to the drawable "weather_" plus the status text before its first dot, so "3.0"
	 * looks up "weather_3", and writes the converted temperature range into subTitle. The returned
	 * label becomes the row title.
	 */
	private String functionWeatherYr(String weather_status, String temp_min, String temp_max, String weather_warning, String singular_plural) {
		
		try {
			
			icon = getResources().getDrawable(R.drawable.class.getField("weather_" + weather_status.split("\\.")[0]).getInt(null));

		} catch(Exception exception) {
			
			exception.printStackTrace();
		}
		
		// Empty or non-numeric temperatures make parseInt throw, which ends generateList's loop;
		// functionWeatherYr2 checks for empty values first.
		subTitle = unitsManager.getTemperature(Integer.parseInt(temp_min)) + "/" + unitsManager.getTemperature(Integer.parseInt(temp_max)) + " " + unitsManager.getCelsiusFahrenheit();
		
		if(checkIfUseful(weather_warning) == true) {
			
			if(weather_warning.compareToIgnoreCase("1") == 0) {
				
				weatherWarning = true;
			}
		}
		
		return singular_plural;
	}
	
	private String functionWeatherYr2(String weather_status, String temp_min, String temp_max, String weather_warning, String singular_plural) {
		
		// Empty temperatures give an empty title and leave icon and subTitle untouched.
		if(temp_min.length() == 0 || temp_max.length() == 0) {
			
			return "";
		}
		
		try {
			
			icon = getResources().getDrawable(R.drawable.class.getField("weather_" + weather_status.split("\\.")[0]).getInt(null));

		} catch(Exception exception) {
			
			exception.printStackTrace();
		}
		
		subTitle = unitsManager.getTemperature(Integer.parseInt(temp_min)) + "/" + unitsManager.getTemperature(Integer.parseInt(temp_max)) + " " + unitsManager.getCelsiusFahrenheit();
		
		if(checkIfUseful(weather_warning) == true) {
			
			if(weather_warning.compareToIgnoreCase("1") == 0) {
				
				weatherWarning = true;
			}
		}
		
		return singular_plural;
	}
	
	/**
	 * Formats an altitude range through unitsManager, for example "800" and "2000" become the
	 * converted values joined by "-" plus the unit label. With only one usable value it shows that
	 * value alone, and with none it returns "".
	 */
	private String functionValleyMountain(String altMin, String altMax) {
		
		if(checkIfUseful(altMin) == true && checkIfUseful(altMax) == true) {
		
			return unitsManager.getAltitude(Integer.parseInt(altMin)) + "-" + unitsManager.getAltitude(Integer.parseInt(altMax)) + " " + unitsManager.getMeterFoot();
			
		} else if(checkIfUseful(altMin) == true) {
			
			return unitsManager.getAltitude(Integer.parseInt(altMin)) + " " + unitsManager.getMeterFoot();
			
		} else if(checkIfUseful(altMax) == true) {
			
			return unitsManager.getAltitude(Integer.parseInt(altMax)) + " " + unitsManager.getMeterFoot();
		
		} else {
			
			return "";
		}
	}
	
	/**
	 * Prepares a three-day forecast row. It sets exception, and addWeather when any icon or
	 * temperature was found, then stores the texts in stringArray and the icons in iconArray for
	 * generateList. It always returns "" as the title.
	 */
	private String functionWeather(String weather_today, String temp_min, String temp_max, String weather_tomorrow, String temp_min_tomorrow, String temp_max_tomorrow, String weather_in2days, String temp_min_in2days, String temp_max_in2days, String last_upd) {
		
		Drawable icon1 = null;
		Drawable icon2 = null;
		Drawable icon3 = null;
		String today = "";
		String tomorrow = "";
		String in2days = "";
		String day = "";
		String day1 = "";
		String day2 = "";
		String day3 = "";
		
		// A parsed last_upd gives day1 for that date and day2 and day3 for the next two days, each
		// with a trailing newline so the date sits above the temperature. If none of the four
		// patterns parse, the day strings stay empty and only temperatures appear.
		if(checkIfUseful(last_upd) == true) {
			
			SimpleDateFormat simpleDateFormatOut = new SimpleDateFormat(resources.getString(R.string.simple_date_format));
			Date date;
			Calendar calendar = Calendar.getInstance();
			
			try {
				
				date = simpleDateFormatIn.parse(last_upd);
	    		day = simpleDateFormatOut.format(date) + "\n";
	    		day1 = day;
	    		calendar.setTime(date);
				calendar.add(Calendar.DATE, 1);
				day2 = simpleDateFormatOut.format(calendar.getTime()) + "\n";
				calendar.add(Calendar.DATE, 1);
				day3 = simpleDateFormatOut.format(calendar.getTime()) + "\n";
				
			} catch (ParseException parseException) {
				
				try {
					
					date = simpleDateFormatIn2.parse(last_upd);
		    		day = simpleDateFormatOut.format(date) + "\n";
		    		day1 = day;
		    		calendar.setTime(date);
					calendar.add(Calendar.DATE, 1);
					day2 = simpleDateFormatOut.format(calendar.getTime()) + "\n";
					calendar.add(Calendar.DATE, 1);
					day3 = simpleDateFormatOut.format(calendar.getTime()) + "\n";
		    		
				} catch (ParseException parseException2) {
	    			
					try {
						
						date = simpleDateFormatIn3.parse(last_upd);
			    		day = simpleDateFormatOut.format(date) + "\n";
			    		day1 = day;
			    		calendar.setTime(date);
						calendar.add(Calendar.DATE, 1);
						day2 = simpleDateFormatOut.format(calendar.getTime()) + "\n";
						calendar.add(Calendar.DATE, 1);
						day3 = simpleDateFormatOut.format(calendar.getTime()) + "\n";
			    		
					} catch (ParseException parseException3) {
						
						try {
							
							date = simpleDateFormatIn4.parse(last_upd);
				    		day = simpleDateFormatOut.format(date) + "\n";
				    		day1 = day;
				    		calendar.setTime(date);
							calendar.add(Calendar.DATE, 1);
							day2 = simpleDateFormatOut.format(calendar.getTime()) + "\n";
							calendar.add(Calendar.DATE, 1);
							day3 = simpleDateFormatOut.format(calendar.getTime()) + "\n";
				    		
						} catch (ParseException parseException4) {}
					}
	    		}
			}
			
		}
		
		// Each day's icon is looked up independently, so an unknown status blanks only that day's
		// icon.
		if(hashMapWeatherStatus.get(weather_today) != null) {
			
			icon1 = resources.getDrawable(hashMapWeatherStatus.get(weather_today));
			addWeather = true;
		}
		
		if(hashMapWeatherStatus.get(weather_tomorrow) != null) {

			icon2 = resources.getDrawable(hashMapWeatherStatus.get(weather_tomorrow));
			addWeather = true;
			
		}
		
		if(hashMapWeatherStatus.get(weather_in2days) != null) {

			icon3 = resources.getDrawable(hashMapWeatherStatus.get(weather_in2days));
			addWeather = true;
		}
		
		// For example, min "5" and max "12" give day1 + "5/12 °C"; with only one of them the
		// single value is shown. These temperatures are not converted through unitsManager.
		if(checkIfUseful(temp_min) == true && checkIfUseful(temp_max) == true) {
			
			today = day1 + temp_min + "/" + temp_max + " °C";
			addWeather = true;
			
		} else if(checkIfUseful(temp_min) == true) {
			
			today = day1 + temp_min + " °C";
			addWeather = true;
			
		} else if(checkIfUseful(temp_max) == true) {
			
			today = day1 + temp_max + " °C";
			addWeather = true;
		}
		
		if(checkIfUseful(temp_min_tomorrow) == true && checkIfUseful(temp_max_tomorrow) == true) {
			
			tomorrow = day2 + temp_min_tomorrow + "/" + temp_max_tomorrow + " °C";
			addWeather = true;
			
		} else if(checkIfUseful(temp_min_tomorrow) == true) {
			
			tomorrow = day2 + temp_min_tomorrow + " °C";
			addWeather = true;
			
		} else if(checkIfUseful(temp_max_tomorrow) == true) {
			
			tomorrow = day2 + temp_max_tomorrow + " °C";
			addWeather = true;
		}
		
		if(checkIfUseful(temp_min_in2days) == true && checkIfUseful(temp_max_in2days) == true) {
			
			in2days = day3 + temp_min_in2days + "/" + temp_max_in2days + " °C";
			addWeather = true;
			
		} else if(checkIfUseful(temp_min_in2days) == true) {
			
			in2days = day3 + temp_min_in2days + " °C";
			addWeather = true;
			
		} else if(checkIfUseful(temp_max_in2days) == true) {
			
			in2days = day3 + temp_max_in2days + " °C";
			addWeather = true;
		}
		
		// Set unconditionally, so generateList handles this entry in the helper path even when no
		// weather data was found.
		exception = true;
		
		stringArray = new String[]{today, tomorrow, in2days};
		iconArray = new Drawable[]{icon1, icon2, icon3};
		
		return "";
	}
	
	/**
	 * Builds a lift count label. "3" open of "10" gives "3/10 " + plural, and exactly "1" open
	 * uses singular. If the open count is missing or "0" but the total is usable, the label is the
	 * total plus the first word of the plural or singular text. A usable template link also
	 * switches the row to a "web" link.
	 */
	private String functionLifts(String lifts_opened, String lifts_total, String template_link, String singular, String plural) {
		
		String lifts_opened_total = "";
		
		// checkIfUsefulIncludeZero rejects "0", so zero open lifts falls through to the total-only
		// branch.
		if(checkIfUsefulIncludeZero(lifts_opened) == true && checkIfUsefulIncludeZero(lifts_total) == true){
			
			if(checkIfUseful(template_link) == true){
				
				urlLifts = template_link;
				typeLifts = "web";
				exception = true;
				lifts = true;
			}
			
			if(lifts_opened.compareToIgnoreCase("1") != 0){
				
				lifts_opened_total = lifts_opened + "/" + lifts_total + " " + plural;
				
			} else {
				
				lifts_opened_total = lifts_opened + "/" + lifts_total + " " + singular;
			}
			
		} else if(checkIfUsefulIncludeZero(lifts_total) == true) {
			
			if(checkIfUseful(template_link) == true){
				
				urlLifts = template_link;
				typeLifts = "web";
				exception = true;
				lifts = true;
			}
			
			if(lifts_total.compareToIgnoreCase("1") != 0){
				
				// Only the first word of the label is kept, for example a plural text of "lifts
				// open" becomes "lifts".
				lifts_opened_total = lifts_total + " " + plural.split(" ")[0];
				
			} else {
				
				lifts_opened_total = lifts_total + " " + singular.split(" ")[0];
			}
		}
		
		return lifts_opened_total;
	}
	
	/**
	 * Reads "url" and "name" relative to each matched node into the urls and captions fields, and
	 * sets exception without a mode flag so generateList builds a gallery row. With three nodes
	 * the label is "3 " + plural, and with one it uses singular. A null or empty node set returns
	 * "" and leaves the arrays unchanged.
	 */
	private String functionWebcams(NodeList value, String singular, String plural) {
		
		List<String> urlList = new ArrayList<String>();
		List<String> captionList = new ArrayList<String>();
		
		String countText = "";
		
		if(value != null){
			
			if(value.getLength() != 0) {
				
				for(int i = 0; i < value.getLength(); i++) {
					
					try {
						
						// A node whose lookup fails is skipped in both lists, so urls and captions
						// stay the same length.
						urlList.add((String) xPath.compile("url").evaluate(value.item(i), XPathConstants.STRING));
						captionList.add((String) xPath.compile("name").evaluate(value.item(i), XPathConstants.STRING));
						
					} catch (XPathExpressionException e) {
						
						e.printStackTrace();
					}
				}
				
				urls = urlList.toArray(new String[urlList.size()]);
				captions = captionList.toArray(new String[captionList.size()]);
				
				exception = true;
								
				if(value.getLength() != 1){
					
					countText = value.getLength() + " " + plural;
					
				} else {
					
					countText = value.getLength() + " " + singular;
				}
			}
		}
		
		return countText;
	}
	
	/**
	 * Needs a location fix and usable coordinates. distanceBetween writes metres into results[0],
	 * which is divided by 1000 before unitsManager converts it and decimalFormat rounds it to one
	 * decimal. The returned label is the given text followed by that distance in parentheses, and
	 * a maps directions URL from the user's position to the destination is stored for the row.
	 */
	private String functionDirections(String latitude, String longitude, String singular_plural){
		
		String directions = "";
		
		if(userLocation != null && checkIfUseful(latitude) == true && checkIfUseful(longitude) == true){
			
			double destinationLatitude = Double.parseDouble(latitude);
			double destinationLongitude = Double.parseDouble(longitude);
			float[] results = new float[3];
			Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), destinationLatitude, destinationLongitude, results);
						
			exception = true;
			addDirections = true;
			urlDirections = "http://maps.google.com/maps?saddr=" + userLocation.getLatitude() + "," + userLocation.getLongitude() + "&daddr=" + destinationLatitude + "," + destinationLongitude;
			
			directions =  singular_plural + " (" + decimalFormat.format(unitsManager.getDistance(results[0] / 1000)) + " " + unitsManager.getKilometerMile() +  ")";
		}
		
		return directions;
	}
	
	/**
	 * A usable value switches the row to an advertiser link. A multiple value of "1" gives a
	 * bestOfList link with array2 substituted for tag; anything else gives a bestOfDetail link
	 * with array1, optionally using value as the title. An unusable value returns "", dropping the
	 * row unless it has a subtitle.
	 */
	private String functionAdvertisers(String multiple, String value, String urlValue, String tag, String array1, String array2, String name_value, boolean useName){
		
		if(checkIfUseful(value) == true){
			
			exception = true;
			advertisers = true;
			
			if(multiple.compareToIgnoreCase("1") == 0){
				
				typeAdvertisers = "bestOfList";
				// replaceAll treats tag as a regular expression and array2 as a replacement
				// string, so special characters in either change the result.
				urlAdvertisers = urlValue.replaceAll(tag, array2);
			}
			else{
				
				typeAdvertisers = "bestOfDetail";
				urlAdvertisers = urlValue.replaceAll(tag, array1);
			
				if(useName == true){
					
					name_value = value;
				}
			}
			
		} else {
			
			name_value ="";
		}
		
		return name_value;
	}
	
	/**
	 * Builds the bestOf link by replacing every match of the pattern array with tag, then
	 * optionally array_ with tag_. The title is name_value when valueBestOf is usable and ""
	 * otherwise.
	 */
	private String functionBestOf(String valueBestOf, String array, String tag, String array_, String tag_, String name_value) {
		
		if(checkIfUseful(valueBestOf) == true){
			
			exception = true;
			bestOf = true;
			urlBestOf = valueBestOf.replaceAll(array, tag);
			
			if(array_.length() != 0){
			
				urlBestOf = urlBestOf.replaceAll(array_, tag_);
			}
			
		} else {
			
			name_value ="";
		}
		
		return name_value;
	}
	
	/**
	 * Same pattern as functionBestOf with a single replacement, producing a routesList row.
	 */
	private String functionRoutes(String valueRoutes, String array, String tag, String name_value) {
		
		if(checkIfUseful(valueRoutes) == true){
			
			exception = true;
			routes = true;
			urlRoutes = valueRoutes.replaceAll(array, tag);
			
		} else {
			
			name_value ="";
		}
		
		return name_value;
	}
	
	/**
	 * Only stores badge settings for createView and returns "", so the template entry itself adds
	 * no row unless it has a subtitle. A null or unknown icon name is printed and badgeIcon stays
	 * null.
	 */
	private String functionBadge(String icon, String url, String type, String color, String position) {
		
		try {
			
			badgeIcon = getResources().getDrawable(R.drawable.class.getField(icon.split("\\.")[0]).getInt(null));

		} catch(Exception exception) {
			
			exception.printStackTrace();
		}
		
		badgeUrl = url;
		badgeType = type;
		badgeColor = color;
		badgePosition = position;
		
		return "";
	}
	
	/**
	 * Null, empty and "-" count as missing values throughout this class; any other text, including
	 * "0", is usable.
	 */
	private boolean checkIfUseful(String checkString) {
		
		if(checkString != null) {
			
			if(checkString.length() != 0 && checkString.compareToIgnoreCase("-") != 0) {
				
				return true;
				
			} else {
			
				return false;
			}
			
		} else {
		
			return false;
		}
	}
	
	/**
	 * Same as checkIfUseful but also treats exactly "0" as missing; "00" still counts as usable.
	 */
	private boolean checkIfUsefulIncludeZero(String checkString) {
		
		if(checkString != null) {
			
			if(checkString.length() != 0 && checkString.compareToIgnoreCase("-") != 0 && checkString.compareToIgnoreCase("0") != 0) {
				
				return true;
				
			} else {
			
				return false;
			}
			
		} else {
		
			return false;
		}
	}
	
	/**
	 * Returns null on any parse or configuration error, which LoadXmlTask turns into result 1.
	 * External entity features are turned off when the parser supports them and silently left
	 * alone otherwise.
	 */
	public Document parseXmlXPath(InputStream data) {
		
		DocumentBuilderFactory factory;
	    DocumentBuilder builder;
	    Document document = null;
	    
	    try {
	    	
	    	factory = DocumentBuilderFactory.newInstance();
	    	
	    	try {
	    		
	    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    		
	    	} catch (ParserConfigurationException unsupported) {
	    		
	    		// parser does not support these features
	    	}
	    	
	        builder = factory.newDocumentBuilder();
	        document = builder.parse(data);
	        
		} catch (SAXException saxException) {
			
			saxException.printStackTrace();
			
		} catch (java.io.IOException ioException) {
			
			ioException.printStackTrace();
			
		} catch (ParserConfigurationException parserConfigurationException) {
			
			parserConfigurationException.printStackTrace();
		}
	    
	    return document;
	}
	
	@Override
	public void onBackPressed() {

		// The flag is set after the normal back handling, so a running LoadXmlTask notices it only
		// when its background work ends.
		super.onBackPressed();
		backPressed = true;
	}
	
	/**
	 * Joins the lines without separators, so line breaks in the file are dropped. The platform
	 * default charset is used, and on a read error the text read so far is returned.
	 */
	private String inputStreamToString(InputStream is) {
		
		String line = "";
		StringBuilder total = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		
		try {
			
			while ((line = rd.readLine()) != null) {
			
				total.append(line);
			}
			
		} catch (IOException ioException) {
			
			ioException.printStackTrace();
		}
		
		return total.toString();
	}
}
