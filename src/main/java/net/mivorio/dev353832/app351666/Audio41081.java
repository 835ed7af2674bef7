/*
 * Drives one audio playlist screen. It lists the tracks, keeps a transport bar in step with a
 * bound playback service, and offers per-track actions such as track info, ringtone, share and
 * cache download. onCreate either builds the playlist from resource arrays or asks the playlist
 * manager service to load or expand it, and that result arrives later as a local broadcast.
 * onStart binds the playback service and registers local receivers; onStop saves the playlist,
 * unbinds and unregisters them. The playlist field and the audioService reference are the shared
 * state, and most actions first check that the service is playing this same playlist.
 */
package net.mivorio.dev353832.app351666;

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

/**
 * Serves as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so every button press and list gesture is handled by methods of this
 * class.
 */
public class Audio41081 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One static checker is shared by every instance of the screen; isParentReachable passes it
     * this activity and a fixed string.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set by onToolbarSwatchReady when a swatch other than -1 arrives, and used there as the
     * background of the music controls bar.
     */
    private int swatchColor;
    /**
     * The last text given to setTitleText, kept even when no title view exists. Other code
     * compares it with the no_track string to decide whether a title may be replaced or blanked,
     * and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Null until onServiceConnected sets it from the binder, and cleared again in onDestroy.
     * Almost every method checks it before use because binding finishes asynchronously after
     * onStart.
     */
    private AudioService audioService;
    /**
     * This and the two other receiver fields below are non-null only between their registration in
     * onStart and their removal in onStop; the null checks in onStart stop a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheServiceConnection. Where it is null, the context-menu handlers fall back to
     * starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so a sync cannot outlive the visible period that started
     * it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time dialog 2 is created. onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is reset to 0 for each new lookup, captured in
     * onSaveInstanceState while the dialog shows, and reapplied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings hold the text that dialog 2 displays. They are filled by
     * fillStreamTrackInfo or by the file-info listener and are saved in the instance state, so a
     * recreated screen can redraw the dialog without another lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running. It is set before showDialog(3) and cleared when the
     * result arrives or the progress dialog is cancelled. It is saved as "GettingTrackInfo", and
     * its presence after recreation makes onCreate treat the track-info dialog as being restored.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup. The progress dialog's cancel listener and onDestroy cancel it, and
     * each result path sets it back to null.
     */
    MetadataTask trackInfoTask;
    /**
     * volatile, so a value written on one thread by the stream lookup's error callback is seen by
     * later reads in hasNewHtml on another thread.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources can be expanded by the playlist manager. Such playlists are
     * loaded, saved in onStop and reloaded in onRestart through that service; the others are built
     * directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true and autoPlayTrack is negative, the first track (index 0) is played as soon as both
     * the playlist and the service are present; both auto-play paths clear it afterwards.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set, and null otherwise. While
     * it is null, showRefreshAction just records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner that was requested before the options menu existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it for expandable playlists, and
     * it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be visible. The dialog's OK and cancel handlers clear it, and
     * onCreate restores it to choose the load max age.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. onServiceConnected may replace it with the service's own instance
     * when the two match, and the manager's LOADED and EXPANDED broadcasts replace it with the
     * manager's current playlist.
     */
    private Playlist playlist;
    private AudioLoader audioLoader;
    /**
     * These view fields are looked up lazily on first use. titleView and progressBar are nulled in
     * onStop, and titleView also in playTrack, so the next use finds the view again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet read; onCreate then fetches it from AppBranding, and the share actions pass
     * it when falling back to the app name.
     */
    int brandingColor = -1;
    /**
     * -1 in pendingRequestCode or pendingItemPosition means no ringtone request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first showToast and reused afterwards, so each later message changes the text
     * of the same Toast instead of making another.
     */
    private Toast toast = null;
    /**
     * tintColor colours the active controls, and dimTintColor the inactive shuffle and repeat
     * indicators. Both keep these starting values until applyThemeColors computes real ones.
     */
    private int tintColor = -536870913;
    private int dimTintColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and the unbind. serviceBinding marks a bind
     * made and not yet unbound, so onStart does not bind twice and onStop unbinds it.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags gate both the context-menu entries that onCreateItemContextMenu adds and
     * the handling of those entries in onContextItemSelected; shareMenuEnabled decides whether the
     * toolbar share item stays.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick, so the time label alternates between visible and invisible
     * while playback is paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on that thread.
     * Dialog work that starts from task callbacks is posted through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, when the playlist and the service are both available, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance. get() can yield null, so
            // every later step checks audioService again.
            Audio41081.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio41081.this.serviceBound = true;
            // Redraws the transport bar now that the service is known; until now onStart could
            // only show the no-track state.
            Audio41081.this.refreshPlaybackUi();
            isProgressLoggingEnabled();
            // A service found paused on this playlist starts the time label blinking, the same way
            // a Paused state broadcast does.
            if (Audio41081.this.audioService != null && Audio41081.this.isPlayingCurrentPlaylist()
                    && Audio41081.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio41081.this.startBlinking();
            }
            // Reconciles the playlists. A non-empty service playlist that matches this one is
            // adopted, so the screen and the service share one object. An empty or missing one is
            // replaced by this screen's playlist. A different non-empty one is left playing
            // untouched.
            if (Audio41081.this.playlist != null && Audio41081.this.audioService != null) {
                Playlist servicePlaylist = Audio41081.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio41081.this.playlist.isSameAs(servicePlaylist)) {
                        Audio41081.this.playlist = servicePlaylist;
                        Audio41081.this.audioService.retryCount = 0;
                        // isDebugEnabled() returns false, so auto-resume is switched off whenever
                        // the service's playlist is adopted or replaced here.
                        Audio41081.this.audioService.setAutoResume(isDebugEnabled());
                        isDebugEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio41081.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio41081.this.audioService.setPlaylist(Audio41081.this.playlist);
                    Audio41081.this.audioService.retryCount = 0;
                    Audio41081.this.audioService.setAutoResume(isDebugEnabled());
                }
                isDebugEnabled();
                // An explicit autoPlayTrack wins over autoPlayPending. Both are cleared after
                // starting, so a later reconnect does not restart playback.
                if (Audio41081.this.autoPlayTrack >= 0) {
                    Audio41081.this.playTrack(Audio41081.this.autoPlayTrack);
                    Audio41081.this.autoPlayTrack = -1;
                    Audio41081.this.autoPlayPending = false;
                } else if (Audio41081.this.autoPlayPending) {
                    Audio41081.this.playTrack(0);
                    Audio41081.this.autoPlayPending = false;
                }
            }
            Audio41081.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio41081.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the audio service; cacheBound records that the connection is
            // live.
            Audio41081.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio41081.this.cacheBound = true;
            // The shared cache file is selected first, and the per-screen file name is then handed
            // to mergeAndDeleteCache.
            Audio41081.this.audioCacheService.selectCache("audio_cache.dat");
            Audio41081.this.audioCacheService.mergeAndDeleteCache("Audio41081_cache.dat");
            isDebugEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio41081.this.cacheBound = false;
            // The loader is dropped with the connection, so nothing keeps using it after the cache
            // service goes away.
            Audio41081.this.audioLoader = null;
            isDebugEnabled();
        }
    };
    /**
     * Each tick applies the flag and then flips it. Starting from false, the first tick hides the
     * label and sets the flag true, the next tick shows it again, and so on until stopBlinking.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio41081.this.currentTimeView != null) {
                Audio41081.this.currentTimeView.setVisibility(Audio41081.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio41081.this.timeBlinkVisible = !Audio41081.this.timeBlinkVisible;
            }
        }
    });
    // Updates the seek bar and elapsed time once per second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // A position of -1 from the service stands for no position; in that case the label
            // shows 0:00.
            if (Audio41081.this.audioService != null) {
                if (Audio41081.this.progressBar != null) {
                    int position = Audio41081.this.audioService.getPosition();
                    if (position != -1) {
                        Audio41081.this.progressBar.setProgress(position);
                        Audio41081.this.setCurrentTimeText(formatTime(position));
                    } else {
                        Audio41081.this.progressBar.setProgress(position);
                        Audio41081.this.setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while the service reports
                    // playing, so the loop ends by itself on pause or stop; refreshPlaybackUi
                    // starts it again.
                    if (Audio41081.this.audioService.isPlaying()) {
                        Audio41081.this.progressBar.postDelayed(Audio41081.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isProgressLoggingEnabled();
            }
        }
    };

    /**
     * These four helpers return constants. isDebugEnabled's false is also the value passed to
     * setAutoResume in several places.
     */
    private static boolean isUiRefreshEnabled() {
        return true;
    }

    private static boolean isProgressLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingLoggingEnabled() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    /**
     * Builds share text from an item's tags. For title "Song", artist "A", no album and year
     * "1999" the inner text is "Song (A, 1999)"; with album "B" and year "1999" but no artist it
     * is "Song (B, 1999)". A shareable uri is appended after a space. With no title the uri alone
     * is used, and a null item leaves the text empty. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * First of the three steps for setting a sound; the caller has already checked write-settings
     * access. It records the request, then either explains and asks for storage write permission,
     * asks directly, or, when permission is already granted, sets the sound at once. The request
     * code doubles as the permission request code, so onRequestPermissionsResult can tell ringtone
     * (1), notification (2) and alarm (3) apart.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingItemPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons. Only the positive button keeps
                        // the pending pair and asks for permission; the negative button and any
                        // other button discard it.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio41081.this.pendingRequestCode = -1;
                                Audio41081.this.pendingItemPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read here rather than the requestCode
                                // parameter, because this runs later from the dialog.
                                ActivityCompat.requestPermissions(Audio41081.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio41081.this.pendingRequestCode);
                                return;
                            default:
                                Audio41081.this.pendingRequestCode = -1;
                                Audio41081.this.pendingItemPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio41081.this.pendingRequestCode = -1;
                        Audio41081.this.pendingItemPosition = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt appears directly. The pending pair
            // stays set until onRequestPermissionsResult uses and clears it.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Permission is already held: the code maps straight to a RingtoneManager type. Codes
        // other than 1 to 3 do nothing and only clear the pending pair.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the given maxAge
     * as the max-age extra. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev353832.app351666.Audio41081.PlaylistManager.action.LOAD", null, this,
                Audio41081_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", "Audio41081_playlist.json");
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument;
     * cancelListener covers closing the dialog without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Fills the track-info fields for a live stream. With real stream info, the song title is
     * appended after a blank line: item "Radio" and song "Tune" give "Radio", an empty line, then
     * "Tune". The five status lines (online or offline, current and unique listeners, peak, max,
     * bitrate) go to trackInfoShoutcast. Artist, album and year are always emptied.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // The empty marker is compared by reference with StreamInfo.empty(), so only that exact
        // object, or null, counts as no info.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    info.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Completes an info lookup. The task and pending item are cleared at once, and the dialog work
     * is posted to mainHandler, so callers on any thread can use it. The posted step drops the
     * progress dialog, fills the fields, resets the scroll and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio41081.this.removeDialog(3);
                    Audio41081.this.fillStreamTrackInfo(item, info);
                    Audio41081.this.trackInfoScrollY = 0;
                    Audio41081.this.showingTrackInfo = true;
                    Audio41081.this.showDialog(2);
                    Audio41081.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the dim tint, SHUFFLE keeps the icon and uses the full
     * tint, and any other mode resets the icon dimmed and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.dimTintColor;
                    break;
                case SHUFFLE:
                    color = this.tintColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.dimTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's. When the two are one
     * shared object, hasSameOrder is true after the first shuffle, so the list is not shuffled a
     * second time. The mode is then shown on the indicator, stored under PLAYLIST_MODE and
     * reported in a toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so the next getShuffleMode call reads the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon fully tinted, and
     * ALL_TRACKS the plain icon fully tinted; other values reset it dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.dimTintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.tintColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.tintColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.dimTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist, the indicator and the
     * REPEAT_MODE preference. The options menu passes a null message, so no toast appears for its
     * choices.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing is true and the service holds this screen's playlist;
        // exactly one of the two buttons is visible afterwards.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    // True unless this stream address was the last one that returned an unusable response.
    private boolean hasNewHtml(String uri) {
        // A null uri counts as not new, so a live stream without an address skips the network
        // lookup and opens the dialog with empty info.
        return uri != null && !uri.equals(this.lastBadUrl);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path getItemPath gives for it.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Step before setRingtoneWithPermission on systems where settings writing must be granted. The
     * positive button opens the system screen for this package with request code 50;
     * onActivityResult then rechecks access and continues with the stored pair.
     */
    private void showWriteSettingsDialog(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingItemPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio41081.this.pendingRequestCode = -1;
                        Audio41081.this.pendingItemPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev353832.app351666"));
                        Audio41081.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio41081.this.pendingRequestCode = -1;
                        Audio41081.this.pendingItemPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio41081.this.pendingRequestCode = -1;
                Audio41081.this.pendingItemPosition = -1;
            }
        });
    }

    private void showToast(String message) {
        // Null and empty messages are ignored, which lets callers pass a null message for silent
        // mode changes.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its current track. At both call
     * sites newPlaylist has just been stored in this.playlist. If the service holds an unrelated
     * playlist, nothing is handed over. Otherwise the service's current item is located in the new
     * list, first by item and then by uri. Example: the service's current item was at 3 and now
     * sits at 5, so index 5 becomes current.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.validate();
                if (!current.isSame(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service reports as current; otherwise a search is made.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed search is not valid, so the new playlist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist so that
                // saveListPosition stores it.
                newPlaylist.playerState = this.audioService.getState();
            }
            // retryCount is cleared after every handover, as it is at every other setPlaylist
            // call in this class.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Computes the control colours. -1 means take the text colour of the toolbar theme; if no
     * toolbar theme attribute exists, tintColor keeps its previous value. The dim colour is
     * derived from the tint through the themed context, or equals the tint when there is no theme.
     * The colours are then applied to each control view that exists.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.tintColor = color;
            }
        } else {
            this.tintColor = color;
        }
        this.dimTintColor = this.tintColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.dimTintColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeId), this.tintColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.tintColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.tintColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            // Indicators start dimmed here; updateShuffleIndicator and updateRepeatIndicator later
            // retint them by mode.
            shuffleView.setColorFilter(this.dimTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.dimTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.tintColor);
        }
    }

    /**
     * Checks, in order: mounted storage, a playlist, a valid item, not a live stream, and
     * telephony for ringtones. Each failure shows a toast and stops. On success SetRingtoneService
     * receives the item, the playlist folder and the type, and it reports back with RINGTONE_SET
     * or ERROR broadcasts. A position of -1 from a cleared pending pair fails the index check.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev353832.app351666.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev353832.app351666.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("net.mivorio.dev353832.app351666.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Marks the index current locally, then acts only if the adapter has an item there and the
     * service is known. It hands the playlist over, clears retries, disables auto-resume and sends
     * the play action with the index. If not yet bound it binds with the same intent and sets
     * serviceBinding, so onStart skips binding and onStop unbinds. playlistView must already be
     * set by onCreate.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev353832.app351666.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached view makes refreshPlaybackUi treat the title as missing and take
            // the new now-playing text.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event"; the event and title helpers are called next to play actions.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException; the callers shown pass only these three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is recorded even when the view cannot be found, so it can be restored later.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to expand the track resources. A playlist descriptor with the
     * current modes and this class's name as id is first placed in the manager's static current
     * slot, and the four resource arrays plus the file name go in the intent along with a request
     * to save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev353832.app351666.Audio41081.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio41081_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio41081/playlist_4";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio41081_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41081_track_files);
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41081_track_titles);
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41081_track_descriptions);
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41081_track_types);
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", "Audio41081_playlist.json");
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, or swaps in the current playlist, then restores the saved
     * scroll position. Auto-play starts only when the service is stopped, or paused on a different
     * playlist; it is isStopped() || (isPaused() && !same). A service paused on this playlist is
     * not restarted. The auto-play markers are cleared either way.
     */
    private void refreshPlaylistAdapter() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio41081));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A named preferences file stores the modes; getPreferences, which is private to this
     * activity, holds only list position and player state.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("net.mivorio.dev353832.app351666.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns non-null whenever the preferences object exists, defaulting to OFF,
     * so this fallback chain only runs when preferences are null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The stored string must be the name of a RepeatMode constant; valueOf throws
     * IllegalArgumentException for any other value.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same rules as loadRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when nothing has been saved yet.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // Stores the first fully visible row; -1, meaning none is fully visible, is stored as
            // 0 so restoreListPosition always receives a real row.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (this.progressBar == null) {
            this.progressBar = findViewById(R.id.seekbar);
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The main gate of this class: broadcasts, seeking, prev and next, and the play/pause buttons
     * act on the service only while this returns true.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant, so access counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
        // phone, which blocks ringtone setting and hides that menu entry.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        // Compares against the literal "mounted", which is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu can do it later.
     */
    private void showRefreshAction() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the transport bar from the service. In the active case, with a prepared player, it
     * sets the seek range from the duration, fills both time labels and starts the one-second
     * updater while playing. The title is taken from the service only when no title view is
     * cached, no status is known or the status is no_track. Any other case resets the bar to a
     * disabled no-track state and redraws the list.
     */
    private void refreshPlaybackUi() {
        this.progressBar = findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.progressBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.progressBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTitleText(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.progressBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.progressBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.progressBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.progressBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is the one playing; the label
                // follows the thumb either way.
                this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio41081.this.audioService != null) {
                            if (Audio41081.this.isPlayingCurrentPlaylist()) {
                                Audio41081.this.audioService.seekTo(progress);
                            }
                            Audio41081.this.setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.progressBar.setEnabled(false);
            this.progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlinking();
            // The list is redrawn so row markers for the playing track are refreshed; playlistView
            // must be set, as onCreate ensures.
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Places this playlist in the manager's static slot before starting SAVE, since the intent
     * itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev353832.app351666.Audio41081.PlaylistManager.action.SAVE", null, this,
                Audio41081_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", "Audio41081_playlist.json");
        Audio41081_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopBlinking() {
        // Ends with the time label visible whatever phase the blink was in; it acts only when the
        // label has been looked up.
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Encodes the action in the menu group id and the list position in the item id, which
     * onContextItemSelected decodes: 6 track info (only for a non-null item), 1 ringtone (also
     * needs telephony), 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio41081_activity_title);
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
        // The parent class names come from a string array resource, which the base activity uses
        // for navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes from showWriteSettingsDialog. The result code is not used; access is checked
     * again through canWriteSettings. When granted and a request is pending, the
     * storage-permission step runs next; otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemPosition != -1) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingItemPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Prev and next go through the service only while it plays this playlist, and
     * otherwise just move the local index and redraw. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("net.mivorio.dev353832.app351666.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no list position, so the base class handles it.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is parked in pendingTrackItem and dialog 3 opens; onPrepareDialog
        // for id 3 then starts the matching lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Sound requests need write-settings access first, then storage permission. The
                // group id becomes the request code that later selects ringtone, notification or
                // alarm.
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        showWriteSettingsDialog(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        showWriteSettingsDialog(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        showWriteSettingsDialog(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            // buildNowPlayingText wraps its text in listening_to, and the app name
                            // is used only when that result is empty.
                            String shareText = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to, AppBranding.getAppName(this, this.brandingColor))
                                    : nowPlaying;
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Download then play, for remote non-live items. A play intent with the track,
            // playlist id, manager prefix and title is wrapped in a PendingIntent and given to the
            // cache service, directly or through a DOWNLOAD intent, so playback starts once the
            // download ends. A nested PendingIntent lets the playback service reload the playlist
            // file.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Separate request codes from IdGenerator.next() keep these PendingIntents
                        // apart, since intents that differ only in extras would otherwise match an
                        // existing PendingIntent.
                        int downloadRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev353832.app351666.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("net.mivorio.dev353832.app351666.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio41081_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev353832.app351666.extra.TITLE", itemTitle);
                        }
                        Intent playlistLoadIntent = Audio41081_PlaylistManager.createLoadIntent(this,
                                "Audio41081_playlist.json");
                        playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, downloadRequestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev353832.app351666.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev353832.app351666.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev353832.app351666.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without auto-play, again only for remote items that are not live
            // streams.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent cacheIntent = new Intent("net.mivorio.dev353832.app351666.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev353832.app351666.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            this.audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop (group 17) act only when the chosen row is the current track of
                // the playlist the service is playing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Restart: for the current playing track it seeks to 0 and resets the cached size; for
            // other rows it only resets the cached size, which needs the cache service. The list
            // is redrawn only if something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent cacheIntent = new Intent("net.mivorio.dev353832.app351666.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio41081_activity_title);
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated layout's own root id in place.
            controlsStub.setInflatedId(View.NO_ID);
            // inflate returns the inflated view; if that is null the stub is hidden instead.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        // The recycler view is required; later methods dereference playlistView without checks.
        this.playlistView = findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.brandingColor == -1) {
            this.brandingColor = AppBranding.getBrandingColor(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The keys read here must match those written in onSaveInstanceState, including the
            // "LastBad7Html" key for lastBadUrl.
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // A recreated screen reads no AutoPlayTrack again: it would restart the track it plays.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is already loading or expanding, a broadcast will deliver the playlist,
        // so no new request is made. Otherwise expandable resources start a load, with max age 0
        // when a track-info dialog is showing or being restored and 86400000 otherwise, and fixed
        // resources are built into a playlist right away.
        if (!Audio41081_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio41081_track_types,
                    R.array.Audio41081_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio41081/playlist_4";
                Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Audio41081_track_files,
                        R.array.Audio41081_track_titles, R.array.Audio41081_track_descriptions,
                        R.array.Audio41081_track_types);
                loaded.kind = Playlist.PlaylistKind.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                this.playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio41081_track_types, R.array.Audio41081_track_files);
            }
            // A playlist expansion still in progress shows the refresh spinner again, or defers it
            // until the options menu exists.
            if (Audio41081_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's colours until onToolbarSwatchReady supplies a swatch
        // colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio41081.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio41081.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog cancels the lookup and forgets the
                        // pending item, so no info dialog follows.
                        if (Audio41081.this.trackInfoTask != null) {
                            Audio41081.this.trackInfoTask.cancel(true);
                            Audio41081.this.trackInfoTask = null;
                            Audio41081.this.pendingTrackItem = null;
                            Audio41081.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the bar or removed. Refresh is kept only
     * when needRefreshAction is set, and a spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner requested while no menu existed, now that refreshMenuItem is set.
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled with interruption allowed, and the service reference
        // dropped, before the base class finishes destruction.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list can return to
                // the same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String nowPlaying = "";
                // Share prefers the service's now-playing text and uri when a track is prepared,
                // skipping the no_track placeholder. Otherwise it describes the playlist's current
                // item, and failing both it names the app.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, AppBranding.getAppName(this, this.brandingColor)) : nowPlaying;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Both shuffle entries report false, so the base class's onOptionsItemSelected
                // also receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, and the retained-instance
        // marker is reset.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, divider and text are shown only when its value is non-empty and
        // hidden otherwise; a missing title shows track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that scrollTo runs after the dialog lays out its content,
                            // when the scroll range exists.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio41081.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Chooses the lookup: a stream query for live streams, an asset-file reader for
            // bundled assets, and a URL reader for anything else. Each stores its task in
            // trackInfoTask so cancelling dialog 3 can stop it.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams query stream info unless this uri equals lastBadUrl; in that case
                // the dialog opens at once with empty info.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask.DownloadListener streamListener = new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onError(String url, int code) {
                                // Only these two codes keep the uri. Other error codes leave
                                // lastBadUrl unchanged.
                                if ((code == -3) || (code == -1)) {
                                    Audio41081.this.lastBadUrl = url;
                                }
                            }

                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                // showTrackInfo posts to mainHandler, so this callback may arrive
                                // on any thread.
                                Audio41081.this.showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoListener fileListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null result gives empty tags, so the dialog still opens. A non-empty
                        // tag title wins over the item's.
                        Audio41081.this.trackInfoTask = null;
                        Audio41081.this.pendingTrackItem = null;
                        Audio41081.this.removeDialog(3);
                        Audio41081.this.trackInfoTitle = info != null && info.title != null && info.title.length() > 0
                                ? info.title : item.title;
                        Audio41081.this.trackInfoArtist = info != null ? info.artist : "";
                        Audio41081.this.trackInfoAlbum = info != null ? info.album : "";
                        Audio41081.this.trackInfoYear = info != null ? info.year : "";
                        Audio41081.this.trackInfoShoutcast = "";
                        Audio41081.this.trackInfoDescription = item.description;
                        Audio41081.this.trackInfoScrollY = 0;
                        Audio41081.this.showingTrackInfo = true;
                        Audio41081.this.showDialog(2);
                    }
                };
                // The asset path joins the playlist folder and the item uri: folder "sounds" and
                // uri "a.mp3" give "sounds/a.mp3", while a null or empty folder leaves just
                // "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio41081.this.showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask urlTask = new UrlInfoTask(fileListener);
                this.trackInfoTask = urlTask;
                urlTask.execute(item.uri);
                return;
            }
            // With no pending item there is nothing to look up, so the progress dialog is removed
            // in a posted step after this preparation returns.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio41081.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries that match the stored shuffle and repeat modes each time the
        // menu is shown.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWithPermission. An empty grantResults array, which the
        // system gives when the request is interrupted, counts as denied. The pending pair is
        // cleared after every result, whatever the code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are re-synchronised: EXPANDED status expands again, SAVED
        // reloads with the one-day max age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio41081_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start: reads the player type, binds unless already bound or binding,
        // registers the three local receivers once, then draws the no-track or current state.
        // Receivers use LocalBroadcastManager, so only broadcasts sent through it inside this
        // process arrive.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev353832.app351666.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev353832.app351666.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev353832.app351666.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev353832.app351666.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev353832.app351666.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev353832.app351666.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev353832.app351666.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev353832.app351666.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev353832.app351666.Audio41081.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev353832.app351666.Audio41081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev353832.app351666.Audio41081.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev353832.app351666.Audio41081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev353832.app351666.Audio41081.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only when the manager is not already saving or expanding, so a running expansion
        // is not overtaken by a save.
        if (this.playlistExpandable && !Audio41081_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds only a bind this activity made and resets both flags, so the next onStart binds
        // again.
        if (this.serviceBinding) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropped view references are looked up again after the next start; the refresh spinner is
        // collapsed.
        this.titleView = null;
        this.progressBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        // A swatch of -1 leaves the controls background unchanged, but the colour is still
        // applied, with -1 meaning the toolbar theme's colour.
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(color);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev353832.app351666.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev353832.app351666.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
     * with the stored modes, reconcile it with the service, refill the list and update the
     * indicators. LOADED also saves it and redraws the transport bar. NOT_LOADED starts an
     * expansion, and EXPANDED or an ERROR_EXPANDING status ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev353832.app351666.Audio41081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Evaluated before the playlist is replaced: the service receives the new playlist
                // only if it has none, or its playlist matches the one being replaced. This reads
                // as service == null || (has playlist && !same).
                if (Audio41081.this.audioService == null || Audio41081.this.audioService.getPlaylist() != null
                        && !Audio41081.this.audioService.getPlaylist().isSameAs(Audio41081.this.playlist)) {
                    updateService = false;
                }
                // The modes are read before this.playlist changes, so any fallback uses the old
                // playlist's values, which are then copied onto the new one.
                Playlist.RepeatMode repeatMode = Audio41081.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio41081.this.getShuffleMode();
                Playlist updatedPlaylist = Audio41081_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    Audio41081.this.playlist = updatedPlaylist;
                    Audio41081.this.playlist.repeatMode = repeatMode;
                    Audio41081.this.playlist.shuffleMode = shuffleMode;
                    Audio41081.this.syncServicePlaylist(Audio41081.this.playlist);
                    Audio41081.this.refreshPlaylistAdapter();
                    Audio41081.this.updateModeIndicators();
                    Audio41081.this.savePlaylist();
                    if (updateService) {
                        Audio41081.this.audioService.setPlaylist(Audio41081.this.playlist);
                        Audio41081.this.audioService.retryCount = 0;
                    }
                    isUiRefreshEnabled();
                    Audio41081.this.refreshPlaybackUi();
                    isProgressLoggingEnabled();
                    if (Audio41081.this.audioService != null && Audio41081.this.isPlayingCurrentPlaylist()
                            && Audio41081.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio41081.this.startBlinking();
                    }
                    isDebugEnabled();
                }
                return;
            }
            if ("net.mivorio.dev353832.app351666.Audio41081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio41081.this.expandPlaylist();
                return;
            }
            if ("net.mivorio.dev353832.app351666.Audio41081.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio41081.this.audioService == null || Audio41081.this.audioService.getPlaylist() != null
                        && !Audio41081.this.audioService.getPlaylist().isSameAs(Audio41081.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio41081.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio41081.this.getShuffleMode();
                Playlist updatedPlaylist = Audio41081_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    Audio41081.this.playlist = updatedPlaylist;
                    Audio41081.this.playlist.repeatMode = repeatMode;
                    Audio41081.this.playlist.shuffleMode = shuffleMode;
                    Audio41081.this.syncServicePlaylist(Audio41081.this.playlist);
                    Audio41081.this.refreshPlaylistAdapter();
                    Audio41081.this.updateModeIndicators();
                    if (updateService) {
                        Audio41081.this.audioService.setPlaylist(Audio41081.this.playlist);
                        Audio41081.this.audioService.retryCount = 0;
                    }
                    isDebugEnabled();
                }
                Audio41081.this.hideRefreshAction();
                return;
            }
            if (!"net.mivorio.dev353832.app351666.Audio41081.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev353832.app351666.Audio41081.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio41081.this.hideRefreshAction();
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
            isDebugEnabled();
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio41081.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.mivorio.dev353832.app351666.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.STATE");
                intent.getIntExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlaybackState constant; Enum.valueOf
                // throws otherwise.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    // Preparing shows the service's title, the pause button and a zeroed bar;
                    // Stopped resets the bar and blanks the title unless it reads no_track;
                    // Playing runs a full refresh, which restarts the progress loop; Paused starts
                    // blinking.
                    case Preparing:
                        if (Audio41081.this.audioService != null) {
                            Audio41081.this.setTitleText(Audio41081.this.audioService.getNowPlayingText());
                        }
                        Audio41081.this.updatePlayPauseButtons(true);
                        Audio41081.this.stopBlinking();
                        if (Audio41081.this.progressBar != null) {
                            Audio41081.this.progressBar.setProgress(0);
                        }
                        Audio41081.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio41081.this.resetProgress();
                        Audio41081.this.updatePlayPauseButtons(false);
                        Audio41081.this.stopBlinking();
                        if (Audio41081.this.statusText != null
                                && !Audio41081.this.statusText.equals(Audio41081.this.getString(R.string.no_track))) {
                            Audio41081.this.setTitleText("");
                        }
                        break;
                    case Playing:
                        isUiRefreshEnabled();
                        Audio41081.this.refreshPlaybackUi();
                        Audio41081.this.updatePlayPauseButtons(true);
                        Audio41081.this.stopBlinking();
                        break;
                    case Paused:
                        Audio41081.this.updatePlayPauseButtons(false);
                        Audio41081.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so rows can show the new state.
                RecyclerView.Adapter adapter = Audio41081.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev353832.app351666.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio41081.this.progressBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("net.mivorio.dev353832.app351666.extra.SEEK_POSITION", 0);
                    Audio41081.this.progressBar.setProgress(position);
                    Audio41081.this.setCurrentTimeText(formatTime(position));
                    return;
                }
                isProgressLoggingEnabled();
                return;
            }
            if ("net.mivorio.dev353832.app351666.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingLoggingEnabled();
                String nowPlaying = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text while the service is stopped
                // becomes blank unless the title already reads no_track, matching what the Stopped
                // state does.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio41081.this.audioService != null
                            && Audio41081.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio41081.this.statusText != null
                            && !Audio41081.this.statusText.equals(Audio41081.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio41081.this.getString(R.string.no_track);
                }
                Audio41081.this.setTitleText(nowPlaying);
                return;
            }
            // Error broadcasts put their message in the title; a missing message leaves the title
            // as it was.
            if (!"net.mivorio.dev353832.app351666.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev353832.app351666.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio41081.this.setTitleText(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache service's item states with the playlist and the player.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute(): both doInBackground and onPostExecute read the playlist,
         * services and views through it.
         */
        Audio41081 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // With the playback service known, each cached entry is reconciled with the files on
            // disk and with the player. A cached flag is cleared when caching is off or the file
            // is gone. A DOWNLOADED entry is flagged if its file exists and reset to NONE
            // otherwise. Entries marked PLAYING or STREAMING that are not the current track become
            // STOPPED. The loops stop early once the task is cancelled.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Every use of isCurrent is combined with playingThisPlaylist, so when the
                    // service plays another playlist no item counts as current, whatever matches
                    // returns.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued remote items that are not live
                                // streams are queued again in the cache service.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes STREAMING or PLAYING while playing, or PAUSED
                            // when paused; in any other state it is skipped.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the cached flags are reconciled with the
                    // files on disk; player states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only when the sync changed something and was not cancelled.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
