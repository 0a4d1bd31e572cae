/*
 * Forwards ShoutcastInfoTask results for one AudioItem to Radio94791.showTrackInfo, including the
 * null result that follows every failure. For the two codes below, it stores the string passed
 * with the error in radio.lastBadHtml.
 */
package com.pridetia.germanyradio;

/**
 * Calls showTrackInfo() method of class Radio94791
 */

final class ShoutcastCallback implements ShoutcastInfoTask.ResultListener
{
    final Radio94791 radio;
    final AudioItem item;


    ShoutcastCallback(Radio94791 radio, AudioItem item)
    {
        super();

        this.radio = radio;
        this.item = item;
    } // ShoutcastCallback()

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo)
    {
        radio.showTrackInfo(item, shoutcastInfo);
    } // onResult()

    @Override
    public final void onError(final String badHtml, final int errorCode)
    {
        // Only these error codes keep the failed response
        switch (errorCode)
        {
            // ERROR_NETWORK and ERROR_OTHER match no case and leave lastBadHtml as it was.
            case ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE:
            {
                radio.lastBadHtml = badHtml;
                break;
            }

            case ShoutcastInfoTask.ERROR_BAD_URL:
            {
                radio.lastBadHtml = badHtml;
                break;
            }
        } // switch
    } // onError()
} // ShoutcastCallback
