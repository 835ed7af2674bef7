/*
 * Runs SetRingtoneService on the test thread and checks its effects through Robolectric's content
 * resolver shadow: the media store row it inserts, the bytes it writes into that row, the system
 * setting for the ringtone type, and the broadcast it answers with. The answers are collected in
 * order, so each test compares the whole sequence at the end. The remote case registers a download
 * cache with AudioCacheService and clears it in a finally block, so that later tests do not see
 * it.
 */
package net.mivorio.dev353832.app351666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** Sends the intent of Audio41078.setAsRingtone and checks the media store, the setting and the answer. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Action and extra names are this prefix plus a suffix, and the receiver strips the prefix off
     * answers.
     */
    private static final String PREFIX = "net.mivorio.dev353832.app351666.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the action suffixes of the received answers, in the order they came.
     */
    private final List<String> answers = new ArrayList<String>();

    /**
     * Registers a one-shot receiver, runs the service on this thread, then idles the main looper
     * so that the local broadcast is delivered.
     */
    private void setAs(AudioItem item, String folder, int type) {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // With DEFAULT in the filter, an answer sent with that category still matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent.getAction().substring(PREFIX.length()));
                // Unregistering after the first answer means each call records exactly one answer,
                // and receivers from earlier calls do not count later ones.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Without this idle the local broadcast is not delivered, and answers stays empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsAnAssetAsRingtoneNotificationAndAlarm() {
        // The list holds one asset track titled Low chime, with an empty third value.
        Playlist playlist = new Playlist.PlaylistBuilder("ringtones", "Ringtones").addTracks(new String[]{"chime_low.wav"},
                new String[]{"Low chime"}, new String[]{""}, new String[]{"ASSET"}).build();
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            // The shadow's insert answers with the id after the one set here.
            resolver.setNextDatabaseIdForInserts(i);
            // For example, with i = 0 the next id is set to 0, the insert returns id 1, and the
            // expected uri ends in /1.
            Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(i + 1));
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            // The stream collects whatever the service writes to that uri, so its size shows how
            // many bytes were copied.
            resolver.registerOutputStream(uri, copy);

            // The folder names the asset directory that the track's file is read from.
            setAs(playlist.getItem(0), "Audio41078/playlist_1", types[i]);

            // Insert statements pile up across rounds, so index i is this round's row.
            ContentValues values = resolver.getInsertStatements().get(i).getContentValues();
            assertTrue(values.getAsBoolean(flags[i]));
            assertEquals("Low chime", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals(844, copy.size());
            // The system setting for this type must point at the row just inserted.
            assertEquals(uri.toString(), Settings.System.getString(context.getContentResolver(), settings[i]));
        }
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", answers.toString());
    }

    @Test
    public void setsTheDownloadedCopyOfARemoteTrack() throws Exception {
        String url = "http://localhost:8080/b.mp3";
        // A five-byte file in the app's files directory acts as the downloaded copy of the url.
        File file = new File(context.getFilesDir(), "b.mp3");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{1, 2, 3, 4, 5});
        out.close();
        AudioCacheMap cache = new AudioCacheMap(8, null);
        // The cache maps the url to that file and marks it saved, which is how the service can
        // find a local copy.
        cache.setPath(url, file.getPath());
        cache.setSaved(url, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        Playlist playlist = new Playlist.PlaylistBuilder("ringtones", "Ringtones").addTracks(new String[]{url},
                new String[]{"B"}, new String[]{""}, new String[]{"REMOTE"}).build();
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The stream is registered at id 1, the uri the insert is expected to return here.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1"), copy);
        try {
            setAs(playlist.getItem(0), null, RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }

        assertEquals("[RINGTONE_SET]", answers.toString());
        // Five bytes, the size of the file written above, show that the downloaded copy was the
        // source.
        assertEquals(5, copy.size());
    }

    /** A remote track without a downloaded copy, and a missing asset, are answered with ERROR. */
    @Test
    public void answersErrorWithoutASourceFile() {
        Playlist playlist = new Playlist.PlaylistBuilder("ringtones", "Ringtones").addTracks(
                new String[]{"http://localhost:8080/a.mp3", "none.wav"}, new String[]{"A", "None"}, new String[]{"", ""},
                new String[]{"REMOTE", "ASSET"}).build();
        // No cache is registered at this point, so the remote track has no local file; none.wav is
        // not among the assets.
        setAs(playlist.getItem(0), null, RingtoneManager.TYPE_ALARM);
        setAs(playlist.getItem(1), "Audio41078/playlist_1", RingtoneManager.TYPE_ALARM);

        assertEquals("[ERROR, ERROR]", answers.toString());
        // After an error, no alarm setting is written.
        assertEquals(null, Settings.System.getString(context.getContentResolver(), Settings.System.ALARM_ALERT));
    }
}
