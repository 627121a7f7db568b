package com.vellano.g.ade.offline;

final class Audio480385$18 implements Runnable {
    final Audio480385 outer;

    final AudioItem val$item;

    Audio480385$18(Audio480385 audio480385, AudioItem audioItem) {
        this.outer = audio480385;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio480385.access$5300(this.outer);
        Audio480385.access$5500(this.outer);
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        Audio480385.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
