/*
 * Saves a registered cache map to app-private storage on IntentService's single worker thread.
 * Each start first puts the service in the foreground and then queues the intent. The handler
 * looks up the map by file name, writes it through writeCache, and sends a local broadcast that
 * names the file and tells whether the save worked. writeCache and startForeground are static so
 * that the updater service reuses them.
 */
package net.mivorio.dev353832.app351666;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under a file name to that file of the app's files
 * directory, then broadcasts SAVED (or ERROR). Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "net.mivorio.dev353832.app351666.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev353832.app351666.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before the intent is queued, so the service is in the foreground
        // while its work waits and runs.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        boolean saved = false;
        // When no map is registered under the name, the file is left untouched and ERROR is sent.
        if (cache != null) {
            try {
                writeCache(this, filename, cache);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // ERROR covers both a missing map and a failed write; the receiver cannot tell which.
        Intent broadcastIntent = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /** Writes the map to a temporary file first, so a failed save leaves the old file intact. */
    static void writeCache(Context context, String filename, AudioCacheMap cache) throws IOException {
        String tempName = filename + ".tmp";
        // MODE_PRIVATE truncates any temp file left from an earlier failed save.
        OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
        try {
            cache.write(out);
        } finally {
            // The stream is closed even when write throws. The exception then propagates, and the
            // rename is skipped.
            out.close();
        }
        File file = context.getFileStreamPath(filename);
        // A failed rename becomes an IOException, so callers send ERROR and the previous file
        // stays in place.
        if (!context.getFileStreamPath(tempName).renameTo(file)) {
            throw new IOException("Unable to write " + file.getPath());
        }
    }

    /** The notification a cache service shows while it runs in the foreground. */
    static void startForeground(Service service) {
        // Every cache service that calls this posts under the same notification id and the
        // "audio_cache" channel.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_updating_cache))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setOngoing(true)
                        .setShowWhen(false)
                        .build());
    }
}
