package com.pridetia.germanyradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronously loads, saves, fleshes out and otherwise manages Playlists
 * plus accompanying metadata.
 * Communcates with client Activities and Services via Intents and Broadcasts
 */
public class Radio94777_PlaylistManager extends IntentService {
	/** Playlist status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Action (Intent) prefix for this class */
	private static final String ACTION_PREFIX
		= "com.pridetia.germanyradio.Radio94777.PlaylistManager.";
	
	/** Name of the SharedPreferences file holding the status */
	private static final String PREFS_NAME
		= "com.pridetia.germanyradio.Radio94777.PlaylistManager";
	
	/** Broadcast prefix for this class */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
    /** Extras prefix for this class */
    private static final String EXTRA_PREFIX = "com.pridetia.germanyradio.PlaylistManager.extra.";
    
    /** Action for loading a playlist */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
	/** Action for canceling loading, saving, expanding */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /** Action for saving a playlist */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    /** Action for expanding a playlist */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    /** Extra key specifying maximum age (in milliseconds) of playlist */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    /** Extra key for the filename to load from or save to */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    
    /** Extra key for the playlist status */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    /** Extra key for the playlist ID */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    /** Extra key for the string array resource of files */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    
    /** Extra key for the string array resource of titles */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    
    /** Extra key for the string array resource of descriptions */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    
    /** Extra key for the string array resource of track types */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /** Extra key specifying whether to save the playlist after expanding it */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * Assigned in onCreate; every result and error broadcast below goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel this while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
	/**
	 * Loader for playlist/saved playlist/saved state, synchronous, not on UI thread
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;

	/** Whether operation was cancelled */
	private volatile boolean cancelled;
	
    /** Last used (active) playlist - static because it persists playlist state across
	 *  destruction/recreation of PlayListManager */
	private static Playlist lastPlaylist;
    
	/**
	 * Create a new PlaylistManager instance
	 */
	public Radio94777_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Radio94777_PlaylistManager");
	}
	
	/**
	 * Create a LOAD intent for PlaylistManager
	 * @param context Valid context. If called from Activity, Activity.this is recommended.
	 * @param filename Filename to load from. Cannot be null or the empty string.
	 * @return Intent configured to load a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio94777_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist; without this extra, onHandleIntent would
		// apply its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);  // no max age
		
		return intent;
	}

	/** Load a playlist
	 * @param filename The filename to load from
	 * @param maxAgeMilliSecs Maximum age of file, in milliseconds; zero or less for no limit
	 * @return Loaded playlist, or null if cancelled, stale, not found or not loaded
     */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Kept in a field rather than a local so onStartCommand and onDestroy can cancel it
		// mid-load.
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// Age is measured from when loading began. Example: timestamp 1,000, start
				// 86,401,000 and limit 86,400,000 give an age of 86,400,000, which still counts as
				// FRESH.
				long loadingStarted = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				// On cancel, status stays as the caller set it (LOADING) and null is returned; on
				// failure without an exception, status becomes ERROR_LOADING and null is returned.
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					long fileAge = loadingStarted - playlistStorage.timestamp;
					// A negative age, meaning a timestamp later than the start, counts as stale
					// unless there is no limit.
					if (maxAgeMilliSecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliSecs)) {
						playlist = playlistStorage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Hand the playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistStorage.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Read status from SharedPreferences or a default status if value not yet
	 * stored in it or could not read from shared preferences
	 * @param context Context in which to access SharedPreferences
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returned when the key was never written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Only names written by setStatus are expected; any other stored string makes valueOf
			// throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/** Prefix for actions and broadcasts
	 * @return Action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Get the current playlist.
	 * @return Current playlist, or null if not yet set or error loading
	 */
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * Set the current playlist in the global state
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * Save a playlist to the main playlist filename
	 * @param playlist Playlist to save
	 * @param filename Filename to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			if (playlistStorage == null) {
				return;
			}
			try {
				playlistStorage.save(this, filename);
				// Status is persisted before the broadcast, so receivers calling readStatus see
				// SAVED.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent
					.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED")
					.addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		// Reached on invalid arguments or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Write a playlist status to SharedPreferences
	 * @param newStatus New status to set
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first because broadcastError reads it, not the preferences.
		status = newStatus;
		SharedPreferences prefs
			= this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				edit.commit();
			}
		}
	}
	
	/** Whether PlaylistManager is expanding
     * @return True if expanding, otherwise false
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, so it works without a running service instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Whether PlaylistManager is loading or expanding
	 * @return True if loading or expanding, otherwise false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/** Whether PlaylistManager is saving or expanding
	 * @return True if saving or expanding, otherwise false
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Send an error broadcast with the current status.
	 * @param filename null (which will be ignored) or filename
	 * @param playlistId null (which will be ignored) or playlist ID
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(BROADCAST_PREFIX + "ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so broadcasts never see a null broadcaster.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Do not cancel a save in progress
		if (status != PlaylistStatus.SAVING
			&& playlistStorage != null
			&& (playlistStorage.isPending() || playlistStorage.isRunning())) {
			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the current status is.
		if (playlistExpander != null
			&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
    	// The intent can be null, so there is nothing to handle.
    	if (intent == null) {
    		return;
	    }
	    String action = intent.getAction();
	    
	    if (ACTION_LOAD.equals(action)) {
	    	// Persisted first so isLoadingOrExpanding reports true for the whole load.
	    	setStatus(PlaylistStatus.LOADING);
	    	String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	// Defaults to one day when the extra is absent.
	    	long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
		    DateUtils.DAY_IN_MILLIS);
	    	if (filename == null || "".equals(filename)) {
			    setStatus(PlaylistStatus.ERROR_LOADING);
			    broadcastError(filename, null);
	    		return;
		    }
	    	Playlist result = loadPlaylist(filename, maxAgeMilliSecs);
		    // Checked after the load returns because a cancel can arrive while it runs;
		    // cancellation overrides any result.
		    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled())
			    || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			    return;
		    }
	    	if (result != null) {

			    if (result != null) {
				    Intent broadcastIntent = new Intent();
				    broadcastIntent
						    .setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED")
						    .addCategory(Intent.CATEGORY_DEFAULT);
				    // Set before broadcasting so receivers calling getCurrentPlaylist get this
				    // playlist.
				    setCurrentPlaylist(result);
				    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
				    broadcaster.sendBroadcast(broadcastIntent);
			    }
	    	} else {
	    		Intent broadcastIntent = new Intent();
	    		broadcastIntent
			    		.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED")
			    		.addCategory(Intent.CATEGORY_DEFAULT)
			    		.putExtra(EXTRA_STATUS, status.name())
					    .putExtra(EXTRA_FILENAME, filename);
	    		broadcaster.sendBroadcast(broadcastIntent);
	    	}
	    } else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			// A missing playlist is treated as an error in expanding.
			if (playlist != null) {
				String playlistId = playlist.id;
				// Missing extras default to 0; getStringArray then throws
				// Resources.NotFoundException, so all four resource IDs are required.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean savePlaylistAfterExpanding = false;
				// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					savePlaylistAfterExpanding
						= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {

						playlistExpander
								= new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// The expander is built from id and name only, so the remaining
							// metadata is copied over.
							playlistExpander.description = playlist.description;
							playlistExpander.author = playlist.author;
							playlistExpander.category = playlist.category;
							playlistExpander.image = playlist.image;
							
							expandedPlaylist = playlistExpander.expand(
								files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during building takes precedence over a built playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED")
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers see the expanded playlist.
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast, so status then moves on to SAVING and
					// SAVED or ERROR_SAVING.
					if (savePlaylistAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}

			// Reached only when there is no current playlist.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
	    } else if (ACTION_SAVE.equals(action)) {
	    	// Set here too, so status briefly shows SAVING even when savePlaylist rejects its
	    	// arguments.
	    	setStatus(PlaylistStatus.SAVING);
	    	String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	savePlaylist(getCurrentPlaylist(), filename);
	    }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		// Handled on the main thread instead of being queued, because queued intents only run
    		// after the current one finishes.
    		if (ACTION_CANCEL.equals(intent.getAction())) {
    			cancelled = true;
    			if (playlistStorage != null) {
    				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
    			// Stopping also triggers onDestroy, which cancels the loader and expander again.
    			stopSelf();
    		}
    	}
    	// The CANCEL intent is still queued; in onHandleIntent it matches no branch and does
    	// nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
}
