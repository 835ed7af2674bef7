/*
 * Per-item StreamInfoTask listener for Audio41078. A success forwards the item and result to
 * showTrackInfo, and an error can only overwrite the activity's lastBadUrl.
 */
package net.mivorio.dev353832.app351666;

/**
 * Stream info callback for one item; only selected error codes record the failing URL.
 */
final class Audio41078_StreamInfoListener implements StreamInfoTask.DownloadListener
{
	final Audio41078 audio;
	final AudioItem item;

	Audio41078_StreamInfoListener(Audio41078 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onError(String url, int statusCode)
	{
		// Only status codes -3 and -1 record the URL; other error codes leave lastBadUrl
		// unchanged.
		if (statusCode == -3 || statusCode == -1)
			audio.lastBadUrl = url;		// Make a note of the last bad URL
	}

	@Override
	public void onStreamInfo(StreamInfo asyncResponse)
	{
		// The result is forwarded unchanged; what the dialog shows is decided in showTrackInfo.
		audio.showTrackInfo(item, asyncResponse);
	}
}
