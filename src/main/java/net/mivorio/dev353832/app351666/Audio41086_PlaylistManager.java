/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, reports each outcome through local broadcasts, and records its progress as a status name
 * in private shared preferences so other components can poll it. onHandleIntent dispatches on the
 * intent action. Cancel requests are caught earlier in onStartCommand on the main thread, where
 * they set flags on the service and on any live loader or builder. The static currentPlaylist
 * holds the last playlist that was loaded or expanded. EXPAND and SAVE work on it, so one of those
 * steps, or setCurrentPlaylist, has to come first.
 */
package net.mivorio.dev353832.app351666;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio41086_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file; in the code shown, the only key written to it is STATUS, and
	 * loadStatus reads it without needing a service instance.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev353832.app351666.Audio41086.PlaylistManager";

	static final String ACTION_PREFIX = "net.mivorio.dev353832.app351666.Audio41086.PlaylistManager.";
	
	// Extras use a shorter prefix than actions and broadcasts
	static final String EXTRA_PREFIX = "net.mivorio.dev353832.app351666.PlaylistManager.";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	/**
	 * Ages are compared only when this value is above zero, so zero or a negative value accepts a
	 * saved playlist of any age.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Ignored when EXTRA_FILENAME is the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	
	private LocalBroadcastManager broadcastManager;
	
	private static final String STATUS = "STATUS";
	
	/**
	 * Static, so it is shared with the static accessors and outlives any single service instance.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Used for both loading and saving; cancelling sets its state directly instead of calling a
	 * method.
	 */
	private volatile Playlist.Loader playlistLoader;
	
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Never reset once set, so LOAD and EXPAND intents still queued to this instance also end as
	 * cancelled.
	 */
	private volatile boolean cancelled;

	public Audio41086_PlaylistManager() {
		super("Audio41086_PlaylistManager");
	}
	
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio41086_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, which overrides the 24-hour default that
		// applies when the extra is absent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is under way the loader is left alone, so tearing down the service does not
		// mark that save as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.Loader.State.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Will be called once for every new intent sent to it, but will be called in its own worker thread
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						24 /* hours */ * 60 /* mins */ * 60 /* secs */ * 1000 /* millisecs */);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loading because loadPlaylist returns null both when cancelled and
				// when it fails. Any of these flags replaces the status that loadPlaylist set with
				// CANCELLED_LOADING.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, goes
				// into EXTRA_STATUS so receivers can tell these cases apart.
				if (playlist == null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				} else {
					notifyPlaylistLoaded(playlist, filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot keeps the whole expand working on one playlist even if
				// setCurrentPlaylist runs in the meantime. Its id tags any error broadcast.
				Playlist origPlaylist = currentPlaylist;
				String origPlaylistId = null;
				if (origPlaylist != null) {
					origPlaylistId = origPlaylist.id;
				}
				
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes through here; savePlaylist then reports
				// ERROR_SAVING for it.
				boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
					return;
				} else if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// The builder copies the id, title and metadata of the original, so the
						// expanded playlist keeps the same identity. Its path comes from the
						// original's folder.
						playlistExpander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.title);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.description = origPlaylist.description;
							playlistExpander.artwork = origPlaylist.artwork;
							playlistExpander.subtitle = origPlaylist.subtitle;
							playlistExpander.extras = origPlaylist.extras;
							playlistExpander.path = origPlaylist.folder;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();						
						}
					}
				}

				// Builder cancellation, from onStartCommand or onDestroy, is tested first, so a
				// cancelled run reports CANCELLED_EXPANDING even if build returned a playlist.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before notifyPlaylistExpanded swaps
					// currentPlaylist to it.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					notifyPlaylistExpanded(origPlaylist, expandedPlaylist);
					if (saveAfter) {
						// Saves the expanded playlist passed in, not currentPlaylist. Status then
						// moves from EXPANDED to SAVING and ends at SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Only the successful path returns early. A null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast. The loader is stored in
	 * the field so onDestroy can see that a save is running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.Loader(playlist);
			if (playlistLoader == null) {
				// Can't really do anything but let that playlist die
				return;
			}
			try {
				playlistLoader.save(Audio41086_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Each change is committed at once, so isLoadingOrExpanding, isExpanding and
		// isSavingOrExpanding in other components see it.
		saveStatus(STATUS, status);
	}
	
	/**
	 * Returns a playlist only when the saved one is fresh and null in every other case, leaving
	 * the reason in status. Example: with the default max age, a timestamp 25 hours old gives an
	 * age of 90,000,000 > 86,400,000, so the result is STALE. A timestamp in the future gives a
	 * negative age and is also STALE. now is taken before load, so age is measured from the start
	 * of the request.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.Loader();
		if (playlistLoader == null) {
			return playlist;
		}
		try {
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				// When cancelled without failing, status stays LOADING; onHandleIntent turns that
				// into CANCELLED_LOADING.
				if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			long age = now - playlistLoader.timestamp;
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				// Got one, but it's too old
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			// Got a fresh one. Recreate the playlist from it:
			playlist = playlistLoader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService gets the playlist before notifyPlaylistLoaded sets currentPlaylist and
			// broadcasts.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return playlist;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return playlist;
		}
	}
	
	/**
	 * isSavingOrExpanding counts EXPANDING too, since an expand may end in a
	 * save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written. It needs only a context, so components
	 * other than the running service can call it.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	private void saveStatus(String field, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(field, status.name());
				edit.commit();
			}
		}
	}
	
	
	private void notifyPlaylistLoaded(Playlist playlist, String filePath) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist changes only after a successful load, so failed loads leave the previous
		// playlist in place.
		currentPlaylist = playlist;
		i.putExtra(EXTRA_FILENAME, filePath);
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(i);
	}
	
	private void notifyPlaylistExpanded(Playlist playlist, Playlist expanded) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = expanded;
		i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistSaved(String filePath) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filePath);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * EXTRA_STATUS carries the most recent setStatus value. Filename and playlist id are added
	 * only when non-null, so receivers must check whether each is present.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filePath != null) {
			i.putExtra(EXTRA_FILENAME, filePath);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
		
}
