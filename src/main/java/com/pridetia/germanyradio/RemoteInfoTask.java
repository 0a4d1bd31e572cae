/*
 * Reads the title, artist, album and year tags of the URL given as the first task parameter on a
 * worker thread. It passes the resulting TrackInfo to the callback on the main thread, or null
 * when reading throws.
 */
package com.pridetia.germanyradio;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file on a web server.
 */
public class RemoteInfoTask extends TrackInfoTask {
	private final TrackInfoCallback callback;

	public RemoteInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The header map selects the remote overload. A failed cast or an unreadable source
			// throws a RuntimeException and yields null.
			retriever.setDataSource((String) params[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// Absent tags become empty strings, so the fields never hold null.
		return value == null ? "" : value;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// Failures while releasing are swallowed so they cannot replace the task's result from
			// inside finally.
			retriever.release();
		} catch (IOException | RuntimeException ignored) {
			// Released either way.
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		callback.onTrackInfo((TrackInfo) result);
	}
}
