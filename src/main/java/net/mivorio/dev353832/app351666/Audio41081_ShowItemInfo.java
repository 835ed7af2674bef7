/*
 * Runnable for an Audio41081, used when there is no fetched metadata. It removes dialog 3, clears
 * trackInfoTask and pendingTrackItem, and shows the item's own text in dialog 2.
 */
package net.mivorio.dev353832.app351666;

/**
 * Shows the track-info dialog with only the item's title and description. Artist, album and year
 * are blank.
 */
final class Audio41081_ShowItemInfo implements Runnable {
	final Audio41081 activity;
	private final AudioItem item;

	Audio41081_ShowItemInfo(Audio41081 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		// Shoutcast is blanked too, so earlier stream text never appears with this item.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// showDialog(2) below fills the dialog's views from these fields (onPrepareDialog).
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
