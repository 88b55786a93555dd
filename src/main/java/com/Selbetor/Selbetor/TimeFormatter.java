/*
 * Formats a playback time in milliseconds as minutes and zero-padded seconds, rounding down to the
 * whole second.
 */
package com.Selbetor.Selbetor;

import java.util.Locale;

public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** Milliseconds as m:ss, 61500 as "1:01"; a negative time as "0:00". */
	public static String format(int milliseconds) {
		// Clamping before the division turns -500 into 0 seconds, and integer division drops the
		// leftover 500 of 61500.
		int seconds = Math.max(milliseconds, 0) / 1000;
		return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
	}
}
