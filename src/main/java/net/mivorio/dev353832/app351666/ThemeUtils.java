/*
 * Small static helpers that resolve theme attributes to resource ids and colours, and that wrap a
 * context in another theme so its colours can be read.
 */
package net.mivorio.dev353832.app351666;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours taken from the theme, for the screens' controls.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The resource id an attr of the context's theme points at (a theme or style), 0 if none. */
	public static int getAttrResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// resolveRefs is true, so an attr that points at another attr is followed to the final
		// value before its resourceId is read.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context with the given theme laid over its own. */
	public static Context getThemedContext(Context context, int themeRes)
	{
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's primary text colour (the toolbar's foreground for a toolbar theme). */
	public static int getTextColor(Context themed)
	{
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	/** The active colour faded by the theme's disabled alpha, for controls that are off. */
	public static int getDimmedColor(Context themed, int activeColor)
	{
		TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		// 0.5 is used when the theme defines no disabledAlpha.
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		// Only the alpha byte changes: opaque 0xFF202020 with an alpha of 0.38 gives 255 × 0.38 =
		// 96.9, rounded to 97, so the result is 0x61202020.
		return (activeColor & 0x00FFFFFF) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
	}

	/** The colour an attr of the context's theme gives, 0 if none. */
	public static int getAttrColor(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
