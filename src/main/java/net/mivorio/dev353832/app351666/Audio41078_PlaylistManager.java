/*
 * Loads, expands and saves playlists on a worker thread, one intent at a time, and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so other components can poll it through the static readStatus helpers
 * even when the service is not running. A successful load stores the playlist in the static
 * currentPlaylist. A later expand uses it as its template and replaces it, and a save writes it
 * out. Cancel intents are intercepted in onStartCommand and flag the loader or expander that the
 * worker thread may be running.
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

public class Audio41078_PlaylistManager extends IntentService
{
	/**
	 * One preferences file is written by saveStatus and read by the static helpers, with
	 * PREF_STATUS holding the enum constant's name.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev353832.app351666.Audio41078.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	/**
	 * Carries the status name in NOT_LOADED and ERROR broadcasts, so receivers learn why an
	 * operation ended.
	 */
	public static final String EXTRA_STATUS = "net.mivorio.dev353832.app351666.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILENAME = "net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev353832.app351666.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev353832.app351666.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev353832.app351666.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev353832.app351666.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev353832.app351666.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev353832.app351666.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev353832.app351666.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_LOAD = "net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.broadcast.ERROR";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * mark them cancelled while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Nothing resets this flag, so after one cancel every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The field is static so that expand and save intents, and other classes, can reach the last
	 * loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;

	public Audio41078_PlaylistManager()
	{
		super("Audio41078_PlaylistManager");
	}

	/**
	 * Every ACTION_ and BROADCAST_ name starts with this prefix; the EXTRA_ names do not, because
	 * they lack the Audio41078 segment.
	 */
	public static String getActionPrefix()
	{
		return "net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.";
	}

	/**
	 * A max age of 0 disables the age check in loadPlaylist; onHandleIntent's 86400000 ms (24 h)
	 * default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio41078_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness or exception, setting a matching status except on
	 * cancel, which leaves LOADING for onHandleIntent to replace. Example: with a max age of
	 * 86400000 and a timestamp two days old, age is 172800000, which exceeds the limit, so the
	 * result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		loader = new Playlist.Loader();

		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from when the load
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed load is ERROR_LOADING; on a cancel the caller decides what to report.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())	// was Cancelled or Failed
					return null;
				else
				{
					long age = now - loader.timestamp;
					// A negative age means the stored timestamp lies in the future, which is also
					// treated as STALE.
					if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds))	// Future date or expired?
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Remember it in AudioService for later
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so this catch must come before the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio41078_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows
	 * and a receiver calling readStatus sees it.
	 */
	private void saveStatus(String statusName, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(statusName, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * The broadcast reads the status field, so every caller calls setStatus first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(localIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The manager must exist before onHandleIntent, which sends every result through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a pending or running loader and expander.
	 */
	@Override
	public void onDestroy()
	{
		// If we're not saving, cancel the loader
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))	// was Pending or Started?
			loader.state = Playlist.Loader.State.CANCELLED;			// Mark as Cancelled.
		// The loader is spared during SAVING because savePlaylist reuses the loader field to write
		// the file.
		if (expander != null && (expander.isPending() || expander.isRunning()))	// was Pending or Started?
			expander.cancel();							// Mark as Cancelled.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Persisting LOADING first makes isLoadingOrExpanding report true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename becomes ERROR_LOADING, and the error broadcast then
				// omits the filename extra.
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// The check comes after loadPlaylist, so a late cancel overrides FRESH and
					// suppresses the LOADED broadcast even though AudioService was already
					// notified.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// Cancelled!
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null)
					{
						// Broadcast a message to record successful load
						if (playlist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Storing the result here makes it the template for the next expand
							// and the source for a plain save.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
					else
					{
						// Failed. Broadcast why
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The reason comes from the status set inside loadPlaylist, such as
						// NOT_FOUND or STALE.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
				else // No filename given
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist templatePlaylist = currentPlaylist;
				if (templatePlaylist != null)
				{
					Playlist playlist = null;
					String templatePlaylistId = templatePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving even when the flag is set; a missing
					// filename is left to savePlaylist, which rejects null and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						// Cancelled!
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					}
					else if (templatePlaylist != null)
					{
						Resources r = getResources();
						if (r != null)
						{
							// The builder takes the template's id and title, and the following
							// lines copy its other metadata, with folder becoming path.
							expander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.title);
							if (expander != null)
							{
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.description = templatePlaylist.description;
								expander.author = templatePlaylist.author;
								expander.imageUrl = templatePlaylist.imageUrl;
								expander.link = templatePlaylist.link;
								expander.path = templatePlaylist.folder;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrived while tracks were being added takes precedence over a
					// built playlist.
					if (expander != null && expander.isCancelled())
					{
						// Cancelled!
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
					else if (playlist != null)
					{
						// Broadcast a message to record successful expansion
						setStatus(PlaylistStatus.EXPANDED);
						// Remember it in AudioService for later
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the template, so a later save writes
							// it.
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding)
						{
							// Saving runs within the same intent, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						// Failed. Broadcast why
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
				}
				else
				{
					// With no current playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches work already
	 * in progress. The cancel intent still goes to super and is ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.Loader.State.CANCELLED;   // Mark as Cancelled.
				}
				if (expander != null)
				{
					expander.cancel();   // Mark as Cancelled.
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 * @param playlist playlist to save
	 * @param filename file to save it to
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Any path that does not reach the end of the try block, such as a null playlist, an empty
		// filename or an IOException, reports ERROR_SAVING.
		boolean saved = false;
		try
		{
			if (playlist != null && filename != null && "".equals(filename) == false)
			{
				setStatus(PlaylistStatus.SAVING);
				// Reusing the loader field is why onDestroy checks for SAVING before cancelling
				// it.
				loader = new Playlist.Loader(playlist);
				if (loader == null)
					return;
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				saved = true;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds the broadcasts and the preferences feed the static readers, so both are
	 * always updated together.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * This is null until a load, an expand or setCurrentPlaylist stores a playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}
