/*
 * Loads a snow report for the url passed in the launching Intent and shows it in the snow_report
 * layout. LoadJsonTask downloads the JSON in the background, falling back to a cached copy when
 * the download returns null. It then binds the views and parses the JSON into fields and the day
 * and hour lists through generateContent. Its onPostExecute calls createView to fill the views, or
 * shows the message layout on failure. When a sponsor entry supplies a header image, createView
 * starts LoadHeaderTask, which downloads and decodes the image and makes the header clickable when
 * a type is given. The fields are shared between the tasks and the UI callbacks, so createView
 * relies on generateContent having filled them first.
 */
package com.fenbevio.snowreport;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SnowReport extends ActivityStatistics {

	/**
	 * Set in onBackPressed and read at the end of LoadJsonTask, which then returns -1 so that
	 * onPostExecute builds nothing.
	 */
	private boolean backPressed = false;
	
	private Context context;
	private FrameLayout frameLayoutLoading;
	private LinearLayout linearLayoutDays;
	private LinearLayout linearLayoutHours;
	private WebView webViewBackground;
	private TextView textViewNewSnowText;
	private TextView textViewNewSnow;
	private TextView textViewAvalancheWarningText;
	private ImageView imageViewAvalancheWarningLevel;
	private TextView textViewExistingSnowHeight;
	private TextView textViewExistingSnowCondition;
	private TextView textViewDate;
	private FrameLayout frameLayoutAvalancheWarning;
	private LinearLayout linearLayoutNewSnow;
	private LinearLayout linearLayoutExistingSnow;
	private TextView textViewNameAltitude;
	private ImageView imageViewPowderAlert;
	private FrameLayout frameLayoutHeader;
	private FrameLayout frameLayoutLoadingHeader;
	private ImageView imageViewHeader;
	private LayoutInflater layoutInflater;
	
	/**
	 * Pixel width of the default display; generateContent uses it to choose full weekday names
	 * (over 480) or abbreviated ones.
	 */
	private int displayWidth;
	
	private String url;
	private String data;
	private String nameAltitude;
	private String date;	
	/**
	 * Filled once by generateContent from forecastDays and forecastHours, in array order, and then
	 * turned into rows by createView.
	 */
	private List<SnowReportDay> listDays = new ArrayList<SnowReportDay>();
	private List<SnowReportHour> listHours = new ArrayList<SnowReportHour>();
	
	private String newSnowDate = null;
	private String newSnowHeight = null;
	private String existingSnowCondition = null;
	private String existingSnowHeight = null;
	private String avalancheWarningReport = null;
	/**
	 * -1 means no warning level was parsed, and createView then hides the avalanche block.
	 */
	private int avalancheWarningLevel = -1;
	private String avalancheWarningText = null;
	private boolean powderAlert = false;
	/**
	 * Page for the background WebView; it stays null when no existing snow height was parsed, and
	 * createView then hides most of the report.
	 */
	private String html = null;
	
	/**
	 * Index into listDays of the weekday whose text measures widest; it stays 0 when the list has
	 * one entry or none.
	 */
	private int longestWeekday;
	
	private LoadJsonTask loadJsonTask;
	
	/**
	 * Set only together with headerBackgroundImage from the sponsor entry; createView shows the
	 * header only when the image url is non-null.
	 */
	private int headerHeight = -1;
	private String headerBackgroundImage = null;

	private LoadHeaderTask loadHeaderTask;
	private Bitmap bitmap;

	/**
	 * Optional click target for the sponsor header, passed to TypeManager; without a type, the
	 * header is not made clickable.
	 */
	private String headerType = null;

	private String headerUrl = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.snow_report);

		initializeActionBar(true, false);
		
		context = this;
		
		loadJsonTask = new LoadJsonTask();
		// All loading and view building starts from this task; nothing beyond the layout is shown
		// until its onPostExecute runs.
		loadJsonTask.execute();
	}
	
	/**
	 * Must run before generateContent, which inflates a row with layoutInflater and reads
	 * displayWidth.
	 */
	private void findViewsByID() {		
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		linearLayoutDays = (LinearLayout) findViewById(R.id.linearLayoutDays);
		linearLayoutHours = (LinearLayout) findViewById(R.id.linearLayoutHours);
		webViewBackground = (WebView) findViewById(R.id.webViewBackground);
		textViewNewSnowText = (TextView) findViewById(R.id.textViewNewSnowText);
		textViewNewSnow = (TextView) findViewById(R.id.textViewNewSnow);
		textViewAvalancheWarningText = (TextView) findViewById(R.id.textViewAvalancheWarningText);
		imageViewAvalancheWarningLevel = (ImageView) findViewById(R.id.imageViewAvalancheWarningLevel);
		textViewExistingSnowHeight = (TextView) findViewById(R.id.textViewExistingSnowHeight);
		textViewExistingSnowCondition = (TextView) findViewById(R.id.textViewExistingSnowCondition);
		textViewDate = (TextView) findViewById(R.id.textViewDate);
		frameLayoutAvalancheWarning = (FrameLayout) findViewById(R.id.frameLayoutAvalancheWarning);
		linearLayoutNewSnow = (LinearLayout) findViewById(R.id.linearLayoutNewSnow);
		linearLayoutExistingSnow = (LinearLayout) findViewById(R.id.linearLayoutExistingSnow);
		textViewNameAltitude = (TextView) findViewById(R.id.textViewNameAltitude);
		imageViewPowderAlert = (ImageView) findViewById(R.id.imageViewPowderAlert);
		frameLayoutHeader = (FrameLayout) findViewById(R.id.frameLayoutHeader);
		frameLayoutLoadingHeader = (FrameLayout) findViewById(R.id.frameLayoutLoadingHeader);
		imageViewHeader = (ImageView) findViewById(R.id.imageViewHeader);
		
		layoutInflater  = getLayoutInflater();
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		displayWidth = display.getWidth();
	}
	
	private void createView() {
		if(headerBackgroundImage != null) {
			Display display = ((WindowManager) SnowReport.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int width = display.getWidth();	
			// Scales headerHeight by the display width over 640: a 1080-pixel-wide display with
			// headerHeight 120 gives round(1080 / 640 * 120) = round(202.5) = 203.
			int height = Math.round(width / 640f * headerHeight);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			frameLayoutHeader.setLayoutParams(params);
			frameLayoutHeader.setVisibility(View.VISIBLE);
			
			// The header image is fetched only after the frame has its size; when the task
			// finishes, it either fills the frame or removes it.
			loadHeaderTask = new LoadHeaderTask();
			loadHeaderTask.execute();
		}
		
		if(powderAlert) {
			imageViewPowderAlert.setVisibility(View.VISIBLE);
		}
		
		textViewDate.setText(date);
		
		// Height and date together show as "height (date)", either one alone shows by itself, and
		// neither hides the row; the label gets a colon only when a value follows it.
		if(newSnowDate != null) {
			textViewNewSnowText.setText(textViewNewSnowText.getText() + ":");
			if(newSnowHeight != null) {
				textViewNewSnow.setText(newSnowHeight + " (" + newSnowDate + ")");
			} else {
				textViewNewSnow.setText(newSnowDate);
			}		
		} else if(newSnowHeight != null) {
			textViewNewSnowText.setText(textViewNewSnowText.getText() + ":");
			textViewNewSnow.setText(newSnowHeight);
		} else {
			linearLayoutNewSnow.setVisibility(View.INVISIBLE);
		}
		
		if(avalancheWarningLevel != -1) {
			try {
				// Picks the drawable by reflection from the name warning_level_N, so level 3 needs
				// a field named warning_level_3; a level with no such field throws, is logged, and
				// leaves the image unchanged.
				imageViewAvalancheWarningLevel.setImageResource(R.drawable.class.getField("warning_level_" + avalancheWarningLevel).getInt(null));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(avalancheWarningText != null) {
				textViewAvalancheWarningText.setText(avalancheWarningText);
			}
			// The block opens the report url as a web page only when that url exists; otherwise it
			// is made non-clickable.
			if(avalancheWarningReport != null) {
				frameLayoutAvalancheWarning.setOnClickListener( new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
				    	// TypeManager may return null, and then the tap does nothing; an intent
				    	// whose extras set ignoreOnRestartForCount first calls
				    	// setIgnoreOnRestartForCount before it is started.
				    	Intent intent = TypeManager.getInstance(context).getIntent("web", avalancheWarningReport, "", -1, -1, null);
						if(intent != null) {
							if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
								setIgnoreOnRestartForCount();
								startActivity(intent);
							} else {
								startActivity(intent);
							}
						}	
				    }
				} );
			} else {
				frameLayoutAvalancheWarning.setClickable(false);
			}
		} else {
			frameLayoutAvalancheWarning.setVisibility(View.INVISIBLE);
		}
		
		// Condition text is shown only next to a height; with no height, the whole block is hidden
		// even if a condition was parsed.
		if(existingSnowHeight != null) {
			textViewExistingSnowHeight.setText(existingSnowHeight);
			if(existingSnowCondition != null) {
				textViewExistingSnowCondition.setText(existingSnowCondition);
			} else {
				textViewExistingSnowCondition.setVisibility(View.INVISIBLE);
			}
		} else {
			linearLayoutExistingSnow.setVisibility(View.INVISIBLE);
		}

		textViewNameAltitude.setText(nameAltitude);
		
		for(int i=0; i<listDays.size(); i++) {			
			SnowReportDay item = listDays.get(i);
			
			LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.snow_report_day_row, null);			

			TextView textViewWeekday = (TextView) linearLayout.findViewById(R.id.textViewWeekday);
			textViewWeekday.setText(item.getWeekday());
			
			TextView textViewWeekdayPlaceholder = (TextView) linearLayout.findViewById(R.id.textViewWeekdayPlaceholder);
			// Each row's placeholder gets the widest weekday text, so every row carries the same
			// text in that slot whatever its own weekday is; the list is non-empty inside this
			// loop, so longestWeekday is a valid index.
			textViewWeekdayPlaceholder.setText(listDays.get(longestWeekday).getWeekday());
			
			TextView textViewSnowHeight = (TextView) linearLayout.findViewById(R.id.textViewSnowHeight);
			textViewSnowHeight.setText(item.getSnowHeihgt());

			linearLayoutDays.addView(linearLayout);
		}
		
		for(int i=0; i<listHours.size(); i++) {
			SnowReportHour item = listHours.get(i);
			
			LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.snow_report_hour_row, null);			

			TextView textViewTime = (TextView) linearLayout.findViewById(R.id.textViewTime);
			textViewTime.setText(item.getTime());
			
			TextView textViewSnowHeight = (TextView) linearLayout.findViewById(R.id.textViewSnowHeight);
			textViewSnowHeight.setText(item.getSnowHeight());

			linearLayoutHours.addView(linearLayout);			
		}
		
		// A final credits row reuses the day-row layout with the snow-height column removed; it is
		// added even when there are no forecast days.
		LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.snow_report_day_row, null);			

		TextView textViewWeekday = (TextView) linearLayout.findViewById(R.id.textViewWeekday);
		textViewWeekday.setText("Powered by NRK, fenbevio & Partner");
		textViewWeekday.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		
		TextView textViewSnowHeight = (TextView) linearLayout.findViewById(R.id.textViewSnowHeight);
		textViewSnowHeight.setVisibility(View.GONE);

		linearLayoutDays.addView(linearLayout);
		
		// The loading overlay is hidden on the first picture the WebView draws, so it stays up
		// until the background page has rendered.
		if(html != null) {
			webViewBackground.loadDataWithBaseURL("", html, "text/html", null, null);
			webViewBackground.setVerticalScrollBarEnabled(false);			
			webViewBackground.setPictureListener(new WebView.PictureListener() {
				@Override
				public void onNewPicture(WebView view, Picture picture) {
					if(frameLayoutLoading.getVisibility() == View.VISIBLE) {
						frameLayoutLoading.setVisibility(View.GONE);
					}
				}
			});
		} else {
			// Without a background page, the date, snow, avalanche, name and powder views are
			// removed and the overlay is dropped at once, while the day and hour rows stay.
			textViewDate.setVisibility(View.GONE);
			linearLayoutExistingSnow.setVisibility(View.GONE);
			frameLayoutAvalancheWarning.setVisibility(View.GONE);
			linearLayoutNewSnow.setVisibility(View.GONE);			
			textViewNameAltitude.setVisibility(View.GONE);
			imageViewPowderAlert.setVisibility(View.GONE);
			frameLayoutLoading.setVisibility(View.GONE);	
		}		
	}
	
	/**
	 * Parses data into the report fields and lists, and returns true on success. It returns false
	 * when the top level is not a JSON object, or when a required key or value (general, current,
	 * forecastHours, forecastDays, altitude, or a forecast entry's snow height) is missing or has
	 * the wrong type. Fields set before such a failure keep their values. Optional keys are
	 * checked with isNull, so absent or null entries leave their field at its default.
	 */
	private boolean generateContent() {
		UnitsManager unitsManager = UnitsManager.getInstance(context);
		
		try {		 
			if(new JSONTokener(data).nextValue() instanceof JSONObject) {
	
				JSONObject jsonObjectSnowReport = (JSONObject)new JSONTokener(data).nextValue();
								
				JSONObject jsonObjectGeneral = jsonObjectSnowReport.getJSONObject("general");
				nameAltitude = jsonObjectGeneral.getString("name");
				// Joins the name, the altitude converted by UnitsManager and the unit name from
				// getMeterFoot.
				nameAltitude += ", " + unitsManager.getAltitude(jsonObjectGeneral.getInt("altitude")) + " " + unitsManager.getMeterFoot();
				
				JSONObject jsonObjectCurrent = jsonObjectSnowReport.getJSONObject("current");
				
				SimpleDateFormat simpleDateFormatDateIn = new SimpleDateFormat("yyyy-MM-dd");
				try {
					// Dates arrive as yyyy-MM-dd and are shown in the locale's full date style; an
					// unparsable report date becomes an empty string.
					date = DateFormat.getDateInstance(DateFormat.FULL).format(simpleDateFormatDateIn.parse(jsonObjectCurrent.getString("date")));
				} catch (ParseException e) {
					e.printStackTrace();
					date = "";
				}
				
				if(!jsonObjectCurrent.isNull("avalancheWarning"))  {
					JSONObject jsonObjectAvalancheWarnig = jsonObjectCurrent.getJSONObject("avalancheWarning");
					
					if(!jsonObjectAvalancheWarnig.isNull("report")) {
						avalancheWarningReport = jsonObjectAvalancheWarnig.getString("report");
					}
					
					if(!jsonObjectAvalancheWarnig.isNull("warningLevel")) {
						avalancheWarningLevel = jsonObjectAvalancheWarnig.getInt("warningLevel");
					}
					
					if(!jsonObjectAvalancheWarnig.isNull("warningText")) {
						avalancheWarningText = jsonObjectAvalancheWarnig.getString("warningText");
					}					
				}
				
				if(!jsonObjectCurrent.isNull("existingSnow")) {
					JSONObject jsonObjectExistingSnow = jsonObjectCurrent.getJSONObject("existingSnow");
					
					if(!jsonObjectExistingSnow.isNull("condition")) {
						existingSnowCondition = jsonObjectExistingSnow.getString("condition");
					}
					
					// A minimum height builds a "min-max unit" range and then requires
					// snowHeightMax; otherwise a single snowHeight is used; with neither key,
					// existingSnowHeight stays null.
					if(!jsonObjectExistingSnow.isNull("snowHeightMin")) {
						existingSnowHeight = unitsManager.getSnowHeight(jsonObjectExistingSnow.getInt("snowHeightMin")) + "-" + unitsManager.getSnowHeight(jsonObjectExistingSnow.getInt("snowHeightMax")) + " " + unitsManager.getCentimeterInch();
					} else if(!jsonObjectExistingSnow.isNull("snowHeight")) {
						existingSnowHeight = unitsManager.getSnowHeight(jsonObjectExistingSnow.getInt("snowHeight")) + " " + unitsManager.getCentimeterInch();
					}
				}
				
				if(!jsonObjectCurrent.isNull("newSnow")) {
					JSONObject jsonObjectNewSnow = jsonObjectCurrent.getJSONObject("newSnow");
							
					if(!jsonObjectNewSnow.isNull("date")) {
						try {
							// Unlike the report date, a bad new-snow date is logged and left null,
							// so only the height is shown.
							newSnowDate = DateFormat.getDateInstance(DateFormat.SHORT).format(simpleDateFormatDateIn.parse(jsonObjectNewSnow.getString("date")));							
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					
					if(!jsonObjectNewSnow.isNull("snowHeight")) {
						newSnowHeight = unitsManager.getSnowHeight(jsonObjectNewSnow.getInt("snowHeight")) + " " + unitsManager.getCentimeterInch();		
					}					
				}
				
				if(!jsonObjectCurrent.isNull("powderAlert")) {
					powderAlert = jsonObjectCurrent.getBoolean("powderAlert");
				}
				
				JSONArray jsonArrayForecastHours = ((JSONObject)new JSONTokener(data).nextValue()).getJSONArray("forecastHours");

				SimpleDateFormat simpleDateFormateTimeIn = new SimpleDateFormat("HH:mm:ss");
				
				for(int i=0; i<jsonArrayForecastHours.length(); i++) {	
					JSONObject jsonObjectForecastHour = jsonArrayForecastHours.getJSONObject(i);
					
					// snowHeight is read without a check in each hour entry, so a missing value
					// fails the whole parse.
					String snowHeight = unitsManager.getSnowHeight(jsonObjectForecastHour.getInt("snowHeight")) + " " + unitsManager.getCentimeterInch();
					
					String timeFrom;
					String timeTo;
					try {
						// Times arrive as HH:mm:ss and are shown in the locale's short time style;
						// if either one fails to parse, both become empty and the row shows just
						// "-".
						timeFrom = DateFormat.getTimeInstance(DateFormat.SHORT).format(simpleDateFormateTimeIn.parse(jsonObjectForecastHour.getString("timeFrom")));
						timeTo = DateFormat.getTimeInstance(DateFormat.SHORT).format(simpleDateFormateTimeIn.parse(jsonObjectForecastHour.getString("timeTo")));
					} catch (ParseException e) {
						e.printStackTrace();
						timeFrom = "";
						timeTo = "";
					}
					String time = timeFrom + "-" + timeTo;
					
					listHours.add(new SnowReportHour(time, snowHeight));
				}			

				JSONArray jsonArrayForecastDays = ((JSONObject)new JSONTokener(data).nextValue()).getJSONArray("forecastDays");

				SimpleDateFormat simpleDateFormatDateOut;
				if(displayWidth > 480) {
					simpleDateFormatDateOut = new SimpleDateFormat("EEEE");
				} else {
					simpleDateFormatDateOut = new SimpleDateFormat("EEE");
				}

				for(int i=0; i<jsonArrayForecastDays.length(); i++) {			
					JSONObject jsonObjectForecastDay = jsonArrayForecastDays.getJSONObject(i);	
					
					String date;
					try {
						date = simpleDateFormatDateOut.format(simpleDateFormatDateIn.parse(jsonObjectForecastDay.getString("date")));
					} catch (ParseException e) {
						e.printStackTrace();
						date = "";
					}
					
					String snowHeight;
					// Uses the same range-or-single rule as existing snow, except that a day with
					// neither key throws, because snowHeight is read without a check.
					if(!jsonObjectForecastDay.isNull("snowHeightMin")) {
						snowHeight = unitsManager.getSnowHeight(jsonObjectForecastDay.getInt("snowHeightMin")) + "-" + unitsManager.getSnowHeight(jsonObjectForecastDay.getInt("snowHeightMax")) + " " + unitsManager.getCentimeterInch();
					} else {
						snowHeight = unitsManager.getSnowHeight(jsonObjectForecastDay.getInt("snowHeight")) + " " + unitsManager.getCentimeterInch();	
					}

					listDays.add(new SnowReportDay(date, snowHeight));
				}
				
				// Widths are measured with the paint of a weekday view in a weather_yr_day_row
				// that is inflated only for this and never added to the screen.
				LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.weather_yr_day_row, null);			
				TextView textViewWeekday = (TextView) linearLayout.findViewById(R.id.textViewWeekday);
				Paint paint = textViewWeekday.getPaint();		
				// With an empty forecastDays array nothing is measured, and createView shows no days.
				float longestWidth = listDays.isEmpty() ? 0 : paint.measureText(listDays.get(0).getWeekday());
				longestWeekday = 0;
				// Only a strictly wider text moves the index, so ties keep the earliest day:
				// widths 40, 55, 55 give index 1.
				for(int i=1; i<listDays.size(); i++) {						
					if(paint.measureText(listDays.get(i).getWeekday()) > longestWidth) {
						longestWidth = paint.measureText(listDays.get(i).getWeekday());
						longestWeekday = i;
					}
				}
				
				// A background page exists only when an existing snow height was parsed; the
				// fresh-snow image is used when a new-snow height is also present, and the
				// standard one otherwise, loaded by file name from the app's drawable resources.
				if(existingSnowHeight != null) {					
					String picture;

					if(newSnowHeight != null) {
						picture = "snow_report_fresh_snow.jpg";
					} else {
						picture = "snow_report_standard.jpg";
					}
					html = "<html><head><meta name=\"viewport\" content=\"width=device-width\"><style>html,body{width:100%;height:100%;margin:0;padding:0;}img{width:100%;margin:0;padding:0;}</style></head><body><img src=\"file:///android_res/drawable/" + picture + "\"/></body></html>";
				} 
			} else {
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Set after the normal back handling, so a LoadJsonTask still running sees it when it
		// finishes and skips createView.
		backPressed = true;
	}
	
	/**
	 * Fetches and parses the report off the main thread; result 0 builds the view, 1 shows the
	 * error message, and -1 after a back press leaves the screen as it is.
	 */
	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
    	protected Integer doInBackground(Void... nothing) {
    		// Sponsor header values are read before the report; a JSONException here is only
    		// logged, and the report still loads.
    		JSONObject sponsor = SponsorManager.getInstance(context).getSponsor("snowYr");
    		
    		if(sponsor != null) {
    			try {
					if(!sponsor.isNull("height") && !sponsor.isNull("backgroundImage")) {
						headerHeight = sponsor.getInt("height");
			    		headerBackgroundImage = sponsor.getString("backgroundImage");
			    		if(!sponsor.isNull("type")) {
			    			headerType = sponsor.getString("type");
			    		}
			    		if(!sponsor.isNull("url")) {
			    			headerUrl = sponsor.getString("url");
			    		}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		}
    		
    		// The launching Intent must carry a url extra, which is the key for both the download
    		// and the cache.
    		url = getIntent().getExtras().getString("url");
    		
    		// A fresh download is saved to the cache; a null download falls back to the cached
    		// copy, and with no cached copy either, the task returns 1.
    		data = HttpManager.getInstance(context).httpGet(url);
			if(data != null) {					
				CacheManager.getInstance(context).save(url, data);

				findViewsByID();

				if(!generateContent()) {
					return 1;
				}	
			} else {
				data = CacheManager.getInstance(getApplicationContext()).retrieve(url);
				if(data != null) {
					findViewsByID();

					if(!generateContent()) {
						return 1;
					}
				} else {
					return 1;
				}
			}
			
			return backPressed ? -1 : 0;
    	}
		
		@Override
		protected void onPostExecute(Integer result) {
			if(result == 0) {
				createView();
			} else if(result == 1) {
				LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);
				
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}
    }
	
	/**
	 * Downloads the sponsor image from headerBackgroundImage and decodes it into bitmap; 0 means a
	 * bitmap is ready, and 1 means the download or both decode attempts failed.
	 */
	private class LoadHeaderTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
    	protected Integer doInBackground(Void... nothing) {
    		byte [] byteArray = HttpManager.getInstance(context).httpGetByteArray(headerBackgroundImage);
    		
    		if(byteArray == null) {
    			return 1;
    		} else {
    			bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);		

	    		// Retry decoding with a trailing 0xD9 byte appended to the image data
	    		if(bitmap == null) {	    
	    			// The new array is one byte longer: the original bytes fill every slot but the
	    			// last, which gets the appended byte.
	    			byte[] newByteArray = new byte[byteArray.length + 1];

	    			byte endOfImage[] = new byte[] { (byte)0xD9 };
	    	
	    			System.arraycopy(byteArray, 0, newByteArray, 0, byteArray.length);
	    			System.arraycopy(endOfImage, 0, newByteArray, newByteArray.length - 1, endOfImage.length);

    				bitmap = BitmapFactory.decodeByteArray(newByteArray, 0, newByteArray.length);
		    		
		    		if(bitmap == null) {
		    			return 1;
		    		}
    			}
	    		
	    		return 0;
    		}
    	}
		
		@Override
		protected void onPostExecute(Integer result) {
			// On success the image replaces the header's loading indicator; on failure the whole
			// header frame is removed.
			if(result == 0) {
				imageViewHeader.setImageBitmap(bitmap);	
				
				// The header becomes clickable, and gets the foreground selector, only when a
				// sponsor type was given; taps are handled the same way as the avalanche block.
				if(headerType != null) {
					frameLayoutHeader.setOnClickListener( new View.OnClickListener() {
					    @Override
					    public void onClick(View v) {
					    	Intent intent = TypeManager.getInstance(context).getIntent(headerType, headerUrl, "", -1, -1, null);
							if(intent != null) {
								if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
									setIgnoreOnRestartForCount();
									startActivity(intent);
								} else {
									startActivity(intent);
								}
							}
					    }
					} );
					
					frameLayoutHeader.setForeground(getResources().getDrawable(R.drawable.foreground_selector));
				}
				
				frameLayoutLoadingHeader.setVisibility(View.GONE);
			} else if(result == 1) {
				frameLayoutHeader.setVisibility(View.GONE);
			}
		}
    }	
}
