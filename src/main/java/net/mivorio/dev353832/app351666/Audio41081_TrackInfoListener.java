/*
 * Success callback of an Audio41081 metadata lookup. It clears trackInfoTask and pendingTrackItem,
 * takes title and description from the item and takes artist, album and year from the result.
 */
package net.mivorio.dev353832.app351666;

/**
 * Fills the track-info fields for one item, then shows dialog 2.
 */
final class Audio41081_TrackInfoListener implements TrackInfoListener {
	final Audio41081 activity;
	private final AudioItem item;
	
	Audio41081_TrackInfoListener(Audio41081 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first, so only dialog 2 remains once the fields are shown.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		// A null result gives empty strings, so no values from an earlier track are left behind.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared here, whether or not track info was found.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// showDialog(2) below fills the dialog's views from these fields (onPrepareDialog).
		activity.showingTrackInfo = true;
		// Reset so the new text opens at its top.
		activity.trackInfoScrollY = 0;
		// Shown last, after every field is set and showingTrackInfo is true.
		activity.showDialog(2);
	}
}
