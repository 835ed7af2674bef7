/*
 * Runs on the IntentService worker thread one request at a time, so the file read stays off the
 * main thread. Every request ends in exactly one local broadcast. Its action comes from a result
 * variable that starts at ERROR and moves to FILE_NOT_FOUND or LOADED as checks pass. The map is
 * sized by AudioCacheService's default cache size.
 */
package net.mivorio.dev353832.app351666;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files directory into a new AudioCacheMap, registers it with
 * AudioCacheService under the file name and then broadcasts LOADED (or FILE_NOT_FOUND / ERROR).
 * The MERGE_AND_DELETE extra is echoed back.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "net.mivorio.dev353832.app351666.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "net.mivorio.dev353832.app351666.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "net.mivorio.dev353832.app351666.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_MERGE_AND_DELETE = "net.mivorio.dev353832.app351666.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Starts as ERROR, so a null or empty name and an IOException both end in the error
        // broadcast.
        String result = BROADCAST_ERROR;
        if ((filename != null) && (filename.length() > 0)) {
            // A missing file is reported separately, without trying to open it.
            if (!getFileStreamPath(filename).exists()) {
                result = BROADCAST_FILE_NOT_FOUND;
            } else {
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    InputStream in = openFileInput(filename);
                    try {
                        cache.read(in);
                    } finally {
                        // Closed in finally so the stream is freed even when read throws.
                        in.close();
                    }
                    // Registration happens only after a complete read, so a partly read map is
                    // never registered.
                    AudioCacheService.registerCache(filename, cache);
                    result = BROADCAST_LOADED;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // Defaults to false when the request carried no flag.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
