/*
 * Supplies the lifecycle that every player screen shares; subclasses fill it in through the
 * abstract hooks. onCreate sets the subclass layout, colours the status bar unless the screen does
 * that itself, and either hides the action bar or gives it an Up arrow when a parent exists.
 * onPostCreate reports the toolbar colours, and the first onResume posts a one-time ad load. Up
 * navigation uses ParentChecker to find the first loadable class among getParentClassNamesArray(),
 * opens that screen and finishes this one.
 */
package net.mivorio.dev353832.app351666;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the player screens: sets the screen's layout, sets up the window's toolbar (title, Up to
 * a parent screen) and tells the screen when its toolbar colours and its delayed ads are due.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/**
	 * Finds the screen's parent: the first class named by getParentClassNamesArray() that exists.
	 * Names without a dot are taken as simple names in the app's package.
	 */
	public static class ParentChecker
	{
		/**
		 * True when the screen has a parent screen to go Up to. The style name the screens pass
		 * ("material") does not change the answer.
		 */
		public boolean isReachable(MivorioActivity activity, String style)
		{
			return findParent(activity) != null;
		}

		Class<?> findParent(MivorioActivity activity)
		{
			// A null array means no parent, so the result is null and Up has nowhere to go.
			String[] names = activity.getParentClassNamesArray();
			if (names != null)
			{
				for (String name : names)
				{
					// Example: "MainActivity" becomes MivorioActivity's own package name plus
					// ".MainActivity".
					String className = (name.indexOf('.') < 0) ? MivorioActivity.class.getPackage().getName() + "." + name : name;
					try
					{
						// The first name that loads wins, and later names are never tried.
						return Class.forName(className);
					}
					catch (ClassNotFoundException e)
					{
						// Not in this build: try the next name.
					}
				}
			}
			return null;
		}
	}

	/**
	 * Set on the first onResume and never cleared, so the ad load is posted at most once per
	 * screen instance, however often the screen resumes.
	 */
	private boolean adLoadPosted;

	/** Sets the screen's layout; called first thing in onCreate. */
	protected abstract void setContentView();

	/** True when the screen colours the window (status bar) itself. */
	protected abstract boolean getHandleCustomWindowColor();

	/** True when the screen shows the detail of the screen it was opened from: Up just closes it. */
	protected abstract boolean isDetailActivity();

	/** True when a parent screen exists to go Up to. */
	protected abstract boolean isParentReachable();

	/** True when the screen shows the toolbar. */
	protected abstract boolean isToolbarEnabled();

	/** Class names of the possible parent screens, in order of preference. */
	public abstract String[] getParentClassNamesArray();

	/** The screen's title for analytics (no analytics service is built in this app). */
	protected abstract String getActivityTitleForAnalytics();

	/** The screen's type for analytics (no analytics service is built in this app). */
	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Called once the toolbar is ready with its colour swatch: the background colour and the text
	 * colour, each -1 when there is none.
	 */
	protected abstract void onToolbarSwatchReady(int swatch, int textColor);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The subclass layout is set before the action bar is read.
		setContentView();
		// setStatusBarColor exists only from Lollipop on, so older devices keep the theme's
		// colour. Screens that colour the window themselves are left alone.
		if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
		}
		ActionBar toolbar = getSupportActionBar();
		// Without an action bar, no toolbar setup happens.
		if (toolbar != null)
		{
			if (isToolbarEnabled())
			{
				// The Up arrow shows only when the subclass reports a reachable parent.
				toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
			else
			{
				toolbar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// The toolbar has no image to take a swatch from, so it reports none.
		onToolbarSwatchReady(-1, -1);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (!adLoadPosted)
		{
			adLoadPosted = true;
			// Posted so it runs once the screen has been laid out and shown.
			getWindow().getDecorView().post(new Runnable()
			{
				@Override
				public void run()
				{
					// A screen that began finishing before the post ran gets no ad load.
					if (!isFinishing())
					{
						onDelayedAdLoad();
					}
				}
			});
		}
	}

	/** Called once the screen is shown; the screens load their ads here. */
	public void onDelayedAdLoad()
	{
	}

	protected void setToolbarTitle(int stringRes)
	{
		ActionBar toolbar = getSupportActionBar();
		// Does nothing when the screen has no action bar.
		if (toolbar != null)
		{
			toolbar.setTitle(stringRes);
		}
	}

	/**
	 * Ends the screen's onCreateOptionsMenu(Menu) after it has inflated its items; the menu is
	 * shown unless hide is true.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hide)
	{
		// Returning false stops Android from showing the menu, so hide=true suppresses it even
		// though the items were inflated.
		return super.onCreateOptionsMenu(menu) && !hide;
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		// Detail screens skip the parent lookup and just close, which returns to the screen
		// beneath.
		if (!isDetailActivity())
		{
			Class<?> parent = new ParentChecker().findParent(this);
			if (parent == null)
			{
				// With no loadable parent this returns false and the screen stays open.
				return false;
			}
			// FLAG_ACTIVITY_CLEAR_TOP brings back the parent if it is already in the task and
			// closes the screens above it, instead of stacking a new copy.
			startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		finish();
		return true;
	}
}
