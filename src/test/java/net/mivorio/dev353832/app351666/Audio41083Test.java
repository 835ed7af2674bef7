/*
 * Runs the shared checks of PlayerScreenJobs on the Audio41083 screen, whose third row is a remote
 * file, and adds a case where reading an asset's tags fails.
 */
package net.mivorio.dev353832.app351666;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio41083Test extends PlayerScreenJobs {

    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio41083.class;
    }

    @Override
    protected List<String> titles() {
        return Arrays.asList("Low chime", "Middle chime", "Remote file", "Audio 41083 live", "Audio 41083 track");
    }

    @Override
    protected int streamRow() {
        return 3;
    }

    /** An asset whose tags cannot be read (the task hands over null) shows the playlist's data. */
    @Test
    public void trackInfoOfUnreadableTagsShowsThePlaylistTitle() throws Exception {
        // The shadow retriever matches a source by file descriptor, start offset and length, so
        // the exception below is keyed exactly as the asset of row 1 is opened.
        AssetFileDescriptor afd = screen.getAssets().openFd("Audio41083/playlist_5/chime_mid.wav");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                new IllegalArgumentException("unreadable"));
        // Row 1, counting from zero, is "Middle chime"; its tags throw, so title and description
        // have to come from the playlist entry.
        Dialog info = trackInfo(1);
        assertEquals("Middle chime", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short middle tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
