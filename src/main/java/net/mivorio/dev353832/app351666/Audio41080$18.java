package net.mivorio.dev353832.app351666;

final class Audio41080$18
		implements Runnable
{

    Audio41080$18(Audio41080 activity, AudioItem audioitem)
    {
	owner = activity;
	item = audioitem;
    }

    @Override
    public final void run()
    {
		owner.removeDialog(3);
		owner.clearNextButtonText();
		owner.updateNextButtonText();
		owner.mNextButtonText = item.linkText;
		owner.mArtist = "";
		owner.mAlbum = "";
		owner.mCopyright = "";
		owner.mTrackInfoLicense = "";
		owner.mNextButtonUrl = item.linkUrl;
		owner.createNextButtonText();
		owner.mIsNextButtonEnabled = true;
		owner.showDialog(2);
    }

	final Audio41080 owner;
	final AudioItem item;
}
