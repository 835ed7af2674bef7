package net.mivorio.dev353832.app351666;

// Referenced classes of package net.mivorio.dev353832.app351666:
//            Audio41207, AudioItem

final class Audio41207$18
	implements Runnable
{

	final Audio41207 activity;
	final AudioItem item;

	public final void run()
	{
		activity.removeDialog(3);
		Audio41207.access$5400(activity);
		// Same fields as the track-info callback with no info, but access$5600 runs before the
		// fields are filled rather than after.
		Audio41207.access$5600(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoPath = item.path;
		Audio41207.access$5100(activity);
		activity.infoReady = true;
		activity.showDialog(2);
	}

	Audio41207$18(Audio41207 audio41207, AudioItem audioitem)
	{
		activity = audio41207;
		item = audioitem;
	}
}
