package com.mivorio.dev698257.app743972;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours from the app's themes: the screens tint the music controls with the colours of the
 * toolbar theme (attr toolbar_theme), as the controls sit on the toolbar's colour.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The style resource that a reference attribute of the context's theme names; 0 if none. */
	public static int getThemeResId(Context context, int attr) {
		final TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The context with the theme style themeResId laid over its own theme. */
	public static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour: what is drawn on the theme's background. */
	public static int getForegroundColor(Context themedContext) {
		return getThemeColor(themedContext, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, for what is off; fallbackColor if the theme has none. */
	public static int getSecondaryColor(Context themedContext, int fallbackColor) {
		final TypedArray array = themedContext.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		try {
			return array.getColor(0, fallbackColor);
		} finally {
			array.recycle();
		}
	}

	/**
	 * The colour of a colour attribute of the context's theme (a colour state list gives its
	 * default colour); 0 if the theme does not set it.
	 */
	public static int getThemeColor(Context context, int attr) {
		final TypedArray array = context.obtainStyledAttributes(new int[] { attr });
		try {
			return array.getColor(0, 0);
		} finally {
			array.recycle();
		}
	}
}
