package com.mivorio.dev698257.app743972;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {

	static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/** The player type stored in the app's default preferences, STREAM when none (or an unknown one) is stored. */
	public static PlayerType getPlayerType(Context context) {
		final String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name());
		for (PlayerType type : PlayerType.values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return PlayerType.STREAM;
	}
}
