/*
 * Handles the result of a ShoutcastInfoTask for one Radio94798 and AudioItem: a result shows that
 * item's track info, and an error keeps the returned HTML only for the two listed codes.
 */
package com.pridetia.germanyradio;

final class Radio94798$15 implements ShoutcastInfoTask.ResultListener {

    final Radio94798 radio;
    final AudioItem item;


    Radio94798$15(Radio94798 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int resId) {

        // All other error codes are ignored and leave lastBadHtml unchanged.
        switch(resId) {

        case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE:
        case ShoutcastInfoTask.ERROR_BAD_URL:
            radio.lastBadHtml = html;
            break;

        default:
            break;
        }
    }
}
