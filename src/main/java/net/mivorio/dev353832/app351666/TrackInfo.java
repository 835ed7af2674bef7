/*
 * Immutable holder for the title, artist, album and year tags that AssetInfoTask and UrlInfoTask
 * read.
 */
package net.mivorio.dev353832.app351666;

/**
 * A track's tags; a tag the file lacks is null.
 */
public final class TrackInfo
{
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	TrackInfo(String title, String artist, String album, String year)
	{
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
