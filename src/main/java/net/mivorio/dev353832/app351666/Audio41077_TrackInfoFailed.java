/*
 * Failure runnable that removes dialog 3 and shows a long toast; it leaves the owner's task,
 * pending item and trackInfo fields unchanged.
 */
package net.mivorio.dev353832.app351666;

import android.widget.Toast;

/**
 * Reports that track info could not be fetched.
 */
final class Audio41077_TrackInfoFailed implements Runnable {
    final Audio41077 owner;

    Audio41077_TrackInfoFailed(Audio41077 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
