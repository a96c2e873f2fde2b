/*
 * Runnable for Audio586749 that runs the same steps as the metadata listener but has no result to
 * read. It clears the lookup references and the scroll offset, fills only title and description,
 * and opens dialog 2.
 */
package com.mivorio.dev546104.app1025535;

/**
 * Shows track info from the item alone, with artist, album and year left empty.
 */
final class Audio586749TrackInfoRunnable implements Runnable {
	private final Audio586749 owner;

	// final variables of enclosing methods that need to be known
	private final AudioItem item;

	Audio586749TrackInfoRunnable(Audio586749 owner, AudioItem item) {
		// initialize final variables of enclosing methods
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// remove previous progress dialog
		owner.removeDialog(3);
		
		owner.infoTask = null; owner.pendingItem = null;
		// The scroll offset restarts at 0 for each track that is shown.
		owner.trackInfoScrollY = 0;
		// The fields set below are the same as in the no-metadata path of the metadata listener.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The flag is set before showDialog(2), the same order the listener uses.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
