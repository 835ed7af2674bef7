package net.mivorio.dev353832.app351666;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
	@Override
	public final void a(GlideBuilder builder)
	{
		// Decodes at 4 bytes per pixel, so 100x100 takes 40,000 bytes.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
