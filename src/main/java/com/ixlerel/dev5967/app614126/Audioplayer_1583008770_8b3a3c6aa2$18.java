package com.ixlerel.dev5967.app614126;

final class Audioplayer_1583008770_8b3a3c6aa2$18 implements Runnable {
    final Audioplayer_1583008770_8b3a3c6aa2 outer;
    final AudioItem audioItem;
    Audioplayer_1583008770_8b3a3c6aa2$18(final Audioplayer_1583008770_8b3a3c6aa2 this$0, final AudioItem item) {
        this.outer = this$0;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        // Opens dialog 2 with only the title and path.
        this.outer.removeDialog(3);
        Audioplayer_1583008770_8b3a3c6aa2.access$4500(this.outer);
        Audioplayer_1583008770_8b3a3c6aa2.access$4700(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        // Artist, album, year and comment are blanked so that values from an earlier track do not
        // linger.
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoPath = this.audioItem.path;
        Audioplayer_1583008770_8b3a3c6aa2.access$4300(this.outer);
        this.outer.showTrackInfo = true;
        this.outer.showDialog(2);
    }
}
