/*
 * Runs the shared checks of PlayerScreenJobs on the Audio41086 screen and adds a case for a stream
 * whose server answers with a page that carries no status.
 */
package net.mivorio.dev353832.app351666;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio41086Test extends PlayerScreenJobs {

    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio41086.class;
    }

    @Override
    protected List<String> titles() {
        return Arrays.asList("Low chime", "Middle chime", "Live stream", "Audio 41086 live", "Audio 41086 track");
    }

    @Override
    protected int streamRow() {
        return 2;
    }

    @Test
    public void aStreamWhoseServerGivesNoStatusIsNotAskedAgain() {
        AtomicInteger asked = new AtomicInteger();
        // HttpServer refuses a second context on the same path, so the root handler is removed
        // before this one takes every request.
        runner.server.removeContext("/");
        runner.server.createContext("/", exchange -> {
            asked.incrementAndGet();
            // Length 2 matches the two bytes of "no" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("no".getBytes());
            exchange.close();
        });
        // Opens the stream's info twice; the counter below shows that only the first opening
        // reached the server.
        for (int i = 0; i < 2; i++) {
            Dialog info = trackInfo(streamRow());
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("Live stream", ((android.widget.TextView) info.findViewById(R.id.title_text)).getText().toString());
            info.dismiss();
        }
        assertEquals(1, asked.get());
    }
}
