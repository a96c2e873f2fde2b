/*
 * Posted when a track's info can't be read: it removes the owner's loading dialog and then shows a
 * long error toast.
 */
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
		owner.removeDialog(Audio586737.DIALOG_LOADING_TRACK_INFO);
		// The loading dialog is removed before the toast appears.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
