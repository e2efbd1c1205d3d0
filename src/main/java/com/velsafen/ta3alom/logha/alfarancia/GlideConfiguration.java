package com.velsafen.ta3alom.logha.alfarancia;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images as ARGB_8888 where possible, keeping full alpha and colour.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
