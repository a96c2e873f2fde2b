/*
 * Bridges a stream info task back to the owner screen. A loaded result goes, with the item, to the
 * owner's showTrackInfo; a load error does nothing beyond noting the failing url.
 */
package com.mivorio.dev546104.app1025535;

final class Audio586737TrackLoadListener
	implements StreamInfoTask.TrackLoadListener
{
	final Audio586737 owner;
	final AudioItem item;
	
	Audio586737TrackLoadListener(Audio586737 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastinfo)
	{
		owner.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onLoadError(String url, int reason)
	{
		// Only a missing or bad status page keeps the URL in lastBadHtml. Other reasons are ignored.
		if (reason == StreamInfoTask.ERROR_BAD_STATUS_PAGE || reason == StreamInfoTask.ERROR_NO_STATUS_PAGE)
			owner.lastBadHtml = url;
	}
}
