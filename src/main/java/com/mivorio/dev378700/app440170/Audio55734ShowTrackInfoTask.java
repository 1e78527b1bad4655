package com.mivorio.dev378700.app440170;

final class Audio55734ShowTrackInfoTask implements Runnable
{
    final Audio55739 this$0;
    final AudioItem val$item;

    Audio55734ShowTrackInfoTask(final Audio55739 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // This gives the same outcome as onTrackInfo with a null result: dialog 2 shows only the
        // title and description.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
