/*
 * Reads tags from an asset through a MediaMetadataRetriever and passes the TrackInfo, or null, to
 * the callback. doInBackground expects an open AssetFileDescriptor as its first parameter and
 * always releases the retriever and closes the descriptor.
 */
package com.pridetia.germanyradio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a file in the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask {
	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params) {
		AssetFileDescriptor file = (AssetFileDescriptor) params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return RemoteInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			RemoteInfoTask.release(retriever);
			try {
				file.close();
			} catch (IOException ignored) {
				// Nothing more to read from it.
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		callback.onTrackInfo((TrackInfo) result);
	}
}
