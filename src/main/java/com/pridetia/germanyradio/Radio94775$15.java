/*
 * Listener for a Shoutcast info lookup on one AudioItem; a result is handed to radio.showTrackInfo
 * together with that item.
 */
package com.pridetia.germanyradio;

final class Radio94775$15 implements ShoutcastInfoTask.ResultListener {
    Radio94775$15(final Radio94775 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String html, final int status) {
        // only the error statuses keep the returned text
        if (status == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || status == ShoutcastInfoTask.ERROR_BAD_URL) {
            // Other error statuses leave lastBadHtml at its previous value, and no dialog or
            // message is shown here.
            radio.lastBadHtml = html;
        }
    }

    final Radio94775 radio;

    final AudioItem item;
}
