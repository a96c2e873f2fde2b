package com.mivorio.dev546104.app1025535;

/**
    * Receives the result of a stream info lookup for an audio item.
    */
   final class Audio586746TrackLoadListener implements StreamInfoTask.TrackLoadListener {
      final Audio586746 activity;
      final AudioItem item;
      
      Audio586746TrackLoadListener(final Audio586746 activity, final AudioItem item) {
         this.activity = activity;
         this.item = item;
      }
      
      @Override
      public final void onLoaded(final ShoutcastInfo track) {
         // Passes the item along so the activity knows which entry the stream info belongs to.
         activity.showTrackInfo(item, track);
      }
      
      @Override
      public final void onLoadError(final String url, final int reason) {
         // Only these two reasons keep the URL.
         switch(reason) {
            case StreamInfoTask.ERROR_BAD_STATUS_PAGE:
            case StreamInfoTask.ERROR_NO_STATUS_PAGE:
               activity.lastBadHtml = url;
               break;
            
            // Other reasons leave lastBadHtml as it was, so it keeps the URL of the last missing or
            // bad status page.
            default:
               break;
         }
      }
   }
