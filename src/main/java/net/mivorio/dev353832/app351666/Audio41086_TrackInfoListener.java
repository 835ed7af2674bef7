package net.mivorio.dev353832.app351666;

final class Audio41086_TrackInfoListener implements TrackInfoListener
{
	final AudioItem item;
	final Audio41086 outer;

	Audio41086_TrackInfoListener(final Audio41086 audio41086, final AudioItem audioitem)
	{
		outer = audio41086;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo)
	{
		// Replaces dialog 3 with dialog 2. A null trackinfo still shows the dialog, with empty
		// artist, album and year.
		outer.removeDialog(Audio41086.DOWNLOADING_INFO_DIALOG);
		outer.metadataTask = null;
		outer.gettingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// This is always blank for a track, whatever trackinfo holds.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// showDialog below fills the dialog's views from these fields (onPrepareDialog).
		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(Audio41086.TRACK_INFO_DIALOG);
	}
}
