/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread, and
 * records progress as a PlaylistStatus both in a volatile field and in private SharedPreferences,
 * so the static helpers such as getStatus can read it from other components. A load reads a file
 * through Playlist.PlaylistLoader and can reject it by age. An expand builds a new playlist from
 * the static currentPlaylist's metadata plus four string-array resources, and can then save it.
 * Each outcome is sent as a local broadcast, and error broadcasts carry the status name. A cancel
 * request is handled in onStartCommand, on the main thread, so it can reach the loader or expander
 * while the worker is still busy.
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

public class Radio94794_PlaylistManager extends IntentService {
	/**
	 * All action and broadcast names start with this prefix, which getActionPrefix exposes, while
	 * extras use EXTRA_PREFIX, so senders and receivers must use these exact strings.
	 */
	private static final String ACTION_PREFIX = "com.pridetia.germanyradio.Radio94794.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.pridetia.germanyradio.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/** id of a grouping of tracks, can be null */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX	+ "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX	+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =	EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX	+ "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * This is ACTION_PREFIX without its trailing dot, and it names the preferences file where
	 * setStatus writes and getStatus reads.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";
	/** volatile because this object gets used in multiple threads */
	private volatile Playlist.PlaylistLoader storage;
	/** volatile because this object gets used in multiple threads */
	private volatile Playlist.PlaylistExpander expander;
	/** volatile because this object gets used in multiple threads */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** volatile because this object gets used in multiple threads */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives service instances: the IntentService stops when its queue is empty,
	 * yet a later EXPAND or SAVE still finds the last loaded or expanded playlist here.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set in onCreate; every broadcast in this class goes through it.
	 */
	private LocalBroadcastManager broadcaster;

	public Radio94794_PlaylistManager() {
		super("Radio94794_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAgeMillis > 0; an intent built without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio94794_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);		
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file. On cancel the
	 * status is left as set by the caller (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field before loading so that onStartCommand or onDestroy can mark it
		// CANCELLED while load runs.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// On cancel the status is not changed here; onHandleIntent checks the cancel flags
				// afterwards and sets CANCELLED_LOADING.
				if (storage.isCancelled() || storage.hasFailed()) {
					// cancelled or failed
					if (storage.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else if (maxAgeMillis > 0
						&& ((now - storage.timestamp) < 0 || (now - storage.timestamp) > maxAgeMillis)) {
					// Example: with a one-day limit of 86,400,000 ms and a timestamp 25 hours old,
					// now - timestamp is 90,000,000, so the playlist is STALE; a timestamp in the
					// future gives a negative age and is also STALE.
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				// error loading
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so it answers for any component, even when no service
		// instance is running.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when setStatus has never written the key; valueOf would throw for a stored
	 * string that is not an enum name, but setStatus only ever stores name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename, or a null playlist, ends as ERROR_SAVING with an error broadcast
	 * and nothing written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The field is replaced by a loader wrapping the playlist; because the status is SAVING,
		// onDestroy leaves this loader running.
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null) {
			return;
		}
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			// The saved broadcast names the file but not the playlist id.
			broadcaster.sendBroadcast(intent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds broadcastError and onDestroy, and the preference feeds the static
		// helpers.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus first; a null filename or
	 * playlist id is simply left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		} 
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending load is cancelled when the service is destroyed, but a save in
		// progress is left to finish.
		if (status != PlaylistStatus.SAVING && storage != null
				&& (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time in arrival order.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			Playlist playlist = null;
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default applies only when the extra is missing: 24 * 60 * 60 * 1000 = 86,400,000
			// ms.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					24 * 60 * 60 * 1000); // one day
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
		
		
			playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation from any source wins, even if a playlist was returned.
			if (cancelled || (storage != null && storage.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (playlist != null) {
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending, so receivers that call getCurrentPlaylist see the new
					// playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(loadedIntent);
				}
				return;
			} else {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status is whatever loadPlaylist left, such as STALE or NOT_FOUND.
				loadedIntent.putExtra(EXTRA_STATUS, status.name());
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(loadedIntent);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist playlist = null;
			setStatus(PlaylistStatus.EXPANDING);
			// Copied to a local so that later changes to the static field do not affect this run.
			Playlist srcPlaylist = currentPlaylist;
			if (srcPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);				
				broadcastError(null, null);
				return;
			}			
			String srcPlaylistId = srcPlaylist.id;
			// Each missing id defaults to 0, which getStringArray cannot resolve, so senders must
			// supply all four.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename passes this test, so the save flag is still read; savePlaylist then
			// turns the null name into ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			// A cancel that arrived before this point skips building the expander at all.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcPlaylist.id);
				return;
			} else {				
				if (srcPlaylist == null) {
					playlist = null;
				} else {
					// expand the loaded playlist
					Resources resources = getResources();
					if (resources == null) {
						playlist = null;
					} else {

						// Kept in the field so that a cancel can reach it during expand; the
						// source playlist's id, name and other metadata carry over.
						expander = new Playlist.PlaylistExpander(srcPlaylist.id	, srcPlaylist.name);
						if (expander == null) {
							playlist = null;			
						} else {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = srcPlaylist.description;
							expander.author = srcPlaylist.author;
							expander.category = srcPlaylist.category;
							expander.image = srcPlaylist.image;						
							// The four arrays are passed in as parallel lists, and build produces
							// the new playlist.
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}

			// Checked before the result is used, so a cancel during expand discards the playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcPlaylistId);
				return;
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the source playlist, not the expanded one.
				AudioService.onPlaylistExpanded(srcPlaylist);
				if (playlist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);										
					// The expanded playlist replaces currentPlaylist before the broadcast, and
					// that expanded playlist is the one saved below.
					currentPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID,	playlist.id);
					broadcaster.sendBroadcast(expandedIntent);
				}
				if (saveAfterExpanding) {
					// The save comes after the expanded broadcast, so receivers get EXPANDED
					// before the saved or error broadcast.
					savePlaylist(playlist, filename);
				}
				return;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);				
				broadcastError(null, srcPlaylistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever was last loaded, expanded or set through setCurrentPlaylist.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is busy; the CANCEL intent is still queued by super and does
		// nothing in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the system to stop the service, which leads to onDestroy.
			stopSelf();
		}				
		return super.onStartCommand(intent, flags, startId);
	}
}
