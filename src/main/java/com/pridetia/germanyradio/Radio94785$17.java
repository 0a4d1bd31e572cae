package com.pridetia.germanyradio;

final class Radio94785$17 implements Runnable {
	final Radio94785 radio;
	final AudioItem item;

	Radio94785$17(Radio94785 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the same fields as Radio94785$16 with no track info, leaving only title and
		// description.
		radio.removeDialog(3);
		Radio94785.access$5200(radio);
		Radio94785.access$5400(radio);
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		Radio94785.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
