/*
 * Runnable for an Audio41080 that shows dialog 2 from the item alone. It removes dialog 3, clears
 * infoTask and gettingTrackInfo, and blanks artist, album, year and shoutcast.
 */
package net.mivorio.dev353832.app351666;

final class Audio41080_ShowItemInfo
		implements Runnable
{

    Audio41080_ShowItemInfo(Audio41080 activity, AudioItem audioItem)
    {
	owner = activity;
	item = audioItem;
    }

    @Override
    public final void run()
    {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.gettingTrackInfo = null;
		// Reset before the fields are filled, so the dialog opens at the top.
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// showDialog(2) below fills the dialog's views from these fields (onPrepareDialog).
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }

	final Audio41080 owner;
	final AudioItem item;
}
