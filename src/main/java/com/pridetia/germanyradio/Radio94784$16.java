/*
 * Finishes a track-info lookup for one AudioItem: it removes dialog 3, clears the pending task and
 * item, fills the radio's trackInfo fields and shows dialog 2.
 */
package com.pridetia.germanyradio;

final class Radio94784$16 implements com.pridetia.germanyradio.TrackInfoCallback {
    
   final com.pridetia.germanyradio.Radio94784 radio;

   final com.pridetia.germanyradio.AudioItem item;

   Radio94784$16(com.pridetia.germanyradio.Radio94784 radio, com.pridetia.germanyradio.AudioItem item) {
       
       super();
       
       this.radio = radio;
       
       this.item = item;
       
   }

   @Override
   public final void onTrackInfo(com.pridetia.germanyradio.TrackInfo trackInfo) {

       radio.removeDialog(3);

       radio.infoTask = null;

       radio.pendingItem = null;

       radio.trackInfoTitle = item.title;

       // A null trackInfo still opens the dialog, with artist, album and year blank; the title and
       // description always come from the item.
       if (trackInfo != null) {

           radio.trackInfoArtist = trackInfo.artist;

           radio.trackInfoAlbum = trackInfo.album;

           radio.trackInfoYear = trackInfo.year;
       }
       else {

           radio.trackInfoArtist = "";

           radio.trackInfoAlbum = "";

           radio.trackInfoYear = "";
       }

       radio.trackInfoShoutcast = "";

       radio.trackInfoDescription = item.description;

       radio.trackInfoScrollY = 0;

       radio.trackInfoShowing = true;

       radio.showDialog(2);
   }
}
