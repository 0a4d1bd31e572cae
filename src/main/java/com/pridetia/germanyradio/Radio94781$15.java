/*
 * Receives the outcome of a ShoutcastInfoTask for one audio item and passes it back to the given
 * Radio94781 instance.
 */
package com.pridetia.germanyradio;

final class Radio94781$15 implements ShoutcastInfoTask.ResultListener
{
    private final Radio94781 radio;
    private final AudioItem item;

    Radio94781$15(Radio94781 radio, AudioItem audioitem)
    {
        super();
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        // The result is shown for the item captured at construction, whatever item is current when
        // it arrives.
        radio.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only ERROR_NOT_STATUS_PAGE and ERROR_BAD_URL store s in lastBadHtml; ERROR_OTHER and any
        // other code leave its earlier value.
        switch (i)
        {
        case ShoutcastInfoTask.ERROR_OTHER: 
        default:
            return;

        case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE: 
        case ShoutcastInfoTask.ERROR_BAD_URL: 
            radio.lastBadHtml = s;
            break;
        }
    }
}
