package net.mivorio.dev353832.app351666;

final class Audio41080$17
		implements TrackInfoListener
{

    Audio41080$17(Audio41080 activity, AudioItem audioitem)
    {
	owner = activity;
	item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
		owner.removeDialog(3);
		owner.clearNextButtonText();
		owner.mNextButtonText = item.linkText;
        if(trackinfo != null)
        {
			owner.mArtist = trackinfo.artist;
			owner.mAlbum = trackinfo.album;
			owner.mCopyright = trackinfo.copyright;
        } else
        {
			owner.mArtist = "";
			owner.mAlbum = "";
			owner.mCopyright = "";
        }
		owner.mTrackInfoLicense = "";
		owner.mNextButtonUrl = item.linkUrl;
		// The button fields must all be set before the text is created, then enabled and updated
		// before dialog 2 opens.
		owner.createNextButtonText();
		owner.mIsNextButtonEnabled = true;
		owner.updateNextButtonText();
		owner.showDialog(2);
    }

	final Audio41080 owner;
	final AudioItem item;
}
