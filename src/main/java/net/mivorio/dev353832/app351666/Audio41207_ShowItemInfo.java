/*
 * Runnable for an Audio41207, used when no metadata was fetched. It removes
 * DIALOG_GETTING_TRACK_INFO and nulls infoTask and pendingItem. It then opens DIALOG_TRACK_INFO
 * with only the item's title and description, leaving artist, album, year and shoutcast blank.
 */
package net.mivorio.dev353832.app351666;

final class Audio41207_ShowItemInfo
	implements Runnable
{

	final Audio41207 activity;
	final AudioItem item;

	public final void run()
	{
		activity.removeDialog(Audio41207.DIALOG_GETTING_TRACK_INFO);
		activity.infoTask = null;
		activity.pendingItem = null;
		// Same fields as the track-info callback with no info, but the scroll position is reset
		// before the fields are filled rather than after.
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// showDialog below fills the dialog's views from these fields (onPrepareDialog).
		activity.showingTrackInfo = true;
		activity.showDialog(Audio41207.DIALOG_TRACK_INFO);
	}

	/**
	 * Binds the activity and the item whose text the dialog will show.
	 */
	Audio41207_ShowItemInfo(Audio41207 activity, AudioItem audioItem)
	{
		this.activity = activity;
		item = audioItem;
	}
}
