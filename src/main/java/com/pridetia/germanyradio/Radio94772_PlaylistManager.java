/*
 * Runs load, expand, save and cancel requests for playlists on the IntentService worker thread,
 * one intent at a time. A load reads a file through Playlist.PlaylistLoader, rejects it if it is
 * older than the allowed age, stores it in the static currentPlaylist and broadcasts the outcome.
 * An expand builds a new playlist from four string-array resources plus the current playlist's
 * metadata, replaces currentPlaylist and can then save it. Every status change goes through
 * setStatus, which persists it to SharedPreferences so the static readStatus helpers can answer
 * from any component. Cancellation arrives through onStartCommand on the main thread, which flags
 * and cancels the active loader or expander; onHandleIntent checks those flags once the work
 * returns.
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
import android.text.format.DateUtils;

/**
 * This IntentService loads, expands and saves playlists.
 * It also maintains the application's currentPlaylist so it can be shared across audio and UI components.
 */

public class Radio94772_PlaylistManager extends IntentService {
    /* *** Constants *** */

    // Actions
    public static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    // Broadcast Actions
    public static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    // Parameters
    public static final String EXTRA_FILENAME =
            "com.pridetia.germanyradio.PlaylistManager.extra.FILENAME";
    /**
     * The four resource-id extras name the string arrays read by the expand action, and a missing
     * extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            "com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read as a long; when absent the load uses the one-day default, and 0 turns the age check
     * off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.pridetia.germanyradio.PlaylistManager.extra.STATUS";

    // Persistent storage
    public static final String SHARED =
            "com.pridetia.germanyradio.Radio94772.PlaylistManager";
    /**
     * Holds PlaylistStatus.name(); readStatus converts it back with valueOf, so only enum constant
     * names may be stored here.
     */
    public static final String SHARED_STATUS = "STATUS";

    // default maximum playlist age when none is given in the load intent (one day)
    private static final long PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /* *** Static Getters and Setters *** */

    public static String getActionPrefix() {
        // Builds the shared prefix of every action and broadcast name, e.g. ACTION_LOAD becomes
        // "com.pridetia.germanyradio.Radio94772.PlaylistManager.action.LOAD"; senders and
        // receivers must match the full string.
        return "com.pridetia.germanyradio" + ".Radio94772." + "PlaylistManager" + ".";
    }

    /* *** Instance Data *** */

    private static Playlist currentPlaylist; // current in-memory global playlist

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * it is only ever set to true, so once set, every later load or expand in this instance ends
     * as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by load and save, since savePlaylist also replaces it; onDestroy checks status so a
     * save loader is not cancelled.
     */
    private volatile Playlist.PlaylistLoader loader; // available so status can be queried
    private volatile Playlist.PlaylistExpander expander; // available so status can be queried
    private LocalBroadcastManager broadcastManager; // to send intents within the app

    /* *** Constructors *** */

    public Radio94772_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Radio94772_PlaylistManager.class.getSimpleName());
    }

    /* *** Static Methods *** */

    // Creates an intent which loads the playlist
    static Intent createLoadIntent(Context context, String loadFilename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio94772_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, loadFilename); // filename to load
        // A max age of 0 disables the age check in loadPlaylist, so this intent accepts a file of
        // any age; without the extra the one-day default would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // ignore age of playlist
        return intent;
    }

    // Load a playlist from a file.  The playlist age can optionally be limited to maxAgeMillisecs;
    // set to zero to skip the age check
    private Playlist loadPlaylist(String loadFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stays UNKNOWN on success, on a stale file and on a cancelled load, so setStatus at the
        // end only runs for real errors.
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

        // create a new loader
        loader = new Playlist.PlaylistLoader();

        if (loader != null) { // should always have a loader
            try {
                // note the time at which the load occurred
                long loadTime = System.currentTimeMillis();

                loader.load(this, loadFilename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadAge = loadTime - loader.timestamp;
                    // Example with the one-day default of 86,400,000 ms: a timestamp two days old
                    // gives loadAge 172,800,000, which is larger, so the status is STALE and null
                    // is returned; a timestamp in the future gives a negative age and is also
                    // STALE.
                    if (maxAgeMillisecs > 0 && (loadAge < 0 || loadAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent stores the playlist in
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of it; in the reverse order a missing file would be reported as
                // ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != PlaylistStatus.UNKNOWN) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    // Reads the persistent status
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                SHARED, Context.MODE_PRIVATE);
        // Without a stored key the result is UNKNOWN; a stored string that is not an enum name
        // makes valueOf throw IllegalArgumentException.
        if (preferences != null && preferences.contains(SHARED_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(SHARED_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Sets currentPlaylist directly
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist without any broadcast or status change.
        currentPlaylist = playlist;
    }

    // Saves a playlist to a file
    private void savePlaylist(Playlist playlist, String saveFilename) {
        // Null playlist, null filename or empty filename: ERROR_SAVING plus an error broadcast
        // that omits the filename when it is null.
        if (playlist == null || saveFilename == null || "".equals(saveFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // create a new loader for saving
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);

                // The saved broadcast goes out only after save returns without an IOException.
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, saveFilename);
                broadcastManager.sendBroadcast(savedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(saveFilename, null);
            }
        }
    }

    // Sets the current status
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before persisting, so broadcastError calls made right after this read
        // the new value.
        status = newStatus;

        // persist the playlist manager status so it is accessible
        // across application state changes
        SharedPreferences preferences = getSharedPreferences(
                SHARED, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHARED_STATUS, status.name());
                // commit writes synchronously on the worker thread, so the stored status is on
                // disk before the next step runs.
                editor.commit();
            }
        }
    }

    // Broadcasts an error
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current status is reported, so each call site sets the error status first and then
        // calls this method.
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        // Null arguments are simply left out of the intent, so receivers must check that an extra
        // exists.
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /* *** Getters and Setters *** */

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they work from any
     * ContextWrapper without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    /* *** Overridden Superclass Methods *** */

    @Override
    public void onCreate() {
        super.onCreate();

        // for optional intra-application messaging
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Requests cancellation of an active load or expansion
    @Override
    public void onDestroy() {
        // A loader whose status is SAVING is left alone, so a save runs to completion even while
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null) { // never interrupt a save operation
            if (loader.isPending() || loader.isRunning()) { // request cancellation only if appropriate
                // Cancellation here assigns the loader state directly, while the expander is
                // cancelled through its cancel method.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) { // request cancellation only if appropriate
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is validated, so isLoadingOrExpanding is
            // true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents from createLoadIntent pass 0 here; other senders that omit the extra get the
            // one-day limit.
            long loadMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    PLAYLIST_MAX_AGE_MILLISECS);

            if (loadFilename == null || "".equals(loadFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(loadFilename, null);
                return;
            }

            Playlist loadPlaylist = loadPlaylist(loadFilename, loadMaxAgeMillisecs);

            // Load results are published only if nothing cancelled the request: the cancel flag, a
            // cancelled loader, or a cancelled expander still held from an earlier expand in this
            // instance all lead to the cancelled branch.
            if (!cancelled &&
                    (loader == null || // unable to load playlist
                            !loader.isCancelled()) &&
                    (expander == null || !expander.isCancelled())) {
                if (loadPlaylist != null) { // a playlist was found and loaded!
                    if (loadPlaylist != null) {
                        // Make playlist available in shared memory
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Use the current playlist immediately, without waiting for the broadcast receiver
                        currentPlaylist = loadPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, loadFilename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else { // no playlist was loaded
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist,
                    // which lets receivers tell why nothing was loaded.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, loadFilename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else {
                // The status then changes to CANCELLED_LOADING, and the cancellation is reported
                // through the error broadcast rather than the not-loaded one.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(loadFilename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandPlaylist = null;
            // The expand source is whatever currentPlaylist holds, so a load or setCurrentPlaylist
            // must come first; the local copy keeps the source fixed even if the field changes.
            Playlist sourcePlaylist = currentPlaylist;

            if (sourcePlaylist != null) {
                String expandPlaylistId = sourcePlaylist.id;
                // A missing id extra gives 0, which is not a valid resource id, so getStringArray
                // would throw; callers must pass all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String expandFilename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;

                // A null filename still passes this test, so a requested save later fails in
                // savePlaylist with ERROR_SAVING; an empty filename never saves.
                if (!"".equals(expandFilename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the id and name of the source playlist; it is kept in
                        // a field so onDestroy and onStartCommand can cancel it.
                        expander = new Playlist.PlaylistExpander(
                                sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String arrFiles[] = resources.getStringArray(filesResId);
                            String arrTitles[] = resources.getStringArray(titlesResId);
                            String arrDescriptions[] = resources.getStringArray(descriptionsResId);
                            String arrTrackTypes[] = resources.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the source's description, author, category
                            // and image.
                            expander.description = sourcePlaylist.description;
                            expander.author = sourcePlaylist.author;
                            expander.category = sourcePlaylist.category;
                            expander.image = sourcePlaylist.image;

                            // expand fills the tracks from the four parallel arrays and build
                            // produces the new Playlist.
                            expandPlaylist = expander.
                                    expand(arrFiles, arrTitles, arrDescriptions, arrTrackTypes).
                                    build();
                        }
                    }
                }

                // A cancel from onStartCommand can arrive while expand runs; it is caught here,
                // and the result is dropped without replacing currentPlaylist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandPlaylistId);
                    return;
                }

                if (expandPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the source playlist, and this happens before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (expandPlaylist != null) {
                        // Make playlist available in global memory
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Use the current playlist immediately, without waiting for the broadcast receiver
                        currentPlaylist = expandPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the expanded broadcast, so the status goes from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandPlaylist, expandFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandPlaylistId);
                }
            } else { // currentPlaylist == null
                // No current playlist: the error broadcast carries neither a filename nor a
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the shared playlist; a null playlist or a missing filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            ; // do nothing here--simply delivering the intent allows onStartCommand() to stop the service
        }
    }

    // Cancels the service by requesting cancellation of the playlist loader and expander,
    // and sets a flag to force the active IntentService to exit execution.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // work already running on the worker thread instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancellation checks; the cancel
            // intent is still passed to super below, which queues it for onHandleIntent, where it
            // does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
