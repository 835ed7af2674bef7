/*
 * Runs the screen that lists one audio playlist and drives its playback through a bound
 * AudioService, with a player bar of play, pause, previous, next, seek, shuffle and repeat
 * controls. The playlist is either built from resource arrays at once or loaded and expanded by
 * Audio41080_PlaylistManager. The manager hands results back through its static current-playlist
 * field and local broadcasts that PlaylistManagerReceiver handles. onStart binds the service and
 * registers three local receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * the playlist and audioService fields are shared by every callback in between. Context menu
 * actions set system sounds, share, download or control single tracks, and two numbered dialogs
 * fetch and show track information.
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

/**
 * Main audio activity
 */
public class Audio41080 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screens can still be reached, passing the key "material" along with this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Holds a PlaylistAdapter once refreshList has run. Many methods cast its adapter and call
     * notifyDataSetChanged so that rows redraw their playing, paused or cached state after the
     * service or the cache changes.
     */
    protected RecyclerView recyclerView;
    /**
     * Scrolled by restoreListPosition and read by saveListPosition, which keep the first
     * completely visible row in this activity's own preferences so the list reopens at the same
     * place.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated by onCreateDialog for dialog 2 and kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset; it stays null until that dialog has been
     * created once.
     */
    private View trackInfoView;
    /**
     * Null when the refresh action was removed from the menu or the menu has not been built yet;
     * in that case startProgressIndicator only records startProgressPending instead of expanding
     * the action view.
     */
    private MenuItem refreshItem;
    /**
     * The play and pause buttons are looked up lazily, by onCreate or updatePlayPauseButtons,
     * since they live in the controls layout inflated from a ViewStub in onCreate.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reset to null by playTrack and onStop so that the next setTrackTitle call looks the view up
     * again instead of writing to a stale reference.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Compared with the no_track string in several places to decide whether a text from the
     * service may overwrite it, and saved in the instance state so a recreated screen shows the
     * same title again.
     */
    private String statusText; // most recent status text

    /**
     * The list the adapter shows. When the bound service already holds a playlist that isSameAs
     * this one, onServiceConnected swaps this reference for the service's own object, so both
     * sides then work on one instance and its current index.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service connection is lost.
     */
    private AudioLoader audioLoader;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; since binding
     * completes asynchronously after onStart, nearly every method checks it for null before use.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection once that connection is made. While it is null, the download and
     * delete actions fall back to starting AudioCacheService with an intent, and CacheSyncTask
     * does no reconciliation.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Last toolbar swatch color, applied as the background of the player bar by
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * showingTrackInfo and the trackInfo fields below hold the content of dialog 2.
     * onSaveInstanceState stores each of them and onCreate reads them back, so the dialog can be
     * refilled after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose information is being fetched while dialog 3 is up. It is parcelled into the saved
     * state, and when present on recreation onCreate forces the playlist load age to zero.
     */
    AudioItem gettingTrackInfo;
    /**
     * Task fetching track or stream information; it is cancelled when dialog 3 is cancelled and in
     * onDestroy, and set back to null as soon as a result is delivered.
     */
    MetadataTask infoTask;
    /**
     * Uri of the last stream whose info query failed with code -3 or -1; a later request for the
     * same uri skips the query. Declared volatile so a write from the stream listener is visible
     * to any thread that reads it next.
     */
    volatile String lastBadUrl;
    /**
     * Each receiver is created and registered in onStart and unregistered and set back to null in
     * onStop, so a null value means that receiver is currently not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop so a running pass stops at its next cancellation check.
     */
    private CacheSyncTask cacheSyncTask;

    private boolean playlistExpandable;  // true if the playlist can be expanded after loading/initialization
    /**
     * Set when the progress indicator is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the indicator once it finds the item. Saved in the instance state
     * across recreation.
     */
    private boolean startProgressPending;
    private boolean needRefresh;  // true if the refresh action is shown
    /**
     * When set and no specific autoPlayTrack is given, track 0 is played once both the playlist
     * and the service are available. onCreate clears it, and refreshList and onServiceConnected
     * clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * -1 in both means nothing is pending. The type 1, 2 or 3 doubles as the permission request
     * code, which onRequestPermissionsResult maps back to ringtone, notification or alarm sound.
     */
    private int pendingType = -1;       // type is used for setting ringtone, alarm, or notification
    private int pendingItemIndex = -1;  // item is the position of the selected item
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and reused afterwards, each new message being set as the
     * text of the same instance.
     */
    private Toast toast = null;

    /**
     * Color of the play controls and time texts
     */
    private int activeColor = 0xdfffffff;

    /**
     * Color of the shuffle and repeat indicators when they are off
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding is set whenever bindService is called and is what onStop checks before
     * unbinding; serviceBound is only true between onServiceConnected and a disconnect or onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on the matching group; all start as true.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true; // display the icon in the toolbar if true

    /**
     * -1 until onCreate asks AppBranding for the color; it is also passed to
     * AppBranding.getAppName when a share text falls back to the app name.
     */
    int brandingColor = -1;
    /**
     * Toggled by each blinkTimer tick; it starts false, so the first tick hides the current time
     * and the second shows it again.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it;
     * showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int rotation = -1;
    /**
     * -1 means none requested; it is cleared by refreshList or onServiceConnected once one of them
     * has handled it.
     */
    private int autoPlayTrack = -1; // track to auto-play once the service is connected

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Order matters: audioService and serviceBound are set before refreshPlaybackUi, which
        // falls back to the idle state when audioService is null, and the playlists are reconciled
        // before any auto-play request is served so playTrack sees the final list.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to AudioService, cast the IBinder and get
            // AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // if paused, then start blinking the player
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A player that is paused on this list starts the blink, so the current time
                // flickers until playback resumes or resetBlink runs.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // put the service's playlist back in sync
            if (playlist != null && audioService != null) {
                // A non-empty service playlist that isSameAs the activity's replaces the
                // activity's reference so index and order stay in step; a different non-empty list
                // is left in the service and the activity keeps its own.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // make the service playlist the activity playlist
                        playlist = servicePlaylist;
                        // Whenever the activity and the service agree on a list, the service's
                        // retry count is reset and auto-resume is turned off.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service has no tracks, so set up the service with this playlist
                    audioService.setPlaylist(playlist);
                    // A service with no playlist, or an empty one, receives the activity's list,
                    // followed by the same resets of retry count and auto-resume.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // Start playing if an auto-play track was requested
                if (autoPlayTrack >= 0) {
                    // An explicit autoPlayTrack wins over autoPlayPending, and both are cleared so
                    // a later reconnect does not restart playback. Example: an AutoPlayTrack extra
                    // of 2 plays index 2 here, then autoPlayTrack goes back to -1.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow currentShuffleMode and currentRepeatMode, which read the saved
            // preferences before looking at the playlist or the service.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for cache service binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cache service instance comes out of the same ServiceBinder type as AudioService,
            // through its serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected first, then the activity-named cache file is
            // handed to mergeAndDeleteCache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio41080_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The loader is dropped together with the cache connection.
            audioLoader = null;
        }
    };

    /**
     * Blink timer that toggles the visibility of the current time view
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks do nothing until the current time view has been looked up. Visibility follows
            // the value before toggling: with blinkOn false the view is hidden and blinkOn becomes
            // true, the next tick shows it, and so on; resetBlink stops the timer and forces the
            // view visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends once onStop has set seekBar to null or the service reference is gone,
            // so no tick touches a released view.
            if (audioService == null || seekBar == null) {
                return;
            }
            // getPosition returns -1 when there is no position, and the time then reads
            // 0:00.
            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            // re-post itself if it's playing
            if (audioService.isPlaying()) {
                // Re-posts itself one second later only while the service reports playing, so a
                // pause or stop ends the loop after its last tick; refreshPlaybackUi starts a new
                // loop when playback is seen again.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Builds the "listening to" text for the given item
     */
    private String describeItem(AudioItem item) {
        // Starts empty, so a null item, or an item with neither title nor uri, yields the
        // listening_to text with an empty argument.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Worked example: title "Intro", artist "Band", no album and year "1999" give
                // "Intro (Band, 1999)"; with only the album "Live" it is "Intro (Live)"; with none
                // of the three it is just "Intro".
                description = title;
                if (hasArtist || hasAlbum || hasYear) {
                    description = description + " (";
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasAlbum) {
                        description = description + album;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                }
                // A shareable uri is appended after a space, but only for items that have a title;
                // untitled items use the bare uri instead, whether or not it is shareable.
                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Gets permission to write to external storage, then sets the sound
     */
    private void setSoundWithPermission(int type, int item) {

        // Stored first so that the asynchronous permission result, or the buttons of the rationale
        // dialog, can still find which track and which sound type were chosen.
        pendingType = type;
        pendingItemIndex = item;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType (1, 2 or 3) is the request code, and
                                // onRequestPermissionsResult picks the ringtone type from it,
                                // using pendingItemIndex for the track.
                                ActivityCompat.requestPermissions(Audio41080.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // cancel
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // cancel
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });

            } else {

                // No explanation needed, we can request the permission.
                // The type is used as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {

            // Permission has already been granted

            switch (type) {
                // With the permission already granted the sound is set at once: 1 is the ringtone,
                // 2 the notification sound, 3 the alarm; any other type sets nothing before the
                // pending values are cleared.
                case 1:
                    setSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asynchronously loads the playlist
     */
    private void loadPlaylist(long maxAge) {
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local broadcast
        // handled by PlaylistManagerReceiver, and NOT_LOADED falls back to expandPlaylist.
        // onCreate passes a one-day age or 0, onRestart one day.
        Intent intent = new Intent("net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.action.LOAD", null,
                Audio41080.this, Audio41080_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", "Audio41080_playlist.json");
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows a confirmation dialog -- which can denote confirmation or cancel
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one listener, told apart by its which argument (BUTTON_POSITIVE or
        // BUTTON_NEGATIVE); a back press or outside touch reaches only cancelListener.
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows the stream info of the item on the UI thread
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The task state is cleared before posting, so a new request may start while this result
        // is still queued on the handler.
        infoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            // All dialog work is posted to handler, so the method may be called from a task
            // callback; nothing at all is shown if handler is null.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses the progress dialog 3 before dialog 2 is shown.
                    removeDialog(3);
                    String shoutcast;
                    // StreamInfo.empty() is compared by reference, so only that exact object, or
                    // null, takes the title-only branch with no stream details.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        String stringInfo;
                        String title;
                        // With a song title the dialog title becomes the item title, a blank line
                        // and then the song, each line break using the system line separator.
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + newline + newline +
                                    info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // Five lines are built: online or offline from a nonzero status, current
                        // and unique listeners, peak listeners, maximum listeners and finally the
                        // bitrate, which has no trailing separator.
                        stringInfo = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline;

                        stringInfo += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newline;
                        stringInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        stringInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        stringInfo += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoTitle = title;
                        shoutcast = stringInfo;
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    // Artist, album and year are blanked since a stream reply carries none of
                    // them; the description always comes from the item itself.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills dialog 2 from the fields just set before it is shown.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle icon for shuffle on or off
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Looked up on each call since the view comes from the inflated controls and may be
        // absent.
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color = -1;
            // SHUFFLE only tints with activeColor and keeps the current drawable; SEQUENTIAL and
            // any other value restore the shuffle drawable, tint it with inactiveColor and return
            // early.
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    color = inactiveColor;
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode.
     * If a message is supplied, it is displayed in a Toast
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        // update playlist
        if (playlist != null) {
            // Turning shuffle on reorders the activity list at once; going back to SEQUENTIAL only
            // changes the mode field here.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // update service
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when the activity has no list or the two
                // orders differ, so a service list that is the very object just shuffled above is
                // not shuffled a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // update the icon
        updateShuffleIcon(shuffleMode);

        // Saved under PLAYLIST_MODE, the key savedShuffleMode reads back; commit writes
        // synchronously, before the toast appears.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null here, so only clicks on the toolbar indicators show a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat indicator icon
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color = -1;
            // ALL_TRACKS and ONE_TRACK set their drawable and fall through to the final tint with
            // activeColor; OFF returns early with the plain repeat drawable tinted with
            // inactiveColor.
            switch (repeatMode) {
                case ALL_TRACKS:
                    color = activeColor;
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                case ONE_TRACK:
                    color = activeColor;
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case OFF:
                default:
                    color = inactiveColor;
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode.
     * If a message is supplied, it is displayed in a Toast
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // update the service
        if (audioService != null) {
            // The service and the activity list are each updated when present, before the icon and
            // the saved preference.
            audioService.setRepeatMode(repeatMode);
        }

        // update the playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // update icon
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under REPEAT_MODE, which savedRepeatMode reads back.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the visibility of the play and pause buttons
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts only when it is playing this activity's playlist, so playback
        // of another list leaves the play button showing here.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        // After each call exactly one of the two buttons is visible when both views exist.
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
     * Returns true if the address is non-null and differs from the last bad HTML address
     */
    private boolean isNewBadHtml(String badHtml) {
        // Example: with lastBadUrl null every non-null uri counts as new; after a failure on uri
        // X, X is reported as not new until a different uri fails.
        return badHtml != null && !badHtml.equals(lastBadUrl);
    }

    /**
     * Returns true if the cached file with the given name exists
     */
    private boolean isCachedFilePresent(String fileName) {
        // Short-circuits in order: no cache service, or a null or empty name, gives false before
        // any file is checked; otherwise the path comes from getItemPath.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Used when canWriteSettings is false. The type and item are kept so that onActivityResult
     * with request code 50 can resume through setSoundWithPermission; declining or cancelling the
     * dialog clears them.
     */
    private void requestWriteSettingsThenSet(int type, int item) {

        pendingType = type;
        pendingItemIndex = item;

        // Show an explanation to the user, then open the system settings
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this application's package, and its
                        // result returns to onActivityResult under request code 50.
                        intent.setData(Uri.parse("package:net.mivorio.dev353832.app351666"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Show a Toast with message
     */
    private void showToast(String msg) {
        // Null or empty messages are ignored.
        if (msg == null || msg.length() <= 0) {
            return;
        }
        // Created once with an empty text and reused, each call replacing the text on the same
        // Toast before showing it.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Applies the theme color to the player icons and texts
     */
    private void applyThemeColor(int themeColor) {
        // set the active color
        if (themeColor == -1) {
            // -1 means derive from the toolbar theme, whose text color becomes activeColor. If the
            // theme attribute does not resolve (resource id 0), activeColor keeps its previous
            // value, which starts as 0xdfffffff.
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            // use the supplied one
            activeColor = themeColor;
        }

        // set the inactive color
        inactiveColor = activeColor;
        // inactiveColor starts equal to activeColor and is dimmed only when the toolbar theme
        // attribute resolves.
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }


        // assign colors
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlaying = findViewById(R.id.track_title);
        if (nowPlaying != null) {
            nowPlaying.setTextColor(activeColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators get the inactive tint here regardless of mode;
        // updateShuffleIcon and updateRepeatIcon later apply the active tint for modes that are
        // on.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Sets the selected item as ringtone, notification or alarm sound
     * by handing it to SetRingtoneService.
     */
    private void setSound(int index, int ringtoneType) {
        // Check if media is mounted
        if (!isExternalStorageMounted()) {
            // External storage wasn't available
            Toast.makeText(Audio41080.this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Checks run in a fixed order and the first failure shows a long toast and returns:
        // mounted storage, a playlist, a valid index, not a live stream, and telephony for
        // ringtones.
        if (playlist == null) {
            Toast.makeText(Audio41080.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An index outside the playlist gives null and is reported like a missing item.
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(Audio41080.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // getSoundTypeName is reached here only with the three RingtoneManager types passed by the
        // callers, so it does not throw.
        if (item.type.isLiveStream()) {
            Toast.makeText(Audio41080.this, getString(
                    R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds are allowed without telephony; only the ringtone is
        // refused.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio41080.this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // All preconditions have been met -- start a service to do the work off the main thread.
        Intent intent = new Intent(Audio41080.this, SetRingtoneService.class);
        // The work is done in SetRingtoneService, which receives the item, the playlist folder and
        // the ringtone type; its RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver,
        // registered in onStart.
        intent.putExtra("net.mivorio.dev353832.app351666.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev353832.app351666.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev353832.app351666.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Sets the total time text
     */
    private void setTotalTimeText(final String text) {
        // The lookup is lazy and cached; onStop does not clear this view, unlike the title and
        // seek bar.
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Plays the track with the specified index
     */
    private void playTrack(int index) {

        // The index is set on the activity list even when nothing is started below, so the list
        // shows that track as current.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter at that position; without an adapter, an item or a
        // service reference the method stops after setting the index.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {

            // The service gets the activity list each time, then is told to play the index through
            // a start intent; started as well as bound, it is a started service that outlives the
            // binding.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("net.mivorio.dev353832.app351666.extra.TRACK_INDEX", index);
            startService(intent);

            // look up the title view again
            trackTitleView = null;

            // A fresh bind refreshes the UI in onServiceConnected, while an existing binding
            // refreshes it at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Sets the current time text
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Loads the content ad when scheduled
     */
    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into the same contentAdLayout that onCreate fills.
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio41080_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getEventName() {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        int id = 0;
        // Maps a RingtoneManager type to its display name; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Sets the track title with the specified text
     */
    private void setTrackTitle(final String text) {
        // statusText is kept even when the view is missing, so onSaveInstanceState still saves the
        // latest title.
        statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources
     */
    private void expandPlaylist() {
        // Builds a playlist with the path, kind, id and modes used in onCreate, but without
        // fromResources, and hands it to the manager through setCurrentPlaylist before sending the
        // intent. The four resource arrays fill it, the manager saves it and broadcasts
        // PLAYLIST_EXPANDED, and the progress indicator runs until then or an ERROR_EXPANDING.
        Intent intent = new Intent("net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio41080_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Audio41080.this);
        playlistBuilder.path = "Audio41080/playlist_3";
        playlistBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
        playlistBuilder.shuffleMode = currentShuffleMode();
        playlistBuilder.repeatMode = currentRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        Playlist newPlaylist = playlistBuilder.build();
        Audio41080_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41080_track_files);
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41080_track_titles);
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41080_track_descriptions);
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41080_track_types);
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", "Audio41080_playlist.json");
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgressIndicator();
    }

    /**
     * Configures the audio list
     */
    private void refreshList() {

        // Before onCreate has found the recycler view nothing happens, including auto-play.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as its click and context menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio41080));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored from preferences after every refresh, including after an
        // expansion triggered by the refresh action.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto-play happens only when the service is stopped, or paused on a different list,
            // so a list already playing or paused here is left alone. Example: service paused on
            // this same list and autoPlayTrack 3: nothing plays, but autoPlayTrack still becomes
            // -1.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    // start playing the requested track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request and without a specific track, nothing more is done.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    // start playing the first track in the list
                    playTrack(0);
                }
            }
            // Reached only when both the playlist and the service exist; otherwise the auto-play
            // request waits for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Returns the shared preferences holding the playlist modes
     */
    private SharedPreferences getPrefs() {
        // Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
        // per-activity file used for the list position.
        return getSharedPreferences("net.mivorio.dev353832.app351666.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns true if the parent activities should still be reachable
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns string array resource containing parent classes
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private Playlist.RepeatMode currentRepeatMode() {
        // savedRepeatMode returns a value whenever the preferences object exists, with OFF as the
        // stored default, so the playlist, service and OFF fallbacks below apply only when
        // getSharedPreferences returns null.
        Playlist.RepeatMode repeatMode = savedRepeatMode();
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

    private Playlist.ShuffleMode currentShuffleMode() {
        // Same order of sources as currentRepeatMode, with SEQUENTIAL as the stored default and
        // the last fallback.
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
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

    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Gets the list position from this activity's local preferences
     */
    private void restoreListPosition() {
        // getPreferences uses this activity's own file; position 0 is the default when nothing was
        // saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the current list position into this activity's local preferences
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // -1 means no row is completely visible, and is stored as 0 so restoreListPosition scrolls
        // to the top.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // The player state name and current index are stored alongside the list
                    // position when a playlist exists.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Returns true if the current service playlist is the same as this one
     */
    private boolean isPlayingPlaylist() {
        // Central check used by the controls, the seek bar and AudioServiceReceiver: the service
        // must hold a playlist that isSameAs the activity's.
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Return true if this version of Android can write to the user's settings,
     * which is required to set the system sound or alarm sound
     */
    private boolean canWriteSettings() {
        // Before API 23 (M) no runtime grant is needed for writing settings, so the answer is true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns true if the user's device has telephony (usually false if Wifi-only)
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns true if the external storage media is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Start the progress indicator on the refresh menu item
     */
    private void startProgressIndicator() {
        // The indicator is the expanded refresh action view; without the menu item yet, the
        // request is remembered and onCreateOptionsMenu starts it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Stop the progress indicator if it was started
     */
    private void stopProgressIndicator() {
        // The pending flag is cleared in either case, so a later menu build does not restart the
        // indicator.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Refreshes the player UI
     */
    private void refreshPlaybackUi() {
        // Looked up on every call since onStop sets seekBar to null.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // Without a service, or while it plays another list, the bar returns to the idle state and
        // rows redraw so none of them shows as playing.
        if (audioService == null || !isPlayingPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter abstractAdapter = recyclerView.getAdapter();
            if (abstractAdapter != null) {
                abstractAdapter.notifyDataSetChanged();
            }
            return;
        }
        this.seekBar.setEnabled(true);
        // initial state
        if (audioService.isPrepared()) {
            // total duration
            this.seekBar.setMax(audioService.getDuration());

            // initial title
            if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                // The service text replaces the title only when no title view has been used yet,
                // nothing was shown, or no_track is shown, so an error message set by a broadcast
                // survives a refresh.
                setTrackTitle(audioService.getNowPlayingText());
            }

            // current time
            int currentTime = audioService.getPosition();
            String currentString = "0:00";
            // -1 means no position yet: the bar goes to 0 and the label keeps 0:00.
            if (currentTime != -1) {
                this.seekBar.setProgress(currentTime);
                currentString = TimeFormatter.format(currentTime);
            } else {
                this.seekBar.setProgress(0);
            }
            setCurrentTimeText(currentString);
            // total time
            int totalTime = audioService.getDuration();
            String totalString = "0:00";
            // A duration of -1 leaves 0:00 in the label, although the bar maximum above was taken
            // from the same value.
            if (totalTime != -1) {
                totalString = TimeFormatter.format(totalTime);
            }
            setTotalTimeText(totalString);

            // if playing, then post a runnable to update current time each second
            if (audioService.isPlaying()) {
                // Starts the one-second progress loop; the runnable stops itself when playback
                // stops.
                this.seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            this.seekBar.setProgress(0);
        }
        // The listener is set again on every refresh; a user drag seeks only while this list is
        // playing, but the time label follows the drag either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The final button state follows the service, filtered again by isPlayingPlaylist inside
        // updatePlayPauseButtons.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void savePlaylist() {
        // The playlist goes to the manager through setCurrentPlaylist, then SAVE writes it to
        // Audio41080_playlist.json; the PLAYLIST_SAVED broadcast that follows triggers nothing in
        // PlaylistManagerReceiver.
        Intent intent = new Intent("net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.action.SAVE", null,
                Audio41080.this, Audio41080_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.FILENAME", "Audio41080_playlist.json");
        Audio41080_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track selected
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list the service keeps whatever it has.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.validate();
            // isSame compares against the playlist field, which the receivers have already set to
            // newPlaylist. When the service list differs from it, it must still describe the same
            // list as newPlaylist, or the method returns without touching the service.
            if (!servicePlaylist.isSame(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // find the current song in the new list
                int playingIndex = servicePlaylist.getCurrentIndex();
                // The service index is kept when it still points at the service's current item;
                // otherwise that item is searched in the new list, first as an item, then by uri.
                // Example: index 4 no longer matches, the item is found at 2, so the new list's
                // current index becomes 2.
                if (playingIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                    AudioItem serviceAudioItem = audioService.getCurrentItem();
                    if (serviceAudioItem != null) {
                        playingIndex = newPlaylist.indexOf(serviceAudioItem);
                        if (playingIndex == -1) {
                            playingIndex = newPlaylist.indexOfUri(serviceAudioItem.uri);
                        }
                    } else {
                        playingIndex = -1;
                    }
                }
                // An index of -1, or one outside the new list, leaves the new list's own current
                // index unchanged.
                if (newPlaylist.isValidIndex(playingIndex)) {
                    newPlaylist.setCurrentIndex(playingIndex);
                }
            }
            // The playback state is copied whenever the service had a list, matched or not.
            newPlaylist.playerState = audioService.getState();
        }
        // The new list is installed even when the service had no list before.
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    private void resetBlink() {
        // Does nothing until currentTimeView has been looked up; otherwise the timer stops and the
        // time stays visible.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handle item click from the playlist
     */
    @Override
    public final void onItemClick(int itemIndex) {
        // Negative positions are ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Context menu setup, called by the playlist adapter
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // The group id of each entry carries the action and the item id the track index, which
        // onContextItemSelected decodes; an invalid index adds no entries at all.
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info (group 6) is offered only for a non-null item.
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, matching the check in setSound.
        if (canSetRingtone && hasTelephony()) {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotification) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarm) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Called after the user selects an item from the context menu;
     * the group id tells the action, the item id the track index
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index, as set in onCreateItemContextMenu. An id of -1 carries no
        // track and is passed to the superclass.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Each case checks its own preconditions and does nothing when they fail, apart from the
        // toasts shown; every case that breaks out of the switch returns true.
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6: { // track info
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemIndex);
                    if (currentItem != null) {
                        gettingTrackInfo = currentItem; // saved to survive a configuration change
                        // onPrepareDialog for dialog 3 starts the query for gettingTrackInfo and
                        // removes the dialog when a result arrives.
                        showDialog(3);
                    }
                }
                break;
            }

            case 1: // ringtone
                if (canSetRingtone) {
                    // Without the write-settings grant the user is sent to system settings first;
                    // with it, storage permission is checked next.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsThenSet(1, itemIndex);
                    }
                }
                break;

            case 2: // notification sound
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsThenSet(2, itemIndex);
                    }
                }
                break;

            case 3: // alarm sound
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsThenSet(3, itemIndex);
                    }
                }
                break;

            case 4: { // share
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(itemIndex);
                        if (playItem != null) {
                            String title = describeItem(playItem);
                            if (title.length() == 0) {
                                // try a less specific reference
                                title = getString(R.string.listening_to, AppBranding.getAppName(this, brandingColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case 11: { // play and download
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(itemIndex);
                    // Only remote items that are not live streams can be played after download.
                    if (playItem != null && playItem.isRemote() && !playItem.type.isLiveStream()) {
                        // Fresh request ids from IdGenerator keep each PendingIntent separate from
                        // earlier ones, since PendingIntent.getService returns an existing one for
                        // an equal intent with the same request code.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = playItem.title;
                        // The play intent, later wrapped in a PendingIntent, is what the download
                        // hands on for autoplay; it carries the track index, player type 0,
                        // playlist id, manager prefix and title.
                        Intent playIntent = new Intent("net.mivorio.dev353832.app351666.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev353832.app351666.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio41080_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev353832.app351666.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio41080_PlaylistManager.createLoadIntent(Audio41080.this,
                                "Audio41080_playlist.json");
                        // A nested PendingIntent lets the service reload Audio41080_playlist.json
                        // through the manager.
                        playIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio41080.this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // same autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(playItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev353832.app351666.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", playItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev353832.app351666.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev353832.app351666.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: { // download
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(itemIndex);
                    if (playItem != null && playItem.isRemote() && !playItem.type.isLiveStream()) {
                        // Same fallback as above, with autoplay turned off.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("net.mivorio.dev353832.app351666.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", playItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev353832.app351666.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(playItem.uri);
                        }
                    }
                }
                break;
            }

            case 13: { // cancel download
                // Cancelling needs the bound cache service; no intent fallback is sent when it is
                // absent.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(itemIndex);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: // play
                // Groups 14 and 15 both play the chosen track.
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: { // pause
                // Pause and stop act only on the track that is current in the list the service is
                // playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: { // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18: { // rewind to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the playing track the service also seeks to 0; in both branches a bound
                    // cache service has the item's stored size set to 0, and the rows redraw only
                    // when one of these happened.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter abstractAdapter = recyclerView.getAdapter();
                        if (abstractAdapter != null) {
                            abstractAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: { // remove cached file
                if (playlist != null) {
                    AudioItem removeFileItem = playlist.getItem(itemIndex);
                    if (removeFileItem != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent starts the service.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("net.mivorio.dev353832.app351666.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev353832.app351666.extra.FROM_URI", removeFileItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(removeFileItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                // Unknown groups go to the superclass, whose result is returned.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code from requestWriteSettingsThenSet. With the grant now present, the
        // remembered choice continues through setSoundWithPermission, which may still ask for
        // storage permission; without it the choice is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingType, pendingItemIndex);
                }
            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the player controls
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        if (id == R.id.play) {

            if (audioService != null) {
                // Play hands the activity list to the service and starts its current index, or 0
                // without a playlist, with player type 0.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("net.mivorio.dev353832.app351666.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list it moves between tracks itself; otherwise only the
            // activity list's current index moves and the rows redraw, without starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter abstractAdapter = recyclerView.getAdapter();
                if (abstractAdapter != null) {
                    abstractAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Advanced with reason MANUAL, as a user press.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter abstractAdapter = recyclerView.getAdapter();
                if (abstractAdapter != null) {
                    abstractAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE starting from the saved mode, with a toast
            // naming the new state.
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set up toolbar
        setToolbarTitle(R.string.Audio41080_activity_title);

        // music controls
        ViewStub music_controls = findViewById(R.id.music_controls);
        // The stub is replaced by the controls layout; setInflatedId(NO_ID) keeps the id declared
        // in the inflated layout instead of giving it the stub's id.
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.music_controls);
            music_controls.setInflatedId(View.NO_ID);
            View playerView = music_controls.inflate();
            if (playerView == null) {
                music_controls.setVisibility(View.GONE);
            }
        }
        // Listeners are attached only after inflation, since the buttons live in the inflated
        // layout.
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
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // setup recycler view
        recyclerView = findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (brandingColor == -1) {
            brandingColor = AppBranding.getBrandingColor(this);
        }
        boolean showingMetadata = false;
        // Restores dialog and menu state; each key must match the one written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info request after recreation marks showingMetadata, which forces a fresh
            // playlist load below.
            if (gettingTrackInfo != null) {
                showingMetadata = true;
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
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // grab initial configuration values which may or may not be present
        Intent intent = getIntent();
        // A recreated screen reads no AutoPlayTrack again: it would restart the track it plays.
        if (intent != null && savedInstanceState == null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create, so only an explicit AutoPlayTrack extra starts playback from
        // this screen.
        autoPlayPending = false;

        // While the manager is already loading or expanding no new request is sent, and its
        // broadcast delivers the list; on first creation the expandable and refresh flags are
        // computed, otherwise kept from the saved state.
        if (Audio41080_PlaylistManager.isLoadingOrExpanding(Audio41080.this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio41080_track_types, R.array.Audio41080_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio41080_PlaylistManager.isExpanding(this)) {
                startProgressIndicator();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio41080_track_types, R.array.Audio41080_track_files);
            // Expandable lists are loaded from Audio41080_playlist.json within the maximum age;
            // otherwise the list is built from the resource arrays right away and shown.
            if (playlistExpandable) {
                needRefresh = true;
                // 1*24*60*60*1000 = 86,400,000 ms, which fits in the int expression before it is
                // widened to long.
                long maxAge = 1 * 24 * 60 * 60 * 1000;  // one day in millisecs
                // With the info dialog up or an info query pending, an age of 0 is passed to the
                // manager.
                if (showingTrackInfo || showingMetadata) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Audio41080.this);
                playlistBuilder.path = "Audio41080/playlist_3";
                playlistBuilder = playlistBuilder.fromResources(
                        this,
                        R.array.Audio41080_track_files,
                        R.array.Audio41080_track_titles,
                        R.array.Audio41080_track_descriptions,
                        R.array.Audio41080_track_types);
                playlistBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                playlistBuilder.shuffleMode = currentShuffleMode();
                playlistBuilder.repeatMode = currentRepeatMode();
                playlistBuilder.id = this.getClass().getName();
                playlist = playlistBuilder.build();
                // Shown at once; if the service is not bound yet, auto-play waits for
                // onServiceConnected.
                refreshList();
            }
        }

        // control the media volume using the hardware buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // content banner ad helper
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        // Rotation is recorded once, at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // control colors
        applyThemeColor(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialogs built here are kept until removeDialog is called; onPrepareDialog runs before
        // each showing and fills in the current content.
        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(Audio41080.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio41080.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // OK and cancel both clear showingTrackInfo, so a
                                        // recreated activity does not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(Audio41080.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only when a task is running: it is cancelled, the request cleared and
                        // the dialog removed, so the next showDialog(3) builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // provides share option in app bar if enabled
        if (showShareAction) {
            // When showShareAction is set, share appears as an always-visible action with its
            // icon; otherwise it is removed from the menu.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // hides refresh option in app bar if not enabled
        if (needRefresh) {
            // Refresh is kept only while needRefresh is set, and a progress request made before
            // the menu existed starts now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startProgressIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes to the superclass overload that also takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        gettingTrackInfo = null;
        // audioService is cleared here, not in onServiceDisconnected.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // Refresh saves the list position before re-expanding, so refreshList restores it when
        // PLAYLIST_EXPANDED arrives.
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle cases leave handled false, so the superclass still receives those items;
            // the repeat cases count as handled only when a playlist exists.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio41080.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String title = "";
                // With a prepared service its now-playing text is used, skipping no_track, plus
                // the current item's shareable uri; otherwise the activity's current item is
                // described when one is set.
                if (audioService != null && audioService.isPrepared()) {
                    String curTitle = audioService.getNowPlayingText();
                    if (curTitle != null && curTitle.length() > 0 && !curTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, curTitle);
                    }

                    // append the link of the playing item if it has one
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + serviceItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // set title based on the current item
                    title = describeItem(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    // try a less specific reference
                    title = getString(R.string.listening_to, AppBranding.getAppName(this, brandingColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        // Unhandled items go to the superclass.
        return !handled ? super.onOptionsItemSelected(item) : true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The position is saved each time the activity leaves the foreground.
        saveListPosition();

        retainingInstance = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Runs before each showing of dialog 2 while showingTrackInfo is set. Each section's
            // heading, line and text are shown only for a non-empty value and hidden otherwise; an
            // empty title shows track_has_no_title instead.
            case 2: { // track info
                if (showingTrackInfo && trackInfoView != null) {
                    // set title
                    TextView trackTitleText = trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleText != null) {
                        trackTitleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // set artist
                    View artistHeadingLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingLabel != null) {
                            artistHeadingLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistHeadingLine != null) {
                            artistHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingLabel != null) {
                            artistHeadingLabel.setVisibility(View.GONE);
                        }
                        if (artistHeadingLine != null) {
                            artistHeadingLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // set album
                    View albumHeadingLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingLabel != null) {
                            albumHeadingLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumHeadingLine != null) {
                            albumHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingLabel != null) {
                            albumHeadingLabel.setVisibility(View.GONE);
                        }
                        if (albumHeadingLine != null) {
                            albumHeadingLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // set year
                    View yearHeadingLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingLabel != null) {
                            yearHeadingLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearHeadingLine != null) {
                            yearHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingLabel != null) {
                            yearHeadingLabel.setVisibility(View.GONE);
                        }
                        if (yearHeadingLine != null) {
                            yearHeadingLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // set shoutcast
                    View shoutcastHeadingLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingLabel != null) {
                            shoutcastHeadingLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastHeadingLine != null) {
                            shoutcastHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingLabel != null) {
                            shoutcastHeadingLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastHeadingLine != null) {
                            shoutcastHeadingLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // set description text
                    View headingLabel = trackInfoView.findViewById(R.id.description_heading);
                    View headingLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingLabel != null) {
                            headingLabel.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // set scroll position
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
                        if (headingLabel != null) {
                            headingLabel.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: { // getting track info
                // Three paths: live streams query the stream server when the uri is new, assets
                // read tags through an asset file descriptor, and other items read them from the
                // uri; dialog 3 stays up until showTrackInfo or the metadata listener removes it.
                final AudioItem currentItem = gettingTrackInfo;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        // A stream is queried only when its uri is non-null and differs from
                        // lastBadUrl. Otherwise the info dialog opens with the title and
                        // description but no stream details.
                        if (isNewBadHtml(currentItem.uri)) {
                            // query the stream server for its info
                            gettingTrackInfo = currentItem;
                            StreamInfoTask.DownloadListener streamListener = new StreamInfoTask.DownloadListener() {
                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -3 and -1 keep the failing uri as lastBadUrl,
                                    // as in Audio41080_StreamInfoListener.
                                    if (code == -3 || code == -1) {
                                        lastBadUrl = url;
                                    }
                                }

                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    // showTrackInfo posts its work through handler, so this may
                                    // run on any thread.
                                    showTrackInfo(currentItem, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(streamListener);
                            infoTask = task;
                            // The task runs in the background with the item's uri.
                            task.execute(currentItem.uri);
                            return;
                        }

                        // no stream information is available
                        showTrackInfo(currentItem, StreamInfo.empty());
                        // No query is made: the dialog shows only the title and description.
                        return;
                    }
                    // otherwise, it's a regular track
                    gettingTrackInfo = currentItem;
                    // Missing tags fall back to the item's own fields; the title also falls back
                    // when the tag title is empty. The shoutcast field is blanked for these items.
                    final TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo tags) {
                            AudioItem info = currentItem;
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                            trackInfoTitle = (tags != null && tags.title != null && tags.title.length() > 0)
                                    ? tags.title : info.title;
                            trackInfoArtist = (tags != null) ? tags.artist : info.artist;
                            trackInfoAlbum = (tags != null) ? tags.album : info.album;
                            trackInfoYear = (tags != null) ? tags.year : info.year;
                            // no shoutcast field for a regular file or asset
                            trackInfoShoutcast = "";
                            trackInfoDescription = info.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Asset uris are relative to the playlist folder. Example: folder "music" and
                    // uri "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3".
                    if (currentItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(metadataListener);
                        infoTask = task;
                        try {
                            // the asset may be in a folder, so include it in the path
                            String path = currentItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            task.execute(getAssets().openFd(path));
                            return;
                        } catch (IOException e) {
                            // A failed open delivers null to the listener through the handler, so
                            // the dialog still opens with the item's own fields.
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        metadataListener.onTrackInfo(null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Other regular items are read from their uri.
                    UrlInfoTask task = new UrlInfoTask(metadataListener);
                    infoTask = task;
                    task.execute(currentItem.uri);
                    return;
                }
                // Without an item there is nothing to fetch; the progress dialog is removed in a
                // posted runnable, after this prepare call has returned.
                if (handler != null) {
                    // nothing to query - dismiss the progress dialog
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is prepared, the submenu entry matching the current saved mode is
        // checked.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
                final int shuffleModeId = (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = subMenu.findItem(shuffleModeId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkItem = subMenu.findItem(repeatModeId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // The request code is the sound type set in setSoundWithPermission, and pendingItemIndex
        // names the track; empty results mean the request was cancelled and nothing is set.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, so set the ringtone
                    setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, so set the notification
                    setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, so set the alarm sound
                    setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Other codes go to the superclass.
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
            }
        }

        // reset non-persistent values
        pendingType = -1;
        // The pending values are cleared after every result, including codes passed to the
        // superclass.
        pendingItemIndex = -1;
    }

    /**
     * Reloads or re-expands the playlist when the activity is restarted
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart: an EXPANDED status re-expands from
        // resources, a SAVED status reloads the file with a one-day limit, and other statuses do
        // nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio41080_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1 * 24 * 60 * 60 * 1000;  // one day in millisecs
                loadPlaylist(maxAge);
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
        // set flag saying we will be retaining this instance
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending request is stored; onCreate treats its presence as a query still in
        // progress.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the key is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        // bind to Service to be able to communicate
        if (!serviceBound && !serviceBinding) {
            // serviceBinding prevents a second bind while one is pending; the START intent is only
            // used for binding here and does not start the service.
            serviceBinding = true;
            Intent serviceIntent = new Intent("net.mivorio.dev353832.app351666.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // listen for local broadcasts from audio service
        if (audioServiceReceiver == null) {
            // Service broadcasts handled by AudioServiceReceiver: state change, now-playing text,
            // position, track change and error.
            IntentFilter filter = new IntentFilter("net.mivorio.dev353832.app351666.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev353832.app351666.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev353832.app351666.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev353832.app351666.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev353832.app351666.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // listen for local broadcasts from set ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev353832.app351666.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev353832.app351666.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // listen for local broadcasts from playlist manager service
        if (playlistManagerReceiver == null) {
            // Manager results handled by PlaylistManagerReceiver: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter filter = new IntentFilter("net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the idle state until onServiceConnected refreshes the bar again.
        refreshPlaybackUi();
    }

    /**
     * Called when the activity is stopped
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio41080_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cache sync helper
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBinding) {
            // Unbinds whenever a bind was requested, even one not yet connected, and clears both
            // flags so onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Remove all local broadcast listeners
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again later; with seekBar null the progress loop stops at its
        // next tick.
        trackTitleView = null;
        seekBar = null;

        stopProgressIndicator();
    }

    /**
     * When the swatch is ready, this method tints the music player to match
     * the toolbar
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        // -1 means no swatch color: the background stays as it is and only the controls are
        // recolored with textColor, which applyThemeColor treats as derive from theme when it is
        // -1 too.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout playerView = findViewById(R.id.music_controls);
            if (playerView != null) {
                playerView.setBackgroundColor(toolbarColor);
            }
        }

        // always recolor the player controls
        applyThemeColor(textColor);
    }

    /**
     * Intentionally does nothing
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"net.mivorio.dev353832.app351666.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "net.mivorio.dev353832.app351666.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service exists and either has no playlist or has one that isSameAs
                // the activity's current list; false without a service. Computed before the
                // activity's list is replaced.
                boolean isPlayingLocalList = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    isPlayingLocalList = false;
                }

                // Use the playlist handed over by the playlist manager
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The loaded list is handed over through the manager's static field, not in the
                // intent.
                Playlist newPlaylist = Audio41080_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved modes override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after playlist has been replaced, so the isSame check inside compares
                    // the service list with the new list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // also save the newly loaded playlist
                    savePlaylist();

                    // When the service had no list or the old local one, it is given the new list;
                    // a service busy with another list is left untouched.
                    if (isPlayingLocalList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    // if paused, then start blinking the player
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file the list is rebuilt from resources.
                expandPlaylist();
            } else if ("net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingLocalList = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    isPlayingLocalList = false;
                }

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio41080_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (isPlayingLocalList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The progress indicator stops whether or not a list came back.
                stopProgressIndicator();
            } else if (!"net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev353832.app351666.Audio41080.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is ignored; an ERROR carrying ERROR_EXPANDING stops the progress
                // indicator, other statuses are ignored, and valueOf throws on a name that is not
                // a PlaylistStatus.
                String status = intent.getStringExtra("net.mivorio.dev353832.app351666.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopProgressIndicator();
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while no service is bound or it plays another list.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("net.mivorio.dev353832.app351666.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.STATE");
                intent.getIntExtra("net.mivorio.dev353832.app351666.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    case Playing:
                        // Playing refreshes the whole bar, which also restarts the progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the pause button and resets the time to 0:00 before
                            // the track has a duration.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        // Paused starts the blink of the current time.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            // start blinking the current time
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // make sure that the time is reset
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // Stopped blanks the title unless no_track is shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev353832.app351666.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and label directly; a missing extra means 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev353832.app351666.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev353832.app351666.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; with the service stopped, a non-empty text becomes an
                // empty title unless no_track is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"net.mivorio.dev353832.app351666.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev353832.app351666.broadcast.ERROR".equals(action)) {
                // Errors appear in the title line; TRACK_CHANGED is ignored.
                String message = intent.getStringExtra("net.mivorio.dev353832.app351666.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items up to date
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and views the task reads; doInBackground works on that
         * activity's fields directly.
         */
        Audio41080 activity;

        /**
         * Walks the activity's playlist and brings each cache record in line with the files on
         * disk and the player, returning whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both preferences are read once per run.
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // currentItem is the empty sentinel when another list plays, so no row matches
                    // it as playing.
                    boolean playingCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentList
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String uri = playlistItem.uri;
                        boolean playingCurrentIndex = playlistItem.matches(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A cached item loses its flag when caching is off or its file is
                            // gone. Example: cached true, caching enabled, file missing: the flag
                            // is cleared and updated becomes true.
                            if (cacheItem.cached) {
                                if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // get the current state of the playlist item
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With auto-download on, queued remote items that are not live streams
                            // are handed to queueDownload.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                // start downloading queued remote files
                                if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(playlistItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingCurrentList || !playingCurrentIndex)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The playing row is marked STREAMING or PLAYING while playing, or PAUSED
                        // when paused, whether or not the cache service has a record for it.
                        if (playingCurrentList && playingCurrentIndex) {
                            // mark the playing item as playing, streaming or paused
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                                activity.audioCacheService.setItemStatus(uri, playState);
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached flags and DOWNLOADED states
                    // are reconciled; play states are left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String uri = playlistItem.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed into a Boolean and read back in onPostExecute.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only after a run that changed something and was not cancelled.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
