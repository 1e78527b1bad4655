package com.mivorio.dev378700.app440170;

/**
 * Hands the fetched result for val$a to handleMetadataResult.
 */
final class Audio55740$16 implements MetadataFetcher.LoadListener {
    final /* synthetic */ Audio55740 this$0;
    final /* synthetic */ AudioItem val$a;

    Audio55740$16(Audio55740 audio55740, AudioItem audioItem) {
        this.this$0 = audio55740;
        this.val$a = audioItem;
    }

    @Override
    public final void onResult(MetadataResult metadataResult) {
        this.this$0.handleMetadataResult(this.val$a, metadataResult);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep the message. Other codes are dropped.
        if (i == -3 || i == -1) {
            this.this$0.errorMessage = str;
        }
    }
}
