/*
 * Abstract ContentProvider base keeping a per-thread inTransaction Boolean.
 */
package com.pridetia.germanyradio;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
