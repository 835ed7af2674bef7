package net.mivorio.dev353832.app351666;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. So far only the part the playlist managers call: they hand over each
 * playlist they load or expand, and the service keeps the last one for the player.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    // Last playlist a manager loaded or expanded; the managers call in from their worker threads.
    static volatile Playlist lastPlaylist;

    /** Called for fresh loads only, before the PLAYLIST_LOADED broadcast. */
    static void onPlaylistLoaded(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /** Called with the playlist as it was before expansion, before the PLAYLIST_EXPANDED broadcast. */
    static void onPlaylistExpanded(Playlist playlist) {
        lastPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
