package com.mivorio.dev698257.app743972;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	
	@Override
	public final void a(GlideBuilder builder) {
		// Asks for full 32-bit colour decoding instead of a smaller format.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
