/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, and reports each outcome with a local broadcast. LOAD reads a file through a
 * Playlist.Loader and, on success, keeps the result in a static field. EXPAND and SAVE read that
 * static field, so a playlist must be loaded or set first. CANCEL is caught in onStartCommand on
 * the main thread, where it flags the running loader or builder. Every status change goes both to
 * a volatile field and to SharedPreferences, and the static helpers read it from there for other
 * components.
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

public class Audio41207_PlaylistManager extends IntentService {
  /**
   * getActionPrefix() is a static method, so these static initializers can call it. The EXTRA_
   * keys below use their own literal prefix instead.
   */
  static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
  static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
  static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
  static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

  static final String EXTRA_FILENAME = "net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME";
  static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev353832.app351666.PlaylistManager.extra.PLAYLIST_ID";
  final static String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev353832.app351666.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_FILES_RES_ID = "net.mivorio.dev353832.app351666.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev353832.app351666.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev353832.app351666.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev353832.app351666.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev353832.app351666.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_STATUS = "net.mivorio.dev353832.app351666.PlaylistManager.extra.STATUS";

  static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
  static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

  /**
   * broadcastError and broadcastPlaylistNotLoaded send this value, so setStatus has to run before
   * they are called. It is volatile because the worker thread writes it and onDestroy reads it on
   * the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * It is static, so it outlives a single service instance within the process. EXPAND and SAVE
   * read it, and the loaded and expanded broadcasts replace it.
   */
  private static Playlist loadedPlaylist;
  /**
   * The worker thread assigns this and the builder below, and onStartCommand reads them on the
   * main thread to cancel the current work.
   */
  private volatile Playlist.Loader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Nothing resets this flag. Once a CANCEL arrives, each LOAD or EXPAND still queued on this
   * instance ends as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;

  public Audio41207_PlaylistManager() {
    super("Audio41207_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAgeMillis > 0. An
   * intent that omits the extra gets the one-day default, 86,400,000 ms.
   */
  static Intent createLoadIntent(Context context, String playlistFilename) {
    Intent intent = new Intent(LOAD_ACTION, null, context, Audio41207_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFilename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if (CANCEL_ACTION.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) loader.state = Playlist.Loader.State.CANCELLED;
        if (expander != null) expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (LOAD_ACTION.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Playlist cached for a day
        long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
        // A null or empty filename is reported as ERROR_LOADING before any loader is made.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
        // loadPlaylist returns null without setting a status when the loader was cancelled. This
        // check turns that case into CANCELLED_LOADING.
        if (cancelled
            || ((loader != null) && loader.isCancelled())
            || ((expander != null) && expander.isCancelled())
            ) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          broadcastPlaylistLoaded(filename, playlist);
        } else {
          // status here is whatever loadPlaylist set: ERROR_LOADING, STALE or NOT_FOUND.
          broadcastPlaylistNotLoaded(filename, status);
        }
      } else if (EXPAND_ACTION.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // This local shadows the static field and keeps the playlist as it was before expansion.
        Playlist loadedPlaylist = getLoadedPlaylist();
        if (loadedPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // The id is captured now so that later error broadcasts can name the playlist.
        final String loadedPlaylistId = loadedPlaylist.id;
        // None of these ids is checked. getStringArray throws Resources.NotFoundException for an
        // id that doesn't exist, such as the default 0.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing filename passes this test, because !"".equals(null) is true. savePlaylist then
        // rejects it with ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(filename)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, loadedPlaylist.id);
          return;
        } else if (loadedPlaylist != null) {
          final Resources r = getResources();
          if (r != null) {
            // The builder is stored in the field so a CANCEL can reach it during addTracks or
            // build. It takes the id, title and metadata of the loaded playlist, and folder
            // becomes path.
            expander = new Playlist.PlaylistBuilder(
                loadedPlaylist.id,
                loadedPlaylist.title);
            if (expander != null) {
              final String[] files = r.getStringArray(filesResId);
              final String[] titles = r.getStringArray(titlesResId);
              final String[] descriptions = r.getStringArray(descriptionsResId);
              final String[] trackTypes = r.getStringArray(trackTypesResId);
              expander.artist = loadedPlaylist.artist;
              expander.coverArt = loadedPlaylist.coverArt;
              expander.album = loadedPlaylist.album;
              expander.genre = loadedPlaylist.genre;
              expander.path = loadedPlaylist.folder;
              playlist = expander
                  .addTracks(files, titles, descriptions, trackTypes)
                  .build();
            }
          }
        }
        // The builder may return a playlist even after being cancelled mid-build. A cancel
        // therefore wins over a non-null result.
        if ((expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, loadedPlaylistId);
          return;
        }
        // The order here matters. The status becomes EXPANDED first, then AudioService is told,
        // and then the broadcast replaces the static loaded playlist with the expanded one.
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          broadcastPlaylistExpanded(playlist);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, loadedPlaylistId);
          return;
        }
        if (saveAfterExpanding) {
          // The expanded playlist is saved, not the one held before expansion.
          savePlaylist(playlist, filename);
        }
      } else if (SAVE_ACTION.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // This saves whatever the static field holds now, which may be an expanded playlist. If it
        // is null, savePlaylist reports ERROR_SAVING.
        savePlaylist(loadedPlaylist, filename);
      } else if (CANCEL_ACTION.equals(action)) {
        // Cancel is handled in onStartCommand
      }
    }
  }

  /**
   * now is read before load so that age measures the file's timestamp against the request time.
   * FileNotFoundException must be caught before IOException because it is a subclass of it.
   */
  private Playlist loadPlaylist(String filepath, long maxAgeMillis) {
    PlaylistStatus statusCode;
    loader = new Playlist.Loader();
    if (loader == null) {
      statusCode = PlaylistStatus.ERROR_LOADING;
    } else {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, filepath);
        if (loader.isCancelled() || loader.hasFailed()) {
          if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        }
        // For example, with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age
        // exceeds the limit and the result is STALE. A timestamp in the future gives a negative
        // age and is also STALE.
        long age = now - loader.timestamp;
        if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        Playlist playlist = loader.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      } catch (FileNotFoundException fex) {
        statusCode = PlaylistStatus.NOT_FOUND;
      } catch (IOException ioex) {
        ioex.printStackTrace();
        statusCode = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(statusCode);
    }
    return null;
  }

  /**
   * Wrapping the playlist in a Loader replaces the loader field. onDestroy leaves that loader
   * alone while the status is SAVING. On success the status is SAVED and a saved broadcast goes
   * out. A null playlist, a null or empty filename, or an IOException gives ERROR_SAVING and an
   * error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    PlaylistStatus statusCode = PlaylistStatus.ERROR_SAVING;
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.Loader(playlist);
      if (loader == null) {
        return;
      } else {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          return;
        } catch (IOException ioex) {
          ioex.printStackTrace();
        }
      }
    }
    setStatus(statusCode);
    broadcastError(filename, null);
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    // The playlist is stored before the broadcast is sent, so receivers can fetch it with
    // getLoadedPlaylist.
    if (playlist != null) {
      Intent localIntent = new Intent();
      localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Save the loaded playlist
      setLoadedPlaylist(playlist);
      // Identify the playlist in the broadcast intent
      localIntent.putExtra(EXTRA_FILENAME, filename);
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      // This broadcast should go to a registered broadcast receiver
      broadcaster.sendBroadcast(localIntent);
    }
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    // Replacing the stored playlist means a later SAVE writes this expanded version.
    if (playlist != null) {
      Intent localIntent = new Intent();
      localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Save the loaded playlist
      setLoadedPlaylist(playlist);
      // Identify the playlist in the broadcast intent
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      // This broadcast should go to a registered broadcast receiver
      broadcaster.sendBroadcast(localIntent);
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Identify the saved file in the broadcast intent
    localIntent.putExtra(EXTRA_FILENAME, filename);
    // This broadcast should go to a registered broadcast receiver
    broadcaster.sendBroadcast(localIntent);
  }

  private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus statusCode) {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Report the current status
    localIntent.putExtra(EXTRA_STATUS, statusCode.name());
    // Identify the playlist file in the broadcast intent
    localIntent.putExtra(EXTRA_FILENAME, filename);
    // This broadcast should go to a registered broadcast receiver
    broadcaster.sendBroadcast(localIntent);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Report the current status
    localIntent.putExtra(EXTRA_STATUS, status.name());
    // Absent values are left out rather than sent as null, so receivers can test for them with
    // hasExtra.
    if (filename != null) {
      localIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    // This broadcast should go to a registered broadcast receiver
    broadcaster.sendBroadcast(localIntent);
  }

  /**
   * The field serves this instance. The preference serves other components through getStatus, even
   * after the service is destroyed.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus("STATUS", status);
  }

  private void putStatus(String statusKey, PlaylistStatus status) {
    // The file name is the action prefix without its trailing dot. getStatus builds the same name,
    // and the two must stay the same.
    SharedPreferences preferences = getSharedPreferences(
        getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
    if (preferences == null) return;
    SharedPreferences.Editor editor = preferences.edit();
    if (editor == null) return;
    editor.putString(statusKey, status.name());
    // commit() writes synchronously. It runs on the worker thread for every status handled in
    // onHandleIntent.
    editor.commit();
  }

  static void setLoadedPlaylist(Playlist playlist) {
    Audio41207_PlaylistManager.loadedPlaylist = playlist;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * These helpers read the persisted value, so they return the last status written. That value
   * stays until the next setStatus, even if no work is running.
   */
  static boolean isExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static PlaylistStatus getStatus(ContextWrapper wrapper) {
    PlaylistStatus statusCode = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences(
        getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
    if ((preferences != null) && preferences.contains("STATUS")) {
      String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
      // constant.
      statusCode = PlaylistStatus.valueOf(statusName);
    }
    return statusCode;
  }

  @Override
  public void onDestroy() {
    // Leaving the loader alone while the status is SAVING keeps a save in progress from being
    // marked cancelled. A loader or builder that is pending or running is cancelled in every other
    // case.
    if (!PlaylistStatus.SAVING.equals(status)
        && (loader != null) && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.Loader.State.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * The trailing dot joins the prefix to the action and broadcast names, and putStatus and
   * getStatus strip it for the preferences file name.
   */
  public static String getActionPrefix() {
    return "net.mivorio.dev353832.app351666.Audio41207.PlaylistManager.";
  }
}
