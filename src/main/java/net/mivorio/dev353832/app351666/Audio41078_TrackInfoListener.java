/*
 * Success callback for an Audio41078 metadata lookup. It removes dialog 3, clears currentTask and
 * pendingTrack, copies the fetched tags and the item's text into the activity's track-info fields,
 * and opens dialog 2.
 */
package net.mivorio.dev353832.app351666;

final class Audio41078_TrackInfoListener implements TrackInfoListener
{
	final Audio41078 audio;
	final AudioItem item;

	Audio41078_TrackInfoListener(Audio41078 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo result)
	{
		audio.removeDialog(3);
		audio.currentTask = null;
		audio.pendingTrack = null;

		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank; title and
		// description always come from the item.
		if (result != null)
		{
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast is blanked on every call, so stream text from an earlier display cannot carry
		// over.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// showDialog(2) below fills the dialog's views from these fields (onPrepareDialog).
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		audio.showDialog(2);
	}
}
