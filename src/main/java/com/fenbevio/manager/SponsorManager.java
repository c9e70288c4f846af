/*
 * Reads a JSON document from the app-private file "plist" once, when getInstance first builds the
 * shared instance, and keeps only its "sponsors" object. getSponsor looks up one sponsor by key,
 * and getResortDetailCellImage reads one string field from that result. update() drops the
 * instance so the next getInstance reads the file again. Any read or parse failure leaves sponsors
 * null, so every lookup then returns null.
 */
package com.fenbevio.manager;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SponsorManager {
	/*
	 * singleton
	 */
	private static SponsorManager instance= null;
	/*
	 * attributes
	 */
	private JSONObject sponsors= null;
	
	/**
	 * Builds the shared instance from the first caller's context; later calls get that same
	 * instance whatever context they pass, until update() clears it.
	 */
	public static SponsorManager getInstance(Context context) {
		if(instance == null) {
			instance= new SponsorManager(context);
	   }
		return instance;
	}
	
	/*
	 * constructor
	 */
	private SponsorManager(Context context) {
		try {
			FileInputStream fis = context.openFileInput("plist");
			String plistString = inputStreamToString(fis);
			fis.close();
			
			// The text is tokenized twice: first to confirm that the top-level value is an object,
			// then again to cast it. A top-level array or primitive is ignored and sponsors stays
			// null.
			if (new JSONTokener(plistString).nextValue() instanceof JSONObject) {
				JSONObject json = (JSONObject)new JSONTokener(plistString).nextValue();
				
				if(!json.isNull("sponsors")) sponsors= json.getJSONObject("sponsors"); 
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * readLine strips line terminators, so lines are joined without separators. An IOException
	 * partway through returns whatever text was read before it.
	 */
	private String inputStreamToString(InputStream is) {
	    String line = "";
	    StringBuilder total = new StringBuilder();
	    // Wrap a BufferedReader around the InputStream

	    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
	    // Read stream until the end
	    try {
	    while ((line = rd.readLine()) != null) { 
	        total.append(line); 
	    }
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	    // Return full string
	    return total.toString();
	}

	public JSONObject getSponsor(String sponsorKey) {
		// Null covers three cases: no sponsors object was loaded, the key is absent, or the key is
		// JSON null. A value that is not an object makes getJSONObject throw, which also ends in
		// null.
		if((sponsors == null) || sponsors.isNull(sponsorKey)) return null;
		
		try {
			return sponsors.getJSONObject(sponsorKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public String getResortDetailCellImage(String sponsorKey) {
		JSONObject sponsor= getSponsor(sponsorKey);
		
		// Returns null both when the sponsor is missing and when it has no image field, so callers
		// cannot tell the two apart.
		if((sponsor != null) && !sponsor.isNull("resortDetailCellImage")) {
			try {
				return sponsor.getString("resortDetailCellImage");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

    /**
     * Only the static reference is cleared; code still holding the old instance keeps the old
     * data.
     */
    public static void update() {
	   	instance= null;
    }
    
}
