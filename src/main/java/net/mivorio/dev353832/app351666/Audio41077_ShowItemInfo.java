/*
 * Runnable for the case with no fetched metadata. It removes dialog 3, clears the owner's pending
 * task and item, fills the owner's trackInfo fields from the item alone and opens dialog 2.
 */
package net.mivorio.dev353832.app351666;

// Shows the track info dialog with only the item's own title and description.
final class Audio41077_ShowItemInfo implements Runnable {
    final Audio41077 owner;
    final AudioItem item;

    Audio41077_ShowItemInfo(final Audio41077 activity, final AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Both are nulled so the owner holds no pending lookup once the dialog is showing.
        this.owner.infoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // showDialog(2) below fills the dialog's views from these fields (onPrepareDialog).
        this.owner.trackInfoShowing = true;
        this.owner.showDialog(2);
    }
}
