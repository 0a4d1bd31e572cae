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
 * Runs load, expand and save requests one at a time on a worker thread. The status is also written
 * to SharedPreferences so that other components can read it through the static getters.
 */
public class Radio94789_PlaylistManager extends IntentService {
    /**
     * This is not a compile-time constant because it comes from a method call. It must stay
     * declared above the constants built from it, or those initializers would not compile.
     */
    private final static String ACTION_PREFIX
            = getActionPrefix();

    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand() writes them on the main thread while
     * onHandleIntent() reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * This is static, so the playlist outlives any one service instance and is shared by every
     * later request in the process.
     */
    private static Playlist currentPlaylist;

    public static final String EXTRA_BASE = "com.pridetia.germanyradio.PlaylistManager.extra.";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

    private static final String BROADCAST_PREFIX
            = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String PREFERENCES_NAME
            = "com.pridetia.germanyradio.Radio94789.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    public Radio94789_PlaylistManager() {
        super("Radio94789_PlaylistManager");
        // Only the in-memory status is reset here. The value stored in SharedPreferences keeps
        // whatever the last instance wrote until setStatus() runs.
        status = PlaylistStatus.UNKNOWN;
    }
	/*
	 * To start this service from another Activity for loading a specified playlist, create 
	 * an intent using this method and call startService() on this intent.
	 */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio94789_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the age check in loadPlaylist(). Without this extra,
        // onHandleIntent() falls back to a 24 hour limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) (0));
        return intent;
    }

	/*
	 * Static method for inspecting the Service's status from other classes.
	 */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been stored. A stored name that matches no
        // constant makes valueOf() throw an IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(
                        PREFERENCES_NAME,
                        0);

        if (sharedPreferences != null
                && sharedPreferences.contains(KEY_STATUS)) {
		/* Get a status string from SharedPreferences. */
            String statusString = sharedPreferences.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());

			/* 
			 * Get the corresponding enum value from the status string, and assign the value
			 * to the return variable. If the string cannot be matched with any enum value,
			 * the valueOf method will throw an exception.
			 */
            result = PlaylistStatus.valueOf(statusString);
        }

        return result;
    }
	
	/*
	 * Prefix shared by the names of this service's actions and broadcasts.
	 */

    public static String getActionPrefix() {
        return "com.pridetia.germanyradio.Radio94789.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
	/*
	 * Loads a playlist from the given file using a new loader held in the member variable "loader".
	 */

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        PlaylistStatus nextStatus = PlaylistStatus.UNKNOWN;
        // The loader is stored in the field before loading so that a cancel arriving in
        // onStartCommand() can reach it while the load is running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The age is measured from the moment loading started. Example: with a maximum of
                // 86,400,000 ms, a file last modified 90,000,000 ms before the start is STALE and
                // returns null.
                long startTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancellation nextStatus stays UNKNOWN, so the status is left as it was and
                // null is returned. A loader error sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                        long playlistAge = startTimestamp
                                - loader.timestamp;

						/*
						 * If a maximum age was specified, a playlist whose age is negative or
						 * above that maximum is not loaded.
						 */
                        if (maxAgeMillis <= 0 || (playlistAge >= 0 &&
                                playlistAge <= maxAgeMillis)) {
                            result = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // FRESH is stored before AudioService is told, so status queries made
                            // from that callback already see it.
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            nextStatus = PlaylistStatus.STALE;
                        }
                } else if (loader.hasFailed()) {
                    nextStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                nextStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                nextStatus = PlaylistStatus.ERROR_LOADING;
            }

            // UNKNOWN serves as "no change" here. It is never written by this path.
            if (nextStatus != PlaylistStatus.UNKNOWN) {
                setStatus(nextStatus);
            }
        }
        return result;
    }
	
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // An empty or null filename is reported as a save error. A null filename is left out of
        // the broadcast.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            PlaylistStatus nextStatus;
            // This replaces the loader field. onDestroy() skips cancelling it while the status is
            // SAVING, so a save is left to run to completion.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
			/*
			 * Attempt to save the current playlist to the specified file.
			 */
            try {
                loader.save(this, filename);
                nextStatus = PlaylistStatus.SAVED;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                nextStatus = PlaylistStatus.ERROR_SAVING;
            }

			/*
			 * If the current playlist could be saved successfully, send a broadcast to notify 
			 * the appropriate component. If there has been an error, simply assign an error
			 * status and broadcast an error message.
			 */
            if (nextStatus == PlaylistStatus.SAVED) {
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
	/*
	 * Stores the status in the member variable and in SharedPreferences, where other
	 * components can read it.
	 */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(KEY_STATUS,
                        newStatus.name());
                // commit() writes synchronously, so the new status is stored before this method
                // returns and before any broadcast that follows it.
                preferencesEditor.commit();
            }
        }
    }
    /**
     * The broadcast carries the current status field, so callers set the status first. Null
     * arguments are simply left out as extras.
     */
    private void broadcastError(String filename,
                                String playlistId) {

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
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/*
	 * Static method for inspecting the Service's status from other classes.
	 */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

	/*
	 * Static method for inspecting the Service's status from other classes.
	 */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

	/*
	 * Static method for inspecting the Service's status from other classes.
	 */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

	/*
	 * Create a permanent reference with the broadcastManager variable.
	 */
    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any request is handled, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	/*
	 * Stops a running load or expansion when the service is destroyed.
	 */
    @Override
    public void onDestroy() {
        // A running load is stopped only by setting the loader's state. A save in progress is not
        // cancelled.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }	
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so that isLoadingOrExpanding() reports true to other
                // components for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int before
                // widening. createLoadIntent() always passes 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);

				/*
				 * If the filename is not specified, nothing can be loaded and an error is broadcast.
				 */
                if (filename != null && !filename.equals("")) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					
					
					/*
					 * If the service, the loader or the expander has been cancelled, the load
					 * is reported as cancelled instead of its result.
					 */
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) { 
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist() get the new playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
						/* 
						 * Otherwise, it can be assumed that an error has occurred.
						 */
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                
            }
			/*
			 * Expands the current playlist with the track data from the string-array
			 * resources given in the intent.
			 */
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				/*
				 * The ID of the playlist that is being expanded, used in error broadcasts.
				 */
                String playlistId = null;
                Playlist expandedPlaylist = null;

                // The static field is read once, so a setCurrentPlaylist() call during expansion
                // does not change the playlist being expanded.
                Playlist playlistToExpand = currentPlaylist;

				/*
				 * Make sure that there is a current playlist to expand.
				 */
                if (playlistToExpand != null) {

                    playlistId = playlistToExpand.id;

                    // The four resource IDs default to 0, which names no resource.
                    // getStringArray() then throws Resources.NotFoundException, so all four extras
                    // are needed.
                    int fileNames = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titles = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptions = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypes = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent
                            .getStringExtra(EXTRA_FILENAME);

                    boolean saveAfterExpanding = false;

                    // Only an empty filename turns saving off. With a missing filename the flag
                    // can still be true, and savePlaylist() then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent
                                .getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING,
                                        false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();

                        if (resources != null) {
							/*
							 * If the expanding operation was not cancelled, create a new expander
							 * object with the ID of the loaded playlist, and fill the object with
							 * data before starting the expansion.
							 */

                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id,
                                    playlistToExpand.name);

                            if (expander != null) {
								/*
								 * Load the string array given by each resource ID.
								 */

                                String[] fileNamesArray = resources
                                        .getStringArray(
                                                fileNames);

                                String[] titlesArray = resources
                                        .getStringArray(
                                                titles);

                                String[] descriptionsArray = resources
                                        .getStringArray(
                                                descriptions);

                                String[] trackTypesArray = resources
                                        .getStringArray(
                                                trackTypes);

								/* 
								 * Transfer other needed information from the current playlist
								 * to the expander.
								 */

                                expander.description = playlistToExpand.description;
                                expander.category = playlistToExpand.category;
                                expander.author = playlistToExpand.author;
                                expander.image = playlistToExpand.image;

								/*
								 * Expand the playlist with the desired attributes.
								 */
                                expandedPlaylist = expander.expand(
                                        fileNamesArray,
                                        titlesArray,
                                        descriptionsArray,
                                        trackTypesArray)
                                        .build();
                            }
                        }
                    }

					/*
					 * Handle the possible cases based on whether the expanding was cancelled. 
					 */
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlistToExpand);

                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast so that
                                // receivers and a following save see the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent
                                        .putExtra(
                                                EXTRA_PLAYLIST_ID,
                                                expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
							/* 
							 * If the intent that started this service asks for it, save the
							 * expanded playlist to the given file.
							 */

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist,
                                        filename);
                            }
                        }
						/*
						 * Otherwise it can be assumed that an error has occurred. The status
						 * is updated and an error message is broadcast.
						 */
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
			/* 
			 * Save the current playlist to the file given in the intent.
			 */
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;

                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing needs to be done here since onStartCommand() will catch this
            }
        }
    }

	/* 
	 * The cancel command cannot be handled in onHandleIntent(), because in order to free the
	 * resources of the loader or expander objects, they must be cancelled, before the current
	 * operation is finished (whatever it may be). Cancelled is a member variable of the service
	 * which must be checked for when expanding playlists.
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            String action = intent.getAction();

            // This runs on the main thread while the worker may still be busy, which is why the
            // flags are set here. stopSelf() leads to onDestroy(), which cancels again.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent(). Without it no action would run. A
        // queued CANCEL does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
