package com.mivorio.dev546104.app1025535;

final class Audio586749$16 implements StreamInfoTask.TrackLoadListener {
	private final Audio586749 owner;

	// final variables of enclosing methods that need to be known
	private final AudioItem item;

	/**
	 * Holds the item this track load was started for.
	 */
	Audio586749$16(Audio586749 owner, AudioItem item) {
		// initialize final variables of enclosing methods
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo loaded) {
		owner.showTrackInfo(item, loaded);
	}

	@Override
	public final void onLoadError(final String url, final int errCode) {
        // Only these two codes record the failed URL; other codes are ignored.
        switch (errCode) {
            case -3:
            case -1:
                // remember url of the failed track
                owner.lastFailedUrl = url;
                break;
        }
	}
}
