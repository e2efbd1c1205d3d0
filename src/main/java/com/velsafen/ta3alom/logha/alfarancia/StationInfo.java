package com.velsafen.ta3alom.logha.alfarancia;

import android.content.Context;

/** The station that the screen shares when no track is current: the app itself. */
final class StationInfo {
	private StationInfo() {
	}

	/** The station id, the activity title's resource id. */
	static int getStationId(Context context) {
		return R.string.Audio488399_activity_title;
	}

	/** The station name for an id from getStationId, the app name otherwise. */
	static String getStationName(Context context, int stationId) {
		return context.getString(stationId == R.string.Audio488399_activity_title ? stationId : R.string.app_name);
	}
}
