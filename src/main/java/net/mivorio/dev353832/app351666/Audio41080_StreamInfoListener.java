/*
 * Each request gets its own instance, so owner and item stay fixed for the listener's lifetime;
 * onError touches only lastBadUrl.
 */
package net.mivorio.dev353832.app351666;

/**
 * Forwards the download result to the owner, together with the item captured when the listener was
 * created.
 */
final class Audio41080_StreamInfoListener
		implements StreamInfoTask.DownloadListener
{

    Audio41080_StreamInfoListener(Audio41080 activity, AudioItem audioItem)
    {
	owner = activity;
	item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only these error codes keep their url
        if(code == -3 || code == -1)
			owner.lastBadUrl = url;
    }

	final Audio41080 owner;
	final AudioItem item;
}
