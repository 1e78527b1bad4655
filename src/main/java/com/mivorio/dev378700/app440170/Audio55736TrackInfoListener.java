/*
 * Callback that fills the Audio55739 activity's track-info fields from a TrackInfo result and
 * opens dialog 2. Title and description always come from the item, and trackInfoTask and
 * trackInfoItem are cleared before the dialog is shown.
 */
package com.mivorio.dev378700.app440170;

final class Audio55736TrackInfoListener implements InfoListener {
   final Audio55739 activity;
   final AudioItem item;

   Audio55736TrackInfoListener(Audio55739 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.trackInfoItem = null;
      this.activity.trackInfoTitle = this.item.title;
      // A null info still opens the dialog, with artist, album and year set to empty strings so no
      // previous track's values remain.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
