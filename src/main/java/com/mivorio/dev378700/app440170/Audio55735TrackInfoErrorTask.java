/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * leaving every track-info field on the activity as it was.
 */
package com.mivorio.dev378700.app440170;

import android.widget.Toast;

final class Audio55735TrackInfoErrorTask implements Runnable {
   final Audio55735 activity;

   Audio55735TrackInfoErrorTask(Audio55735 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
