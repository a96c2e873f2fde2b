/*
 * Load listener for Audio586752. On success it passes the item and the loaded ShoutcastInfo to
 * showTrackInfo. On failure it stores the URL only for a missing or bad status page.
 */
package com.mivorio.dev546104.app1025535;

final class Audio586752TrackLoadListener implements StreamInfoTask.TrackLoadListener {
	final Audio586752 audio;
	final AudioItem item;

	Audio586752TrackLoadListener(Audio586752 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo loadedTrack) {
		audio.showTrackInfo(item, loadedTrack);
	}

	@Override
	public final void onLoadError(String url, int reason) {
		// Only a missing or bad status page keeps the URL in lastBadHtml; other reasons are ignored.
		if (reason == StreamInfoTask.ERROR_BAD_STATUS_PAGE || reason == StreamInfoTask.ERROR_NO_STATUS_PAGE)
			audio.lastBadHtml = url;
	}
}
