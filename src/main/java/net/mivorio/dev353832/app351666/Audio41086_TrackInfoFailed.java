/*
 * Failure runnable for an Audio41086 metadata lookup; it changes no activity fields, so
 * metadataTask, gettingTrackInfoItem and the track-info fields keep their values.
 */
package net.mivorio.dev353832.app351666;

import android.widget.Toast;

final class Audio41086_TrackInfoFailed
	implements Runnable
{
	final Audio41086 outer;

	Audio41086_TrackInfoFailed(final Audio41086 activity)
	{
	      outer = activity;
	}

	@Override
	public final void run()
	{
	          // Closes dialog 3 and reports the failure with a long toast instead.
	          outer.removeDialog(Audio41086.DOWNLOADING_INFO_DIALOG);
       Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
