/*
 * TrackInfoListener for one AudioItem. When the metadata lookup finishes, it clears the owner's
 * pending task and item and copies into the owner's fields the item's title and description, plus
 * any fetched artist, album and year. It then opens dialog 2.
 */
package net.mivorio.dev353832.app351666;

/**
 * Shows the track info dialog once track info has been fetched.
 */
final class Audio41077_TrackInfoListener implements TrackInfoListener {
    final Audio41077 owner;
    final AudioItem item;

    Audio41077_TrackInfoListener(Audio41077 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still shows the dialog. Artist, album and year are blanked instead of
        // keeping earlier values.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast text is blanked on both branches, so a value left over from an earlier stream
        // never shows.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // showDialog(2) below fills the dialog's views from these fields (onPrepareDialog).
        this.owner.trackInfoShowing = true;
        this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(2);
    }
}
