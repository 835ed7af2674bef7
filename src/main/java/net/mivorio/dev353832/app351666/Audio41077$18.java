package net.mivorio.dev353832.app351666;

// Shows the track info dialog with only the item's own title and description.
final class Audio41077$18 implements Runnable {
    final Audio41077 owner;
    final AudioItem items;

    Audio41077$18(final Audio41077 audio41077, final AudioItem item) {
        this.owner = audio41077;
        this.items = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio41077.clearTrackInfoState(this.owner);
        Audio41077.refreshTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.items.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoExtra = "";
        this.owner.trackInfoDescription = this.items.description;
        Audio41077.updateTrackInfoViews(this.owner);
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
