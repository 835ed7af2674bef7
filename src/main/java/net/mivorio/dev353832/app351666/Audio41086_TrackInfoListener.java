/*
 * Success callback for an Audio41086 metadata lookup, bound to one item. It nulls metadataTask and
 * gettingTrackInfoItem, takes title and description from the item and artist, album and year from
 * the result, then opens TRACK_INFO_DIALOG.
 */
package net.mivorio.dev353832.app351666;

final class Audio41086_TrackInfoListener implements TrackInfoListener
{
	final AudioItem item;
	final Audio41086 outer;

	Audio41086_TrackInfoListener(final Audio41086 activity, final AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Replaces dialog 3 with dialog 2. A null trackInfo still shows the dialog, with empty
		// artist, album and year.
		outer.removeDialog(Audio41086.DOWNLOADING_INFO_DIALOG);
		// Nulled before the dialog opens, so the activity no longer holds this lookup.
		outer.metadataTask = null;
		outer.gettingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		if(trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// This is always blank for a track, whatever trackInfo holds.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// showDialog below fills the dialog's views from these fields (onPrepareDialog).
		outer.showingTrackInfo = true;
		// Each open starts at the top, whatever offset the previous dialog left.
		outer.trackInfoScrollY = 0;
		outer.showDialog(Audio41086.TRACK_INFO_DIALOG);
	}
}
