package net.mivorio.dev353832.app351666;

// Referenced classes of package net.mivorio.dev353832.app351666:
//            Audio41207, AudioItem, TrackInfo

final class Audio41207$17
	implements TrackInfoCallback
{

	final Audio41207 activity;
	final AudioItem item;

	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		Audio41207.access$5400(activity);
		activity.infoTitle = item.title;
		// With no info, artist, album and year are set to empty strings, so values from an earlier
		// item never remain. Title and path always come from item.
		if (info != null)
		{
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoYear = info.year;
		} else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoPath = item.path;
		Audio41207.access$5100(activity);
		activity.infoReady = true;
		Audio41207.access$5600(activity);
		activity.showDialog(2);
	}

	Audio41207$17(Audio41207 audio41207, AudioItem audioitem)
	{
		activity = audio41207;
		item = audioitem;
	}
}
