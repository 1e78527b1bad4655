package com.mivorio.dev378700.app440170;

final class Audio55734$18 implements Runnable
{
    final Audio55734 this$0;
    final AudioItem val$item;

    Audio55734$18(final Audio55734 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // This gives the same outcome as onInfo with a null result: dialog 2 shows only the title
        // and description. Here access$5500 runs before the fields are filled.
        this.this$0.removeDialog(3);
        Audio55734.access$5300(this.this$0);
        Audio55734.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio55734.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
