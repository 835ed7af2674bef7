/*
 * Single callback through which the tag-reading tasks return their result.
 */
package net.mivorio.dev353832.app351666;

/**
 * Gets the tags AssetInfoTask or UrlInfoTask read, on the main thread; null when they could not
 * be read.
 */
public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo info);
}
