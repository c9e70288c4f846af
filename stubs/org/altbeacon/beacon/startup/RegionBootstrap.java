/* Stand-in for the AltBeacon Android Beacon Library's org.altbeacon.beacon.startup.RegionBootstrap, which
 * no registry serves: keeps the notifier and the regions it watches until disable(). There is no
 * Bluetooth monitoring here, so the notifier is never called by this class. */
package org.altbeacon.beacon.startup;

import org.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.List;

public class RegionBootstrap {

	private BootstrapNotifier bootstrapNotifier;
	private List<Region> regions;

	/**
	 * Unlike the library's constructor, this binds nothing and starts no monitoring of the
	 * regions.
	 */
	public RegionBootstrap(BootstrapNotifier bootstrapNotifier, Region region) {
		this.bootstrapNotifier = bootstrapNotifier;
		this.regions = new ArrayList<Region>();
		this.regions.add(region);
	}

	public RegionBootstrap(BootstrapNotifier bootstrapNotifier, List<Region> regions) {
		this.bootstrapNotifier = bootstrapNotifier;
		this.regions = new ArrayList<Region>(regions);
	}

	/** Stops watching: the notifier and the regions are dropped. */
	public void disable() {
		bootstrapNotifier = null;
		regions.clear();
	}
}
