/* Stand-in for the AltBeacon Android Beacon Library's org.altbeacon.beacon.BeaconManager, which no
 * registry serves: one per application, keeping its parsers, its range notifier and the regions being
 * ranged. There is no Bluetooth scanning here, so nothing calls the notifier by itself. */
package org.altbeacon.beacon;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconManager {

	private static BeaconManager instance = null;

	private final Context context;
	private final List<BeaconParser> beaconParsers = new CopyOnWriteArrayList<BeaconParser>();
	private final List<Region> rangedRegions = new CopyOnWriteArrayList<Region>();
	private RangeNotifier rangeNotifier = null;

	private BeaconManager(Context context) {
		this.context = context;
	}

	public static synchronized BeaconManager getInstanceForApplication(Context context) {
		if (instance == null) {
			Context applicationContext = context.getApplicationContext();
			instance = new BeaconManager(applicationContext != null ? applicationContext : context);
		}
		return instance;
	}

	/** The live list of parsers; callers add to it. */
	public List<BeaconParser> getBeaconParsers() {
		return beaconParsers;
	}

	public void setRangeNotifier(RangeNotifier rangeNotifier) {
		this.rangeNotifier = rangeNotifier;
	}

	public RangeNotifier getRangeNotifier() {
		return rangeNotifier;
	}

	public void startRangingBeaconsInRegion(Region region) throws RemoteException {
		if (!rangedRegions.contains(region)) {
			rangedRegions.add(region);
		}
	}

	public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
		rangedRegions.remove(region);
	}

	/** A copy of the regions being ranged now. */
	public Collection<Region> getRangedRegions() {
		return new ArrayList<Region>(rangedRegions);
	}
}
