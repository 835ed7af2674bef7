package net.mivorio.dev353832.app351666;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio41077Test extends PlayerScreenJobs {

    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio41077.class;
    }

    @Override
    protected List<String> titles() {
        return Arrays.asList("Low chime", "Middle chime", "Remote file", "Live stream", "Live stream");
    }

    @Override
    protected int streamRow() {
        return 3;
    }

    /**
     * Closes the screen after each job. A screen left started keeps its receivers on the
     * process-wide LocalBroadcastManager, and would answer the next job's PLAYLIST_NOT_LOADED with
     * a second EXPAND, which this manager appends to the list already expanded.
     */
    @After
    public void closeScreen() {
        if (runner != null) {
            runner.controller.pause().stop().destroy();
        }
    }
}
