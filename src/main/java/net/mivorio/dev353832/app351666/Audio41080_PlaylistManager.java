/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome through local broadcasts. onHandleIntent picks a branch by action, and each branch
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, where
 * getStatus and the is* helpers read it back from any context. Loading reads a file through
 * Playlist.Loader, rejects data older than a maximum age, and installs the result in the static
 * currentPlaylist. Expanding rebuilds that playlist with tracks from four string-array resources
 * and can then save it. Cancel is acted on in onStartCommand on the main thread by setting flags
 * that the worker thread checks.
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

public class Audio41080_PlaylistManager extends IntentService {

    /**
     * The LOAD, EXPAND and SAVE actions select a branch in onHandleIntent. CANCEL is acted on in
     * onStartCommand, and its branch in onHandleIntent does nothing.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.action.CANCEL";

    /**
     * FILENAME is read from incoming intents and also put on outgoing broadcasts. STATUS and
     * PLAYLIST_ID appear only on broadcasts.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev353832.app351666.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev353832.app351666.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev353832.app351666.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev353832.app351666.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev353832.app351666.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev353832.app351666.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev353832.app351666.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev353832.app351666.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * setStatus writes the status name under STAT_STATUS in this preferences file, and getStatus
     * parses it back with valueOf.
     */
    private static final String PREFS_NAME = "net.mivorio.dev353832.app351666.Audio41080.PlaylistManager";
    private static final String STAT_STATUS = "STATUS";

    /**
     * Sent after a successful load and carries the filename and the playlist id.
     */
    private static final String BROADCAST_LPL = "net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load ends without a playlist and no cancel was seen. It carries the status and
     * the filename.
     */
    private static final String BROADCAST_LPL_NOT = "net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Sent after currentPlaylist has been replaced by the expanded playlist, carrying its id.
     */
    private static final String BROADCAST_EXP = "net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_SAVED = "net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Carries the status name and, when they are non-null, the filename or the playlist id.
     */
    private static final String BROADCAST_ERROR = "net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.broadcast.ERROR";

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread. Once cancelled is set to true, it
     * stays true for the life of this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Loader loader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * An in-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
     * broadcast read the status from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so its value outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist. A successful load or expand replaces it, and
     * ACTION_SAVE writes out whatever it holds.
     */
    private static Playlist currentPlaylist;



    /**
     * Creates an intent that starts this service to load the playlist in the filename
     * and populate the current playlist suitably.
     *
     * @see Playlist.Loader
     * @see IntentService
     */

    static Intent createLoadIntent(Context context, String filename) {
    	// a maximum age of 0 disables the staleness check
        // Passing 0 turns the staleness check off. The one-day default in onHandleIntent applies
        // only when this extra is missing.
        return new Intent(ACTION_LOAD, null, context, Audio41080_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    /**
     * Returns the prefix that every action and broadcast name above starts with. The extra keys do
     * not start with it.
     */
    public static String getActionPrefix() {
    	return "net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.";
    }
    
    /**
     * Returns null when loading is cancelled, fails, finds stale data or throws. A failure sets
     * ERROR_LOADING; on cancel the status stays LOADING as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist result = null;
        // The loader is stored in the field before load runs, so a cancel arriving meanwhile can
        // mark it CANCELLED.
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent loading does not count toward
                // the age. For example, with maxAgeMS 86,400,000 and a timestamp 90,000,000 ms
                // before now, the age is over the limit and the result is STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status unchanged. A failed load sets ERROR_LOADING,
                // and both cases return null.
                if (loader.isCancelled() || loader.hasFailed()) {
                    result = null;
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - loader.timestamp;
                    // A negative age means the timestamp lies in the future, and such data is also
                    // treated as STALE.
                    if ((maxAgeMS > 0) && ((age < 0) || (age > maxAgeMS))) {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent sets
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A missing key gives UNKNOWN. Any stored value is a name written by setStatus and is parsed
     * with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains(STAT_STATUS)) {
            String statusStr = sp.getString(STAT_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusStr);
        }
        return result;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status comes from the field, so callers call setStatus first. Every caller in this class
     * does so.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the worker thread moves on.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast. Only a save that completes returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by a loader that wraps the playlist for writing.
            loader = new Playlist.Loader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change passes through here, keeping the field and the stored preference in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STAT_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read the stored status, not the field, so they are static and need only
     * a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public Audio41080_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio41080_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both broadcast helpers and onHandleIntent depend on this field being set here.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is not marked CANCELLED, so a save running during
        // destruction is left alone. A running or pending builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.Loader.State.CANCELLED;
            }
        }
        if ((playlistBuilder != null) && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (86,400,000 ms) applies only when the extra is absent.
                // createLoadIntent always passes 0, which turns the age check off.
                long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L); // one day
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMS);
                    // Cancellation takes precedence even if a playlist was returned.
                    // playlistBuilder may still hold the builder from an earlier expand in this
                    // same instance.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bcastintent = new Intent();
                            bcastintent.setAction(BROADCAST_LPL);
                            bcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            bcastintent.putExtra(EXTRA_FILENAME, filename);
                            bcastintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(bcastintent);
                        }
                    } else {
                        Intent bcastintent = new Intent();
                        bcastintent.setAction(BROADCAST_LPL_NOT);
                        bcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        bcastintent.putExtra(EXTRA_STATUS, status.name());
                        bcastintent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(bcastintent);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Resources resources = getResources();
                    // A missing extra leaves its id at 0. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename does not, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            ("".equals(filename))
                                    ? false
                                    : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        if (resources != null) {
                            // The builder takes the id and title from the current playlist, and
                            // the remaining metadata is copied across below, with folder becoming
                            // path.
                            this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.playlistBuilder != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.copyright = playlist.copyright;
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.link = playlist.link;
                                playlistBuilder.path = playlist.folder;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types.
                                expandedPlaylist = playlistBuilder.addTracks(filenames, titles, descs, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during build discards any result and reports
                    // CANCELLED_EXPANDING with the id of the original playlist.
                    if ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called with the expanded playlist, before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        if (expandedPlaylist != null) {
                            Intent bcastintent = new Intent();
                            bcastintent.setAction(BROADCAST_EXP);
                            bcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers and a
                            // later ACTION_SAVE both see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            bcastintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(bcastintent);
                        }
                        // The save runs after the EXPANDED broadcast, moving the status on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid. A null currentPlaylist
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel takes effect while the worker is
        // still busy with an earlier intent. super still queues every intent, including CANCEL,
        // for onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.State.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels any running or pending loader
                // or builder under its own rules.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
