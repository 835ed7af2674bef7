package net.mivorio.dev353832.app351666;

final class Audio41083$18 implements Runnable {
    final net.mivorio.dev353832.app351666.Audio41083 audio;
    final net.mivorio.dev353832.app351666.AudioItem item;

    Audio41083$18(net.mivorio.dev353832.app351666.Audio41083 audio, net.mivorio.dev353832.app351666.AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback that shows the dialog with only the title and URL. Unlike the listener path,
     * prepareTrackInfoDialog runs here before the fields are filled.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio41083.cancelTrackInfoRequest(audio);
        Audio41083.prepareTrackInfoDialog(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackUrl = item.url;
        Audio41083.refreshTrackInfo(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
