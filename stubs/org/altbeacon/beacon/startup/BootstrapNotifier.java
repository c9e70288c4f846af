/* Stand-in for the AltBeacon Android Beacon Library's org.altbeacon.beacon.startup.BootstrapNotifier,
 * which no registry serves: told when a region watched by a RegionBootstrap is entered or left. */
package org.altbeacon.beacon.startup;

import org.altbeacon.beacon.Region;

/**
 * Unlike the library's interface, this neither extends MonitorNotifier nor declares
 * getApplicationContext().
 */
public interface BootstrapNotifier {

	public void didEnterRegion(Region region);

	public void didExitRegion(Region region);

	public void didDetermineStateForRegion(int state, Region region);
}
