/*
 * Opens dialog 2 for an item with no lookup result. It clears the pending lookup state, resets the
 * scroll position and fills the trackInfo fields from the item, leaving the rest blank.
 */
package com.mivorio.dev546104.app1025535;

/**
    * Shows the details dialog for an audio item without looked-up track info.
    */
   final class Audio586746TrackInfoRunnable implements Runnable {
      final Audio586746 activity;
      final AudioItem item;
      
      Audio586746TrackInfoRunnable(final Audio586746 activity, final AudioItem item) {
         this.activity = activity;
         this.item = item;
      }
      
      @Override
      public final void run() {
         activity.removeDialog(3);
         // Clearing both fields ends the lookup, in the same way the listener path does.
         activity.infoTask = null; activity.pendingItem = null;
         activity.trackInfoScrollY = 0;
         activity.trackInfoTitle = this.item.title;
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
         activity.trackInfoShoutcast = "";
         activity.trackInfoDescription = this.item.description;
         activity.showingTrackInfo = true;
         activity.showDialog(2);
      }
   }
