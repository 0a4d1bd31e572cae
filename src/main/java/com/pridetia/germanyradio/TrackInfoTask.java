package com.pridetia.germanyradio;

import android.os.AsyncTask;

/**
 * A track information lookup off the main thread; its result reaches a listener on the main thread.
 * A cancelled lookup reports nothing.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
}
