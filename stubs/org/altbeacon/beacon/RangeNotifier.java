/* Stand-in for the AltBeacon Android Beacon Library's org.altbeacon.beacon.RangeNotifier, which no
 * registry serves: told which beacons were seen in a region being ranged. */
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {

	public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
