/* Part of the replacement backend (see BackendServer): recorded ski days: the diary, a track's details, uploads. */
package server;

class Tracks {

	static void register(BackendServer server) {
	}
}
