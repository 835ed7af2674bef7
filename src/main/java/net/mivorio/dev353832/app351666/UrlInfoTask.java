/*
 * Opens the URL in a MediaMetadataRetriever in doInBackground, reads the tags through
 * AssetInfoTask.readTags and hands the result, or null, to the listener in onPostExecute.
 */
package net.mivorio.dev353832.app351666;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL. Execute with the URL.
 */
public class UrlInfoTask extends MetadataTask<String, TrackInfo>
{
	private final TrackInfoListener listener;

	public UrlInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... params)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// An empty header map sends no extra request headers.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return AssetInfoTask.readTags(retriever);
		}
		catch (RuntimeException e)
		{
			// The retriever throws for URLs it cannot read.
			return null;
		}
		finally
		{
			// Runs on success and on failure, so the retriever is always released.
			AssetInfoTask.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfo(info);
	}
}
