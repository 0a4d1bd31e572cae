package com.pridetia.germanyradio;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache index: a CacheItem for each tracked URL. Thread-safe; the cache services keep it in
 * an app-private file as a JSON array.
 */
public class AudioCacheMap {
	/** Told when the map deletes a cached file. */
	public interface DeleteListener {
		void onDelete(String from, String path, boolean success);
	}

	/** The shared "no map", compared by identity. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public volatile DeleteListener deleteListener;
	public volatile CacheLoadTask.StatusListener statusListener;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/** A copy of the key's item, or CacheItem.empty() when the key is not tracked. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? copy(item) : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/** Tracks the key if need be, sets its state and tells the statusListener. */
	public void setStatus(String key, CacheItem.CacheState state) {
		synchronized (this) {
			entry(key).state = state;
		}
		CacheLoadTask.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized boolean isInCache(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	public synchronized void setInCache(String key, boolean cached) {
		entry(key).cached = cached;
	}

	/** The cache folder: "audio_cache" in the temporary directory, which Android sets to the app's cache directory. */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/** A new unique file name that keeps the extension of the URL's last path segment. */
	public String createFilename(String url) {
		String path = url.replaceFirst("[?#].*", "");
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return UUID.randomUUID().toString() + (dot >= 0 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "");
	}

	public synchronized void setFilename(String key, String name) {
		entry(key).fileName = name;
	}

	/** The key's file in the cache folder; a key without a file name is taken as the file name. Never null. */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return getDirectory() + "/" + (item != null && item.fileName.length() > 0 ? item.fileName : key);
	}

	public synchronized void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	/** Takes in a copy of every item of other; other's item wins on a key both track. */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> newer = new LinkedHashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				newer.put(entry.getKey(), copy(entry.getValue()));
			}
		}
		synchronized (this) {
			items.putAll(newer);
		}
	}

	/** Reads a map that write stored in the app-private file filename. */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(filename);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				text.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		JSONArray array = new JSONArray(text.toString("UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.fileName = object.getString("fileName");
			item.state = CacheItem.CacheState.valueOf(object.getString("state"));
			item.cached = object.getBoolean("cached");
			item.progress = object.getInt("progress");
			map.items.put(object.getString("url"), item);
		}
		return map;
	}

	/** Stores the map in the app-private file filename. */
	void write(Context context, String filename) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject().put("url", entry.getKey()).put("fileName", item.fileName)
						.put("state", item.state.name()).put("cached", item.cached).put("progress", item.progress));
			}
		}
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(array.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private static CacheItem copy(CacheItem item) {
		CacheItem copy = new CacheItem();
		copy.fileName = item.fileName;
		copy.state = item.state;
		copy.cached = item.cached;
		copy.progress = item.progress;
		return copy;
	}
}
