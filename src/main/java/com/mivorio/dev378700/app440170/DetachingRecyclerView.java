/*
 * A RecyclerView that drops its adapter once removed from a window, so that the adapter and its
 * item views are not kept after detach.
 */
package com.mivorio.dev378700.app440170;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current views; nothing here restores the
        // adapter on a later attach, so callers must set it again.
        swapAdapter(null, true);
    }
}
