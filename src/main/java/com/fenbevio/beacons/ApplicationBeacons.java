/*
 * Runs beacon detection for the whole application: initializeBeacons configures the library's
 * BeaconManager and starts a RegionBootstrap over the given regions, whose enter and exit
 * callbacks start and stop ranging. A ranging pass that sees beacons posts each beacon's three
 * identifiers to a server in a background task and then stops ranging that region. A returned
 * message becomes a system notification, and tapping it opens either an activity chosen by
 * TypeManager from the server's action or DialogActivity showing the text. initializeBeacons must
 * run before any callback, because the callbacks use the beaconManager it sets.
 */
package com.fenbevio.beacons;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.fenbevio.R;
import com.fenbevio.dialog.DialogActivity;
import com.fenbevio.manager.TypeManager;
import com.branofen.manager.HttpManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ApplicationBeacons extends Application implements BootstrapNotifier, RangeNotifier {
	private BeaconManager beaconManager;
    private RegionBootstrap regionBootstrap;
    /**
     * Incremented once per notification so each PendingIntent gets its own request code; it lives
     * only in memory and restarts at zero with the process.
     */
    private int notificationRequestCode = 0;
    /**
     * When true, enter, exit and found events each also post a notification with a fixed text that
     * opens DialogActivity.
     */
    private boolean debug = false;    
    private BackgroundPowerSaver backgroundPowerSaver;

    
    public void initializeBeacons(ArrayList<Region> regions) {
    	beaconManager = BeaconManager.getInstanceForApplication(this);
        // In the library's layout syntax this matches packets whose bytes 2-3 are 0215 and reads
        // three identifiers, a 16-byte one at bytes 4-19 and 2-byte ones at 20-21 and 22-23, plus
        // the power byte at 24; didRangeBeaconsInRegion sends them as uuid, major and minor.
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        backgroundPowerSaver = new BackgroundPowerSaver(this);
       
        // disableRegions runs first, so a bootstrap left by an earlier call is disabled before the
        // new one is created over regions.
        disableRegions();
    	regionBootstrap = new RegionBootstrap(this, regions);

    }

    
	/**
	 * Leaves regionBootstrap non-null but disabled, so this method and initializeBeacons can
	 * always call disable on it again without a null check failing.
	 */
	public void disableRegions() {
        // register a placeholder region and disable the bootstrap right away
		if (regionBootstrap != null) regionBootstrap.disable();
		regionBootstrap = new RegionBootstrap(this, new Region("null", null, null, null));
		regionBootstrap.disable();
	}
    

    /**
     * Ranging starts only on a region entry, so identifiers are read only after this callback; if
     * starting throws RemoteException, the notifier line is skipped and the error is only printed.
     */
    @Override
    public void didEnterRegion(Region region) {
    	if (debug) createNotification("enter region", null, null);
        
    	try {
    		beaconManager.startRangingBeaconsInRegion(region);
			beaconManager.setRangeNotifier(this);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    	
    }


    /**
     * Ranging for the region may already have been stopped by didRangeBeaconsInRegion after its
     * first pass that found beacons.
     */
    @Override
    public void didExitRegion(Region region) {
    	if (debug) createNotification("exit region", null, null);
		
		try {
			beaconManager.stopRangingBeaconsInRegion(region);
		} catch (RemoteException e) {
			e.printStackTrace();
		}	
    }


    /**
     * Region state reports are ignored; only enter and exit events drive ranging.
     */
    @Override
    public void didDetermineStateForRegion(int state, Region region) {
    }
    
    
    /**
     * A null type gives a plain notification that opens DialogActivity with the message as its
     * text extra; otherwise TypeManager builds the intent from type and url, and if it returns
     * null the same DialogActivity intent is used instead.
     */
    private void createNotification(String message, String type, String url) {
    	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    Notification notification = new Notification(R.drawable.ic_launcher, message, System.currentTimeMillis());
	    Intent intent = new Intent();
	    
	    if (type == null) {
	    	intent = new Intent(getApplicationContext(), DialogActivity.class);
	    	intent.putExtra("text", message);
	    } else {
	    	intent = TypeManager.getInstance(getApplicationContext()).getIntent(type, url, "", -1, -1, null);
	    }
	    if (intent == null) {
	    	intent = new Intent(getApplicationContext(), DialogActivity.class);
	    	intent.putExtra("text", message);
	    }
	    
	    // A distinct request code per notification keeps the extras of pending intents that are
	    // still showing from being overwritten.
	    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationRequestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	    notification.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.app_name), message, pendingIntent);
	    notification.defaults |= Notification.DEFAULT_SOUND;
	    notification.defaults |= Notification.DEFAULT_VIBRATE;

	    // A fresh random tag with id 0 makes every call post a new notification instead of
	    // replacing an earlier one, so repeated hits stack up.
	    notificationManager.notify(UUID.randomUUID().toString(), 0, notification);
	    
    }
    
    
    /**
     * A NullPointerException while reading one beacon's identifiers skips only that beacon.
     * Ranging stops after the first pass that sees at least one beacon; an empty pass leaves
     * ranging running so the next pass tries again.
     */
    @Override
	public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
		if (beacons.size() > 0) {
			for (Beacon beacon:beacons) {
				try {
					beaconFound(beacon.getId1().toString(), beacon.getId2().toString(), beacon.getId3().toString());
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
			
			try {
				beaconManager.stopRangingBeaconsInRegion(region);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
		}
		
	}
    
    
    /**
     * Posts uuid, major and minor as form fields to url_base followed by url_beacon_found off the
     * main thread, then notifies on the main thread in onPostExecute. A null HTTP response, a
     * non-null status, or a JSONException gives a null result, and nothing is posted.
     */
    private void beaconFound(String uuid, String major, String minor) {
    	if (debug) createNotification("beacon found", null, null);
    	
    	new AsyncTask<String, Void, String[]>() {
			@Override
        	protected void onPostExecute(String[] result) {
        		if (result != null) {
        			createNotification(result[0], result[1], result[2]);
        		}
        	}
    		
		
			@Override
			protected String[] doInBackground(String... params) {
				String urlString = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_beacon_found);
				
				HashMap<String, String> formData = new HashMap<String, String>();
				formData.put("uuid", params[0]);
				formData.put("major", params[1]);
				formData.put("minor", params[2]);

				
				String json = HttpManager.getInstance(getApplicationContext()).httpPost(urlString, formData, null);
				if (json == null) {
					return null;
				} else {
					try {
	                    JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();
	                    // A message is shown only when status is absent or null. Example:
	                    // {"message":"Hi"} yields {"Hi", null, ""}, a plain text notification,
	                    // while {"message":"Hi","action":{"type":"t","url":"u"}} yields
	                    // {"Hi","t","u"}, which TypeManager turns into an intent.
	                    if (jsonObject.isNull("status")) {
	                    	String[] messageAction = new String[3];
	                    	
	                    	// A missing message throws JSONException, which the catch below turns
	                    	// into null, so no notification appears.
	                    	messageAction[0] = jsonObject.getString("message");

	                    	if (!jsonObject.isNull("action")) {
		                    	jsonObject = jsonObject.getJSONObject("action");
		                    	messageAction[1] = jsonObject.getString("type");
		                    	if (!jsonObject.isNull("url")) {
		                    		messageAction[2] = jsonObject.getString("url");
		                    	} else {
		                    		messageAction[2] = "";
		                    	}
		                    	
	                    	} else {
	                    		messageAction[1] = null;
		                    	messageAction[2] = "";	                    		
	                    	}

	                    	return messageAction;
	                    } else {
	                    	return null;
	                    }
					} catch (JSONException e) {
	                    e.printStackTrace();
	                    return null;
	                }						
				}
			}
			
		}.execute(uuid, major, minor);
    	
    }
    
    

}
