/*
 * Handles SET_DOWNLOADED requests one at a time on IntentService's worker thread. It uses the map
 * registered under the file name when there is one and edits it in place, so holders of that map
 * see the change at once. Otherwise it builds a map with the default capacity and fills it from
 * the file if the file exists. It then sets the item's path, saved flag and DOWNLOADED state, and
 * writes the map back through AudioCacheSaver.writeCache. The result is sent as a local broadcast.
 */
package net.mivorio.dev353832.app351666;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Marks an item downloaded in a cache that is not the current one: the map registered under the
 * file name, or else the one read from the file, gets the path, the saved flag and DOWNLOADED,
 * and is written back to the file. SAVED carries all the extras of the start intent (key, path
 * and the autoplay ones). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "net.mivorio.dev353832.app351666.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "net.mivorio.dev353832.app351666.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev353832.app351666.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "net.mivorio.dev353832.app351666.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "net.mivorio.dev353832.app351666.extra.KEY";
    private static final String EXTRA_PATH = "net.mivorio.dev353832.app351666.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        boolean saved = false;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // With no delete listener, any file evicted while the map is filled is deleted
                // without a report.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // A missing file starts the map empty instead of failing.
                if (getFileStreamPath(filename).exists()) {
                    InputStream in = openFileInput(filename);
                    try {
                        cache.read(in);
                    } finally {
                        in.close();
                    }
                }
            }
            // Path and saved flag are set before the status, because setStatus calls the status
            // listener. A listener on a registered map therefore finds the record already
            // complete.
            cache.setPath(key, path);
            cache.setSaved(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeCache(this, filename, cache);
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent broadcastIntent = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the start intent, so receivers get the file name, key,
        // path and any others the sender added.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
