/*
 * Static helpers that read the app's primary theme colour through ThemeUtils and its label through
 * the package manager; the private constructor stops the class from being instantiated.
 */
package net.mivorio.dev353832.app351666;

import android.content.Context;

/**
 * The app's name and branding colour.
 */
public final class AppBranding
{
	private AppBranding()
	{
	}

	/** The app's branding colour: the theme's primary colour. */
	public static int getBrandingColor(Context context)
	{
		return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
	}

	/** The app's name, from its label; the branding colour the screens pass does not change it. */
	public static String getAppName(Context context, int brandingColor)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
