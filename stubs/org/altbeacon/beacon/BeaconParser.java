/* Stand-in for the AltBeacon Android Beacon Library's org.altbeacon.beacon.BeaconParser, which no
 * registry serves: it keeps the layout string it is given. */
package org.altbeacon.beacon;

public class BeaconParser {

	private String beaconLayout;

	/**
	 * The layout is only stored, never parsed. The library parses it and throws
	 * BeaconLayoutException on a layout it can't read.
	 */
	public BeaconParser setBeaconLayout(String beaconLayout) {
		this.beaconLayout = beaconLayout;
		return this;
	}
}
