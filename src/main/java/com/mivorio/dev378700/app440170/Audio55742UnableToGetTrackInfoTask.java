package com.mivorio.dev378700.app440170;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 from the outer Audio55739, which acts as the Toast's Context, and
 * shows a long toast saying track info could not be fetched.
 */
final class Audio55742UnableToGetTrackInfoTask implements Runnable {

    final Audio55739 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio55742UnableToGetTrackInfoTask(Audio55739 audio55742)
    {
        outer = audio55742;
    }
}
