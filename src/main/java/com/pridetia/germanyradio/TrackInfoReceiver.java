/*
 * Callback for a track lookup that fills the activity's track-info fields, closes dialog 3 and
 * opens dialog 2. The title and description always come from the AudioItem. Artist, album and year
 * come from trackInfo, or become empty strings when it is null.
 */
package com.pridetia.germanyradio;

final class TrackInfoReceiver implements TrackInfoCallback
{
    final Radio94782 radio;
    final AudioItem item;

    TrackInfoReceiver(Radio94782 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is blanked in both branches, and the scroll position is reset so the
        // dialog opens at the top.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
