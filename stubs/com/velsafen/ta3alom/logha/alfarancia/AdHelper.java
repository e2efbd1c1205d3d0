package com.velsafen.ta3alom.logha.alfarancia;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad and leaves the ad
 * layout empty and hidden.
 */
final class AdHelper {
	private AdHelper() {
	}

	static void loadAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
			adLayout.setVisibility(android.view.View.GONE);
		}
	}

	static void resume() {
	}
}
