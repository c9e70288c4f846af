/* Part of the replacement backend (see BackendServer): friends, check-ins, beacons and messages. */
package server;

class Social {

	static void register(BackendServer server) {
	}
}
