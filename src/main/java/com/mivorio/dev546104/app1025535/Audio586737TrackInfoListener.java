/*
 * Receives a track's read tags and moves the owner screen from the loading dialog to the track
 * info dialog. It clears the owner's pending task and item, copies the item's title and
 * description and the tags into the owner's track fields, blanks the stream status, resets the
 * scroll to the top and shows the info dialog.
 */
package com.mivorio.dev546104.app1025535;

final class Audio586737TrackInfoListener
	implements TrackInfoListener
{
	final Audio586737 owner;
	final AudioItem item;
	
	Audio586737TrackInfoListener(Audio586737 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(Audio586737.DIALOG_LOADING_TRACK_INFO);
		owner.trackInfoTask = null; owner.trackInfoItem = null;
		owner.trackTitle = item.title;
		// When track info is null, artist, album and year become empty strings rather than null.
		if(trackinfo != null)
		{
			owner.trackArtist = trackinfo.artist;
			owner.trackAlbum = trackinfo.album;
			owner.trackYear = trackinfo.year;
		} else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// showingTrackInfo is set only after every track field is done, just before the track info
		// dialog is shown.
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(Audio586737.DIALOG_TRACK_INFO);
	}
}
