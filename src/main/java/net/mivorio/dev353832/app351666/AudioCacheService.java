/*
 * Keeps one in-memory map of cached audio items as the current cache, loads and saves that map to
 * named files through separate loader and saver services, and starts, tracks and cancels downloads
 * through a downloader service. Results come back as local broadcasts to four inner receivers,
 * registered in onCreate and unregistered in onDestroy. Each receiver updates currentCache, the
 * pendingDownloads set and the activeDownloads counter, then sends this service's own broadcast
 * actions for listeners in the app. Starting a download raises a foreground notification and
 * increments activeDownloads, and the result of a tracked download decrements it; at zero, unsaved
 * changes are saved and foreground mode ends. Whether a save is needed comes from comparing
 * lastChangeTime with lastSaveTime, and the static caches map lets maps be found by file name from
 * anywhere in the process.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages access to the current cached media collection. Loads and
 * saves current media cache to/from file. Also performs downloads.
 */
public class AudioCacheService extends Service implements AudioLoader {
    /**
     * Static, so it is shared by every instance of the service in the process. It stays null until
     * registerCache first creates it as a ConcurrentHashMap, and getCache returns null while it is
     * null.
     */
    private static Map<String, AudioCacheMap> caches = null;
    /**
     * Equal times count as saved. For example, with a change at 1000 and a confirmed save that
     * started at 900, lastSaveTime becomes 900, which is below 1000, so this still returns true
     * and the next saveIfChanged writes again.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Always saves currentCache, whatever name is passed. startSaver ignores a null or empty name
     * and a name whose save is already running.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Only asks the downloader to cancel. The item's CANCELLED status and the activeDownloads
     * decrement happen later, when FileDownloaderReceiver gets the downloader's CANCELLED
     * broadcast.
     */
    public void cancelDownload(String fromUri) {
        if (currentCache == null) {
            return;
        }

        if ((fromUri == null) || (fromUri.length() == 0)) {
            return;
        }

        // Only QUEUED and DOWNLOADING items have a downloader job to stop. Any other state,
        // including items the map does not hold, returns without sending anything.
        CacheItem.CacheState existingState = currentCache.getStatus(fromUri);
        if ((existingState != CacheItem.CacheState.QUEUED) &&
                (existingState != CacheItem.CacheState.DOWNLOADING)) {
            // Nothing to cancel
            return;
        }

        // The intent names both the cancel action and the FileDownloader component, so it goes
        // straight to that service. The cache file name lets the downloader's reply be matched to
        // the current cache.
        Intent downloaderIntent = new Intent(
                DOWNLOADER_ACTION_CANCEL,
                null,
                getApplicationContext(),
                FileDownloader.class);
        downloaderIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        startService(downloaderIntent);
    }

    /**
     * This setter and the three below do nothing while currentCache is null, which is the case
     * after onDestroy. Without a map, the calls are simply dropped.
     */
    public void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    public void setItemSizeAndStatus(String fromUri, int byteCount, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(fromUri, byteCount, status);
        }
    }

    public void setItemSize(String fromUri, int byteCount) {
        if (currentCache != null) {
            currentCache.setSize(fromUri, byteCount);
        }
    }

    public void setItemFlag(String fromUri, boolean saved) {
        if (currentCache != null) {
            currentCache.setSaved(fromUri, saved);
        }
    }

    /**
     * Handles the five downloader actions registered in onCreate. An item is acted on when the
     * broadcast names the current cache file, or when the current map holds its URI. A broadcast
     * without a cache file name therefore depends on hasItem alone.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String downloadCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // False when the downloader sent no cache file name. A download started for another
            // cache file, before a cache switch, also gives false.
            boolean isCurrentCache = ((downloadCacheFilename != null) && (downloadCacheFilename.equals(currentFilename)));

            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((isCurrentCache) || (currentCache.hasItem(fromUri))) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Marking the item DOWNLOADING and adding it to pendingDownloads lets the
                        // later DOWNLOADED, CANCELLED or ERROR result count against
                        // activeDownloads, even if the current cache file has changed by then.
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                        // Rebroadcast under this service's own action so app listeners need only
                        // know AudioCacheService actions. The target path is passed through
                        // unchanged and may be null.
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }

                } // end valid item id
            }
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((isCurrentCache) || (currentCache.hasItem(fromUri))) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is marked saved before its status becomes DOWNLOADED, so a
                        // listener woken by the status change already sees it as saved.
                        currentCache.setSaved(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Only stop foreground if this is from the current cache or a download we started
                        boolean isActiveDownload =
                                ((isCurrentCache) || (isPendingDownload(fromUri)));

                        // The PendingIntent given to downloadItem travels with the download and is
                        // sent here. If its sender has cancelled it, the CanceledException is
                        // ignored and playback does not start.
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay) {
                            PendingIntent playAction = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (playAction != null) {
                                try {
                                    playAction.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // This removal must come after isActiveDownload is computed above.
                        // Removing first would make isPendingDownload false and skip the counter
                        // decrement for a download started under another cache file.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // The set goes back to null when empty, so isPendingDownload can
                                // return early. addPendingDownload creates it again when needed.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Below zero is clamped to 0, so an extra result cannot leave the counter
                        // negative. When the last tracked download ends, changes are saved and
                        // stopForeground(true) also removes the progress notification.
                        if (isActiveDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs whether or not the current-map block above ran. A download that
                    // belonged to another cache file is recorded in that file by
                    // AudioCacheUpdater, whose result comes back to AudioCacheUpdaterReceiver.
                    if (!isCurrentCache) {
                        // Downloaded an item belonging to a different audio cache.
                        // Dispatch a command to update that cache with the downloaded status.
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // All three values must be non-empty. Without a target file, key and path,
                        // there is nothing to record, so the broadcast is dropped.
                        if ((downloadCacheFilename != null) && (!downloadCacheFilename.isEmpty()) &&
                                (fromUri != null) && (!fromUri.isEmpty()) &&
                                (toPath != null) && (!toPath.isEmpty())) {

                            Intent updateDownloadedIntent = new Intent(
                                    UPDATER_ACTION_SET_DOWNLOADED,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null) {
                                // The downloader's extras, including any autoplay flag and
                                // PendingIntent, are copied first. The key and path set after them
                                // then take precedence over copied extras with the same names.
                                updateDownloadedIntent.putExtras(intent.getExtras());
                            }
                            updateDownloadedIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, downloadCacheFilename);
                            updateDownloadedIntent.putExtra(EXTRA_KEY, fromUri);
                            updateDownloadedIntent.putExtra(EXTRA_PATH, toPath);
                            // ContextCompat calls startForegroundService on API 26 and above, and
                            // startService on lower levels.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateDownloadedIntent);
                        }
                    }
                } // end valid item id
            }
            // Progress only updates the notification and sends no broadcast. Missing byte extras
            // default to 0.
            if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((isCurrentCache) || (currentCache.hasItem(fromUri))) {
                        long downloaded = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String toFilename = "";
                        if (toPath != null) {
                            toFilename = toPath;
                            // Keeps only the file name. For "/data/cache/a.mp3" the last '/' is at
                            // index 11, so substring(12) gives "a.mp3". A backslash is searched
                            // only when no '/' exists, and a path with neither is shown whole.
                            int lastPathSeparator = toFilename.lastIndexOf('/');
                            if (lastPathSeparator < 0) {
                                lastPathSeparator = toFilename.lastIndexOf('\\');
                            }
                            if (lastPathSeparator >= 0) {
                                ++lastPathSeparator;
                                toFilename = toFilename.substring(lastPathSeparator);
                            }
                        }

                        // The shared builder is reused, so this content text stays until the next
                        // update or downloadItem resets it. The long byte counts are narrowed to
                        // int for setProgress.
                        NotificationCompat.Builder builder = getDownloadNotificationBuilder()
                                .setContentText(toFilename)
                                .setProgress((int)total, (int)downloaded, false);
                        Notification notification = builder.build();
                        // Posting with the same id as startForeground updates the foreground
                        // notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // The status becomes CANCELLED, and the counter handling matches the DOWNLOADED case,
            // but no broadcast is sent to app listeners for a cancelled download.
            if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((isCurrentCache) || (currentCache.hasItem(fromUri))) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if ((isCurrentCache) || (isPendingDownload(fromUri))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // The status becomes ERROR. A downloader message, when present, is rebroadcast in
            // EXTRA_FILE; otherwise broadcastError sends an empty EXTRA_FILE.
            if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((isCurrentCache) || (currentCache.hasItem(fromUri))) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage =
                                intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // Error results release the download slot just like completed ones.
                        // Otherwise activeDownloads would never reach zero and the service would
                        // stay in the foreground.
                        if ((isCurrentCache) || (isPendingDownload(fromUri))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for the results of {@link AudioCacheSaver}. See {@link #onCreate()}
     * and {@link #onDestroy()} where the receiver is registered and unregistered.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the result of the save this service is waiting for is acted on; results for
                // other file names are dropped. lastSaveTime takes the time the save started, so
                // hasUnsavedChanges stays true for a change made while the save ran.
                if ((filename != null) && (filename.equals(savingFilename))) {
                    lastSaveTime = saveStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Clearing savingFilename lets startSaver accept the same name again. The
                    // explicit clear of pendingFilename after startLoader covers the case where
                    // startLoader skipped the load because that name was already loading.
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }

            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                // Saving cancelled
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled save leaves lastSaveTime unchanged, so hasUnsavedChanges stays true
                // and a later saveIfChanged tries again.
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A failed save is reported with an empty EXTRA_FILE and, as with cancellation,
                // leaves the changes counted as unsaved.
                if ((filename != null) && (filename.equals(savingFilename))) {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Receives results of AudioCacheUpdater, which records downloads into cache files other than
     * the current one. Only keys still in pendingDownloads change activeDownloads; others are at
     * most rebroadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Autoplay here uses the PendingIntent that FileDownloaderReceiver copied into the
            // updater intent along with the downloader's extras.
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    String toPath = intent.getStringExtra(EXTRA_PATH);
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent playAction = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playAction != null) {
                            try {
                                playAction.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED. The pending branch also releases the
                    // download slot, and may save and leave foreground mode when it was the last
                    // one.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, toPath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }

            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                // Cancelled and failed updates send no broadcast. They only release the slot of a
                // download this service still tracks.
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Broadcast receiver for the results of {@link AudioCacheLoader}. See {@link #onCreate()}
     * and {@link #onDestroy()} where the receiver is registered and unregistered.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles loader results. Plain loads complete cache selection for the current file;
         * merge-and-delete loads fold another file's entries into the current map and retire that
         * file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (LOADER_BROADCAST_LOADED.equals(action)) {
                // The flag is read from the loader's broadcast, so it reflects the intent that
                // mergeAndDeleteCache sent.
                boolean mergeAndDelete =
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                boolean actOnLoaded = false;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (mergeAndDelete) {
                        // Merge the loaded cache with the current one, make it current,
                        // then delete its file and forget it.
                        if (!filename.equals(currentFilename)) {
                            // Only acts when a map is registered under the loaded file name. If
                            // none is registered, actOnLoaded stays false and nothing is broadcast
                            // or deleted.
                            AudioCacheMap loadedCache = getCache(filename);
                            if (loadedCache != null) {
                                if (loadedCache != null) {
                                    loadedCache.deleteListener = deleteListener;
                                    loadedCache.statusListener = cacheListener;
                                    if ((loadedCache != currentCache) && (currentCache != null)) {
                                        // The loaded map takes in the current entries and then
                                        // becomes current. It is then registered under
                                        // currentFilename, so the current name resolves to the
                                        // merged map.
                                        loadedCache.merge(currentCache);
                                    }
                                    currentCache = loadedCache;
                                    registerCache(currentFilename, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously through
                                // FileDeleter, and its result is ignored.
                                File loadedCacheFile = getFileStreamPath(filename);

                                if (loadedCacheFile.exists()) {
                                    new FileDeleter(new FileDeleter.Callback() {
                                        @Override
                                        public void onComplete(boolean deleted) {}

                                    }).execute(loadedCacheFile.getAbsolutePath());
                                }
                                // The flag stops mergeAndDeleteCache from loading this file again.
                                // Removing the static entry drops the now-merged map from the
                                // registry.
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                                actOnLoaded = true;
                            }
                        }

                    } else if (filename.equals(currentFilename)) {
                        // Passing true keeps the entries already in the current map by merging
                        // them into the loaded one. lastChangeTime is then bumped so the combined
                        // result counts as unsaved.
                        activateCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // The currentCache may be different
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // A load for a name that is no longer current is dropped; only
                        // loadingFilename is cleared so the same name can be loaded again.
                        loadingFilename = "";
                    }
                }

                if (actOnLoaded) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                }

            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                // Only the load this service is waiting on is reported as cancelled. A mismatched
                // name is ignored.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }

            } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing merge source is flagged so later mergeAndDeleteCache calls skip it. A
                // plain load that is missing is reported as an error instead.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }

            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Merge-mode errors are dropped without flagging the file, so a later
                // mergeAndDeleteCache may try the same file again.
                if (!mergeAndDelete &&
                        filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the load in progress, or "" once onCreate has run and no load is running.
     * startLoader refuses to start the same name twice.
     */
    private String loadingFilename;
    /**
     * Cleared by startLoader and by the loader and saver receivers. A non-empty value is loaded
     * once the running save finishes.
     */
    private String pendingFilename = "";
    /**
     * "" until a cache is selected. Saves and loads given an empty name fall back to this value in
     * onStartCommand.
     */
    private String currentFilename = "";
    /**
     * Taken from saveStartTime when the saver confirms, so changes made during a save keep
     * hasUnsavedChanges true.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Set by cacheListener on every status change and by the loader receiver after a load.
     */
    private long lastChangeTime;
    /**
     * Name of the save in progress. Only a saver result carrying this name is acted on.
     */
    private String savingFilename;
    /**
     * External status listener. cacheListener calls it after sending its broadcast, when it is
     * non-null.
     */
    private AudioLoader.StatusListener listener;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of started downloads whose result has not yet been handled; clamped at 0 by the
     * result handlers.
     */
    private int activeDownloads;

    LocalBroadcastManager broadcastManager;
    /**
     * Holds the URIs of downloads this service started or saw begin. It is null when empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Each call must be matched by one decrement in a result handler; otherwise stopForeground is
     * never reached.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Created once and shared, so text and progress set by one caller stay on the builder for the
     * next build.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns whether a download for the item is pending.
     * @return {@code true} if the item is pending a download start or completion.
     */
    boolean isPendingDownload(String fromUri) {
        // Null-safe on both the set and the URI, so callers need no checks of their own.
        return ((pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri)));
    }

    /**
     * Keep track of the fromUri for any file currently being downloaded or queued to download.
     * @param fromUri Uri of the file being downloaded or queued to download
     */
    private void addPendingDownload(String fromUri) {
        // ArraySet keeps memory small for the few downloads usually pending at once.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Registers an in-memory cache map under its file name, or removes the entry when the
     * cache is {@code null}.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // A null or empty name is ignored. A null cache removes the entry instead of storing null.
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (cache != null) {
                    // Put the cache in the cache map
                    caches.put(filename, cache);
                } else {
                    // Remove the cache from the cache map
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;

        if (filename != null && filename.length() > 0) {
            // Attempt to find the cache in the cache map
            if (caches != null) {
                cache = caches.get(filename);
            }
        }

        return cache;
    }

    /**
     * Prefix of the shared preference flags marking cache files that were not found or were
     * already merged and deleted.
     */
    static String NOTFOUND_PREFIX = "notfound_";

    /**
     * Writes to the private preferences file named by SERVICE_NAME. apply() commits to disk
     * asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    SERVICE_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_PREFIX + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for a null or empty name, and for any name never marked.
     */
    private static boolean isMarkedNotFound(Context context, String key) {
        boolean markedNotFound = false;
        if (key != null && key.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    SERVICE_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                markedNotFound = sharedPref.getBoolean(NOTFOUND_PREFIX + key, false);
            }
        }
        return markedNotFound;
    }

    /**
     * loadingFilename is set before startService, so a loader result that arrives after it can be
     * matched to this request.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, filename);

            loadingFilename = filename;
            startService(loaderIntent);

            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * The saver intent carries only the file name; the map itself is first registered under that
     * name. Starting a save for a different name replaces savingFilename, so the result of the
     * earlier save is then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 &&
                cache != null && !filename.equals(savingFilename)) {

            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saverIntent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            // This start time, not the confirmation time, becomes lastSaveTime when the saver
            // reports success.
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Shared by every map this service creates or adopts. It turns deletion results into DELETED
     * or error broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener above is already set here.
     * cacheListener, declared below, is still null at this point and is attached in onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * The same fixed size is used for every map created in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    // Observe status updates of individual items to provide global status of changes to all caches
    private AudioLoader.StatusListener cacheListener = new AudioLoader.StatusListener() {
        @Override
        public void onStatusChanged(String itemId, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            // Item updated, send broadcast
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, itemId);
            broadcastManager.sendBroadcast(intent);

            // Call registered listener
            if (listener != null) {
                listener.onStatusChanged(itemId, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // broadcastManager must be set before any receiver is registered or any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.setStorage(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 on, notifications need an existing channel, so the channel is created before
        // any download notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);

            // Low importance and no lights or vibration keep download progress silent and hidden
            // on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);

            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }


        // Replacing the shared EMPTY instance keeps this service's listener from being attached to
        // that shared map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = cacheListener;

        // Each receiver is created and registered once. The null checks match onDestroy, which
        // nulls each receiver after unregistering it.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            intentFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            intentFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            intentFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            intentFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
            intentFilter.addAction(SAVER_BROADCAST_CANCELLED);
            intentFilter.addAction(SAVER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
            intentFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            intentFilter.addAction(LOADER_BROADCAST_CANCELLED);
            intentFilter.addAction(LOADER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            intentFilter.addAction(UPDATER_BROADCAST_CANCELLED);
            intentFilter.addAction(UPDATER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first. The save started below still runs, but its result no
        // longer reaches this service.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Started before currentCache is cleared, so the last changes are handed to the saver
        // along with the map.
        saveIfChanged();

        // Detaching the listeners stops a map kept in the static registry from calling back into
        // this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. ACTION_START and ACTION_SET_ITEM do nothing beyond
        // keeping the service started.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing file name falls back to the current cache file; if that is also
            // empty, startSaver or startLoader ignores the request.
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With EXTRA_ONLY_IF_CHANGED set, the save happens only when hasUnsavedChanges is
            // true; without it, every request saves.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent playAction = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            downloadItem(fromUri, overwrite, autoPlay, playAction);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Selecting the current name does nothing. With no current name, the existing entries are
     * adopted under the new name; for example, three items held before any selection are kept and
     * later merged with the loaded file. Otherwise the old cache is saved under its own name and
     * the new one starts without the old entries.
     */
    public void selectCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    activateCache(filename, true);
                    return;
                }
                persistCurrentCache();
            }

            activateCache(filename, false);
        }
    }

    /**
     * The downloader, saver, loader and updater strings below are the actions that onCreate
     * registers for, and the commands sent to those services.
     */
    private static final String SERVICE_NAME = "AudioCacheService";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    public static final String ACTION_START = "net.mivorio.dev353832.app351666.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "net.mivorio.dev353832.app351666.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "net.mivorio.dev353832.app351666.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "net.mivorio.dev353832.app351666.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "net.mivorio.dev353832.app351666.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "net.mivorio.dev353832.app351666.AudioCache.action.DELETE";

    public static final String EXTRA_FILENAME = "net.mivorio.dev353832.app351666.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "net.mivorio.dev353832.app351666.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FROM_URI = "net.mivorio.dev353832.app351666.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "net.mivorio.dev353832.app351666.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "net.mivorio.dev353832.app351666.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "net.mivorio.dev353832.app351666.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "net.mivorio.dev353832.app351666.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "net.mivorio.dev353832.app351666.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev353832.app351666.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev353832.app351666.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev353832.app351666.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev353832.app351666.extra.TOTAL_BYTES";
    private static final String EXTRA_KEY = "net.mivorio.dev353832.app351666.extra.KEY";
    private static final String EXTRA_PATH = "net.mivorio.dev353832.app351666.extra.PATH";
    private static final String EXTRA_MERGE_AND_DELETE = "net.mivorio.dev353832.app351666.extra.MERGE_AND_DELETE";

    private static final String BROADCAST_ERROR = "net.mivorio.dev353832.app351666.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_SAVED = "net.mivorio.dev353832.app351666.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_LOADED = "net.mivorio.dev353832.app351666.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_DOWNLOADING = "net.mivorio.dev353832.app351666.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DELETED = "net.mivorio.dev353832.app351666.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_DOWNLOADED = "net.mivorio.dev353832.app351666.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "net.mivorio.dev353832.app351666.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_CANCELLED = "net.mivorio.dev353832.app351666.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_STATUS_CHANGE = "net.mivorio.dev353832.app351666.AudioCache.broadcast.STATUS_CHANGE";

    private static final String DOWNLOADER_ACTION_CANCEL = "net.mivorio.dev353832.app351666.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "net.mivorio.dev353832.app351666.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "net.mivorio.dev353832.app351666.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "net.mivorio.dev353832.app351666.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "net.mivorio.dev353832.app351666.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "net.mivorio.dev353832.app351666.FileDownloader.broadcast.ERROR";

    private static final String SAVER_BROADCAST_SAVED = "net.mivorio.dev353832.app351666.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "net.mivorio.dev353832.app351666.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "net.mivorio.dev353832.app351666.AudioCacheSaver.broadcast.ERROR";

    private static final String LOADER_BROADCAST_LOADED = "net.mivorio.dev353832.app351666.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "net.mivorio.dev353832.app351666.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "net.mivorio.dev353832.app351666.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "net.mivorio.dev353832.app351666.AudioCacheLoader.broadcast.ERROR";

    private static final String UPDATER_ACTION_SET_DOWNLOADED = "net.mivorio.dev353832.app351666.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED = "net.mivorio.dev353832.app351666.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "net.mivorio.dev353832.app351666.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "net.mivorio.dev353832.app351666.AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_FILE = "net.mivorio.dev353832.app351666.extra.FILE";
    public static final String EXTRA_TO_PATH = "net.mivorio.dev353832.app351666.extra.TO_PATH";
    public static final String EXTRA_STATUS = "net.mivorio.dev353832.app351666.extra.STATUS";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev353832.app351666.extra.ERROR_MESSAGE";

    /**
     * Skips files already flagged and the current file. The outcome arrives at
     * AudioCacheLoaderReceiver with the merge flag set.
     */
    public void mergeAndDeleteCache(String filename) {
        if ((filename.length() > 0) &&
                (!isMarkedNotFound(this, filename))) {

            if (!filename.equals(currentFilename)) {

                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, filename);
                loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);

                // This starts the merge and delete process. The process is async and completes
                // when the loader broadcasts its result.
                startService(loaderIntent);
            }
        }
    }

    /**
     * If no map is registered for the file, the current map when useFileCache is true, else an
     * empty one, is registered and becomes current while the loader reads the file, and the loaded
     * result calls this again with useFileCache true.
     * Otherwise the registered map gets this service's listeners and becomes current, first taking
     * the current entries when useFileCache is true.
     */
    private void activateCache(String filename, boolean useFileCache) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            // The cache hasn't been loaded yet; start with the current entries or an empty one and
            // load it from file
            if (!useFileCache || currentCache == null) {
                // Without useFileCache the old entries are not carried over, so the file loads
                // into a fresh, empty map.
                currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            }
            currentCache.statusListener = cacheListener;
            registerCache(filename, currentCache);
            startLoader(filename);

        } else {
            // There is an in-memory representation of the cache already loaded
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheListener;

            if (useFileCache && currentCache != null && newCache != currentCache) {
                newCache.merge(currentCache);
            }
            currentCache = newCache;
        }
        // Set in both branches, after the map is chosen, so currentFilename and currentCache
        // always change together here.
        currentFilename = filename;

    }

    /**
     * Registering first keeps the static registry pointing at the map being saved under the old
     * name.
     */
    private void persistCurrentCache() {
        registerCache(currentFilename, currentCache);
        saveCache(currentFilename);
    }

    /**
     * Saves to currentFilename. An empty current name is ignored by startSaver, leaving the
     * changes unsaved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Sends an error with an empty EXTRA_FILE, for failures that have no item or message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the downloader error path, which puts its message in EXTRA_FILE, this puts the
     * message in EXTRA_ERROR_MESSAGE and the item in EXTRA_FILE.
     */
    void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String itemId, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, itemId);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String itemId, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, itemId);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent in place of DOWNLOADED when the file is already on disk, so no download was started.
     */
    private void broadcastAlreadyInCache(String itemId, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, itemId);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Plain download: no overwrite, no autoplay.
     */
    public boolean queueDownload(String fromUri) {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Returns true for a pending or already-cached item, and after starting a download. Returns
     * false with no map, with an empty URI, or with caching disabled. Only the started case raises
     * the notification and increments activeDownloads.
     */
    public boolean downloadItem(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayAction) {

        // Have pending download?
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (currentCache == null) {
            return false;
        }

        if ((fromUri == null) || (fromUri.length() == 0)) {
            return false;
        }

        if (!overwrite) {
            // A saved item whose file is gone is downloaded again; only a saved item whose file
            // still exists is skipped.
            if (currentCache.isSaved(fromUri)) {
                String path = currentCache.getPath(fromUri);
                File f = new File(path);
                if (f.exists()) {
                    // Skip download, already in cache
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);

                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
        }

        if (!CachePrefs.isCachingEnabled()) {
            return false;
        }

        // The foreground notification is raised, and activeDownloads increased, only here, after
        // the checks above, for a download that is started. Its result lowers the count again.
        showForegroundNotification(getDownloadNotificationBuilder()
                .setContentText("")
                .build());

        // QUEUED is set before the downloader starts. DOWNLOADING is set when the downloader
        // reports that it began.
        currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        File cacheDir = new File(currentCache.getDirectory());
        // Creates the cache directory and any missing parents before the downloader writes there.
        cacheDir.mkdirs();

        String defaultPath = currentCache.getDefaultPath(fromUri);
        // The item's path is fixed to the default before the intent reads it back from the map.
        currentCache.setPath(fromUri, defaultPath);

        Intent downloaderIntent =
                new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloaderIntent.putExtra(EXTRA_TO_PATH, currentCache.getPath(fromUri));
        // All cached files should be audio
        downloaderIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

        if (autoPlayAction != null) {
            downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayAction);
        }

        downloaderIntent.putExtra(EXTRA_OVERWRITE, overwrite);

        // text/html is listed as unacceptable, which together with the audio Accept header makes
        // the downloader reject HTML pages.
        ArrayList<String> unacceptableMediaTypes = new ArrayList<>();
        unacceptableMediaTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMediaTypes);

        startService(downloaderIntent);

        // Added after the downloader is started, so a second call for the same URI returns true
        // early without a second download.
        addPendingDownload(fromUri);

        return true;
    }

    /**
     * Returns true once the item is saved with a path, including when the path is empty or when
     * the delete is still running. Returns false with no map, an empty id, caching disabled, or an
     * unsaved item.
     */
    public boolean deleteItem(String itemId) {
        if (currentCache == null) {
            return false;
        }

        if ((itemId == null) || (itemId.length() == 0)) {
            return false;
        }

        if (!CachePrefs.isCachingEnabled()) {
            return false;
        }

        if (!currentCache.isSaved(itemId)) {
            return false;
        }

        String path = currentCache.getPath(itemId);

        if ((path != null) && (path.length() > 0)) {
            File f = new File(path);
            if (f.exists()) {

                // The callback updates the map that holds the item, even once the service is
                // destroyed and currentCache is null.
                final AudioCacheMap cache = currentCache;
                FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                    @Override
                    public void onComplete(boolean deleted) {
                        if (deleted) {
                            cache.setSaved(itemId, false);
                            cache.setStatus(itemId, CacheItem.CacheState.READY);
                            broadcastDeleted(itemId, path);
                        } else {
                            broadcastErrorMessage(itemId, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleter.execute(path);

            } else {
                // The file is already gone, so the item is marked unsaved and READY right away,
                // without a DELETED broadcast.
                currentCache.setSaved(itemId, false);
                currentCache.setStatus(itemId, CacheItem.CacheState.READY);
            }

        }

        return true;
    }

    /**
     * Returns the cache entry of an item by url name.
     * @param itemId the name of the item
     * @return the cache entry, or an empty entry when no cache is active
     */
    public CacheItem getCacheItem(String itemId) {
        // An empty entry instead of null lets callers read fields without a null check.
        if (currentCache == null) {
            return CacheItem.empty();
        }

        return currentCache.getItem(itemId);
    }

    /**
     * Returns whether an item is in the cache by url name.
     * @param itemId the name of the item to check
     * @return {@code true} if the item is present in the current cache
     */
    public boolean hasItem(String itemId) {
        if (currentCache == null) {
            return false;
        }

        return currentCache.hasItem(itemId);
    }

    /**
     * Returns whether an item was saved in the cache by url name.
     * @param itemId the name of the item to check
     * @return {@code true} if the item is saved in the current cache
     */
    public boolean isItemSaved(String itemId) {
        if (currentCache == null) {
            return false;
        }

        return currentCache.isSaved(itemId);
    }

    /**
     * Returns "" instead of null when no map is active; the two path getters below do the same.
     */
    public String getCacheDirectory() {
        if (currentCache == null) {
            return "";
        }

        return currentCache.getDirectory();

    }

    public String getItemPath(String itemId) {
        if (currentCache == null) {
            return "";
        }

        return currentCache.getPath(itemId);

    }

    public String getItemTempPath(String itemId) {
        if (currentCache == null) {
            return "";
        }

        return currentCache.getTempPath(itemId);
    }
}
