/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static readers. A successful load or expand stores the result in the static currentPlaylist,
 * which is the input for later expand and save requests. A CANCEL intent is handled on the main
 * thread in onStartCommand: it flags the loader and expander, and the worker checks those flags
 * after its work.
 */
package net.mivorio.dev353832.app351666;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio41077_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread creates these objects while onStartCommand and onDestroy
     * flag them on the main thread.
     */
    private volatile Playlist.Loader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Have we been asked to cancel?
    private volatile boolean cancelled;

    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcaster;

    // Last loaded or expanded playlist, shared with the rest of the app.
    private static Playlist currentPlaylist;

    public Audio41077_PlaylistManager() {
        super("Audio41077_PlaylistManager");
    }

    /**
     * Requests use this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
     * "action.CANCEL"; replies use it plus "broadcast.*".
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev353832.app351666.Audio41077.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio41077_PlaylistManager.class);
        i.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes loadPlaylist accept a stored playlist of any age.
        i.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return i;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // A missing key yields UNKNOWN. A stored string that is not an enum constant name makes
        // valueOf throw IllegalArgumentException.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("net.mivorio.dev353832.app351666.Audio41077.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }

        return status;
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("net.mivorio.dev353832.app351666.Audio41077.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                edit.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first because the broadcast helpers read status.name() from it, not
        // from preferences.
        this.status = status;

        writeStatus("STATUS", status);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING, like an IOException does.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.Loader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // The return skips the error status and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work without a
     * reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME");

                // Get maximum age in milliseconds
                final long maxAgeMilliseconds =  intent.getLongExtra(
                    "net.mivorio.dev353832.app351666.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L
                );
                // Without a filename the status is ERROR_LOADING and the error broadcast carries
                // no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation takes precedence: even a playlist that loaded is dropped and
                    // reported as CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Here the status already set by loadPlaylist (STALE, NOT_FOUND,
                        // ERROR_LOADING or still LOADING) is carried in the broadcast.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }

            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on whatever playlist the last load or expand stored.
                Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlist.id;

                    // The four ids default to 0 when missing; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers need
                    // to supply all four.
                    int filesResId =
                        intent.getIntExtra(
                            "net.mivorio.dev353832.app351666.PlaylistManager.extra.FILES_RES_ID",
                            0
                        );
                    int titlesResId =
                        intent.getIntExtra(
                            "net.mivorio.dev353832.app351666.PlaylistManager.extra.TITLES_RES_ID",
                            0
                        );
                    int descriptionsResId =
                        intent.getIntExtra(
                            "net.mivorio.dev353832.app351666.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0
                        );
                    int trackTypesResId =
                        intent.getIntExtra(
                            "net.mivorio.dev353832.app351666.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0
                        );
                    final String filename =
                        intent.getStringExtra(
                            "net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME"
                        );
                    // A null filename passes the empty check, so autoSave then depends only on the
                    // boolean extra, and savePlaylist reports ERROR_SAVING for it.
                    boolean autoSave = !"".equals(filename)
                        && intent.getBooleanExtra(
                            "net.mivorio.dev353832.app351666.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false
                        );

                    // Cancellation is checked once before any resource work; the return skips the
                    // result handling below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            if (playlistExpander != null) {
                                String[] newFiles = res.getStringArray(filesResId);
                                String[] newTitles = res.getStringArray(titlesResId);
                                String[] newDescs = res.getStringArray(descriptionsResId);
                                String[] newTypes = res.getStringArray(trackTypesResId);

                                // Start from the current playlist's tracks, then append the new ones.
                                playlistExpander.trackFiles = playlist.trackFiles;
                                playlistExpander.trackDescriptions = playlist.trackDescriptions;
                                playlistExpander.trackTitles = playlist.trackTitles;
                                playlistExpander.trackTypes = playlist.trackTypes;
                                playlistExpander.path = playlist.folder;
                                expandedPlaylist = playlistExpander
                                    .addTracks(newFiles, newTitles, newDescs, newTypes)
                                    .build();
                            }
                        }
                    }

                    // A cancel that arrives while the builder runs outweighs a built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // AudioService learns of the expanded playlist before receivers of the
                        // broadcast do. The broadcast also replaces currentPlaylist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (autoSave) {
                            // The status then moves on to SAVING and ends as SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds at the time; null there gives ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is updated before the broadcast goes out, so a receiver calling
            // getCurrentPlaylist sees the new playlist.
            Audio41077_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio41077_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS reflects the last setStatus call, so each caller sets the error status before
        // calling this.
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.Loader();

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A loader that is cancelled but not failed leaves the status at LOADING and
                // returns null; the caller then reports the cancellation.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;

                    // Any age passes when the limit is 0 or less; otherwise 0 <= age <= limit.
                    // Example: a 86400000 ms limit and a timestamp 3600000 ms old gives FRESH,
                    // while a timestamp in the future (negative age) gives STALE.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread as soon as the intent arrives, so a cancel does not
            // wait behind the request in progress. The intent is still queued through super, and
            // onHandleIntent then ignores it. The cancelled flag is never cleared for this service
            // instance.
            if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.Loader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Saving reuses playlistLoader (savePlaylist replaces it), so a loader is not marked
        // cancelled while the status is SAVING.
        if (status != PlaylistStatus.SAVING &&
            playlistLoader != null &&
            (playlistLoader.isPending() || playlistLoader.isRunning())
        ) {
            playlistLoader.state = Playlist.Loader.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

}
