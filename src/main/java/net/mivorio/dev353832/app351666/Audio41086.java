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
import android.support.v4.content.LocalBroadcastManager;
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
 * Receives clicks for the control buttons and the shuffle and repeat indicators through onClick,
 * row taps through onItemClick, and row context menus through onCreateItemContextMenu; the chosen
 * menu entry is then handled in onContextItemSelected.
 */
public class Audio41086 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Context-menu group ids: onCreateItemContextMenu puts the action in the group id and the
     * track index in the item id. The ringtone, notification and alarm values also serve as the
     * permission request codes passed to requestPermissions and matched in
     * onRequestPermissionsResult, so changing one changes both.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * The play, pause, stop, reset and cache ids are matched as group ids in the same switch as
     * the groups above, so every value here must stay distinct from the group values.
     */
    private static final int CONTEXT_MENU_ITEM_PLAY_ASK = 14;
    private static final int CONTEXT_MENU_ITEM_PLAY_EXTERNAL = 15;
    private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
    private static final int CONTEXT_MENU_ITEM_STOP = 17;
    private static final int CONTEXT_MENU_ITEM_RESET = 18;
    private static final int CONTEXT_MENU_ITEM_CACHE_ASK = 11;
    private static final int CONTEXT_MENU_ITEM_CACHE_AUTO = 12;
    private static final int CONTEXT_MENU_ITEM_CACHE_REMOVE = 13;
    private static final int CONTEXT_MENU_ITEM_CACHE_DELETE = 19;

    /**
     * Managed dialog ids. Showing DOWNLOADING_INFO_DIALOG makes onPrepareDialog start the metadata
     * fetch, and its result opens TRACK_INFO_DIALOG, which is filled from the trackInfo fields.
     */
    static final int DOWNLOADING_INFO_DIALOG = 3;
    static final int TRACK_INFO_DIALOG = 2;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the ringtone flow.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not resolved yet; onCreate fills it from AppBranding, and it is passed to
     * AppBranding.getAppName to build the fallback share text.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Action (a context-menu group id) and track index waiting on a permission step, kept across
     * the explanation dialog, the system permission prompt and the settings screen. Both are -1
     * when nothing waits, and each refusal, cancel or result resets them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Text last given to setTrackTitle, kept even when the view is missing and saved in instance
     * state. Comparisons with the no_track string decide whether new now-playing text may
     * overwrite it.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * same Toast object.
     */
    private Toast toast = null;

    /**
     * Set by applyTheme: activeColor tints the controls and an indicator that is on, inactiveColor
     * tints a shuffle or repeat indicator that is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound is set only in onServiceConnected. bindPending is set from bindService until
     * onStop unbinds, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; it is null before the
     * first connection, so every use is null-checked.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. While it is null, the cache menu actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * onStop unregisters and clears it, and this is how onStart avoids registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * cacheSyncTask is cancelled and cleared in onStop; cacheSubscriber is cleared when the cache
     * service disconnects.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioLoader cacheSubscriber;

    /**
     * Looked up lazily; updatePlayButtons keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * View references looked up on first use. onStop clears seekBar and trackTitleView, and
     * refreshPlayerUi looks the seek bar up again on every call, so a recreated layout is found.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Visibility that the blink runnable applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * looper of that thread; showTrackInfo uses it to run the dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    // started with this track
    private int autoPlayTrack = -1;
    // also possibly started with this track
    private boolean pendingAutoPlay;

    /**
     * The activity's copy of the playlist. It is replaced by the manager's playlist on load or
     * expand, and by the service's own instance in onServiceConnected when both have the same
     * identity, after which the two share one object.
     */
    private Playlist playlist;
    /**
     * Item whose metadata is being fetched for DOWNLOADING_INFO_DIALOG; non-null only while a
     * fetch runs, and saved in instance state so a recreated activity knows a fetch was under way.
     */
    AudioItem gettingTrackInfoItem;
    MetadataTask metadataTask;
    /**
     * Text shown by TRACK_INFO_DIALOG, filled by showTrackInfo or by the track-info listener in
     * onPrepareDialog, and saved and restored across recreation. A null or empty entry hides its
     * section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoYear;
    String trackInfoAlbum;
    /**
     * Scroll offset of the track-info dialog, read from its scroll view in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog; reset to 0 for each new result.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Last stream URL whose status query failed with a kept error code; isNewErrorHtml rejects it,
     * so that stream is not queried again. It is written from the stream-info error callback, and
     * volatile makes that write visible to later reads on other threads.
     */
    volatile String lastBadUrl;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * startProgressWhenReady remembers a refresh spinner requested before the options menu
     * existed; needRefreshAction keeps the refresh item in the menu; playlistExpandable says the
     * resource list is expandable, which selects the load, save and expand paths in onCreate,
     * onRestart and onStop. All three are saved in instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * The menu's refresh item, or null before the menu is built and when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * Lowercases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for an item: the title, then whichever of artist, album and year are
     * present in brackets, then the uri when it is shareable, all wrapped in the listening_to
     * string. With no title the uri alone is used, and with neither, or with a null item,
     * listening_to gets an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean noArtist = artist == null || artist.length() == 0;
                boolean noAlbum = album == null || album.length() == 0;
                boolean noYear = year == null || year.length() == 0;
                // Brackets appear only when at least one part is present; present parts keep the
                // order artist, album, year and are joined by ", ". For example title "Song", no
                // artist, album "LP" and year "1999" give "Song (LP, 1999)", and artist "A" with
                // only a year gives "Song (A, 1999)".
                if (!noArtist || !noAlbum || !noYear) {
                    trackName += " (";
                    if (noArtist) {
                        if (noAlbum) {
                            if (!noYear) {
                                trackName += year;
                            }
                        } else {
                            trackName += album;
                            if (!noYear) {
                                trackName += ", " + year;
                            }
                        }
                    } else {
                        trackName += artist;
                        if (noAlbum) {
                            if (!noYear) {
                                trackName += ", " + year;
                            }
                        } else {
                            trackName += ", " + album;
                            if (!noYear) {
                                trackName += ", " + year;
                            }
                        }
                    }
                    trackName += ")";
                }
                // This branch needs a non-empty title, so the uri is always separated from the
                // name by one space.
                if (item.hasShareableUri()) {
                    description = trackName.length() > 0 ? trackName + " " : trackName;
                    description += item.uri;
                } else {
                    description = trackName;
                }
            } else {
                // Without a title the uri is the whole description; a null or empty uri leaves it
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of the ringtone flow. The pending action and index are stored first so the
     * dialog callbacks and onRequestPermissionsResult can find them. If storage is already
     * granted, the matching startRingtoneSet runs at once and the pending values are cleared;
     * otherwise the request goes out with the action as its request code, straight away or after
     * an explanation dialog when Android asks for a rationale.
     */
    private void requestStoragePermission(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // showConfirmDialog gives this listener to both buttons, so the switch on which
                // tells OK from Cancel; OK asks the system, using the stored pending action as the
                // request code.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio41086.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // don't try again
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

            }
        } else {
            // A type other than the three sound groups starts nothing here, but the pending values
            // are still cleared below.
            switch (type) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    startRingtoneSet(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    startRingtoneSet(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    startRingtoneSet(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Only the fully mounted state counts; a read-only or absent card returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Looks the label up once and caches it; if the layout has no such view the call does nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setTotalTime, for the elapsed-time label that the blink timer also shows
     * and hides.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated before the view lookup, so saved state and the no_track comparisons
     * follow the requested title even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows an OK/Cancel alert. Both buttons report to okListener with their own button constant,
     * and cancelling by back press or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(
            String dialogMessage,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Rebuilds the playlist from the resource arrays. The new playlist is published as the
     * manager's current one before the service starts, so it is in place when the intent is
     * handled. Its path and id match the resource-built list in onCreate. The result comes back as
     * PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both end the refresh state started
     * here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "net.mivorio.dev353832.app351666.Audio41086.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio41086_PlaylistManager.class);
        // The built list carries only path, kind, modes and id; the resource arrays for its tracks
        // go to the manager by resource id in the extras below.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio41086/playlist_7";
        playlistBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
        // Modes come from getShuffleMode and getRepeatMode, so the saved preferences win over any
        // earlier playlist.
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio41086_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra(
                "net.mivorio.dev353832.app351666.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41086_track_files);
        expandIntent.putExtra(
                "net.mivorio.dev353832.app351666.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41086_track_titles);
        expandIntent.putExtra(
                "net.mivorio.dev353832.app351666.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41086_track_descriptions);
        expandIntent.putExtra(
                "net.mivorio.dev353832.app351666.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41086_track_types);
        expandIntent.putExtra(
                "net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME",
                "Audio41086_playlist.json");
        // Asks the manager to save the expanded list to the same JSON file that loadPlaylist and
        // savePlaylist use.
        expandIntent.putExtra(
                "net.mivorio.dev353832.app351666.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the mode name under PLAYLIST_MODE, and shows toastText when it is
     * non-empty; menu items pass null, the indicator button passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when there is no local list or its order differs
            // from the local one; when both hold the same order, for example the same object that
            // was just shuffled above, it is left as is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getSavedShuffleMode call right after this sees
                // the new mode.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL, and any other value, restores the plain shuffle drawable with the inactive tint;
     * SHUFFLE only switches the tint to the active color and keeps the drawable it has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences, which holds the list scroll position and player state for this activity
     * alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev353832.app351666.AudioActivity", MODE_PRIVATE);
    }

    /**
     * OFF and unknown values show the repeat drawable in the inactive tint, ONE_TRACK the
     * repeat-one drawable in the active tint, and ALL_TRACKS the repeat drawable in the active
     * tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's playlist, updates the indicator,
     * stores the name under REPEAT_MODE, and shows toastText when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repaints both indicators from the effective modes, which are the saved preferences whenever
     * the preferences file is available.
     */
    private void setIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * getSavedShuffleMode returns SEQUENTIAL for a missing key, so it is null only when getPrefs
     * returns null; only then do the playlist, the service or SEQUENTIAL decide, in that order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", null);
            if (modeName == null) {
                modeName = Playlist.ShuffleMode.SEQUENTIAL.name();
            }
            // A stored name that matches no ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * Same precedence as getShuffleMode: the saved value, defaulting to OFF, and the playlist,
     * service or OFF only when there is no preferences file.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", null);
            if (modeName == null) {
                modeName = Playlist.RepeatMode.OFF.name();
            }
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * A playing service counts only when it plays this activity's playlist; otherwise the play
     * button shows. Afterwards exactly one of the play and pause buttons is visible, when both
     * exist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device without a TelephonyManager is treated as a phone; one reporting PHONE_TYPE_NONE is
     * not. Used to hide the ringtone entry and to refuse setting a ringtone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step of the ringtone flow when the app may not write system settings. It records the
     * pending action and track, explains the need, and on OK opens the system screen for this
     * package; onActivityResult then continues with requestStoragePermission if the permission was
     * granted.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has been shown
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev353832.app351666"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // don't try again
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks in order: mounted external storage, a loaded playlist, a valid index with an item,
     * not a live stream, and for ringtones a phone device; the first failing check shows its own
     * toast. When all pass, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void startRingtoneSet(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // ringtone not supported on live streams
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev353832.app351666.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev353832.app351666.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev353832.app351666.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        int stringId = -1;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
        }
        if (stringId != -1) {
            return getString(stringId);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Selects the track in the activity's playlist, then, if the adapter has an item at that index
     * and the service is known, hands the playlist to the service, clears its retry count and
     * auto-resume, and starts its play action with the index. With no service yet, only the
     * current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("net.mivorio.dev353832.app351666.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // If not bound yet, binds with the same intent and marks bindPending so onStart
                // does not bind a second time; once bound, the UI is refreshed right away.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists it only sets
     * startProgressWhenReady, and onCreateOptionsMenu expands the item later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears startProgressWhenReady in both cases, so a menu built afterwards does not start the
     * progress view.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Publishes the activity's playlist as the manager's current one before starting the SAVE
     * action, as expandPlaylist does, and names the JSON file shared with load and expand.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "net.mivorio.dev353832.app351666.Audio41086.PlaylistManager.action.SAVE",
                null,
                this,
                Audio41086_PlaylistManager.class);
        saveIntent.putExtra(
                "net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME",
                "Audio41086_playlist.json");
        Audio41086_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to load the saved JSON file no older than maxAgeMillisecs; 0 is passed when
     * a fresh copy is wanted. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the latter makes PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent(
                "net.mivorio.dev353832.app351666.Audio41086.PlaylistManager.action.LOAD",
                null,
                this,
                Audio41086_PlaylistManager.class);
        loadIntent.putExtra(
                "net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME",
                "Audio41086_playlist.json");
        loadIntent.putExtra(
                "net.mivorio.dev353832.app351666.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Null never counts as new, and neither does the value held in lastBadUrl.
     */
    private boolean isNewErrorHtml(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * True only when the service exists and its playlist has the same identity as the activity's;
     * receivers, buttons and the seek bar ignore the service otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Clears the fetch markers at once, then posts the dialog work to handler so it runs on
     * handler's thread whichever thread delivered the result. With stream info, the title gains
     * the current song after a blank line, and a status block is built: online when status is
     * non-zero, then listener counts, peak, maximum and bitrate. Artist, album and year are
     * blanked in every case.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        metadataTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DOWNLOADING_INFO_DIALOG);
                            String shoutcast = "";
                            String title;
                            // StreamInfo.empty() is compared by reference; onPrepareDialog passes
                            // it for a stream whose URL failed before, and then only the item
                            // title is shown.
                            if (info != null && info != StreamInfo.empty()) {
                                String lineSep = System.getProperty("line.separator");
                                // For item title "Radio" and song "Tune" this gives "Radio", two
                                // line separators, then "Tune"; an empty song title leaves just
                                // "Radio".
                                title = info.getSongTitle().length() > 0 ?
                                        item.title + lineSep + lineSep + info.getSongTitle() : item.title;

                                shoutcast = getString(info.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline);
                                shoutcast += (lineSep +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) +
                                        lineSep +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) +
                                        lineSep +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) +
                                        lineSep +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate));
                            } else {
                                title = item.title;
                            }
                            trackInfoTitle = title;
                            trackInfoShoutcast = shoutcast;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // showingTrackInfo is set before showDialog, so onPrepareDialog fills
                            // the view from the fields just written.
                            showDialog(TRACK_INFO_DIALOG);
                            isNewErrorHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Negative indices are ignored; otherwise the tapped row is played.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Request codes are the group constants used by requestStoragePermission. An empty
     * grantResults array, as after a cancelled request, or a denial starts nothing. The pending
     * values are cleared afterwards for every code, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneSet(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneSet(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneSet(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After the write-settings screen the permission is checked again. If it is granted and both
     * pending values are set, the flow continues with the storage permission; if it is not
     * granted, the pending request is dropped. super always runs.
     */
    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    // don't try again
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id holds the track index (see onCreateItemContextMenu) and the group id holds the
     * action. An index of -1 goes to super. For ringtone, notification and alarm sounds, the
     * write-settings permission is settled before storage.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_GROUP_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_GROUP_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                // Share sends the describeTrack text as plain text; if that text is empty, a
                // listening_to line with the app name is sent instead. A missing playlist or item
                // shows a toast and starts nothing.
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String description = describeTrack(selectedItem);
                                if (description.length() == 0) {
                                    String appName = AppBranding.getAppName(this, themeColor);
                                    description = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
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
                // Showing the progress dialog makes onPrepareDialog start the metadata fetch for
                // gettingTrackInfoItem.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(trackIndex);
                        if (trackInfoItem != null) {
                            gettingTrackInfoItem = trackInfoItem;
                            showDialog(DOWNLOADING_INFO_DIALOG);
                        }
                    }
                    break;
                // Download then play, only for remote items that are not live streams. A
                // PendingIntent for AudioService's PLAY action carries the index, player type,
                // playlist id, manager action prefix, an optional title and a nested PendingIntent
                // that loads the playlist JSON, so it can be fired later to reload the list and
                // play the track.
                case CONTEXT_MENU_ITEM_CACHE_ASK:
                    if (playlist != null) {
                        AudioItem cacheAskItem = playlist.getItem(trackIndex);
                        if (cacheAskItem != null && cacheAskItem.isRemote() && !cacheAskItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct; with flags 0, an equal intent under a reused code would
                            // return the earlier PendingIntent with its old extras.
                            int pendingId = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = cacheAskItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev353832.app351666.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev353832.app351666.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio41086_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev353832.app351666.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio41086_PlaylistManager.createLoadIntent(this,
                                    "Audio41086_playlist.json");
                            playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, pendingId, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service gets the request directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // uri, AUTOPLAY true and the PendingIntent.
                                if (cacheService != null) {
                                    cacheService.downloadItem(cacheAskItem.uri, false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("net.mivorio.dev353832.app351666.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", cacheAskItem.uri);
                                    intent.putExtra("net.mivorio.dev353832.app351666.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev353832.app351666.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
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
                // Queues a download without autoplay for remote, non-live items, through the bound
                // service or through a DOWNLOAD intent with AUTOPLAY false.
                case CONTEXT_MENU_ITEM_CACHE_AUTO:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                intent = new Intent("net.mivorio.dev353832.app351666.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("net.mivorio.dev353832.app351666.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.queueDownload(downloadItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it this entry does nothing.
                case CONTEXT_MENU_ITEM_CACHE_REMOVE:
                    if (playlist != null && cacheService != null) {
                        AudioItem removeItem = playlist.getItem(trackIndex);
                        if (removeItem != null) {
                            cacheService.cancelDownload(removeItem.uri);
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service or, when not bound, through a
                // DELETE intent.
                case CONTEXT_MENU_ITEM_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(trackIndex);
                        if (deleteItem != null) {
                            if (cacheService == null) {
                                intent = new Intent("net.mivorio.dev353832.app351666.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(deleteItem.uri);
                            }
                        }
                    }
                    break;
                // Both entries play the track inside the app with playTrack.
                case CONTEXT_MENU_ITEM_PLAY_ASK:
                case CONTEXT_MENU_ITEM_PLAY_EXTERNAL:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track.
                case CONTEXT_MENU_ITEM_PAUSE:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;
                case CONTEXT_MENU_ITEM_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;
                // For the current track of this playlist the service seeks to 0; in either case,
                // with a bound cache service, the item's recorded size is set to 0. The list is
                // redrawn only if one of these happened.
                case CONTEXT_MENU_ITEM_RESET:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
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
                // Group ids not listed here are left to super.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio41086_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Listens to AudioService broadcasts while the activity is started. Every broadcast is dropped
     * unless the service plays this activity's playlist, so playback of another list never touches
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.mivorio.dev353832.app351666.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for null or
                // any other text.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and resets the seek bar and elapsed time;
                    // Paused shows play and starts blinking the elapsed time; Playing resyncs
                    // everything, which schedules the progress updater when the service is
                    // prepared and playing; Stopped resets and clears the title unless it already
                    // reads no_track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev353832.app351666.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped until the seek bar has been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev353832.app351666.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev353832.app351666.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty text becomes no_track. While the service is stopped and the title
                // shows something other than no_track, the new text is replaced by an empty title;
                // for example, stopped with statusText "Song" gives "".
                String text = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev353832.app351666.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do here
            } else if ("net.mivorio.dev353832.app351666.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line; a missing message changes nothing.
                String message = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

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
     * Handles the manager's replies. LOADED and EXPANDED install the manager's current playlist,
     * NOT_LOADED falls back to expanding from resources, and an ERROR whose status is
     * ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev353832.app351666.Audio41086.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced: false without a service, true when the
                // service has no playlist or holds one with the old playlist's identity, and only
                // then is the service switched to the new list below.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap, so the saved preferences override whatever the
                // loaded file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio41086_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeIntoService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged list is written back under the same file name right after
                    // loading.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev353832.app351666.Audio41086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev353832.app351666.Audio41086.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for LOADED, without saving here because the expand request
                // asked the manager to save; the refresh progress ends whether or not a playlist
                // came back.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio41086_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeIntoService(playlist);
                    refreshList();
                    setIndicators();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("net.mivorio.dev353832.app351666.Audio41086.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            } else if ("net.mivorio.dev353832.app351666.Audio41086.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // is acted on.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
            // ignore any other action
        }
    }

    /**
     * Blink step run by BlinkTimer: applies blinkVisible to the elapsed-time label and flips it.
     * It is started when playback pauses, and stopBlink stops it and forces the label visible. It
     * does nothing until the label has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent class names come from a shared resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(
                this,
                "material");
    }

    /**
     * Play starts the playlist's current index, or 0 with no playlist, after handing the playlist
     * to the service; pause and stop need only the service. Previous and next go to the service
     * when it plays this playlist. The shuffle button toggles, and the repeat button cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("net.mivorio.dev353832.app351666.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    // Without matching playback only the local current index moves and the rows
                    // are redrawn; nothing is played.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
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

    /**
     * Builds the controls, restores saved state, then chooses where the playlist comes from: a
     * busy manager is left to finish, an expandable list is loaded from its file, and a plain list
     * is built from resources at once. Receivers are registered later in onStart, so manager
     * replies are handled only after that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio41086_activity_title);
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up after the stub is inflated, so views from the music_controls
        // layout can be found.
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
        // Local flag: true when the dialog was open or a fetch was running at recreation; it
        // forces a reload timeout of 0 below.
        boolean showingTrackInfo = false;
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppBranding.getBrandingColor(this);
        }
        // Restores the dialog text and scroll, the last failed stream URL, the title and the
        // refresh flags; the title view is set right away when a status text was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo = showingTrackInfo || gettingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // A recreated screen reads no AutoPlayTrack again: it would restart the track it plays.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // While the manager is still loading or expanding, no new request is made; a first
        // creation only computes the flags, and a running expand shows the progress spinner. The
        // reply reaches PlaylistManagerReceiver once onStart has registered it.
        if (Audio41086_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio41086_track_types,
                        R.array.Audio41086_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio41086_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio41086_track_types,
                    R.array.Audio41086_track_files);
            // An expandable list is loaded from its saved file when younger than 24 hours; the
            // reply installs it.
            if (playlistExpandable) {
                needRefreshAction = true;
                long reloadTimeout = 24 * 3600 * 1000; // 24 hours
                if (showingTrackInfo) {
                    reloadTimeout = 0; // always reload if showing metadata dialog
                }
                loadPlaylist(reloadTimeout);
            } else {
                // A non-expandable list is built straight from the resource arrays, with the same
                // path and id as in expandPlaylist.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio41086/playlist_7";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio41086_track_files,
                        R.array.Audio41086_track_titles,
                        R.array.Audio41086_track_descriptions,
                        R.array.Audio41086_track_types);
                resourceBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(
                Audio41086.this,
                findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 applies the toolbar theme's colors.
        applyTheme(-1);
    }

    /**
     * Resolves activeColor from the toolbar theme's text color when color is -1, keeping the
     * previous value if there is no toolbar theme, or takes color as given. inactiveColor is a
     * dimmed activeColor when a toolbar theme exists and equals it otherwise. Controls and labels
     * get activeColor; both indicators get inactiveColor here, and the update*Indicator methods
     * set the tint for their mode.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * A swatch color of -1 means none, and the controls background stays as it was.
     * applyTheme still runs with textColor, where -1 again means the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the ad again into the same content container after the base class's delayed-load step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(
                Audio41086.this,
                findViewById(R.id.contentAdLayout));
    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the effective shuffle and
     * repeat modes; unknown repeat values check Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows Share as an always-visible icon or removes it. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now;
     * otherwise refreshMenuItem is cleared and the item removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh stores the scroll position, then rebuilds the playlist from resources
            // through the manager.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries count as handled only when a playlist is loaded; otherwise super sees
            // them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Prefers the service's prepared track: listening_to with the now-playing text unless
            // it is empty or no_track, then a space and the item uri when it is shareable. Without
            // a prepared service the local current item is described instead, and if everything is
            // empty the app name fills the listening_to text.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppBranding.getAppName(this, themeColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Stores the first completely visible row under listIndex, with NO_POSITION becoming 0, plus
     * the playlist's player state and current track, in this activity's own preferences;
     * restoreListScroll reads listIndex back. Nothing is written before layoutManager exists.
     */
    private void saveListState() {
        int listIndex = 0;
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            listIndex = firstVisiblePosition;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * For TRACK_INFO_DIALOG, fills the dialog from the trackInfo fields, showing each section's
     * heading, rule and text only when its text is non-empty. For DOWNLOADING_INFO_DIALOG, starts
     * the metadata fetch for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A null or empty title falls back to track_has_no_title.
                        String title =
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                        getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll offset is applied in a posted runnable, after the new
                                // text has been laid out.
                                scrollView.post(new Runnable() {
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DOWNLOADING_INFO_DIALOG) {
            // Live streams query the stream server until a URL fails; a null uri or the URL held
            // in lastBadUrl gets an immediate title-only result through StreamInfo.empty().
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // live streams: query the stream server unless it failed before
                    if (isNewErrorHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onError(String url, int code) {
                                // Only codes -3 and -1 are kept as the last bad URL; other codes are ignored.
                                if (code == StreamInfoTask.ERROR_NOT_STATUS || code == StreamInfoTask.ERROR_BAD_URL) lastBadUrl = url;
                            }

                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                        // Returns so the asset and URL paths below are not also started.
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                gettingTrackInfoItem = item;
                // Result handler for asset and URL metadata. A null result leaves the title null,
                // shown as track_has_no_title, and artist, album and year empty; the description
                // always comes from the item.
                TrackInfoListener metadataListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        metadataTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(DOWNLOADING_INFO_DIALOG);
                        trackInfoTitle = (info != null) ? info.title : null;
                        trackInfoArtist = (info != null) ? info.artist : "";
                        trackInfoAlbum = (info != null) ? info.album : "";
                        trackInfoYear = (info != null) ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                };
                // Assets are opened relative to the playlist folder: folder "audio" and uri
                // "a.mp3" give "audio/a.mp3", and an empty folder, or a playlist not loaded yet,
                // uses the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    metadataTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // If openFd throws IOException, a title-only dialog is posted instead.
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(
                                    new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    }
                            );
                        }
                        return;
                    }
                }
                // Anything that is not an asset is read from its uri.
                UrlInfoTask urlTask = new UrlInfoTask(metadataListener);
                metadataTask = urlTask;
                urlTask.execute(item.uri);
                return;
            }
            // With no item to fetch, the progress dialog is removed again.
            if (handler != null) {
                handler.post(
                        new Runnable() {
                            public void run() {
                                removeDialog(DOWNLOADING_INFO_DIALOG);
                            }
                        }
                );
            }
        }
    }

    /**
     * TRACK_INFO_DIALOG inflates a new content view whenever it is created and stores it in
     * trackInfoView; OK or cancel clears showingTrackInfo so the dialog is not restored.
     * DOWNLOADING_INFO_DIALOG is an indeterminate progress dialog whose cancel stops the running
     * task with interruption and removes the dialog; with no task, cancel does nothing more.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;
            case DOWNLOADING_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    gettingTrackInfoItem = null;
                                    removeDialog(DOWNLOADING_INFO_DIALOG);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Cancels a running metadata fetch and drops the fetch item and the service reference before
     * the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return to a stopped activity with an expandable list, ads refresh and the manager's last
     * status picks the action: EXPANDED expands again, SAVED reloads the file with a 24-hour
     * limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio41086_PlaylistManager.loadStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long reloadTimeout = 24 * 3600 * 1000; // 24 hours
                loadPlaylist(reloadTimeout);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // we don't use onUserLeaveHint
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the running fetch item, the last failed stream URL, the dialog text, the refresh flags
     * and the title. The scroll offset is written only while the track-info dialog shows, so
     * otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change keeps this instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds with the START action and BIND_AUTO_CREATE. bindPending blocks a second bind until
     * onStop unbinds. Each receiver is registered once and removed in onStop, so broadcasts
     * arrive only while the activity is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent(
                    "net.mivorio.dev353832.app351666.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev353832.app351666.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev353832.app351666.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev353832.app351666.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev353832.app351666.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev353832.app351666.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev353832.app351666.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev353832.app351666.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev353832.app351666.Audio41086.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev353832.app351666.Audio41086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev353832.app351666.Audio41086.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev353832.app351666.Audio41086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev353832.app351666.Audio41086.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Shows the current service state, or the idle state until the connection arrives.
        refreshPlayerUi();
    }

    /**
     * Background pass that reconciles the cache record of every playlist item with the files on
     * disk and with the service's playback state, returning whether anything changed;
     * onPostExecute then redraws the list. activity must be set before execute, since every step
     * reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio41086 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // fileExists below needs caching enabled, so with caching off a cached record is
                // always unflagged and a DOWNLOADED one is reset to NONE.
                boolean useCacheFolder = CachePrefs.isCachingEnabled();
                boolean allowOfflineAutoPlay = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are matched against
                    // AudioItem.empty(), and the current-item branch below also requires
                    // samePlaylist.
                    AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.matches(serviceItem);
                            if (activity.cacheService.hasItem(fromUri)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A cached record whose file is gone is unflagged; an uncached
                                // record marked DOWNLOADED is flagged when its file exists and
                                // reset to NONE when it does not.
                                if (cacheItem.cached) {
                                    boolean fileExists = useCacheFolder && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();

                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = useCacheFolder && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                        if (fileExists) {
                                            activity.cacheService.setItemFlag(fromUri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED remote non-live items are queued
                                // again; PLAYING or STREAMING marks on items other than the
                                // service's current one become STOPPED.
                                if (allowOfflineAutoPlay && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's state is rewritten from the service on every
                            // pass, so changed is true whenever it is playing or paused.
                            if (samePlaylist && isCurrentItem) {
                                AudioCacheService cache = activity.cacheService;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cache.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cache.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and records that need no change
                    // are skipped with continue so changed stays accurate.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                boolean fileExists = useCacheFolder && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                if (cacheItem.cached) {
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the boxed changed flag from doInBackground; a cancelled task redraws
            // nothing.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // cache has changed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters all three receivers, drops cached views and ends the
     * refresh progress. Unbinding keys on bindPending, which is set whenever bindService is
     * called, so a bind still waiting for its connection is released too.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio41086_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, then restores the
     * scroll position. With both a playlist and a service, a pending autoplay runs only when the
     * service is stopped or paused on another playlist; autoPlayTrack is cleared either way, so
     * track 2 requested while this list is paused is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio41086));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: returns before pendingAutoPlay is cleared.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void mergeIntoService(Playlist destination) {
        // When the service holds a playlist: if it is the activity's own playlist by isSame, only
        // the player state is copied; if its identity differs from destination, nothing is handed
        // over; otherwise the service's current track is located in destination.
        if (audioService != null && destination != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.validate();
                if (!audioPlaylist.isSame(playlist)) {
                    if (!audioPlaylist.isSameAs(destination)) {
                        return;
                    }
                    // The service's index is kept when its item is the service's current item;
                    // otherwise the current item is searched in destination by item, then by uri,
                    // giving -1 when absent. For example, index 3 holding the current item keeps
                    // 3, and an item not found leaves destination's index unchanged.
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = destination.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = destination.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (destination.isValidIndex(currentIndex)) {
                        destination.setCurrentIndex(currentIndex);
                    }
                }
                // destination also takes over the service's playback state.
                destination.playerState = audioService.getState();
            }
            audioService.setPlaylist(destination);
            audioService.retryCount = 0;
        }
    }

    /**
     * Resynchronises the controls. When the service plays this playlist, the seek bar is enabled
     * with the duration as its maximum, the title is refreshed when missing or no_track, position
     * and total time are shown with -1 reading as 0:00, and the progress updater is scheduled one
     * second ahead while playing. Otherwise the controls return to the idle no_track state and the
     * list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags always update the elapsed label but seek the service only while it
                // plays this playlist; progress changes made in code are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until the elapsed label has been looked up; otherwise it stops the timer and
     * leaves the label visible, so pausing mid-blink cannot leave it hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scrolls to the row saved by saveListState, or to the top when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * On connection, takes the service from the binder, resyncs the UI and restarts blinking for a
     * paused track of this playlist. It then adopts the service's playlist object when it is
     * non-empty and has the same identity, or gives the service the activity's playlist when the
     * service's is null or empty; a different non-empty list is left alone. Finally a pending
     * autoplay runs and the indicators are repainted.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null && audioPlaylist.size() != 0) {
                        if (playlist.isSameAs(audioPlaylist)) {
                            // From here on activity and service share one playlist object, so
                            // changes to its selection or modes are seen by both.
                            playlist = audioPlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    }
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
            setIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Polls the service position once a second, showing it on the seek bar and label, and reposts
     * itself only while the service is playing. It stops when playback stops or when the seek bar
     * reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position;
                    String timeText;
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    return;
                }
            }
        }
    };

    /**
     * Stores the cache service from the binder, selects "audio_cache.dat", and then calls
     * mergeAndDeleteCache with this activity's cache file name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio41086_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSubscriber = null;
        }
    };

    /**
     * Builds a row's menu, where the item id is always the row index and the group id the action.
     * An invalid index or a missing playlist gives an empty menu; track info needs an item, and
     * the ringtone entry also needs a phone device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
