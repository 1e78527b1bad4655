/*
 * Runnable that removes dialog 3, clears trackInfoTask and trackInfoItem on the Audio55739
 * activity, and shows dialog 2 with only the item's title and description. Artist, album, year and
 * shoutcast become empty strings and trackInfoScrollY returns to 0, so nothing from an earlier
 * track remains.
 */
package com.mivorio.dev378700.app440170;

final class Audio55736ShowTrackInfoTask implements Runnable {
   final Audio55739 activity;
   final AudioItem item;

   Audio55736ShowTrackInfoTask(Audio55739 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.trackInfoItem = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
