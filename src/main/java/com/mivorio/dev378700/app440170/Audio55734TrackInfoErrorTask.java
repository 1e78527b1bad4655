package com.mivorio.dev378700.app440170;

import android.widget.Toast;

final class Audio55734TrackInfoErrorTask implements Runnable
{
    final Audio55739 this$0;

    Audio55734TrackInfoErrorTask(final Audio55739 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG, shown after dialog 3 is removed.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
