package com.mivorio.dev546104.app1025535;

final class Audio586752$18 implements Runnable {
	final AudioItem item;
	final Audio586752 audio;

	Audio586752$18(Audio586752 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback when no metadata is fetched: only title and description are filled, everything
		// else is cleared.
		audio.removeDialog(3);
		Audio586752.access$5300(audio);
		Audio586752.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio586752.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
