package com.mivorio.dev378700.app440170;

final class Audio55740$17 implements InfoListener {
    final /* synthetic */ Audio55740 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio55740$17(Audio55740 audio55740, AudioItem audioItem) {
        this.this$0 = audio55740;
        this.val$a = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.cancelTrackInfoRequest();
        this.this$0.infoTitle = this.val$a.title;
        // A null trackInfo still shows the dialog, with artist, album and genre empty. Title and
        // URL always come from the item.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$a.url;
        this.this$0.updateTrackInfoViews();
        // Set before prepareTrackInfoDialog and showDialog, so both run with the flag true.
        this.this$0.trackInfoReady = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
