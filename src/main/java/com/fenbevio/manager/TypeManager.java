/*
 * Turns a string type plus a few loosely typed arguments into an Intent for opening a screen or
 * another app. getIntent first queues a background record of the type and URL into the statistics
 * database. It then tries, in order, the "dhblog" component, a fixed set of external-action types,
 * and the internal activity types registered in hashMapTypes. Unknown types, and some failures,
 * return null; failures that reach the user are shown through one shared toast view. The flag set
 * by setUsesLocation affects only the next internal getIntent call, which appends the last known
 * latitude and longitude to the URL.
 */
package com.fenbevio.manager;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevio.R;
import com.fenbevio.ar.AR;
import com.fenbevio.bestof.BestOfDetail;
import com.fenbevio.bestof.BestOfList;
import com.fenbevio.booking.BookingDetail;
import com.fenbevio.booking.BookingList;
import com.fenbevio.booking.BookingMask;
import com.fenbevio.booking.Offer;
import com.fenbevio.checklist.CheckList;
import com.fenbevio.emergency.Emergency;
import com.fenbevio.events.EventsDetail;
import com.fenbevio.events.EventsList;
import com.fenbevio.favorites.FavoritesList;
import com.fenbevio.filter.Filter;
import com.fenbevio.grid.ActivityGrid;
import com.fenbevio.iatrophy.CheckInList;
import com.fenbevio.iatrophy.PictureList;
import com.fenbevio.ibexroutes.IbexInlineText;
import com.fenbevio.ibexroutes.IbexRoutesDetail;
import com.fenbevio.ibexroutes.IbexRoutesList;
import com.fenbevio.inclinometer.Inclinometer;
import com.fenbevio.livestream.Livestream;
import com.fenbevio.mapgps.MapGps;
import com.fenbevio.picturegallery.PictureGallery;
import com.fenbevio.regions.ActivitySimpleISKIFreerideRegionsList;
import com.fenbevio.regions.SummerRegionsDetail;
import com.fenbevio.regions.WinterRegionsDetail;
import com.fenbevio.regions.WinterRegionsList;
import com.fenbevio.routes.RoutesDetail;
import com.fenbevio.routes.RoutesList;
import com.fenbevio.settings.Settings;
import com.fenbevio.snowforecastmap.SnowForecastMap;
import com.fenbevio.snowreport.SnowReport;
import com.fenbevio.snowtrex.snowtrexbookinglist.SnowtrexBookingList;
import com.fenbevio.snowtrex.snowtrexdetail.SnowtrexDetail;
import com.fenbevio.snowtrex.snowtrexlist.SnowtrexList;
import com.fenbevio.statistics.StatisticsDbHelper;
import com.fenbevio.weather.Oberland;
import com.fenbevio.weather.WeatherYr;
import com.fenbevio.weather.Yr;
import com.fenbevio.weatherstations.WeatherStations;
import com.fenbevio.web.Web;
import com.fenbevio.youtube.YouTubeList;
import com.branofen.achievements.Achievements;
import com.branofen.apps.Apps;
import com.branofen.friends.AddFriends;
import com.branofen.friends.Friends;
import com.branofen.recording.Recording;
import com.branofen.skidays.SkiDays;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TypeManager {
	/*
	 * singleton
	 */
	private static TypeManager instance= null;
	/*
	 * attributes
	 */
	private Context context= null;
	/**
	 * Formats timestamps for statistics records with millisecond precision; SaveToStatisticsTask
	 * appends a literal "Z".
	 */
	private SimpleDateFormat simpleDateFormat;
	/**
	 * HashMap.get is case-sensitive, while the branch tests in getIntent ignore case. Several keys
	 * share one class ("skimapGps", "hikemapGps" and "sos" all map to MapGps) and are told apart
	 * only by the extras getIntent adds.
	 */
	private HashMap<String, Class<?>> hashMapTypes= null;
	/**
	 * Inflated once in the constructor; every showToast call overwrites its text and reuses it.
	 */
	private View layoutToast= null;
	/**
	 * One-shot flag. getIntent clears it only on the internal path after the type-specific checks;
	 * external types, unknown types and early null returns leave it set.
	 */
	private boolean usesLocation= false;
	
	public static TypeManager getInstance(Context context) {
		if(instance == null) {
			instance= new TypeManager(context);
	   }
		return instance;
	}
	
	/*
	 * constructor
	 */
	private TypeManager(Context context) {
		/*
		 * build key value store
		 */
		hashMapTypes= new HashMap<String, Class<?>>();
		// Membership here decides whether a type counts as internal. "bookingList" is routed to
		// BookingMask instead of the mapped class.
		hashMapTypes.put("bookingList", BookingList.class);
		hashMapTypes.put("bookingDetail", BookingDetail.class);
		hashMapTypes.put("web", Web.class);
		hashMapTypes.put("pictureGallery", PictureGallery.class);
		hashMapTypes.put("image", PictureGallery.class);
		hashMapTypes.put("bestOfList", BestOfList.class);
		hashMapTypes.put("bestOfDetail", BestOfDetail.class);
		hashMapTypes.put("routesList", RoutesList.class);
		hashMapTypes.put("routesDetail", RoutesDetail.class);
		hashMapTypes.put("eventsList", EventsList.class);
		hashMapTypes.put("eventsDetail", EventsDetail.class);
		hashMapTypes.put("weatherStations", WeatherStations.class);
		hashMapTypes.put("yr", Yr.class);
		hashMapTypes.put("oberland", Oberland.class);
		hashMapTypes.put("weatherYr", WeatherYr.class);
		hashMapTypes.put("summerRegionsDetail", SummerRegionsDetail.class);
		hashMapTypes.put("winterRegionsDetail", WinterRegionsDetail.class);
		hashMapTypes.put("youTube", YouTubeList.class);
		hashMapTypes.put("favorites", FavoritesList.class);
		hashMapTypes.put("webGeo", Web.class);
		hashMapTypes.put("augmentedReality", AR.class);
		hashMapTypes.put("skimapGps", MapGps.class);
		hashMapTypes.put("hikemapGps", MapGps.class);
		hashMapTypes.put("simpleWinterRegionsList", WinterRegionsList.class);
		hashMapTypes.put("sos", MapGps.class);
		hashMapTypes.put("settings", Settings.class);
		hashMapTypes.put("snowYr", SnowReport.class);
		hashMapTypes.put("webApp", Web.class);
		hashMapTypes.put("filter", Filter.class);
		hashMapTypes.put("checkList", CheckList.class);
		
		hashMapTypes.put("trophyBuddies", Friends.class);
		hashMapTypes.put("trophyTracking", Recording.class);
		hashMapTypes.put("trophyTrackingSimple", Recording.class);
		hashMapTypes.put("trophyTrackingCheckpoints", Recording.class);
		hashMapTypes.put("trophyDays", SkiDays.class);
		// Fully qualified because the simple names Settings and Web already refer to classes
		// imported from another package.
		hashMapTypes.put("trophySettings", com.branofen.settings.Settings.class);
		hashMapTypes.put("trophyBrowser", com.branofen.web.Web.class);
		hashMapTypes.put("trophyCheckin", CheckInList.class);
		hashMapTypes.put("trophyCheckinPhotos", PictureList.class);
		hashMapTypes.put("trophyGallery", com.fenbevio.iatrophy.PictureGallery.class);
		hashMapTypes.put("trophyPlan", Apps.class);
		hashMapTypes.put("trophyFriendships", AddFriends.class);
		hashMapTypes.put("trophyAchievements", Achievements.class);
		
		hashMapTypes.put("snowtrexList", SnowtrexList.class);
		hashMapTypes.put("snowtrexDetail", SnowtrexDetail.class);
		hashMapTypes.put("snowtrexBookingList", SnowtrexBookingList.class);
		hashMapTypes.put("snowtrexFavorites", SnowtrexBookingList.class);
		
		hashMapTypes.put("ibexRoutesList", IbexRoutesList.class);
		hashMapTypes.put("ibexRouteDetail", IbexRoutesDetail.class);
		hashMapTypes.put("ibexInlineText", IbexInlineText.class);
		
		hashMapTypes.put("movie", Livestream.class);
		
		hashMapTypes.put("grid", ActivityGrid.class);
		
		hashMapTypes.put("snowForecastMap", SnowForecastMap.class);
		hashMapTypes.put("inclinometer", Inclinometer.class);
		hashMapTypes.put("simpleISKIFreerideRegionsList", ActivitySimpleISKIFreerideRegionsList.class);
		hashMapTypes.put("emergency", Emergency.class);
		
		this.context= context;
		
		// Both locales give ASCII digits and English field formatting, so stored timestamps do not
		// depend on the device language.
		if(Build.VERSION.SDK_INT >= 9) {
			simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);
		} else {
			simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
		}
		// UTC keeps the "Z" suffix added in SaveToStatisticsTask correct.
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
        LayoutInflater inflater= LayoutInflater.from(context);
        // Inflated without a parent because it is only ever handed to a Toast as its view.
        layoutToast= inflater.inflate(R.layout.layout_toast, null);
	}

	public void setUsesLocation(boolean usesLocation) {
		this.usesLocation= usesLocation;
	}
	
	/**
	 * A radius or activeButton of -1 means "leave out". The title argument serves several
	 * purposes: share subject, tracking items title, map placeholder prefix, booking request, and
	 * the "date" extra.
	 */
	public Intent getIntent(String type, String url, String title, int radius, int activeButton, List<Offer> offers) {
		/*
		 * save to statistics
		 */
		SaveToStatisticsTask saveToStatisticsTask= new SaveToStatisticsTask();
		// Logging starts before the type is examined, so unknown types and calls that later return
		// null are still recorded.
		saveToStatisticsTask.execute(new String[] {type, url});
		
		// All type tests from here on ignore case. For example, "DHBLOG" takes this branch, but
		// the later hashMapTypes lookup needs the exact key.
		if(type.compareToIgnoreCase("dhblog") == 0) {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.fenbevio.dashoechste", "com.fenbevio.Blog"));
			intent.putExtra("ignoreOnRestartForCount", true);
			
			return intent;
		} else if((type.compareToIgnoreCase("webExtern") == 0)||(type.compareToIgnoreCase("recommendation") == 0)||(type.compareToIgnoreCase("phone") == 0)||(type.compareToIgnoreCase("email") == 0)||(type.compareToIgnoreCase("shareLink") == 0)||(type.compareToIgnoreCase("deepLink") == 0)||(type.compareToIgnoreCase("googleEarth") == 0)) {
			/*
			 * external apps
			 */
			if(type.compareToIgnoreCase("webExtern") == 0) {
				try {
				    // Uri.parse does not validate its input, so a malformed url still produces an
				    // intent here.
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				    return intent;
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				return null;
			} else if(type.compareToIgnoreCase("email") == 0) {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				// For "email", url holds the recipient address rather than a link.
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{url});
				intent.setType("text/plain");
				return intent;
			} else if(type.compareToIgnoreCase("recommendation") == 0) {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.recommendation_subject));
				intent.putExtra(android.content.Intent.EXTRA_TEXT, context.getResources().getString(R.string.recommendation_body)+"\n\n"+url);
			    // A null chooser title lets the platform show its default prompt.
			    intent= Intent.createChooser(intent, null);
			    return intent;
			} else if(type.compareToIgnoreCase("phone") == 0) {
				Intent intent= new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+url));
			    // If no installed activity handles ACTION_DIAL, the user sees a toast and the
			    // caller gets null instead of an intent that would fail to start.
			    if(intent.resolveActivity(context.getPackageManager()) != null) {
			        return intent;
			    } else {
			    	showToast(context.getResources().getString(R.string.there_is_no_phone_app_installed));
			    }
				return null;
			} else if(type.compareToIgnoreCase("shareLink") == 0) {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
				intent.putExtra(android.content.Intent.EXTRA_TEXT, url+"\n\npowered by "+context.getResources().getString(R.string.app_name));
			    intent= Intent.createChooser(intent, null);
			    return intent;
			} else if(type.compareToIgnoreCase("deepLink") == 0) {
				// url is expected as "package;activity". For example,
				// "com.example.app;com.example.app.Main" opens that component if the package is
				// installed; otherwise the market details page for "com.example.app" opens.
				if(isAppInstalled(url.split(";")[0])) {
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(url.split(";")[0], url.split(";")[1]));
					
					return intent;
				} else {
					Uri uri = Uri.parse("market://details?id="+url.split(";")[0]);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					
					return intent;
				}
			} else if(type.compareToIgnoreCase("googleEarth") == 0) {
				// If the fixed package is installed, url opens as KML data in its named activity;
				// otherwise its market details page opens.
				if(isAppInstalled("com.google.earth")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName("com.google.earth", "com.google.earth.EarthActivity");
					intent.setDataAndType(Uri.parse(url), "application/vnd.google-earth.kml+xml");

					return intent;
				} else {
					Uri uri = Uri.parse("market://details?id=com.google.earth");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					
					return intent;
				}
			}
			return null;
			/*
			 * external apps END
			 */
		} else if(hashMapTypes.get(type) != null) {
			/*
			 * internal activities
			 */
			Intent intent= null;
			
			// Clears the saved "region" in the "booking" preferences so the mask starts without
			// one. It opens BookingMask with only the url, skipping the location handling and
			// per-type extras below, though the shared extras after them are still added.
			if(type.compareToIgnoreCase("bookingList") == 0) {
				SharedPreferences sharedPreferences= context.getSharedPreferences("booking", 0);
				SharedPreferences.Editor editor= sharedPreferences.edit();
				editor.remove("region");
				// commit writes synchronously, so the removal is done before the returned intent
				// can start BookingMask.
				editor.commit();
				
				intent= new Intent().setClass(context, BookingMask.class);
				intent.putExtra("url", url);
			} else {
				intent= new Intent().setClass(context, hashMapTypes.get(type));
				
				// This prefix test is case-sensitive, unlike the others. It matches the "web",
				// "webGeo" and "webApp" keys; "webExtern" was already handled above.
				if(type.startsWith("web")) {
					/*
					 * youtube
					 */
					if(url.toLowerCase(Locale.getDefault()).contains("www.youtube.com")) {
						// If the lowercased url contains the checked host, an ACTION_VIEW intent
						// is returned at once, without the "type", radius, date or other extras.
						try {
						    intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						    return intent;
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
					intent.putExtra("type", type);
					// "webGeo" always gets location parameters appended, whether or not
					// usesLocation is set.
					if(type.compareToIgnoreCase("webGeo") == 0) url= getUrlWithParameters(url);
				} else if(type.compareToIgnoreCase("sos") == 0) {
					intent.putExtra("sos", true);
				} else if(type.compareToIgnoreCase("trophyBrowser") == 0) {
					intent.putExtra("checkSignInStatus", true);
				} else if(type.startsWith("trophyTracking")) {
					// Tracking needs GPS enabled and external storage mounted. If either check
					// fails, the user sees a toast and the method returns null before the location
					// flag is consumed.
					LocationManager locationManager= (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
					
					if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						showToast(context.getResources().getString(R.string.it_gps_must_be_enabled));
						return null;
					} else if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
						showToast(context.getResources().getString(R.string.it_unable_to_access_storage_media));
						return null;
					} else {
						// Plain "trophyTracking" sends no "type" extra; only the two variants name
						// themselves.
						if(type.compareToIgnoreCase("trophyTrackingSimple") == 0) {
							intent.putExtra("type", "simple");
						} else if(type.compareToIgnoreCase("trophyTrackingCheckpoints") == 0) {
							intent.putExtra("type", "checkpoints");
						}
						// A title is passed as "itemsTitle" only when items are passed too.
						if((url != null)&&(url.length() != 0)) {
							intent.putExtra("items", url);
							
							if((title != null)&&(title.length() != 0)) {
								intent.putExtra("itemsTitle", title);
							}
						}
					}
				} else if(type.compareToIgnoreCase("trophyDays") == 0) {
					// For "trophyDays", the url argument holds the value of the "type" extra.
					intent.putExtra("type", url);
				} else if(type.compareToIgnoreCase("trophyCheckin") == 0) {
					if(url.length() != 0) {
						// A url of "a;b" becomes infoType "a" and infoUrl "b". An empty url sends
						// neither extra.
						intent.putExtra("infoType", url.split(";")[0]);
						intent.putExtra("infoUrl", url.split(";")[1]);
					}
				} else if(type.compareToIgnoreCase("trophyGallery") == 0) {
					// The radius argument doubles as the gallery id; if it is not -1, the shared
					// step below also sends it as "radius".
					intent.putExtra("id", radius);
				} else if(type.compareToIgnoreCase("skimapGps") == 0) {
					if((title != null)&&(title.length() != 0)) {
						// For example, title "Alps" gives placeholder "Alps_skimap"; an empty or
						// null title gives "skimap".
						intent.putExtra("placeholder", title+"_skimap");
					} else {
						intent.putExtra("placeholder", "skimap");
					}
				} else if(type.compareToIgnoreCase("hikemapGps") == 0) {
					if((title != null)&&(title.length() != 0)) {
						intent.putExtra("placeholder", title+"_hikemap");
					} else {
						intent.putExtra("placeholder", "hikemap");
					}
				} else if(type.compareToIgnoreCase("checkList") == 0) {
					intent.putExtra("items", url);
				} else if(type.compareToIgnoreCase("snowtrexFavorites") == 0) {
					intent.putExtra("type", type);
				} else if(type.compareToIgnoreCase("image") == 0) {
					intent.putExtra("type", type);
				} else if(type.compareToIgnoreCase("weatherYr") == 0) {
					SharedPreferences sharedPreferences= context.getSharedPreferences("sharedPreferences", 0);
					// This reads the general "sharedPreferences" file, not the booking one, and
					// sends the extra only when it is true.
					if(sharedPreferences.getBoolean("noBackground", false)) {
						intent.putExtra("noBackground", true);
					}
				}
				// getUrlWithParameters lengthens url only when a location is found, so an
				// unchanged length means none was available. For example, "x" becomes
				// "x?lat=1.0&lng=2.0". The flag is cleared before the check, so a failure also
				// consumes it.
				if(usesLocation) {
					int urlLength= url.length();
					url= getUrlWithParameters(url);
					usesLocation= false;
					if(url.length() == urlLength) {
						showToast(context.getResources().getString(R.string.location_could_not_be_retrieved));
						return null;
					}
				}
				
				intent.putExtra("url", url);
			}
			
			// -1 means the caller did not supply a value, so no extra is sent.
			if(radius != -1) intent.putExtra("radius", radius);
			if(activeButton != -1) intent.putExtra("activeButton", activeButton);
			
			if(offers != null) {
				// Offers are sent as "offerCount" followed by keys "offer0" to "offerN-1". In this
				// case the title also goes out as "bookingRequest".
				intent.putExtra("offerCount", offers.size());
				for(int i= 0; i < offers.size(); i++) {
					intent.putExtra("offer"+i, offers.get(i));
				}
				intent.putExtra("bookingRequest", title);
			}
			
			// Every internal intent with a non-empty title also carries it as "date", in addition
			// to any type-specific use above.
			if((title != null)&&(title.length() != 0)) intent.putExtra("date", title);
			intent.putExtra("ignoreOnRestartForCount", true);
			return intent;
			
			/*
			 * internal activities END
			 */
		} else {
			/*
			 * unknown type
			 */
			return null;
		}
	}
	
	/**
	 * Uses "&" when url already has a query and "?" otherwise. For example, "a?b=1" becomes
	 * "a?b=1&lat=..&lng=..". url comes back unchanged when no location is known.
	 */
	private String getUrlWithParameters(String url) {
		Location location= getUserLocation();
		if(location != null) {
			if(url.contains("?")) {
				url=url+"&lat="+location.getLatitude()+"&lng="+location.getLongitude();
			} else {
				url=url+"?lat="+location.getLatitude()+"&lng="+location.getLongitude();
			}
		}
		return url;
	}
	
	/**
	 * Takes only cached fixes, with no new request. When both providers have a fix, the one with
	 * the later getTime wins and ties go to network; if only one has a fix, that one is used; if
	 * neither does, the result is null.
	 */
	private Location getUserLocation() {
		Location location= null;
		LocationManager locationManager= (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location gpsLocation= locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location networkLocation= locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if(gpsLocation != null) {
			if(networkLocation != null) {
				if(gpsLocation.getTime() > networkLocation.getTime()) {
					location= gpsLocation;
				} else {
					location= networkLocation;
				}
			} else {
				location= gpsLocation;
			}
		} else if(networkLocation != null) {
			location= networkLocation;
		}
		
		return location;
	}
	
	/**
	 * Treats a NameNotFoundException from getPackageInfo as "not installed"; any other outcome
	 * counts as installed.
	 */
	private boolean isAppInstalled(String packageName) {
		PackageManager pm = context.getPackageManager();
		boolean app_installed = false;
		try {
		    pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		    app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
		    app_installed = false;
		}
		return app_installed;
	}
	
	/**
	 * All toasts share one view, so a second call changes the text of any toast still showing.
	 */
	private void showToast(String text) {
    	((TextView)layoutToast.findViewById(R.id.textView)).setText(text);

		Toast toast= new Toast(context.getApplicationContext());
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layoutToast);
		toast.show();
	}
	
	/**
	 * params[0] is the type and params[1] the url. Nothing is stored when the type is null or
	 * empty, and the url is included only when it is non-empty.
	 */
	private class SaveToStatisticsTask  extends AsyncTask<String, Void, Integer> {
	    @Override
	    protected Integer doInBackground(String...params) {
			JSONObject jsonObject= new JSONObject();
			try {
				if((params[0] != null)&&(params[0].length() != 0)) {
					jsonObject.put("type", params[0]);
					
					if((params[1] != null)&&(params[1].length() != 0)) jsonObject.put("url", params[1]);
					// The JSON timestamp is a UTC string, while the row's timestamp column holds
					// epoch seconds.
					jsonObject.put("timestamp", simpleDateFormat.format(new Date())+"Z");
					
					StatisticsDbHelper statisticsDbHelper= StatisticsDbHelper.getInstance(context.getApplicationContext());
					SQLiteDatabase database= statisticsDbHelper.openDatabase();
					
					// Ordering by timestamp descending with limit "1" attaches the click to the
					// newest session. If SessionInformation is empty, the click is dropped.
					Cursor cursor= database.query("SessionInformation", new String[]{"sessionId"}, null, null, null, null, "timestamp DESC", "1");
					if(cursor.getCount() > 0) {
						cursor.moveToFirst();
						
						ContentValues values= new ContentValues();
						values.put("sessionId", cursor.getString(cursor.getColumnIndexOrThrow("sessionId")));
						values.put("timestamp", System.currentTimeMillis()/1000);
						values.put("click", jsonObject.toString());
						
						database.insert("SessionClick", null, values);
					}
					cursor.close();
				}
			} catch(IllegalArgumentException ex) {
				ex.printStackTrace();
			} catch(JSONException ex) {
				ex.printStackTrace();
			}
	    	 
	        // The result is a fixed 0 and the class has no onPostExecute, so nothing reads it.
	        return 0;
	    }
	}
	
}
