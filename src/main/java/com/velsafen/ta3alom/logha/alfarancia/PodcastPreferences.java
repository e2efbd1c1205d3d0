package com.velsafen.ta3alom.logha.alfarancia;

import android.content.Context;

/** The player preferences. */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The player type stored under PLAYER_TYPE, STREAM when none is stored. */
	static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences("com.velsafen.ta3alom.logha.alfarancia.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
