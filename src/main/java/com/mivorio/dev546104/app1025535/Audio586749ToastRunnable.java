/*
 * Runnable that, run against the Audio586749 activity, removes dialog 3 and then shows a long
 * toast saying that track info could not be obtained.
 */
package com.mivorio.dev546104.app1025535;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info cannot be shown.
 */
final class Audio586749ToastRunnable implements Runnable {
	private final Audio586749 owner;

	Audio586749ToastRunnable(Audio586749 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// remove previous progress dialog (if it's showing)
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
