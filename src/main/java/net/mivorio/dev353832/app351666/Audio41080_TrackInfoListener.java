/*
 * Completion callback for an Audio41080 metadata lookup. It removes dialog 3 and clears infoTask
 * and gettingTrackInfo. It takes title and description from the item and artist, album and year
 * from the result, then opens dialog 2.
 */
package net.mivorio.dev353832.app351666;

final class Audio41080_TrackInfoListener
		implements TrackInfoListener
{

    Audio41080_TrackInfoListener(Audio41080 activity, AudioItem audioItem)
    {
	owner = activity;
	item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.gettingTrackInfo = null;
		owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than keeping an earlier track's
        // values.
        if(trackInfo != null)
        {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
        } else
        {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
        }
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields must all be set before dialog 2 opens; showDialog(2) fills its views from
		// them (onPrepareDialog).
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
    }

	final Audio41080 owner;
	final AudioItem item;
}
