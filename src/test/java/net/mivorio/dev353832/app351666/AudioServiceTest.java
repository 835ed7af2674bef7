/*
 * Checks AudioService playback against Robolectric's shadow media player, with each Audio41081
 * asset track given a ten-second duration. playTrack and send call onStartCommand directly. The
 * receiver turns every state, now-playing text, position and error broadcast into a short string
 * in heard, so tests compare the sequence. idle moves the main looper's clock, which drives
 * preparation, playback position, track ends and retries. The bound instance is taken from the
 * service's binder.
 */
package net.mivorio.dev353832.app351666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Drives AudioService with the intents and bound calls of Audio41078 and reads its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "net.mivorio.dev353832.app351666.";
    /**
     * Duration in milliseconds that each asset track reports to the shadow player.
     */
    private static final int TRACK_MS = 10000;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order, such as "text Middle chime", a state name or "at 7000".
     */
    private final List<String> heard = new ArrayList<String>();
    private String errorMessage;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // Each asset track of the screen is described to the player as ten seconds long; an asset
        // is told apart by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : context.getAssets().list("Audio41081/playlist_4")) {
            AssetFileDescriptor afd = context.getAssets().openFd("Audio41081/playlist_4/" + file);
            // A preparation delay of 0 lets a track become prepared as soon as the looper runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
            afd.close();
        }
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PREFIX + "broadcast.POSITION_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps only the action's suffix, for example "STATE_CHANGED".
                String action = intent.getAction().substring(PREFIX.length() + "broadcast.".length());
                if (action.equals("STATE_CHANGED")) {
                    // valueOf followed by name checks that the extra names a PlaybackState
                    // constant; an unknown name throws.
                    heard.add(AudioService.PlaybackState.valueOf(intent.getStringExtra(PREFIX + "extra.STATE")).name());
                } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    heard.add("text " + intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
                } else if (action.equals("POSITION_CHANGED")) {
                    heard.add("at " + intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));
                } else {
                    errorMessage = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                    heard.add("ERROR");
                }
            }
        }, filter);

        service = Robolectric.buildService(AudioService.class).create().get();
        Intent bind = new Intent(PREFIX + "audio.action.START", null, context, AudioService.class);
        // Replaces the created instance with the one the binder refers to, the one a bound screen
        // would use.
        service = (AudioService) ((ServiceBinder) service.onBind(bind)).serviceRef.get();

        // The asset tracks of Audio41081 from its resources.
        playlist = PlaylistManagerTest.assetPlaylist(context, "Audio41081", 4);
        // PLAY intents that name the playlist "Audio41078" match this one.
        playlist.id = "Audio41078";
    }

    /** playTrack(index) of the screen: hand-over, then PLAY with TRACK_INDEX. */
    private void playTrack(int index) {
        playlist.setCurrentIndex(index);
        service.setPlaylist(playlist);
        // Resets the retry counter and turns auto-resume off before each start.
        service.retryCount = 0;
        service.setAutoResume(false);
        send(service.getPlayAction(), index);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, service.getClass());
        // Passing -2 leaves out the TRACK_INDEX extra; any other value is sent.
        if (trackIndex != -2) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Runs posted work now without moving the clock.
        idle(0);
    }

    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String lastState() {
        return playlist.playerState.name();
    }

    @Test
    public void playsAnAssetTrack() {
        playTrack(1);

        // The title broadcast comes before the state changes, and playback reports position 0 once
        // started.
        assertEquals("[text Middle chime, Preparing, Playing, at 0]", heard.toString());
        assertEquals("Middle chime", service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertEquals(TRACK_MS, service.getDuration());
        idle(3000);
        // After a screen's test in the same run the player's clock may run some ms ahead.
        assertEquals(3000, service.getPosition(), 500);
        // The seek is confirmed by a POSITION_CHANGED broadcast of 7000.
        service.seekTo(7000);
        idle(0);
        assertTrue(heard.contains("at 7000"));
        assertEquals(7000, service.getPosition(), 500);
    }

    @Test
    public void pausesAndResumes() {
        playTrack(0);
        idle(2000);
        send(service.getPauseAction(), -2);
        assertTrue(service.isPaused() && !service.isPlaying());
        // Two more seconds pass while paused, and the position must not move.
        idle(2000);

        // The play button sends the playlist's current index: the paused track resumes.
        heard.clear();
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals("[Playing]", heard.toString());
        assertEquals(2000, service.getPosition(), 500);
    }

    @Test
    public void stops() {
        playTrack(0);
        send(service.getStopAction(), -2);

        assertTrue(service.isStopped() && !service.isPrepared());
        assertEquals("Stopped", lastState());
        // After stop, getPosition reports -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playTrack(2);
        // With OFF, next on the last of three tracks stops instead of moving, and the index stays
        // 2.
        send(service.getNextAction(), -2);
        assertEquals("Stopped", lastState());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playTrack(2);
        // ALL_TRACKS wraps next from 2 to 0 and previous from 0 back to 2.
        send(service.getNextAction(), -2);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -2);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("High chime", service.getNowPlayingText());

        // A manual next leaves ONE_TRACK aside.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Previous moves 2 to 1 and next moves back to 2, both ignoring the repeat of one track.
        send(service.getPreviousAction(), -2);
        send(service.getNextAction(), -2);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
    }

    /** The end of a track: ONE_TRACK repeats it, ALL_TRACKS wraps, OFF stops at the end. */
    @Test
    public void aFinishedTrackAdvancesByTheRepeatRule() {
        playTrack(2);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // One full track length: ONE_TRACK starts track 2 again.
        idle(TRACK_MS);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The next end wraps from 2 to 0.
        idle(TRACK_MS);
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Three lengths play tracks 0, 1 and 2, and with OFF the end of the last one stops
        // playback.
        idle(3 * TRACK_MS);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Stopped", lastState());
    }

    /** A remote source that fails is retried MAX_RETRIES times, then ends in ERROR after Stopped. */
    @Test
    public void aFailingSourceEndsInError() {
        String url = "http://localhost:8080/missing.mp3";
        // The shadow player throws this IOException when this exact URL is set as the source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("404"));
        playlist = new Playlist.PlaylistBuilder("remote", "Remote").addTracks(new String[]{url},
                new String[]{"Gone"}, new String[]{""}, new String[]{"REMOTE"}).build();
        playTrack(0);
        // The first attempt already counts as one.
        assertEquals(1, service.retryCount);
        // Enough clock for every retry delay to run out.
        idle((int) (AudioService.MAX_RETRIES * AudioService.RETRY_DELAY_MS));

        assertEquals(AudioService.MAX_RETRIES, service.retryCount);
        assertEquals("[Stopped, ERROR]", heard.subList(heard.size() - 2, heard.size()).toString());
        // The message names the track title and the cause.
        assertTrue(errorMessage, errorMessage.contains("Gone") && errorMessage.contains("404"));
    }

    @Test
    public void aMissingAssetFailsAtOnce() {
        // "none.wav" is not among the assets.
        playlist = new Playlist.PlaylistBuilder("assets", "Assets").addTracks(new String[]{"none.wav"},
                new String[]{"None"}, new String[]{""}, new String[]{"ASSET"}).build();
        playTrack(0);

        // A missing asset is not retried.
        assertEquals(0, service.retryCount);
        assertTrue(service.isStopped());
        assertEquals("ERROR", heard.get(heard.size() - 1));
    }

    /** The autoplay PLAY of a download names its playlist: the one a manager loaded is taken up. */
    @Test
    public void playsTheTrackOfTheNamedPlaylist() {
        service.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        // Makes this playlist known to AudioService through its static hand-over.
        AudioService.onPlaylistLoaded(playlist);
        Intent intent = new Intent(PREFIX + "audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
        intent.putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio41078");
        service.onStartCommand(intent, 0, 1);
        idle(0);
        // Clears the static hand-over again after use.
        AudioService.onPlaylistLoaded(null);

        // The service takes over the same instance.
        assertTrue(service.getPlaylist() == playlist);
        assertEquals("High chime", service.getNowPlayingText());
        assertEquals("Playing", lastState());
    }

    /** A remembered playlist that does not hold the track (here one without tracks): the PLAY loads the saved one. */
    @Test
    public void playsTheTrackOfAPlaylistThatWasJustExpanded() throws IOException {
        // Writes the playlist under the file name the load intent reads.
        new Playlist.Loader(playlist).save(context, "Audio41078_playlist.json");
        // An expanded playlist with the right id but no tracks, so it cannot supply track 2.
        AudioService.onPlaylistExpanded(new Playlist.PlaylistBuilder("Audio41078", "Audio41078").build());
        Intent intent = new Intent(PREFIX + "audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
        intent.putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio41078");
        intent.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio41078_PlaylistManager.getActionPrefix());
        intent.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                Audio41078_PlaylistManager.createLoadIntent(context, "Audio41078_playlist.json"), 0));
        service.onStartCommand(intent, 0, 1);
        // Handling PLAY started the playlist manager with the load intent, which is taken from the
        // queue here.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Runs the manager on this thread so the load happens before idling.
        Robolectric.buildIntentService(Audio41078_PlaylistManager.class, load).create().handleIntent();
        idle(0);
        AudioService.onPlaylistLoaded(null);

        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("High chime", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    /** A passing focus loss pauses and resumes by itself, unless a screen turned auto-resume off. */
    @Test
    public void autoResumeAfterAPassingFocusLoss() {
        playTrack(0);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("Playing", lastState());

        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Auto-resume turned off between the loss and the gain keeps the player from resuming.
        service.setAutoResume(false);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());
    }
}
