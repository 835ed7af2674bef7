/*
 * Tests that AssetInfoTask reads the tags of the asset's own range of a file, and that it reports
 * null when the retriever throws. open writes a 64-byte file and wraps it as an asset starting at
 * offset 16 with length 32. read runs the task and drains the main looper, so the listener has run
 * before the asserts.
 */
package net.mivorio.dev353832.app351666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric's MediaMetadataRetriever parses no file: it answers with the tags described for the
 * descriptor, offset and length the task hands it.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetInfoTaskTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TrackInfo info;
	private boolean called;

	private AssetFileDescriptor open(String name) throws Exception
	{
		File file = folder.newFile(name);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(new byte[64]);
		}
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
	}

	private void read(AssetFileDescriptor afd)
	{
		// Reset before each run, so the later check shows the listener was called with null rather
		// than an earlier result staying in place.
		called = false;
		new AssetInfoTask(result -> {
			called = true;
			info = result;
		}).execute(afd);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheTagsOfTheAssetsPartOfTheFile_nullWhenUnreadable() throws Exception
	{
		// Runs the background work on the calling thread, so only the main looper's idle is left
		// to deliver the result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AssetFileDescriptor tagged = open("tagged.mp3");
		// Tags are registered only for the descriptor with offset 16 and length 32, so they come
		// back only if the task passes the asset's range rather than the whole file.
		DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), 16, 32);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		read(tagged);
		assertEquals("Song", info.title);
		assertEquals("Band", info.artist);
		assertEquals("Live", info.album);
		assertEquals("1999", info.year);

		AssetFileDescriptor broken = open("broken.mp3");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getFileDescriptor(), 16, 32), new IllegalArgumentException("unreadable"));
		read(broken);
		assertEquals(true, called);
		assertNull(info);
	}
}
