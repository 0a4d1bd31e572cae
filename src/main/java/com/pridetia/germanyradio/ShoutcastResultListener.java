/*
 * Hands the outcome of a Shoutcast info lookup for one item back to the activity: a result goes to
 * prepareTrackInfo with that item, while an error may only keep the returned HTML.
 */
package com.pridetia.germanyradio;

final class ShoutcastResultListener implements ShoutcastInfoTask.ResultListener {
    final Radio94783 radio;
    final AudioItem item;

    ShoutcastResultListener(Radio94783 radio, AudioItem item) {
        super();

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        radio.prepareTrackInfo(item, info);
    }

    // Only the response codes -3 and -1 keep the returned text
    @Override
    public final void onError(String html, int responseCode) {
        // Any other error code leaves lastBadHtml holding its earlier value.
        if (responseCode == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || responseCode == ShoutcastInfoTask.ERROR_BAD_URL) {
            radio.lastBadHtml = html;
        }
    }
}
