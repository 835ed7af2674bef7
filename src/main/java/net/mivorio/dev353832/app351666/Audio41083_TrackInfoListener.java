/*
 * Completion callback for an Audio41083 metadata lookup, bound to one item at construction. It
 * nulls metadataTask and pendingTrackItem and copies into the activity's fields the item's title
 * and description and the result's artist, album and year. It then replaces dialog 3 with dialog
 * 2.
 */
package net.mivorio.dev353832.app351666;

final class Audio41083_TrackInfoListener implements net.mivorio.dev353832.app351666.TrackInfoListener {
    final net.mivorio.dev353832.app351666.Audio41083 audio;
    final net.mivorio.dev353832.app351666.AudioItem item;

    Audio41083_TrackInfoListener(net.mivorio.dev353832.app351666.Audio41083 audio, net.mivorio.dev353832.app351666.AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    /**
     * Clears dialog 3 and the pending request before filling the fields, so a late second callback
     * finds nothing to cancel.
     */
    @Override
    public final void onTrackInfo(net.mivorio.dev353832.app351666.TrackInfo info) {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        // With no info, artist, album and year are blanked instead of keeping the previous
        // track's values.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is blanked on both branches; this path never supplies stream text.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // showDialog(2) below fills the dialog's views from these fields (onPrepareDialog).
        // The flag is set and the dialog prepared before showDialog(2), so the dialog is built
        // from the new fields.
        audio.showingTrackInfo = true;
        // Each open starts scrolled to the top, whatever offset the previous dialog was left at.
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }
}
