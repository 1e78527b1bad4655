package com.mivorio.dev378700.app440170;

final class Audio55734$17 implements TrackInfoListener
{
    final Audio55734 this$0;
    final AudioItem val$item;

    Audio55734$17(final Audio55734 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio55734.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // A null result still opens dialog 2. Artist, album and year are blanked so values from an
        // earlier track are not shown.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio55734.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        Audio55734.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
