/*
 * Holds one parsed SHOUTcast status line as immutable values; StreamInfoTask builds it from six
 * numbers and an optional title, and gives listeners the shared empty value when reading fails.
 */
package net.mivorio.dev353832.app351666;

/**
 * A SHOUTcast stream's status, as its /7.html page gives it.
 */
public final class StreamInfo
{
	/**
	 * All zeros with an empty title, so it reads as an offline stream with no listeners.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero when the stream is online. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbps. */
	public final int bitrate;
	/**
	 * Never null from StreamInfoTask's parser, which passes "" when the line has no title.
	 */
	private final String songTitle;

	StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one "no information" value; callers compare it by reference. */
	public static StreamInfo empty()
	{
		return EMPTY;
	}

	/** The song playing now, "" when there is none. */
	public String getSongTitle()
	{
		return songTitle;
	}
}
