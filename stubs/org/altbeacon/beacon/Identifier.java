/* Stand-in for the AltBeacon Android Beacon Library's org.altbeacon.beacon.Identifier, which no registry
 * serves: a beacon identifier (UUID, major or minor) kept as the text it was parsed from. */
package org.altbeacon.beacon;

public class Identifier {

	private final String value;

	private Identifier(String value) {
		this.value = value;
	}

	/**
	 * Any non-null text is accepted and kept as written. The library checks the format and throws
	 * IllegalArgumentException on text that is not a UUID, hex or decimal value.
	 */
	public static Identifier parse(String value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		return new Identifier(value);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Identifier && value.equalsIgnoreCase(((Identifier) o).value);
	}

	@Override
	public int hashCode() {
		return value.toLowerCase(java.util.Locale.ROOT).hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
