package com.fenbevio.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenbevio.R;

import java.util.Locale;

/**
 * Process-wide singleton holding the unit choice and the labels that go with it, all fixed when
 * the instance is built from the stored preferences.
 */
public class UnitsManager 
{
	private String defaultTemperature = "celsius";
	private String defaultDistance = "kilometers";
    private boolean celsius, kilometers;
    private String celsiusFahrenheit;
    private String centimeterInch;
    private String kilometerMile;
    private String meterYard;
    private String meterFoot;
    private String kilometersMilesPerHour;

    /**
     * Only a "celsius" or "kilometers" preference, in any case, selects metric; any other stored
     * value selects Fahrenheit or imperial units.
     */
    private UnitsManager(Context context)
    {
    	SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
    	
    	// If units are shown and we are in the US, default to Fahrenheit and miles.
    	if(context.getResources().getBoolean(R.bool.show_units) && (Locale.getDefault().getCountry().compareTo("US") == 0))
    	{
    		defaultTemperature = "fahrenheit";
    		defaultDistance = "miles";
    	}
    	
    	// Get current temperature units shared preference, if does not exists we use Fahrenheit for USA locale region, Celsius for the rest if TemperatureUnits.
    	if(sharedPreferences.getString("temperature", defaultTemperature).compareToIgnoreCase("celsius") == 0)
    	{
    		celsius = true;
    		celsiusFahrenheit = "°C";
    	}
    	else
    	{
    		celsius = false;
    		celsiusFahrenheit = "°F";
    	}
    	
    	// Get current distance units shared preference, if does not exists we use miles for USA locale region, kilometers for the rest.
    	if(sharedPreferences.getString("distance", defaultDistance).compareToIgnoreCase("kilometers") == 0)
    	{
    		kilometers = true;
    		centimeterInch = "cm";
    		kilometerMile = "km";
    		meterYard = "m";
    		meterFoot = "m";
    		kilometersMilesPerHour = "km/h";
    	}
    	else
    	{
    		kilometers = false;
    		centimeterInch = "in";
    		kilometerMile = "mi";
    		meterYard = "yd";
    		meterFoot = "ft";
    		kilometersMilesPerHour = "mph";
    	}
    }
    
    static private UnitsManager instance = null;

    /**
     * The context is only used on first creation; later calls return the cached instance whatever
     * context is passed.
     */
    static public UnitsManager getInstance(Context context)
    {
        if (instance == null) 
        	instance = new UnitsManager(context);
        
        return instance;
    }
    
    /** Drops the cached instance so the preferences are read again. */
    static public void update()
    {
    	instance = null;
    }
    
    public int getTemperature(int t)
    {
    	if(celsius)
    		return(t);
    	else
    		return((int)Math.round((((double)t) * 1.8) + 32));
    }
    
    public float getTemperature(float t)
    {
    	if(celsius)
    		return(t);
    	else
    		return((float)((((double)t) * 1.8) + 32));
    }
    
    public String getCelsiusFahrenheit()
    {
    	return(celsiusFahrenheit);
    }
    
    public int getSnowHeight(int h)
    {
    	if(kilometers)
    		return(h);
    	else if(h != 0)
    		return(Math.max((int)Math.round(((double)h) / 2.54), 1));
    	else
    		return(h);
    }
    
    public String getCentimeterInch()
    {
    	return(centimeterInch);
    }
    
    public float getDistance(float d)
    {
    	if(kilometers)
    		return(d);
    	else if(d != 0)
    		return((float)Math.max(((double)d) / 1.609344, 0.1));
    	else
    		return(d);
    }
    
    /** Converts to miles; a non-zero result is at least one unit of the last of decimals decimal places. */
    public float getDistance(float d, int decimals)
    {
    	if(kilometers)
    		return(d);
    	else if(d != 0)
    	{
    		float minimum = 1;
    		
    		// Example: decimals = 2 gives minimum = 0.01, so the smallest non-zero result is 0.01 miles.
    		// With decimals <= 0 the floor is 1.
    		for(int i = 0; i<decimals; i++)
    			minimum = minimum / (float)10;
    		
    		return((float)Math.max(((double)d) / 1.609344, (double)minimum));
    	}
    	else
    		return(d);
    }    
    
    public int getDistance(int d)
    {
    	if(kilometers)
    		return(d);
    	else if(d != 0)
    		return(Math.max((int)Math.round(((double)d) / 1.609344), 1));
    	else
    		return(d);
    }
    
    public String getKilometerMile()
    {
    	return(kilometerMile);
    }
    
    /** Converts meters to yards. */
    public int getDistance2(int d)
    {
    	if(kilometers)
    		return(d);
    	else if(d != 0)
    		return(Math.max((int)Math.round(((double)d) / 0.9144), 1));
    	else
    		return(d);
    }
    
    public String getMeterYard()
    {
    	return(meterYard);
    }
    
    public int getAltitude(int a)
    {
    	if(kilometers)
    		return(a);
    	else if(a != 0)
    		return((int)Math.round(((double)a) / 0.3048));
    	else
    		return(a);
    }
    
    public String getMeterFoot()
    {
    	return(meterFoot);
    }
    
    public String getKilometersMilesPerHour()
    {
    	return(kilometersMilesPerHour);
    }
}
