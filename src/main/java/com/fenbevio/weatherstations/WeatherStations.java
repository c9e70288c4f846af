/*
 * Shows a swipeable gallery of weather stations read from an XML feed whose address arrives in the
 * launching intent's "url" extra. onCreate starts LoadXmlTask, which gets the feed from
 * HttpManager or, failing that, from CacheManager. generateContent then turns each cam element
 * into a WeatherStationsItem and builds the adapter and a row of navigation dots, which createView
 * attaches to the screen. After that, LoadImagesTask downloads one preview picture per station and
 * refreshes the adapter after each. The adapter calls back into setNavigationPoint and
 * imageTouched, and the backPressed flag lets both tasks stop early.
 */
package com.fenbevio.weatherstations;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenbevio.R;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.UnitsManager;
import com.fenbevio.picturegallery.PictureGallery;
import com.fenbevio.statistics.ActivityStatistics;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WeatherStations extends ActivityStatistics
{
	/**
	 * Set to this activity in onCreate and passed to the adapter, which casts it back to
	 * WeatherStations.
	 */
	private Context					context;
	
	private FrameLayout				frameLayoutLoading;
	private Gallery					gallery;
	private LinearLayout			linearLayoutNavigationPoints;
	
	private String 					url;
	/**
	 * Feed stream handed from LoadXmlTask to generateContent; it is replaced by the cached copy
	 * when saving to the cache succeeds.
	 */
	private InputStream 			data;
	
	/**
	 * Set in onBackPressed and checked by both background tasks, which then return -1 and skip all
	 * view work.
	 */
	private boolean 				backPressed = false;
	
	/**
	 * Holds one item per cam element, in document order. The adapter receives this same list and
	 * LoadImagesTask later sets bitmaps on its items.
	 */
	private List<WeatherStationsItem> 	listWeatherStationsItem = new ArrayList<WeatherStationsItem>();
	private WeatherStationsAdapter		adapter;
	/**
	 * Navigation dots, one per item, built in generateContent and added to
	 * linearLayoutNavigationPoints in createView.
	 */
	private List<ImageView> 			listImageView = new ArrayList<ImageView>();
	
	private LinearLayout.LayoutParams 	layoutParams;
	private ImageView					imageView;
	/**
	 * Index of the currently tinted dot; it starts at 0 because generateContent tints the first
	 * dot.
	 */
	private int 						prevPosition = 0;
	
	/**
	 * Input patterns tried in this order by functionDate; they differ only in whether the month
	 * and day fields are written as MM/M and dd/d.
	 */
	private SimpleDateFormat 			simpleDateFormatIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private SimpleDateFormat 			simpleDateFormatIn2 = new SimpleDateFormat("yyyy-M-dd'T'HH:mm:ss");
	private SimpleDateFormat 			simpleDateFormatIn3 = new SimpleDateFormat("yyyy-MM-d'T'HH:mm:ss");
	private SimpleDateFormat 			simpleDateFormatIn4 = new SimpleDateFormat("yyyy-M-d'T'HH:mm:ss");
	/**
	 * Short output form, e.g. day 7, month 5 at 14:30 is written as 07.05. 14:30.
	 */
	private SimpleDateFormat 			simpleDateFormatOut = new SimpleDateFormat("dd.MM. HH:mm");
	/**
	 * Second output pattern, read from the simple_date_format string resource in onCreate, since
	 * it needs getResources().
	 */
	private SimpleDateFormat			simpleDateFormatOut2;
	
	/**
	 * One decimal digit with at least one integer digit, e.g. 7 becomes 7.0 and 0.46 becomes 0.5;
	 * the decimal separator follows the default locale.
	 */
	private DecimalFormat				decimalFormat = new DecimalFormat("0.0");
	
	private LoadImagesTask				loadImagesTask;
	private	LoadXmlTask					loadXmlTask;
	/**
	 * Time of the last touch on a loaded image, set by imageTouched; a gallery click opens the
	 * pictures only within 500 ms of it.
	 */
	private long						timestamp = 0;
	
	private Intent						intent;
			
	//**********************************************************************************************
	
	// Called when the activity is first created
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.weather_stations );
		initializeActionBar( true, false );
		
		context = this;
		
		simpleDateFormatOut2 = new SimpleDateFormat( getResources().getString(R.string.simple_date_format) );
		
		loadXmlTask = new LoadXmlTask();
		loadXmlTask.execute();
	}
	
	//**********************************************************************************************
	
	private void findViewsByID()
	{
		frameLayoutLoading = (FrameLayout) findViewById( R.id.frameLayoutLoading );
		gallery = (Gallery) findViewById( R.id.gallery );
		linearLayoutNavigationPoints = (LinearLayout) findViewById( R.id.linearLayoutNavigationPoints );
	}
	
	//**********************************************************************************************
	
	private boolean generateContent()
	{	
		// Parses data into listWeatherStationsItem and prepares the dots and the adapter. It
		// returns false when the XML is malformed, reading fails, or no cam element was found.
		boolean success = true;
		
		final UnitsManager unitsManager = UnitsManager.getInstance(context);
		
		try
		{
	    	final XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
	    	xmlPullParserFactory.setNamespaceAware( true );
	    	final XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
	    	
	    	// A null encoding tells the parser to work out the encoding from the document itself.
	    	xmlPullParser.setInput( data, null );
	
	    	// Values of the cam being read. Each stays empty when its tag is missing, and all are
	    	// reset at the closing cam tag so nothing carries over to the next station.
	    	String 		name = "";
	    	String 		date = "";
	    	String 		meter = "";
	    	String 		temperatur = "";
	    	String 		luftfeuchte = "";
	    	String 		wind = "";
	    	String		windrichtung = "";
	    	String 		luftdruck = "";
	    	
	    	Vector<String>	vectorUrls = new Vector<String>();
	    	String[]		urls;
	    	String[]		captions;
	    	String			video = "";
	    	
	    	// True between images and its closing tag. In that span only image tags are read, so
	    	// for example a name tag inside images is ignored.
	    	boolean			insideImages = false;
	    	
	    	int	eventType = xmlPullParser.getEventType();	    	
	    	while ( eventType != XmlPullParser.END_DOCUMENT )
	    	{
	    		if (eventType == XmlPullParser.START_TAG)
	    		{
	    			if ( xmlPullParser.getName().compareToIgnoreCase("images") == 0 )
	    			{
	    				insideImages = true;
	    			}
	    			else
	    			if ( insideImages == true )
	    			{
		    			if ( xmlPullParser.getName().compareToIgnoreCase("image") == 0 )
		    			{
		    				// Inserting at index 0 reverses document order: images A then B give
		    				// urls [B, A]. getUrl later takes urls[0], so the preview is the last
		    				// image listed.
		    				vectorUrls.add( 0, xmlPullParser.nextText() );
		    			}
	    			}	    			
	    			else
		    		if ( xmlPullParser.getName().compareToIgnoreCase("name") == 0 )
		    		{
		    			name = xmlPullParser.nextText();
		    		}
		    		else
		    		if ( xmlPullParser.getName().compareToIgnoreCase("date") == 0 )
		    		{
		    			date = xmlPullParser.nextText();
		    		}
		    		else
		    		if ( xmlPullParser.getName().compareToIgnoreCase("meter") == 0 )
		    		{
		    			meter = xmlPullParser.nextText();

		    			try
		    			{
		    				// Converted through UnitsManager. If the text is not an integer, the
		    				// stack trace is printed and the raw text is kept.
		    				meter = String.valueOf( unitsManager.getAltitude( Integer.parseInt(meter) ) );
		    			}
		    			catch (NumberFormatException e)
		    			{
		    				e.printStackTrace();
		    			}
		    		}
		    		else		    		
		    		if ( xmlPullParser.getName().compareToIgnoreCase("temperatur") == 0 )
		    		{
		    			temperatur = xmlPullParser.nextText();

		    			try
		    			{
		    				// Temperature, and wind below, follow the same rule but parse the text
		    				// as a float.
		    				temperatur = String.valueOf( unitsManager.getTemperature( Float.parseFloat(temperatur) ) );
		    			}
		    			catch (NumberFormatException e)
		    			{
		    				e.printStackTrace();
		    			}
		    		}
		    		else		    		
		    		if ( xmlPullParser.getName().compareToIgnoreCase("luftfeuchte") == 0 )
		    		{
		    			luftfeuchte = xmlPullParser.nextText();
		    		}
		    		else	    		
		    		if ( xmlPullParser.getName().compareToIgnoreCase("wind") == 0 )
		    		{
		    			wind = xmlPullParser.nextText();
		    			
		    			try
		    			{
		    				wind = String.valueOf( unitsManager.getDistance( Float.parseFloat(wind) ) );
		    			}
		    			catch (NumberFormatException e)
		    			{
		    				e.printStackTrace();
		    			}
		    		}
		    		else
		    		if ( xmlPullParser.getName().compareToIgnoreCase("windrichtung") == 0 )
		    		{
		    			windrichtung = xmlPullParser.nextText();
		    		}
		    		else
		    		if ( xmlPullParser.getName().compareToIgnoreCase("luftdruck") == 0 )
		    		{
		    			luftdruck = xmlPullParser.nextText();
		    		}
		    		else
		    		if ( xmlPullParser.getName().compareToIgnoreCase("video") == 0 )
		    		{
		    			video = xmlPullParser.nextText();
		    		}
	    		}
	    		else
	    		if ( eventType == XmlPullParser.END_TAG )
	    		{
		    		// A closing cam tag finishes one station: its collected values are rounded and
		    		// stored as a new item.
		    		if ( xmlPullParser.getName().compareToIgnoreCase("cam") == 0 )
		    		{
		    			urls = vectorUrls.toArray( new String[vectorUrls.size()] );
		    			
		    			// Holds one null caption per URL, so the two arrays passed on later have
		    			// equal length.
		    			captions = new String[urls.length];
		    			
		    			// Each reading is rounded to one decimal with decimalFormat. Text that
		    			// does not parse, such as an empty value or "-", is left unchanged by the
		    			// empty catch blocks.
		    			try
		    			{
		    				temperatur = decimalFormat.format( Double.parseDouble(temperatur) );
		    			}
		    			catch (Exception e)
		    			{
		    				
		    			}
		    			
		    			try
		    			{		    				
		    				luftfeuchte = decimalFormat.format( Double.parseDouble(luftfeuchte) );
		    			}
		    			catch (Exception e)
		    			{
		    				
		    			}
		    			
		    			try
		    			{
		    				wind = decimalFormat.format( Double.parseDouble(wind) );
		    			}
		    			catch (Exception e)
		    			{
		    				
		    			}
		    			
		    			try
		    			{
		    				luftdruck = decimalFormat.format( Double.parseDouble(luftdruck) );
		    			}
		    			catch (Exception e)
		    			{
		    				
		    			}
		    			
		    			// functionDate runs twice on the same raw date, giving the short form and
		    			// the resource-pattern form; the item stores the second in front of the
		    			// first.
		    			WeatherStationsItem weatherStationsItem = new WeatherStationsItem(
		    				name, 
		    				functionDate( date, simpleDateFormatOut ),
		    				functionDate( date, simpleDateFormatOut2 ),
		    				meter, 
		    				temperatur, 
		    				luftfeuchte, 
		    				wind, 
		    				windrichtung, 
		    				luftdruck, 
		    				urls, 
		    				captions,
		    				video);
		    			
		    			listWeatherStationsItem.add( weatherStationsItem );
		    			
		    			name = "";
		    			date = "";
				    	meter = "";
				    	temperatur = "";
				    	luftfeuchte = "";
				    	wind = "";
				    	windrichtung = "";
				    	luftdruck = "";
				    	vectorUrls = new Vector<String>();
				    	video = "";
		    		}
		    		else
		    		if ( xmlPullParser.getName().compareToIgnoreCase("images") == 0 )
		    		{
		    			insideImages = false;
		    		}
	    		}

	    		// nextText leaves the parser on the end tag of the element it read, so this call
	    		// moves past it to the next event.
	    		eventType = xmlPullParser.next();
	    	}
	    	
	    	// An empty list counts as failure, so the error message is shown instead of an empty
	    	// gallery.
	    	if ( listWeatherStationsItem.size() == 0 )
	    	{
	    		success = false;
	    	}
	    	else
	    	{
				// Dots are 10dp squares converted to pixels for the screen density, e.g. 30px at
				// density 3.
				float pixelsDp = 10.0f;
				float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelsDp, getResources().getDisplayMetrics());
				layoutParams = new LinearLayout.LayoutParams( (int)pixels, (int)pixels );
				
				imageView = new ImageView( context );
				imageView.setLayoutParams( layoutParams );
				imageView.setImageDrawable( getResources().getDrawable(R.drawable.navigation_point) );
	    		// Only the first dot starts tinted, matching prevPosition 0.
	    		imageView.setColorFilter( getResources().getColor(R.color.weatherstations_navigation_point_on), android.graphics.PorterDuff.Mode.SRC_ATOP );
	    		listImageView.add( imageView );
				
		    	pixelsDp = 5.0f;
		    	pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelsDp, getResources().getDisplayMetrics());
		    	// All dots share this single LayoutParams object. The 5dp left margin set here
		    	// therefore also applies to the first dot, even though it was created earlier.
		    	layoutParams.setMargins( (int)pixels, 0, 0, 0 );
				
				// Starts at 1 because the first, tinted dot was created above.
				for ( int i = 1; i < listWeatherStationsItem.size(); i++ )
				{
					imageView = new ImageView( context );
					imageView.setLayoutParams( layoutParams );
					imageView.setImageDrawable( getResources().getDrawable(R.drawable.navigation_point) );
		    		listImageView.add( imageView );
				}

				@SuppressWarnings("deprecation")
				final Display display = getWindowManager().getDefaultDisplay();
				pixelsDp = 40.0f;
				pixels = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, pixelsDp, getResources().getDisplayMetrics());
				// Picture width is the display width minus 40dp, and height is 80% of that width.
				// For example, 1080px at density 3 gives 1080 - 120 = 960 by 768.
				final int width = (int)( display.getWidth() - pixels );
				final int height = (int)(width * 0.8f);							
				
				adapter = new WeatherStationsAdapter( context, listWeatherStationsItem, width, height );
	    	}
	    }
	    catch (XmlPullParserException e)
	    {
	        e.printStackTrace();
	        success = false;
	    }
	    catch (final IOException e)
	    {
	        e.printStackTrace();
	        success = false;
	    }
	    
	    return success;
	}
	
	//**********************************************************************************************
	
	private void createView()
	{
		// Runs on the UI thread from onPostExecute and relies on generateContent having filled
		// listImageView and adapter first.
		for ( int i = 0; i < listImageView.size(); i++ )
		{
			linearLayoutNavigationPoints.addView( listImageView.get(i) );
		}
		
		gallery.setAdapter( adapter );
		
		gallery.setOnItemClickListener
		(
			new AdapterView.OnItemClickListener()
			{
				public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id)
				{
					// Opens the picture gallery only if the adapter reported a touch on a loaded
					// image within the last 500 ms. Clicks on a station without a picture never
					// update timestamp, so they are ignored.
					if ( System.currentTimeMillis() - timestamp < 500 )
					{
						final WeatherStationsItem weatherStationsItem = (WeatherStationsItem) parent.getItemAtPosition( position );
						
						intent = new Intent().setClass(context, PictureGallery.class);
			    		// Passes every image URL of the station together with the caption array of
			    		// the same length.
			    		intent.putExtra( "urls", weatherStationsItem.getUrls() );
			    		intent.putExtra( "captions", weatherStationsItem.getCaptions() );
			    		setIgnoreOnRestartForCount();
			    		startActivity( intent );
					}
				}
			}
		);

		// Hides the loading overlay once the gallery and dots are in place.
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	//**********************************************************************************************
	
	public void setNavigationPoint( final int newPosition )
	{
		// Untints the dot at prevPosition and tints the one at newPosition. Both must be valid
		// child indexes, so this only works after createView has added the dots.
		ImageView imageView = (ImageView)linearLayoutNavigationPoints.getChildAt( prevPosition );
		imageView.clearColorFilter();

		imageView = (ImageView)linearLayoutNavigationPoints.getChildAt( newPosition );
		imageView.setColorFilter( getResources().getColor(R.color.weatherstations_navigation_point_on), android.graphics.PorterDuff.Mode.SRC_ATOP );

		prevPosition = newPosition;
	}		
	
	//**********************************************************************************************
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		
		// Set after the superclass call; the background tasks read it and avoid touching the
		// views.
		backPressed = true;
	}
	
	//**********************************************************************************************
	
	private String functionDate(final String date, SimpleDateFormat simpleDateFormatOut)
	{
		// Formats date with the given output pattern after trying the four input patterns in turn.
		// Text that checkIfUseful rejects, such as "-", or that no pattern can parse yields an
		// empty string.
		String dateComplete;
		
		if (checkIfUseful(date))
		{
			try
			{
				final Date dateIn = simpleDateFormatIn.parse(date);
				dateComplete = simpleDateFormatOut.format(dateIn);
			}
			catch (ParseException e)
			{
				try
				{
					final Date dateIn = simpleDateFormatIn2.parse(date);
					dateComplete = simpleDateFormatOut.format(dateIn);
				}
				catch (ParseException e2)
				{
					try
					{
						final Date dateIn = simpleDateFormatIn3.parse(date);
						dateComplete = simpleDateFormatOut.format(dateIn);
					}
					catch (ParseException e3)
					{
						try
						{
							final Date dateIn = simpleDateFormatIn4.parse(date);
							dateComplete = simpleDateFormatOut.format(dateIn);
						}
						catch (ParseException e4)
						{
							dateComplete = "";
						}
					}
				}
			}
		}
		else
		{
			dateComplete = "";
		}
		
		return dateComplete;
	}
	
	//**********************************************************************************************
	
	private boolean checkIfUseful(final String string)
	{
		// Empty text and a lone "-" count as no value; the argument must not be null, since
		// length() is called on it.
		return ((string.length() != 0) && (string.compareToIgnoreCase("-") != 0));
	}
	
	//**********************************************************************************************
	
	private class LoadXmlTask extends AsyncTask<Void, Void, Integer>
	{
		/**
		 * Runs off the UI thread. It returns 0 on success, 1 when no usable feed was obtained or
		 * parsed, and -1 when back was pressed meanwhile.
		 */
		@Override
		protected Integer doInBackground(Void... arg0)
		{
			// Requires the launching intent to carry a "url" extra.
			url = getIntent().getExtras().getString("url");
			data = HttpManager.getInstance(context).httpGetInputStream( url );
			
			if ( data != null )
	    	{
	    		// After a successful save, the feed is parsed from the cached copy rather than the
	    		// network stream. If saving fails, the network stream is parsed directly.
	    		if ( CacheManager.getInstance( getApplicationContext() ).saveInputStream( url, data ) == true )
	    		{
	    			data = CacheManager.getInstance( getApplicationContext() ).retrieveInputStream( url );
	    		}
	    		
				findViewsByID();
				
		    	if ( generateContent() == false )
		    	{
		    		return 1;
				}
	    	}
	    	else
	    	{
	    		// Without a network response, the last cached copy for the same URL is parsed
	    		// instead.
	    		data = CacheManager.getInstance( getApplicationContext() ).retrieveInputStream( url );

	    		// The request returned no data and no data for the url were found in the cache
	    		if ( data == null )
	    		{
	    			return 1;
	    		}
				
				findViewsByID();
				
	    		if ( generateContent() == false )
	    		{
	    			return 1;
	    		}
	    	}
			
			// A back press during loading gives -1, which onPostExecute ignores.
			return ( backPressed == true ) ?  -1 : 0;
		}
		
		//******************************************************************************************
		
		@Override
		protected void onPostExecute(Integer result)
		{
			// Builds the views before starting image loading, so LoadImagesTask refreshes an
			// adapter that is already attached to the gallery.
			if ( result == 0 )
			{
				createView();
				
				loadImagesTask = new LoadImagesTask();
				loadImagesTask.execute();
			}
			else if ( result == 1 )
			{
				// On failure, the spinner area is swapped for the message area.
				final LinearLayout linearLayoutLoading = (LinearLayout) findViewById( R.id.linearLayoutLoading );
				final LinearLayout linearLayoutMessage = (LinearLayout) findViewById( R.id.linearLayoutMessage );
				
				linearLayoutLoading.setVisibility( View.GONE );
				linearLayoutMessage.setVisibility( View.VISIBLE );
			}
		}		
	}
	
	//**********************************************************************************************
	
	private class LoadImagesTask extends AsyncTask<Void, Void, Integer> 
	{            
	    /**
	     * Loads pictures one station at a time in list order, checking backPressed before each
	     * station.
	     */
	    @Override
	    protected Integer doInBackground(Void... arg0)
	    {
	    	/**
	         * Load the bitmap for each item
	         */
	    	Bitmap bitmap;
	    	WeatherStationsItem weatherStationsItem;
	    	String url;
	    	
	        for ( int i = 0; i < listWeatherStationsItem.size(); i++ )
	        {
	        	if ( backPressed == true )
	    		{
	    			return -1;
	    		}
	        	
	        	weatherStationsItem = listWeatherStationsItem.get(i);
	        	
	        	// Only the first URL, which is the last image in the feed, is used as the preview.
	        	url = weatherStationsItem.getUrl();
	        	
	        	if ( url != null )
	        	{
	        		final byte[] data = HttpManager.getInstance(context).httpGetByteArray(url);
	        		if ( data != null )
	        		{
	        			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
	        			
	        			// decodeByteArray returns null when the bytes cannot be decoded. The retry
	        			// works on a one-byte-longer copy, and if it also fails the bitmap stays
	        			// null.
	        			if ( bitmap == null )
	        			{
	        				// Decoding failed. Append a trailing 0xD9 byte and retry.
	        				final byte eofByte[] = { (byte)0xD9 };
	        				final byte[] data2 = new byte[data.length + 1];
	        				System.arraycopy(data, 0, data2, 0, data.length);
	        				System.arraycopy(eofByte, 0, data2, data2.length - 1, eofByte.length);
	        				
	        				bitmap = BitmapFactory.decodeByteArray(data2, 0, data2.length);
	        			}
	        		}
	        		else
	        		{
	                	bitmap = null;
	        		}
	        		
	                // bitmapLoaded is set even when bitmap is null, so the adapter drops the
	                // spinner and shows its message.
	                weatherStationsItem.setBitmap( bitmap );
	                weatherStationsItem.setBitmapLoaded( true );
	        	}
	        	else
	        	{
	        		// Stations without any image URL are marked loaded too, which ends their
	        		// spinner.
	        		weatherStationsItem.setBitmapLoaded( true );
	        	}
	        	 
	            // Each finished station triggers onProgressUpdate, which redraws the gallery on
	            // the UI thread.
	            publishProgress();
	        }
	        
	        return 0;
	    }
	    
	    //**********************************************************************************************
	    
	    @Override
	    protected void onProgressUpdate( Void... values )
	    {
	    	adapter.notifyDataSetChanged();
	    }	    
	    
	    //**********************************************************************************************
	    
	    @Override
	    protected void onPostExecute( Integer result )
	    {
	    	
	    }
	}

	//**********************************************************************************************
	
	public void imageTouched()
	{
		// Called by the adapter's touch listener on a loaded image; the gallery click handler
		// compares the current time against this value.
		timestamp = System.currentTimeMillis();
	}
}
