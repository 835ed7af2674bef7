package net.mivorio.dev353832.app351666;

final class Audio41083$17 implements net.mivorio.dev353832.app351666.TrackInfoListener {
    final net.mivorio.dev353832.app351666.Audio41083 audio;
    final net.mivorio.dev353832.app351666.AudioItem item;

    Audio41083$17(net.mivorio.dev353832.app351666.Audio41083 audio, net.mivorio.dev353832.app351666.AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    /**
     * Clears dialog 3 and the pending request before filling the fields, so a late second callback
     * finds nothing to cancel.
     */
    @Override
    public final void onTrackInfoLoaded(net.mivorio.dev353832.app351666.TrackInfo info) {
        audio.removeDialog(3);
        Audio41083.cancelTrackInfoRequest(audio);
        audio.trackTitle = item.title;
        // With no info, artist, album and genre are blanked instead of keeping the previous
        // track's values.
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackGenre = info.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackUrl = item.url;
        Audio41083.refreshTrackInfo(audio);
        // The flag is set and the dialog prepared before showDialog(2), so the dialog is built
        // from the new fields.
        audio.trackInfoShown = true;
        Audio41083.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
