/*
 * Shows a weather screen built from JSON fetched from the URL passed in the intent, using the
 * cached copy when the download returns null. LoadJsonTask does the loading and parsing in the
 * background: generateContent fills the scalar fields and a flat list of day-header and period
 * items, then onPostExecute calls createView, which only reads what generateContent filled. A
 * sponsor header, read from SponsorManager, is fetched by a second task that createView starts
 * only when a background image was supplied. The warning banner and the header each open an Intent
 * built by TypeManager when tapped.
 */
package com.fenbevio.weather;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.SponsorManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.manager.UnitsManager;
import com.fenbevio.statistics.ActivityStatistics;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WeatherYr extends ActivityStatistics {

	/**
	 * Width in dp held back for the other items beside the name/altitude text; findViewsByID
	 * subtracts it from the display width to cap that text.
	 */
	private static final int TEXT_VIEW_WIDTH_MAX_DP = 130;
	/**
	 * Set after the back press is handled and checked at the end of LoadJsonTask.doInBackground,
	 * which then returns -1 so onPostExecute builds no views.
	 */
	private boolean backPressed = false;
	private Context context;
	/**
	 * Maps a current-weather icon code to the code whose background drawable is shown; codes not
	 * in the map are used unchanged.
	 */
	private HashMap<String, String> hashMapBackgroundImageMapping;
	/**
	 * Icon code to tint for forecast-row icons; codes missing from the map keep a colorOverlay of
	 * -1, which is still passed to setColorFilter.
	 */
	private HashMap<String, Integer> hashMapColorOverlayMapping;
	private LayoutInflater layoutInflater;
	private LinearLayout linearLayoutItems;
	/**
	 * Ordered input for createView: for each forecast day, one item with its date set, followed by
	 * that day's period items whose date is null.
	 */
	private List<WeatherYrItem> listItems = new ArrayList<WeatherYrItem>();
	private String url, data, nameAltitude, temperatureMin, temperatureMax, temperature, windChillTemperature, sunRise, sunSet,
			windSpeed, utcOffset, html, weatherBackground;
	/**
	 * sunPosition is the share of daylight elapsed, or -1 when sunrise or sunset could not be
	 * parsed.
	 */
	private float windDirection, sunPosition;
	private Date sunRiseDate, sunSetDate;
	private ImageView imageViewWarning, imageViewHeader, imageViewWeatherIcon;
	private FrameLayout frameLayoutHeader, frameLayoutWarning, frameLayoutLoading, frameLayoutLoadingHeader;
	private LoadJsonTask loadJsonTask;
	private int textViewWidthMaxPx, warningIcon;
	private String warningType, warningUrl, warningTitle, warningDescription, headerBackgroundImage, headerType, headerUrl;
	private WebView webViewBackground;
	private SunPositionView sunPositionView;
	private WindDirectionView windDirectionView;
	private TextView textViewSunRise, textViewSunSet, textViewWindSpeed, textViewTemperature, textViewTemperatureMin,
			textViewTemperatureMax, textViewNameAltitude, textViewWindChillTemperature, textViewWarningTitle,
			textViewWarningDescription;
	private Bitmap bitmap;
	private LoadHeaderTask loadHeaderTask;
	/**
	 * headerHeight stays -1 unless the sponsor data supplied both a height and a background image.
	 */
	private int weatherIcon, headerHeight, displayWidth;
	private boolean noBackground;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.weather_yr);
		initializeActionBar(true, false);
		// Reset before the task runs, since the parse and sponsor steps only overwrite fields
		// whose JSON values are present.
		warningType = null;
		warningUrl = null;
		warningTitle = null;
		warningDescription = null;
		warningIcon = -1;
		headerHeight = -1;
		headerBackgroundImage = null;
		headerType = null;
		headerUrl = null;
		noBackground = false;
		// Kept for the manager lookups and click listeners inside the inner task and listener
		// classes.
		context = this;
		loadJsonTask = new LoadJsonTask();
		// Loading and parsing happen in the task; no content view is filled until its
		// onPostExecute.
		loadJsonTask.execute();
	}

	private void findViewsByID() {
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		sunPositionView = (SunPositionView) findViewById(R.id.sunPositionView);
		windDirectionView = (WindDirectionView) findViewById(R.id.windDirectionView);
		textViewWindSpeed = (TextView) findViewById(R.id.textViewWindSpeed);
		textViewSunRise = (TextView) findViewById(R.id.textViewSunRise);
		textViewSunSet = (TextView) findViewById(R.id.textViewSunSet);
		linearLayoutItems = (LinearLayout) findViewById(R.id.linearLayoutItems);
		textViewTemperatureMin = (TextView) findViewById(R.id.textViewTemperatureMin);
		textViewTemperatureMax = (TextView) findViewById(R.id.textViewTemperatureMax);
		textViewTemperature = (TextView) findViewById(R.id.textViewTemperature);
		imageViewWeatherIcon = (ImageView) findViewById(R.id.imageViewWeatherIcon);
		textViewNameAltitude = (TextView) findViewById(R.id.textViewNameAltitude);
		textViewWindChillTemperature = (TextView) findViewById(R.id.textViewWindChillTemperature);
		frameLayoutWarning = (FrameLayout) findViewById(R.id.frameLayoutWarning);
		imageViewWarning = (ImageView) findViewById(R.id.imageViewWarning);
		textViewWarningTitle = (TextView) findViewById(R.id.textViewWarningTitle);
		textViewWarningDescription = (TextView) findViewById(R.id.textViewWarningDescription);
		webViewBackground = (WebView) findViewById(R.id.webViewBackground);
		frameLayoutHeader = (FrameLayout) findViewById(R.id.frameLayoutHeader);
		frameLayoutLoadingHeader = (FrameLayout) findViewById(R.id.frameLayoutLoadingHeader);
		imageViewHeader = (ImageView) findViewById(R.id.imageViewHeader);
		layoutInflater = getLayoutInflater();
		displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Adding 0.5f rounds the dp-to-px conversion to the nearest pixel: with a 1080 px display
		// and density 3, 130 * 3 + 0.5 = 390.5 gives 390, so the cap is 690 px.
		textViewWidthMaxPx = displayWidth
				- (int) (TEXT_VIEW_WIDTH_MAX_DP * getResources().getDisplayMetrics().density + 0.5f);
	}

	private void createView() {
		// Only non-null when the sponsor supplied both height and backgroundImage, so headerHeight
		// is set here too.
		if(headerBackgroundImage != null) {
			Display display = getWindowManager().getDefaultDisplay();
		    int displayWidth = display.getWidth();
		    // Scales headerHeight by displayWidth/640: a headerHeight of 100 on a 1080 px display
		    // gives round(1.6875 * 100) = 169 px.
		    int displayHeight = Math.round(displayWidth / 640f * headerHeight);
		    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(displayWidth, displayHeight);
			frameLayoutHeader.setLayoutParams(layoutParams);
			frameLayoutHeader.setVisibility(View.VISIBLE);
			loadHeaderTask = new LoadHeaderTask();
			// The image loads asynchronously; LoadHeaderTask hides this frame again if the
			// download or the decode fails.
			loadHeaderTask.execute();
		}
		if (warningTitle != null) {
			// Guarded so that a failure to set the icon, for example when warningIcon is still -1,
			// does not stop the banner from showing.
			try {
				imageViewWarning.setImageResource(warningIcon);
			} catch (Exception e) {
				e.printStackTrace();
			}
			textViewWarningTitle.setText(warningTitle);
			if (warningDescription != null) {
				textViewWarningDescription.setText(warningDescription);
			}
			// The banner can only be tapped when a type is present; a null Intent from TypeManager
			// makes the tap do nothing.
			if(warningType != null && warningTitle != null) {
				frameLayoutWarning.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = TypeManager.getInstance(context).getIntent(warningType, warningUrl, "", -1, -1,
								null);
						if (intent != null) {
							// Intents carrying the ignoreOnRestartForCount extra call
							// setIgnoreOnRestartForCount first; both branches then start the same
							// intent.
							if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
								setIgnoreOnRestartForCount();
								startActivity(intent);
							} else {
								startActivity(intent);
							}
						}
					}
				});
			} else {
				frameLayoutWarning.setClickable(false);
			}
			frameLayoutWarning.setVisibility(View.VISIBLE);
		}
		// The value is below 0 before sunrise, above 1 after sunset and -1 when unknown; in those
		// cases the view keeps its default.
		if (sunPosition >= 0 && sunPosition <= 1) {
			sunPositionView.setValue(sunPosition);
		}
		windDirectionView.setValue(windDirection);
		textViewWindSpeed.setText(windSpeed);
		textViewSunRise.setText(sunRise);
		textViewSunSet.setText(sunSet);
		textViewTemperatureMin.setText(temperatureMin);
		textViewTemperatureMax.setText(temperatureMax);
		textViewTemperature.setText(temperature);
		textViewNameAltitude.setText(nameAltitude);
		textViewNameAltitude.setMaxWidth(textViewWidthMaxPx);
		textViewWindChillTemperature.setText(windChillTemperature);
		imageViewWeatherIcon.setImageResource(weatherIcon);
		// Items with a null date become period rows, and items with a date become day-header rows,
		// in list order.
		for (int i = 0; i < listItems.size(); i++) {
			WeatherYrItem item = listItems.get(i);
			if (item.getDate() == null) {
				LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.weather_yr_item_row, null);
				ImageView imageView = (ImageView) linearLayout.findViewById(R.id.imageViewWeatherIcon);
				imageView.setImageResource(item.getWeatherIcon());
				imageView.setColorFilter(item.getColorOverlay(), PorterDuff.Mode.SRC_ATOP);
				TextView textView = (TextView) linearLayout.findViewById(R.id.textViewTimeFrom);
				textView.setText(item.getTimeFrom());
				TextView textViewTemperature = (TextView) linearLayout.findViewById(R.id.textViewTemperature);
				textViewTemperature.setText(item.getTemperature());
				// An empty string means the precipitation rounded to 0; INVISIBLE hides the block
				// but keeps its space in the row.
				if (item.getPrecipitation().length() > 0) {
					TextView textViewPrecipitation = (TextView) linearLayout.findViewById(R.id.textViewPrecipitation);
					textViewPrecipitation.setText(item.getPrecipitation());
				} else {
					linearLayout.findViewById(R.id.linearLayoutPrecipitation).setVisibility(View.INVISIBLE);
				}
				if (item.getWindSpeed().length() > 0) {
					TextView textViewWindSpeed = (TextView) linearLayout.findViewById(R.id.textViewWindSpeed);
					textViewWindSpeed.setText(item.getWindSpeed());
					WindDirectionView windDirectionView = (WindDirectionView) linearLayout.findViewById(R.id.windDirectionView);
					windDirectionView.setValue(item.getWindDirection());
				} else {
					linearLayout.findViewById(R.id.linearLayoutWind).setVisibility(View.INVISIBLE);
				}
				linearLayoutItems.addView(linearLayout);
			} else {
				LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.weather_yr_header_item_row, null);
				TextView textView = (TextView) linearLayout.findViewById(R.id.textViewDate);
				textView.setText(item.getDate());
				linearLayoutItems.addView(linearLayout);
			}
		}
		// Closing attribution row reuses the snow-report day layout with its snow-height text
		// removed.
		LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.snow_report_day_row, null);
		TextView textView = (TextView) linearLayout.findViewById(R.id.textViewWeekday);
		textView.setText("Powered by NRK, Acme Alpine & Partner");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		TextView textViewSnowHeight = (TextView) linearLayout.findViewById(R.id.textViewSnowHeight);
		textViewSnowHeight.setVisibility(View.GONE);
		linearLayoutItems.addView(linearLayout);
		// Null when noBackground is set or when the icon or background drawable could not be
		// resolved; then the WebView and the loading overlay are hidden at once.
		if(weatherBackground != null) {
			webViewBackground.loadDataWithBaseURL("", html, "text/html", null, null);
			webViewBackground.setVerticalScrollBarEnabled(false);
		    // The loading overlay stays up until the WebView reports its first drawn picture.
		    webViewBackground.setPictureListener(new WebView.PictureListener() {
		        @Override
		        public void onNewPicture(WebView view, Picture picture) {
		            if(frameLayoutLoading.getVisibility() == View.VISIBLE) {
		            	frameLayoutLoading.setVisibility(View.GONE);
		            }
		        }
	    	});
		} else {
			webViewBackground.setVisibility(View.GONE);
			frameLayoutLoading.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false when data is not a JSON object or when any required key is missing or of the
	 * wrong type; optional parts such as icons, warning and dates fall back to defaults instead.
	 */
	private boolean generateContent() {
		UnitsManager unitsManager = UnitsManager.getInstance(context);
		try {
			// The casts below rely on this check, because data is tokenized again for each section
			// (general, current, forecast).
			if (!(new JSONTokener(data).nextValue() instanceof JSONObject)) {
				return false;
			}
			JSONObject jsonObject = ((JSONObject) new JSONTokener(data).nextValue()).getJSONObject("general");
			nameAltitude = jsonObject.getString("name");
			nameAltitude += ", " + unitsManager.getAltitude(jsonObject.getInt("altitude")) + " " + unitsManager.getMeterFoot();
			utcOffset = jsonObject.getString("utcOffset");
			jsonObject = ((JSONObject) new JSONTokener(data).nextValue()).getJSONObject("current");
			SimpleDateFormat simpleDateFormatDateIn = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat simpleDateFormatTimeIn = new SimpleDateFormat("HH:mm:ss");
			SimpleDateFormat simpleDateFormatTimeDateIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			try {
				// The icon name is the text before the first dot, so "03d.png" gives "03d";
				// reflection then looks up R.drawable.weather_03d, and a missing field lands in
				// the catch below.
				String iconName = jsonObject.getString("weatherIcon").split("\\.")[0];
				weatherIcon = R.drawable.class.getField("weather_" + iconName).getInt(null);
				if (!noBackground) {
					// For example, "25n" is replaced by "06n", so the background file becomes
					// weather_background_06n.jpg.
					if (hashMapBackgroundImageMapping.containsKey(iconName)) {
						iconName = hashMapBackgroundImageMapping.get(iconName);
					}
					// throws if there is no background drawable for this icon
					R.drawable.class.getField("weather_background_" + iconName).getInt(null);
					weatherBackground = "weather_background_" + iconName + ".jpg";
				} else {
					weatherBackground = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				weatherIcon = R.drawable.weather_unknown;
				weatherBackground = null;
			}
			// Each warning field is set only when present, so missing keys keep the nulls from
			// onCreate; an icon that cannot be resolved leaves warningIcon at -1.
			if (!jsonObject.isNull("warning")) {
				JSONObject jsonObjectWarning = jsonObject.getJSONObject("warning");
				if (!jsonObjectWarning.isNull("type")) {
					warningType = jsonObjectWarning.getString("type");
				}
				if (!jsonObjectWarning.isNull("url")) {
					warningUrl = jsonObjectWarning.getString("url");
				}
				if (!jsonObjectWarning.isNull("title")) {
					warningTitle = jsonObjectWarning.getString("title");
				}
				if (!jsonObjectWarning.isNull("description")) {
					warningDescription = jsonObjectWarning.getString("description");
				}
				if (!jsonObjectWarning.isNull("icon")) {
					try {
						warningIcon = R.drawable.class
								.getField(jsonObjectWarning.getString("icon").split("\\.")[0]).getInt(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// getInt throws JSONException for a missing or non-numeric value, which makes the
			// whole parse return false.
			temperature = unitsManager.getTemperature(jsonObject.getInt("temperature")) + "°";
			temperatureMin = unitsManager.getTemperature(jsonObject.getInt("temperatureTodayMin")) + "°";
			temperatureMax = unitsManager.getTemperature(jsonObject.getInt("temperatureTodayMax")) + "°";
			windChillTemperature = getResources().getString(R.string.feels_like) + " "
					+ unitsManager.getTemperature(jsonObject.getInt("windChillTemperature")) + "°";
			try {
				// Joins "date" and "sunRise" into yyyy-MM-dd'T'HH:mm:ss and parses it in the
				// phone's default zone; calculateSunPosition corrects for that zone. A parse
				// failure leaves the date null and the label empty.
				sunRiseDate = simpleDateFormatTimeDateIn.parse(jsonObject.getString("date") + "T"
						+ jsonObject.getString("sunRise"));
				sunRise = DateFormat.getTimeInstance(DateFormat.SHORT).format(sunRiseDate);
			} catch (ParseException e) {
				e.printStackTrace();
				sunRiseDate = null;
				sunRise = "";
			}
			try {
				sunSetDate = simpleDateFormatTimeDateIn.parse(jsonObject.getString("date") + "T"
						+ jsonObject.getString("sunSet"));
				sunSet = DateFormat.getTimeInstance(DateFormat.SHORT).format(sunSetDate);
			} catch (ParseException e) {
				e.printStackTrace();
				sunSetDate = null;
				sunSet = "";
			}
			windDirection = (float) jsonObject.getDouble("windDirection");
			// The speed is rounded to a whole number before the unit conversion, so 12.6 is passed
			// on as 13.
			windSpeed = unitsManager.getDistance((int) Math.round(jsonObject.getDouble("windSpeed"))) + " "
					+ unitsManager.getKilometersMilesPerHour();
			JSONArray jsonArray = ((JSONObject) new JSONTokener(data).nextValue()).getJSONArray("forecast");
			for (int i = 0; i < jsonArray.length(); i++) {
				String date = null;
				jsonObject = jsonArray.getJSONObject(i);
				try {
					// Formats the day in the locale's full date style; if parsing fails, the
					// header shows the raw date string.
					date = DateFormat.getDateInstance(DateFormat.FULL).format(
							simpleDateFormatDateIn.parse(jsonObject.getString("date")));
				} catch (ParseException e) {
					e.printStackTrace();
					date = jsonObject.getString("date");
				}
				// Each day starts with a header item whose date is set; createView shows it as a
				// date row instead of a period row. If the date fails to parse, the row shows the
				// date as it was sent.
				listItems.add(new WeatherYrItem(date, -1, null, null, -1, null, null, -1));
				JSONArray jsonArrayPeriods = jsonObject.getJSONArray("periods");
				for (int j = 0; j < jsonArrayPeriods.length(); j++) {
					// Per-period defaults: unknown icon, empty texts and -1 for direction and
					// overlay; empty texts make createView hide the wind or precipitation block.
					int weatherIcon = R.drawable.weather_unknown;
					String windSpeed = "";
					float windDirection = -1;
					String precipitation = "";
					String timeFrom = "";
					int colorOverlay = -1;
					jsonObject = jsonArrayPeriods.getJSONObject(j);
					try {
						String iconName = jsonObject.getString("weatherIcon").split("\\.")[0];
						weatherIcon = R.drawable.class.getField("weather_" + iconName).getInt(null);
						if (hashMapColorOverlayMapping.containsKey(iconName)) {
							colorOverlay = hashMapColorOverlayMapping.get(iconName);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					String temperature = unitsManager.getTemperature(jsonObject.getInt("temperature")) + "°";
					// Wind is shown only when the rounded speed is above 0: 0.4 rounds to 0 and
					// stays hidden, while 0.5 rounds to 1.
					if (Math.round(jsonObject.getDouble("windSpeed")) > 0) {
						windSpeed = unitsManager.getDistance((int) Math.round(jsonObject.getDouble("windSpeed"))) + " "
								+ unitsManager.getKilometersMilesPerHour();
						windDirection = (float) jsonObject.getDouble("windDirection");
					}
					if (Math.round(jsonObject.getDouble("precipitation")) > 0) {
						// Rounded to whole millimetres, so 2.6 becomes "3 mm" and 0.3 is hidden.
						precipitation = Math.round(jsonObject.getDouble("precipitation")) + " mm";
					}
					try {
						// An HH:mm:ss value is shown in the locale's short time style; on a parse
						// failure the time text stays empty.
						timeFrom = DateFormat.getTimeInstance(DateFormat.SHORT).format(
								simpleDateFormatTimeIn.parse(jsonObject.getString("timeFrom")));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					listItems.add(new WeatherYrItem(null, weatherIcon, temperature, windSpeed, windDirection, precipitation,
							timeFrom, colorOverlay));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		// Must run after the sunrise and sunset dates above are set.
		calculateSunPosition();
		// Page showing the background drawable at full width; createView loads it only when
		// weatherBackground is non-null.
		this.html = "<html><head><meta name=\"viewport\" content=\"width=device-width\"><style>html,body{width:100%;height:100%;margin:0;padding:0;}img{width:100%;margin:0;padding:0;}</style></head><body><img src=\"file:///android_res/drawable/"+weatherBackground+"\"/></body></html>";
		return true;
	}

	/**
	 * sunRiseDate and sunSetDate hold the JSON zone's wall-clock times read as phone-local, so the
	 * current time is shifted by the difference between the JSON zone's offset and the phone's
	 * offset before comparing. Example: sunrise 06:00 and sunset 18:00 give 12 h in total; with
	 * the phone at UTC+1 and utcOffset "+02:00", 11:00 on the phone becomes 12:00, 6 h have
	 * passed, and the result is 0.5. An unrecognized "GMT" + utcOffset ID makes TimeZone fall back
	 * to GMT.
	 */
	private void calculateSunPosition() {
		if (sunSetDate != null && sunRiseDate != null) {
			long timeTotal = sunSetDate.getTime() - sunRiseDate.getTime();
			Date date = new Date();
			int utcOffsetPhone = TimeZone.getDefault().getOffset(date.getTime());
			int utcOffsetJson = TimeZone.getTimeZone("GMT" + utcOffset).getOffset((new Date()).getTime());
			long timeAdapted = date.getTime() + (utcOffsetJson - utcOffsetPhone);
			long timeEllapsed = timeAdapted - sunRiseDate.getTime();
			sunPosition = ((float) timeEllapsed / (float) timeTotal);
		} else {
			sunPosition = -1;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		backPressed = true;
	}

	/**
	 * Returns 0 to build the views, 1 to show the error message (no data or a failed parse) and -1
	 * when back was pressed, which shows nothing.
	 */
	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... voids) {
			// Both maps must exist before generateContent reads them below.
			hashMapBackgroundImageMapping = new HashMap<String, String>();
			
			hashMapBackgroundImageMapping.put("24d", "06d");
			hashMapBackgroundImageMapping.put("24n", "06n");
			hashMapBackgroundImageMapping.put("25d", "06d");
			hashMapBackgroundImageMapping.put("25n", "06n");
			
			hashMapBackgroundImageMapping.put("26d", "21d");
			hashMapBackgroundImageMapping.put("26n", "21n");
			hashMapBackgroundImageMapping.put("27d", "21d");
			hashMapBackgroundImageMapping.put("27n", "21n");
			hashMapBackgroundImageMapping.put("28d", "21d");
			hashMapBackgroundImageMapping.put("28n", "21n");
			
			hashMapBackgroundImageMapping.put("29d", "14");
			hashMapBackgroundImageMapping.put("29n", "14");
			
			hashMapBackgroundImageMapping.put("30", "22");
			hashMapBackgroundImageMapping.put("31", "23");

			hashMapBackgroundImageMapping.put("32", "21n");
			
			hashMapBackgroundImageMapping.put("33", "14");
			hashMapBackgroundImageMapping.put("34", "14");
			
			hashMapBackgroundImageMapping.put("40d", "05d");
			hashMapBackgroundImageMapping.put("40n", "05n");
			hashMapBackgroundImageMapping.put("41d", "10");
			hashMapBackgroundImageMapping.put("41n", "10");
			hashMapBackgroundImageMapping.put("42d", "07d");
			hashMapBackgroundImageMapping.put("42n", "07n");
			hashMapBackgroundImageMapping.put("43d", "07d");
			hashMapBackgroundImageMapping.put("43n", "07n");
			
			hashMapBackgroundImageMapping.put("44d", "08d");
			hashMapBackgroundImageMapping.put("44n", "08n");
			
			hashMapBackgroundImageMapping.put("45d", "13");
			hashMapBackgroundImageMapping.put("45n", "13");
			hashMapBackgroundImageMapping.put("46", "09");
			hashMapBackgroundImageMapping.put("47", "12");
			hashMapBackgroundImageMapping.put("48", "12");
			hashMapBackgroundImageMapping.put("49", "13");
			hashMapBackgroundImageMapping.put("50", "13");
			
			hashMapColorOverlayMapping = new HashMap<String, Integer>();
			hashMapColorOverlayMapping.put("01d", 0xFFFFC706);
			hashMapColorOverlayMapping.put("02d", 0xFFFFC706);
			hashMapColorOverlayMapping.put("03d", 0xFFFFC706);
			hashMapColorOverlayMapping.put("40d", 0xFFFFC706);
			hashMapColorOverlayMapping.put("42d", 0xFFFFC706);
			hashMapColorOverlayMapping.put("44d", 0xFFFFC706);
			
			// A header is set up only when both height and backgroundImage are present; type and
			// url are optional and only make the header tappable.
			JSONObject jsonObjectSponsor = SponsorManager.getInstance(context).getSponsor("weatherYr");
			if(jsonObjectSponsor != null) {
				try {
					if(!jsonObjectSponsor.isNull("height") && !jsonObjectSponsor.isNull("backgroundImage")) {
						headerHeight = jsonObjectSponsor.getInt("height");
						headerBackgroundImage = jsonObjectSponsor.getString("backgroundImage");
						if(!jsonObjectSponsor.isNull("type")) {
							headerType = jsonObjectSponsor.getString("type");
						}
						if(!jsonObjectSponsor.isNull("url")) {
							headerUrl = jsonObjectSponsor.getString("url");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The launching intent must carry a "url" extra.
			url = getIntent().getExtras().getString("url");
			data = HttpManager.getInstance(context).httpGet(url);
			// Read before generateContent, which checks noBackground when it chooses the
			// background.
			if (getIntent().getExtras().containsKey("noBackground")) {
				noBackground = getIntent().getExtras().getBoolean("noBackground");
			}
			if (data != null) {
				CacheManager.getInstance(context).save(url, data);
				findViewsByID();
				if(!generateContent()) {
					return 1;
				}
			} else {
				// Used when the download returned null; with no cached copy either, the error
				// message is shown.
				data = CacheManager.getInstance(getApplicationContext()).retrieve(url);
				if (data == null) {
					return 1;
				} else {
					findViewsByID();
					if(!generateContent()) {
						return 1;
					}
				}
			}
			return backPressed ? -1 : 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A result of -1 matches neither branch, so the screen is left as it is.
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
	
	private class LoadHeaderTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... voids) {
			// The sponsor's backgroundImage value is used as the download URL.
			byte[] byteArray = HttpManager.getInstance(context).httpGetByteArray(headerBackgroundImage);
			if (byteArray == null) {
				return 1;
			} else {
				bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
				// If decoding fails, it retries once on a copy that is one byte longer and ends in
				// byte 217; if that also fails, the result is 1 and the header is hidden.
				if (bitmap == null) {
					byte[] byteArrayTmp = new byte[byteArray.length + 1];
					byte[] eofByte = { (byte) 217 };
					System.arraycopy(byteArray, 0, byteArrayTmp, 0, byteArray.length);
					System.arraycopy(eofByte, 0, byteArrayTmp, byteArrayTmp.length - 1, eofByte.length);
					bitmap = BitmapFactory.decodeByteArray(byteArrayTmp, 0, byteArrayTmp.length);
					if(bitmap == null) {
						return 1;
					}
				}
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				imageViewHeader.setImageBitmap(bitmap);
				// The header can only be tapped, and only gets the foreground_selector drawable,
				// when the sponsor supplied a type.
				if(headerType != null) {
					frameLayoutHeader.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = TypeManager.getInstance(context).getIntent(headerType, headerUrl, "", -1, -1,
									null);
							if (intent != null) {
								if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
									setIgnoreOnRestartForCount();
									startActivity(intent);
								} else {
									startActivity(intent);
								}
							}
						}
					});
					frameLayoutHeader.setForeground(getResources().getDrawable(R.drawable.foreground_selector));
				}
				// The loading overlay inside the header is removed once the bitmap has been set.
				frameLayoutLoadingHeader.setVisibility(View.GONE);
			} else if(result == 1) {
				frameLayoutHeader.setVisibility(View.GONE);
			}
		}
	}
}
