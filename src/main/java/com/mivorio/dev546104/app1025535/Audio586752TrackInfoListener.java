/*
 * Metadata callback for Audio586752. It clears trackInfoTask and pendingTrackItem, fills the m_ti
 * fields from the item and the optional metadata, empties m_tiShoutcast, resets the scroll offset,
 * and opens dialog 2 with m_showingTrackInfo set.
 */
package com.mivorio.dev546104.app1025535;

final class Audio586752TrackInfoListener implements TrackInfoListener {
	final Audio586752 audio;
	final AudioItem item;

	Audio586752TrackInfoListener(Audio586752 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackMetadata) {
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		audio.removeDialog(3);
		audio.trackInfoTask = null; audio.pendingTrackItem = null;
		audio.m_tiTitle = item.title;
		if (trackMetadata != null) {
			audio.m_tiArtist = trackMetadata.artist;
			audio.m_tiAlbum = trackMetadata.album;
			audio.m_tiYear = trackMetadata.year;
		} else {
			// Without metadata the fields are blanked so values from an earlier track are not
			// shown.
			audio.m_tiArtist = "";
			audio.m_tiAlbum = "";
			audio.m_tiYear = "";
		}
		// This result carries no shoutcast text, so the field is always emptied.
		audio.m_tiShoutcast = "";
		audio.m_tiDescription = item.description;
		audio.m_showingTrackInfo = true;
		audio.m_tiScrollY = 0;
		audio.showDialog(2);
	}
}
