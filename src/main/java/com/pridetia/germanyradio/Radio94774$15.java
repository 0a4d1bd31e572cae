/*
 * Receives ShoutcastInfoTask results for one AudioItem: a result goes to the radio's
 * showTrackInfo, and two kinds of error store the raw result text in lastBadHtml.
 */
package com.pridetia.germanyradio;

final class Radio94774$15 implements ShoutcastInfoTask.ResultListener {
    final Radio94774 radio;
    final AudioItem item;

    Radio94774$15(Radio94774 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String result, int error) {
        // Only ERROR_NOT_STATUS_PAGE and ERROR_BAD_URL fall through to store the result; any other
        // code returns with no change.
        switch (error) {
            default:
                return;
            case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE:
            case ShoutcastInfoTask.ERROR_BAD_URL:
        }
        radio.lastBadHtml = result;
    }
}
