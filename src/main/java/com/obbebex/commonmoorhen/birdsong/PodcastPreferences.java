package com.obbebex.commonmoorhen.birdsong;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences
{
	/**
	 * The player type kept under "player_type" in the default preferences; STREAM when unset.
	 */
	static PlayerType getPlayerType(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
