/*
 * Shows one playlist of audio tracks with a control bar, driving playback by sending action
 * intents to a bound AudioService and mirroring its local broadcasts in the seek bar, time labels,
 * title and play/pause buttons. The playlist comes from string-array resources in onCreate or,
 * when those need expanding, from Audio41207_PlaylistManager, which returns results through a
 * static holder and PLAYLIST_* broadcasts. onStart binds the service if needed and registers three
 * receivers, and onStop undoes both. A per-track context menu offers track info fetched by
 * background tasks behind managed dialogs, sharing, and sound settings gated by permission steps
 * that park the request in pendingRequestCode and pendingTrackIndex.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import java.io.File;
import java.io.IOException;

public class Audio41207 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Group IDs of context menu items for tracks:
    private static final int MENU_SET_RINGTONE = 1;
    /**
     * Each context menu entry uses one of these values as its group ID and the track position as
     * its item ID, and onContextItemSelected switches on the group.
     */
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_SHOW_TRACK_INFO = 6;
    /**
     * The download, playback, restart and delete groups are handled in onContextItemSelected, but
     * onCreateItemContextMenu here adds only the info, ringtone, notification, alarm and share
     * entries.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_THIS_TRACK = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;
    // Dialog IDs:
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Used with the managed showDialog and removeDialog calls; onCreateDialog builds and
     * onPrepareDialog fills the dialog for each ID. Showing this one is what starts the metadata
     * fetch for pendingItem.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    // Request IDs for permission checks and the write settings check:
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    /**
     * The three request codes double as the values kept in pendingRequestCode; setRingtoneOrSound
     * and onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm sound
     * types.
     */
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Passed to startActivityForResult for the write-settings screen. onActivityResult looks only
     * for this code, so it has to stay distinct from the permission request codes 1 to 3.
     */
    private static final int REQUEST_CHECK_SETTINGS_PERMISSION = 50;
    /**
     * Keys in the activity's own preferences from getPreferences, written by saveListState;
     * restoreListScroll reads LIST_INDEX_KEY back.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Same values as RingtoneManager.TYPE_NOTIFICATION and TYPE_ALARM, so the three sound types
     * can travel in one int next to RingtoneManager.TYPE_RINGTONE; getSoundTypeName accepts
     * exactly these three.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;
    /**
     * Bundle keys: onSaveInstanceState writes each of them and onCreate reads them back on
     * recreation, so the track info dialog, the status title and the refresh progress survive a
     * configuration change.
     */
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static boolean debugEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    /**
     * Text for the sections of the track info dialog. showTrackInfo or the TrackInfoListener in
     * onPrepareDialog fill them, onPrepareDialog shows each non-empty one, and all of them are
     * saved in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO),
     * read when that dialog is prepared, and cleared when a result arrives or the fetch is
     * cancelled; a non-null value saved in the bundle makes onCreate treat the screen as restoring
     * track info.
     */
    AudioItem pendingItem;
    /**
     * The metadata task now running, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    MetadataTask infoTask;
    /**
     * Last stream URL whose info fetch failed with ERROR_NOT_STATUS or ERROR_BAD_URL.
     * isNewErrorPage compares against it, so asking again about the same live stream opens the
     * info dialog without another network request.
     */
    volatile String lastBadUrl;
    /**
     * Set from the binder in playerConnection and null until then; onDestroy drops it. Nearly
     * every use is guarded by a null check because clicks and broadcasts can arrive before the
     * connection does.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    private int toolbarSwatchColor;
    /**
     * Bound cache service; while it is null the context menu actions fall back to sending intents
     * to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The playlist this screen shows. It can be replaced by the service's own instance when the
     * service connects, by a playlist built from resources in onCreate, or by one the manager
     * loaded or expanded.
     */
    private Playlist playlist;
    private AudioLoader cacheHolder;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 means not looked up yet; onCreate fills it from AppBranding, and the share text uses it
     * to get the app name.
     */
    int labelResId = -1;
    /**
     * The ringtone request being worked on while the user answers a rationale dialog, a permission
     * prompt or the write-settings screen. -1 means none; each path that ends the request, granted
     * or not, sets both fields back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Display rotation taken at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Root view of the track info dialog, replaced each time onCreateDialog builds that dialog;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; it is reset to 0 for new info and restored
     * with a posted scrollTo after recreation.
     */
    int trackInfoScrollY;
    /**
     * True when the track resources need expanding, in which case the manager service loads,
     * expands and saves the playlist instead of onCreate building it from resources.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog is meant to be open; both its OK button and cancel clear
     * it, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * Records a showRefreshAction call made before refreshMenuItem existed, so onCreateOptionsMenu
     * can expand the refresh action once the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Set only in onCreateOptionsMenu, and only while needRefreshAction holds; null otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Tint for the controls and for indicators whose mode is on, while inactiveColor is the dimmed
     * tint for modes that are off. Both keep this starting value until applyToolbarColors sets
     * them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Views looked up lazily and cached; onStop drops seekBar and titleView so they are found
     * again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop clears it.
     */
    private boolean serviceBound = false;
    /**
     * Set from bindService until onStop unbinds; it stops onStart and playTrackAt from binding a
     * second time.
     */
    private boolean bindingInProgress = false;
    /**
     * Switches for the context menu entries and the share action; each is checked both when the
     * menu is built and when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the current-time blink, flipped on each blinker tick.
     */
    private boolean blinkState = false;
    /**
     * Handler bound to the thread that creates the activity; showTrackInfo and the info fetch
     * paths post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Comparing it
     * with the no_track string tells whether a real title is shown, and it is saved in the
     * instance state.
     */
    private String statusText;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Connection for the AudioService bound in onStart or playTrackAt. On connect it takes the
     * service, refreshes the controls, lets screen and service share one playlist, and runs any
     * autoplay request from the launching intent.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service through serviceRef; the null checks below cover a
            // reference that returns null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshed before the playlist reconciliation, so the controls first reflect whatever
            // the service already holds.
            updateSeekBarAndControls();

            // A service already paused on this playlist gets the blinking elapsed time, just as a
            // Paused broadcast would give it.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Only a matching playlist is taken over; a different non-empty service
                    // playlist is not replaced in this branch.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service already has this playlist; use its instance.
                        playlist = servicePlaylist;
                        // Resets the service's retry counter and turns auto resume off, as
                        // playTrackAt also does when it hands the service a playlist.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no real playlist, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrackIndex comes from the AutoPlayTrack extra on a fresh start. It is
                // consumed here once, and both autoplay fields are cleared so a later reconnect
                // does not start playback again.
                if (autoPlayTrackIndex >= 0) {  // Had a specific track index from the intent
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators use getShuffleMode and getRepeatMode, which prefer the saved
            // preference over the playlist and the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it selects "audio_cache.dat" and then passes
     * the per-screen file name to mergeAndDeleteCache, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio41207_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The loader is dropped together with the bound flag.
            cacheHolder = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible, which makes the
     * elapsed time flash while paused; stopStatusBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time, then reposts itself one second later for as long as
     * the service reports playing. The loop ends when the service is not playing, when
     * audioService is null, or when seekBar is null, as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;   // Not connected to service
            if (seekBar != null) {
                int milliSecs = audioService.getPosition();
                // -1 means the service has no position; the bar clamps -1 to its minimum and the
                // label shows 0:00.
                if (milliSecs != -1) {
                    seekBar.setProgress(milliSecs);
                    setCurrentTimeText(TimeFormatter.format(milliSecs));
                } else {
                    seekBar.setProgress(milliSecs);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Try again in one second.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Autoplay requests from the launching intent: a track index from the AutoPlayTrack extra, or
     * a pending request for track 0. onServiceConnected or refreshPlaylistView consumes them,
     * whichever first finds both a playlist and the service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    /**
     * Assigned in onCreate and used without a null check, so the layout has to contain
     * R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Builds the listening_to share text for one item. With no title the URI stands in; with a
     * title, any of artist, album and year follow in parentheses, comma-separated in that order,
     * and a shareable URI is appended after a space. For an item without a shareable URI, title
     * "Intro", empty artist, album "Live" and year "2001" give "Intro (Live, 2001)", and title
     * "Intro" alone gives "Intro". A null item formats an empty track text.
     */
    private String buildTrackText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            // Without a title only the URI is used, and the shareable-URI suffix below is not
            // added, so the URI never appears twice.
            if (title == null || title.length() == 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) trackText = item.uri;
            } else {
                String artist = item.artist;
                boolean haveArtist = artist != null && artist.length() > 0;
                String album = item.album;
                boolean haveAlbum = album != null && album.length() > 0;
                String year = item.year;
                boolean haveYear = year != null && year.length() > 0;

                if (!haveArtist && !haveAlbum && !haveYear)
                    trackText = title;
                else {
                    trackText = title + " (";
                    if (haveArtist) {
                        trackText = trackText + artist;
                        if (haveAlbum) trackText = trackText + ", " + album;
                        if (haveYear) trackText = trackText + ", " + year;
                    } else if (haveAlbum) {
                        trackText = trackText + album;
                        if (haveYear) trackText = trackText + ", " + year;
                    } else if (haveYear) {
                        trackText = trackText + year;
                    }
                    trackText = trackText + ')';
                }

                // Items that report a shareable URI get it appended after one space.
                if (item.hasShareableUri()) {
                    if (trackText.length() > 0) trackText = trackText + ' ';
                    trackText = trackText + item.uri;
                }
            }
        }

        // listening_to wraps the track text, so the string resource decides where the text
        // appears.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Runs a ringtone request once WRITE_EXTERNAL_STORAGE is held. With the permission it maps the
     * request code to a sound type and calls setRingtoneForTrack at once; without it, it asks the
     * system, first through a confirm dialog when a rationale should be shown, and the answer
     * comes back in onRequestPermissionsResult, which reads the track from pendingTrackIndex. Both
     * callers reach this method only after canWriteSettings holds.
     */
    private void setRingtoneOrSound(int requestCode, int trackIndex) {
        // Stored first, because the dialog and the permission callback run after this method
        // returns and read these fields instead of the parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener buttonListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, so the answer reaches
                                // onRequestPermissionsResult under the same request code.
                                ActivityCompat.requestPermissions(Audio41207.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining drops the request so no later callback acts on it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                    setRingtoneForTrack(trackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;
                case REQUEST_PERMISSION_SET_ALARM_SOUND:
                    setRingtoneForTrack(trackIndex, RINGTONE_TYPE_ALARM_SOUND);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved Audio41207_playlist.json, passing the age limit
     * in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes the receiver expand the playlist from resources instead. Callers pass
     * 86400000 (24 hours), or 0 from onCreate when track info is being restored.
     */
    private void scheduleAutoPlaylistLoad(long maxPlaylistAgeInMilliSecs) {
        Intent loadPlaylistIntent = new Intent(
                "net.mivorio.dev353832.app351666.Audio41207.PlaylistManager.action.LOAD", null, this,
                Audio41207_PlaylistManager.class);
        loadPlaylistIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME",
                "Audio41207_playlist.json");
        loadPlaylistIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAgeInMilliSecs);
        startService(loadPlaylistIntent);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and outside taps, so every way of leaving the dialog reaches one of the
     * two.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Fills the track info fields from the item and optional stream info and opens the info
     * dialog. Task state is cleared at once, while the dialog work is posted to handler, so it
     * runs on that thread even when a task callback calls this. Artist, album and year are always
     * blanked here, so those sections stay hidden for these items.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Close "status" dialog first.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Null or empty stream info leaves only the item title and hides the stream
                    // section.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineEnd = System.getProperty("line.separator");

                        // A song title from the stream goes under the item title after a blank
                        // line: "Radio" and "Song" become "Radio", two line separators, then
                        // "Song".
                        if (streamInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineEnd + lineEnd + streamInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Stream section, one value per line: a status of 0 picks the offline text
                        // and any other the online text, followed by current and unique listeners,
                        // peak, maximum and bitrate.
                        trackInfoShoutcast
                                = getString(streamInfo.status == 0
                                ? R.string.metadata_status_offline
                                : R.string.metadata_status_online) + lineEnd
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineEnd
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineEnd
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineEnd
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New info always opens scrolled to the top; only a restored dialog uses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorPage(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, updates the
     * indicator, saves the mode under PLAYLIST_MODE and optionally shows a toast. Saving matters
     * because getShuffleMode reads the preference first, so without it the next read would return
     * the old mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy is shuffled only when there is no screen playlist or hasSameOrder
            // reports a different order, so an instance whose order already matches the one
            // shuffled above is left alone.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null
                    || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Tints the shuffle button with activeColor for SHUFFLE and inactiveColor otherwise. The
     * SHUFFLE case keeps whatever drawable the button has, while the others reset it to the
     * shuffle icon. Returns quietly when the button is absent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button == null) return;

        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                );
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                );
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Same order as setShuffleMode, for the repeat mode: service, screen playlist, indicator, the
     * REPEAT_MODE preference, then the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * OFF and unknown modes show the repeat icon dimmed; ONE_TRACK switches to the repeat-one icon
     * and ALL_TRACKS to the repeat icon, both ending in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = findViewById(R.id.indicator_repeat);
        if (image == null) return;

        switch (repeatMode) {
            case OFF:
                image.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                );
                image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                image.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                );
                image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                image.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                );
                image.setColorFilter(
                        ThemeUtils.getAttrColor(this, R.attr.colorPrimary)
                );
                image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                image.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                );
                image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Plays the tapped row; negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when isPlaying is true
     * and the service holds this screen's playlist, so playback of another playlist shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * A null URL is never treated as new. Otherwise the URL is compared with lastBadUrl.
     */
    private boolean isNewErrorPage(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    // True when the cache service knows a non-empty path and that file exists.
    private boolean cachedFileExists(String path) {
        // getItemPath turns the cache's stored file name into a path; a null or empty name
        // short-circuits before it is called.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Ignores null or empty messages; otherwise creates the shared toast on first use and shows
     * the message in it.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) return;

        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Explains that the write-settings permission is needed and, on OK, opens the system screen
     * for this app. The request waits in the pending fields; onActivityResult re-checks the
     * permission and continues through setRingtoneOrSound, while cancel or decline clear it.
     */
    private void requestWriteSettingsThenSetRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener buttonListener
                = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The user must turn on the system write permission in Settings;
                        // onActivityResult() continues from there.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The URI names this app's page in the write-settings screen, so the
                        // string has to equal the app's package name.
                        intent.setData(Uri.parse("package:net.mivorio.dev353832.app351666"));
                        startActivityForResult(intent, REQUEST_CHECK_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                buttonListener, cancelListener);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its current track.
     * When the service holds a playlist that is neither the screen's (isSame) nor a match for the
     * new one (isSameAs), it returns without touching the service; with no service playlist the
     * new one is given over as is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();

                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) return;

                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // reports as current. Otherwise the current item is looked up in the new
                    // playlist, first as an item and then by URI: if it sits at position 5 there,
                    // the index becomes 5, and a miss leaves -1, which isValidIndex rejects.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied even when no index was carried over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Sets activeColor and inactiveColor and tints the control bar. A color of -1 means take the
     * text color of the toolbar theme; any other value is used directly. inactiveColor becomes the
     * theme's dimmed version of activeColor, or equals it when the theme has no toolbar_theme
     * attribute; if that attribute is missing and color is -1, activeColor keeps its earlier
     * value.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeAttr), activeColor);
        }

        // Play, pause, previous, next and the text views get the active color; the two mode
        // indicators start dimmed until updateShuffleIndicator and updateRepeatIndicator tint them
        // for their mode.
        View view = findViewById(R.id.play);
        if (view != null) {
            ((ImageView) view).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            ((ImageView) view).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.track_title);
        if (view != null) {
            ((TextView) view).setTextColor(activeColor);
        }
        view = findViewById(R.id.time_current);
        if (view != null) {
            ((TextView) view).setTextColor(activeColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            ((ImageView) view).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            ((ImageView) view).setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ((ImageView) view).setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            ((ImageView) view).setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.time_total);
        if (view != null) {
            ((TextView) view).setTextColor(activeColor);
        }
    }

    /**
     * Checks, in this order, for mounted external storage, a playlist, a valid item, a non-live
     * item, and telephony when the type is the ringtone, showing a toast and stopping at the first
     * failure. Otherwise it passes the item, the playlist folder and the type to
     * SetRingtoneService; SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtoneForTrack(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams are refused for every sound type.
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony; notification and alarm sounds are still allowed
        // on a device without a phone.
        if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev353832.app351666.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev353832.app351666.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev353832.app351666.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Selects a track and asks the service to play it. The playlist's current index moves even
     * when no item or service is available; only with both does it give the service this playlist
     * and start the play action with TRACK_INDEX. When not bound it binds with that same intent,
     * and otherwise it refreshes the controls at once.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // The play action name and the service class are both read from the connected service.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev353832.app351666.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            // Reset the title view so that it gets looked up again.
            titleView = null;
            // audioService can still be set while serviceBound is false, after a disconnect or
            // onStop; binding again lets onServiceConnected refresh the controls, and
            // bindingInProgress lets onStop unbind it.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps TYPE_RINGTONE (1), 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                resourceId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM_SOUND:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resourceId);
    }

    /**
     * statusText is recorded before the view lookup, so the text is kept for saving and comparison
     * even when the title view is not found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) titleView = findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Starts expansion of the resource playlist by the manager service. A playlist shell with
     * path, kind, current modes and this class name as ID goes through the static
     * setLoadedPlaylist before startService, and the four string-array resource IDs travel as
     * extras, with SAVE_AFTER_EXPANDING set. The refresh progress shows until PLAYLIST_EXPANDED,
     * an ERROR_EXPANDING broadcast or onStop hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev353832.app351666.Audio41207.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio41207_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio41207/playlist_6";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is the playlist ID, the same one onCreate gives a playlist built directly
        // from resources.
        builder.id = getClass().getName();
        Audio41207_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41207_track_files);
        expandIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41207_track_titles);
        expandIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41207_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41207_track_types);
        expandIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME",
                "Audio41207_playlist.json");
        expandIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Shows playlist in the list, creating the adapter on the first call and swapping the playlist
     * afterwards, then restores the saved scroll position. When both a playlist and the service
     * are present it also serves a pending autoplay request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio41207));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so autoplay happens when the service is stopped, or
                // paused on a different playlist; a service that is neither stopped nor paused is
                // not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The index is consumed even when nothing was played.
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Builds the per-track context menu with the track position as each entry's item ID, so
     * onContextItemSelected gets both the action (group) and the track (ID). Invalid positions add
     * nothing, and only an item that exists gets the info entry and its title as header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as its flag; notification, alarm and
            // share depend on their flags alone.
            if (ringtoneEnabled && isTelephonyAvailable())
                menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio41207_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. The result code says nothing about the
     * permission, so canWriteSettings is asked again; when granted and a request is pending,
     * setRingtoneOrSound resumes it, which may still ask for storage permission. When not granted
     * the request is dropped, and every result also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHECK_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneOrSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons. Play hands the service this playlist and starts at its
     * current index (0 with no playlist); pause and stop go to the service whatever playlist it
     * holds. Previous and next go to the service only when it holds this playlist; otherwise they
     * just move the selection in this playlist and redraw the list without playing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev353832.app351666.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap then turns shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for the new
            // mode.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A primary color of -1 leaves the control bar background alone; the text color is passed on,
     * where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int actualPrimaryColor, int swatchBodyTextColor) {
        if (actualPrimaryColor != -1) {
            toolbarSwatchColor = actualPrimaryColor;
            LinearLayout playerControls = findViewById(R.id.music_controls);
            if (playerControls != null) playerControls.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarColors(swatchBodyTextColor);
    }

    /**
     * Inflates the control bar, wires the buttons and list, restores saved state, then gets a
     * playlist in one of three ways: wait for a running manager job, start a load of the saved
     * expandable playlist, or build it from resources at once. The ViewStub is inflated before the
     * button lookups below, which expect the controls it brings in.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio41207_activity_title);

        ViewStub playerStub = findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the ID from its own layout.
            playerStub.setInflatedId(ViewStub.NO_ID);
            View view = playerStub.inflate();

            if (view == null) playerStub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);

        ImageButton next = findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelResId == -1) labelResId = AppBranding.getBrandingColor(this);

        // Becomes true when the info dialog was open or a fetch was pending; when the saved
        // playlist is loaded below, it makes the age limit 0.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Puts the saved title back right away instead of waiting for the service.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // A recreated screen reads no AutoPlayTrack again: it would restart the track it plays.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only the intent's track index can request autoplay here; the track-0 request starts off.
        autoPlayPending = false;

        // While the manager is still loading or expanding, its broadcast will deliver the
        // playlist, so none is built here. The expandable flags are worked out only on a fresh
        // start, since a restore has already read them from the bundle.
        if (Audio41207_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist manager will broadcast its result; wait for it.
            if (savedInstanceState == null) {
                // needRefreshAction follows playlistExpandable, so the refresh item exists only
                // for expandable resources.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio41207_track_types, R.array.Audio41207_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh progress only for an expansion, not for a load.
            if (Audio41207_PlaylistManager.isExpanding(this)) showRefreshAction();
        } else if (playlistExpandable = Playlist.isExpandable(this, R.array.Audio41207_track_types, R.array.Audio41207_track_files)) {
            // The else-if condition above both stores and tests playlistExpandable, so the field
            // is set whenever the manager is idle.
            needRefreshAction = true;

            // 86400000 ms is 24 hours; 0 is passed while restoring track info.
            scheduleAutoPlaylistLoad(restoringTrackInfo ? 0L : 86400000L);
        } else {
            // Non-expandable resources are built into the playlist synchronously, with the current
            // shuffle and repeat modes and the class name as ID.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.path = "Audio41207/playlist_6";
            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                    R.array.Audio41207_track_files,
                    R.array.Audio41207_track_titles,
                    R.array.Audio41207_track_descriptions,
                    R.array.Audio41207_track_types);
            resourceBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.id = getClass().getName();
            playlist = resourceBuilder.build();
            // If the service is not connected yet, any autoplay waits for onServiceConnected.
            refreshPlaylistView();
        }

        // Volume buttons control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) lastRotation = defaultDisplay.getRotation();

        // -1 takes the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog to fill, and both its OK button and cancel clear showingTrackInfo. The
     * progress dialog is indeterminate; cancelling it cancels the running task and removes the
     * dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled, and only then are the fetch state
                        // cleared and the dialog removed.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, shows share as a permanent action or removes it, and keeps the
     * refresh item only when needRefreshAction is set. A refresh requested before the menu existed
     * is shown now, since showRefreshAction could not find the item earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                int actionType = MenuItem.SHOW_AS_ACTION_ALWAYS;
                item.setShowAsAction(actionType);
                if (item != null) {
                    item.setShowAsAction(actionType);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list position and playlist state on every pause, so restoreListScroll finds the
     * position on the next refresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For the info dialog it fills the title and shows each of the
     * artist, album, year, stream and description sections, heading and divider included, only
     * when its text is non-empty. For the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    View view = trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        ((TextView) view).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position once the layout is done.
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // Chooses the fetch by kind of track: live streams ask for stream info, assets are
            // read from the app's assets, and everything else is fetched from its URI. Results go
            // to showTrackInfo or onTrackInfo, which remove this dialog before showing the info.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // The track is streaming live.
                        if (isNewErrorPage(item.uri)) {
                            pendingItem = item;
                            // onStreamInfo shows the result; onError only records the URL for the
                            // two listed codes, so any other code leaves the next request free to
                            // try the network again.
                            StreamInfoTask.DownloadListener streamListener
                                    = new StreamInfoTask.DownloadListener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -3 and -1 keep the URL as the last bad one.
                                    if (code == StreamInfoTask.ERROR_NOT_STATUS || code == StreamInfoTask.ERROR_BAD_URL) lastBadUrl = url;
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            // A URL that failed before skips the network and shows the item
                            // without stream details.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // The track is not streaming live.
                        pendingItem = item;
                        // A null info keeps the item's own title and leaves artist, album and year
                        // empty; a non-empty title read from the file replaces the item title.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                String title = info != null ? info.title : null, artist = info != null ? info.artist : "",
                                        album = info != null ? info.album : "", year = info != null ? info.year : "";
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Asset paths are relative to the playlist folder when it is non-empty:
                        // folder "audio" and URI "t1.mp3" open "audio/t1.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String trackUrl = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName))
                                    trackUrl = folderName + "/" + trackUrl;
                                AssetFileDescriptor afd = getAssets().openFd(trackUrl);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog is swapped for info
                                // built from the item alone, posted so it runs after this prepare
                                // call.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // The track is a normal, online track.
                            UrlInfoTask urlTask = new UrlInfoTask(listener);
                            infoTask = urlTask;
                            urlTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on a later handler turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current modes from getShuffleMode and
     * getRepeatMode; any repeat mode other than ONE_TRACK and ALL_TRACKS maps to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = subMenu.findItem(menuItemId);
                if (shuffleMenuItem != null) shuffleMenuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatMenuItem = subMenu.findItem(id);
                if (repeatMenuItem != null) repeatMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage request started by setRingtoneOrSound. The track comes from
     * pendingTrackIndex, and an empty result array or a denial does nothing. Other request codes
     * go to the superclass, and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForTrack(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                break;
            case REQUEST_PERMISSION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForTrack(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, calls AdHelper.refresh and picks up the manager's status after a
     * stop: EXPANDED re-runs the expansion and SAVED reloads the saved file with the 24-hour
     * limit, while other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio41207_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                scheduleAutoPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog, fetch and refresh state for onCreate. pendingItem is written only
     * when set, so its key is absent otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        outState.putString(KEY_LAST_BAD7_HTML, lastBadUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view and saved only while the dialog is
        // shown; without the key onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player service unless a bind is already active, registers the three local
     * receivers, and refreshes the controls. Each receiver is registered only while its field is
     * null, and onStop nulls the fields, so repeated starts never register one twice. On a first
     * start audioService is still null, so the controls show the no-track state until
     * onServiceConnected refreshes them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;

            Intent startIntent = new Intent("net.mivorio.dev353832.app351666.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Register for the messages the service broadcasts.
            IntentFilter intentFilter =
                    new IntentFilter("net.mivorio.dev353832.app351666.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev353832.app351666.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev353832.app351666.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev353832.app351666.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev353832.app351666.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("net.mivorio.dev353832.app351666.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev353832.app351666.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("net.mivorio.dev353832.app351666.Audio41207.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev353832.app351666.Audio41207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev353832.app351666.Audio41207.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev353832.app351666.Audio41207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev353832.app351666.Audio41207.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        updateSeekBarAndControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, and unregisters all three receivers. Broadcasts
     * sent while stopped are missed, and the updateSeekBarAndControls call in onStart catches up.
     * Dropping seekBar also ends the progress loop at its next tick.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio41207_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Keyed on bindingInProgress rather than serviceBound, so a bind that has not connected
        // yet is undone too.
        if (bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the options menu. The repeat entries count as handled only with a playlist, and the
     * two shuffle entries never set handled, so those cases also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text prefers what the service reports for a prepared track, plus its shareable
            // URI; failing that, the current playlist item through buildTrackText; and with
            // neither, the app name. Now-playing text "Song" with a shareable URI gives the
            // listening_to text for "Song", a space, then the URI.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) text = text + " ";
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackText(playlist.getCurrentItem());
                }

                // listening_to wraps the app name when nothing else could be built.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppBranding.getAppName(this, labelResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs the chosen per-track action, picked by the group ID. Each known group returns true even
     * when its checks stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu. An id of -1 is not a
        // track item and goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        int menuId = item.getGroupId();

        switch (menuId) {
            case MENU_SHOW_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The fetch starts when onPrepareDialog sees pendingItem.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // The write-settings permission is secured first; setRingtoneOrSound then
                    // handles the storage permission.
                    if (canWriteSettings()) {
                        setRingtoneOrSound(REQUEST_PERMISSION_SET_RINGTONE, trackIndex);
                    } else {
                        // Setting a ringtone needs the system write settings permission.
                        requestWriteSettingsThenSetRingtone(REQUEST_PERMISSION_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            case MENU_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setRingtoneOrSound(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, trackIndex);
                    else
                        requestWriteSettingsThenSetRingtone(
                                REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, trackIndex);
                }
                break;
            case MENU_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(REQUEST_PERMISSION_SET_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsThenSetRingtone(
                                REQUEST_PERMISSION_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            case MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String text = buildTrackText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppBranding.getAppName(this, labelResId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                    } else {
                        Toast.makeText(Audio41207.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads a remote, non-live track and plays it once the download completes; other
            // items are ignored. The play intent carries the track index, playlist ID, manager
            // prefix, title and a PendingIntent that loads the saved playlist file.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // The cache sends this pending intent to the audio service once the
                        // download completes.
                        int requestCode = IdGenerator.next();
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev353832.app351666.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev353832.app351666.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio41207_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("net.mivorio.dev353832.app351666.extra.TITLE", trackTitle);
                        Intent loadIntent
                                = Audio41207_PlaylistManager.createLoadIntent(this, "Audio41207_playlist.json");
                        // Each PendingIntent gets its own IdGenerator request code; intents that
                        // differ only in extras would otherwise map to one PendingIntent and share
                        // the first extras.
                        playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(Audio41207.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // With the cache bound the download is started directly; otherwise an
                            // intent to AudioCacheService carries the URI, the autoplay flag and
                            // the pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev353832.app351666.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev353832.app351666.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev353832.app351666.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            // Download only, with no autoplay, and again only for remote, non-live items.
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev353832.app351666.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev353832.app351666.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_PLAY:
            case MENU_PLAY_THIS_TRACK:
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and this row is its
            // current track.
            case MENU_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart seeks to 0 when the row is the service's current track and resets the cached
            // size to 0 when the cache service is bound; any change redraws the list.
            case MENU_RESTART:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case MENU_DELETE_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev353832.app351666.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * A fixed file name rather than getPreferences, so the modes are stored under a name that does
     * not depend on this class.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("net.mivorio.dev353832.app351666.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatModePref substitutes OFF for a missing key, so the playlist and service fallbacks
     * run only when getModePreferences returns null; the saved preference therefore overrides the
     * playlist's own mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * As in getRepeatMode, a missing key reads as SEQUENTIAL, so the fallbacks apply only without
     * preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that RepeatMode lacks.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getModePreferences();
        return prefs == null ? null : Playlist.RepeatMode.valueOf(
                prefs.getString(
                        "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()
                )
        );
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that ShuffleMode lacks.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getModePreferences();
        return prefs == null ? null : Playlist.ShuffleMode.valueOf(
                prefs.getString(
                        "PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()
                )
        );
    }

    private void restoreListScroll() {
        // The list position uses the activity's own preferences, while the shuffle and repeat
        // modes use the shared named file from getModePreferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // A missing key scrolls to the top row.
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row (0 when none is) and, with a playlist, its player state
     * name and current index; commit writes before returning.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int currentFirstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentFirstIndex == RecyclerView.NO_POSITION) currentFirstIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, currentFirstIndex);
                    if (playlist != null) {
                        editor.putString(
                                PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching this screen's, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings permission, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Only a device reporting PHONE_TYPE_NONE counts as lacking telephony; a missing
     * TelephonyManager counts as having it.
     */
    private boolean isTelephonyAvailable() {
        boolean telephonyAvailable = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            // No telephony manager; treat telephony as available.
            telephonyAvailable = true;
        } else if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // No telephony support (a tablet or wifi-only device).
        } else {
            // Phone has telephony support.
            telephonyAvailable = true;
        }

        return telephonyAvailable;
    }

    /**
     * True only when external storage is mounted read-write.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists and clears
     * startProgressWhenReady; otherwise sets it so onCreateOptionsMenu expands the action later.
     */
    private void showRefreshAction() {
        boolean startProgress = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }

        startProgressWhenReady = startProgress;
    }

    /**
     * Collapses the refresh action if shown and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. When the service holds this playlist the bar is
     * enabled, and for a prepared track its maximum is the duration in milliseconds, so progress
     * and seeking work in milliseconds: a 185000 ms track at 60000 ms gets max 185000 and progress
     * 60000. Otherwise the bar is disabled, times and title reset to the no-track state, the blink
     * stops and the list is redrawn. Nothing happens without a seek bar.
     */
    private void updateSeekBarAndControls() {
        // Looked up on every call, since onStop drops the cached view.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Initialize the seek bar for the current track.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null
                            || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Only set the title here if it hasn't been set yet.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int milliSecs = audioService.getPosition();
                    String curTime = "0:00";
                    if (milliSecs != -1) {
                        seekBar.setProgress(milliSecs);
                        curTime = TimeFormatter.format(milliSecs);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(curTime);

                    // A duration of -1 shows 0:00 as the total.
                    int milliSecsTotal = audioService.getDuration();
                    String totTime = "0:00";
                    if (milliSecsTotal != -1) totTime = TimeFormatter.format(milliSecsTotal);
                    setTotalTimeText(totTime);

                    // And launch the progress updater loop.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    // No track is selected.
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service holds this playlist; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No track is selected.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the playlist to the manager through the static holder before starting the save, so the
     * service finds it when it handles the intent. The PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("net.mivorio.dev353832.app351666.Audio41207.PlaylistManager.action.SAVE",
                null, this, Audio41207_PlaylistManager.class);
        savePlaylistIntent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME",
                "Audio41207_playlist.json");

        Audio41207_PlaylistManager.setLoadedPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Stops the blink only when the time label is known, then leaves the label visible so a blink
     * never ends hidden.
     */
    private void stopStatusBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Receives the broadcasts of the AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the control bar from AudioService broadcasts. Every broadcast is ignored while
         * no service is connected or it holds another playlist, so playback started elsewhere does
         * not change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("net.mivorio.dev353832.app351666.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.STATE");
                intent.getIntExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button at once, before playback starts, and resets
                    // the position and time.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        boolean hasTitle = statusText != null
                                && !statusText.equals(getString(R.string.no_track));
                        // Keep the "no track" text; clear any other title.
                        if (hasTitle)
                            setTrackTitle("");
                        break;

                    // Playing rebuilds the controls, which posts the progress loop when the
                    // service reports playing.
                    case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;

                    // Paused blinks the elapsed time until the next state change stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so its rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev353832.app351666.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int milliSecs = intent.getIntExtra("net.mivorio.dev353832.app351666.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(milliSecs);
                    setCurrentTimeText(TimeFormatter.format(milliSecs));
                }
            } else if ("net.mivorio.dev353832.app351666.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // While stopped, clear the title unless the "no track" text is shown.
                        boolean hasTitle = statusText != null && !statusText.equals(getString(R.string.no_track));
                        if (hasTitle) value = "";
                    }
                }
                setTrackTitle(value);
            } else if ("net.mivorio.dev353832.app351666.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("net.mivorio.dev353832.app351666.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves it unchanged.
                String value = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.ERROR_MESSAGE");
                if (value != null) setTrackTitle(value);
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result needs any handling here.
            if ("net.mivorio.dev353832.app351666.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev353832.app351666.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Receives the broadcasts of the PlaylistManager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Takes over playlists the manager loaded or expanded and reacts to its errors. For LOADED
         * and EXPANDED, the playlist from getLoadedPlaylist gets the current modes, is synced with
         * the service and shown, and the indicators are refreshed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev353832.app351666.Audio41207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no playlist or
                // holds a match for the old one, in which case it is given the new instance below.
                boolean serviceInSync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio41207_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded case saves here; the expansion request already asked the
                    // manager to save through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (serviceInSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBarAndControls();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("net.mivorio.dev353832.app351666.Audio41207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt by expansion.
                expandPlaylist();
            } else if ("net.mivorio.dev353832.app351666.Audio41207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceInSync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio41207_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceInSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Ends the refresh progress even when no playlist came back.
                hideRefreshAction();
            } else if ("net.mivorio.dev353832.app351666.Audio41207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("net.mivorio.dev353832.app351666.Audio41207.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an ERROR_EXPANDING status hides the refresh progress; valueOf throws
                    // for a status name PlaylistStatus lacks.
                    switch (PlaylistStatus.valueOf(status)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background task that walks the playlist and brings each cache entry in line with its file
     * and with what the service is playing, returning whether anything changed. The loops stop
     * early once the task is cancelled, as onStop does, and onPostExecute redraws the list only
     * for an uncancelled run that changed something.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads.
         */
        Audio41207 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a bound cache service it does nothing and reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoCache = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                int count;
                AudioItem item;
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), and samePlaylist
                    // is also required below, so no row is marked as the playing one.
                    AudioItem currentItem = samePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isNowPlaying = item.matches(currentItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A pinned entry stays pinned only while auto caching is on
                                    // and its file exists.
                                    if (!(autoCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        // The item is pinned, but the file is missing. Unpin it.
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Pin the downloaded item if its file still exists.
                                    if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        // A downloaded, unpinned entry is pinned when auto caching
                                        // is on and its file exists; otherwise its state falls
                                        // back to NONE.
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // state is the value read before the changes above.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued remote non-live items are handed
                                // to queueDownload again. Entries left PLAYING or STREAMING for a
                                // track the service is not playing become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isNowPlaying)) {
                                    // The service isn't playing this track any more.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The now-playing row gets STREAMING or PLAYING while the service
                            // plays, PAUSED while paused, and is left alone in any other state.
                            if (samePlaylist && isNowPlaying) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the pin and file checks run; no playback
                    // states are set.
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // The item is pinned, but the file is missing. Unpin it.
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    // Among unpinned entries only DOWNLOADED ones are
                                    // reconsidered.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Pin the downloaded item if its file still exists.
                                    if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Every path reaching this line has changed a flag or a status.
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
