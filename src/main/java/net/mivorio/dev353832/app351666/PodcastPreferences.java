/*
 * Reads the player type stored under PLAYER_TYPE as an enum constant's name and turns it back into
 * a PlayerType with valueOf.
 */
package net.mivorio.dev353832.app351666;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player preferences kept in the app's default SharedPreferences.
 */
public final class PodcastPreferences
{
	static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences()
	{
	}

	/**
	 * Returns the stored player type, STREAM when none or an unknown name is stored.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
		try
		{
			// valueOf needs the exact constant name, so a stored "stream" in lower case also lands
			// in the catch.
			return (name != null) ? PlayerType.valueOf(name) : PlayerType.STREAM;
		}
		catch (IllegalArgumentException e)
		{
			return PlayerType.STREAM;
		}
	}
}
