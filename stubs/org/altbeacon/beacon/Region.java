/* Stand-in for the AltBeacon Android Beacon Library's org.altbeacon.beacon.Region, which no registry
 * serves: a unique id and up to three identifiers (null matches any). Regions are equal when their unique
 * ids are. */
package org.altbeacon.beacon;

public class Region {

	private final String uniqueId;
	private final Identifier id1, id2, id3;

	/**
	 * A null uniqueId is accepted here and then equals no region. The library's constructor throws
	 * NullPointerException for it.
	 */
	public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
		this.uniqueId = uniqueId;
		this.id1 = id1;
		this.id2 = id2;
		this.id3 = id3;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Region && uniqueId != null && uniqueId.equals(((Region) o).uniqueId);
	}

	@Override
	public int hashCode() {
		return uniqueId == null ? 0 : uniqueId.hashCode();
	}
}
