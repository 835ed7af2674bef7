/*
 * Failure runnable for an Audio41207 lookup; it does not touch infoTask or pendingItem, which keep
 * whatever values they had.
 */
package net.mivorio.dev353832.app351666;

import android.widget.Toast;

final class Audio41207_TrackInfoFailed
	implements Runnable
{

	final Audio41207 activity;

	public final void run()
	{
		activity.removeDialog(Audio41207.DIALOG_GETTING_TRACK_INFO);
		// Dismisses dialog 3 and shows a long toast. No info fields change.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio41207_TrackInfoFailed(Audio41207 activity)
	{
		this.activity = activity;
	}
}
