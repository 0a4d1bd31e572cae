/*
 * Passes the result of a ShoutcastInfoTask on to radio.showTrackInfo() with the item it was
 * created for. On error it keeps the returned HTML in lastBadHtml, but only for the
 * not-status-page and bad-URL codes, and ignores the others.
 */
package com.pridetia.germanyradio;

final class Radio94794$15 implements ShoutcastInfoTask.ResultListener {
    final Radio94794 radio;
    final AudioItem itm;

    Radio94794$15(final Radio94794 outer, final AudioItem ai) {
        radio = outer;
        itm = ai;
    }

    @Override
    public final void onResult(final ShoutcastInfo dl) {
        radio.showTrackInfo(itm, dl);
    }

    @Override
    public final void onError(final String html, final int errcode) {
        if (errcode == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || errcode == ShoutcastInfoTask.ERROR_BAD_URL) {
            radio.lastBadHtml = html;
        }
    }
}
