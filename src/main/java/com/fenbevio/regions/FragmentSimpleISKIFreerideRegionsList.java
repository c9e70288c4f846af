/*
 * Shows a list of winter regions loaded from a JSON feed, with three sort orders switched from a
 * bottom bar and a set of favorites stored in a local file. onCreate starts LoadJsonTask. Its
 * background step reads the launch options, fetches the feed (falling back to CacheManager), and
 * calls generateList to build the items and the three adapters. Its onPostExecute then calls
 * findViewsByID and createView, in that order, on the main thread. When a header image is
 * configured, createView starts LoadHeaderTask to download and show it. A long press opens a
 * dialog whose result reaches dialogResult, which adds the pressed item to the favorites file and
 * list and sends a change broadcast.
 */
package com.fenbevio.regions;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenbevio.R;
import com.fenbevio.dialog.DialogCustom;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.grid.ActivityGrid;
import com.fenbevio.main.CoverPicture;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.manager.UnitsManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements DialogResult so DialogCustom can report the favorites dialog choice back through
 * dialogResult with request code 2000.
 */
public class FragmentSimpleISKIFreerideRegionsList extends Fragment implements DialogResult {
	
	private View rootView;
	/**
	 * Item last long-pressed; it is set before the dialog opens and read by dialogResult when the
	 * choice comes back.
	 */
	private WinterRegionsListItem item;
	
	private FrameLayout frameLayoutIndicatorAz, frameLayoutIndicatorDistance, frameLayoutIndicatorSnow, frameLayoutLoading, frameLayoutLoadingHeader, frameLayoutHeader;
	
	private ImageView imageViewAz, imageViewDistance, imageViewSnow, imageViewHeader;
	
	private Context context;
	private Resources resources;
	private LayoutInflater layoutInflater;
	private ListView listView;
	private Bundle extras;
	/**
	 * Set in onDestroy and read by LoadJsonTask on its worker thread, so a load that finishes
	 * after the fragment is destroyed returns -1, which onPostExecute ignores.
	 */
	private boolean onDestroy = false;
	
	private LinearLayout.LayoutParams layoutParamsButton;
	private FrameLayout frameLayoutAz, frameLayoutDistance, frameLayoutSnow;
	private LinearLayout linearLayoutButtons;
	private LoadJsonTask loadJsonTask;
	private LoadHeaderTask loadHeaderTask;
	/**
	 * Formats short distances with exactly one decimal digit, e.g. 3.14 becomes 3.1, using the
	 * default locale's separator.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.0");
	
	/**
	 * All three region lists hold the same item objects, each sorted differently; the favorites
	 * list holds a subset of those same objects.
	 */
	private List<WinterRegionsListItem> listRegionsDistance = new ArrayList<WinterRegionsListItem>();
	private List<WinterRegionsListItem> listRegionsAz = new ArrayList<WinterRegionsListItem>();
	private List<WinterRegionsListItem> listRegionsSnow = new ArrayList<WinterRegionsListItem>();
	private List<WinterRegionsListItem> listFavoritesDistance = new ArrayList<WinterRegionsListItem>();
	
	private SimpleISKIFreerideRegionsListAdapter adapterDistance, adapterAz, adapterSnow;
	
	private String data, url;
	
	/**
	 * Built at the end of generateList. After the loaded broadcast its action is switched to the
	 * changed action, which dialogResult sends for each new favorite.
	 */
	private Intent broadcastIntent;
	
	/**
	 * Header height from the extras; createView scales it by the display width over 640. It stays
	 * -1 when no header image is given.
	 */
	private int headerHeight = -1;
	
	private String headerBackgroundImage = null;
	private String headerType = null;
	private String headerUrl = null;
	
	/**
	 * Decoded header bitmap, written by LoadHeaderTask in the background and shown in its
	 * onPostExecute.
	 */
	private Bitmap bitmap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The application context is used for system services, files and broadcasts, including
		// from LoadJsonTask's worker thread.
		context = getActivity().getApplicationContext();
		extras = getActivity().getIntent().getExtras();
		resources = getResources();
		layoutInflater = getActivity().getLayoutInflater();
		
		// Extras come from the host activity's intent unless they lack a url, in which case the
		// fragment arguments are used instead.
		if (extras == null || extras.getString("url") == null) {
			extras = getArguments();}
		
		// Loading starts here, before onCreateView; views are only touched later, in
		// onPostExecute.
		loadJsonTask = new LoadJsonTask();
		loadJsonTask.execute();}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(
				R.layout.fragment_simple_iski_freeride_regions_list, container,
				false);
		return rootView;
	}
	
	/**
	 * Parses data into list items, sorted lists and adapters. Returns false when data is not a
	 * JSON object, when the items array is missing, or when the fragment is no longer added. Runs
	 * on LoadJsonTask's worker thread and appends to the lists without clearing them.
	 */
	private boolean generateList() {
		
		LocationManager locationManager;
		Location location;
		Location locationNetwork;
		Location userLocation = null;
		
		JSONArray jsonArray;
		JSONObject jsonItem, jsonLocation;
		String id, name, keywords, distanceFormated, favorites;
		double latitude, longitude;
		float distance;
		int liftsOpen = 0, liftsTotal = 0, color, priority, temperatureMin, temperatureMax, weatherIcon, newSnowHeight, fineWeatherValue, i;
		int snowHeight = -1, snowHeightMin = -1, snowHeightMax = -1;
		WinterRegionsListItem item;
		String liftsFormated = "", newSnowDate = "", newSnowDateFormated = null, type, url, snowCondition = "";
		int snowHeightForecast = -1, avalancheWarningLevelIcon;
		int newSnowHighlightColor;
		
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		
		location = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		locationNetwork = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		try {
			
			// Picks the newer of the last GPS and network fixes by timestamp. With only one fix
			// that one is used; with none, userLocation stays null.
			if (location != null && locationNetwork != null) {
				
				if (location.getTime() > locationNetwork.getTime()) {
					
					userLocation = location;
				} else {
					
					userLocation = locationNetwork;
				}
			} else if (location != null) {
				
				userLocation = location;
			} else if (locationNetwork != null) {
				
				userLocation = locationNetwork;
			}
			
			// data is tokenized twice: once to check that the top level is an object, then again
			// to read its items array. Any other top-level value returns false, and unparsable
			// text lands in the outer catch.
			if (new JSONTokener(data).nextValue() instanceof JSONObject) {
				
				jsonArray = ((JSONObject) new JSONTokener(data).nextValue())
						.getJSONArray("items");
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				
				float[] results = new float[3];
				
				UnitsManager u = UnitsManager.getInstance(context);
				
				// Read once, so every item can be matched against the saved favorites.
				favorites = openFileFavorites();
				
				for (i = 0; i < jsonArray.length(); i++) {
					
					// Each item has its own try, so a JSONException from a missing or mistyped
					// field skips only that item.
					try {
						
						jsonItem = jsonArray.getJSONObject(i);
						id = String.valueOf(jsonItem.getInt("id"));
						name = jsonItem.getString("name");
						
						// Lift text: 3 open of 10 total gives "3/10"; 0 or null open with 10 total
						// gives "10"; a missing or non-positive total gives an empty string.
						if (!jsonItem.isNull("liftsOpen")
								&& jsonItem.getInt("liftsOpen") > 0
								&& !jsonItem.isNull("liftsTotal")
								&& jsonItem.getInt("liftsTotal") > 0) {
							
							liftsOpen = jsonItem.getInt("liftsOpen");
							liftsTotal = jsonItem.getInt("liftsTotal");
							liftsFormated = liftsOpen + "/" + liftsTotal;
						} else if (!jsonItem.isNull("liftsTotal")
								&& jsonItem.getInt("liftsTotal") > 0) {
							
							liftsOpen = 0;
							liftsTotal = jsonItem.getInt("liftsTotal");
							liftsFormated = String.valueOf(liftsTotal);
						} else {
							
							liftsOpen = 0;
							liftsTotal = 0;
							liftsFormated = "";
						}
						
						keywords = jsonItem.getString("keywords");
						
						jsonLocation = jsonItem.getJSONObject("location");
						
						latitude = jsonLocation.getDouble("latitude");
						longitude = jsonLocation.getDouble("longitude");
						
						// distanceBetween writes metres into results[0]; dividing by 1000 gives
						// kilometres, which are passed to UnitsManager.getDistance. Results above
						// 5 are rounded, e.g. 12.6 gives "13"; smaller ones keep one decimal.
						if (userLocation != null) {
							
							Location.distanceBetween(userLocation.getLatitude(),
									userLocation.getLongitude(), latitude,
									longitude, results);
							
							distance = u.getDistance(results[0] / 1000);
							
							if (distance > 5) {
								
								distanceFormated = String.valueOf(Math
										.round(distance));
							} else {
								
								distanceFormated = decimalFormat
										.format(distance);
							}
						} else {
							
							// Without a location, every item gets the same distance of 40075 and
							// no distance text.
							distance = 40075;
							distanceFormated = null;
						}
						
						temperatureMin = jsonItem.getInt("temperatureMin");
						temperatureMin = u.getTemperature(temperatureMin);
						
						temperatureMax = jsonItem.getInt("temperatureMax");
						temperatureMax = u.getTemperature(temperatureMax);
						
						type = jsonItem.getString("type");
						url = jsonItem.getString("url");
						
						// The part of the icon name before its first dot is appended to weather_
						// to find a drawable field by reflection, e.g. "clear.png" looks up
						// weather_clear. A missing field or key gives -1.
						try {
							
							weatherIcon = R.drawable.class.getField("weather_"
									+ jsonItem.getString("weatherIcon").split(
											"\\.")[0]).getInt(null);
						} catch (Exception e) {
							weatherIcon = -1;
							e.printStackTrace();
						}
						
						fineWeatherValue = jsonItem.getInt("fineWeatherValue");
						
						if (!jsonItem.isNull("newSnowHeight")) {
							
							newSnowHeight = u.getSnowHeight(jsonItem
									.getInt("newSnowHeight"));
						} else {
							
							newSnowHeight = -1;
						}
						
						// The date is parsed as yyyy-MM-dd and reformatted in the device's short
						// date style. A parse failure leaves the formatted date null and the raw
						// date empty, the same as a missing date.
						if (!jsonItem.isNull("newSnowDate")) {
							
							try {
								
								newSnowDateFormated = DateFormat.getDateInstance(
										DateFormat.SHORT).format(
										sdf.parse(jsonItem.getString("newSnowDate")));
								newSnowDate = jsonItem.getString("newSnowDate");
							} catch (ParseException e) {
								
								newSnowDateFormated = null;
								newSnowDate = "";
								e.printStackTrace();
							}
						} else {
							
							newSnowDateFormated = null;
							newSnowDate = "";
						}
						
						// A true highlight uses the resource color; false or missing uses the
						// fixed default color.
						if (!jsonItem.isNull("newSnowHighlight")) {
							
							if (jsonItem.getBoolean("newSnowHighlight")) {
								
								newSnowHighlightColor = resources.getColor(R.color.new_snow_highlight);
							} else {
								
								newSnowHighlightColor = Color.parseColor("#17cafe");
							}
						} else {
							
							newSnowHighlightColor = Color.parseColor("#17cafe");
						}
						
						// Open, closed and unknown states get priorities 1, 2 and 3, each with its
						// own color, and both values are stored in the item.
						if (!jsonItem.isNull("isClosed")) {
							
							if (jsonItem.getBoolean("isClosed")) {
								
								color = resources.getColor(R.color.resort_closed);
								priority = 2;
							} else {
								
								color = resources.getColor(R.color.resort_open);
								priority = 1;
							}
						} else {
							
							color = Color.parseColor("#808080");
							priority = 3;
						}
						
						// An absolute snowHeight wins and clears the range. Otherwise the range is
						// read when snowHeightMin is present; a present min with a missing
						// snowHeightMax throws, and the catch below skips the item. -1 marks each
						// absent value.
						if (!jsonItem.isNull("snowHeight")) {
							
							snowHeightMin = -1;
							snowHeightMax = -1;
							snowHeight = u.getSnowHeight(jsonItem
									.getInt("snowHeight"));
						} else {
							
							snowHeight = -1;
							
							if (!jsonItem.isNull("snowHeightMin")) {
								snowHeightMin = u.getSnowHeight(jsonItem.getInt("snowHeightMin"));
								snowHeightMax = u.getSnowHeight(jsonItem.getInt("snowHeightMax"));
							} else {
								snowHeightMin = -1;
								snowHeightMax = -1;
							}
						}
						
						// The condition is stored with a leading comma and space, e.g. ", powder",
						// ready to be appended to other text; an absent condition gives an empty
						// string.
						if (!jsonItem.isNull("snowCondition")) {
							
							snowCondition = ", " + jsonItem.getString("snowCondition");
						} else {
							
							snowCondition = "";
						}
						
						if (!jsonItem.isNull("snowHeightForecast")) {
							
							snowHeightForecast = u.getSnowHeight(jsonItem.getInt("snowHeightForecast"));
						} else {
							
							snowHeightForecast = -1;
						}
						
						// The avalanche warning level number is appended to warning_level_ to find
						// the icon drawable by reflection; a missing level or drawable gives -1.
						try {
							
							avalancheWarningLevelIcon = R.drawable.class.getField("warning_level_" + jsonItem.getInt("avalancheWarningLevel")).getInt(null);
						} catch (Exception e) {
							
							avalancheWarningLevelIcon = -1;
							e.printStackTrace();
						}
						
						item = new WinterRegionsListItem(id, name, liftsOpen,
								liftsTotal, liftsFormated, keywords, latitude,
								longitude, distance, distanceFormated, color,
								priority, snowHeight, snowHeightMin, snowHeightMax, temperatureMin,
								temperatureMax, weatherIcon, newSnowHeight,
								newSnowDate, newSnowDateFormated, newSnowHighlightColor,
								fineWeatherValue, snowHeightForecast, type, url,
								avalancheWarningLevelIcon, snowCondition);
						
						// The same item instance goes into all three lists. Favorites are matched
						// on the delimited form "#id#", so id 1 does not match a saved "#12#".
						listRegionsDistance.add(item);
						listRegionsAz.add(item);
						listRegionsSnow.add(item);
						
						if (favorites != null && favorites.contains("#" + id + "#")) {
							
							listFavoritesDistance.add(item);
							
						}
						
					} catch (JSONException e) {
						
						e.printStackTrace();
					}
					
				}
			} else {
				
				return false;
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
			
			return false;
		}
		
		// Each list is sorted by its own comparator and wrapped in its own adapter; the favorites
		// list is sorted by distance but gets no adapter here.
		Collections.sort(listRegionsDistance,
				WinterRegionsListComparatorDistance.getInstance());
		adapterDistance = new SimpleISKIFreerideRegionsListAdapter(context,
				listRegionsDistance);
		
		Collections.sort(listRegionsAz,
				WinterRegionsListComparatorAz.getInstance());
		adapterAz = new SimpleISKIFreerideRegionsListAdapter(context, listRegionsAz);
		
		Collections.sort(listRegionsSnow,
				WinterRegionsListComparatorSnowSimpleISKIFreerideRegionsList.getInstance());
		adapterSnow = new SimpleISKIFreerideRegionsListAdapter(context, listRegionsSnow);
		
		Collections.sort(listFavoritesDistance,
				WinterRegionsListComparatorDistance.getInstance());
		
		// If the fragment was detached while parsing, no broadcast is sent and the load counts as
		// failed.
		if (!isAdded()) {
			
			return false;
		}
		
		// The loaded action is sent once; the intent then keeps the changed action for later
		// favorite additions in dialogResult.
		broadcastIntent = new Intent();
		broadcastIntent.setAction(context.getPackageName() + ".FAVORITES_LOADED_ACTION_SIMPLE_ISKI_FREERIDE_REGIONS_LIST");
		context.sendBroadcast(broadcastIntent);
		broadcastIntent.setAction(context.getPackageName() + ".FAVORITES_CHANGED_ACTION_SIMPLE_ISKI_FREERIDE_REGIONS_LIST");
		
		return true;
	}
	
	/**
	 * Looks up the views and builds three bottom bar buttons from the same layout. It must run
	 * after onCreateView and before createView, which uses these fields.
	 */
	private void findViewsByID() {
		
		listView = (ListView) rootView.findViewById(R.id.listView);
		frameLayoutLoading = (FrameLayout) rootView.findViewById(R.id.frameLayoutLoading);
		frameLayoutHeader = (FrameLayout) rootView.findViewById(R.id.frameLayoutHeader);
		frameLayoutLoadingHeader = (FrameLayout) rootView.findViewById(R.id.frameLayoutLoadingHeader);
		imageViewHeader = (ImageView) rootView.findViewById(R.id.imageViewHeader);
		
		// Each button gets the icon button width and the full height of the bar.
		layoutParamsButton = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.bottom_bar_button_width_icon), LinearLayout.LayoutParams.MATCH_PARENT);
		
		linearLayoutButtons = (LinearLayout) rootView.findViewById(R.id.linearLayoutButtons);
		
		frameLayoutAz = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		frameLayoutDistance = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		frameLayoutSnow = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
		
		imageViewAz = (ImageView) frameLayoutAz.findViewById(R.id.imageViewIcon);
		imageViewDistance = (ImageView) frameLayoutDistance.findViewById(R.id.imageViewIcon);
		imageViewSnow = (ImageView) frameLayoutSnow.findViewById(R.id.imageViewIcon);
		
		frameLayoutIndicatorAz = (FrameLayout) frameLayoutAz.findViewById(R.id.frameLayoutIndicator);
		frameLayoutIndicatorDistance = (FrameLayout) frameLayoutDistance.findViewById(R.id.frameLayoutIndicator);
		frameLayoutIndicatorSnow = (FrameLayout) frameLayoutSnow.findViewById(R.id.frameLayoutIndicator);
	}
	
	/**
	 * Shows the header if one is configured, attaches the distance adapter and click handlers,
	 * adds the three sort buttons, then hides the loading overlay.
	 */
	private void createView() {
		
		if (headerBackgroundImage != null) {
			
			int i, j;
			
			// The header keeps the display width and scales headerHeight by width over 640, e.g. a
			// width of 1080 and a height of 200 give round(1.6875 * 200) = 338 pixels.
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			i = display.getWidth();
			j = Math.round((float) i / 640 * headerHeight);
			
			LinearLayout.LayoutParams layoutParamsHeader = new LinearLayout.LayoutParams(i, j);
			frameLayoutHeader.setLayoutParams(layoutParamsHeader);
			
			frameLayoutHeader.setVisibility(View.VISIBLE);
			
			loadHeaderTask = new LoadHeaderTask();
			loadHeaderTask.execute();
		}
		
		listView.setAdapter(adapterDistance);
		
		// A tap opens the item's target through TypeManager. The host activity must be
		// ActivitySimpleISKIFreerideRegionsList or CoverPicture, because any other host fails the
		// cast.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				
				WinterRegionsListItem winterRegionsListItem = (WinterRegionsListItem) adapterView.getItemAtPosition(index);
				
				Intent intent = TypeManager.getInstance(getActivity()).getIntent(winterRegionsListItem.getType(), winterRegionsListItem.getUrl(), "", -1, -1, null);
				
				if (getActivity() instanceof ActivitySimpleISKIFreerideRegionsList) {
					((ActivitySimpleISKIFreerideRegionsList) getActivity()).setIgnoreOnRestartForCount();
				} else {
					((CoverPicture) getActivity()).setIgnoreOnRestartForCount();
				}
				
				startActivity(intent);
			}
		});
		
		// A long press stores the item in the field and opens the add-to-favorites dialog with
		// request code 2000, the code dialogResult expects.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long id) {
				
				item = (WinterRegionsListItem) adapterView.getItemAtPosition(index);
				
				DialogCustom dialogCustom = new DialogCustom(
						getActivity(),
						R.style.dialog,
						2000,
						FragmentSimpleISKIFreerideRegionsList.this,
						null,
						resources.getString(R.string.add_to_favorites),
						null,
						resources.getString(R.string.ok),
						resources.getString(R.string.cancel));
				
				dialogCustom.show();
				
				return true;
			}
		});
		
		frameLayoutAz.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayoutAz);
		imageViewAz.setImageResource(R.drawable.icon_az);
		// Each sort button hides the other two indicators, shows its own and swaps the list
		// adapter; the adapters are never rebuilt here.
		frameLayoutAz.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				frameLayoutIndicatorDistance.setVisibility(View.GONE);
				frameLayoutIndicatorSnow.setVisibility(View.GONE);
				frameLayoutIndicatorAz.setVisibility(View.VISIBLE);
				listView.setAdapter(adapterAz);
			}
		});
		
		frameLayoutDistance.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayoutDistance);
		imageViewDistance.setImageResource(R.drawable.icon_crosshair);
		frameLayoutDistance.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				frameLayoutIndicatorAz.setVisibility(View.GONE);
				frameLayoutIndicatorSnow.setVisibility(View.GONE);
				frameLayoutIndicatorDistance.setVisibility(View.VISIBLE);
				listView.setAdapter(adapterDistance);
			}
		});
		
		frameLayoutSnow.setLayoutParams(layoutParamsButton);
		linearLayoutButtons.addView(frameLayoutSnow);
		imageViewSnow.setImageResource(R.drawable.icon_snow);
		frameLayoutSnow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				frameLayoutIndicatorAz.setVisibility(View.GONE);
				frameLayoutIndicatorDistance.setVisibility(View.GONE);
				frameLayoutIndicatorSnow.setVisibility(View.VISIBLE);
				listView.setAdapter(adapterSnow);
			}
		});
		
		// Distance is the initial order, matching the adapter set above.
		frameLayoutIndicatorDistance.setVisibility(View.VISIBLE);
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Returns the field itself, so callers see favorites added later through dialogResult.
	 * removeFromFavorites changes only the file, not this list.
	 */
	public List<WinterRegionsListItem> getListFavoritesDistance() {
		
		return listFavoritesDistance;
	}
	
	/**
	 * Favorites are stored as "#id#" entries joined by ";". With existing text "#7#" and id 12,
	 * the file becomes "#7#;#12#"; with no existing text it becomes "#12#". MODE_PRIVATE replaces
	 * the whole file on each write.
	 */
	private void addToFavorites(String favorites, String id) {
		
		if (favorites != null && favorites.length() > 0) {
			
			try {
				
				FileOutputStream fileOutputStream = context.openFileOutput("simpleISKIFreerideRegionsListFavorites", Context.MODE_PRIVATE);
				fileOutputStream.write((favorites + ";" + "#" + id + "#").getBytes());
				fileOutputStream.close();
			} catch (FileNotFoundException e) {
				
				e.printStackTrace();
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		} else {
			
			try {
				
				FileOutputStream fileOutputStream = context.openFileOutput("simpleISKIFreerideRegionsListFavorites", Context.MODE_PRIVATE);
				fileOutputStream.write(("#" + id + "#").getBytes());
				fileOutputStream.close();
			} catch (FileNotFoundException e) {
				
				e.printStackTrace();
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Deletes every "#id#" occurrence, then repairs one separator case: a leading ";", a trailing
	 * ";" or a doubled ";;". Example: "#12#;#7#" minus 12 gives ";#7#", then "#7#". Nothing is
	 * written when the file cannot be read.
	 */
	public void removeFromFavorites(String id) {
		
		String favorites = openFileFavorites();
		
		if (favorites != null) {
			
			favorites = favorites.replaceAll("#" + id + "#", "");
			
			if (favorites.startsWith(";")) {
				
				favorites = favorites.substring(1);
			} else if (favorites.endsWith(";")) {
				
				favorites = favorites.substring(0, favorites.length()-1);
			} else if (favorites.contains(";;")) {
				
				favorites = favorites.replaceAll(";;", ";");
			}
			
			try {
				
				FileOutputStream fileOutputStream = context.openFileOutput("simpleISKIFreerideRegionsListFavorites", Context.MODE_PRIVATE);
				fileOutputStream.write(favorites.getBytes());
				fileOutputStream.close();
			} catch (FileNotFoundException e) {
				
				e.printStackTrace();
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the favorites file as a string, read in 1000-byte chunks and decoded with the
	 * default charset, or null when the file is missing or reading fails.
	 */
	private String openFileFavorites() {
		
		FileInputStream fileInputStream;
		ByteArrayOutputStream byteArrayOutputStream;
		byte[] buffer;
		int length;
		
		try {
			
			fileInputStream = context.openFileInput("simpleISKIFreerideRegionsListFavorites");
			
			byteArrayOutputStream = new ByteArrayOutputStream();
			buffer = new byte[1000];
			
			while ((length = fileInputStream.read(buffer)) != -1) {
				
				byteArrayOutputStream.write(buffer, 0, length);
				buffer = new byte[1000];
			} 
			
			fileInputStream.close();
			byteArrayOutputStream.close();
			
			return new String(byteArrayOutputStream.toByteArray());
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		onDestroy = true;
	}
	
	/**
	 * Handles only request 2000 with position 0. Unless the item's id is already saved, the item
	 * is added to the file and to the sorted favorites list, and a change broadcast is sent.
	 */
	@Override
	public void dialogResult(int requestCode, int position) {
		
		String favorites;
		
		switch (requestCode) {
		
		case 2000:
			
			switch (position) {
			
			case 0:
				
				favorites = openFileFavorites();
				
				if (favorites == null || !favorites.contains("#" + item.getId() + "#")) {
					
					addToFavorites(favorites, item.getId());
					listFavoritesDistance.add(item);
					Collections.sort(listFavoritesDistance, WinterRegionsListComparatorDistance.getInstance());
					
					// broadcastIntent carries the changed action by now, because the long press
					// only exists after a successful generateList.
					context.sendBroadcast(broadcastIntent);
					
				}
				break;
			}
			break;
		}
	}
	
	/**
	 * Downloads headerBackgroundImage and decodes it. Returns 0 with bitmap set on success, and 1
	 * on a download or decode failure.
	 */
	private class LoadHeaderTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected Integer doInBackground(Void... params) {
			
			byte[] byteArray;
			byte[] byteArrayEoi;
			byte[] newByteArray;
			
			HttpManager httpManager = HttpManager.getInstance(context);
			byteArray = httpManager.httpGetByteArray(headerBackgroundImage);
			
			if (byteArray == null) {
				
				return 1;
			} else {
				
				bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
				
				if (bitmap == null) {
					
					// Retry decoding with a trailing 0xD9 byte appended
					newByteArray = new byte[byteArray.length + 1];
					byteArrayEoi = new byte[] {(byte) 0xD9};
					System.arraycopy(byteArray, 0, newByteArray, 0, byteArray.length);
					System.arraycopy(byteArrayEoi, 0, newByteArray, newByteArray.length - 1, byteArrayEoi.length);
					bitmap = BitmapFactory.decodeByteArray(newByteArray, 0, newByteArray.length);
					
					// If the retry also fails, 1 is returned and onPostExecute hides the header.
					if (bitmap != null) {
						
						return 0;
					} else {
						
						return 1;
					}
				}
				
				return 0;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			// A detached fragment gets no view updates.
			if (!isAdded()) {
				
				return;
			}
			
			// Success hides the header spinner; failure hides the whole header frame.
			if (result == 0) {
				
				imageViewHeader.setImageBitmap(bitmap);
				
				// The header becomes clickable only when a headerType was given. When the intent
				// asks to ignore the restart count, the host must then be ActivityGrid or
				// CoverPicture.
				if (headerType != null) {
					
					frameLayoutHeader.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							
							Intent intent = TypeManager.getInstance(getActivity()).getIntent(headerType, headerUrl, "", -1, -1, null);
							
							if (intent != null) {
								
								if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
									
									if (getActivity() instanceof ActivityGrid) {
										
										((ActivityGrid) getActivity()).setIgnoreOnRestartForCount();
									} else {
										
										((CoverPicture) getActivity()).setIgnoreOnRestartForCount();
									}
									
								}
								
								startActivity(intent);
							}
						}
					});
					
					frameLayoutHeader.setForeground(resources.getDrawable(R.drawable.foreground_selector));
				}
				
				frameLayoutLoadingHeader.setVisibility(View.GONE);
			} else if (result == 1) {
				
				frameLayoutHeader.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Reads the header options and url from the extras, fetches the feed and builds the list.
	 * Returns 0 to build the views, 1 to show the error message, or -1 when the fragment was
	 * destroyed meanwhile, which onPostExecute ignores.
	 */
	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected Integer doInBackground(Void... parameter) {
			
			CacheManager c = null;
			
			headerBackgroundImage = extras.getString("headerBackgroundImage");
			
			if (headerBackgroundImage != null) {
				
				headerHeight = extras.getInt("headerHeight");
				
				if (extras.getString("headerType") != null) {
					
					headerType = extras.getString("headerType");
					headerUrl = extras.getString("headerUrl");
				}
			}
			
			url = extras.getString("url");
			
			HttpManager h = HttpManager.getInstance(context);
			data = h.httpGet(url);
			
			// A fresh response replaces the cached copy. Without one, the cached copy for the same
			// url is used, and having no cached copy counts as failure.
			if (data != null) {
				
				c = CacheManager.getInstance(context);
				c.save(url, data);
				
				if (!generateList()) {
					
					return 1;
				}
			} else {
				
				c = CacheManager.getInstance(context);
				data = c.retrieve(url);
				
				if (data == null) {
					
					return 1;
				} else {
					
					if (!generateList()) {
						
						return 1;
					}
				}
			}
			
			if (onDestroy) {
				
				return -1;
			} else {
				
				return 0;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			if (!isAdded()) {
				
				return;
			}
			
			// findViewsByID must come before createView, which uses the fields it sets.
			if (result == 0) {
				
				findViewsByID();
				createView();
			} else if (result == 1) {
				
				// On failure, the loading layout is swapped for the message layout.
				LinearLayout linearLayoutLoading = (LinearLayout) rootView.findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout) rootView.findViewById(R.id.linearLayoutMessage);
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}
	}
}
