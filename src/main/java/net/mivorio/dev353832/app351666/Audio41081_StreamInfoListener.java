/*
 * One instance per request binds the item. The result reaches the activity's showTrackInfo paired
 * with the item that started the request, and an error can only update lastBadUrl.
 */
package net.mivorio.dev353832.app351666;

/**
 * Receives the stream-info result for one item and passes it to the activity.
 */
final class Audio41081_StreamInfoListener implements StreamInfoTask.DownloadListener {
	final Audio41081 activity;
	private final AudioItem item;
	
	Audio41081_StreamInfoListener(Audio41081 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onError(String url, int code) {
		// Only these two codes keep the url. Other error codes leave lastBadUrl unchanged.
		if ((code == -3) || (code == -1)) {
			activity.lastBadUrl = url;
		}
	}
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		activity.showTrackInfo(item, streamInfo);
	}
}
