package com.mivorio.dev378700.app440170;

final class Audio55740$18 implements Runnable {
    final /* synthetic */ Audio55740 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio55740$18(Audio55740 audio55740, AudioItem audioItem) {
        this.this$0 = audio55740;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.cancelTrackInfoRequest();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.infoTitle = this.val$a.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$a.url;
        this.this$0.updateTrackInfoViews();
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
