/*
 * Failure runnable for an Audio41083 lookup. It removes dialog 3 and shows a long toast but
 * changes no activity fields, so metadataTask and pendingTrackItem keep their values.
 */
package net.mivorio.dev353832.app351666;

import android.widget.Toast;

final class Audio41083_TrackInfoFailed implements Runnable {
    final net.mivorio.dev353832.app351666.Audio41083 audio;

    Audio41083_TrackInfoFailed(net.mivorio.dev353832.app351666.Audio41083 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
