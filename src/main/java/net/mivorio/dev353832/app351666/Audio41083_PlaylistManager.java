/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, and
 * reports each outcome through local broadcasts. Callers start it with the ACTION_* intents.
 * onHandleIntent picks the operation, the private helpers do the work through Playlist.Loader or
 * Playlist.PlaylistBuilder, and the broadcast helpers publish the result. Each step's status is
 * kept in a field and also written to shared preferences, so the static query methods can check
 * progress from any ContextWrapper without a service instance. The last loaded or expanded
 * playlist is held in a static field that outlives the service and is the input for expand and
 * save.
 */
package net.mivorio.dev353832.app351666;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio41083_PlaylistManager extends IntentService {

	/**
	 * @return action prefix (to make Intent specific to the app)
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev353832.app351666.Audio41083.PlaylistManager.";
	}
	
	/**
	 * Mirrors the persisted status. It is read in onDestroy and copied into broadcasts as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because these fields are written and read both on the worker thread and on the main
	 * thread (onStartCommand, onDestroy), and each thread must see the other's writes.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelRequested;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
  	/**
  	 * Input for ACTION_EXPAND and ACTION_SAVE. It is set when a loaded or expanded broadcast goes
  	 * out, or through setCurrentPlaylist.
  	 */
  	private static Playlist currentPlaylist; 

  	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

  	// Name of the worker thread
	public Audio41083_PlaylistManager() {
		super("Audio41083_PlaylistManager");
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so this works from any context
	 * even when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;		   
	}
	
	/**
	 * Loading does not count here; only saving and expanding do.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;		   
	}

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * The prefix without its trailing dot,
	 * "net.mivorio.dev353832.app351666.Audio41083.PlaylistManager", is used as the preferences
	 * file name.
	 */
	private static final String PREFS_NAME = getActionPrefix()
			.substring(0, getActionPrefix().lastIndexOf('.'));
	private static final String KEY_STATUS = "STATUS";
	
	public static final String EXTRA_FILENAME = "net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev353832.app351666.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev353832.app351666.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev353832.app351666.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev353832.app351666.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev353832.app351666.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev353832.app351666.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev353832.app351666.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "net.mivorio.dev353832.app351666.PlaylistManager.extra.STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. It applies only when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = 24 * 60 * 60 * 1000;
	
	/**
	 * A max age of 0L switches off the staleness test in loadPlaylist, so a saved playlist of any
	 * age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio41083_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is not cancelled while status is SAVING, so a save under way is not marked
	 * cancelled by teardown. A pending or running expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) { 
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.Loader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		// Read the action set in the intent
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();

		// If it's a load request then load the playlist and broadcast it.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);
			// A null or empty filename fails at once with ERROR_LOADING, before any loader is
			// created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
			// Checked after loading because onStartCommand can set these flags while loadPlaylist
			// runs. A cancelled load reports CANCELLED_LOADING even if a playlist came back.
			if (cancelRequested || 
				(loader != null && loader.isCancelled()) ||	
				(expander != null && expander.isCancelled())){ 
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist); 	
			} else {
				// A null result with no cancel means the status set in loadPlaylist (NOT_FOUND,
				// STALE or ERROR_LOADING) tells receivers why.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
			}	
		} else if (ACTION_EXPAND.equals(action)) {
			// If it's an expand request then expand the current playlist,
			// broadcast it and optionally save it to file.
			
			setStatus(PlaylistStatus.EXPANDING);			
			Playlist oldPlaylist = currentPlaylist;			
			// With no current playlist, expansion fails with ERROR_EXPANDING and an error
			// broadcast that carries neither filename nor id.
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = oldPlaylist.id;

			final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty string is rejected here. A null filename passes this test, and
			// savePlaylist then refuses it and reports ERROR_SAVING.
			boolean saveAfterExpansion = !"".equals(saveFilename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;
			
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			} else if (oldPlaylist != null) {				
				Resources resources = getResources();				
				if (resources != null) {
					expander = new Playlist.PlaylistBuilder(oldPlaylist.id,
														    oldPlaylist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(fileResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
	    	
						// The builder starts from the old playlist's id, title, track arrays and
						// folder. addTracks therefore appends the resource tracks after the
						// existing ones.
						expander.trackFiles = oldPlaylist.trackFiles;
						expander.trackDescriptions = oldPlaylist.trackDescriptions;
						expander.trackTitles = oldPlaylist.trackTitles;
						expander.trackTypes = oldPlaylist.trackTypes;
						expander.path = oldPlaylist.folder;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes)
			    				  .build();
					}
				}
			}
			
			// Checked again after build, because a cancel from onStartCommand can reach the
			// builder while addTracks or build runs.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			}
					
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
					
				// AudioService gets the expanded playlist before the broadcast makes it current.
				AudioService.onPlaylistExpanded(playlist);
				broadcastPlaylistExpanded(playlist);
			
				// Saving runs after the expanded broadcast, so receivers get the new playlist
				// before the file is written. A failed save sets ERROR_SAVING but leaves the
				// expansion and currentPlaylist in place.
				if (saveAfterExpansion) {
					savePlaylist(playlist, saveFilename);
				}
				return;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}				
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist,
						 intent.getStringExtra(EXTRA_FILENAME) );
			return;			
		} else if (ACTION_CANCEL.equals(action)) {
			// handled by onStartCommand
		}
	}
		
	/**
	 * Any path that does not reach SAVED falls through to ERROR_SAVING and an error broadcast: a
	 * null playlist, a null or empty filename, or an IOException from loader.save. The loader goes
	 * into the field so onStartCommand and onDestroy can reach it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {	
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
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before the intent is
		// queued for onHandleIntent. A cancel therefore takes effect at once instead of waiting
		// behind the running request. The cancel intent still reaches onHandleIntent afterwards,
		// where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (loader != null) loader.state = Playlist.Loader.State.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on cancel, failure, staleness or I/O error, and the status shows which one. A
	 * cancelled load leaves the status at LOADING. Only a fresh playlist is returned, and it is
	 * first handed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		loader = new Playlist.Loader();
		
		if (loader == null) {
			return null;
		} else {
			try {
				long when = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return playlist;
				
				// Example: with maxAge 86,400,000 and a file saved 25 hours earlier, age is
				// 90,000,000, which exceeds maxAge, so the status becomes STALE. A negative age
				// (timestamp later than now) also counts as stale. A maxAge of 0 skips the test.
				long age = (when - loader.timestamp);				
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				} else {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name lets receivers tell which operation failed and how. Filename and
		// id are added only when they are known.
		msg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			msg.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(msg);		
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent msg = new Intent();
			msg.setAction(BROADCAST_PLAYLIST_LOADED);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist on receipt already see
			// the new playlist.
			currentPlaylist = playlist;
			msg.putExtra(EXTRA_FILENAME, filename);
			msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(msg);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent msg = new Intent();
		msg.setAction(BROADCAST_PLAYLIST_SAVED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(msg);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent msg = new Intent();
			msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the expanded playlist becomes current before receivers are
			// notified.
			currentPlaylist = playlist;
			msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(msg);
		}		
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field and the preferences are updated together. commit writes synchronously, so
		// readStatus called after setStatus returns sees the new value.
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();					
			}				
		}
	}	

	/**
	 * Lets other code install the playlist that the next expand or save will use, without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// A missing preferences file or missing key yields UNKNOWN. Otherwise the stored string is
		// the enum name written by saveStatus.
		if (settings != null && settings.contains(KEY_STATUS)) { 
			return PlaylistStatus.valueOf(settings.getString(KEY_STATUS, defaultStatus.name()));
		} else {
			return defaultStatus;
		}
	}	

}
