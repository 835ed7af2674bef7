/*
 * Loading only empties a non-null layout; refreshing does nothing.
 */
package net.mivorio.dev353832.app351666;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the screens' ad service, which is not rebuilt: it shows no ads and leaves the ad
 * layout empty.
 */
public final class AdHelper
{
	private AdHelper()
	{
	}

	/** Would load an ad into the layout (which may be null); the layout stays empty. */
	public static void loadAd(Activity activity, LinearLayout adLayout)
	{
		if (adLayout != null)
		{
			adLayout.removeAllViews();
		}
	}

	/** Would refresh the ads when a screen comes back; there are none. */
	public static void refresh()
	{
	}
}
