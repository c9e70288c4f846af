/*
 * Shows a weather forecast screen from an XML document whose address comes from the "url" extra of
 * the launching intent. A background task downloads the document and caches it, or reads the cache
 * when the download returns nothing. A pull parser then fills the header fields from the first day
 * element and builds one YrItem per later day element. On the UI thread, createView copies those
 * fields into the views, hands the rows to YrAdapter and hides the loading overlay. findViewsByID
 * must run before generateContent, because the row builder reads the icon map that it fills.
 */
package com.fenbevio.weather;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.UnitsManager;
import com.fenbevio.statistics.ActivityStatistics;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Yr extends ActivityStatistics
{	
	private Context context;
	
	private FrameLayout frameLayoutLoading;
	private TextView textViewDate;
	private TextView textViewMorning;
	private TextView textViewMidday;
	private TextView textViewEvening;
	private TextView textViewDescription;
	private TextView textViewWind;
	private TextView textViewPrecipitation;
	private TextView textViewAirPressure;
	private TextView textViewUpdate;
	private ImageView imageViewMorning;
	private ImageView imageViewMidday;
	private ImageView imageViewEvening;
	private ImageView imageViewWind;
	private TextView textViewWeekday;
	private ListView listView;
	
	private boolean backPressed = false;
	
	private String url;
	private UnitsManager unitsManager;
	/**
	 * Stream the parser reads; when saving to the cache succeeds it is replaced by the stream read
	 * back from the cache.
	 */
	private InputStream data;
	private LoadXmlTask loadXmlTask;
	private YrAdapter adapter;
	/**
	 * Icon maps keyed by the exact text of the weather code and wind direction tags, filled in
	 * findViewsByID and read both while parsing and in createView.
	 */
	private HashMap<String, Integer> hashMapWeather;
	private HashMap<String, Integer> hashMapWind;
	/**
	 * Input patterns tried in this order by functionDate, covering one or two digit month and day
	 * fields.
	 */
	private SimpleDateFormat simpleDateFormatIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private SimpleDateFormat simpleDateFormatIn2 = new SimpleDateFormat("yyyy-M-dd'T'HH:mm:ss");
	private SimpleDateFormat simpleDateFormatIn3 = new SimpleDateFormat("yyyy-MM-d'T'HH:mm:ss");
	private SimpleDateFormat simpleDateFormatIn4 = new SimpleDateFormat("yyyy-M-d'T'HH:mm:ss");
	/**
	 * Output patterns: full date and time, and day plus month with a trailing dot, as in "dd.MM.".
	 */
	private SimpleDateFormat simpleDateFormatOut = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	private SimpleDateFormat simpleDateFormatOut2 = new SimpleDateFormat("dd.MM.");
	
	/**
	 * Rows for every day element after the first, appended as each one closes and shown by
	 * YrAdapter.
	 */
	private List<YrItem> listYr = new ArrayList<YrItem>();
	
	/** first item in the list is the actual weather */
	private int countDay = 0;
	
	/**
	 * Header values taken from the first day element; temperatures and wind strength hold values
	 * already converted by UnitsManager, or the raw text when it is not an integer.
	 */
	private String lastupdate = "";
	private String date = "";
	private String temp_vormittag = "";
	private String temp_nachmittag = "";
	private String temp_abend = "";
	private String Wetter_Desc = "";
	private String WindStark = "";
	private String WindDirection = "";
	private String Precipit_vor = "";
	private String Pressure_vor = "";
	/**
	 * Icon codes for hashMapWeather; they stay null if the tag is absent, and the lookup in
	 * createView then throws and is caught, leaving that image unset.
	 */
	private String Wetter_vor;
	private String Wetter;
	private String Wetter_abend;
	
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        setContentView(R.layout.yr);
		
        initializeActionBar(true, false);
        
        context = this;
        
        // Views are looked up and content is parsed inside the task, so nothing is shown until
        // onPostExecute.
        loadXmlTask = new LoadXmlTask();
        loadXmlTask.execute();
    }
    
    private void findViewsByID()
    {
    	frameLayoutLoading = (FrameLayout)findViewById(R.id.frameLayoutLoading);
    	textViewDate = (TextView)findViewById(R.id.textViewDate);
    	textViewMorning = (TextView)findViewById(R.id.textViewMorning);
    	textViewMidday = (TextView)findViewById(R.id.textViewMidday);
    	textViewEvening = (TextView)findViewById(R.id.textViewEvening);
    	textViewDescription = (TextView)findViewById(R.id.textViewDescription);
    	textViewWind = (TextView)findViewById(R.id.textViewWind);
    	textViewPrecipitation = (TextView)findViewById(R.id.textViewPrecipitation);
    	textViewAirPressure = (TextView)findViewById(R.id.textViewAirPressure);
    	textViewUpdate = (TextView)findViewById(R.id.textViewUpdate);
    	imageViewMorning = (ImageView)findViewById(R.id.imageViewMorning);
    	imageViewMidday = (ImageView)findViewById(R.id.imageViewMidday);
    	imageViewEvening = (ImageView)findViewById(R.id.imageViewEvening);
    	imageViewWind = (ImageView)findViewById(R.id.imageViewWind);
    	textViewWeekday = (TextView)findViewById(R.id.textViewWeekday);
    	listView = (ListView)findViewById(R.id.listView);
    	
    	// Keys are strings because they are compared with the tag text as read, so "1" selects w01
    	// but "01" or " 1" finds nothing.
    	hashMapWeather = new HashMap<String, Integer>();
    	hashMapWeather.put("1", R.drawable.w01);
    	hashMapWeather.put("2", R.drawable.w02);
    	hashMapWeather.put("3", R.drawable.w03);
    	hashMapWeather.put("4", R.drawable.w04);
    	hashMapWeather.put("5", R.drawable.w05);
    	hashMapWeather.put("6", R.drawable.w06);
    	hashMapWeather.put("7", R.drawable.w07);
    	hashMapWeather.put("8", R.drawable.w08);
    	hashMapWeather.put("9", R.drawable.w09);
    	hashMapWeather.put("10", R.drawable.w10);
    	hashMapWeather.put("11", R.drawable.w11);
    	hashMapWeather.put("12", R.drawable.w12);
    	hashMapWeather.put("13", R.drawable.w13);
    	hashMapWeather.put("14", R.drawable.w14);
    	hashMapWeather.put("15", R.drawable.w15);
    	
    	// Sixteen compass points; HashMap lookup is case-sensitive, so a direction must match
    	// these keys exactly to get an arrow.
    	hashMapWind = new HashMap<String, Integer>();
    	hashMapWind.put("E", R.drawable.wind_e);
    	hashMapWind.put("ENE", R.drawable.wind_ene);
    	hashMapWind.put("ESE", R.drawable.wind_ese);
    	hashMapWind.put("N", R.drawable.wind_n);
    	hashMapWind.put("NE", R.drawable.wind_ne);
    	hashMapWind.put("NNE", R.drawable.wind_nne);
    	hashMapWind.put("NNW", R.drawable.wind_nnw);
    	hashMapWind.put("NW", R.drawable.wind_nw);
    	hashMapWind.put("S", R.drawable.wind_s);
    	hashMapWind.put("SE", R.drawable.wind_se);
    	hashMapWind.put("SSE", R.drawable.wind_sse);
    	hashMapWind.put("SSW", R.drawable.wind_ssw);
    	hashMapWind.put("SW", R.drawable.wind_sw);
    	hashMapWind.put("W", R.drawable.wind_w);
    	hashMapWind.put("WNW", R.drawable.wind_wnw);
    	hashMapWind.put("WSW", R.drawable.wind_wsw);
    }
    
    private void createView()
    {
    	// Depends on generateContent having run, since it sets unitsManager and every field read
    	// here.
    	textViewUpdate.setText(functionDate(lastupdate, simpleDateFormatOut));
    	
    	// Weekday pattern comes from a string resource, so its wording follows the device's
    	// resources.
    	textViewWeekday.setText(functionDate(date, new SimpleDateFormat(getResources().getString(R.string.simple_date_format))));
    	textViewDate.setText(functionDate(date, simpleDateFormatOut2));
    	textViewMorning.setText(temp_vormittag + "°");
    	textViewMidday.setText(temp_nachmittag + "°");
    	textViewEvening.setText(temp_abend + "°");
    	textViewDescription.setText(Wetter_Desc);
    	// Built as strength, unit label and direction separated by spaces, such as "20 <unit> NW".
    	textViewWind.setText(WindStark + " " + unitsManager.getKilometersMilesPerHour() + " " + WindDirection);
    	textViewPrecipitation.setText(Precipit_vor + " %");
    	textViewAirPressure.setText(Pressure_vor + " hPa");
    	
    	// Each image is set in its own try block. An unknown or missing code makes get return
    	// null, and unboxing it throws, so only that one image is skipped.
    	try
    	{
    		imageViewMorning.setImageDrawable(getResources().getDrawable(hashMapWeather.get(Wetter_vor)));
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	try
    	{
    		imageViewMidday.setImageDrawable(getResources().getDrawable(hashMapWeather.get(Wetter)));
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	try
    	{
    		imageViewEvening.setImageDrawable(getResources().getDrawable(hashMapWeather.get(Wetter_abend)));
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	try
    	{
    		imageViewWind.setImageDrawable(getResources().getDrawable(hashMapWind.get(WindDirection)));
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	// The adapter wraps listYr directly; the list is complete by now because parsing finished
    	// in the background.
    	adapter = new YrAdapter(context, listYr);
		listView.setAdapter(adapter);
		
    	frameLayoutLoading.setVisibility(View.GONE);
    }
    
    /** to convert to another date format */
    private String functionDate(String date, SimpleDateFormat simpleDateFormatOut)
    {		
		// Stays empty for null, empty or "-" input, and when none of the four patterns parses the
		// text.
		String result = "";
		
		if (checkIfUseful(date))
		{
			try
			{
				// The parameter simpleDateFormatOut shadows the field of the same name, so the
				// caller's pattern is used; a value of the form yyyy-MM-ddTHH:mm:ss is
				// reformatted, for instance into dd.MM.yyyy HH:mm.
				Date dateTmp = simpleDateFormatIn.parse(date);
				result = simpleDateFormatOut.format(dateTmp);
			}
			catch (ParseException e)
			{
				try
				{
					Date dateTmp = simpleDateFormatIn2.parse(date);
					result = simpleDateFormatOut.format(dateTmp);
				}
				catch (ParseException e2)
				{
					try
					{
						Date dateTmp = simpleDateFormatIn3.parse(date);
						result = simpleDateFormatOut.format(dateTmp);
					}
					catch (ParseException e3)
					{
						try
						{
							Date dateTmp = simpleDateFormatIn4.parse(date);
							result = simpleDateFormatOut.format(dateTmp);
						}
						catch (ParseException e4)
						{
							// no format matched, result stays empty
						}
					}
				}
			}
		}
		
		return result;
    }
	
    private boolean checkIfUseful(String text)
	{
		boolean result = false;
		
		// A lone "-" counts as no value.
		if (text != null && text.length() != 0 && text.compareToIgnoreCase("-") != 0)
		{
			result = true;
		}
		
		return result;
	}
    
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		
		// Read by the background task. It only turns a successful load into -1, so after a back
		// press onPostExecute neither builds the view nor shows the error message.
		backPressed = true;
	}
	
	/** generates the content of this activity */
	private boolean generateContent()
	{
		// Stays true unless the parser or the stream fails; a non-numeric value only leaves its
		// raw text in place.
		boolean result = true;
		// Assigned here and reused by createView, so generateContent must run first.
		unitsManager = UnitsManager.getInstance(context);
		
		try
		{
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
			// With namespaces on, getName returns the local name without any prefix.
			xmlFactoryObject.setNamespaceAware(true);
			XmlPullParser parser = xmlFactoryObject.newPullParser();
			
			// A null encoding lets the parser work out the encoding from the document itself.
			parser.setInput(data, null);
			
			int event = parser.getEventType();
			
			// Accumulators for one later day, cleared after each row is built so a missing tag
			// cannot carry over from the previous day.
			String dayDate = "";
			String dayTempMin = "";
			String dayTempMax = "";
			String dayWind = "";
			String dayWindDirection = "";
			String dayWeather = "";
			
			while (event != XmlPullParser.END_DOCUMENT)
			{
				String name = "";
				
				switch (event)
				{
					case XmlPullParser.START_TAG:
						name = parser.getName();
						
						// Matched at any depth and in any day; if it appears several times, the
						// last one wins.
						if (name.compareToIgnoreCase("lastupdate") == 0)
						{
							lastupdate = parser.nextText();
						}
						else if (countDay == 0) // actual day
						{
							if (name.compareToIgnoreCase("date") == 0)
							{
								date = parser.nextText();
							}
							else if (name.compareToIgnoreCase("temp_vormittag") == 0)
							{
								temp_vormittag = parser.nextText();
								
								try
								{
									// Converted through UnitsManager only when the text parses as
									// an integer; otherwise the stack trace is printed and the raw
									// text is kept.
									temp_vormittag = String.valueOf(unitsManager.getTemperature(Integer.parseInt(temp_vormittag)));
								}
								catch (NumberFormatException e)
								{
									e.printStackTrace();
								}
							}
							else if (name.compareToIgnoreCase("temp_nachmittag") == 0)
							{
								temp_nachmittag = parser.nextText();
								
								try
								{
									temp_nachmittag = String.valueOf(unitsManager.getTemperature(Integer.parseInt(temp_nachmittag)));
								}
								catch (NumberFormatException e)
								{
									e.printStackTrace();
								}
							}
							else if (name.compareToIgnoreCase("temp_abend") == 0)
							{
								temp_abend = parser.nextText();
								
								try
								{
									temp_abend = String.valueOf(unitsManager.getTemperature(Integer.parseInt(temp_abend)));
								}
								catch (NumberFormatException e)
								{
									e.printStackTrace();
								}
							}
							else if (name.compareToIgnoreCase("Wetter_Desc") == 0)
							{
								Wetter_Desc = parser.nextText();
							}
							else if (name.compareToIgnoreCase("WindStark") == 0)
							{
								WindStark = parser.nextText();
								
								try
								{
									// Wind strength is converted with getDistance rather than
									// getTemperature.
									WindStark = String.valueOf(unitsManager.getDistance(Integer.parseInt(WindStark)));
								}
								catch (NumberFormatException e)
								{
									e.printStackTrace();
								}
							}
							else if (name.compareToIgnoreCase("WindDirection") == 0)
							{
								WindDirection = parser.nextText();
							}
							else if (name.compareToIgnoreCase("Precipit_vor") == 0)
							{
								Precipit_vor = parser.nextText();
							}
							else if (name.compareToIgnoreCase("Pressure_vor") == 0)
							{
								Pressure_vor = parser.nextText();
							}
							else if (name.compareToIgnoreCase("Wetter_vor") == 0) // Icons: 1 - 15
							{
								Wetter_vor = parser.nextText();
							}
							else if (name.compareToIgnoreCase("Wetter") == 0)
							{
								Wetter = parser.nextText();
							}
							else if (name.compareToIgnoreCase("Wetter_abend") == 0)
							{
								Wetter_abend = parser.nextText();
							}
						}
						else
						{
							// Later days use temp_min and temp_max instead of the three times of
							// day; all other tags are ignored here.
							if (name.compareToIgnoreCase("date") == 0)
							{
								dayDate = parser.nextText();
							}
							else if (name.compareToIgnoreCase("temp_min") == 0)
							{
								dayTempMin = parser.nextText();
								
								try
								{
									dayTempMin = String.valueOf(unitsManager.getTemperature(Integer.parseInt(dayTempMin)));
								}
								catch (NumberFormatException e)
								{
									e.printStackTrace();
								}
							}
							else if (name.compareToIgnoreCase("temp_max") == 0)
							{
								dayTempMax = parser.nextText();
								
								try
								{
									dayTempMax = String.valueOf(unitsManager.getTemperature(Integer.parseInt(dayTempMax)));
								}
								catch (NumberFormatException e)
								{
									e.printStackTrace();
								}
							}
							else if (name.compareToIgnoreCase("WindStark") == 0)
							{
								dayWind = parser.nextText();
								
								try
								{
									dayWind = String.valueOf(unitsManager.getDistance(Integer.parseInt(dayWind)));
								}
								catch (NumberFormatException e)
								{
									e.printStackTrace();
								}
								
							}
							else if (name.compareToIgnoreCase("WindDirection") == 0)
							{
								dayWindDirection = parser.nextText();
							}
							else if (name.compareToIgnoreCase("Wetter") == 0) // Icons: 1 - 15
							{
								dayWeather = parser.nextText();
							}
						}
						
						break;
						
					case XmlPullParser.END_TAG:
						name = parser.getName();
						
						// Every day end increments countDay, but only those after the first
						// produce a row.
						if (name.compareToIgnoreCase("day") == 0)
						{
							if (countDay > 0)
							{
								// create day
								int icon = -1;
								
								try
								{
									// A missing or unknown code makes get return null, and
									// unboxing throws; icon then stays -1, which YrAdapter shows
									// as no image.
									icon = hashMapWeather.get(dayWeather);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								
								// Row fields: min, max, wind text, weekday in the resource pattern
								// and date as "dd.MM.", each temperature suffixed with a degree
								// sign.
								listYr.add(new YrItem(dayTempMin + "°", dayTempMax + "°", dayWind + " " + unitsManager.getKilometersMilesPerHour() + " " + dayWindDirection, 
										functionDate(dayDate, new SimpleDateFormat(getResources().getString(R.string.simple_date_format))), functionDate(dayDate, simpleDateFormatOut2), icon));
								
								// reset parameters
								dayDate = "";
								dayTempMin = "";
								dayTempMax = "";
								dayWind = "";
								dayWindDirection = "";
								dayWeather = "";
							}
							
							countDay++;
						}
						
						break;
				}
				
				// After nextText the parser sits on that element's end tag, and next moves past it
				// without it reaching the switch. Only day end tags are acted on, and those are
				// never read by nextText.
				event = parser.next();
			}
		}
		catch (XmlPullParserException e)
		{
			// A failure stops parsing and returns false; header fields and rows filled so far
			// remain set.
			e.printStackTrace();
			result = false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	/** task to load xml into the parser*/
	private class LoadXmlTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			// Runs on the background thread; the activity must be started with a "url" extra.
			url = getIntent().getExtras().getString("url");
			
			// Result codes: 0 shows the content, 1 shows the error message, -1 (back pressed) does
			// nothing.
			int result = 0;
			
			data = HttpManager.getInstance(context).httpGetInputStream(url);
			
			if (data != null)
			{
				// got data -> stored them into cache
				if (CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data))
				{
					data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				}
				
				findViewsByID();
				if (!generateContent())
				{
					result = 1;
				}
			}
			else
			{
				// retrieve cache
				data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				
				if (data != null)
				{
					findViewsByID();
					if (!generateContent())
					{
						result = 1;
					}
				}
				else
				{
					// No download and no cache means there is nothing to show.
					result = 1;
				}
			}
			
			// Only a successful result is overridden, so failures still show the message.
			if (result == 0 && backPressed)
			{
				result = -1;
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			// Runs on the UI thread, where the views can be changed.
			if (result == 0)
			{
				createView();
			}
			else if (result == 1)
			{
				// Replaces the loading indicator with the error message layout.
				LinearLayout linearLayoutLoading = (LinearLayout)findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout)findViewById(R.id.linearLayoutMessage);
				
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}
	}
}
