/*
 * Background metadata read for an asset. doInBackground opens the asset's byte range in a
 * MediaMetadataRetriever, reads four tags into a TrackInfo and always releases the retriever.
 * onPostExecute then hands the result to the listener, or null if the read failed. readTags and
 * release are static, so other code can use them without a task instance.
 */
package net.mivorio.dev353832.app351666;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track. Execute with the asset's descriptor.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			AssetFileDescriptor afd = params[0];
			// The offset and length limit the read to this asset's range within the descriptor's
			// file.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			// The retriever throws for data it cannot read.
			return null;
		}
		finally
		{
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfo(info);
	}

	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		return new TrackInfo(
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			// Exceptions from release are swallowed because this runs in a finally block, where a
			// throw would replace the value being returned.
			retriever.release();
		}
		catch (Exception e)
		{
			// Nothing more to free.
		}
	}
}
