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
 * IntentService to handle loading, expanding and saving of playlists in the background.
 * Upon successfully loading, expanding or saving it broadcasts a message to notify any interested
 * activity that it has done so.
 */
public class Radio94782_PlaylistManager extends IntentService {
    /** Loads the playlist with the spec'd name into memory.
     * Requires {@link #EXTRA_FILENAME} and optionally {@link #EXTRA_MAX_AGE_MILLISECS}. */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /** Expands the current playlist with the string arrays given by
     * {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID},
     * {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID}.
     * An optional {@link #EXTRA_SAVE_AFTER_EXPANDING} flag, if present and true,
     * will also cause the expanded list to be saved to {@link #EXTRA_FILENAME},
     * but only if the list expanded successfully.
     * */
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /** Saves the current playlist to the file spec'd by {@link #EXTRA_FILENAME}. */
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /** Cancels loading or expanding a playlist. */
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /** used for the playlist file name. */
    static final String EXTRA_FILENAME =
            "com.pridetia.germanyradio.PlaylistManager.extra.FILENAME";
    /** long - an age, in milliseconds (with <= 0 meaning any age), within which an existing
     * playlist in storage must have been saved in order to be used. The default is 1 day. */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** integer - the id of the string array resource with the files
     * to pass to the {@link Playlist.PlaylistExpander}. */
    static final String EXTRA_FILES_RES_ID =
            "com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID";
    /** integer - the id of the string array resource with the titles
     * to pass to the {@link Playlist.PlaylistExpander}. */
    static final String EXTRA_TITLES_RES_ID =
            "com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID";
    /** integer - the id of the string array resource with the descriptions
     * to pass to the {@link Playlist.PlaylistExpander}. */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** integer - the id of the string array resource with the track types
     * to pass to the {@link Playlist.PlaylistExpander}. */
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** boolean (optional) - if true (default is false) then after expanding the current playlist,
     * save it to {@link #EXTRA_FILENAME}. */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Any activity that wants to be notified when this IntentService has successfully
     * loaded a playlist can register a broadcast receiver for intents with this action. */
    static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /** Any activity that wants to be notified if a playlist was not loaded, for example because
     * it was found to be stale, can register a broadcast receiver
     * for intents with this action. */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** Any activity that wants to be notified when this IntentService has successfully
     * expanded the current playlist can register a broadcast receiver
     * for intents with this action. */
    static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** Any activity that wants to be notified when this IntentService has successfully
     * saved the current playlist can register a broadcast receiver
     * for intents with this action. */
    static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /** Any activity that wants to be notified when this IntentService has been
     * unable to complete can register a broadcast receiver
     * for intents with this action.
     * The extra with key {@link #EXTRA_STATUS} tells why. */
    static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /** <code>String</code> - the playlist's {@link Playlist#id} . */
    static final String EXTRA_PLAYLIST_ID =
            "com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID";
    /** <code>String</code> - one of the values from <code>PlaylistStatus.values()</code> . */
    static final String EXTRA_STATUS =
            "com.pridetia.germanyradio.PlaylistManager.extra.STATUS";

    /** current playlist, which has been loaded or expanded. May be null. */
    private static Playlist currentPlaylist;

    /** Make this a member variable so we can cancel it from another thread. */
    private volatile Playlist.PlaylistLoader loader;
    /** Make this a member variable so we can cancel it from another thread. */
    private volatile Playlist.PlaylistExpander expander;

    /** Broadcasts intents to any listening activities (that are registered as listeners via
     * {@link LocalBroadcastManager}). */
    private LocalBroadcastManager broadcaster;

    /** The last status set by {@link #setStatus(PlaylistStatus)}. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Set when a cancel intent arrives, so that a running load or expand is not reported
     * as done. */
    private volatile boolean cancelled;

    /** Default constructor required for IntentService subclasses. */
    public Radio94782_PlaylistManager() {
        // The name passed to super names the single worker thread; intents are handled one at a
        // time on it, in arrival order.
        super("Radio94782_PlaylistManager");
    }

    /** Creates a load intent. */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio94782_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the staleness check off, so this intent loads a saved playlist of any age
        // instead of using the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @return the prefix of this service's actions and broadcasts.
     */
    static public String getActionPrefix() {
        // Actions and broadcasts share this prefix, while the extra keys use a different one;
        // receivers must match the exact strings built here.
        return "com.pridetia.germanyradio.Radio94782.PlaylistManager.";
    }

    /**
     * @param playlist a playlist to be kept as the current playlist of this service.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Static, so the playlist outlives this service instance and is shared with every caller
        // in the process; no lock guards it.
        currentPlaylist = playlist;
    }

    /** Loads the requested playlist if it is recent enough.
     * This is entirely synchronous.
     *
     * @param filename the playlist file to load.
     * @param maxAgeMillis an age spec in milliseconds.
     *                     A saved playlist older than this is considered stale and not used.
     *                     If &lt;= 0, staleness is not checked.
     * @return the loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Null is returned for cancel, failure, stale, missing file and I/O error; only the last
        // four set a status here, so callers tell them apart by status and the cancel checks.
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // current time as msecs
                long currentTime = System.currentTimeMillis();
                // The time is taken before loading, so age is measured from when the request
                // started, not from when reading ended.
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // Example: saved 90,000,000 ms ago against the default limit of 86,400,000 gives
                // STALE; a save time in the future gives a negative age, which is also STALE.
                long actualAge = currentTime - loader.timestamp;
                // If recency not checked or loaded stuff is new enough to be used, use it.
                if (maxAgeMillis <= 0L || (actualAge >= 0L && actualAge <= maxAgeMillis)) {
                    result = loader.getPlaylist(this);

                    // FRESH is set and AudioService gets the playlist here, before onHandleIntent
                    // stores it as currentPlaylist and broadcasts.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
                // Else not recent enough
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is an IOException, so this catch must stay above the
                // general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * @param ctx context to read shared preferences from.
     * @return the status written by {@link #setStatus(PlaylistStatus)} or
     * {@link PlaylistStatus#UNKNOWN} if no status was found in shared preferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The preference file name and the "STATUS" key must match those written in setStatus.
        SharedPreferences prefs = ctx.getSharedPreferences(
                "com.pridetia.germanyradio.Radio94782.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored text goes through valueOf, so renaming or removing a PlaylistStatus
            // constant makes an old stored value throw IllegalArgumentException here.
            result =  PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * @param result the playlist to be saved to file from memory... must not be null.
     *               If it is null, the result is an {@link PlaylistStatus#ERROR_SAVING}.
     * @param filename what to save the playlist to ... must not be null or empty or
     *                 the result is an {@link PlaylistStatus#ERROR_SAVING}.
     */
    private void savePlaylist(final Playlist result, final String filename) {

        // A null playlist or a null or empty filename ends as ERROR_SAVING with an error
        // broadcast, and nothing is written.
        if (result == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // The loader field now wraps the playlist being saved, so a cancel arriving during the
            // save reaches this loader.
            loader = new Playlist.PlaylistLoader(result);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                // SAVED is set and the saved broadcast sent only when save returns without an
                // IOException.
                setStatus(PlaylistStatus.SAVED);

                Intent notifyListenersIntent = new Intent();
                notifyListenersIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                notifyListenersIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notifyListenersIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notifyListenersIntent);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } // end else filename not null or empty

    }

    /**
     * Sets the status and stores it in shared preferences.
     * @param p the new status.
     */
    private void setStatus(final PlaylistStatus p) {
        // The field is set first because broadcastError reads it to report this status.
        status = p;
        SharedPreferences prefs = getSharedPreferences(
                "com.pridetia.germanyradio.Radio94782.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", p.name());
                // commit writes synchronously, so the static readers see the new status as soon as
                // this returns.
                ed.commit();
            }
        }
    }

    /** Broadcasts an error intent to any listening activities.
     * @param filename an optional filename to include as an extra, or null if no such extra.
     * @param playlistId optional id of playlist that was associated with the error, or null
     *           if no such extra. */
    private void broadcastError(final String filename, final String playlistId) {
        // The status extra is whatever the field holds, so callers must call setStatus before
        // this.
        Intent notifyListenersIntent = new Intent();
        notifyListenersIntent.setAction(BROADCAST_ERROR);
        notifyListenersIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyListenersIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            notifyListenersIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            notifyListenersIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(notifyListenersIntent);
    }

    /**
     * @return the playlist, which may now be an expanded copy of the one last explicitly
     * loaded via {@link #ACTION_LOAD}, or <code>null</code> if no current playlist was found.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status rather than the field, so they work without a reference to
     * the service instance.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return PlaylistStatus.EXPANDING.equals(
                Radio94782_PlaylistManager.readStatus(ctx));
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus playlistStatus = readStatus(ctx);

        return PlaylistStatus.LOADING.equals(playlistStatus)
                || PlaylistStatus.EXPANDING.equals(playlistStatus);
    }
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus playlistStatus = readStatus(ctx);

        return PlaylistStatus.SAVING.equals(playlistStatus)
                || PlaylistStatus.EXPANDING.equals(playlistStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding still in progress, but let a save finish
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            // Only a running or pending loader is marked; while status is SAVING the loader is
            // left to finish writing.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // The expander is cancelled whatever the status.
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Load a playlist, optionally checking how recent it is before using it,
     * expand it, or save it to local storage.
     * <ol>
     *     <li><code>ACTION_LOAD(extra = filename)</code> - loads an existing playlist.</li>
     *     <li>
     * <code>ACTION_EXPAND(extra = {file, title, description and track type array resources}</code>
     *      - using the current playlist and the array resources, expands the
     *              playlist in memory.</li>
     *     <li><code>ACTION_SAVE(extra = filename)</code> - saves the current playlist
     *              to device storage.</li>
     *     <li><code>ACTION_CANCEL</code> - handled in {@link #onStartCommand}.</li>
     * </ol>
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86,400,000 ms = 24 × 60 × 60 × 1000, one day; createLoadIntent always overrides
                // it with 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename is reported as ERROR_LOADING without touching
                // storage.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else { // if filename not null or ""

                    // Load the playlist, if recent enough
                    Playlist result = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        // notify listeners it is now time to update UI if necessary
                        if (result != null) {
                            Intent notifyListenersIntent = new Intent();
                            notifyListenersIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            notifyListenersIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = result;

                            notifyListenersIntent.putExtra(EXTRA_FILENAME, filename);
                            notifyListenersIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                            broadcaster.sendBroadcast(notifyListenersIntent);
                        }
                    } else {
                        Intent notifyListenersIntent = new Intent();
                        notifyListenersIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notifyListenersIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, and tells receivers why nothing was loaded.
                        notifyListenersIntent.putExtra(EXTRA_STATUS, status.name());
                        notifyListenersIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notifyListenersIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so a concurrent change of currentPlaylist cannot swap
                // playlists midway through expansion.
                Playlist myCurrentPlaylist = currentPlaylist; // this is an earlier found non null, or null
                if (myCurrentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept so the cancel and error broadcasts below can name the playlist.
                String playlistId = myCurrentPlaylist.id;

                // A missing resource id extra stays 0, and getStringArray then throws
                // Resources.NotFoundException, so all four ids are required.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and savePlaylist then reports ERROR_SAVING for
                // it.
                boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist result = null;

                // A cancel that arrived before expansion started skips the work entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, myCurrentPlaylist.id);
                    return;
                } else if (myCurrentPlaylist != null) {
                    // Get each resource as spec'd by the resource ids
                    Resources res = getResources();
                    if (res != null) {

                        // Kept in the field so onStartCommand or onDestroy can cancel it from
                        // another thread.
                        expander = new Playlist.PlaylistExpander(myCurrentPlaylist.id, myCurrentPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Copy the current playlist's settings into the expander
                            expander.description = myCurrentPlaylist.description;
                            expander.category = myCurrentPlaylist.category;
                            expander.author = myCurrentPlaylist.author;
                            expander.image = myCurrentPlaylist.image;

                            // Returns an expanded version of the current in memory playlist.
                            result = expander.expand(files,
                                    titles,
                                    descriptions,
                                    trackTypes).build();

                        }
                    }
                }

                // Checked before the result, so a cancelled expansion is reported as cancelled
                // even if expand returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the playlist that was expanded from, before
                    // currentPlaylist is replaced below.
                    AudioService.onPlaylistExpanded(myCurrentPlaylist);

                    // notify listeners it is now time to update UI
                    if (result != null) {
                        Intent notifyListenersIntent = new Intent();
                        notifyListenersIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        notifyListenersIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before broadcasting so receivers get the expanded copy from
                        // getCurrentPlaylist.
                        currentPlaylist = result;

                        notifyListenersIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcaster.sendBroadcast(notifyListenersIntent);
                    }

                    // Save the expanded list if asked to
                    if (saveAfterExpanding) {
                        // Saving runs after the expanded broadcast, so listeners get
                        // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or ERROR.
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // A null currentPlaylist ends as ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is done in onStartCommand
            }
        }
    }

    /** Sets the {@link #cancelled} flag and stops any loader or expander
     * that might be running on some other thread. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker, so a cancel
        // takes effect here instead of waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing clears this flag, so intents still queued on this instance see it as well.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // super still queues the cancel intent; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
