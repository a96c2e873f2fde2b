/*
 * Failure path for Audio586752, matching Audio586749ToastRunnable: it removes dialog 3 and shows a
 * long toast that track info is unavailable.
 */
package com.mivorio.dev546104.app1025535;

import android.widget.Toast;

final class Audio586752ToastRunnable implements Runnable {
	final Audio586752 audio;

	Audio586752ToastRunnable(Audio586752 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first so it does not stay up behind the toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
