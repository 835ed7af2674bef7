/*
 * Failure runnable for an Audio41080. It removes dialog 3 and shows a long toast, leaving
 * infoTask, gettingTrackInfo and the info fields unchanged.
 */
package net.mivorio.dev353832.app351666;

import android.widget.Toast;

final class Audio41080_TrackInfoFailed
		implements Runnable
{

    Audio41080_TrackInfoFailed(Audio41080 activity)
    {
    super();
    owner = activity;
    }

    @Override
    public final void run()
    {
		owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

	final Audio41080 owner;
}
