/*
 * Runnable that removes dialog 3 on the Audio55739 activity and shows a long
 * unable_to_get_track_info toast, changing no track-info field.
 */
package com.mivorio.dev378700.app440170;

import android.widget.Toast;

final class Audio55736TrackInfoErrorTask implements Runnable {
   final Audio55739 activity;

   Audio55736TrackInfoErrorTask(Audio55739 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
