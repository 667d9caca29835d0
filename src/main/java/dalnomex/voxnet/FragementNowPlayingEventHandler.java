/*
 * Callback that the now-playing fragment uses to report a tap on the cover artwork.
 */
package dalnomex.voxnet;

interface FragementNowPlayingEventHandler {
	void OnCoverClicked();
}
