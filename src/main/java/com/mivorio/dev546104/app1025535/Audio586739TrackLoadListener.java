package com.mivorio.dev546104.app1025535;

/**
    * Receives the result of a stream info lookup for an audio item.
    */
   final class Audio586739TrackLoadListener implements StreamInfoTask.TrackLoadListener {
      final Audio586739 activity;
      final AudioItem item;
      
      Audio586739TrackLoadListener(final Audio586739 activity, final AudioItem item) {
         this.activity = activity;
         this.item = item;
      }
      
      @Override
      public final void onLoaded(final ShoutcastInfo track) {
         // Passes the item along so the activity knows which entry the stream info belongs to.
         activity.showTrackInfo(item, track);
      }
      
      @Override
      public final void onLoadError(final String html, final int reason) {
         // Only these two reasons keep the returned text.
         switch(reason) {
            case -3:
            case -1:
               activity.lastBadHtml = html;
               break;
            
            // Other reasons leave lastBadHtml as it was, so it keeps the text from the last -3 or
            // -1 failure.
            default:
               break;
         }
      }
   }
