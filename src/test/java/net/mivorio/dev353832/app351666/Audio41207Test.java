/*
 * Runs the shared checks of PlayerScreenJobs on the Audio41207 screen and adds a case on when a
 * failed status lookup of the stream is asked again.
 */
package net.mivorio.dev353832.app351666;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio41207Test extends PlayerScreenJobs {

    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio41207.class;
    }

    @Override
    protected List<String> titles() {
        return Arrays.asList("Low chime", "Middle chime", "High chime", "Audio 41207 live", "Audio 41207 track");
    }

    @Override
    protected int streamRow() {
        return 3;
    }

    /**
     * This screen's stream listener keeps the URL of a page that is no status page (code -3) and
     * skips it later; a server error (-2) is not kept, so the next request asks again.
     */
    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() {
        AtomicInteger asks = new AtomicInteger();
        runner.server.createContext("/7.html", exchange -> {
            // The first request gets an empty body and a 500, every later one a 200 HTML page that
            // is no status page.
            byte[] body = asks.incrementAndGet() == 1 ? new byte[0] : "<html>Not here</html>".getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, so the empty write below sends
            // nothing.
            exchange.sendResponseHeaders(body.length == 0 ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Three openings: the 500 is not kept, so the second opening asks again, gets the page and
        // keeps it, and the third makes no request, two asks in all.
        for (int i = 0; i < 3; i++) {
            Dialog info = trackInfo(streamRow());
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            info.dismiss();
        }
        assertEquals(2, asks.get());
    }
}
