/*
 * Callback for one StreamInfoTask download tied to one AudioItem. A successful result goes with
 * that item to the owner's showTrackInfoDialog, while an error can only update the owner's
 * lastBadUrl field.
 */
package net.mivorio.dev353832.app351666;

/**
 * Receives stream info for an audio item and keeps the last load error.
 */
final class Audio41077_StreamInfoListener implements StreamInfoTask.DownloadListener {
    final Audio41077 owner;
    final AudioItem item;

    Audio41077_StreamInfoListener(Audio41077 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    /**
     * Only error codes -3 and -1 record the failing URL. Every other code is ignored and leaves
     * lastBadUrl as it was.
     */
    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.owner.lastBadUrl = url;
                break;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        // The item captured at construction goes along, not whatever item is current when the
        // result arrives.
        this.owner.showTrackInfoDialog(this.item, result);
    }
}
