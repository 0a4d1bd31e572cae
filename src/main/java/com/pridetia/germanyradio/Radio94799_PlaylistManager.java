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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio94799_PlaylistManager extends IntentService {
    /**
     * This name is both the SharedPreferences file that holds the persisted status and the base of
     * every action and broadcast name. Renaming it changes all of them. The EXTRA_* names use a
     * separate, fixed prefix.
     */
    private static final String PREFS_NAME = "com.pridetia.germanyradio.Radio94799.PlaylistManager";

	/**
     * Prefix used for the intent actions and broadcasts of this service.
     */
    public static final String PREFIX = PREFS_NAME + ".";

    /**
     * Specifies the intent action for loading a playlist.<br/><br/>
     * The manager broadcasts &lt;prefix&gt;PLAYLIST_LOADED if the playlist is successfully loaded,
     * &lt;prefix&gt;PLAYLIST_NOT_LOADED if it could not be loaded, and &lt;prefix&gt;ERROR if no filename
     * was given or the load was cancelled.
     */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";

    // Creates an intent that loads the given playlist file regardless of its age.
    static Intent createLoadIntent(Context context, final String filename) {
    	final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio94799_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check, so the file is read whatever its
        // timestamp.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return loadIntent;
    }

    /**
     * Specifies the intent action for expanding the current playlist from string array resources.<br/><br/>
     * The manager broadcasts &lt;prefix&gt;PLAYLIST_EXPANDED if the playlist is successfully expanded,
     * else &lt;prefix&gt;ERROR.
     */
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    /**
     * Specifies the intent action for saving the current playlist.<br/><br/>
     * If the manager saves the playlist, it broadcasts &lt;prefix&gt;PLAYLIST_SAVED, else &lt;prefix&gt;ERROR.
     */
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * Specifies the intent action for cancelling the current operation and stopping the service.
     */
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Specifies the intent action for broadcasting that a playlist has been loaded into memory.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED"; 
    /**
     * Specifies the intent action for broadcasting that an attempt to load a playlist into memory was unsuccessful.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; 
    /**
     * Specifies the intent action for broadcasting that a playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED"; 
    /**
     * Specifies the intent action for broadcasting that the manager has saved the playlist.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Specifies the intent action for broadcasting that the manager has stopped working on the playlist
     * due to an error or a cancellation.
     */
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Specifies the intent extra for passing the playlist filename for saving/loading.
     */
    public static final String EXTRA_FILENAME = "com.pridetia.germanyradio.PlaylistManager.extra.FILENAME";
    /**
     * Specifies the intent extra for passing a consumer-specified max age (in ms) for a playlist.
     * If the stored playlist is older than the max age, it is not loaded and the status becomes STALE.
     * If the max age is zero or less, the playlist will always be loaded from the file.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Specifies the intent extra for passing the resource ID for the string array of track files.
     */
    public static final String EXTRA_FILES_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Specifies the intent extra for passing the resource ID for the string array of track titles.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Specifies the intent extra for passing the resource ID for the string array of track descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Specifies the intent extra for passing the resource ID for the string array of track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Specifies the intent extra that tells whether the expanded playlist should be saved to the given filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Specifies the intent extra for passing the consumer the ID of the playlist concerned.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Specifies the intent extra for communicating a playlist manager status update.
     */
    public static final String EXTRA_STATUS = "com.pridetia.germanyradio.PlaylistManager.extra.STATUS";

    public static String getPrefix() {
		return PREFIX;
	}

    // The playlist that was last loaded or expanded.
	private static Playlist currentPlaylist;

	// The playlist loader used to load and save the playlist.
	private volatile Playlist.PlaylistLoader loader;

	// The playlist expander used to expand the playlist, set on each expand request.
	private volatile Playlist.PlaylistExpander expander;

	// A helper for sending broadcasts...
	private LocalBroadcastManager broadcaster;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, so it must stay volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the status. setStatus also persists it, so other components read it
	 * through readStatus.
	 */
	private volatile PlaylistStatus status;

    public Radio94799_PlaylistManager() {
		super("Radio94799_PlaylistManager");

		// Set only in memory here; nothing is persisted until the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Needs a Context, so it cannot be set in the constructor. onCreate always runs before
    	// onHandleIntent, which uses it.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * A cleanup method that is called when the system needs to tear down the service.
	 * Cancels any load or expansion that is still in progress before proceeding.
	 */
    @Override
    public void onDestroy() {
    	// Cancel any load that may be in progress...
    	if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
    		// A loader created by savePlaylist is not cancelled while SAVING, so an in-progress
    		// write is left to finish.
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if((expander != null) && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	// Cancellation is flagged before super.onDestroy() stops the worker looper.
    	super.onDestroy();
    }

	/**
     * Handles the load, expand and save requests on the worker thread.
     *
     * @param intent An intent with one of the ACTION_* actions.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
    	if(intent != null) {
	    	final String action = intent.getAction();
	    	if(ACTION_LOAD.equals(action)) {
            	// Update status to LOADING right away.
            	setStatus(PlaylistStatus.LOADING);

            	// The maximum age defaults to 24 hours.
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// With no extra, the default is 86,400,000 ms (24 h). createLoadIntent always
	    		// passes 0 instead.
	    		final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
	    		// A null or empty filename gives ERROR_LOADING and BROADCAST_ERROR without
	    		// touching the loader.
	    		if((filename != null) && !"".equals(filename)) {
	        		Playlist loaded = null;
	        		loaded = loadPlaylist(filename, maxAgeMillisecs);
	    			// Cancellation is checked only after loadPlaylist returns. The flag, the
	    			// loader state or the expander state can each turn the result into
	    			// CANCELLED_LOADING.
	    			if(cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	    			} else {
	    				// onStartCommand or onDestroy may set the loader to CANCELLED while the
	    				// read is in progress on this thread.
	    				if((loader != null) && loader.isCancelled()) {
	    					setStatus(PlaylistStatus.CANCELLED_LOADING);
	    					broadcastError(filename, null);
	    				} else if((expander != null) && expander.isCancelled()) {
	    					setStatus(PlaylistStatus.CANCELLED_LOADING);
	    					broadcastError(filename, null);
	    				} else {
	    			        if(loaded != null) {
	    			        	if(loaded != null) {
	    			        		// <prefix>loaded
			        				final Intent result = new Intent();
			        				result.setAction(BROADCAST_PLAYLIST_LOADED);
			        				result.addCategory(Intent.CATEGORY_DEFAULT);
			        				// The static playlist is replaced before the broadcast, so
			        				// receivers calling getCurrentPlaylist see the new one.
			        				currentPlaylist = loaded;
			        				result.putExtra(EXTRA_FILENAME, filename);
			        				result.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
			        				broadcaster.sendBroadcast(result);
		    			        }
	    			        } else {
	    			        	// <prefix>not_loaded
	    			        	final Intent result = new Intent();
	    			        	result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    			        	result.addCategory(Intent.CATEGORY_DEFAULT);
	    			        	// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
	    			        	// ERROR_LOADING.
	    			        	result.putExtra(EXTRA_STATUS, status.name());
	    			        	result.putExtra(EXTRA_FILENAME, filename);
		    			        broadcaster.sendBroadcast(result);
	    			        }
	        			}
	    			}
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    		}
	        }	else if(ACTION_EXPAND.equals(action)) {
            	// Update status to EXPANDING right away...
            	setStatus(PlaylistStatus.EXPANDING);
    			// Snapshot of the shared playlist. Expansion reads only this reference, even if
    			// currentPlaylist changes meanwhile.
    			final Playlist playlist = currentPlaylist;
    			Playlist expanded = null;
                String playlistId = null;
    			if(playlist != null) {
    				playlistId = playlist.id;

    				// All four IDs are needed. 0 is not a valid resource ID, and getStringArray
    				// throws Resources.NotFoundException for it.
    				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// Saving needs a non-empty filename and the flag. A null filename passes this
	    			// test, but savePlaylist then reports ERROR_SAVING.
	    			final boolean saveAfterExpanding = 
	    				(!"".equals(filename)
	    				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	
	    			if(cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlist.id);
	    				return;
	    			} else {
				        if(playlist != null) {
				        	final Resources resources = getResources();
				        	if(resources != null) {
				        		// Kept in a field so onStartCommand and onDestroy can cancel it
				        		// from another thread.
				        		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				        		if(expander != null) {
					        		final String[] files = resources.getStringArray(filesResId);
					        		final String[] titles = resources.getStringArray(titlesResId);
					        		final String[] descriptions = resources.getStringArray(descriptionsResId);
					        		final String[] trackTypes = resources.getStringArray(trackTypesResId);
					
					        		// Metadata comes from the source playlist; only the tracks
					        		// come from the resource arrays.
					        		expander.author = playlist.author;
					        		expander.description = playlist.description;
					        		expander.category = playlist.category;
					        		expander.image = playlist.image;
					
					        		expanded = expander.expand(files, titles, descriptions, trackTypes).build();
				        		}
				        	}
				        }
	    			}

			        // A cancelled expander wins over a finished result, so nothing is broadcast as
			        // expanded.
			        if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expanded != null) {
				        setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
	        			// <prefix>expanded
        				if(expanded != null) {
        					final Intent result = new Intent();
	        				result.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        				result.addCategory(Intent.CATEGORY_DEFAULT);
	        				currentPlaylist = expanded;	        				
	        				result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	        				broadcaster.sendBroadcast(result);
        				}
						// Runs on the same worker thread after the EXPANDED broadcast, so
						// receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
						if(saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
    			} else {
    				// Nothing has been loaded or expanded yet, so the error carries neither a
    				// filename nor a playlist ID.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
	        } else if(ACTION_SAVE.equals(action)) {
            	// If we're going to save a playlist...
            	setStatus(PlaylistStatus.SAVING);
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// A null currentPlaylist or a null or empty filename ends in ERROR_SAVING inside
	    		// savePlaylist.
	    		savePlaylist(currentPlaylist, filename);
	        }
    	}
    }

	/**
	 * Handles cancel requests as soon as they arrive, before the queued requests are processed.
	 */
    @Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	// onStartCommand runs on the main thread before queuing, so a cancel reaches work that is
    	// already running. The CANCEL intent is still queued, but onHandleIntent matches no branch
    	// for it.
    	if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;

    		// Stop the loader
    		if(loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}

    		// Stop the expander
    		if(expander != null) {
    			expander.cancel();
    		}

    		// Stop the service
    		stopSelf();
    	}

    	return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Reads the persisted status, so any component can query it without binding to the service.
	 * Returns UNKNOWN if nothing was stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
        // Mode 0 is MODE_PRIVATE; this is the same file setStatus writes.
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
        	// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
        	// name.
        	status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

	/**
	 * Calls the PlaylistLoader to load a playlist from device storage and updates the status:
	 * FRESH if loaded, STALE if the file is too old, NOT_FOUND if there is no file,
	 * or ERROR_LOADING if the file could not be read.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field so a cancel can reach it during open and read.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Record now...
				final long now = System.currentTimeMillis();
				 
				loader.load(this, filename);
				 
				// Don't proceed if the loader was cancelled or failed while opening the file.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					 final long localTimestampMillisecs = loader.timestamp;
					 
					 // Example: now 1,000,000 and timestamp 400,000 give age 600,000 ms, which
					 // loads under the 24 h default. A negative age (a future timestamp) counts as
					 // STALE unless maxAge <= 0.
					 final long ageMillisecs = now - localTimestampMillisecs;
					 
					 // Load the file unless a maximum age was given and the file is older than that
					 // (or dated in the future).
					 if((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
						 // ...try to load the local file.
						 playlist = loader.getPlaylist(this);
						 setStatus(PlaylistStatus.FRESH);
						 // Notify the audio service that we've loaded this playlist.
						 AudioService.onPlaylistLoaded(playlist);
					 } else {
						 setStatus(PlaylistStatus.STALE);
						 playlist = null;
					 }
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// Must stay before the IOException catch; FileNotFoundException is its subclass
				// and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Calls the PlaylistLoader to save a playlist to device storage.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from a load. onDestroy leaves this one alone while status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// <prefix>saved
    				final Intent result = new Intent();
    				result.setAction(BROADCAST_PLAYLIST_SAVED);
    				result.addCategory(Intent.CATEGORY_DEFAULT);
    				result.putExtra(EXTRA_FILENAME, filename);
    				broadcaster.sendBroadcast(result);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		// commit() writes synchronously, so the new status is on disk before the matching
		// broadcast goes out.
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				final String statusName = status.name();
	        	editor.putString("STATUS", statusName);
	        	editor.commit();
			}
		}
	}

	/**
	 * Broadcasts BROADCAST_ERROR with parameters appropriate to one of the following conditions:
	 * - save/load failure: specify the filename and a null playlist ID.
	 * - expand failure: specify null filename and the playlistId of the object to be expanded.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// <prefix>error
		final Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the status current at call time, so callers set the status first.
		result.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(result);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 *  Tests if the stored status indicates an expansion in progress.
	 *  
	 *  @param contextWrapper the context wrapper used to get shared preferences.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
    	// These checks use the persisted status, not the in-memory field, so they work from any
    	// ContextWrapper.
    	return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 *  Tests if the stored status indicates a load or expand in progress.
	 *  
	 *  @param contextWrapper the context wrapper used to get shared preferences.
	 */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING) 
    		|| (status == PlaylistStatus.EXPANDING);
    }

	/**
	 *  Tests if the stored status is SAVING or EXPANDING.
	 *  
	 *  @param contextWrapper the context wrapper used to get shared preferences.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) 
			|| (status == PlaylistStatus.EXPANDING);
	}
}
