/*
 * Used when the lookup fails; unlike the success path, it leaves trackInfoTask, pendingTrackItem
 * and all track-info fields as they were.
 */
package net.mivorio.dev353832.app351666;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a toast instead of the track-info dialog.
 */
final class Audio41081_TrackInfoFailed implements Runnable {
	final Audio41081 activity;

	Audio41081_TrackInfoFailed(Audio41081 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
