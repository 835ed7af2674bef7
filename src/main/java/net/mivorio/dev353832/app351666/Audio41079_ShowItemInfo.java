/*
 * Fallback runnable for an Audio41079. It removes dialog 3, drops currentTask and pendingTrack,
 * and opens dialog 2 with only the item's title and description.
 */
package net.mivorio.dev353832.app351666;

final class Audio41079_ShowItemInfo implements Runnable
{
	final Audio41079 audio;
	final AudioItem item;

	Audio41079_ShowItemInfo(Audio41079 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Used when no lookup result exists: dialog 2 shows only the item's title and description.
	 */
	@Override
	public void run()
	{
		audio.removeDialog(3);
		audio.currentTask = null;
		audio.pendingTrack = null;
		// The scroll offset is reset so the dialog opens at the top for the new item.
		audio.trackInfoScrollY = 0;

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// showDialog(2) below fills the dialog's views from these fields (onPrepareDialog).
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
