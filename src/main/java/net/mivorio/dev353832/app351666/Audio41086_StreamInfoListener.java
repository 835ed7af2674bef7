/*
 * StreamInfoTask listener bound to one Audio41086 and one item. A result goes with that item to
 * showTrackInfo, and an error can only update lastBadUrl.
 */
package net.mivorio.dev353832.app351666;

final class Audio41086_StreamInfoListener implements StreamInfoTask.DownloadListener
{
	final AudioItem item;
	final Audio41086 outer;

	Audio41086_StreamInfoListener(final Audio41086 activity, final AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onError(final String url, final int code)
	{
		// Only codes -3 and -1 are kept as the last bad URL; other codes are ignored.
		if (code == StreamInfoTask.ERROR_NOT_STATUS || code == StreamInfoTask.ERROR_BAD_URL)
			outer.lastBadUrl = url;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo)
	{
		outer.showTrackInfo(item, streamInfo);
	}
}
