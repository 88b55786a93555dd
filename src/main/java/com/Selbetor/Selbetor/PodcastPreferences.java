/*
 * Reads the player type stored by name under PLAYER_TYPE, with STREAM when unset; a stored name
 * that matches no constant makes valueOf throw IllegalArgumentException.
 */
package com.Selbetor.Selbetor;

import android.app.Activity;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Activity activity) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
