package fr.norvivan.andalous;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images in full 32-bit ARGB rather than a lower-memory format.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
