package com.pridetia.germanyradio;

final class Radio94794$16 implements TrackInfoCallback {
    final Radio94794 this$0;
    final AudioItem itm;

    Radio94794$16(final Radio94794 outer, final AudioItem ai) {
        this$0 = outer;
        itm = ai;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        // Closes dialog 3 before the results open in dialog 2.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.gettingTrackInfo = null;
        this$0.trackInfoTitle = itm.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left blank.
        if (ti != null) {
            this$0.trackInfoArtist = ti.artist;
            this$0.trackInfoAlbum = ti.album;
            this$0.trackInfoYear = ti.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = itm.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
