/*
 * Runnable for a failed track-info request: it removes dialog 3 and shows a long toast, and leaves
 * every trackInfo field of the activity as it was.
 */
package com.mivorio.dev378700.app440170;

import android.widget.Toast;

final class Audio55734TrackInfoErrorTask implements Runnable
{
    final Audio55739 activity;

    Audio55734TrackInfoErrorTask(final Audio55739 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Shown after dialog 3 is removed.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
