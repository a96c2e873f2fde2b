package com.mivorio.dev546104.app1025535;

final class Audio586752$17 implements MetadataListener {
	final Audio586752 audio;
	final AudioItem item;

	Audio586752$17(Audio586752 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		audio.removeDialog(3);
		Audio586752.access$5300(audio);
		audio.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			audio.trackInfoArtist = trackMetadata.artist;
			audio.trackInfoAlbum = trackMetadata.album;
			audio.trackInfoYear = trackMetadata.year;
		} else {
			// Without metadata the fields are blanked so values from an earlier track are not
			// shown.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio586752.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio586752.access$5500(audio);
		audio.showDialog(2);
	}
}
