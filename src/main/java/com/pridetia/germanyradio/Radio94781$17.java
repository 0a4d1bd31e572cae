package com.pridetia.germanyradio;

final class Radio94781$17
    implements Runnable
{
    private final Radio94781 radio;
    private final AudioItem item;

    Radio94781$17(Radio94781 radio, AudioItem audioitem)
    {
        super();
        this.radio = radio;
        item = audioitem;
    }

    /**
     * Shows dialog 2 with only the item's title and description; every other track field is set
     * empty first.
     */
    public final void run()
    {
        radio.removeDialog(3);
        Radio94781.access$5200(radio);
        Radio94781.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoYear = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoArtist = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio94781.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
