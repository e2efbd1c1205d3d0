package com.velsafen.ta3alom.logha.alfarancia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network checks on the application's context. */
final class NetworkUtils {
	private NetworkUtils() {
	}

	private static NetworkInfo getActiveNetworkInfo() {
		Context context = AudioApplication.getContext();
		if (context == null) {
			return null;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	/** True when a network is there, connected or connecting. */
	static boolean isNetworkAvailable() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnectedOrConnecting();
	}

	/** True when a network is connected. */
	static boolean isConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
