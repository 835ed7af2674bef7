/*
 * Shows a list of audio tracks with player controls and drives playback through a bound
 * AudioService. onCreate builds the playlist in one of two ways. A fixed playlist comes straight
 * from resource arrays; an expandable one is requested from Audio41077_PlaylistManager, whose
 * local broadcasts reach PlaylistManagerReceiver, which installs the playlist and hands it to the
 * player. onStart binds the player and registers three receivers, and onStop undoes both, so
 * player state and broadcasts are seen only between those calls. Context-menu actions send intents
 * to the player, cache and ringtone services, gated by write-settings and storage permissions.
 * Track details are fetched by background tasks behind a progress dialog and shown in a second
 * dialog.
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
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so taps and long presses on playlist rows come back into onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio41077 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean featureEnabled = true;

    // State
    protected RecyclerView trackList = null;
    /**
     * Layout manager of trackList; saveListPosition reads its first fully visible row and
     * restoreListPosition scrolls back to the stored row.
     */
    protected LinearLayoutManager trackLayoutManager = null;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy; it stays null until the
     * service connects, so every use checks it first.
     */
    private AudioService playerService = null;
    /**
     * Playlist this screen shows. It is built in onCreate for a fixed playlist, or replaced by the
     * PlaylistManager's copy when a load or expand broadcast arrives, and it may still be null
     * while that is pending.
     */
    private Playlist playlist = null;
    /**
     * When set, the next refreshList call or player connection plays track 0 and then clears it; a
     * launch track in autoPlayTrack takes priority.
     */
    private boolean playFirstTrackPending = false;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * when it is false.
     */
    private boolean playerBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives. onStart binds only when
     * neither flag is set, and onStop unbinds on this flag rather than playerBound, so a bind that
     * never connected is still undone.
     */
    private boolean bindRequested = false;

    // UI
    private SeekBar seekBar = null;
    /**
     * Looked up lazily and kept; updatePlayPauseButtons always shows exactly one of play and
     * pause.
     */
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    /**
     * The three text views are found on first use by setCurrentTime, setTotalTime and
     * setTrackTitle. onStop and playTrack clear titleView so it is looked up again.
     */
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    private TextView titleView = null;

    // Indicators
    private boolean refreshAnimating = false;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable playlists
     * and is saved across recreation so the item survives a rotation.
     */
    private boolean refreshAvailable = false;
    /**
     * The refresh menu item while the menu exists. startRefreshAnimation expands its action view;
     * when it is still null the request is remembered in refreshAnimating and replayed by
     * onCreateOptionsMenu.
     */
    private MenuItem refreshItem = null;
    /**
     * Local broadcast manager; the receivers below are registered with it in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver = null;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;
    /**
     * Set when cacheConnection connects. While it is null, cache actions fall back to startService
     * intents aimed at AudioCacheService instead of direct calls.
     */
    private AudioCacheService cacheService = null;
    private boolean cacheBound = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioLoader cacheListener = null;
    /**
     * True when the resource arrays describe a playlist that the PlaylistManager must expand. It
     * decides whether onCreate loads from file, onStop saves, onRestart reloads and the refresh
     * item is offered.
     */
    private boolean playlistExpandable = false;

    // Menu options
    private boolean ringtoneMenuEnabled = true;
    /**
     * With ringtoneMenuEnabled, these flags decide which context-menu entries are added and
     * whether a chosen entry acts; shareButtonEnabled instead controls the share item in the
     * options menu.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;

    // Metadata
    private View trackInfoView = null;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it from the live view
     * and onPrepareDialog reapplies it after layout; new info resets it to 0.
     */
    int trackInfoScrollY = 0;
    /**
     * True while the info dialog should be showing. Its OK button and cancel clear it, and
     * onPrepareDialog fills the dialog's views only when it is set.
     */
    boolean trackInfoShowing = false;
    /**
     * The trackInfo strings feed the info dialog and are saved across recreation; a null or empty
     * value hides that section, except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle = null;
    String trackInfoAlbum = null;
    String trackInfoArtist = null;
    String trackInfoYear = null;
    String trackInfoDescription = null;
    String trackInfoShoutcast = null;
    /**
     * -1 means not yet read; onCreate fills it from AppBranding once, and it is passed when the
     * app name is put into share text.
     */
    int defaultColor = -1;

    /**
     * Lookup task currently fetching info for the dialog; it is cancelled when the progress dialog
     * is cancelled or the activity is destroyed, and cleared when a result is shown.
     */
    MetadataTask infoTask = null;
    /**
     * Item whose info is being fetched. Result listeners compare identity against it, so a result
     * for a superseded or cancelled lookup is dropped. It is saved so a recreated screen reopens
     * the lookup.
     */
    AudioItem pendingTrackItem = null;
    /**
     * Stream URL that differsFromLastBadUrl compares against. A live stream with this URL skips the
     * metadata lookup. It is kept in the saved instance state.
     */
    volatile String lastBadUrl = null;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask = null;

    /**
     * Display rotation recorded at creation; stays -1 when no display is returned.
     */
    private int lastRotation = -1;
    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index passed by the launching intent, -1 when none. refreshList or the player
     * connection plays it once and then sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True after onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance = false;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one rather
     * than queueing another toast.
     */
    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing and is
     * saved so a recreated screen shows it at once.
     */
    private String statusText = null;
    /**
     * Swatch background color applied to the controls bar by onToolbarSwatchReady.
     */
    private int accentColor;
    /**
     * Tint for the controls, time labels and active indicators; applyToolbarColors replaces this
     * starting value when a toolbar theme resolves or a swatch arrives.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyToolbarColors sets it to the theme's
     * dimmed form of primaryColor, or to primaryColor itself.
     */
    private int secondaryColor = -536870913;
    /**
     * Flipped by the blinker on each tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkOn = false;

    // Permissions
    private int pendingRequestCode = -1;
    /**
     * With pendingRequestCode, remembers which sound action waits on a permission (1 ringtone, 2
     * notification, 3 alarm) and for which track. Both go back to -1 whenever the request finishes
     * or is dropped.
     */
    private int pendingItemIndex = -1;

    /**
     * The empty body replaces the superclass behaviour, so leaving the screen via home triggers
     * nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main, the layout holding the recycler, ad container and the stub for the
        // controls that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    //#region Parent / Theming

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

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
        // Reachability is decided by the shared static ParentChecker under the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names are read from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //#endregion

    //#region GoogleAnalytics
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio41077_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    //#endregion

    //#region Handle Ad Load
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads into the same contentAdLayout container that onCreate fills.
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }
    //#endregion

    //#region Permissions

    private boolean canWriteSettings() {
        // Before Android M there is no runtime grant for writing system settings, so the check
        // passes; from M on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending action, then asks the user to confirm before opening the system
     * write-settings screen for this package. The outcome returns to onActivityResult under
     * request code 50, which resumes the action; declining or cancelling clears the pending pair
     * instead.
     */
    private void requestWriteSettingsPermission(final int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int buttonId) {
                    switch (buttonId) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package URI opens the settings screen directly on this app's own
                            // entry.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev353832.app351666"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        // Any button other than positive behaves like cancel.
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Runs the sound action once WRITE_EXTERNAL_STORAGE is granted. When missing, it shows a
     * rationale dialog if the platform asks for one and otherwise requests at once; the grant
     * arrives in onRequestPermissionsResult under the same request code, which reads the stored
     * index.
     */
    private void ensureStorageAndSetSound(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field, which holds the same code as the
                                        // parameter because both were saved on entry.
                                        ActivityCompat.requestPermissions(Audio41077.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes map to RingtoneManager types; for example code 2 with itemIndex 5 sets track 5
            // as the notification sound. Any other code does nothing.
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because no permission callback follows on this path.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One listener serves both buttons, so callers tell them apart by button id; the cancel
     * listener covers back press and touches outside the dialog.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Completes a deferred sound action for the track stored in pendingItemIndex. An empty
     * grantResults counts as denied. Codes other than 1 to 3 go to the superclass. The pending
     * pair is cleared on every path, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission used to open the settings screen.
        if (requestCode == 50) {
            // The settings screen gives no useful result code, so the grant is checked again
            // directly.
            if (canWriteSettings()) {
                // If either pending field was already cleared, the action is dropped.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    // Continues to the storage step, which may prompt a second time.
                    ensureStorageAndSetSound(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // The superclass sees every result, code 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }
    //#endregion

    //#region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order of work: wire the controls and list, restore saved state, read the launch intent,
        // then build or request the playlist, and finally set volume, ad, rotation and colors.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio41077_activity_title);

        // The controls come from a ViewStub. setInflatedId(NO_ID) lets the inflated root keep its
        // own id, and when inflation returns nothing the stub is hidden.
        ViewStub ctrls = findViewById(R.id.music_controls);
        if (ctrls != null) {
            ctrls.setLayoutResource(R.layout.music_controls);
            ctrls.setInflatedId(View.NO_ID);
            if (ctrls.inflate() == null) {
                ctrls.setVisibility(View.GONE);
            }
        }

        // Each button may already be cached; listeners are attached only to views the controls
        // layout actually contains.
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn;
        btn = findViewById(R.id.prev);
        if(btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.next);
        if(btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_shuffle);
        if(btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_repeat);
        if(btn != null) {
            btn.setOnClickListener(this);
        }

        // trackList is used without null checks here and throughout, so the layout must contain
        // the recycler.
        trackList = findViewById(R.id.recycler);
        // Adapter changes will not change the RecyclerView's own size, so it can skip resizing
        // itself when items change.
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // defaultColor is -1 only on this instance's first creation, so the branding lookup runs
        // once.
        if(defaultColor == -1) {
            defaultColor = AppBranding.getBrandingColor(this);
        }

        boolean trackInfoActive = false;
        // Restores the dialog, title and refresh state written by onSaveInstanceState; the key
        // strings must match those written there.
        if(savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoActive;
            lastBadUrl = savedInstanceState.getString ("LastBad7Html");

            // A saved pending item means a lookup was running; trackInfoActive then makes the
            // playlist load below use a max age of 0.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title immediately instead of waiting for the player service to
            // connect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A refresh animation that was running is replayed by onCreateOptionsMenu once the
            // menu item exists.
            refreshAnimating   = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable   = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen reads no AutoPlayTrack again: it would restart the track it plays.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested by the caller.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation; only an explicit later assignment can request the first
        // track.
        playFirstTrackPending = false;
        // While the PlaylistManager is already loading or expanding, no new request is sent and
        // its broadcast will deliver the result. Only a first start computes the expandable flags,
        // since a recreated screen restored them above.
        if (Audio41077_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = refreshAvailable = Playlist.isExpandable(this, R.array.Audio41077_track_types, R.array.Audio41077_track_files);
            }
            // Only an expansion in progress shows the refresh animation; a plain load does not.
            if (Audio41077_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Otherwise an expandable playlist is loaded from the saved JSON file, and a fixed
            // playlist is built from the resource arrays immediately.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41077_track_types, R.array.Audio41077_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;

                // One day in milliseconds: 86,400,000.
                long maxAge = TimeUnit.DAYS.toMillis(1);
                // When the info dialog was open or its lookup pending, the max age passed becomes
                // 0.
                if (trackInfoShowing || trackInfoActive) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // The fixed playlist gets path Audio41077/playlist_0 and the activity class name
                // as id, the same values expandPlaylist gives its playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio41077" + "/" + "playlist_0";
                Playlist.PlaylistBuilder loaded = builder
                    .fromResources(this, R.array.Audio41077_track_files,
                                   R.array.Audio41077_track_titles,
                                   R.array.Audio41077_track_descriptions,
                                   R.array.Audio41077_track_types);
                loaded.kind = Playlist.PlaylistKind.AUTOMATIC;
                // Shuffle and repeat come from stored preferences, so the last choice carries over
                // to new launches.
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = this.getClass().getName();
                playlist = loaded.build();
                // Attaches the adapter now, since no manager broadcast will arrive for a fixed
                // playlist.
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to derive its colors from the toolbar theme rather than a
        // swatch.
        applyToolbarColors(-1);
    }

    @Override
    public void onStart() {
        // Binds the player service and registers the receivers; onStop undoes both, so each start
        // and stop pair leaves at most one binding and one registration of each receiver.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!playerBound && !bindRequested) {
            bindRequested = true;
            // The START action and player type 0 travel in the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("net.mivorio.dev353832.app351666.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Player broadcasts for state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("net.mivorio.dev353832.app351666.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev353832.app351666.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev353832.app351666.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev353832.app351666.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev353832.app351666.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService, handled by SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("net.mivorio.dev353832.app351666.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev353832.app351666.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // PlaylistManager results for load, failed load, save, expand and error.
            IntentFilter filter = new IntentFilter("net.mivorio.dev353832.app351666.Audio41077.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev353832.app351666.Audio41077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev353832.app351666.Audio41077.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev353832.app351666.Audio41077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev353832.app351666.Audio41077.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls now; before the service connects this shows the idle state, and
        // playerConnection refreshes again on connect.
        updatePlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll row and playlist state every time the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding it; an
        // expansion is sent with SAVE_AFTER_EXPANDING set, so it saves on its own.
        if (playlistExpandable && !Audio41077_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running sync is cancelled so it stops reading the activity's playlist and cache once
        // stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending, or one the service dropped, is unbound too. Both flags reset, so
        // the next onStart binds again.
        if (bindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }
        // Receivers are removed so broadcasts are not handled while stopped; onStart registers new
        // instances.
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
        // Cached views are dropped so they are looked up again, and stopping the animation also
        // clears its pending flag.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata lookup and drops the pending item and player reference before
        // the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        playerService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause clears
        // the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    //#endregion

    //#region Loading / Saving State

    @Override
    public void onSaveInstanceState(Bundle toSave) {
        // Writes the state onCreate reads back; each key must match the one read there.
        super.onSaveInstanceState(toSave);
        // Written only while a lookup is pending, so a missing key on restore means none was.
        if (pendingTrackItem != null) {
            toSave.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        toSave.putString("LastBad7Html", lastBadUrl);
        toSave.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is absent and onCreate restores 0.
        if (trackInfoShowing && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                toSave.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        toSave.putString("TrackInfoTitle", trackInfoTitle);
        toSave.putString("TrackInfoAlbum", trackInfoAlbum);
        toSave.putString("TrackInfoArtist", trackInfoArtist);
        toSave.putString("TrackInfoYear", trackInfoYear);
        toSave.putString("TrackInfoShoutcast", trackInfoShoutcast);
        toSave.putString("TrackInfoDescription", trackInfoDescription);

        // Keeps a requested animation and the refresh item's presence across recreation.
        toSave.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        toSave.putBoolean("NeedRefreshAction", refreshAvailable);

        toSave.putBoolean("PlaylistIsExpandable", playlistExpandable);

        toSave.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    //#endregion

    //#region Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps or removes the share and refresh items according to shareButtonEnabled and
        // refreshAvailable.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareButtonEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here because startRefreshAnimation needs it; an animation
        // requested before the menu existed starts now.
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the stored shuffle mode; any mode other than SEQUENTIAL
        // checks the "on" entry.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat maps ONE_TRACK to single, ALL_TRACKS to all, and anything else to off.
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays false to hand the item to the superclass. The shuffle cases leave it false,
        // so the superclass also receives those items after the mode changes.
        boolean result = false;
        switch (item.getItemId()) {
            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a playlist; without one the item falls through to the
                // superclass.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (playerService != null) {
                    // The stop command is sent as a service start with the player's stop action.
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                result = true;
                break;
            case R.id.refresh:
                // Saves the scroll row first so refreshList can restore it once the expanded
                // playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                // Share text prefers the prepared player: listening_to with the now-playing text,
                // skipped when empty or the no_track string, then a space and the shareable URI.
                // Without a prepared player it uses the playlist's current item; with neither, it
                // names the app.
                String text = "";
                if (playerService != null && playerService.isPrepared()) {
                    String trackTitle = playerService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = playerService.getCurrentItem();
                    if (track != null && track.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatTrackText(playlist.getCurrentItem());
                }

                if(text.length() == 0) {
                    text = getString(R.string.listening_to, AppBranding.getAppName(this, defaultColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                result = true;
                break;
        }
        if(!result) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context entries carry the track index as item id and the action code as group id, as
        // added in onCreateItemContextMenu; an id of -1 goes to the superclass.
        final int trackIndex = item.getItemId();
        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean playerUpdate = false;
        Intent serviceIntent;
        switch (item.getGroupId()) {
            // Group 4 shares one track, using formatTrackText and falling back to the app name;
            // missing playlist or item each show their own toast.
            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String text = formatTrackText(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppBranding.getAppName(this, defaultColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        this.startActivity(sendIntent);
                    }
                }
                break;
            // Group 6 stores the item and opens progress dialog 3; onPrepareDialog for id 3 then
            // starts the lookup.
            case 6:
                if(playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if(trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 15:
            case 14:
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Group 13 cancels a download, and only when the cache service is bound.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Group 12 queues a download of a remote, non-live track, directly on the bound cache
            // service or, if unbound, through a DOWNLOAD intent with autoplay off.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isRemote() && track.type.isLiveStream() == false) {
                        serviceIntent = null;
                        if (cacheService == null) {
                            serviceIntent = new Intent("net.mivorio.dev353832.app351666.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("net.mivorio.dev353832.app351666.extra.AUTOPLAY", false);
                        } else {
                            cacheService.queueDownload(track.uri);
                        }
                        if (serviceIntent != null) {
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Group 11 downloads and then plays: it builds a PLAY intent for the player, wraps it
            // in a PendingIntent, and hands that to the cache service as the autoplay intent.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isRemote() && track.type.isLiveStream() == false) {
                        // A fresh request code keeps this PendingIntent distinct; with flags 0 a
                        // matching earlier one would otherwise be returned with its old extras.
                        int requestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String trackTitle = track.title;

                        serviceIntent = new Intent("net.mivorio.dev353832.app351666.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("net.mivorio.dev353832.app351666.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYLIST_MANAGER_PREFIX", Audio41077_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            serviceIntent.putExtra("net.mivorio.dev353832.app351666.extra.TITLE", trackTitle);
                        }

                        // A second PendingIntent carrying a load of the saved playlist JSON
                        // travels inside the play request.
                        Intent loadIntent = Audio41077_PlaylistManager.createLoadIntent(this, "Audio41077_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        serviceIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (autoplayIntent != null) {
                            serviceIntent = null;
                            if (cacheService == null) {
                                serviceIntent = new Intent("net.mivorio.dev353832.app351666.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("net.mivorio.dev353832.app351666.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("net.mivorio.dev353832.app351666.extra.AUTOPLAY_INTENT", autoplayIntent);
                            } else {
                                cacheService.downloadItem(track.uri, false, true, autoplayIntent);
                            }
                            if (serviceIntent != null) {
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, directly or through a DELETE intent when the cache
            // service is unbound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        serviceIntent = null;
                        if (cacheService == null) {
                            serviceIntent = new Intent("net.mivorio.dev353832.app351666.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", track.uri);
                        } else {
                            cacheService.deleteItem(track.uri);
                        }
                        if (serviceIntent != null) {
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Groups 16 and 17 pause or stop, but only when the track is the current one of the
            // playlist the player holds; retries reset and auto-resume is switched off first.
            case 16:
                if (playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                    serviceIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17:
                if (playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                    serviceIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Group 18 rewinds the current track to 0 and zeroes its cached size; for any other
            // track it only zeroes the size, and only with the cache service bound. The list
            // redraws when either happened.
            case 18:
                if (playerService != null && playlist != null) {
                    if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                        playerService.seekTo(0);
                        playerUpdate = true;
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
                        playerUpdate = true;
                    }
                    if (playerUpdate) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Groups 1, 2 and 3 set the track as ringtone, notification or alarm sound, first
            // ensuring write-settings is granted; ensureStorageAndSetSound then handles the
            // storage permission.
            case 1:
                if(ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageAndSetSound(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if(notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageAndSetSound(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if(alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageAndSetSound(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its flag or a null playlist meant nothing
        // was done.
        return true;
    }
    //#endregion

    @Override
    protected void onRestart() {
        // For expandable playlists only, refreshes the ad and checks the manager's recorded
        // status: EXPANDED starts a new expansion and SAVED reloads the file with a one-day age
        // limit; any other status does nothing.
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio41077_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    /**
     * Applies the shuffle mode to both the local playlist and the player's copy, updates the
     * indicator and stores the mode. The player's copy is reshuffled only when there is no local
     * playlist or its order differs from the freshly shuffled local one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        Playlist localPlaylist = this.playlist;
        Playlist playerPlaylist = null;

        if(localPlaylist != null) {
            localPlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                localPlaylist.shuffle();
            }
        }

        if(playerService != null) {
            playerPlaylist = playerService.getPlaylist();
        }

        if(playerPlaylist != null) {
            playerPlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if(localPlaylist == null || !playerPlaylist.hasSameOrder(localPlaylist)) {
                    playerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // commit writes synchronously, so loadShuffleMode sees the new value on the next
                // call.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        // The menu path passes null, so only the indicator button shows a toast.
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS end tinted with primaryColor, because the final SRC_IN filter
     * replaces the colorPrimary filter ALL_TRACKS sets first. OFF and unknown values show the
     * plain repeat icon in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode value) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            int color;
            switch (value) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates player, playlist, indicator and stored preference together so all four agree; the
     * mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String toastMessage) {
        if(playerService != null) {
            playerService.setRepeatMode(value);
        }

        if(playlist != null) {
            playlist.repeatMode = value;
        }

        updateRepeatIndicator(value);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True only when the bound player holds a playlist isSameAs this screen's; controls and
     * broadcast handling depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return(playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist()));
    }

    /**
     * Pause shows only when playing and the player holds this screen's playlist; otherwise play
     * shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlayingThisPlaylist());
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the controls from the player. With the player on this playlist, the seek bar spans
     * the duration, the title refreshes when unset or still no_track, and a one-second updater
     * starts while playing. Otherwise every control resets to idle.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(playerService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if(playerService.isPrepared()) {
                    seekBar.setMax(playerService.getDuration());
                    // The player's text is used only when no title is showing yet or it still
                    // reads no_track, so a title set by a broadcast is kept.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    int progress = playerService.getPosition();
                    if(progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = playerService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTime((total != -1) ? TimeFormatter.format(total) : "0:00");

                    if(playerService.isPlaying()) {
                        // progressUpdater reposts itself while playing, so this single post starts
                        // the repeating loop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only user drags act: they seek when the
                // player holds this playlist and update the time label either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && playerService != null) {
                            if(isPlayingThisPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Rows redraw so they reflect the idle player.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns the seek bar and time label to zero without touching the total.
     */
    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Shuffle and repeat live in this named preferences file, separate from getPreferences, which
     * holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev353832.app351666.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if(trackLayoutManager != null) {
            int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * With no stored value the default OFF is used; a stored name that is not a RepeatMode
     * constant makes valueOf throw. It returns null only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        return mode;
    }

    /**
     * Same pattern for shuffle, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        return mode;
    }

    /**
     * The stored preference wins; the playlist, then the player, then OFF are used only when the
     * preference lookup returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if(mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if(mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (playerService != null) {
                mode = playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTime(String elapsed) {
        if(currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(elapsed);
        }
    }

    private void setTotalTime(String total) {
        if(totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    private void setTrackTitle(String text) {
        // statusText updates even when the view is missing, so the text is still saved.
        statusText = text;
        if(titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(text);
        }
    }

    // Controls the blinking of the current time.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility, and blinkOn holds the value for the next one.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Starts the blink used while playback is paused.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping also needs the view; it is left visible so the time does not stay hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Updates the SeekBar once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once the player is no longer playing, or once onStop has cleared
            // seekBar.
            if (playerService != null) {
                if (seekBar != null) {
                    int progress = playerService.getPosition();
                    if(progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        // A position of -1 is passed to the seek bar as is, while the label shows
                        // 0:00.
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if(playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    //#region PlaylistManager

    private void loadPlaylist(long maxAgeInMilliseconds) {
        // Asks the PlaylistManager to load Audio41077_playlist.json with the given max age. The
        // answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
        // expand instead.
        Intent intent = new Intent("net.mivorio.dev353832.app351666.Audio41077.PlaylistManager.action.LOAD", null, this, Audio41077_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", "Audio41077_playlist.json");
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * The playlist to save is handed over through setCurrentPlaylist rather than in the intent, so
     * it is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev353832.app351666.Audio41077.PlaylistManager.action.SAVE", null, this, Audio41077_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", "Audio41077_playlist.json");
        Audio41077_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist carrying this screen's path, id and modes, then asks it to
     * fill that playlist from the four resource arrays and save it to the JSON file afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev353832.app351666.Audio41077.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41077_PlaylistManager.class);

        String prefix = "Audio41077" + "/" + "playlist";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = prefix + "_0";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio41077_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41077_track_files);
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41077_track_titles);
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41077_track_descriptions);
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41077_track_types);
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", "Audio41077_playlist.json");
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The animation stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Hands a newly loaded playlist to the player while keeping its place. If
     * current.isSame(playlist) fails and current is not isSameAs the new one, the player is left
     * alone. Otherwise the new playlist's index is moved to the player's item and it takes the
     * player's state.
     */
    private void setPlaylistIfChanged(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist current = playerService.getPlaylist();
            if (current != null) {
                Playlist.validate();
                if (!current.isSame(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // Example: the player's playlist is at index 2 but the item there is not the
                    // one playing; the playing item is searched in the new playlist by item, then
                    // by URI, and found at 5, so setCurrentIndex(5).
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), playerService.getCurrentItem())) {
                        AudioItem playing = playerService.getCurrentItem();
                        if (playing != null) {
                            index = newPlaylist.indexOf(playing);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playing.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = playerService.getState();
            }
            // With no playlist in the player yet, it simply receives the new one.
            playerService.setPlaylist(newPlaylist);
            playerService.retryCount = 0;
        }
    }

    //#endregion

    //#region AudioCacheService

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Selects the shared audio_cache.dat, then calls mergeAndDeleteCache with this
            // screen's own Audio41077_cache.dat.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio41077_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise tests
     * whether the file at the service's item path exists.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }
    //#endregion

    //#region BroadcastReceivers

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the player holds this screen's playlist, so playback
            // of another playlist leaves these controls alone.
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                return;
            }
            if("net.mivorio.dev353832.app351666.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState constant; valueOf throws on an unknown
                // or null name.
                String state = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.STATE");
                intent.getIntExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // Preparing already shows pause and a zeroed time ahead of the Playing
                    // broadcast.
                    case Preparing:
                        if(playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped blanks a real title but leaves the no_track text in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused blinks the time label until another state arrives.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }

                // Rows redraw on every state change.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if("net.mivorio.dev353832.app351666.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // Position broadcasts move the bar directly, defaulting to 0 when the extra is
                    // missing.
                    int progress = intent.getIntExtra("net.mivorio.dev353832.app351666.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if("net.mivorio.dev353832.app351666.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text is blanked while the player is
                // stopped and a real title is showing.
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Clear the title while playback is stopped.
                    if (playerService != null &&
                            playerService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if("net.mivorio.dev353832.app351666.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("net.mivorio.dev353832.app351666.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev353832.app351666.Audio41077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                AudioService audioService = playerService;
                // isCurrent is computed before playlist is replaced, so it tells whether the
                // player held the old local playlist or none at all.
                boolean isCurrent = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cachedPlaylist = Audio41077_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    // The manager's playlist replaces the local one, with the stored repeat and
                    // shuffle modes applied over whatever it carried.
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistIfChanged(playlist);
                    refreshList();
                    updateIndicators();

                    // The loaded playlist is saved again right after it is installed.
                    savePlaylist();

                    // When the player held the old playlist or none, it gets the new one outright,
                    // even after setPlaylistIfChanged.
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();

                    if (playerService != null && isPlayingThisPlaylist()) {
                        if (playerService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("net.mivorio.dev353832.app351666.Audio41077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing was loaded, the playlist is expanded from resources instead.
                expandPlaylist();
            } else if ("net.mivorio.dev353832.app351666.Audio41077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load but without saving, since the expansion was asked to
                // save itself, and without refreshing the player UI; the refresh animation ends
                // here.
                AudioService audioService = playerService;
                boolean isCurrent = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cachedPlaylist = Audio41077_PlaylistManager.getCurrentPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistIfChanged(playlist);
                    refreshList();
                    updateIndicators();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev353832.app351666.Audio41077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev353832.app351666.Audio41077.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, ending the animation; the status extra must
                // name a PlaylistStatus constant or valueOf throws.
                String statusName = intent.getStringExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev353832.app351666.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else
            if ("net.mivorio.dev353832.app351666.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //#endregion

    //#region Playback

    private void playTrack(int trackIndex) {
        // Sets the playlist index, then fetches the item through the adapter; with no item or no
        // player nothing is sent. The player gets this playlist with retries reset and auto-resume
        // off, then a PLAY command with the index.
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem track = null;
        if(adapter != null) {
            track = (AudioItem)adapter.getItem(trackIndex);
        }

        if(track != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.retryCount = 0;
            playerService.setAutoResume(false);

            Intent serviceIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            serviceIntent.putExtra("net.mivorio.dev353832.app351666.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Cleared so the next setTrackTitle looks the view up again.
            titleView = null;
            // If not yet bound, binds with the same intent so playerConnection refreshes the UI on
            // connect; otherwise the UI refreshes now.
            if (!playerBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The instance comes from the binder's serviceRef; the null checks below cover the
            // case where it yields none.
            playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playerBound = true;

            updatePlayerUi();
            if (playerService != null && isPlayingThisPlaylist()) {
                if (playerService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Reconciles playlists: a player with no or an empty playlist receives this screen's
            // playlist, while one already holding an isSameAs playlist keeps it and this screen
            // adopts that very instance, so index and order are shared.
            if (playlist != null && playerService != null) {
                Playlist currentPlaylist = playerService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                } else {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // A launch track wins over playing the first track; each request runs once and is
                // then cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrackPending = false;
                } else {
                    if (playFirstTrackPending) {
                        playTrack(0);
                        playFirstTrackPending = false;
                    }
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only playerBound is cleared; playerService and bindRequested stay set, so onStop
            // still unbinds.
            playerBound = false;
        }
    };

    //#endregion

    //#region Click Listeners

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    // Play always hands this screen's playlist to the player and starts at its
                    // current index, or at 0 without a playlist.
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    Intent serviceIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    serviceIntent.putExtra("net.mivorio.dev353832.app351666.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the player when it holds this playlist; otherwise they
                // only move the local index and redraw the list.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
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
    public void onItemClick(int trackIndex) {
        // Negative indexes are ignored.
        if(trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry uses its action code as group id and the track index as item id, which
        // onContextItemSelected decodes. The info entry appears only when the item exists, and the
        // ringtone entry also requires telephony.
        if(playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem trackItem = playlist.getItem(trackIndex);
        if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage reports MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)(this.getSystemService(TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // false.
        return(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    //#endregion

    //#region CacheSyncTask

    final class CacheSyncTask extends AsyncTask {
        /**
         * Owner activity; it must be set before execute, since doInBackground reads it without a
         * check.
         */
        Audio41077 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Reconciles cache records with files on disk and with the player, track by track,
         * returning true when any record changed so onPostExecute redraws the list. With a player
         * it also requeues, stops and marks records; the loop checks isCancelled on each step.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean result = false;
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            } else {
                boolean useCachedItems = CachePrefs.isCachingEnabled();
                boolean downloadEntirePlaylist = CachePrefs.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.playerService.getPlaylist());
                    AudioItem playingItem = isPlayingCurrentPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String fromUri = track.uri;
                            boolean isCurrentTrack = track.matches(playingItem);
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem item = activity.cacheService.getCacheItem(fromUri);
                                // A record flagged cached loses the flag when caching is off or
                                // its file is gone.
                                if (item.cached) {
                                    boolean valid = useCachedItems && activity.cachedFileExists(item.fileName);
                                    if (!valid) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        result = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = useCachedItems && activity.cachedFileExists(item.fileName);
                                    if (valid) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = item.state;
                                // With auto-download on, queued remote non-live tracks are queued
                                // again; PLAYING or STREAMING records of any track other than the
                                // current one become STOPPED.
                                if (downloadEntirePlaylist && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && track.type.isLiveStream() == false) {
                                        activity.cacheService.queueDownload(track.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; other player states change nothing.
                            if (isPlayingCurrentPlaylist && isCurrentTrack) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String fromUri = track.uri;
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem item = activity.cacheService.getCacheItem(fromUri);
                                if (item.cached) {
                                    boolean valid = useCachedItems && activity.cachedFileExists(item.fileName);
                                    if (!valid) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        result = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = useCachedItems && activity.cachedFileExists(item.fileName);
                                    if (valid) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            // The task's result is a Boolean; a cancelled task or a false result skips the redraw.
            Boolean result = (Boolean)resultObject;
            if (!isCancelled() && result) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //#endregion

    private void startRefreshAnimation() {
        // Expands the refresh action view when the item exists; otherwise sets refreshAnimating so
        // onCreateOptionsMenu starts it later. For example, when called from onCreate before the
        // menu exists, refreshItem is null and the flag becomes true.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        refreshAnimating = (refreshItem == null);
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag also stops a later onCreateOptionsMenu from restarting the animation.
        refreshAnimating = false;
    }

    private void refreshList() {
        // Attaches an adapter on the first call and swaps its playlist afterwards, then restores
        // the saved row. With a player bound, a pending launch track or first track plays only
        // when the player is stopped, or paused on another playlist; the request is dropped either
        // way.
        if (trackList == null)
        {
            return;
        }
        if (trackList.getAdapter() == null) {
            // The adapter receives the activity as context and listeners, the playlist and the row
            // layout.
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio41077));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSameAs(playerService.getPlaylist());
                boolean shouldPlayTrack = (playerService.isStopped() || (playerService.isPaused() && !playingCurrentPlaylist));
                if (shouldPlayTrack) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstTrackPending = false;
            } else if (playFirstTrackPending) {
                boolean playingCurrentPlaylist = playlist.isSameAs(playerService.getPlaylist());
                boolean shouldPlayTrack = (playerService.isStopped() || (playerService.isPaused() && !playingCurrentPlaylist));
                if (shouldPlayTrack) {
                    playTrack(0);
                }
                playFirstTrackPending = false;
            }
        }
    }

    //#region Theming / Branding

    private void applyToolbarColors(int swatchTextColor) {
        // -1 means derive from the theme: primaryColor is the text color of the toolbar theme.
        // secondaryColor is then that theme's dimmed form of primaryColor, or equals primaryColor
        // when no theme resolves.
        if (swatchTextColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryColor = swatchTextColor;
        }

        secondaryColor = primaryColor;
        {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                secondaryColor = ThemeUtils.getDimmedColor(
                        ThemeUtils.getThemedContext(this, theme),
                        primaryColor);
            }
        }
        // Buttons and time labels take primaryColor; the shuffle and repeat indicators start in
        // secondaryColor until updateIndicators tints them.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor) {
        // -1 means no background swatch, so the controls keep their background while the text
        // color is still applied.
        if(swatchBackgroundColor != -1) {
            accentColor = swatchBackgroundColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(accentColor);
            }
        }
        applyToolbarColors(swatchTextColor);
    }

    /**
     * SHUFFLE keeps the current icon and tints it primaryColor; SEQUENTIAL and unknown values
     * reset the icon and tint it secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Any type other than the three RingtoneManager kinds throws IllegalArgumentException.
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        // Checks in order: storage mounted, a playlist, a valid index, not a live stream, and
        // telephony for ringtones. Passing all, it sends the item, playlist folder and type to
        // SetRingtoneService; each failure shows its own toast.
        if(isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("net.mivorio.dev353832.app351666.SetRingtoneService.AUDIO_ITEM", track);
                        serviceIntent.putExtra("net.mivorio.dev353832.app351666.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("net.mivorio.dev353832.app351666.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    //#endregion

    //#region Metadata Cache

    private boolean differsFromLastBadUrl(String url) {
        // Example: with lastBadUrl null, any non-null URL differs; a null URL never does.
        return url != null && !url.equals(lastBadUrl);
    }
    //#endregion

    //#region Metadata

    private String formatTrackText(AudioItem item) {
        // Builds the title followed by whichever of artist, album and year are non-empty in
        // parentheses, then the URI when shareable, all wrapped in listening_to. Example: title T,
        // no artist, album A, year Y gives "T (A, Y)". With no title only the URI is used; a null
        // item wraps empty text.
        String trackTitle = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if(haveArtist || haveAlbum || haveYear) {
                    trackTitle = title + " (";
                    if(haveArtist) {
                        trackTitle += artist;
                        if(haveAlbum) {
                            trackTitle += ", " + album;
                        }
                        if(haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if(haveAlbum) {
                        trackTitle += album;
                        if(haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if(haveYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                } else {
                    trackTitle = title;
                }
                if(item.hasShareableUri()) {
                    if(trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }
    //#endregion

    //#region Handler

    private final Handler handler = new Handler();

    //#endregion

    //#region Dialogs

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info in an inflated view kept in trackInfoView for onPrepareDialog;
        // dialog 3 is the indeterminate progress shown during a lookup.
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling progress cancels the lookup, forgets the item and removes the dialog
                // so the next showDialog(3) builds a fresh one; with no task running only the
                // default dismissal happens.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For 2 it fills each section from the trackInfo fields, hiding the heading, line and text
        // of any empty one; for 3 it starts the lookup for pendingTrackItem.
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Nothing is filled unless trackInfoShowing is set and the view exists.
            if (trackInfoShowing && trackInfoView != null) {
                TextView tv = null;

                tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View valueView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(valueView != null) {
                        valueView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                valueView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(valueView != null) {
                        valueView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                valueView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(valueView != null) {
                        valueView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                valueView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(valueView != null) {
                        valueView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                valueView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(valueView != null) {
                        valueView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the dialog is laid out.
                        final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if(valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Live streams query stream info, assets are read through their file descriptor, and
            // other items go through a URL task. A null item removes the progress dialog on a
            // later handler turn rather than during prepare.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URL equals lastBadUrl, or has no URL, skips the lookup
                    // and shows the dialog with empty info.
                    if (differsFromLastBadUrl(item.uri)) {
                        // Reassigned to the same item so the identity check in the listener
                        // matches.
                        pendingTrackItem = item;
                        StreamInfoTask lookup = new StreamInfoTask(new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onError(String url, int errorCode) {
                                // Only codes -3 and -1 record the URL as the last bad one.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadUrl = url;
                                }
                            }

                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                // A result for an item that is no longer pending is dropped.
                                if (item == pendingTrackItem) {
                                    showTrackInfoDialog(item, streamInfo);
                                }
                            }
                        });
                        // Stored so cancelling the progress dialog or destroying the activity can
                        // cancel it.
                        infoTask = lookup;
                        lookup.execute(item.uri);
                    } else {
                        showTrackInfoDialog(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener infoHandler = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo metadata) {
                            if (item == pendingTrackItem) {
                                // The file's tags fill the dialog; a tag title wins over the
                                // item's only when non-empty. A null result leaves the rest blank.
                                infoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                trackInfoTitle = (metadata != null && metadata.title != null && metadata.title.length() > 0)
                                        ? metadata.title : item.title;
                                trackInfoArtist = (metadata != null) ? metadata.artist : "";
                                trackInfoAlbum = (metadata != null) ? metadata.album : "";
                                trackInfoYear = (metadata != null) ? metadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                trackInfoShowing = true;
                                showDialog(2);
                            }
                        }
                    };

                    // Assets in a playlist folder are opened as folder/uri; for example folder
                    // "sounds" and uri "a.mp3" open "sounds/a.mp3", while a null or empty folder
                    // opens the uri as is.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoHandler);
                        infoTask = assetTask;

                        try {
                            String assetUri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                assetUri = folder + "/" + assetUri;
                            }
                            // openFd throws IOException for a missing asset and for one stored
                            // compressed.
                            assetTask.execute(getAssets().openFd(assetUri));
                        } catch (IOException e) {
                            // On failure the pending state clears and, on a later handler turn,
                            // the progress dialog gives way to an info dialog with only the item's
                            // own title and description.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfoDialog(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are looked up by their URI.
                        UrlInfoTask urlTask = new UrlInfoTask(infoHandler);
                        infoTask = urlTask;
                        urlTask.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the pending lookup at once, then on handler swaps the progress dialog for the info
     * dialog. Stream statistics fill trackInfoShoutcast, and artist, album and year are always
     * blank on this path.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo metadata) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Stream statistics are used only when metadata is present and is not the same
                    // object that StreamInfo.empty() returns.
                    if (metadata != null && metadata != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is added under the item title after a blank line;
                        // for example "Radio" and "Tune" give "Radio", a blank line, then "Tune".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
                        // Each statistic goes on its own line: online or offline from status,
                        // where any non-zero value is online, then current and unique listeners,
                        // peak, maximum and bitrate.
                        trackInfoShoutcast = (new StringBuilder()).append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator).append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator).append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator).append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);

                    differsFromLastBadUrl(item.uri);
                }
            });
        }
    }

    //#endregion

}
