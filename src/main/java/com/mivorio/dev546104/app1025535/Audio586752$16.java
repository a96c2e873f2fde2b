package com.mivorio.dev546104.app1025535;

final class Audio586752$16 implements StreamInfoTask.TrackLoadListener {
	final Audio586752 audio;
	final AudioItem item;

	Audio586752$16(Audio586752 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo loadedTrack) {
		audio.showTrackInfo(item, loadedTrack);
	}

	@Override
	public final void onLoadError(String s, int i) {
		// Only error codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
		if (i == -3 || i == -1)
			audio.lastBadHtml = s;
	}
}
