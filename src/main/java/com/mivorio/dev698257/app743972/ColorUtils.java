package com.mivorio.dev698257.app743972;

import android.content.Context;

/** The app's own colour and the label that stands for it in the screens' texts. */
public final class ColorUtils {

	private ColorUtils() {
	}

	/** The accent colour of the app's theme (colorAccent). */
	public static int getAccentColor(Context context) {
		return ThemeUtils.getThemeColor(context, R.attr.colorAccent);
	}

	/**
	 * The label for the app's colour, as in "Listening to ..." when no track is named: the app's
	 * name, whatever accent colour the theme gives it.
	 */
	public static String getAccentColorName(Context context, int accentColor) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
