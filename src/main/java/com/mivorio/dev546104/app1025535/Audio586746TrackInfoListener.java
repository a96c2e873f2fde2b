/*
 * Moves a finished lookup's result into the activity's trackInfo fields and opens dialog 2. Here
 * the listener clears the activity's infoTask and pendingItem itself and resets the scroll
 * position. A null result gives blank artist, album and year, while the item's title and
 * description are still used.
 */
package com.mivorio.dev546104.app1025535;

/**
    * Receives the track info found for an audio item and shows the details dialog.
    */
   final class Audio586746TrackInfoListener implements TrackInfoListener {
      final Audio586746 activity;
      final AudioItem item;
      
      Audio586746TrackInfoListener(final Audio586746 activity, final AudioItem item) {
         this.activity = activity;
         this.item = item;
      }
      
      @Override
      public final void onTrackInfo(final TrackInfo results) {
         activity.removeDialog(3);
         // Both are cleared before the fields are filled, so the activity no longer holds a
         // running lookup or waiting item once the dialog is requested.
         activity.infoTask = null; activity.pendingItem = null;
         activity.trackInfoTitle = item.title;
         if (results != null) {
            activity.trackInfoArtist = results.artist;
            activity.trackInfoAlbum = results.album;
            activity.trackInfoYear = results.year;
         } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
         }
         activity.trackInfoShoutcast = "";
         activity.trackInfoDescription = item.description;
         activity.showingTrackInfo = true;
         // Each newly shown item's details start scrolled to the top.
         activity.trackInfoScrollY = 0;
         activity.showDialog(2);
      }
   }
