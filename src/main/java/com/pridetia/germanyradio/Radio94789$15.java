/*
 * Passes a ShoutcastInfoTask outcome for one AudioItem to its Radio94789 instance: a result goes
 * to showTrackInfo(), while an error is stored in lastBadHtml only for ERROR_NOT_STATUS_PAGE or
 * ERROR_BAD_URL; any other code is ignored.
 */
package com.pridetia.germanyradio;

final class Radio94789$15 implements ShoutcastInfoTask.ResultListener {
    final Radio94789 radio;
    final AudioItem lfItem;

    Radio94789$15(Radio94789 cradio, AudioItem cfItem) {
        this.radio = cradio;
        this.lfItem = cfItem;
    }

    @Override
    public final void onResult(ShoutcastInfo trackInfo) {
        this.radio.showTrackInfo(this.lfItem, trackInfo);
    }

    @Override
    public final void onError(String error, int statusCode) {
        switch (statusCode) {
            case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE:
            case ShoutcastInfoTask.ERROR_BAD_URL:
                this.radio.lastBadHtml = error;
                return;
            default:
                return;
        }
    }
}
