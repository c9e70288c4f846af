/* Stand-in for the AltBeacon Android Beacon Library's org.altbeacon.beacon.Beacon, which no registry
 * serves: a beacon seen while ranging, with its three identifiers. There is no radio, so beacons are only
 * made by whoever hands them to a RangeNotifier. */
package org.altbeacon.beacon;

public class Beacon {

	private final Identifier id1, id2, id3;

	public Beacon(Identifier id1, Identifier id2, Identifier id3) {
		this.id1 = id1;
		this.id2 = id2;
		this.id3 = id3;
	}

	public Identifier getId1() {
		return id1;
	}

	public Identifier getId2() {
		return id2;
	}

	public Identifier getId3() {
		return id3;
	}
}
