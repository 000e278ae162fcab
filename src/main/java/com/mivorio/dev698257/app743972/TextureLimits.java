package com.mivorio.dev698257.app743972;

/** The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout read it (0 until then). */
public final class TextureLimits {

	public static volatile int maxWidth;
	public static volatile int maxHeight;

	private TextureLimits() {
	}
}
