package net.mivorio.dev353832.app351666;

final class Audio41086_StreamInfoListener implements StreamInfoTask.DownloadListener
{
	final AudioItem item;
	final Audio41086 outer;

	Audio41086_StreamInfoListener(final Audio41086 audio41086, final AudioItem audioitem)
	{
		outer = audio41086;
		item = audioitem;
	}

	@Override
	public final void onError(final String s, final int i)
	{
		// Only codes -3 and -1 are kept as the last bad URL; other codes are ignored.
		if (i == -3 || i == -1)
			outer.lastBadHtml = s;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streaminfo)
	{
		outer.showTrackInfo(item, streaminfo);
	}
}
