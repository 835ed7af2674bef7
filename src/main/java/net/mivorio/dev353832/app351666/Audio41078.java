/*
 * Shows one playlist of audio tracks in a RecyclerView and plays it through a bound AudioService.
 * The playlist is either built from resource arrays in onCreate or loaded or expanded by
 * Audio41078_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * applies. onStart binds the service and registers the receivers; onStop can save the playlist,
 * then unbinds and unregisters them. After binding, audioConnection reconciles this playlist with
 * the service's and starts any pending track, while AudioServiceReceiver and progressUpdater keep
 * the seek bar, times, title and buttons current. Row context menus show track metadata, share a
 * track, or set it as a ringtone, notification or alarm sound once permissions are granted.
 */
package net.mivorio.dev353832.app351666;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import net.mivorio.dev353832.app351666.Playlist.RepeatMode;
import net.mivorio.dev353832.app351666.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Layout-based Activity to play one or more audio files. Supports background playback.
 */
public class Audio41078 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //region Constants

    private static final String ACTIVITY_TITLE_FOR_ANALYTICS = "Audio";

    // Dialog identifiers
    private static final int DIALOG_TRACK_INFO = 2; // Displays metadata from tracked stream.
    /**
     * showDialog(DIALOG_PROGRESS) leads into onPrepareDialog, which starts reading metadata for
     * pendingTrack while the spinner shows. The task's callback removes this dialog and shows
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_PROGRESS = 3; // Displays a progress dialog

    /**
     * The same file name goes to the playlist manager for LOAD, SAVE and EXPAND and to
     * createLoadIntent. Changing it in one place only would make a load miss what a save or expand
     * wrote.
     */
    private static final String PLAYLIST_FILENAME = "Audio41078_playlist.json";
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches it and then resumes the storage-permission step for the pending
     * request.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;

    // Request codes for the storage permission
    private static final int PERMISSION_REQUEST_SAVE_FOR_RINGTONE = 1;
    /**
     * These codes double as values of pendingRequestCode. ensureStoragePermission and
     * onRequestPermissionsResult map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
     * TYPE_ALARM before calling setAsRingtone.
     */
    private static final int PERMISSION_REQUEST_SAVE_FOR_NOTIFICATION_SOUND = 2;
    /**
     * This code must stay distinct from the other two, because onRequestPermissionsResult
     * dispatches only on the request code.
     */
    private static final int PERMISSION_REQUEST_SAVE_FOR_ALARM_SOUND = 3;

    //endregion

    //region Field Declarations

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The preferred player type. Initialized to the default
     * and then updated in onStart().
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 means not loaded yet. onCreate fills it from AppBranding, and the two share paths pass it
     * to AppBranding.getAppName when they fall back to the app name.
     */
    private int themeColor = -1;

    /**
     * Color of the player controls and of the shuffle/repeat indicators when they are on.
     */
    private int primaryColor = -536870913;

    /**
     * Color of the shuffle/repeat indicators when they are off.
     */
    private int tintColor = -536870913;

    // Determines if the serviceConnection has been told to bind yet.
    private boolean serviceBindRequested = false;

    //endregion

    //region Permissions

    /**
     * Keeps track of an operation pending after a permission request
     * is granted by the user.
     */
    private int pendingRequestCode = -1;
    /**
     * Pairs with pendingRequestCode and holds the playlist index for the pending ringtone action.
     * Every cancel or finish path sets both fields back to -1 together.
     */
    private int pendingTrackIndex = -1;

    // Conditional settings for context menu items
    private boolean ringtoneEnabled = true;
    /**
     * Each of these flags is checked twice: once when onCreateItemContextMenu adds the item and
     * again when onContextItemSelected handles it.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu instead of
     * pinning it as always visible.
     */
    private boolean shareMenuEnabled = true;

    //endregion

    //region SharedPreference Keys

    private static final String SHARED_PREFS_KEY = "net.mivorio.dev353832.app351666.AudioActivity";
    /**
     * Stored as the enum's name(). loadShufflePref parses it back with valueOf, so renaming a
     * ShuffleMode constant would make a previously stored value throw on read.
     */
    private static final String SHUFFLE_MODE_NAME = "PLAYLIST_MODE";
    /**
     * Holds RepeatMode.name(). loadRepeatPref reads it with valueOf, so stored names must match
     * current constants.
     */
    private static final String REPEAT_MODE_NAME = "REPEAT_MODE";

    //endregion

    //region UI fields: Instance State

    // Title string set by broadcasts.
    private String statusText;

    //endregion

    //region UI fields: Layout elements

    private SeekBar seekBar;
    /**
     * This and the other cached views are looked up lazily with findViewById on first use. onStop
     * clears titleView and seekBar, so they are found again after the activity restarts.
     */
    private TextView currentTimeView; // Labels the time that has elapsed so far.
    private TextView totalTimeView; // Displays the total playback time.
    private TextView titleView; // Labels track title or now-playing info.

    /**
     * playButton and pauseButton are shown alternately by updatePlayPauseButtons, so exactly one
     * is visible when both exist.
     */
    private ImageButton playButton;  // Button to start playing
    private ImageButton pauseButton; // Button to pause playback.

    //endregion

    //region UI fields: Non-persistent during configuration change

    private boolean blinkVisible = false;

    // For streaming, the last URL whose metadata could not be read.
    volatile String lastBadUrl;
    /**
     * The item whose metadata the progress dialog is reading. onSaveInstanceState saves it, and
     * onCreate restores it so the dialog can start again after recreation.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled or in
     * onDestroy, and cleared when its result is shown.
     */
    MetadataTask currentTask;

    /**
     * Created on the main thread, so posts from task callbacks run dialog changes on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Vertical scroll offset of the track-info dialog. It is saved on recreation and applied again
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * These trackInfo strings are the dialog's content. They survive recreation through the saved
     * state, so onPrepareDialog can refill a recreated dialog without reading metadata again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    //endregion

    //region UI fields: Persistent user preferences

    private int swatchColor;
    //endregion

    //region Fields that do not change: Dialogs

    private View trackInfoView;

    //endregion

    //region Field Declarations: Detail Fragment and Related

    private boolean retainingInstance;

    //endregion

    //region Service Connections

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Controller for the Audio Service connection.
     */
    private AudioService audioService;
    /**
     * Only onServiceConnected sets this to true. onServiceDisconnected and onStop set it back to
     * false.
     */
    private boolean serviceBound; // Set by onServiceConnected(), reset by onServiceDisconnected()

    /**
     * Replaced in onServiceConnected by the service's playlist when isSameAs matches, so both then
     * share one object.
     */
    private Playlist playlist; // Each activity has its own.

    protected RecyclerView recyclerView;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioLoader cacheLoader;
    protected LinearLayoutManager layoutManager;

    /**
     * Read from the starting intent only on a fresh start. refreshList or onServiceConnected plays
     * it, whichever finds both the playlist and the service ready, and then resets it to -1.
     */
    private int autoPlayTrack = -1; // Track index that begins playing right after the recycler is first populated.
    private int displayRotation = -1;
    /**
     * True when the playlist is expandable, which keeps the refresh item in the options menu. It
     * is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can expand
     * the refresh action later.
     */
    private boolean progressWhenReady;
    private boolean playFirstTrackPending; // Need to automatically play track 0 after reloading from service

    /**
     * Only kept when needRefreshAction is true; otherwise it is null and the refresh item is
     * removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when Playlist.isExpandable reports the track resources need the manager's expansion.
     * This decides between loading through the manager and building the playlist in onCreate.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True from showTrackInfo or the metadata callback until the dialog's OK or cancel clears it.
     * onCreate passes age 0 to loadPlaylist when it is restored as true.
     */
    boolean showingTrackInfo;

    //endregion

    //region Broadcasts: Permission Requests

    // For responding to broadcasts.
    private SetRingtoneReceiver setRingtoneReceiver;

    //endregion

    //region Cache Management

    /**
     * Keeps the audio playlist and its caching in sync.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set in cacheConnection.onServiceConnected. It is null until then, and CacheSyncTask and the
     * context actions check for that.
     */
    private AudioCacheService audioCacheService; // Cache management service object
    private boolean cacheBound;
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;

    //endregion

    //region Inner Classes

    /**
     * Brings the cache states of the playlist's items in line with the cache files and the player.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        /**
         * doInBackground reads this activity's fields directly, so it must be assigned before
         * execute.
         */
        Audio41078 activity;

        /**
         * Walks the playlist and aligns each item's cache record with the files on disk and with
         * the service's playback state. It returns true when any record changed, and onPostExecute
         * uses that to redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Stays false when the playlist or cache service is missing, so onPostExecute then
            // does nothing.
            boolean didUpdate = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // When caching is off, every record marked cached is treated as missing, because
                // the file check below needs caching to be true.
                boolean caching = CachePrefs.isCachingEnabled();
                boolean cacheAll = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // States for the current item are applied only when the service plays this
                    // same playlist. Otherwise currentItem is AudioItem.empty() and no item counts
                    // as current.
                    boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    int i = 0;
                    // isCancelled is checked before each item, so cancel(true) from onStop stops
                    // the walk between items.
                    while (i < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // matches is asked of the playlist item against the service's current
                            // item. With AudioItem.empty() it is expected to match nothing.
                            boolean isCurrent = item.matches(currentItem);
                            // Items with no cache record skip reconciliation but can still receive
                            // the live playback state below.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem info = activity.audioCacheService.getCacheItem(url);
                                if (info.cached) {
                                    // Example: a record flagged cached whose file was deleted
                                    // fails isCachedFilePresent, so its flag is cleared and the
                                    // list will be redrawn.
                                    if (!(caching && activity.isCachedFilePresent(info.fileName))) {
                                        // Cache file is missing. Tag as not cached.
                                        activity.audioCacheService.setItemFlag(url, false);
                                        // Any change to a record sets didUpdate, which tells
                                        // onPostExecute the adapter needs a refresh.
                                        didUpdate = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record without the cached flag gets the flag
                                    // when its file exists; otherwise it goes back to NONE.
                                    if (caching && activity.isCachedFilePresent(info.fileName)) {
                                        // Cache file is present. Tag is as cached.
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        // Cache file is missing. Tag is as not cached or queued.
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    // Set in both branches because either call changes the record.
                                    didUpdate = true;
                                }

                                // Read from the record fetched above, so this is the state from
                                // before the setItemFlag or setItemStatus calls in this pass.
                                CacheItem.CacheState state = info.state;

                                // Only with auto-download on: a QUEUED record is queued again.
                                // This happens only for remote items that are not live streams.
                                if (cacheAll && state == CacheItem.CacheState.QUEUED) {
                                    // Queue the download again.
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // Example: the service moved from track 2 to track 3 of this
                                    // playlist. Track 2's record still says PLAYING, so it becomes
                                    // STOPPED; track 3 is current and keeps its state for the step
                                    // below.
                                    if (!isPlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        didUpdate = true;
                                    }
                                }
                            }

                            // The current item's record takes its state from the service itself:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Any other
                            // service state leaves the record as it is.
                            if (isPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        didUpdate = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        didUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    didUpdate = true;
                                }
                            }
                        }
                        ++i;
                    }
                } else { // AudioService is not active.

                    // Without the service only the file-versus-flag part runs; playback states in
                    // the records are left untouched.
                    int count = activity.playlist.size();

                    for(int i = 0; i < count && !isCancelled(); ++i) {

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem info = activity.audioCacheService.getCacheItem(url);
                                if (info.cached) {
                                    if (!(caching && activity.isCachedFilePresent(info.fileName))) {
                                        // Cache file is missing. Tag as not cached.
                                        activity.audioCacheService.setItemFlag(url, false);
                                        didUpdate = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (caching && activity.isCachedFilePresent(info.fileName)) {
                                        // Cache file is present. Tag is as cached.
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        // Cache file is missing. Tag is as not cached or queued.
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean; onPostExecute casts it back.
            return didUpdate;
        }

        @Override
        protected final void onCancelled() {
            // Nothing to do here.
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the rows only when at least one record changed and the list still exists.
            if (!isCancelled() && (Boolean) result && activity.recyclerView != null) {
                // Cache status of one or more items was changed. Update the list.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the AudioCacheService. Ignores them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Responds to broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev353832.app351666.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.mivorio.dev353832.app351666.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles replies from Audio41078_PlaylistManager after loadPlaylist or expandPlaylist started
     * it. Each action replaces the playlist, or falls back to expansion, or stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist. It is also true when the service has no playlist, which lets the
                // loaded one be handed over.
                boolean isCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Read before the assignment below so the stored preferences win over whatever
                // modes the loaded file carried. If the preferences were unavailable, the old
                // playlist's modes would be used.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio41078_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current index and state into the loaded playlist before
                    // the list shows it.
                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Writes the freshly loaded playlist back through the manager, with the modes
                    // just applied.
                    savePlaylist();

                    if (isCurrent) {
                        // retryCount is reset each time a new playlist is handed to the service,
                        // as in the other setPlaylist call sites.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // startBlinking runs only when the service is paused on this playlist, so the
                    // elapsed time flashes as it does after a Paused broadcast.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the list is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, but nothing is saved here: expandPlaylist
                // already asked the manager to save after expanding. The refresh spinner is then
                // hidden.
                boolean isCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio41078_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();

            } else if ("net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant. Only ERROR_EXPANDING has an effect, by stopping the spinner.
                String statusName = intent.getStringExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Responds to broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service broadcasts for any playlist it plays. Updates are only applied while it
            // plays this activity's playlist.
            if (!isPlayingPlaylist()) {
                // Broadcasts are sent for streams not started by this activity. Ignore them.
                return;
            }

            if ("net.mivorio.dev353832.app351666.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.STATE");
                intent.getIntExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // The title and the pause button change before playback starts, and the seek
                    // bar and elapsed time reset to the start.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi sets the duration, position and title, and starts the
                        // once-a-second progress updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Shows the play button and starts the elapsed-time blink that marks the
                        // paused state.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // seekBar is null after onStop, so it is looked up again here.
                        seekBar = (seekBar == null) ? findViewById(R.id.seekbar) : seekBar;
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A status that is neither empty nor the no-track text is cleared when
                        // playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn on every state change so per-track indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev353832.app351666.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which
                    // refreshPlaybackUi sets from getDuration.
                    int position = intent.getIntExtra("net.mivorio.dev353832.app351666.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev353832.app351666.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track label. Non-empty text is blanked when
                // the service has stopped while some other status was showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev353832.app351666.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev353832.app351666.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //endregion

    //region Service Connection Controllers

    /**
     * Connection to the Audio Service. Provides callbacks when the service is
     * connected or disconnected.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // On binding, the service's state is reconciled with this activity. The UI is refreshed,
        // the playlists are aligned, and then any pending auto-play track starts.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // Member field is used to interact with AudioService while it's running.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set before refreshPlaybackUi so that code sees a live service.
            serviceBound = true;
            refreshPlaybackUi();

            // The code allows the service reference to be null and checks it before each use.
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                // An empty or missing service playlist means nothing is playing, so this
                // activity's playlist becomes the service's.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service is not playing anything. Start over.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the active playlist as the "real" one.
                    playlist = servicePlaylist;
                    // When both sides hold the same playlist, the service's instance is kept and
                    // given to the adapter, so rows show the service's live index and state.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack wins over playFirstTrackPending, and both are cleared once a track
                // has been started here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrackPending = false;
                } else if (playFirstTrackPending) {
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }

            // The indicators are updated last, after any playlist swap above.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is kept; only onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the Audio Cache Service. Provides callbacks when the service is
     * connected or disconnected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // Member field is used to interact with AudioCacheService while it's running.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // selectCache is called first, then mergeAndDeleteCache gets the activity-specific
            // file name.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio41078_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheLoader is dropped together with the binding.
            cacheLoader = null;
        }
    };

    //endregion

    /**
     * Timer for blinking the elapsed time when playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips blinkVisible, so the elapsed time alternates between shown and
            // hidden until stopBlinking forces it visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Posts itself again every 1000 ms while the service is playing. Pausing or stopping ends the
     * loop after the next tick, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the position is unknown. ProgressBar clamps a negative progress to
                    // its minimum, so the bar shows the start and the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) { // Not stopped or paused.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //region Methods: Permissions

    private void ensureStoragePermission(int requestCode, int trackIndex) {
        // Stored first so the dialogs below, onActivityResult and onRequestPermissionsResult can
        // finish or cancel the request later; -1 in both means nothing is pending. trackIndex
        // carries the playlist index of the track (onContextItemSelected passes trackIndex), which
        // setAsRingtone receives as its index.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Without the permission, a rationale dialog appears first if the system says one should
        // be shown; otherwise the system request goes out directly. With the permission, the
        // action runs at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Make a direct request for permission. This may or may not display a dialog.
                                ActivityCompat.requestPermissions(Audio41078.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User chose not to allow. Cancel the requested action.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                // Same as NEGATIVE.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Same as NEGATIVE.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                // Both dialog buttons share the listener; which tells them apart, and a cancel is
                // treated the same as a refusal.
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // Make a direct request for permission. This may or may not display a dialog.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted.
            switch(requestCode) {
                // Example: code 2 with track 5 calls setAsRingtone(5, TYPE_NOTIFICATION).
                case PERMISSION_REQUEST_SAVE_FOR_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SAVE_FOR_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SAVE_FOR_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The action finished synchronously, so nothing stays pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    //endregion

    //region Methods: Broadcasts

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Start loading any saved playlist that is not older than the given age.
        Intent managerIntent = new Intent("net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.action.LOAD", null, this, Audio41078_PlaylistManager.class);
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // PlaylistManagerReceiver.
        managerIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        managerIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(managerIntent);
    }

    //endregion

    //region Methods: Dialogs

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Positive and negative both go to listener, and back or outside touches go to
        // cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Displays the track-info dialog box. Called after all routines that track metadata.
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Cleared first so onSaveInstanceState no longer stores a pending track that would restart
        // the read after recreation.
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            // Metadata callbacks may arrive off the main thread, so the dialog work is posted to
            // the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    StringBuilder sb = new StringBuilder();

                    // A null info or the shared StreamInfo.empty() instance gives only the item's
                    // own title and description.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // Example: item title "Radio" with a stream song title "Song" gives
                        // "Radio", two line separators, then "Song". With an empty song title only
                        // "Radio" is shown.
                        trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ?  item.title + lineSep + lineSep + streamInfo.getSongTitle() : item.title;
                        // A status of 0 is shown as offline; any other value is shown as online.
                        boolean online = streamInfo.status != 0;
                        sb.append(getString((online) ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineSep); // Current listeners line.
                        sb.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners));
                        sb.append(lineSep); // Peak listeners line.
                        sb.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));
                        sb.append(lineSep); // Max listeners line.
                        sb.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners));
                        sb.append(lineSep); // Bitrate line.
                        sb.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
                        // The five status and listener lines fill the stream section; artist,
                        // album and year stay empty for streams.
                        trackInfoShoutcast = sb.toString();
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top of its text.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // onPrepareDialog then copies the fields above into the dialog's views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes get the shuffle icon in the dim tintColor. SHUFFLE only
     * recolours with primaryColor and keeps the drawable already set.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleIndicatorView = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this playlist, to the service's playlist and to the preferences, then
     * shows the toast. A null or empty message shows nothing.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        // Update the current playlist if it exists.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reshuffles this playlist right away.
                playlist.shuffle();
            }
        }

        // Update the current service's playlist if it exists.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when its order differs from this
                // playlist's, or when there is no local playlist.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the UI with a visual indicator about shuffle mode.
        updateShuffleIndicator(shuffleMode);

        // Update the shared prefs so that any stopped activity will show the correct mode
        // when it returns from the background.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // commit writes synchronously, so a getShuffleMode call right after reads the new
            // value.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_NAME, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF gets the repeat icon in tintColor. ONE_TRACK gets the repeat-one icon and ALL_TRACKS the
     * repeat icon, both in primaryColor. Any other value falls back to OFF's look.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicatorView = findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            switch(repeatMode) {
                case OFF:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode, the local playlist through its field. The
     * preferences store it for getRepeatMode, which reads them first.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        // Update the current service's playlist if it exists.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update the current playlist if it exists.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the UI with a visual indicator about repeat mode.
        updateRepeatIndicator(repeatMode);

        // Update the shared prefs so that any stopped activity will show the correct mode
        // when it returns from the background.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_NAME, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both indicators come from the stored preferences, through getShuffleMode and getRepeatMode.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean playing) {

        // The pause button shows only while the service plays this activity's playlist. A playing
        // service on another playlist still shows the play button here.
        playing = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //endregion

    //region Methods: SharedPrefs

    private SharedPreferences getPrefs() {
        // A private preferences file shared by every screen that uses this name, which keeps modes
        // consistent across them.
        return getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
    }

    private ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        // Missing keys give SEQUENTIAL; a stored name that is not a constant makes valueOf throw.
        return (prefs != null) ? ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_NAME, ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The stored preference comes first. The playlist, then the service, then SEQUENTIAL are used
     * only when loadShufflePref returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        // Missing keys give OFF.
        return (prefs != null) ? RepeatMode.valueOf(prefs.getString(REPEAT_MODE_NAME, RepeatMode.OFF.name())) : null;
    }

    /**
     * Same order as getShuffleMode: preference, then playlist, then service, then OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void restoreListScroll() {
        // This activity's own preferences file, separate from getPrefs; saveListState writes
        // "listIndex" here.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 when no row is fully visible, for example with an empty list, and it is then
            // stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        // The player state and current index are stored along with the scroll
                        // position when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //endregion

    //region Methods: Utils

    /**
     * Indicates if the service is playing from this activity's playlist.
     * @return False if the service or the playlist is missing, or if the service has another playlist.
     */
    private boolean isPlayingPlaylist() {
        // A missing service or playlist gives false; otherwise the answer is isSameAs on the two
        // playlists.
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        return (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Indicates if the url differs from the last one whose metadata could not be read.
     *
     * @param url Url to check.
     * @return True if the url is set and did not match the last bad url.
     */
    private boolean isNewUrl(String url) {
        // Example: null gives false, the URL in lastBadUrl gives false, and any other URL gives
        // true.
        return (url != null) && !(url.equals(lastBadUrl));
    }

    /**
     * Indicates if a cached file of the given name exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        // Short-circuits before getItemPath when the service is missing or the name is null or
        // empty.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Ensures the app may change system settings such as ringtones.
     * @return True if settings are writeable (API 23+) or if not running API 23+ (always true).
     */
    private boolean canWriteSettings() {
        // Before API 23, no runtime permissions were required.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // From API 23 the user must grant write-settings access on the system screen that
        // requestWriteSettingsPermission opens.
        return Settings.System.canWrite(this);
    }

    /**
     * Indicates if this device has a cellular radio.
     * @return True if there is a cellular radio, indicating the device can be used for making calls.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as no
        // radio.
        return (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    //endregion

    //region Accessors: UI views

    /**
     * Updates the label under the track slider.
     *
     * @param status New text.
     */
    private void setTrackTitle(String status) {
        // Stored even when the view is missing, so onSaveInstanceState and later comparisons still
        // see it.
        statusText = status;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Displays the total length of the time track.
     *
     * @param total Text, typically in mm:ss format.
     */
    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * Labels how much of the track has been played thus far.
     *
     * @param elapsed Time, typically in mm:ss format.
     */
    private void setCurrentTime(String elapsed) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(elapsed);
        }
    }

    //endregion

    //region Theme

    private void applyThemeColors(int color) {
        // -1 asks for the toolbar theme's text colour. If that theme attribute is 0, primaryColor
        // keeps its previous value. Any other colour is used as given.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // tintColor is a dimmed primaryColor when a toolbar theme exists; otherwise it equals
        // primaryColor, so off indicators look the same as on ones.
        tintColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        // Controls, title and times take primaryColor; only the shuffle and repeat indicators
        // start in tintColor, until the update methods recolour them by mode.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }

    //endregion

    //region Playback Controls

    private void playTrack(int trackIndex) {

        // The index is moved even when nothing can play, so the playlist's cursor follows the tap.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView must already be set; the item comes from the adapter, and a null adapter or
        // item ends the call.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item == null) {
            return;
        }

        if (audioService != null) {

            // Start from the beginning.
            audioService.setPlaylist(playlist);
            // Playback starts fresh: retries are reset and auto-resume is turned off before the
            // play command.
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service receives the index as an extra along with its play action.
            intent.putExtra("net.mivorio.dev353832.app351666.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes refreshPlaybackUi take the service's now-playing text,
            // since its check treats a null titleView as a title in need of refresh.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // Binding is requested when the service is not bound yet; audioConnection then
                // refreshes the UI.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Copies the service's state into the given playlist and hands it to the service.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service. When the service plays a different instance of the
        // same list, the service's current track and state are carried over first.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.validate() runs before the isSame and isSameAs comparisons.
                Playlist.validate();
                // Carrying over happens only when the service's playlist is not this activity's
                // playlist but matches newPlaylist. A service playing an unrelated list returns
                // here and keeps its own playlist.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is the service's
                    // current item. Otherwise the current item is searched in newPlaylist by item,
                    // then by URI. Example: after a reorder, index 4 holds another item, so the
                    // track is found at its new index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves newPlaylist's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied whenever the service has a playlist, even if the index was
                // not carried over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    //endregion

    //region UI Helpers: Expanding and Refreshing

    /**
     * Used to fill the list with initial content.
     */
    private void refreshList() {

        // Before onCreate finds the RecyclerView there is nothing to fill.
        if (recyclerView == null) return;

        // First time called
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as its click and context-menu
            // listener. Later calls only swap the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio41078));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll position comes from the saved "listIndex", which saveListState writes in onPause.
        restoreListScroll();

        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
            // A pending track starts only when the service is stopped, or paused on a different
            // playlist; playback of this playlist is never interrupted.
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                playTrack(autoPlayTrack);
            }
            // The request is used up even if it did not start anything.
            autoPlayTrack = -1;
        } else if (playFirstTrackPending) {
            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                playTrack(0);
            }
        } else {
            // Nothing is pending, so playFirstTrackPending is left untouched.
            return;
        }
        // Reached only after one of the two pending branches.
        playFirstTrackPending = false;
    }

    /**
     * Expansion happens in the manager service. It receives an empty playlist shell plus the
     * resource array ids, and replies with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41078_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio41078/playlist_1";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();

        // The manager reads the playlist through this static setter, so it must be set before
        // startService.
        Audio41078_PlaylistManager.setCurrentPlaylist(builder.build());
        managerIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41078_track_files);
        managerIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41078_track_titles);
        managerIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41078_track_descriptions);
        managerIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41078_track_types);
        managerIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save.
        managerIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        // Shows the refresh progress now, or marks it for onCreateOptionsMenu if the menu is not
        // built yet.
        showRefreshAction();
    }

    //endregion

    private static String getEventName() {
        // Gives "audio_event"
        return ACTIVITY_TITLE_FOR_ANALYTICS.toLowerCase() + "_event";
    }

    //region Methods: PlaylistAdapter listeners

    @Override
    public final void onItemClick(int position) {
        // The adapter can report a negative position for a row that is no longer in the list; such
        // clicks are dropped.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each menu item's id is the row position, and its group id selects the action;
        // onContextItemSelected reads both back. Group 6 is track info, 1 ringtone, 2
        // notification, 3 alarm and 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone choice also requires a cellular radio, matching the check in
            // setAsRingtone.
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //endregion

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio41078_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The answer is cached in the static parentChecker for "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the base class's delayed load, the ad is loaded into this layout's ad container.
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // Save a reference to the item whose metadata is being read, if any.
        if (pendingTrack != null) {
            // Saved so onCreate can restore it and start the metadata read again in the new
            // instance.
            out.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // Save the last bad url.
        out.putString("LastBad7Html", lastBadUrl);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);

        // Menu-related flags are saved so the refresh item and spinner survive recreation.
        out.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio41078_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID the inflated root keeps the id from its own layout file instead of taking
            // one from the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // All transport and indicator buttons send clicks to onClick, which dispatches by view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the calls below assume it was found.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The branding colour is resolved once per instance.
        if (themeColor == -1) {
            themeColor = AppBranding.getBrandingColor(this);
        }

        boolean getInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A read that was in progress before recreation makes loadPlaylist use age 0 below,
            // and onPrepareDialog then starts the read again.
            if (pendingTrack != null) {
                getInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored status goes straight into the title view.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen reads no AutoPlayTrack again: it would restart the track it plays.
        if (intent != null && savedInstanceState == null) {
            // Only a fresh start reads the extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrackPending = false;
        // While the manager is still loading or expanding, this instance waits for its broadcast
        // instead of starting another request.
        if (!Audio41078_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41078_track_types, R.array.Audio41078_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start passes DateUtils.DAY_IN_MILLIS; a recreation with the
                // track-info dialog open or a read pending passes 0.
                loadPlaylist(showingTrackInfo || getInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {

                // A list that needs no expansion is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio41078/playlist_1";
                builder = builder.fromResources(this, R.array.Audio41078_track_files, R.array.Audio41078_track_titles, R.array.Audio41078_track_descriptions, R.array.Audio41078_track_types);
                builder.kind = Playlist.PlaylistKind.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();

                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Both flags are set on a fresh start; after recreation the restored bundle values
                // are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio41078_track_types, R.array.Audio41078_track_files);
            }

            // The spinner shows again only while an expansion, not a plain load, is still running.
            if (Audio41078_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display's current rotation is stored in displayRotation.
            displayRotation = display.getRotation();
        }
        // Set up the initial theme colors. They are applied again once the toolbar swatch is ready.
        applyThemeColors(-1);
    }

    //region Override Methods: onCreateOptionsMenu and onOptionsItemSelected

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeps the refresh item only for expandable playlists. A showRefreshAction call that came
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class gets the inflater and menu with false as its third argument.
        return super.onCreateOptionsMenu(mi,menu,false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL checks the off item; any other mode checks the on item.
                int itemId = (shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem chosenItem = shuffleMenu.findItem(itemId);
                if (chosenItem != null) {
                    chosenItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // OFF and unknown modes keep repeat_mode_off checked.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem chosenItem = repeatMenu.findItem(itemId);
                if (chosenItem != null) {
                    chosenItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = true;
        switch (item.getItemId()) {
            // Without a playlist the repeat choice falls through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.goto_current_track:
                // The toast text comes from R.string.no_current_track; no scrolling happens.
                Toast.makeText(Audio41078.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by expansion.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String shareText = "";
                // With a prepared service, the share text is the now-playing title, unless it is
                // empty or the no-track label, followed by the current item's URI if it is
                // shareable. Without one, the playlist's current item is formatted by
                // buildNowPlayingText.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing else to share, the text names the app.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppBranding.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop action goes to the service as a command, not through the binding.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                consumed = false;
                break;
        }

        return (consumed) ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Builds a line like "Blue (Album, Artist, 1999)" from whichever of album, artist and year are
     * non-empty, then appends the URI when shareable. Example: title "Blue", album "A", year
     * "1999" gives "Blue (A, 1999)". The result is passed through R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            String nowPlayingTitle = "";
            // An item without a title uses its URI as the whole title, without the parentheses or
            // the shareable-URI suffix.
            if (itemTitle == null || itemTitle.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingTitle = item.uri;
                }
                title = nowPlayingTitle;
            } else {
                title = itemTitle;
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasYear = (item.year != null && item.year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += item.album;
                        if (hasArtist) {
                            title += ", " + item.artist;
                        }
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasArtist) {
                        title += item.artist;
                        if (hasYear) {
                            title += ", " + item.year;
                        }
                    } else if (hasYear) {
                        title += item.year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the list position.
        saveListState();
        // Cleared so a later onRetainCustomNonConfigurationInstance sets it again only for a new
        // recreation.
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background, an expandable list is refreshed according to the
        // manager's recorded status: EXPANDED expands again, SAVED loads the saved file.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio41078_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 leaves the controls' background alone, but the text colour is still
        // applied.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Fills the track-info dialog, or starts reading the metadata while the progress dialog shows.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Runs each time a dialog is shown. The track-info case copies the saved fields into the
        // views; the progress case starts reading metadata for pendingTrack.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:

                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the R.string.track_has_no_title text.
                        String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                    // Each section's heading, divider and text are shown only when its string is
                    // non-empty, and hidden as GONE otherwise. Album, year, stream status and
                    // description follow the same pattern.
                    boolean includeArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                    if (includeArtist) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);

                    boolean includeAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                    if (includeAlbum) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);

                    boolean includeYear = (trackInfoYear != null && trackInfoYear.length() > 0);
                    if (includeYear) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                    boolean includeShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                    if (includeShoutcast) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                    boolean includeDescription = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                    if (includeDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the scrolling position once the scroll view is laid out.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout, when the restored
                            // offset can be applied.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS:
                final AudioItem item = pendingTrack;
                if (item != null) {

                    // Live streams are read with StreamInfoTask. A URL that failed before goes
                    // straight to the basic dialog.
                    if (item.type.isLiveStream()) {
                        // Start up the task and register it.
                        if (isNewUrl(item.uri)) {
                            pendingTrack = item;
                            StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
                                @Override
                                public void onError(String url, int code) {
                                    // The empty result that follows marks the URL as bad.
                                }

                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    // An empty result records the URL as bad, so later requests
                                    // skip it; showTrackInfo then shows whatever was read.
                                    if (info == null || info == StreamInfo.empty()) {
                                        lastBadUrl = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(listener);
                            currentTask = task;
                            task.execute(item.uri);
                        } else {
                            // The url failed before. Do not attempt to read it again.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrack = item;
                        // For files, the callback fills the fields from the tags, falling back to
                        // the item's title and using empty strings when info is null. It then
                        // replaces the spinner with the track-info dialog.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                currentTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_PROGRESS);
                                trackInfoTitle = (info != null && info.title != null && info.title.length() > 0)
                                        ? info.title : item.title;
                                trackInfoAlbum = (info != null) ? info.album : "";
                                trackInfoArtist = (info != null) ? info.artist : "";
                                trackInfoYear = (info != null) ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            currentTask = task;
                            try {
                                String filename = item.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a
                                // null or empty folder leaves the file name alone.
                                String path = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }

                        } else { // Uri
                            // Other items are read by URI with UrlInfoTask.
                            UrlInfoTask task = new UrlInfoTask(listener);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item the spinner is simply closed, for example after
                    // recreation with nothing to read.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated once per dialog creation; onPrepareDialog and onSaveInstanceState look
                // up its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clear the flag as soon as it's not onscreen.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear the flag as soon as it's not onscreen.
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling with no running task leaves pendingTrack and the
                                // dialog state as they are.
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingTrack = null;
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            }
                        }
                );
            }
            break;
            default:
                // Ids this activity does not handle go to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves only expandable playlists, and only when the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Audio41078_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // Cancelled with interruption; the task checks isCancelled between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens only after a bind was requested. Both flags are cleared so onStart
        // binds again.
        if (serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister the BroadcastReceivers.
        if (audioServiceReceiver != null) {
            // The receivers are unregistered and nulled, so onStart registers new ones.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropped so they are looked up again after restart.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get the current player type from the preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the Audio Service unless already bound or binding.
        if (!serviceBound && !serviceBindRequested) {
            // BIND_AUTO_CREATE creates the service if it is not running. The flag stops a second
            // bind before onServiceConnected.
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev353832.app351666.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for any notifications from the Audio Service
        if (audioServiceReceiver == null) {
            // Actions the service broadcasts about playback; AudioServiceReceiver handles them
            // all.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev353832.app351666.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev353832.app351666.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev353832.app351666.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev353832.app351666.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev353832.app351666.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for any notifications from the SetRingtoneService
        if (setRingtoneReceiver == null) {
            // The two SetRingtoneService outcomes go to SetRingtoneReceiver.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev353832.app351666.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev353832.app351666.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register for any notifications from the playlist manager
        if (playlistManagerReceiver == null) {
            // The manager's five outcomes go to PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The UI is drawn from whatever is known now; onServiceConnected refreshes it again once
        // bound.
        refreshPlaybackUi();
    }

    //region Override Methods: onDestroy()

    @Override
    public void onDestroy() {

        // Stops any metadata read so its callback does not reach a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    //endregion

    // Updates the seek bar, times, title and buttons from the service's state.
    private void refreshPlaybackUi() {

        // Looked up again on each call because onStop clears it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // With no service, or a service playing another list, the controls reset to an idle state
        // and the title shows the no-track label.
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when it looks stale: the view was
                // dropped, no status exists, or the no-track label is showing.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String text = audioService.getNowPlayingText();
                    setTrackTitle(text);
                }

                String current;
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    current = TimeFormatter.format(currentPos);
                } else {
                    seekBar.setProgress(0);
                    current = "0:00";
                }
                setCurrentTime(current);

                int totalTime = audioService.getDuration();
                // A duration of -1 shows 0:00.
                String total = ((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");
                setTotalTime(total);

                // Keep the elapsed time updated while playing.
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progressUpdater loop while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    // Only user drags seek. Programmatic setProgress calls report fromUser false,
                    // and a drag while another list plays only updates the label.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(position);
                        }
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The buttons follow the service's playing state, and updatePlayPauseButtons also
            // checks the playlist.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void savePlaylist() {
        Intent managerIntent = new Intent("net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.action.SAVE", null, this, Audio41078_PlaylistManager.class);
        managerIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the playlist set here, so the static setter must run before
        // startService.
        Audio41078_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    private void showRefreshAction() {
        // Without the menu item, the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Clearing progressWhenReady also cancels a deferred request made before the menu existed.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            // BlinkTimer runs the toggle in blinker's Runnable.
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stop blinking and show the elapsed time again.
        if (blinker != null && currentTimeView != null) {
            // Stops only when the time view exists, then forces it visible.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        // Play hands this playlist to the service, then sends the play action with the current
        // index. Example: no playlist sends index 0.
        if (id == R.id.play) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev353832.app351666.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                intent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            // Pause playing the stream.
            if (audioService != null) {
                // Pause and stop are sent as service commands.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            // Stop playing.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Go to the previous track.
            if (isPlayingPlaylist()) {
                // When the service plays this list, it moves to the previous track itself;
                // otherwise only the local cursor moves and the rows are redrawn.
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Go to the next track.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Moves the local cursor with AdvanceReason.MANUAL; nothing starts playing.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CHANGE_SETTINGS:
                // Back from the settings screen: with access granted, the storage step continues
                // for the saved request; without it, the pending request is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted status is in the first item for all three types of requests.
        switch(requestCode) {
            case PERMISSION_REQUEST_SAVE_FOR_RINGTONE:
                // The track index comes from the pending field saved before the request, since the
                // result carries only the code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SAVE_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SAVE_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Needs mounted external storage, a playlist, a valid index, a non-stream item and, for
     * ringtones, a cellular radio. Each failed check shows a toast and stops. The copy itself runs
     * in SetRingtoneService.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A ringtone cannot be a stream.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone cannot be set on devices without a phone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the RingtoneManager
                    // type.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("net.mivorio.dev353832.app351666.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("net.mivorio.dev353832.app351666.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("net.mivorio.dev353832.app351666.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int type) {
        String typeString = null;
        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            default:
                // Only the three RingtoneManager types used in this class are accepted; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return typeString;
    }


    /**
     * Returns true if the external storage is mounted.
     * @return True if the external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only or absent storage gives false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the row position set in onCreateItemContextMenu; -1 goes to the base
        // class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        // Stores the item, then shows the spinner; onPrepareDialog starts the
                        // read.
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings access comes first, then storage permission. Without
                    // write-settings, the settings screen opens and onActivityResult continues the
                    // chain.
                    if (canWriteSettings()) {
                        // Write-settings permission is obtained first, then storage; trackIndex
                        // travels as the trackIndex argument.
                        ensureStoragePermission(PERMISSION_REQUEST_SAVE_FOR_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SAVE_FOR_RINGTONE, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_SAVE_FOR_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SAVE_FOR_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_SAVE_FOR_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SAVE_FOR_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(trackIndex);
                        if (trackInfo != null) {
                            // The share text is built by buildNowPlayingText and sent with
                            // ACTION_SEND.
                            String message = buildNowPlayingText(trackInfo);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppBranding.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download the track and play it afterwards.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps each one distinct, because
                        // extras are not part of PendingIntent matching.
                        int requestId = IdGenerator.next();
                        Playlist playlistArg = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev353832.app351666.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev353832.app351666.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
                        if (playlistArg != null) {
                            playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYLIST_ID", playlistArg.id);
                        }
                        playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYLIST_MANAGER_PREFIX", Audio41078_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev353832.app351666.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audio41078_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                        if (pendingIntent != null) {
                            // The bound cache service is called directly; otherwise a DOWNLOAD
                            // command starts it with the same autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("net.mivorio.dev353832.app351666.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev353832.app351666.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev353832.app351666.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Queues a plain download, through a DOWNLOAD command when the cache
                        // service is not bound.
                        if (audioCacheService == null) {
                            intent = new Intent("net.mivorio.dev353832.app351666.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev353832.app351666.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Play the selected track.
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause the selected track if it is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    // Pause and stop act only on the row that is current in the service's
                    // playlist.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop the selected track if it is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Rewind the selected track.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the playing row the service seeks to 0 and the stored size is reset;
                    // other rows only have their stored size reset. Rows are redrawn when anything
                    // changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletes through the bound service, or with a DELETE command when it is
                        // not bound.
                        if (audioCacheService == null) {
                            intent = new Intent("net.mivorio.dev353832.app351666.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class; every handled group reports the item as
                // consumed.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the pending request, then explains the need in a dialog. OK opens the system
     * write-settings screen for this package, with the answer handled in onActivityResult. Refusal
     * or cancel clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode,  int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen open on this app's own entry.
                        settingsIntent.setData(Uri.parse("package:net.mivorio.dev353832.app351666"));
                        startActivityForResult(settingsIntent, REQUEST_CHANGE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // User chose not to allow. Cancel the requested action.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Same as NEGATIVE.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        // Tell user why this permission is required.
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }
}
