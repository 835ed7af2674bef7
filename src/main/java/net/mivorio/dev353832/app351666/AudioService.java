/*
 * Plays a playlist through one MediaPlayer at a time and is driven by start intents, bound calls,
 * and MediaPlayer and audio-focus callbacks. startTrack releases the old player, picks a data
 * source and prepares it asynchronously. onPrepared then starts playback or holds it paused, while
 * onCompletion leads to advance and onError to fail, which may schedule a retry on the main-thread
 * handler. Every state change goes through setState, which mirrors it into the playlist,
 * broadcasts it and enters or leaves the foreground. A PLAY for a playlist the service does not
 * hold waits until the manager's PLAYLIST_LOADED broadcast, and lastPlaylist is written by
 * managers from their own threads.
 */
package net.mivorio.dev353832.app351666;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player service. The screens start it with the action intents below, bind to it for the
 * getters and hear from it through local broadcasts. It keeps the playlist it is handed (the same
 * instance, whose current index and playerState it keeps up to date) and plays with MediaPlayer:
 * asset tracks from the playlist folder, the downloaded copy of a remote track when the cache has
 * one, other remote files and live streams by URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * The names go out in EXTRA_STATE through name(), so renaming a value changes what receivers
     * see.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "net.mivorio.dev353832.app351666.";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * Extra under which a playlist manager's PLAYLIST_LOADED names the playlist. It is compared
     * with pendingPlaylistId.
     */
    private static final String MANAGER_EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    /** The shared cache file the screens select in the cache service. */
    static final String CACHE_FILENAME = "audio_cache.dat";
    /** Errors of a remote source are retried this often before the service gives up. */
    static final int MAX_RETRIES = 3;
    /**
     * Milliseconds before each retry. With MAX_RETRIES 3, a remote track can wait 3 × 2000 = 6000
     * ms in total before ERROR.
     */
    static final long RETRY_DELAY_MS = 2000;
    private static final String CHANNEL_ID = "audio_player";
    /**
     * A fixed id, so each startForeground on Playing replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 41;

    // Last playlist a manager loaded or expanded; the managers call in from their worker threads.
    static volatile Playlist lastPlaylist;

    /** Called for fresh loads only, before the PLAYLIST_LOADED broadcast. */
    static void onPlaylistLoaded(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /** Called with the expanded playlist, before the PLAYLIST_EXPANDED broadcast. */
    static void onPlaylistExpanded(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Automatic retries made since the track last started playing. The screens reset it to 0 at
     * every hand-over.
     */
    public int retryCount = 0;

    /**
     * Main looper, so the retry runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            // The playlist may have changed during the delay, so the current index is checked
            // again before restarting.
            if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                startTrack(playlist.getCurrentIndex());
            }
        }
    };
    private Playlist playlist;
    /**
     * Used only while no playlist is held; getRepeatMode prefers the playlist's own mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * Guards every player call that needs a prepared player. It is false whenever player is null,
     * because releasePlayer clears it.
     */
    private boolean prepared;
    /**
     * Set only in startTrack. isStreaming also checks the state.
     */
    private boolean streaming;
    // Set only by the service when it pauses for a passing loss of audio focus; it then resumes
    // when focus comes back. The screens clear it at every hand-over.
    private boolean autoResume;
    // Pause pressed while the track was still loading: it stays paused once prepared.
    private boolean pauseWhenPrepared;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    // A PLAY for a playlist the service does not hold waits here until that playlist is loaded.
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    /**
     * Created once and registered again for each pending load.
     */
    private BroadcastReceiver loadReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // A PLAY without a playlist id, or with the id of the playlist held, acts on the held
            // playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                playOtherPlaylist(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            advance(false);
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS with no playlist, or an empty one, is ignored.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        }
        // If the process is killed, the service is not recreated until another start intent
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A receiver left from a pending load is unregistered so it does not outlive the service.
        if (loadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loadReceiver);
        }
        // A scheduled retry is cancelled so it cannot create a player after destroy.
        handler.removeCallbacks(retry);
        releasePlayer();
        super.onDestroy();
    }

    //region Commands

    /**
     * Plays the track at index. -1, sent by a play button while the playlist has no current
     * track, resumes a paused track or else starts the current track, or the first. A track that
     * is already loaded is never restarted: paused, it resumes.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: -1 while Paused resumes. -1 while Stopped with current index 2 starts track 2.
        // -1 with no valid current index starts track 0.
        if (index == -1) {
            if (state == PlaybackState.Paused) {
                resume();
                return;
            }
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // When the same track is Preparing, Playing or Paused, only the index moves. Preparing and
        // Playing carry on untouched.
        if (state != PlaybackState.Stopped && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        startTrack(index);
    }

    private void pause() {
        autoResume = false;
        // Paused and Stopped are left as they are.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared reads this flag and stays Paused instead of starting.
            pauseWhenPrepared = true;
        }
    }

    private void resume() {
        // Without a prepared player there is nothing to start. This holds for a pause made during
        // Preparing until onPrepared runs.
        if (state == PlaybackState.Paused && prepared) {
            requestFocus();
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        autoResume = false;
        // A pending retry is removed so a stopped service cannot restart playback.
        handler.removeCallbacks(retry);
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        // A started service stops here, though Android keeps it alive while screens remain bound.
        stopSelf();
    }

    /**
     * Moves on after a NEXT request or the end of a track. A finished track repeats under
     * ONE_TRACK; at the last track the list ends (playback stops) unless it repeats ALL_TRACKS,
     * when it wraps to the first. The playlist's order is the order played, so a shuffled list
     * plays shuffled.
     */
    private void advance(boolean trackCompleted) {
        if (playlist == null || playlist.size() == 0) {
            stop();
            return;
        }
        int index = playlist.getCurrentIndex();
        Playlist.RepeatMode mode = getRepeatMode();
        // Example with 5 tracks at index 4: a finished track under ONE_TRACK restarts 4; OFF
        // stops; ALL_TRACKS calls next. A NEXT request is not a completion, so under ONE_TRACK it
        // still moves on.
        if (trackCompleted && mode == Playlist.RepeatMode.ONE_TRACK && playlist.isValidIndex(index)) {
            startTrack(index);
        } else if (index >= playlist.size() - 1 && mode != Playlist.RepeatMode.ALL_TRACKS) {
            stop();
        } else {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            startTrack(playlist.getCurrentIndex());
        }
    }

    /**
     * A PLAY for another playlist (the autoplay intent of a download): the playlist a manager last
     * loaded is used when it has that id and holds the track (an expanded one is handed over without
     * its tracks); otherwise the intent's LOAD request is sent and the track plays once the manager
     * broadcasts PLAYLIST_LOADED.
     */
    private void playOtherPlaylist(Intent intent, String playlistId, int index) {
        Playlist known = lastPlaylist;
        // -1 means the current track, so 0 is checked instead. If the known playlist lacks the
        // index, it is not used.
        known = known != null && known.isValidIndex(Math.max(index, 0)) ? known : null;
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Plays at once when the known playlist matches, or when there is no way to load (no LOAD
        // intent or prefix). play then acts on whatever playlist is held and returns silently when
        // there is none.
        if ((known != null && playlistId.equals(known.id)) || load == null || prefix == null) {
            if (known != null && playlistId.equals(known.id)) {
                setPlaylist(known);
            }
            play(index);
            return;
        }
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            // The title is shown while the load runs.
            setNowPlayingText(title);
        }
        // Created once. On later calls it is unregistered first, so it is never registered twice
        // and the filter for the new prefix replaces the old one.
        if (loadReceiver == null) {
            loadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent loaded) {
                    Playlist known = lastPlaylist;
                    // Both the broadcast's id and lastPlaylist must match. onPlaylistLoaded sets
                    // lastPlaylist before the broadcast is sent. After a match pendingPlaylistId
                    // is null, so later broadcasts do nothing.
                    if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID))
                            && known != null && pendingPlaylistId.equals(known.id)) {
                        pendingPlaylistId = null;
                        setPlaylist(known);
                        play(pendingIndex);
                    }
                }
            };
        } else {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loadReceiver);
        }
        // The manager's broadcast action is built from the prefix it was given.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(loadReceiver, filter);
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled LOAD intent clears the pending id, so a later PLAYLIST_LOADED cannot
            // start playback.
            pendingPlaylistId = null;
        }
    }

    //endregion

    //region Player

    private void startTrack(int index) {
        // Callers check that the playlist exists and the index is valid. Any pending retry and the
        // old player are cleared before a new player is made.
        handler.removeCallbacks(retry);
        releasePlayer();
        pauseWhenPrepared = false;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Falls back to the uri when the title is null or empty.
        setNowPlayingText((currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri);
        setState(PlaybackState.Preparing);
        // Receivers of TRACK_CHANGED already see the new index, item, text and Preparing state.
        send(new Intent(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        // A partial wake lock keeps the CPU running during playback; Android requires the
        // WAKE_LOCK permission for it.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The cache is checked only for remote files. Live streams always play from their URL.
            File cached = (currentItem.isRemote() && !currentItem.type.isLiveStream()) ? getCachedFile(currentItem.uri) : null;
            streaming = false;
            if (currentItem.isAsset()) {
                // An asset is opened as an offset and length inside the package file. openFd
                // throws for a compressed asset, and that IOException reaches fail.
                AssetFileDescriptor afd = getAssets().openFd(assetPath(playlist.folder, currentItem.uri));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                afd.close();
            } else if (cached != null) {
                player.setDataSource(cached.getAbsolutePath());
            } else {
                streaming = true;
                player.setDataSource(currentItem.uri);
            }
            // Returns at once. onPrepared or onError follows on the player's callbacks.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failures thrown before preparing take the same fail path as asynchronous errors.
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Success resets the count, so a later failure gets all MAX_RETRIES again.
        retryCount = 0;
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlaybackState.Paused);
            return;
        }
        requestFocus();
        mp.start();
        setState(PlaybackState.Playing);
        // Sends the starting position so screens begin their progress from the player's position.
        sendPosition(mp.getCurrentPosition());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        advance(true);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * A remote source is retried, after a pause, up to MAX_RETRIES times; any other failure, or
     * the last retry, stops the player and reports ERROR after the Stopped state, so the message
     * stays on the screens.
     */
    private void fail(String detail) {
        releasePlayer();
        // Example: failures at retryCount 0, 1 and 2 each schedule a retry, and the fourth
        // failure, at 3, gives up. Asset tracks fail at once.
        if (currentItem != null && currentItem.isRemote() && retryCount < MAX_RETRIES) {
            retryCount++;
            handler.postDelayed(retry, RETRY_DELAY_MS);
            return;
        }
        // Stopped is broadcast before ERROR, so the error message is the last thing screens
        // receive.
        setState(PlaybackState.Stopped);
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.player_error, nowPlayingText) + " (" + detail + ")");
        send(error);
    }

    /** A passing loss of focus pauses and arms auto-resume; a lasting loss pauses for good. */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // AUDIOFOCUS_LOSS pauses through pause, which clears autoResume. Every transient loss,
        // including one that allows ducking, pauses only while Playing and arms autoResume.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume) {
                autoResume = false;
                resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            pause();
        } else if (state == PlaybackState.Playing) {
            pause();
            autoResume = true;
        }
    }

    private void requestFocus() {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist's copy is kept in step for screens that read it.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        send(intent);
        if (newState == PlaybackState.Playing) {
            // Playing enters the foreground with a new notification showing the current text.
            // Paused leaves the foreground and keeps the notification; Stopped removes it.
            // Preparing leaves the foreground status as it was.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(newState == PlaybackState.Stopped);
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists only updates it, so this runs on every
            // build.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.player_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .build();
    }

    private void setNowPlayingText(String text) {
        // Null is stored and broadcast as "".
        nowPlayingText = (text != null) ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        send(intent);
    }

    private void sendPosition(int ms) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** An asset opens as folder + "/" + uri, or as the uri alone when there is no folder. */
    static String assetPath(String folder, String uri) {
        // Example: folder "jazz" and uri "a.mp3" give "jazz/a.mp3". A null or empty folder gives
        // "a.mp3".
        return (folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
    }

    /** The downloaded copy of a remote track, when caching is on and the file is there. */
    static File getCachedFile(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // Returns null unless there is a uri, a map is registered under CACHE_FILENAME, caching is
        // on, and the record is marked saved.
        if (uri == null || cache == null || !CachePrefs.isCachingEnabled() || !cache.isSaved(uri)) {
            return null;
        }
        File file = new File(cache.getPath(uri));
        // A record can outlive its file. Then the track streams from its URL instead.
        return file.exists() ? file : null;
    }

    //endregion

    //region Bound calls

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps this very instance. Handing over a playlist never starts playback. */
    public void setPlaylist(Playlist playlist) {
        // Nothing of the service's state is written into the playlist here. From now on, the
        // playlist's own repeatMode is the one getRepeatMode returns.
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    /** Preparing counts as playing; paused and stopped do not. */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while playing from the network, false for an asset or a downloaded copy. */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds, -1 while unknown. */
    public int getDuration() {
        // After release, player is null and prepared is false, so the guard also stops a null
        // dereference.
        return prepared ? player.getDuration() : -1;
    }

    /** Milliseconds, -1 while unknown. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            // A seek before preparation is dropped. The broadcast carries the requested position,
            // not the one the player reaches.
            player.seekTo(ms);
            sendPosition(ms);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The field is used only while no playlist is held. A playlist set later keeps its own
        // mode.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * The action getters let bound screens build start intents through the service instance.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    //endregion
}
