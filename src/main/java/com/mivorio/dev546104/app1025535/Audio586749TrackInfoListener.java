/*
 * Callback for a finished metadata lookup on Audio586749. It drops the owner's lookup references,
 * fills the owner's track-info fields from the item's title and description plus any artist, album
 * and year in the result, and then opens dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev546104.app1025535;

final class Audio586749TrackInfoListener implements TrackInfoListener {
	private final Audio586749 owner;

	// final variables of enclosing methods that need to be known
	private final AudioItem item;

	Audio586749TrackInfoListener(Audio586749 owner, AudioItem item) {
		// initialize final variables of enclosing methods
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		// remove previous progress dialog
		owner.removeDialog(3);
		// Both references are cleared together, so the owner keeps neither the finished lookup nor
		// the item it was for.
		owner.infoTask = null; owner.pendingItem = null;
		
		owner.trackInfoTitle = item.title;
		
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			// A null result blanks these three fields, so values from an earlier track are not
			// left in place.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		};
		// Always cleared, since this listener has no shoutcast data to show.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.showingTrackInfo = true;
		// The fields are set before this call, so the dialog is prepared with the new values.
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
