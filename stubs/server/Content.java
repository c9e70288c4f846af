/* Part of the replacement backend (see BackendServer): the guide's feeds whose answers are computed from the request (searches, counts). */
package server;

class Content {

	static void register(BackendServer server) {
	}
}
