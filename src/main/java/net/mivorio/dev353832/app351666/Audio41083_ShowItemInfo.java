/*
 * Runnable for an Audio41083 that opens dialog 2 from the item alone. It removes dialog 3, clears
 * metadataTask and pendingTrackItem, and blanks artist, album, year and shoutcast so nothing from
 * an earlier track remains.
 */
package net.mivorio.dev353832.app351666;

final class Audio41083_ShowItemInfo implements Runnable {
    final net.mivorio.dev353832.app351666.Audio41083 audio;
    final net.mivorio.dev353832.app351666.AudioItem item;

    Audio41083_ShowItemInfo(net.mivorio.dev353832.app351666.Audio41083 audio, net.mivorio.dev353832.app351666.AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback that shows the dialog with only the title and description. Unlike the listener path,
     * the scroll position is reset here before the fields are filled.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        // Nulling the task and pending item marks the lookup as over on the activity before the
        // dialog opens.
        audio.metadataTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // showDialog(2) below fills the dialog's views from these fields (onPrepareDialog).
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
