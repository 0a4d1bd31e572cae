/*
 * Passes a Shoutcast lookup result to the activity as track info. On an ERROR_NOT_STATUS_PAGE or
 * ERROR_BAD_URL error it stores the URL in radio.lastFailedHtml; other error codes are ignored.
 */
package com.pridetia.germanyradio;

final class ShoutcastInfoListener implements ShoutcastInfoTask.ResultListener
{
    final Radio94782 radio;
    final AudioItem item;

    ShoutcastInfoListener(Radio94782 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo stats)
    {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String url, int resultCode)
    {
        if (resultCode == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || resultCode == ShoutcastInfoTask.ERROR_BAD_URL)
            radio.lastFailedHtml = url;
    }
}
