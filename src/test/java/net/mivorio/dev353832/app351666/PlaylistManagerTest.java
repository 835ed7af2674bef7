/*
 * Robolectric tests of the per-screen playlist manager services, each driven by LOAD, SAVE, EXPAND
 * and CANCEL intents like those a screen sends. run builds one service, passes the actions in
 * order, drains the main looper and returns the local broadcasts received as short names, with the
 * STATUS extra appended after a colon. Tests set the manager's static current playlist before a
 * run and then read it back, together with the status getters and AudioService.lastPlaylist.
 * EXPAND tests serve list files from a local HttpServer on port 8080, and LOAD tests write or age
 * files in the app's private files folder.
 */
package net.mivorio.dev353832.app351666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The managers' jobs, each run from the intent a screen sends, with the broadcasts that come back. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every extra a manager reads or sends is keyed under this prefix, for example the prefix plus
     * "STATUS".
     */
    static final String EXTRA = "net.mivorio.dev353832.app351666.PlaylistManager.extra.";
    /**
     * One day in milliseconds, as a string because run turns MAX_AGE extras into longs with
     * Long.parseLong.
     */
    static final String DAY = "86400000";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver below and cleared at the start of each run, so a returned list covers
     * that run only.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Stays null until serve binds a port, and is stopped in tearDown so the next test can bind it
     * again.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        // LocalBroadcastManager is one instance per app, so the receiver is removed to keep later
        // tests from receiving into this list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs one intent through a manager's onHandleIntent (CANCEL through onStartCommand) and returns the broadcast names. */
    private List<String> run(Class<? extends IntentService> manager, String action, String... extras) throws Exception {
        // Audio41078_PlaylistManager gives
        // "net.mivorio.dev353832.app351666.Audio41078.PlaylistManager.", so LOAD is sent as that
        // prefix plus "action.LOAD".
        String prefix = "net.mivorio.dev353832.app351666." + manager.getSimpleName().replace('_', '.') + ".";
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An intent filter must hold every category the intent carries, so broadcasts sent with
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregistering first keeps a single registration with this run's filter when a test calls
        // run more than once.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        received.clear();
        // One service instance handles every action of the run, so a CANCEL can affect an EXPAND
        // or LOAD that follows it.
        IntentService service = Robolectric.buildService(manager).create().get();
        for (String a : action.split(",")) {
            Intent intent = new Intent(prefix + "action." + a, null, app, manager);
            // Extras come as name and value pairs and are typed by name: a RES_ID value names an
            // R.array field and becomes its id, "MAX_AGE_MILLISECS", "86400000" becomes a long,
            // and any SAVE_ flag is true whatever its value; all others stay strings.
            for (int i = 0; i < extras.length; i += 2) {
                String v = extras[i + 1];
                if (extras[i].endsWith("RES_ID")) {
                    intent.putExtra(EXTRA + extras[i], R.array.class.getField(v).getInt(null));
                } else if (extras[i].startsWith("MAX_AGE")) {
                    intent.putExtra(EXTRA + extras[i], Long.parseLong(v));
                } else if (extras[i].startsWith("SAVE_")) {
                    intent.putExtra(EXTRA + extras[i], true);
                } else {
                    intent.putExtra(EXTRA + extras[i], v);
                }
            }
            if ("CANCEL".equals(a)) {
                service.onStartCommand(intent, 0, 1);
            } else {
                // onHandleIntent is protected, so it is reached by reflection on IntentService;
                // invoke still dispatches to the manager's override, and the work runs
                // synchronously on the test thread.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        }
        // LocalBroadcastManager delivers broadcasts through the main looper, so nothing reaches
        // the receiver until it is idled.
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        for (Intent i : received) {
            // Keeps the text after the last dot: "...broadcast.PLAYLIST_NOT_LOADED" with STATUS
            // "STALE" becomes "PLAYLIST_NOT_LOADED:STALE".
            String name = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
            names.add(i.hasExtra(EXTRA + "STATUS") ? name + ":" + i.getStringExtra(EXTRA + "STATUS") : name);
        }
        return names;
    }

    /** The template a screen hands its manager before EXPAND (e.g. Audio41077.expandPlaylist). */
    static Playlist template(Context context, String screen, int n) {
        // No tracks are added, so the manager's EXPAND supplies all of them from the arrays and
        // the server list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = screen + "/playlist_" + n;
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.id = "net.mivorio.dev353832.app351666." + screen;
        return builder.build();
    }

    /** A screen's asset tracks from its arrays; its other entries (a server list, a stream) are left out. */
    static Playlist assetPlaylist(Context context, String screen, int n) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = screen + "/playlist_" + n;
        builder.id = "net.mivorio.dev353832.app351666." + screen;
        // Each array is filtered by the index of the types array, so all four must be as long as
        // types or this throws.
        String[] types = context.getResources().getStringArray(res(screen, "types"));
        String[][] kept = new String[4][];
        String[] kinds = {"files", "titles", "descriptions", "types"};
        for (int k = 0; k < kinds.length; k++) {
            String[] all = context.getResources().getStringArray(res(screen, kinds[k]));
            List<String> assets = new ArrayList<>();
            for (int i = 0; i < all.length; i++) {
                if ("ASSET".equals(types[i])) {
                    assets.add(all[i]);
                }
            }
            kept[k] = assets.toArray(new String[0]);
        }
        // The kept arrays are passed in the order files, titles, descriptions, types, matching the
        // kinds array above.
        return builder.addTracks(kept[0], kept[1], kept[2], kept[3]).build();
    }

    static int res(String screen, String kind) {
        try {
            // For "Audio41081" and "files" this looks up the field R.array.Audio41081_track_files.
            return R.array.class.getField(screen + "_track_" + kind).getInt(null);
        } catch (ReflectiveOperationException e) {
            // Wrapped so that static helpers can be used without declaring checked exceptions; a
            // missing array fails the test.
            throw new AssertionError(e);
        }
    }

    /** Serves the given paths on localhost:8080 (the port the track arrays name), waiting while another run holds it. */
    private void serve(final Map<String, String> files) throws Exception {
        // Up to 241 bind attempts with 500 ms sleeps between them, about two minutes, before the
        // BindException is rethrown.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
            } catch (BindException e) {
                if (tries == 240) {
                    throw e;
                }
                TimeUnit.MILLISECONDS.sleep(500);
            }
        }
        server.createContext("/", exchange -> {
            String body = files.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            // Unknown paths get 404; a length of -1 tells HttpServer there is no body, which also
            // covers an empty file.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    private void writeFile(String name, String text, long modified) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any existing file in the app's files folder.
        try (FileOutputStream out = app.openFileOutput(name, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
        // The modification time is what the managers' age checks read, so a failed set must fail
        // the test here.
        assertTrue(app.getFileStreamPath(name).setLastModified(modified));
    }

    @Test
    public void loadOfASavedFileIsFresh() throws Exception {
        Playlist saved = assetPlaylist(app, "Audio41081", 4);
        Audio41078_PlaylistManager.setCurrentPlaylist(saved);
        // The playlist saved under Audio41078's manager comes from Audio41081's arrays; the load
        // must keep its folder and id.
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(Audio41078_PlaylistManager.class, "SAVE", "FILENAME", "Audio41078_playlist.json"));
        // Clearing the current playlist makes the following LOAD the only source of the result.
        Audio41078_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(Audio41078_PlaylistManager.class, "LOAD",
            "FILENAME", "Audio41078_playlist.json", "MAX_AGE_MILLISECS", DAY));
        assertEquals(PlaylistStatus.FRESH, Audio41078_PlaylistManager.readStatus(app));
        assertEquals(saved.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio41078_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.hasSameOrder(saved));
        assertEquals("Audio41081/playlist_4", loaded.folder);
        // A successful load also hands the same object to AudioService.
        assertSame(loaded, AudioService.lastPlaylist);
    }

    @Test
    public void loadOfAMissingFileIsNotFound() throws Exception {
        // A file that was never written is reported as NOT_FOUND, not as an error.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(Audio41083_PlaylistManager.class, "LOAD",
            "FILENAME", "Audio41083_playlist.json", "MAX_AGE_MILLISECS", DAY));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio41083_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadOfAnOldFileIsStale() throws Exception {
        new Playlist.Loader(assetPlaylist(app, "Audio41086", 7)).save(app, "Audio41086_playlist.json");
        // Two days old against a one-day limit, so the file is expected to be STALE.
        app.getFileStreamPath("Audio41086_playlist.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        Audio41086_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), run(Audio41086_PlaylistManager.class, "LOAD",
            "FILENAME", "Audio41086_playlist.json", "MAX_AGE_MILLISECS", DAY));
        assertEquals(PlaylistStatus.STALE, Audio41086_PlaylistManager.loadStatus(app));
        // A stale file must not become the current playlist.
        assertEquals(null, Audio41086_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandFetchesTheServerListThenSaves() throws Exception {
        // The list holds a song with a relative path and a radio entry of length -1, which the
        // test expects to become a live stream.
        serve(Collections.singletonMap("/lists/Audio41077.m3u", "#EXTM3U\n#EXTINF:3,Song one\nsongs/one.mp3\n#EXTINF:-1,Radio\nhttp://localhost:8080/radio\n"));
        Playlist template = template(app, "Audio41077", 0);
        Audio41077_PlaylistManager.setCurrentPlaylist(template);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(Audio41077_PlaylistManager.class, "EXPAND",
            "FILES_RES_ID", "Audio41077_track_files", "TITLES_RES_ID", "Audio41077_track_titles",
            "DESCRIPTIONS_RES_ID", "Audio41077_track_descriptions", "TRACK_TYPES_RES_ID", "Audio41077_track_types",
            "FILENAME", "Audio41077_playlist.json", "SAVE_AFTER_EXPANDING", "true"));
        assertEquals(PlaylistStatus.SAVED, Audio41077_PlaylistManager.readStatus(app));

        Playlist expanded = Audio41077_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.lastPlaylist);
        // The expected six rows put the screen's own entries first, with the two served entries at
        // rows 4 and 5.
        assertEquals(6, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(3).type.isLiveStream());
        AudioItem song = expanded.getItem(4);
        assertEquals("http://localhost:8080/lists/songs/one.mp3 Song one REMOTE", song.uri + " " + song.title + " " + song.type);
        assertTrue(expanded.getItem(5).type.isLiveStream());

        // With SAVE_AFTER_EXPANDING the expanded list is written to the file, so reading it back
        // must give the same order, folder and id.
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(app, "Audio41077_playlist.json");
        Playlist back = loader.toPlaylist(app);
        assertTrue(back.hasSameOrder(expanded));
        assertEquals("Audio41077/playlist_0 " + template.id, back.folder + " " + back.id);
    }

    @Test
    public void expandReadsPlsListsAndFailsWhenTheListIsMissing() throws Exception {
        // File2 has no Title line, and the test expects that entry to take the title "Server list"
        // instead.
        serve(Collections.singletonMap("/lists/Audio41080.pls", "[playlist]\nFile1=http://localhost:8080/a.mp3\nTitle1=A\nLength1=5\n"
            + "File2=http://localhost:8080/live\nLength2=-1\nNumberOfEntries=2\n"));
        String[] extras = {"FILES_RES_ID", "Audio41080_track_files", "TITLES_RES_ID", "Audio41080_track_titles",
            "DESCRIPTIONS_RES_ID", "Audio41080_track_descriptions", "TRACK_TYPES_RES_ID", "Audio41080_track_types"};
        Audio41080_PlaylistManager.setCurrentPlaylist(template(app, "Audio41080", 3));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), run(Audio41080_PlaylistManager.class, "EXPAND", extras));
        Playlist p = Audio41080_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, p.size());
        assertEquals("A REMOTE", p.getItem(2).title + " " + p.getItem(2).type);
        assertEquals("Server list LIVE_STREAM", p.getItem(3).title + " " + p.getItem(3).type);

        // Every path now answers 404, so the second EXPAND cannot fetch the list.
        server.removeContext("/");
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), run(Audio41080_PlaylistManager.class, "EXPAND", extras));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio41080_PlaylistManager.getStatus(app));
        // A failed EXPAND must leave the earlier expanded playlist as the current one, the very
        // same object.
        assertSame(p, Audio41080_PlaylistManager.getCurrentPlaylist());
    }

    /** The manager that no screen starts expands as the others do and hands AudioService the result. */
    @Test
    public void expandWithoutAScreenOfItsOwn() throws Exception {
        // Audio41079's manager is driven with Audio41207's arrays and list.
        serve(Collections.singletonMap("/lists/Audio41207.m3u", "#EXTM3U\n#EXTINF:5,A\nhttp://localhost:8080/a.mp3\n"));
        Audio41079_PlaylistManager.setCurrentPlaylist(template(app, "Audio41079", 1));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), run(Audio41079_PlaylistManager.class, "EXPAND",
            "FILES_RES_ID", "Audio41207_track_files", "TITLES_RES_ID", "Audio41207_track_titles",
            "DESCRIPTIONS_RES_ID", "Audio41207_track_descriptions", "TRACK_TYPES_RES_ID", "Audio41207_track_types"));
        assertEquals(4, Audio41079_PlaylistManager.getCurrentPlaylist().size());
        assertSame(Audio41079_PlaylistManager.getCurrentPlaylist(), AudioService.lastPlaylist);
    }

    @Test
    public void ageCheck() throws Exception {
        new Playlist.Loader(assetPlaylist(app, "Audio41081", 4)).save(app, "Audio41081_playlist.json");
        long now = System.currentTimeMillis();
        // A file dated in the future counts as stale.
        app.getFileStreamPath("Audio41081_playlist.json").setLastModified(now + 3600000L);
        // An hour in the future fails even with a one-day limit.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), run(Audio41081_PlaylistManager.class, "LOAD",
            "FILENAME", "Audio41081_playlist.json", "MAX_AGE_MILLISECS", DAY));
        // Without MAX_AGE the limit is one day: a file of 23 hours is fresh.
        app.getFileStreamPath("Audio41081_playlist.json").setLastModified(now - 23 * 3600000L);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(Audio41081_PlaylistManager.class, "LOAD", "FILENAME", "Audio41081_playlist.json"));
        // The load intent the player gets (max age 0) accepts a file of any age.
        app.getFileStreamPath("Audio41081_playlist.json").setLastModified(now - 30 * 86400000L);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(Audio41081_PlaylistManager.class, "LOAD",
            "FILENAME", "Audio41081_playlist.json", "MAX_AGE_MILLISECS", "0"));
        // The last load leaves FRESH as the stored status.
        assertEquals(PlaylistStatus.FRESH, Audio41081_PlaylistManager.getStatus(app));
    }

    @Test
    public void statusOnEachErrorPath() throws Exception {
        // An empty file name is reported as an ERROR broadcast rather than as PLAYLIST_NOT_LOADED.
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), run(Audio41207_PlaylistManager.class, "LOAD", "FILENAME", ""));
        writeFile("Audio41207_playlist.json", "not json", System.currentTimeMillis());
        // A file that exists but is not valid JSON is reported as not loaded, with status
        // ERROR_LOADING.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(Audio41207_PlaylistManager.class, "LOAD",
            "FILENAME", "Audio41207_playlist.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio41207_PlaylistManager.getStatus(app));

        Audio41079_PlaylistManager.setCurrentPlaylist(null);
        // SAVE with no current playlist fails with ERROR_SAVING, and EXPAND with no array extras
        // fails with ERROR_EXPANDING.
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), run(Audio41079_PlaylistManager.class, "SAVE", "FILENAME", "Audio41079_playlist.json"));
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), run(Audio41079_PlaylistManager.class, "EXPAND"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio41079_PlaylistManager.getStatus(app));

        // A cancel seen before EXPAND is the one error reported, and the status it leaves.
        Audio41083_PlaylistManager.setCurrentPlaylist(template(app, "Audio41083", 5));
        // With the cancel seen first, EXPAND reports only CANCELLED_EXPANDING; the same holds with
        // or without the types extra.
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), run(Audio41083_PlaylistManager.class, "CANCEL,EXPAND",
            "TRACK_TYPES_RES_ID", "Audio41083_track_types"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio41083_PlaylistManager.readStatus(app));
        Audio41078_PlaylistManager.setCurrentPlaylist(template(app, "Audio41078", 5));
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), run(Audio41078_PlaylistManager.class, "CANCEL,EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio41078_PlaylistManager.readStatus(app));
        // A cancel before LOAD is reported in the same way, as CANCELLED_LOADING.
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), run(Audio41083_PlaylistManager.class, "CANCEL,LOAD",
            "FILENAME", "Audio41083_playlist.json"));
    }
}
