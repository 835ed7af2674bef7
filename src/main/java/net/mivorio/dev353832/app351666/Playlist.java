/*
 * Holds one screen's ordered tracks with a movable cursor and repeat and shuffle modes, and
 * provides the two ways such a list is made. PlaylistBuilder collects parallel arrays of files,
 * titles, descriptions and types; build() then turns each entry into an AudioItem, fetching remote
 * .m3u or .pls lists over HTTP for expandable entries. Loader writes a playlist to a private JSON
 * file and reads it back into a new instance. Both keep a volatile state that another thread can
 * set to CANCELLED, and both check it between steps. The builder must be filled before build().
 */
package net.mivorio.dev353832.app351666;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The tracks of one screen, with a cursor (the current index, -1 for none) and the repeat and
 * shuffle modes. Built by a {@link PlaylistBuilder}, stored and read back by a {@link Loader}.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistKind { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public String id;
    public String title;
    /** Asset tracks are opened as folder + "/" + uri; a null or empty folder means the uri alone. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Neither Loader nor the builder sets this, so a built or loaded playlist always starts at
     * Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The parallel arrays the tracks were built from (an expandable entry stands for its list). */
    public String[] trackFiles, trackTitles, trackDescriptions, trackTypes;
    /** Metadata the managers carry from a template into the expanded playlist. */
    public String description, author, copyright, link, artwork, imageUrl, category, subtitle, extras,
        artist, coverArt, album, genre, defaultArtist, defaultAlbum, defaultCopyright, defaultLicense;

    /**
     * Filled only by PlaylistBuilder.build and Loader.fromJson, which reach this private list
     * directly. No public method adds or removes tracks.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * setCurrentIndex stores any value unchecked. Readers go through getItem, so an out-of-range
     * index only yields a null current item.
     */
    private int currentIndex = -1;

    /** Playlist keeps no shared state, so there is nothing to check. */
    public static void validate() {
    }

    /** True when any of the tracks named by the two arrays has an expandable type. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        // Only positions present in both arrays count: with 3 types and 2 files, the third type is
        // never looked at.
        int count = Math.min(types.length, res.getStringArray(filesArrayRes).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.Type.parse(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when the index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        // Null both for an invalid index and for an item whose uri is null.
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never treated as current, even while the cursor is -1, so asking with -1 always
        // gives false.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        // A null item ends the search at once. Otherwise the first index whose item passes
        // AudioItem.matches is returned.
        for (int i = 0; item != null && i < items.size(); i++) {
            if (item.matches(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // Compares with uri.equals, so a null uri returns -1 and items whose uri is null are never
        // found.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True when other is a playlist with this playlist's id; other may be null. */
    public boolean isSameAs(Playlist other) {
        // Two playlists without ids never count as the same, even when both ids are null.
        return other != null && id != null && id.equals(other.id);
    }

    /** True when other is this instance, or has the same id, tracks, order and current index. */
    public boolean isSame(Playlist other) {
        // Checks identity first, then id and cursor, and leaves the per-track comparison, the
        // costliest step, for last.
        return other == this || (isSameAs(other) && other.currentIndex == currentIndex && hasSameOrder(other));
    }

    /** True when other holds matching tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // A difference in size settles the answer before any track is compared.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Reorders the tracks at random; the current track stays current at its new index. */
    public void shuffle() {
        // Taken before the reorder so the same object can be found afterwards. When nothing is
        // current, the index is left as it was.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves the cursor to the next track; from -1 to the first. At the last track it wraps to the
     * first under ALL_TRACKS and stays otherwise: a manual move leaves ONE_TRACK aside.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            // With no tracks the cursor is reset to -1, whatever it was before.
            currentIndex = -1;
        } else if (currentIndex < items.size() - 1) {
            // Math.max lifts -1 to 0: with 3 tracks the cursor goes from -1 to 0, 0 to 1, and 1 to
            // 2.
            currentIndex = Math.max(currentIndex + 1, 0);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Reached only when the cursor is at or past the last index. With 3 tracks at index 2,
            // it wraps to 0; under OFF or ONE_TRACK no branch runs and it stays at 2.
            currentIndex = 0;
        }
    }

    /** Moves the cursor back; at the first track (or none) it wraps to the last under ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex > 0) {
            // The min clamps a cursor left past the end: with 3 tracks, index 7 becomes 2 and
            // index 2 becomes 1.
            currentIndex = Math.min(currentIndex - 1, items.size() - 1);
        } else {
            // Covers index 0 and -1. With 3 tracks the cursor goes to 2 under ALL_TRACKS and to 0
            // otherwise, so -1 also lands on the first track.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /**
     * Reads and writes a playlist file (JSON) in the app's files dir. Its state may be set to
     * CANCELLED from another thread.
     */
    public static class Loader {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the read loop in load.
         */
        public volatile State state = State.PENDING;
        /** When the file was last written (epoch ms), known after load. */
        public long timestamp;
        /**
         * Null after the no-argument constructor until a load succeeds; save writes whatever is
         * held here.
         */
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Throws FileNotFoundException when there is no such file; a file that is no playlist throws IOException. */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts does nothing and throws nothing.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            // openFileInput throws FileNotFoundException for a missing file. As an IOException it
            // is caught below, marks the loader FAILED and is rethrown.
            try (InputStream in = context.openFileInput(filename)) {
                // getFileStreamPath names the same file in the app's private files dir, and its
                // time is read before the content.
                timestamp = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancel is checked after every read, so a cancel stops the copy within one 8 KB
                // chunk.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load keeps the previous playlist, leaves the state CANCELLED and
                // throws nothing.
                if (!isCancelled()) {
                    playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                    state = State.DONE;
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        /** The playlist that load read. */
        public Playlist toPlaylist(Context context) {
            // Null when no load has succeeded and no playlist was passed to the constructor.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            // Save ignores CANCELLED; it always runs and overwrites the state.
            state = State.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                state = State.DONE;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Stores only the id, title, folder, modes and cursor, plus each track's uri, title,
         * description, type, artist, album and year. The track arrays, metadata fields and
         * playerState are not kept, so a loaded playlist has them null or at their defaults.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                // org.json's put drops a key whose value is null, so null fields are absent from
                // the file, and optString(..., null) reads them back as null.
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name())
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return new JSONObject().put("id", p.id).put("title", p.title).put("folder", p.folder)
                .put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
                .put("currentIndex", p.currentIndex).put("tracks", tracks);
        }

        /**
         * repeatMode, shuffleMode, tracks and each track's type are required; every other key is
         * optional.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.folder = json.optString("folder", null);
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // A file without a cursor loads with no current track.
            p.currentIndex = json.optInt("currentIndex", -1);
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                    t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                p.items.add(item);
            }
            return p;
        }
    }

    /**
     * Collects the parallel track arrays and builds a playlist from them. A track of type
     * EXPANDABLE names a remote .m3u or .pls list: build() fetches it and adds its entries as
     * tracks. A cancel from another thread makes build() return null.
     */
    public static class PlaylistBuilder {

        /** The asset folder, e.g. "Audio41080/playlist_3"; it becomes the playlist's folder. */
        public String path;
        public String id;
        public String title;
        public PlaylistKind kind;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] trackFiles, trackTitles, trackDescriptions, trackTypes;
        public String description, author, copyright, link, artwork, imageUrl, category, subtitle, extras,
            artist, coverArt, album, genre, defaultArtist, defaultAlbum, defaultCopyright, defaultLicense;

        /**
         * Uses Loader's states. A cancel() from another thread is seen at the next check in build,
         * but a list fetch already under way is not interrupted.
         */
        private volatile Loader.State state = Loader.State.PENDING;

        /**
         * The context is not kept; id, title and the arrays must be set on the fields afterwards.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == Loader.State.PENDING;
        }

        public boolean isRunning() {
            return state == Loader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == Loader.State.CANCELLED;
        }

        public void cancel() {
            state = Loader.State.CANCELLED;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // The four arrays are appended in parallel, so position i of each describes track i.
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Appends the tracks to those the builder already holds. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Each array is concatenated on its own. Entries stay lined up by position only when
            // every call passes arrays of equal length.
            trackFiles = concat(trackFiles, files);
            trackTitles = concat(trackTitles, titles);
            trackDescriptions = concat(trackDescriptions, descriptions);
            trackTypes = concat(trackTypes, types);
            return this;
        }

        /** The playlist, or null when cancelled or when an expandable list cannot be fetched. */
        public Playlist build() {
            // A builder cancelled before build starts returns at once and leaves its state as it
            // is.
            if (isCancelled()) {
                return null;
            }
            state = Loader.State.RUNNING;
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.folder = path;
            p.repeatMode = repeatMode;
            p.shuffleMode = shuffleMode;
            // The arrays are handed over by reference, not copied, so the playlist and the builder
            // hold the same array objects.
            p.trackFiles = trackFiles;
            p.trackTitles = trackTitles;
            p.trackDescriptions = trackDescriptions;
            p.trackTypes = trackTypes;
            p.description = description; p.author = author; p.copyright = copyright; p.link = link;
            p.artwork = artwork; p.imageUrl = imageUrl; p.category = category; p.subtitle = subtitle;
            p.extras = extras; p.artist = artist; p.coverArt = coverArt; p.album = album; p.genre = genre;
            p.defaultArtist = defaultArtist; p.defaultAlbum = defaultAlbum;
            p.defaultCopyright = defaultCopyright; p.defaultLicense = defaultLicense;
            try {
                // Cancel is checked before each entry, so a cancelled build stops early and the
                // check after the loop returns null.
                for (int i = 0; trackFiles != null && i < trackFiles.length && !isCancelled(); i++) {
                    // Types are read at the same index as the files.
                    AudioItem.Type type = AudioItem.Type.parse(trackTypes[i]);
                    if (type.isExpandable()) {
                        // An expandable entry is replaced by every entry of the fetched list, and
                        // its own title and description serve as fallbacks.
                        p.items.addAll(fetchList(trackFiles[i], at(trackTitles, i), at(trackDescriptions, i)));
                    } else {
                        p.items.add(new AudioItem(trackFiles[i], at(trackTitles, i), at(trackDescriptions, i), type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Any failed fetch, including one with a malformed URL, discards everything built
                // so far and marks the builder FAILED.
                state = Loader.State.FAILED;
                return null;
            }
            if (isCancelled()) {
                // Catches a cancel that arrived during the last fetch, so a cancelled builder
                // never returns a playlist.
                return null;
            }
            state = Loader.State.DONE;
            return p;
        }

        private static String at(String[] values, int i) {
            // Titles and descriptions may be shorter than the files or missing; at such a position
            // the track gets a null title or description.
            return values != null && i < values.length ? values[i] : null;
        }

        private static String[] concat(String[] a, String[] b) {
            if (a == null || b == null) {
                // A null side returns the other array itself, not a copy: concat(null, b) returns
                // b.
                return a == null ? b : a;
            }
            // For example, a of length 2 and b of length 3 give a new array of length 5, with b's
            // entries at positions 2 to 4.
            String[] all = Arrays.copyOf(a, a.length + b.length);
            System.arraycopy(b, 0, all, a.length, b.length);
            return all;
        }

        /**
         * Fetches an .m3u or .pls list and returns its entries as remote tracks, resolved against
         * the list's URL. An entry of length -1 is a live stream. Entries without a title take the
         * list's title; all take its description.
         */
        private static List<AudioItem> fetchList(String listUrl, String title, String description) throws IOException {
            URL url = new URL(listUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            // Ten-second connect and read timeouts. Going past either throws
            // SocketTimeoutException, which build handles like any other IOException.
            connection.setReadTimeout(10000);
            String text;
            try {
                // Only 200 is accepted; any other code, even another 2xx, fails the whole build.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + listUrl);
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole list is read into memory and decoded as UTF-8 before parsing starts.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            } finally {
                // Runs on every path, including when the status check throws.
                connection.disconnect();
            }

            List<AudioItem> entries = new ArrayList<>();
            // The text, trimmed and lower-cased, must start with [playlist] to be read as PLS;
            // anything else is parsed as M3U.
            boolean pls = text.trim().toLowerCase(Locale.ROOT).startsWith("[playlist]");
            Map<String, String> keys = new HashMap<>();
            String entryTitle = null;
            boolean live = false;
            // Splits on both LF and CRLF line ends.
            for (String raw : text.split("\r?\n")) {
                String line = raw.trim();
                int eq = line.indexOf('=');
                if (pls) {
                    // In PLS mode every key=value line is only collected, with its key
                    // lower-cased. A later duplicate key replaces an earlier one, and a line with
                    // '=' at position 0 is skipped.
                    if (eq > 0) {
                        keys.put(line.substring(0, eq).trim().toLowerCase(Locale.ROOT), line.substring(eq + 1).trim());
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // 8 is the length of "#EXTINF:", and the text up to the comma is the duration.
                    // For example, "#EXTINF:-1,Evening News" gives live true and title "Evening
                    // News".
                    live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                    entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(entry(url, line, entryTitle, live, title, description));
                    entryTitle = null;
                    live = false;
                }
            }
            // Entries are read as file1, file2 and so on, stopping at the first missing number:
            // with File1, File2 and File4 only two tracks are added. In M3U mode keys is empty, so
            // this adds nothing.
            for (int n = 1; keys.containsKey("file" + n); n++) {
                entries.add(entry(url, keys.get("file" + n), keys.get("title" + n),
                    "-1".equals(keys.get("length" + n)), title, description));
            }
            return entries;
        }

        private static AudioItem entry(URL list, String file, String title, boolean live, String listTitle, String description) throws IOException {
            // Resolves the entry against the list's URL: "b.mp3" in a list at .../dir/list.m3u
            // becomes .../dir/b.mp3, and an absolute URL is kept. A malformed entry throws
            // MalformedURLException, which fails the build.
            String uri = new URL(list, file).toString();
            return new AudioItem(uri, title == null || title.isEmpty() ? listTitle : title, description,
                live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE);
        }
    }
}
