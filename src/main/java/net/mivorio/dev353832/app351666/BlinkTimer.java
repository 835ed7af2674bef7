/*
 * Runs the given task repeatedly on the main thread by having each tick post itself again.
 */
package net.mivorio.dev353832.app351666;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second between start() and stop().
 * start() while running and stop() while stopped are harmless.
 */
public class BlinkTimer
{
	static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkTimer(final Runnable task)
	{
		tick = new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				// Each tick posts itself again after the task, so the gap between runs is 500 ms
				// plus the task's own time.
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	public void start()
	{
		handler.removeCallbacks(tick);
		// The first run comes one interval after start(), not at once.
		handler.postDelayed(tick, INTERVAL_MS);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
