/*
 * Listener for a Shoutcast info request on one item: a result goes to radio.showTrackInfo together
 * with that item. An error message is kept in radio.lastHtml only for the not-status-page and
 * bad-URL codes, and every other error code is ignored.
 */
package com.pridetia.germanyradio;

final class Radio94786$15
    implements ShoutcastInfoTask.ResultListener
{

    final Radio94786 radio;
    final AudioItem item;

    @Override
    public final void onError(String s, int i)
    {
        if (i != ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE)
        {
            if (i != ShoutcastInfoTask.ERROR_BAD_URL)
                return;
        }
        radio.lastHtml = s;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        radio.showTrackInfo(item, shoutcastinfo);
    }

    Radio94786$15(Radio94786 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
