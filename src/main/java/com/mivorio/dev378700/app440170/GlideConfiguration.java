/*
 * A Glide module that sets ARGB_8888 as Glide's preferred decode format and registers no extra
 * components.
 */
package com.mivorio.dev378700.app440170;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default registered components.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
