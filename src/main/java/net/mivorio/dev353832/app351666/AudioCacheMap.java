/*
 * Keeps one record per item URI in an access-ordered LinkedHashMap and persists the records as a
 * JSON array. Every setter creates the record on first use and may push the map past capacity. The
 * record trimmed off is returned out of the lock. Its downloaded file is then deleted and the
 * delete listener told. Status changes reach the status listener only after the lock is released.
 * write and read use the same five keys, and read adds to the records already held. merge finishes
 * with the other map's lock before it takes this one, so it never holds both at once.
 */
package net.mivorio.dev353832.app351666;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory copy of one cache file: a record per item URI with its state, saved flag, file
 * path and size. Items are downloaded into the "audio" folder of the app's files directory.
 * All methods lock the map, so the sync tasks' worker threads, the receivers and the saver may use
 * it at the same time; listeners are called after the lock is released. Past its capacity the
 * least recently used record is dropped and its saved file deleted (0 means no limit).
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * Capacity 0 means it never trims, and it has no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * One static folder is shared by every map, and setStorage sets it.
     */
    private static volatile String directory = "";

    public AudioLoader.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    /**
     * The third argument makes the order access order: get and put move a record to the end, while
     * containsKey does not. So trim always drops the record that was least recently read or
     * written.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Sets the folder of the app's storage that downloads go to. */
    static void setStorage(Context context) {
        directory = new File(context.getApplicationContext().getFilesDir(), "audio").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /** Where a new download of the item goes: the folder plus a name made unique by the URI's hash. */
    public String getDefaultPath(String fromUri) {
        // guessFileName takes a name from the URL. The hex hash prefix keeps apart two URIs that
        // end in the same file name, such as two "…/track.mp3", unless their hashes collide.
        String name = URLUtil.guessFileName(fromUri, null, null);
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    /** The item's file path, "" for an unknown item or one without a path. */
    public synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item.filePath : "";
    }

    public String getTempPath(String fromUri) {
        String path = getPath(fromUri);
        // An empty path stays empty, so a caller never gets a bare ".tmp".
        return (path.length() > 0) ? path + ".tmp" : "";
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** A copy of the item's record, or an empty record for an unknown item. */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isSaved(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) && item.cached;
    }

    public void setStatus(String fromUri, CacheItem.CacheState status) {
        setSizeAndStatus(fromUri, -1, status);
    }

    /** Sets the state (and the size unless it is negative) and reports the status change. */
    public void setSizeAndStatus(String fromUri, int byteCount, CacheItem.CacheState status) {
        CacheItem evicted;
        synchronized (this) {
            // add puts a new record at the end of the order, and trim removes only the eldest.
            // With any capacity of 1 or more, the record being set is never the one dropped, so
            // the get below finds it.
            evicted = add(fromUri);
            CacheItem item = items.get(fromUri);
            item.state = status;
            if (byteCount >= 0) {
                item.size = byteCount;
            }
        }
        // Deleting the file and calling the listener happen outside the lock, so other threads are
        // not held up by file I/O.
        evict(evicted);
        // The field is read once into a local, so clearing it from another thread between the
        // check and the call cannot cause a null dereference.
        AudioLoader.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public void setSize(String fromUri, int byteCount) {
        CacheItem evicted;
        synchronized (this) {
            evicted = add(fromUri);
            items.get(fromUri).size = byteCount;
        }
        evict(evicted);
    }

    public void setSaved(String fromUri, boolean saved) {
        CacheItem evicted;
        synchronized (this) {
            evicted = add(fromUri);
            items.get(fromUri).cached = saved;
        }
        evict(evicted);
    }

    public void setPath(String fromUri, String path) {
        CacheItem evicted;
        synchronized (this) {
            evicted = add(fromUri);
            items.get(fromUri).filePath = (path != null) ? path : "";
        }
        evict(evicted);
    }

    /** Copies the records of other into this map; they replace records under the same URI. */
    public void merge(AudioCacheMap other) {
        List<CacheItem> copies = new ArrayList<CacheItem>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(item.copy());
            }
        }
        List<CacheItem> evicted = new ArrayList<CacheItem>();
        synchronized (this) {
            for (CacheItem item : copies) {
                // The key is fileName, which add fills with the URI. Trimming after each put keeps
                // the map at most one record over capacity at any time. trim's null results are
                // skipped by evict.
                items.put(item.fileName, item);
                evicted.add(trim());
            }
        }
        for (CacheItem item : evicted) {
            evict(item);
        }
    }

    /** Writes every record as JSON. */
    public void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    JSONObject record = new JSONObject();
                    record.put("key", item.fileName);
                    record.put("state", item.state.name());
                    record.put("saved", item.cached);
                    record.put("path", item.filePath);
                    record.put("size", item.size);
                    array.put(record);
                }
            }
        } catch (JSONException e) {
            // Wrapping the exception means callers of write handle only IOException.
            throw new IOException(e.getMessage());
        }
        // The stream is flushed but not closed; the caller owns it.
        out.write(array.toString().getBytes(Charset.forName("UTF-8")));
        out.flush();
    }

    /** Reads records written by write into this map. */
    public void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Reads until end of stream so that the whole JSON text is in memory before parsing.
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), Charset.forName("UTF-8")));
            // No trim runs here: each record is added, or replaces the record under the same key,
            // whatever the capacity.
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject record = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.fileName = record.getString("key");
                    // An unknown state name makes valueOf throw IllegalArgumentException, and a
                    // missing key throws JSONException. Both become IOException below. Records put
                    // before the failing one stay in the map.
                    item.state = CacheItem.CacheState.valueOf(record.getString("state"));
                    item.cached = record.getBoolean("saved");
                    item.filePath = record.getString("path");
                    item.size = record.getInt("size");
                    items.put(item.fileName, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Invalid cache file: " + e.getMessage());
        }
    }

    /**
     * Returns null when the record already exists. Otherwise it returns whatever trim dropped,
     * which may also be null.
     */
    private CacheItem add(String fromUri) {
        if (items.containsKey(fromUri)) {
            return null;
        }
        CacheItem item = new CacheItem();
        item.fileName = fromUri;
        items.put(fromUri, item);
        return trim();
    }

    /** Drops the least recently used record when the map is past its capacity. */
    private CacheItem trim() {
        // A capacity of 0 or less means no limit. Example: capacity 2 and a third put gives size 3
        // > 2, so the eldest record is removed and returned.
        if ((capacity <= 0) || (items.size() <= capacity)) {
            return null;
        }
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        CacheItem item = eldest.next().getValue();
        eldest.remove();
        return item;
    }

    private void evict(CacheItem item) {
        // Only records marked saved and holding a path have a file to delete. Other dropped
        // records vanish without a report.
        if ((item == null) || !item.cached || (item.filePath.length() == 0)) {
            return;
        }
        File file = new File(item.filePath);
        // The listener hears only about files that existed; deleted is false when the delete
        // itself failed.
        if (file.exists()) {
            boolean deleted = file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(item.fileName, item.filePath, deleted);
            }
        }
    }
}
