/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued action intent
 * at a time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus in
 * a volatile field and in private SharedPreferences, so the static isLoading, isExpanding and
 * isSaving helpers can query progress from other components. A successfully loaded or expanded
 * playlist goes into a static field shared through getCurrentPlaylist and setCurrentPlaylist;
 * EXPAND and SAVE work on that field, so they need a prior LOAD or setCurrentPlaylist.
 * Cancellation is handled in onStartCommand, which flags the in-flight loader or expander while
 * onHandleIntent is still busy.
 */
package com.pridetia.germanyradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio94797_PlaylistManager extends IntentService {

	/**
	 * Outgoing broadcast actions, all sent through LocalBroadcastManager so they stay inside this
	 * process, each tagged with CATEGORY_DEFAULT.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Incoming actions; CANCEL is acted on in onStartCommand, not in the worker queue.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE= getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String EXTRA_PLAYLIST_ID = "com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.pridetia.germanyradio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.pridetia.germanyradio.PlaylistManager.extra.STATUS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int arithmetic before widening to
	 * long.
	 */
	public static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // one day max age before it is considered stale
	private static final String STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set from onStartCommand and never cleared, so once set, any later LOAD or EXPAND handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives this service instance and can be read by other components
	 * between intents.
	 */
	private static Playlist currentPlaylist;

	public Radio94797_PlaylistManager() {
		super("Radio94797_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so a saved file loads however old
	 * it is; without the extra, onHandleIntent would default to one day.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent(Radio94797_PlaylistManager.ACTION_LOAD, null, context, Radio94797_PlaylistManager.class);
		i.putExtra(Radio94797_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Radio94797_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null when the file is missing, stale, fails or is cancelled; the reason is left in
	 * status (NOT_FOUND, STALE, ERROR_LOADING) or in the loader's cancelled state, which
	 * onHandleIntent checks. A cancelled load leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load so the time spent reading does not count toward the age.
				long nowLocal = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = nowLocal  - loader.timestamp;
					if (maxAgeMillisecs > 0) {
						// With a one-day limit, a file stamped two days ago gives age 172,800,000
						// > 86,400,000 and is STALE; a timestamp later than now gives a negative
						// age and is also STALE.
						if (age < 0 || age > maxAgeMillisecs) { // age < 0 is for cases where modified time > now
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					p = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent publishes the playlist and sends
					// its broadcast.
					AudioService.onPlaylistLoaded(p);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Uses the same preferences name as setStatus; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.pridetia.germanyradio.Radio94797.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Static so the static action fields can use it in their initializers; e.g. ACTION_LOAD is
	 * this prefix plus "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.pridetia.germanyradio.Radio94797.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast, as does an IOException from the save.
	 */
	private void savePlaylist(Playlist p, String filename) {

		if (p != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			Intent i;
			// The loader wraps the playlist to write it, and it replaces any previous loader in
			// the field that onStartCommand and onDestroy cancel.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					i = new Intent();
					i.setAction(Radio94797_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(Radio94797_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					// Returning here keeps the success path from falling through to the error
					// status below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the new value is stored before the broadcast that usually
	 * follows, and receivers that call readStatus see it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.pridetia.germanyradio.Radio94797.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(STATUS, status.name());
				e.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, so callers set the specific failure or cancel
	 * status first; receivers use it to tell cancellation from error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i;
		i = new Intent();
		i.setAction(Radio94797_PlaylistManager.ACTION_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Radio94797_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(Radio94797_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(Radio94797_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio94797_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving. These helpers read the stored value, which
	 * keeps the last written status after the service has stopped.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio94797_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio94797_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load is marked cancelled by
		// setting its state directly, and an expander is cancelled through cancel().
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (Radio94797_PlaylistManager.ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(Radio94797_PlaylistManager.EXTRA_FILENAME);
				// Without the extra, a saved playlist older than one day is treated as stale.
				long maxAgeMillisecs = intent.getLongExtra(Radio94797_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Radio94797_PlaylistManager.DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even if the loader returned a playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p == null) {
						// EXTRA_STATUS gives the reason, e.g. "STALE" for an outdated file or
						// "NOT_FOUND" for a missing one.
						Intent i = new Intent();
						i.setAction(Radio94797_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(Radio94797_PlaylistManager.EXTRA_STATUS, status.name());
						i.putExtra(Radio94797_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					} else { // p != null
						if (p != null) {
							Intent i = new Intent();
							i.setAction(Radio94797_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast, so receivers can
							// read it through getCurrentPlaylist.
							currentPlaylist = p;
							i.putExtra(Radio94797_PlaylistManager.EXTRA_FILENAME, filename);
							i.putExtra(Radio94797_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(i);
						}
					}
				} else {
					// A null or empty filename is reported as a loading error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (Radio94797_PlaylistManager.ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the shared playlist, so a later setCurrentPlaylist call does not
				// change the input halfway through.
				Playlist inputP = currentPlaylist;
				if (inputP != null) {

					String inputPlaylistId = inputP.id;
					Playlist expandedP = null;

					String filename;
					boolean saveAfterExpanding = false;

					// fetch input parameters for expansion
					int filesResId;
					int titlesResId;
					int descriptionsResId;
					int typesResId;

					Resources resources;

					// Each resource id defaults to 0 when its extra is missing.
					filesResId = intent.getIntExtra(Radio94797_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(Radio94797_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(Radio94797_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					typesResId = intent.getIntExtra(Radio94797_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(Radio94797_PlaylistManager.EXTRA_FILENAME);
					// The save flag is read only when a filename other than "" was given.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(Radio94797_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel that arrived before this point skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputP.id);
						return;
					} else if (inputP != null) {
						// actually do the expansion
						resources = getResources();
						if (resources != null) {
							// The expander keeps the input playlist's id and name and copies its
							// description, image, category and author below.
							expander = new Playlist.PlaylistExpander(inputP.id, inputP.name);
							if (expander != null) {
								String [] files = resources.getStringArray(filesResId);
								String [] titles = resources.getStringArray(titlesResId);
								String [] descriptions = resources.getStringArray(descriptionsResId);
								String [] types = resources.getStringArray(typesResId);

								expander.description = inputP.description;
								expander.image = inputP.image;
								expander.category = inputP.category;
								expander.author = inputP.author;

								// The four resource arrays are passed together as the files,
								// titles, descriptions and track types to expand.
								expandedP = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// A cancel during expansion wins over any result that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					} else if (expandedP != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist as it was before expansion; the
						// expanded one replaces currentPlaylist before the broadcast.
						AudioService.onPlaylistExpanded(inputP);

						if (expandedP != null) {
							Intent i = new Intent();
							i.setAction(Radio94797_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedP;
							i.putExtra(Radio94797_PlaylistManager.EXTRA_PLAYLIST_ID, expandedP.id);
							broadcastManager.sendBroadcast(i);
						}

						// Saving moves status to SAVING and then to SAVED or ERROR_SAVING, so the
						// final status reflects the save, not EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedP, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (Radio94797_PlaylistManager.ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently shared, under the filename from the intent.
				savePlaylist(currentPlaylist, intent.getStringExtra(Radio94797_PlaylistManager.EXTRA_FILENAME));

			} else if (Radio94797_PlaylistManager.ACTION_CANCEL.equals(action)) {

				// handled in onStartCommand

			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Runs on the main thread as each intent arrives, before it waits in the worker queue,
			// so it can cancel the loader or expander that onHandleIntent is running.
			if (Radio94797_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
