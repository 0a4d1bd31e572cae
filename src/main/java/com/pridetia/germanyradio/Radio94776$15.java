/*
 * Listener for a ShoutcastInfoTask lookup on one AudioItem: a result is shown as that item's track
 * info, and most errors are ignored.
 */
package com.pridetia.germanyradio;

final class Radio94776$15 implements ShoutcastInfoTask.ResultListener {
    final Radio94776 radio;
    final AudioItem item;

    Radio94776$15(Radio94776 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
         radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int connectCode) {
        // Only these two codes record the URL in lastFailedUrl; both then fall through to return.
        switch (connectCode) {
            case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE:
            case ShoutcastInfoTask.ERROR_BAD_URL:
                radio.lastFailedUrl = url;
            default:
                return;
        }
    }
}
