/*
 * Receives the result of a ShoutcastInfoTask for one AudioItem. Stats go to the radio's
 * showTrackInfo along with that item, and some errors store the returned page on the radio.
 */
package com.pridetia.germanyradio;

final class Radio94790$15 implements ShoutcastInfoTask.ResultListener {
    final Radio94790 radio;
    final AudioItem item;

    Radio94790$15(Radio94790 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo stats) {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String html, int code) {
        // Only these two codes keep the returned page.
        switch (code) {
            case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE:
            case ShoutcastInfoTask.ERROR_BAD_URL:
                // This overwrites any earlier page, so only the latest one is kept.
                radio.lastBadHtml = html;
            default:
                break;
        }
    }

}
