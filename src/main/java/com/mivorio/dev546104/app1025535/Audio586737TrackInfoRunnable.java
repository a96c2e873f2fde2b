/*
 * Shows track info from an item alone, for items whose tags are not read. It clears the owner's
 * pending lookup, fills the title and description, blanks the other track fields and opens the
 * info dialog, the same end state as the tag listener reaching it with no tags.
 */
package com.mivorio.dev546104.app1025535;

final class Audio586737TrackInfoRunnable
	implements Runnable
{
	final Audio586737 owner;
	final AudioItem item;
	
	Audio586737TrackInfoRunnable(Audio586737 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * This fills the track fields from the item alone, with no metadata. Here the scroll reset runs
	 * before the fields are set.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(Audio586737.DIALOG_LOADING_TRACK_INFO);
		owner.trackInfoTask = null; owner.trackInfoItem = null;
		owner.trackInfoScrollY = 0;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio586737.DIALOG_TRACK_INFO);
	}
}
