/*
 * Success callback for an Audio41207 metadata lookup, bound to one item. It removes
 * DIALOG_GETTING_TRACK_INFO, nulls infoTask and pendingItem, fills the track-info fields from the
 * item and the result, and opens DIALOG_TRACK_INFO.
 */
package net.mivorio.dev353832.app351666;

final class Audio41207_TrackInfoListener
	implements TrackInfoListener
{

	final Audio41207 activity;
	final AudioItem item;

	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(Audio41207.DIALOG_GETTING_TRACK_INFO);
		activity.infoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// With no info, artist, album and year are set to empty strings, so values from an earlier
		// item never remain. Title and description always come from item.
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is blanked on both branches, so earlier stream text never shows.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// showDialog below fills the dialog's views from these fields (onPrepareDialog).
		activity.showingTrackInfo = true;
		// The dialog always opens scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showDialog(Audio41207.DIALOG_TRACK_INFO);
	}

	Audio41207_TrackInfoListener(Audio41207 activity, AudioItem audioItem)
	{
		this.activity = activity;
		item = audioItem;
	}
}
