/*
 * Passes the outcome of a ShoutcastInfoTask for one AudioItem back to the Radio94792 instance that
 * started the task.
 */
package com.pridetia.germanyradio;

final class Radio94792$15
        implements ShoutcastInfoTask.ResultListener
{
    final Radio94792 radio;
    final AudioItem item;

    Radio94792$15(Radio94792 radio, AudioItem item)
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
    public final void onError(String html, int error)
    {
        // Only the not-a-status-page and bad-URL errors keep the returned HTML in
        // radio.lastBadHtml; other error codes are ignored.
        switch (error)
        {
            case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE:
            case ShoutcastInfoTask.ERROR_BAD_URL:
                radio.lastBadHtml = html;
                return;
        }
    }
}
