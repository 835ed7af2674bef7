/*
 * Runnable for an Audio41086, used when only the item's own text is available. It nulls
 * metadataTask and gettingTrackInfoItem, then replaces DOWNLOADING_INFO_DIALOG with
 * TRACK_INFO_DIALOG.
 */
package net.mivorio.dev353832.app351666;

final class Audio41086_ShowItemInfo
	implements Runnable
{
	final AudioItem item;
	final Audio41086 outer;

	Audio41086_ShowItemInfo(final Audio41086 activity, final AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Shows only the item's title and description, and blanks every other field so values from
		// an earlier track don't appear.
		outer.removeDialog(Audio41086.DOWNLOADING_INFO_DIALOG);
		outer.metadataTask = null;
		outer.gettingTrackInfoItem = null;
		// Scroll is reset to the top before the fields change, so the dialog opens at its start.
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// showDialog below fills the dialog's views from these fields (onPrepareDialog).
		outer.showingTrackInfo = true;
		outer.showDialog(Audio41086.TRACK_INFO_DIALOG);
	}
}
