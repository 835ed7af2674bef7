/*
 * Checks under Robolectric how the up arrow of a screen built on MivorioActivity follows the
 * parent class names it is given. The nested Screen reads those names from a static field that
 * each test sets before building the activity, and tearDown clears it so the screen falls back to
 * the app's resource array. One test expects the first name that loads to be started on
 * navigate-up and the screen to finish, and the other expects no up arrow when no name resolves.
 */
package net.mivorio.dev353832.app351666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParentCheckerTest
{
	/** A screen on the base whose parent names the test sets; null takes the app's array. */
	public static class Screen extends MivorioActivity
	{
		/**
		 * Static so that a value set before Robolectric builds the activity is already visible
		 * inside its callbacks; it is shared by every test, which is why tearDown resets it.
		 */
		static String[] parents;

		@Override
		protected void setContentView()
		{
			setContentView(R.layout.audio_main);
		}

		@Override
		protected boolean getHandleCustomWindowColor()
		{
			return false;
		}

		@Override
		protected boolean isDetailActivity()
		{
			return false;
		}

		@Override
		protected boolean isParentReachable()
		{
			// The tests expect the up arrow to follow this result, which comes from ParentChecker
			// with the argument "material".
			return new MivorioActivity.ParentChecker().isReachable(this, "material");
		}

		@Override
		protected boolean isToolbarEnabled()
		{
			return true;
		}

		@Override
		public String[] getParentClassNamesArray()
		{
			// Null means no override, so the screen answers with the same array the app's own
			// resources hold.
			return (parents != null) ? parents : getResources().getStringArray(R.array.activity_000_classes);
		}

		@Override
		protected String getActivityTitleForAnalytics()
		{
			return "Screen";
		}

		@Override
		protected String getActivityTypeForAnalytics()
		{
			return "Audio";
		}

		@Override
		protected void onToolbarSwatchReady(int swatch, int textColor)
		{
		}
	}

	@After
	public void tearDown()
	{
		// Without this reset, names left by one test would leak into the next Screen that is
		// built.
		Screen.parents = null;
	}

	private static boolean upShown(Screen screen)
	{
		// Nonzero only when the DISPLAY_HOME_AS_UP bit is among the action bar's display options.
		return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	@Test
	public void upGoesToTheFirstNamedClassThatExists()
	{
		// The first name names no class, so it must be skipped. The test expects the short nested
		// name to resolve to Screen itself, so names without a package are taken relative to the
		// app's package.
		Screen.parents = new String[]{"NoSuchScreen", "ParentCheckerTest$Screen"};
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		assertTrue(upShown(screen));
		assertTrue(screen.onSupportNavigateUp());
		// The started intent must name the full class name of Screen, which shows the second array
		// entry was the one chosen.
		assertEquals(Screen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void noUpWhenNoNamedClassExists()
	{
		// A fully qualified name that does not load must hide the up arrow, and so must the app's
		// own array in the second case.
		Screen.parents = new String[]{"net.mivorio.dev353832.app351666.NoSuchScreen"};
		assertFalse(upShown(Robolectric.buildActivity(Screen.class).setup().get()));
		Screen.parents = null;
		assertFalse(upShown(Robolectric.buildActivity(Screen.class).setup().get()));
	}
}
