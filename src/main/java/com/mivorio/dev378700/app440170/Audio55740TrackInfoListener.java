package com.mivorio.dev378700.app440170;

final class Audio55740TrackInfoListener implements InfoListener {
    final /* synthetic */ Audio55739 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio55740TrackInfoListener(Audio55739 audio55740, AudioItem audioItem) {
        this.this$0 = audio55740;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        // A null trackInfo still shows the dialog, with artist, album and year empty. Title and
        // URL always come from the item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.url;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog, so it runs with the flag true.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
