package com.pridetia.germanyradio;

import android.content.Context;
import android.content.res.Resources;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A station's list of tracks and streams, shared by its screen, its playlist manager and AudioService.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSource { AUTOMATIC }

	/** Why the playlist moves on: the user asked, or the current item ended. */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	private static final Random random = new Random();

	/** Identity of the list; also the station's asset folder key. */
	public String id;
	public String folder;
	/** The class name of the station screen that owns the list. */
	public String name;
	public String description;
	public String category;
	public String author;
	public String image;
	public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public volatile RepeatMode repeatMode = RepeatMode.OFF;
	public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private volatile int currentIndex = -1;

	private Playlist() {
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index >= 0 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The cache key of item index: its location. */
	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public synchronized void previous() {
		if (items.isEmpty()) {
			return;
		}
		if (currentIndex < 0) {
			currentIndex = 0;
		} else if (shuffleMode == ShuffleMode.SHUFFLE) {
			currentIndex = randomOtherIndex();
		} else {
			currentIndex = currentIndex == 0 ? items.size() - 1 : currentIndex - 1;
		}
	}

	/**
	 * Moves to the next item. When the current item ended (AUTOMATIC), ONE_TRACK stays on it and OFF
	 * stops after the last item in order.
	 *
	 * @return false when there is no next item to play
	 */
	public synchronized boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (currentIndex < 0) {
			currentIndex = 0;
		} else if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		} else if (shuffleMode == ShuffleMode.SHUFFLE) {
			currentIndex = randomOtherIndex();
		} else if (currentIndex < items.size() - 1) {
			currentIndex++;
		} else if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.OFF) {
			return false;
		} else {
			currentIndex = 0;
		}
		return true;
	}

	private int randomOtherIndex() {
		if (items.size() == 1) {
			return 0;
		}
		int index = random.nextInt(items.size() - 1);
		return index >= currentIndex ? index + 1 : index;
	}

	/** The same playlist: one with the same id. */
	public boolean isSamePlaylist(Object other) {
		return other instanceof Playlist && id != null && id.equals(((Playlist) other).id);
	}

	/** The identical playlist: this very object. */
	public boolean matches(Object other) {
		return other == this;
	}

	/** True when an entry of the station's track arrays is a playlist that must be fetched and expanded. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		for (String type : context.getResources().getStringArray(typesRes)) {
			if (AudioItem.TrackType.fromString(type) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/** Nothing needs setting up before playlists are compared. */
	public static void ensureInitialized() {
	}

	/**
	 * Saves a playlist to an app-private JSON file and loads it back.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, in milliseconds. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
					bytes.write(buffer, 0, n);
				}
				if (state == LoaderState.CANCELLED) {
					return;
				}
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				throw new IOException("Not a playlist file: " + filename, e);
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(toJson(playlist, System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8));
				finish(LoaderState.DONE);
			} catch (JSONException e) {
				finish(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		private synchronized void finish(LoaderState result) {
			if (state != LoaderState.CANCELLED) {
				state = result;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("type", item.type.name())
						.put("artist", item.artist).put("album", item.album).put("year", item.year));
			}
			return new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
					.put("folder", playlist.folder).put("name", playlist.name)
					.put("description", playlist.description).put("category", playlist.category)
					.put("author", playlist.author).put("image", playlist.image)
					.put("currentIndex", playlist.currentIndex).put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = json.optString("id", null);
			playlist.folder = json.optString("folder", null);
			playlist.name = json.optString("name", null);
			playlist.description = json.optString("description", null);
			playlist.category = json.optString("category", null);
			playlist.author = json.optString("author", null);
			playlist.image = json.optString("image", null);
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject entry = items.getJSONObject(i);
				AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"),
						entry.optString("description"), AudioItem.TrackType.valueOf(entry.getString("type")));
				item.artist = entry.optString("artist");
				item.album = entry.optString("album");
				item.year = entry.optString("year");
				playlist.items.add(item);
			}
			playlist.currentIndex = json.optInt("currentIndex", -1);
			return playlist;
		}
	}

	/**
	 * Builds a playlist from a station's four track arrays. A screen adds the entries as they are; a
	 * playlist manager expands them, fetching each playlist entry (.pls or .m3u) and putting the streams
	 * it lists in its place.
	 */
	public static class PlaylistExpander {
		private static final int TIMEOUT_MILLIS = 10000;

		/** The station's key, "RadioN/radio_playlist_...": the playlist id and its asset folder. */
		public String path;
		public String ownerClassName;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String category;
		public String author;
		public String image;

		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private boolean expanding;
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;
		private boolean failed;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context) {
			this(null, null);
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds the entries of the four index-aligned arrays as they are, without the network. */
		public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromString(types[i])));
			}
			return this;
		}

		/** Adds the entries, each playlist entry replaced by the streams it lists. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			expanding = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
				if (type != AudioItem.TrackType.PLAYLIST) {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					continue;
				}
				try {
					addStreams(fetch(files[i]), titles[i], descriptions[i]);
				} catch (IOException e) {
					// A station playlist that can't be read fails the expansion, so the old list stays.
					e.printStackTrace();
					failed = true;
					break;
				}
			}
			finished = true;
			return this;
		}

		private String fetch(String url) throws IOException {
			HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
			connection = http;
			try {
				http.setConnectTimeout(TIMEOUT_MILLIS);
				http.setReadTimeout(TIMEOUT_MILLIS);
				if (cancelled) {
					throw new IOException("Cancelled");
				}
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
				}
				StringBuilder text = new StringBuilder();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8))) {
					for (String line; (line = reader.readLine()) != null; ) {
						text.append(line).append('\n');
					}
				}
				return text.toString();
			} finally {
				connection = null;
				http.disconnect();
			}
		}

		/** Reads a .pls (FileN=, TitleN=) or .m3u (address lines, #EXTINF:length,title) list. */
		private void addStreams(String list, String title, String description) {
			List<String> urls = new ArrayList<String>();
			List<String> listTitles = new ArrayList<String>();
			String pendingTitle = null;
			for (String line : list.split("\n")) {
				line = line.trim();
				int equals = line.indexOf('=');
				if (line.regionMatches(true, 0, "File", 0, 4) && equals > 4) {
					urls.add(line.substring(equals + 1).trim());
					listTitles.add(null);
				} else if (line.regionMatches(true, 0, "Title", 0, 5) && equals > 5 && !urls.isEmpty()) {
					listTitles.set(listTitles.size() - 1, line.substring(equals + 1).trim());
				} else if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
					pendingTitle = line.substring(line.indexOf(',') + 1).trim();
				} else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[")
						&& (equals < 0 || (line.indexOf("://") > 0 && line.indexOf("://") < equals))) {
					urls.add(line);
					listTitles.add(pendingTitle);
					pendingTitle = null;
				}
			}
			for (int i = 0; i < urls.size(); i++) {
				String listTitle = listTitles.get(i);
				items.add(new AudioItem(urls.get(i), listTitle == null || listTitle.isEmpty() ? title : listTitle,
						description, AudioItem.TrackType.STREAM));
			}
		}

		/**
		 * The playlist; null after an expansion that failed or found nothing. The id doubles as the asset folder, and
		 * the name carries the owner's class name, so both survive the manager's expansion.
		 */
		public Playlist build() {
			if (cancelled || failed || (expanding && items.isEmpty())) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id != null ? id : path;
			playlist.folder = playlist.id;
			playlist.name = name != null ? name : ownerClassName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.category = category;
			playlist.author = author;
			playlist.image = image;
			playlist.items.addAll(items);
			return playlist;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return started && !finished;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
			HttpURLConnection open = connection;
			if (open != null) {
				open.disconnect();
			}
		}
	}
}
