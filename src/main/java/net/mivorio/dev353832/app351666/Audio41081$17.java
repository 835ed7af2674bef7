package net.mivorio.dev353832.app351666;

/**
 * Fills the track-info fields for one item, then shows dialog 2.
 */
final class Audio41081$17 implements TrackInfoListener {
	final /* synthetic */ Audio41081 activity;
	private final /* synthetic */ AudioItem item;
	
	Audio41081$17(Audio41081 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio41081.access$5400(activity);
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
		Audio41081.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio41081.access$5600(activity);
		// Shown last, after every field is set and showingTrackInfo is true.
		activity.showDialog(2);
	}
}
