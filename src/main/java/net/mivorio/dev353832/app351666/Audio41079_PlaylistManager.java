/*
 * Runs playlist loading, expansion and saving as queued background work, reports each outcome as a
 * local broadcast, and records a status name in private shared preferences so that other
 * components can poll it through the static getters. A LOAD reads a file through Playlist.Loader,
 * checks its age, and makes the result the shared static current playlist. An EXPAND builds a new
 * playlist from that current one plus four string-array resources, replaces it, and may save it. A
 * SAVE writes the current playlist to a file. CANCEL is acted on in onStartCommand, which flags
 * the instance, cancels the live loader or builder and stops the service, while the handlers
 * consult those flags before choosing what to broadcast.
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

/**
 * IntentService handles the queued intents one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread, which is why the fields shared between them
 * are volatile.
 */
public class Audio41079_PlaylistManager
        extends IntentService
{
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so once true it
	 * marks every later LOAD or EXPAND on this instance as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Reused for both reading and writing; savePlaylist replaces it with a saving loader, and
	 * onDestroy relies on status to avoid cancelling that save.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so that it outlives a single service instance; an EXPAND or SAVE works on whatever
	 * the last LOAD, EXPAND or setCurrentPlaylist left here, and null makes both fail.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status written; broadcasts read this field, while the static
	 * getters read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio41079_PlaylistManager()
	{
		super("Audio41079_PlaylistManager");
	}

	public static String getActionPrefix()
	{
	    return "net.mivorio.dev353832.app351666.Audio41079.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// Built as an explicit intent for this service, so startService delivers it to
		// onHandleIntent.
		Intent i = new Intent("net.mivorio.dev353832.app351666.Audio41079.PlaylistManager.action.LOAD", null,
		        context, Audio41079_PlaylistManager.class);
		i.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of zero turns off the staleness check in loadPlaylist, so a load started
		// through this helper never reports STALE.
		i.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the value that saveStatus commits, so a caller in another component sees the worker's
	 * latest status; with no stored key the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
                "net.mivorio.dev353832.app351666.Audio41079.PlaylistManager",
                Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
		    if (true == sharedPref.contains("STATUS"))
		    {
				result = PlaylistStatus.valueOf(sharedPref.getString("STATUS",
				        PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * EXPANDING makes both this check and isLoadingOrExpanding return true, so a caller testing
	 * either one waits while an expansion is running.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts here and in isLoadingOrExpanding as well.
		return (PlaylistStatus.SAVING == status) ||
				PlaylistStatus.EXPANDING == status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (PlaylistStatus.LOADING == status) ||
				PlaylistStatus.EXPANDING == status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

    /**
     * Only the parts that are known get attached; the status extra holds the value set just before
     * the call, for example ERROR_SAVING or CANCELLED_LOADING.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev353832.app351666.Audio41079.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.STATUS", status.name());
        if (null != filename)
        {
            broadcastIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId)
        {
            broadcastIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev353832.app351666.Audio41079.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio41079_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns a playlist only for a fresh, successful load; a null return leaves the reason in
	 * status for onHandleIntent to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		// Null means keep the current status, so a cancelled load leaves LOADING in place for the
		// caller.
		PlaylistStatus status = null;
		loader = new Playlist.Loader();
		if (null != loader)
		{
			try
			{
				// The time is taken before the load starts, so the age is measured from the start
				// of the load rather than its end.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					// A failed load is ERROR_LOADING; a cancel leaves the status unchanged
					if (loader.hasFailed()) status = PlaylistStatus.ERROR_LOADING;
				}
				else
				{
					long age = 0;
			  		// For example, with now 10000, timestamp 4000 and a maximum of 5000, the age
			  		// is 6000, which is over the limit, so the result is STALE; a timestamp later
			  		// than now gives a negative age and is also STALE.
			  		age = now - loader.timestamp;
					if ((maxAgeMillisecs > 0) &&
						((age < 0) || (age > maxAgeMillisecs)))
					{
						status = PlaylistStatus.STALE;
					}
					else
					{
						result = loader.toPlaylist(this);
						status = PlaylistStatus.FRESH;
						// AudioService is told about the new playlist before onHandleIntent makes
						// it current and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// A null status here means the load was cancelled without failing, so LOADING stays in
			// place.
			if (null != status)
			{
				setStatus(status);
			}
		}
		return result;
	}

    /**
     * Ends in SAVED with a PLAYLIST_SAVED broadcast on success; a null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        if ((null != playlist) && (null != filename) && (false == "".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(playlist);
            if (null != loader)
            {
                try
                {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    saved = false;
                }
            }
            else
            {
                return;
            }
        }
        else
        {
            saved = false;
        }
        if (false == saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

	/**
	 * The field and the preference are written together so that broadcasts and the static getters
	 * agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtained here so that every handler, which runs after onCreate, can broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, because the loader field then holds the save;
		// loads and expansions still queued or running get cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) &&
				(loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.Loader.State.CANCELLED;
			}
		}
		if ((expander != null) &&
			(expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			if ("net.mivorio.dev353832.app351666.Audio41079.PlaylistManager.action.LOAD".equals(action))
			{
			    // Set before the filename is checked, so even an invalid request passes through
			    // LOADING before it ends in ERROR_LOADING.
			    setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the default of 86400000 ms, which is 24 hours,
				// applies as the maximum age.
				long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				Playlist result = null;
				final boolean validFilename = ((null != filename) && (false == "".equals(filename)));
				if (validFilename)
				{
					result = loadPlaylist(filename, maxAgeMillisecs);

					// A cancel can arrive from onStartCommand while loadPlaylist runs, so the flag
					// and both workers are checked again after it returns.
					if (   (false == cancelled)
						&& (null == loader || false == loader.isCancelled())
						&& (null == expander || false == expander.isCancelled()))
					{
						if (null != result)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev353832.app351666.Audio41079.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful, uncancelled
							// load.
							setCurrentPlaylist(result);
							broadcastIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.PLAYLIST_ID", result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev353832.app351666.Audio41079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist set, e.g. STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
					    setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
				    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("net.mivorio.dev353832.app351666.Audio41079.PlaylistManager.action.EXPAND".equals(action))
			{
				// EXPANDING is persisted first, so isLoadingOrExpanding and isSavingOrExpanding
				// both return true for the whole expansion.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				Playlist result = null;
				if (null != playlist)
				{
					String playlistId = playlist.id;
					// Each id selects a string array whose entries are passed together to
					// addTracks, along with the other three arrays.
					int filesResId = intent.getIntExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrsResId = intent.getIntExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String savePlaylistFilename = intent.getStringExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME");
					boolean savePlaylistAfterExpanding = intent.getBooleanExtra(
							"net.mivorio.dev353832.app351666.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A save after expanding needs both the flag and a filename; savePlaylist
					// rejects a null or empty name with ERROR_SAVING.
					boolean hasSavePlaylistFilename = (false == "".equals(savePlaylistFilename));
					boolean savePlaylist = hasSavePlaylistFilename && savePlaylistAfterExpanding;

					// A cancel flagged before the expansion starts stops it here, before any
					// resource is read.
					if (cancelled)
					{
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (null != playlist)
					{
						Resources resources = getResources();
						if (null != resources)
						{
							// The new builder takes the current playlist's id, title, default
							// metadata and folder, so the expanded result keeps the same id.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (null != expander)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descrs = resources.getStringArray(descrsResId);
								String[] types = resources.getStringArray(typesResId);
								expander.defaultArtist    = playlist.defaultArtist;
								expander.defaultAlbum     = playlist.defaultAlbum;
								expander.defaultCopyright = playlist.defaultCopyright;
								expander.defaultLicense   = playlist.defaultLicense;
								expander.path = playlist.folder;
								result = expander.addTracks(files, titles, descrs, types).build();
							}
						}
					}

					// A cancel that reaches the builder while it runs wins over any result it
					// produced.
					if ((null != expander) && (true == expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null != result)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded result, which becomes current just
						// below.
						AudioService.onPlaylistExpanded(result);
						if (null != result)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev353832.app351666.Audio41079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(result);
							broadcastIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.PLAYLIST_ID", result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (savePlaylist)
						{
							savePlaylist(result, savePlaylistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("net.mivorio.dev353832.app351666.Audio41079.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVE uses the shared current playlist, so the outcome depends on an earlier LOAD
				// or EXPAND having set it.
				setStatus(PlaylistStatus.SAVING);	
				Playlist playlist = getCurrentPlaylist();
				String savePlaylistFilename = intent.getStringExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, savePlaylistFilename);
			}
			else if ("net.mivorio.dev353832.app351666.Audio41079.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancel is handled in onStartCommand
			}
		}
	}

	private void saveStatus(String key, PlaylistStatus newStatus)
	{
		SharedPreferences sharedPref = getSharedPreferences(
				"net.mivorio.dev353832.app351666.Audio41079.PlaylistManager",
				Context.MODE_PRIVATE);
		if (null != sharedPref)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if (null != editor)
			{
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			if ("net.mivorio.dev353832.app351666.Audio41079.PlaylistManager.action.CANCEL".equals(action))
			{
				// This runs on the main thread as soon as the intent arrives, without waiting
				// behind queued work, which is how it can interrupt a LOAD or EXPAND in progress.
				cancelled = true;
				if (null != loader)
				{
					loader.state = Playlist.Loader.State.CANCELLED;
				}
				if (null != expander)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any worker that is still
				// pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
