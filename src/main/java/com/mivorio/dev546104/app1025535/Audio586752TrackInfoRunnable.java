/*
 * Runnable that shows Audio586752's track info from the item alone. The field values it sets are
 * the same as in the listener's null-metadata path.
 */
package com.mivorio.dev546104.app1025535;

final class Audio586752TrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio586752 audio;

	Audio586752TrackInfoRunnable(Audio586752 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback when no metadata is fetched: only title and description are filled, everything
		// else is cleared.
		audio.removeDialog(3);
		audio.trackInfoTask = null; audio.pendingTrackItem = null;
		// The scroll offset restarts at 0 for each track that is shown.
		audio.m_tiScrollY = 0;
		audio.m_tiTitle = item.title;
		audio.m_tiArtist = "";
		audio.m_tiAlbum = "";
		audio.m_tiYear = "";
		audio.m_tiShoutcast = "";
		audio.m_tiDescription = item.description;
		audio.m_showingTrackInfo = true;
		audio.showDialog(2);
	}
}
