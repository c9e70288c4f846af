/*
 * Supplies the weather station gallery with one card per item, showing the station's picture or a
 * loading spinner and whichever readings are present. Unit labels are read from UnitsManager once,
 * in the constructor, and appended to the numbers. The context must be the WeatherStations
 * activity, because getItemId and the listeners cast it to report the current position, image
 * touches and livestream launches.
 */
package com.fenbevio.weatherstations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.livestream.Livestream;
import com.fenbevio.manager.UnitsManager;

import java.util.List;

public class WeatherStationsAdapter extends BaseAdapter
{
	private Context 						context;
	private LayoutInflater 					layoutInflater;
	private List<WeatherStationsItem>		list;
	/**
	 * One size for every picture, centred horizontally; width and height come from
	 * WeatherStations.
	 */
	private FrameLayout.LayoutParams		layoutParams;
	
	/**
	 * Unit labels are fixed at construction, so only an adapter created after a units change shows
	 * the new labels.
	 */
	private String							celsiusFahrenheit;
	private String							meterFoot;
	private String							kilometersMilesPerHour;

	//**********************************************************************************************
	
	public WeatherStationsAdapter(final Context context, final List<WeatherStationsItem> list, final int width, final int height)
	{
		this.context = context;
		layoutInflater = ((Activity)context).getLayoutInflater();
		this.list = list;
		layoutParams = new FrameLayout.LayoutParams( width, height, Gravity.CENTER_HORIZONTAL );
		
		final UnitsManager unitsManager = UnitsManager.getInstance(context);
		celsiusFahrenheit = unitsManager.getCelsiusFahrenheit();
		meterFoot = unitsManager.getMeterFoot();
		kilometersMilesPerHour = unitsManager.getKilometersMilesPerHour();
	}
	
	//**********************************************************************************************
	
	public int getCount()
	{
		return list.size();
	}

	//**********************************************************************************************
	
	public Object getItem(int position)
	{
		return list.get(position);
	}

	//**********************************************************************************************
	
	public long getItemId(int position)
	{
		((WeatherStations)context).setNavigationPoint( position );
		
		// The call above also moves the navigation dot to this position, so dot tracking depends
		// on the gallery asking for item ids.
		return position;
	}

	//**********************************************************************************************
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new view is inflated on every call instead of reusing convertView. Each optional
		// section starts in its layout state and is switched on below only when its value is
		// present.
		final View view = layoutInflater.inflate(R.layout.weather_stations_item, parent, false);
		
		final WeatherStationsItem item = list.get(position);

		final ImageView imageView = (ImageView) view.findViewById( R.id.imageView );
		imageView.setLayoutParams( layoutParams );
		
		// Until LoadImagesTask marks the item loaded, the spinner stays. Once it is loaded, a null
		// bitmap means there is no picture, and the message is shown instead.
		if ( item.isBitmapLoaded() )
		{
			final ProgressBar progressBar = (ProgressBar) view.findViewById( R.id.progressBar );
			progressBar.setVisibility( View.GONE );

			if ( item.getBitmap() != null )
			{
				imageView.setImageBitmap( item.getBitmap() );
				
				final ImageView imageViewExpand = (ImageView) view.findViewById( R.id.imageViewExpand );
				imageViewExpand.setVisibility( View.VISIBLE );
				
				final FrameLayout frameLayout = (FrameLayout) view.findViewById( R.id.frameLayout1 );
				// The touch listener feeds imageTouched. Returning false leaves the event
				// unconsumed, so the gallery still handles it and its item click sees the fresh
				// timestamp.
				frameLayout.setOnTouchListener
				(
					new View.OnTouchListener() 
					{
						@Override
						public boolean onTouch(View v, MotionEvent event) 
						{
							((WeatherStations)context).imageTouched();

							return false;
						}
					}
				);
			}
			else
			{
				final TextView textView = (TextView) view.findViewById( R.id.textViewMessage );
				textView.setVisibility( View.VISIBLE );
			}
		}
	    
		// A livestream button appears only for a usable video URL, which is passed to Livestream
		// as the "url" extra.
		if ( checkIfUseful( item.getVideo() ) )
		{
			final FrameLayout frameLayoutLivestream = (FrameLayout) view.findViewById( R.id.frameLayoutLivestream );
			frameLayoutLivestream.setOnClickListener
			(
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Intent intent = new Intent( context, Livestream.class );
						intent.putExtra( "url", item.getVideo() );
						((WeatherStations)context).setIgnoreOnRestartForCount();
						context.startActivity( intent );
					}
				}
			);
			
			frameLayoutLivestream.setVisibility( View.VISIBLE );
		}
		
		if ( checkIfUseful( item.getName() ) )
		{
			final TextView textView = (TextView) view.findViewById( R.id.textViewName );
			textView.setText( item.getName() );
			textView.setVisibility( View.VISIBLE );
		}
		
		if ( checkIfUseful( item.getMeter() ) )
		{
			final TextView textView = (TextView) view.findViewById( R.id.textViewAltitude );
			textView.setText( item.getMeter() + " " + meterFoot );
			textView.setVisibility( View.VISIBLE );
		}
		
		if ( checkIfUseful( item.getTemperatur() ) )
		{			
			final TextView textView = (TextView) view.findViewById( R.id.textViewTemperature );
			textView.setText( item.getTemperatur() + " " + celsiusFahrenheit );
			textView.setVisibility( View.VISIBLE );
		}
		
		if ( checkIfUseful( item.getDate() ) )
		{
			final TextView textView = (TextView) view.findViewById( R.id.textViewDate );
			textView.setText( item.getDate() );
	        textView.setVisibility( View.VISIBLE );
		}
		
		if ( checkIfUseful( item.getWind() ) )
		{
			final TextView textView = (TextView) view.findViewById( R.id.textViewWind );
			// For example, wind 12.5 and direction NW give 12.5, the speed unit label and NW,
			// separated by spaces; the direction is appended even when it is empty.
			textView.setText( item.getWind() + " " + kilometersMilesPerHour + " " + item.getWindrichtung() );
			
			final LinearLayout linearLayout = (LinearLayout) view.findViewById( R.id.linearLayoutWind );
			linearLayout.setVisibility( View.VISIBLE );
		}
		
		if ( checkIfUseful( item.getLuftdruck() ) )
		{
			final TextView textView = (TextView) view.findViewById( R.id.textViewAirPressure );
			textView.setText( item.getLuftdruck() + " hPa" );
			
			final LinearLayout linearLayout = (LinearLayout) view.findViewById( R.id.linearLayoutAirPressure );
			linearLayout.setVisibility( View.VISIBLE );
		}
		
		if ( checkIfUseful( item.getLuftfeuchte() ) )
		{
			final TextView textView = (TextView) view.findViewById( R.id.textViewHumidity );
			textView.setText( item.getLuftfeuchte() + " %" );
			
			final LinearLayout linearLayout = (LinearLayout) view.findViewById( R.id.linearLayoutHumidity );
			linearLayout.setVisibility( View.VISIBLE );
		}
		
		return view;
	}
	
	//**********************************************************************************************
	
	private boolean checkIfUseful(final String string)
	{
		// Same test as in WeatherStations: empty text or "-" means no value, and null is not
		// allowed.
		return ((string.length() != 0) && (string.compareToIgnoreCase("-") != 0)) ? true : false;
	}
}
