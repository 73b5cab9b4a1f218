package com.cyrevik.shuraim;

import android.content.Context;

public class PodcastPreferences {

	/**
	 * The stored player type, streaming when none is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences("com.cyrevik.shuraim.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		// An unknown stored name throws IllegalArgumentException; there is no fallback to the
		// default.
		return PlayerType.valueOf(name);
	}
}
