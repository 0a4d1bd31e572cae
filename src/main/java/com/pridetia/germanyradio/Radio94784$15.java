/*
 * Receives a ShoutcastInfoTask result for one AudioItem and passes it to the radio's
 * showTrackInfo. Of the errors, only the not-a-status-page and bad-URL codes keep their result
 * text in lastErrorHtml.
 */
package com.pridetia.germanyradio;

final class Radio94784$15 implements ShoutcastInfoTask.ResultListener {

    final com.pridetia.germanyradio.Radio94784 radio;

    final com.pridetia.germanyradio.AudioItem item;

    Radio94784$15(com.pridetia.germanyradio.Radio94784 radio,com.pridetia.germanyradio.AudioItem item) {

        super();

        this.radio = radio;

        this.item = item;
    }

    @Override
    public final void onResult(com.pridetia.germanyradio.ShoutcastInfo shoutcastInfo) {

        radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(java.lang.String result, int resultCode) {

        if(resultCode == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || resultCode == ShoutcastInfoTask.ERROR_BAD_URL) radio.lastErrorHtml = result;
    }
}
