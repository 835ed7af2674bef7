/*
 * Per-request StreamInfoTask listener for an Audio41083. A result goes to showTrackInfo with the
 * item captured at construction. An error with ERROR_NOT_STATUS or ERROR_BAD_URL only records the
 * url.
 */
package net.mivorio.dev353832.app351666;

/**
 * Delivers the result of a stream info request for one item of the activity.
 */
final class Audio41083_StreamInfoListener implements StreamInfoTask.DownloadListener {
    final net.mivorio.dev353832.app351666.Audio41083 audio;
    final net.mivorio.dev353832.app351666.AudioItem item;

    Audio41083_StreamInfoListener(net.mivorio.dev353832.app351666.Audio41083 audio, net.mivorio.dev353832.app351666.AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errCode) {
        // Only codes -3 and -1 store the returned HTML; other codes leave lastBadUrl unchanged.
        if ((errCode == StreamInfoTask.ERROR_NOT_STATUS) || (errCode == StreamInfoTask.ERROR_BAD_URL)) {
            // The url itself is kept, replacing any earlier value of lastBadUrl.
            audio.lastBadUrl = url;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        audio.showTrackInfo(item, info);
    }
}
