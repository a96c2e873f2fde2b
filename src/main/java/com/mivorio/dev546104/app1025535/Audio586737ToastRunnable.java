package com.mivorio.dev546104.app1025535;

import android.widget.Toast;

final class Audio586737ToastRunnable
	implements Runnable
{
	final Audio586737 owner;
	
	Audio586737ToastRunnable(Audio586737 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
