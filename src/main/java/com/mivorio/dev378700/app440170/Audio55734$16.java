package com.mivorio.dev378700.app440170;

final class Audio55734$16 implements AudioTrackListenerHolder.LoadListener
{
    final Audio55734 this$0;
    final AudioItem val$item;

    Audio55734$16(final Audio55734 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onLoaded(final MetadataResult metadataResult) {
        Audio55734.access$3300(this.this$0, this.val$item, metadataResult);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 store the message in metadataError. Any other code is
        // ignored.
        if (n == -3 || n == -1) {
            this.this$0.metadataError = s;
        }
    }
}
