/*
 * Drives one launcher screen in a Robolectric test. The constructor starts the HTTP server and
 * makes bindService hand out AudioService's binder. start registers track durations with the
 * shadow media player and launches the screen, and settle and advance run the main looper and hand
 * each started service intent to its service on this thread. One runner serves one screen, and
 * stop must be called so that the next runner can bind port 8080 again.
 */
package net.mivorio.dev353832.app351666;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts a screen as the launcher does and runs what it starts in this process: AudioService (bound
 * and started), the playlist managers and SetRingtoneService. A server on localhost:8080 serves the
 * files of stubs/server, the track server's stand-in, by path: the lists the track arrays name and
 * the live stream's /7.html status. Every asset track and the stream are described to the player as
 * ten seconds long.
 */
final class ScreenRunner {
    /**
     * StartScreen adds this prefix to a simple name to load a screen class, so screens must live
     * in this package.
     */
    static final String PREFIX = "net.mivorio.dev353832.app351666.";
    static final int TRACK_MS = 10000;
    /**
     * This path is relative to the working directory of the test run.
     */
    static final File SERVED = new File("stubs/server");

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance handles every start command, so its state carries over between settle rounds.
     */
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final HttpServer server;
    /**
     * The controller stays null until start is called, which is why stop checks it.
     */
    ActivityController<? extends Activity> controller;

    ScreenRunner() throws IOException, InterruptedException {
        server = serve();
        // Any bind to AudioService gets the binder returned by onBind for a START action intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class)));
    }

    private static HttpServer serve() throws IOException, InterruptedException {
        HttpServer server = null;
        // Other test runs on this machine may hold the port for a moment.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
            } catch (BindException e) {
                if (tries == 240) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        server.createContext("/", exchange -> {
            // The request path is resolved under SERVED; for example, /7.html reads
            // stubs/server/7.html.
            File file = new File(SERVED, exchange.getRequestURI().getPath());
            byte[] bytes = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 tells HttpServer to send no body, so a missing file is a bodiless 404
            // and an empty file is a bodiless 200.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Starts the screen with the launcher's intent for it and lets it settle. */
    <T extends Activity> T start(Class<T> screen) throws IOException {
        // Durations are registered before the launch, so players prepared during the screen's
        // creation find them.
        describeTracks(screen.getSimpleName());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, screen)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(screen, launch).setup();
        settle();
        return screen.cast(controller.get());
    }

    private void describeTracks(String screen) throws IOException {
        // File-descriptor sources are keyed by their start offset alone, so each asset's key is
        // the same here as in the app's players.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8080/stream/live"),
                new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // Every file under src/main/assets/SCREEN/FOLDER is opened as an asset and registered with
        // the same duration.
        for (File folder : new File("src/main/assets", screen).listFiles()) {
            for (String file : folder.list()) {
                AssetFileDescriptor afd = app.getAssets().openFd(screen + "/" + folder.getName() + "/" + file);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                        new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
                afd.close();
            }
        }
    }

    /** Runs posted work and every service the screen started until nothing is left. */
    void settle() {
        // The loop is capped at 100 rounds, so services that keep starting each other cannot loop
        // forever; after the cap it returns with work possibly left.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String service = next.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                // Each command gets start id 1.
                audio.onStartCommand(next, 0, 1);
            } else if (service.endsWith("_PlaylistManager") || service.endsWith(".SetRingtoneService")) {
                try {
                    // A new instance handles each intent, and handleIntent runs its work right
                    // away on this thread.
                    Robolectric.buildIntentService(Class.forName(service).asSubclass(IntentService.class), next).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Lets the clock run (playback, timers), then settles. */
    void advance(int ms) {
        // idleFor moves the shadow clock forward and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /** Closes the screen, so that its receivers on the process-wide LocalBroadcastManager go. */
    void stop() {
        // The guard avoids destroying the screen a second time, and the server is stopped either
        // way.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.stop(0);
    }
}
