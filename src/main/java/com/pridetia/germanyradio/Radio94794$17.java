package com.pridetia.germanyradio;

final class Radio94794$17 implements Runnable {
    final Radio94794 this$0;
    final AudioItem itm;

    Radio94794$17(final Radio94794 outer, final AudioItem ai) {
        this$0 = outer;
        itm = ai;
    }

    @Override
    public final void run() {
        // Opens dialog 2 with only the item's title and description. Artist, album, year and
        // shoutcast fields are blanked.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.gettingTrackInfo = null;
        this$0.trackInfoTitle = itm.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = itm.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
