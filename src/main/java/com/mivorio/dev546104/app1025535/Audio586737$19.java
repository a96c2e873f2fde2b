package com.mivorio.dev546104.app1025535;

import android.widget.Toast;

final class Audio586737$19
	implements Runnable
{
	final Audio586737 owner;
	
	Audio586737$19(Audio586737 audio586737)
	{
		owner = audio586737;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
