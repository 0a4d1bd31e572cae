/*
 * Receives the outcome of a ShoutcastInfoTask for one AudioItem: a result is passed with the item
 * to radio.showTrackInfo, the two listed error codes store the failing url in
 * radio.lastFailedHtml, and other codes are ignored.
 */
package com.pridetia.germanyradio;

/**
 * Shoutcast info listener
 */
final class Radio94793$15 implements ShoutcastInfoTask.ResultListener {

    final Radio94793 radio;
    final AudioItem item;

    Radio94793$15(Radio94793 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo si) {
        this.radio.showTrackInfo(this.item, si);
    }

    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
            case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE:
            case ShoutcastInfoTask.ERROR_BAD_URL: {
                this.radio.lastFailedHtml = url;
            }
            break;

            default:
                break;
        }
    }
}
