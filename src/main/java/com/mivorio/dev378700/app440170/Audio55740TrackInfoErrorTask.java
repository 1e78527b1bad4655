package com.mivorio.dev378700.app440170;

import android.widget.Toast;

final class Audio55740TrackInfoErrorTask implements Runnable {
    final /* synthetic */ Audio55739 this$0;

    Audio55740TrackInfoErrorTask(Audio55739 audio55740) {
        this.this$0 = audio55740;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
