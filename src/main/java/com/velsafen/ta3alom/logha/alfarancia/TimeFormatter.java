package com.velsafen.ta3alom.logha.alfarancia;

/** Formats a play position in milliseconds as m:ss. */
final class TimeFormatter {
	private TimeFormatter() {
	}

	static String format(int millis) {
		int totalSeconds = Math.max(millis, 0) / 1000;
		int seconds = totalSeconds % 60;
		return (totalSeconds / 60) + (seconds < 10 ? ":0" : ":") + seconds;
	}
}
