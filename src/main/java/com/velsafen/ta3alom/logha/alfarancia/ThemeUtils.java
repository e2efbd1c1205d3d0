package com.velsafen.ta3alom.logha.alfarancia;

import android.content.Context;

// SKELETON: signatures fixed; behaviour to be completed.
final class ThemeUtils {
	private ThemeUtils() {
	}

	static int getThemeResId(Context context, int attr) { return 0; }
	static Context getThemedContext(Context context, int themeResId) { return context; }
	static int getPrimaryColor(Context context) { return 0xffffffff; }
	static int getSecondaryColor(Context context, int defaultColor) { return defaultColor; }
	static int getAttrColor(Context context, int attr) { return 0xffffffff; }
}
