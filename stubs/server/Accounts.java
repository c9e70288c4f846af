/* Part of the replacement backend (see BackendServer): the tracker's accounts: terms, avatar, settings, achievements, partner apps. */
package server;

class Accounts {

	static void register(BackendServer server) {
	}
}
