/*
 * Load listener for one item's StreamInfoTask on Audio586749. A successful load passes the item
 * and the loaded ShoutcastInfo to the owner's showTrackInfo. A load error only stores the URL in
 * lastFailedUrl, and only for the two status-page reasons.
 */
package com.mivorio.dev546104.app1025535;

final class Audio586749TrackLoadListener implements StreamInfoTask.TrackLoadListener {
	private final Audio586749 owner;

	// final variables of enclosing methods that need to be known
	private final AudioItem item;

	/**
	 * Holds the item this track load was started for.
	 */
	Audio586749TrackLoadListener(Audio586749 owner, AudioItem item) {
		// initialize final variables of enclosing methods
		this.owner = owner;
		// The item is captured here because the callbacks receive only the loaded data or the
		// failing URL.
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo loaded) {
		owner.showTrackInfo(item, loaded);
	}

	@Override
	public final void onLoadError(final String url, final int reason) {
        // Only these two reasons record the failed URL; other reasons are ignored.
        switch (reason) {
            case StreamInfoTask.ERROR_BAD_STATUS_PAGE:
            case StreamInfoTask.ERROR_NO_STATUS_PAGE:
                // remember url of the failed track
                owner.lastFailedUrl = url;
                break;
        }
	}
}
