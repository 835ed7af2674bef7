/*
 * Runs the shared PlayerScreenJobs tests against the Audio41077 screen. It gives the screen's six
 * row titles in order, and 3, the index of its "Live stream" row, as the stream row.
 */
package net.mivorio.dev353832.app351666;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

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
        return Arrays.asList("Low chime", "Middle chime", "Remote file", "Live stream", "Audio 41077 live", "Audio 41077 track");
    }

    @Override
    protected int streamRow() {
        return 3;
    }
}
