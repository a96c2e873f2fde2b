package com.mivorio.dev546104.app1025535;

import android.widget.Toast;

/**
    * Tells the user that the track info could not be obtained.
    */
   final class Audio586746ToastRunnable implements Runnable {
      final Audio586746 activity;
      
      Audio586746ToastRunnable(final Audio586746 activity) {
         this.activity = activity;
      }
      
      @Override
      public final void run() {
         // Dialog 3 is removed here too, as in the other outcomes; no details dialog follows the
         // message.
         activity.removeDialog(3);
         Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }
