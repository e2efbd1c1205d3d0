package com.velsafen.ta3alom.logha.alfarancia;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Themes and colours read from a context's theme. */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The style that a theme attribute names (R.attr.toolbar_theme: @style/ToolbarTheme), 0 when it is unset. */
	static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context with the given theme laid over its own. */
	static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour: the one that reads best on the theme's background. */
	static int getPrimaryColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, a dimmer one; defaultColor when the theme has none. */
	static int getSecondaryColor(Context context, int defaultColor) {
		return getColor(context, android.R.attr.textColorSecondary, defaultColor);
	}

	/** The colour of a theme attribute (the default colour of a colour state list), 0 when it is unset. */
	static int getAttrColor(Context context, int attr) {
		return getColor(context, attr, 0);
	}

	private static int getColor(Context context, int attr, int defaultColor) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, defaultColor);
		values.recycle();
		return color;
	}
}
