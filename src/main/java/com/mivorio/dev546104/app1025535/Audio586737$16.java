package com.mivorio.dev546104.app1025535;

final class Audio586737$16
	implements StreamInfoTask.TrackLoadListener
{
	final Audio586737 owner;
	final AudioItem item;
	
	Audio586737$16(Audio586737 audio586737, AudioItem homeitem)
	{
		owner = audio586737;
		item = homeitem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastinfo)
	{
		owner.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onLoadError(String s, int i)
	{
		// Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
		if(i == -3 || i == -1)
			owner.lastBadHtml = s;
	}
}
