package com.mivorio.dev378700.app440170;

/**
 * Listener for metadata loads of one audio item; results go back to the activity with that item.
 */
final class Audio55736$16 implements AudioTrackListenerHolder.LoadListener {
   final Audio55736 activity;
   final AudioItem item;

   Audio55736$16(Audio55736 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(MetadataResult result) {
      this.activity.onTrackMetadataLoaded(this.item, result);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 keep the returned HTML; every other code leaves lastBadHtml
      // unchanged.
      if(code == -3 || code == -1) {
         this.activity.lastBadHtml = html;
      }

   }
}
