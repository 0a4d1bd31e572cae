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
import android.text.format.DateUtils;

/**
 * Performs management actions for the current playlist.
 */
public class Radio94798_PlaylistManager extends IntentService {
	// ***************************
	// Constants
	// ***************************
	// Intent actions
	private static final String ACTION_BASE = "com.pridetia.germanyradio.Radio94798.PlaylistManager.";
	/**
	 * The action strings share ACTION_BASE, which getActionPrefix exposes, so receivers can match
	 * them by prefix.
	 */
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	// "Shared" preferences
	private static final String MANAGER_SHARED_PREFERENCES_NAME = "com.pridetia.germanyradio.Radio94798.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	// Intent extras
	private static final String EXTRA_BASE = "com.pridetia.germanyradio.PlaylistManager.extra.";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	// Playlist age limits
	private static final long DONT_CHECK_AGE = 0L;
	/**
	 * Default age limit: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It applies only when a load
	 * intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	// ***************************
	// Members
	// ***************************
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, this stays true for the rest of this service instance. A new instance starts with
	 * it false.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Creates the service.
	 */
	public Radio94798_PlaylistManager() {
		// The name given to the worker thread.
		super("Radio94798_PlaylistManager");
	}
	
	/**
	 * Returns an Intent to load the specified playlist. The age of the
	 * playlist is not checked.
	 * @param 	context			Context that wants to load the playlist.
	 * @param	filename		Filename of the playlist.
	 * @return					Intent that can be used to invoke the Service
	 * 							that can then load the specified playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio94798_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// Intents built here turn the age check off. Only intents without this extra get the
		// one-day default.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, DONT_CHECK_AGE);
		return result;
	}
	
	/**
	 * Loads the specified playlist. Also puts the playlist status into 
	 * the SharedPreferences.
	 * @param filename		Filename of the playlist to load.
	 * @param maxAgeMillis	If positive, a playlist fetched longer ago than
	 * 						this value is treated as stale and not loaded.
	 * @return				The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// The loader is kept in a field so onStartCommand and onDestroy can cancel it while a
		// download is running.
		if (null != (loader = new Playlist.PlaylistLoader())) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancel sets no status here; the caller then reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Reject the playlist if it was fetched too long ago.
				long age = now - loader.timestamp;
				// A limit of zero or less skips the check. A negative age, meaning a fetch date
				// after now, is stale too. Example: with a limit of 60,000 and an age of 90,000,
				// the playlist is STALE.
				if ((maxAgeMillis > DONT_CHECK_AGE) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the loaded broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns the PlaylistStatus currently in the SharedPrefes.
	 * @param context		Context used to get the SharedPreferences.
	 * @return				PlaylistStatus currently in the SharedPrefes.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(MANAGER_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((null != prefs) && prefs.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant. Renaming or removing a constant breaks statuses that were
			// already saved.
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	/**
	 * This is static, so it outlives the service instance and is shared by every caller in the
	 * process.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist to the specified filename and adjusts the last saved status.
	 * @param playlist		Playlist to save.
	 * @param filename		Filename of file to save the playlist in. 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename gives ERROR_SAVING and an error broadcast. A null filename is
		// left out of that broadcast.
		if ((null == playlist) || (null == filename) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any earlier loader. onDestroy never cancels it while the status is
			// SAVING.
			if (null != (loader = new Playlist.PlaylistLoader(playlist))) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast to interested Activities that the playlist was saved successfully.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Sets and saves the status of the current manager action.
	 * @param aStatus		The PlaylistStatus of the current operation.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		// The field is set first because broadcastError reads it. commit() writes synchronously,
		// so getStatus sees the new value as soon as this returns.
		status = aStatus;
		SharedPreferences prefs = getSharedPreferences(MANAGER_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(KEY_STATUS, aStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error.
	 * @param filename			File that caused the error, or null if unknown.
	 * @param playlistId		ID of the playlist that caused the error, or null
	 * 							if unknown.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast to interested Activities that an operation failed.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the last status set, so callers must call setStatus before this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These read the persisted status, not a running operation. The status is never cleared, so it
	 * keeps its last value after the service ends.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so it can finish writing its file.
		if ((status != PlaylistStatus.SAVING) && (null != loader) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( null != expander) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();;
			}
		}
		super.onDestroy();
	}
	
	/**
	 * IntentService automatically calls this in a separate thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means the one-day limit applies.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((null == filename) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel request wins even when a playlist was loaded. The cancelled
					// playlist is never made current.
					if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (null != playlist) {
						// Broadcast to interested Activities that a new Playlist was loaded.
						if (null != playlist) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is made current before the broadcast, so receivers
							// calling getCurrentPlaylist see it.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast to interested Activities that there was an issue loading the playlist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is one of STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist originalPlaylist = getCurrentPlaylist();
				// Expanding works on the current playlist, so a load must have succeeded first.
				if (null == originalPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = originalPlaylist.id;
				// All four array ids must be given. getStringArray throws
				// Resources.NotFoundException for an id that doesn't exist.
				final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still counts as "save". savePlaylist then reports ERROR_SAVING.
				final boolean saveWhenDone = ((!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else {
					Resources resources = null;
					if (null != (resources = getResources())) {
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
						if (null != expander) {
							String[] fileResArray = resources.getStringArray(fileResId);
							String[] titlesResArray = resources.getStringArray(titlesResId);
							String[] descriptionsResArray = resources.getStringArray(descriptionsResId);
							String[] trackTypesResArray = resources.getStringArray(trackTypesResId);
							// The expander takes its description, category, author and image
							// from the original playlist.
							expander.description = originalPlaylist.description;
							expander.category = originalPlaylist.category;
							expander.author = originalPlaylist.author;
							expander.image = originalPlaylist.image;
							playlist = expander.expand(fileResArray, titlesResArray, descriptionsResArray, trackTypesResArray)
								.build();
						}
					}
				}
				if ((null != expander) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (null != playlist) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(originalPlaylist);
					// Broadcast to interested Activities that the Playlist was expanded.
					if (null != playlist) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before receivers are
						// told.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the expanded broadcast, so the status moves EXPANDED,
					// then SAVING, then SAVED or ERROR_SAVING.
					if (saveWhenDone) {
						savePlaylist(playlist, saveFilename);
					}
				} else {
					// Broadcast to interested Activities that there was an issue expanding the playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current. If none is, the result is ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Handles cancel requests as soon as they arrive.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may be busy, so a cancel takes effect at
		// once instead of waiting in the queue. The intent still goes to super and reaches
		// onHandleIntent, which ignores it. stopSelf ends the service, and queued intents that
		// have not started are dropped.
		if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
