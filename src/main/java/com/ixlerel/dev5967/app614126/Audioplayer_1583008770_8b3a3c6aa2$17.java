package com.ixlerel.dev5967.app614126;

final class Audioplayer_1583008770_8b3a3c6aa2$17 implements TrackInfoCallback {
    final Audioplayer_1583008770_8b3a3c6aa2 outer;
    final AudioItem audioItem;
    Audioplayer_1583008770_8b3a3c6aa2$17(final Audioplayer_1583008770_8b3a3c6aa2 this$0, final AudioItem item) {
        this.outer = this$0;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo response) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        Audioplayer_1583008770_8b3a3c6aa2.access$4500(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        // A null response still opens the info dialog, with artist, album and year left blank.
        if (response != null) {
            this.outer.infoArtist = response.artist;
            this.outer.infoAlbum = response.album;
            this.outer.infoYear = response.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        // The comment is always cleared so that text from an earlier track does not linger.
        this.outer.infoComment = "";
        this.outer.infoPath = this.audioItem.path;
        Audioplayer_1583008770_8b3a3c6aa2.access$4300(this.outer);
        this.outer.showTrackInfo = true;
        Audioplayer_1583008770_8b3a3c6aa2.access$4700(this.outer);
        this.outer.showDialog(2);
    }
}
