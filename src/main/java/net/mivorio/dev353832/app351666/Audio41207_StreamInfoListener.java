/*
 * StreamInfoTask listener for one Audio41207 item. The result goes with that item to
 * showTrackInfo, while an error can only update lastBadUrl.
 */
package net.mivorio.dev353832.app351666;

final class Audio41207_StreamInfoListener
	implements StreamInfoTask.DownloadListener
{

	final Audio41207 activity;
	final AudioItem item;

	public final void onStreamInfo(StreamInfo result)
	{
		activity.showTrackInfo(item, result);
	}

	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 keep their message. Every other status is ignored.
		if (code == StreamInfoTask.ERROR_NOT_STATUS || code == StreamInfoTask.ERROR_BAD_URL)
		{
			// The url replaces any earlier value.
			activity.lastBadUrl = url;
		}
	}

	Audio41207_StreamInfoListener(Audio41207 activity, AudioItem audioItem)
	{
		this.activity = activity;
		item = audioItem;
	}
}
