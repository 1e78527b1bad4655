package com.mivorio.dev378700.app440170;

/**
 * Listener for metadata loads of one audio item; results go back to the activity with that item.
 */
final class Audio55735TrackLoadListener implements MetadataLoaderListener {
   final Audio55735 activity;
   final AudioItem item;

   Audio55735TrackLoadListener(Audio55735 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackDataLoaded(TrackData result) {
      this.activity.showTrackInfo(this.item, result);
   }

   @Override
   public final void onMetadataError(String html, int code) {
      // Only codes -3 and -1 keep the stream URL whose stats page failed; every other code leaves
      // lastBadHtml unchanged.
      if(code == TrackInfoLoader.ERROR_FORMAT || code == TrackInfoLoader.ERROR_HTTP) {
         this.activity.lastBadHtml = html;
      }

   }
}
