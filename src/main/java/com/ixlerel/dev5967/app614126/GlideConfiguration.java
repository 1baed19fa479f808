package com.ixlerel.dev5967.app614126;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Asks for ARGB_8888 decoding, with four bytes per pixel, keeping alpha and full colour
        // depth.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
