package com.telvinix.sf;

/**
 * Media playback of the game. No code here prepares media, so there is nothing to pump while a
 * blocking call waits.
 */
class MediaManager {
	static void pumpEventsIfPreparing() {
	}
}
