/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * driven by ACTION_* intents, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so readStatus and the is*
 * helpers can check progress from other components without a service instance. A successful load
 * or expand is kept in the static currentPlaylist, which later EXPAND and SAVE intents read, so a
 * load must come first. CANCEL is acted on in onStartCommand on the main thread, ahead of the
 * queue, by flagging the running loader or expander.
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

public class Radio94775_PlaylistManager extends IntentService {
    /**
     * Actions handled by onHandleIntent; each starts with the getPrefix() string.
     */
    public static final String ACTION_SAVE = "com.pridetia.germanyradio.Radio94775.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.pridetia.germanyradio.Radio94775.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.pridetia.germanyradio.Radio94775.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.pridetia.germanyradio.Radio94775.PlaylistManager.action.EXPAND";

    /**
     * Extra keys use a shorter prefix without Radio94775, so getPrefix() does not cover them.
     */
    public static final String EXTRA_FILENAME = "com.pridetia.germanyradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.pridetia.germanyradio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Sent only through LocalBroadcastManager, so receivers must register there rather than
     * system-wide.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.pridetia.germanyradio.Radio94775.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.pridetia.germanyradio.Radio94775.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pridetia.germanyradio.Radio94775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pridetia.germanyradio.Radio94775.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.pridetia.germanyradio.Radio94775.PlaylistManager.broadcast.ERROR";

    /**
     * Key inside the SHARED_PREFS_NAME preferences that holds the PlaylistStatus name.
     */
    public static final String STATUS_KEY = "STATUS";
    private static final String SHARED_PREFS_NAME = "com.pridetia.germanyradio.Radio94775.PlaylistManager";

    /**
     * Static so the result outlives one service instance: an IntentService stops itself when its
     * queue empties, and a later EXPAND or SAVE may reach a new instance.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; broadcastError copies its name into error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced for each job and reached from onStartCommand and onDestroy on the main thread to
     * cancel the running work.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once a CANCEL arrives, later LOAD and EXPAND jobs on this same
     * instance end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio94775_PlaylistManager() {
        super("Radio94775_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so a readable file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio94775_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and, for a
     * positive maxAgeMillis, the file timestamp is neither older than that nor in the future.
     * Example: maxAgeMillis of one day and a timestamp 25 hours old gives an age above the limit,
     * so status becomes STALE and null is returned. A cancelled loader sets no status, leaving
     * LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        store = new Playlist.PlaylistLoader();
        PlaylistStatus newStatus = null;
        if (store != null) {
            try {
                // Taken before load, so the time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long lastModified = store.timestamp;
                    long age = now - lastModified;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        newStatus = PlaylistStatus.STALE;
                    }
                    else {
                        // On success status becomes FRESH and AudioService is told before
                        // onHandleIntent sends its broadcast.
                        loadedPlaylist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
                else if (store.hasFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Only the failure paths set newStatus; the success path has already stored FRESH.
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Needs only a Context, and gives UNKNOWN when nothing was ever written. valueOf throws
     * IllegalArgumentException unless the stored text is exactly a constant name, which holds
     * because setStatus stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Same text as SHARED_PREFS_NAME plus a dot, and the common prefix of every ACTION_* and
     * BROADCAST_* string.
     */
    public static String getPrefix() {
        return "com.pridetia.germanyradio.Radio94775.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; if either is missing, or the write
     * throws IOException, status becomes ERROR_SAVING and an error broadcast carrying the filename
     * goes out.
     */
    private void savePlaylist(Playlist plist, String filename) {
        if( plist != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);

            store = new Playlist.PlaylistLoader(plist);
            if( store == null ) {
                return;
            }

            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent saved = new Intent();
                saved.setAction(BROADCAST_PLAYLIST_SAVED);
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(saved);
                // Returning here skips the error reporting below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preference together; commit writes synchronously on the calling
     * thread, so a readStatus call right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences.Editor ed;
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if( sp != null ) {
            ed = sp.edit();
            if( ed != null ) {
                ed.putString(STATUS_KEY, newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Callers set status first, because its name goes into EXTRA_STATUS to tell receivers which
     * failure happened; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent loaded = new Intent();
        loaded.setAction(BROADCAST_ERROR);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            loaded.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            loaded.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(loaded);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, so they report the last state written even when no service
     * instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so its file write is left to finish; a pending or
        // running load or expand is stopped.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Recorded first so isLoadingOrExpanding reports true while the file is read.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra the limit is one day; createLoadIntent passes 0 to turn the check off.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            Playlist plist;

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            else {
                plist = loadPlaylist(filename, maxAgeMillis);
            }

            // A cancel can arrive on the main thread during the read, so the flag, this loader and
            // any expander kept from an earlier EXPAND job are checked afterwards; any of them
            // overrides a loaded result.
            if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Status was set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, and is
            // passed on in EXTRA_STATUS.
            if (plist == null) {
                Intent loaded = new Intent();
                loaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                loaded.putExtra(EXTRA_STATUS, status.name());
                loaded.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(loaded);
                return;
            }

            if (plist != null) {
                Intent loaded = new Intent();
                loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Becomes the input for later EXPAND and SAVE intents.
                currentPlaylist = plist;
                loaded.putExtra(EXTRA_FILENAME, filename);
                loaded.putExtra(EXTRA_PLAYLIST_ID, plist.id);
                broadcastManager.sendBroadcast(loaded);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // Builds a new playlist from the current one plus track data in four string-array
            // resources, copies description, category, author and image onto it, and may then save
            // it.
            setStatus(PlaylistStatus.EXPANDING);

            String plistId;
            Playlist plist;
            Playlist expanded;
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            String filename;
            boolean saveAfter;

            plist = currentPlaylist;
            // Needs an earlier successful LOAD or setCurrentPlaylist; otherwise ERROR_EXPANDING is
            // sent with no filename or id.
            if (plist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            plistId = plist.id;

            // Each id must name a string-array resource; 0 is used when an extra is absent.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename keeps the extra's value, and
            // savePlaylist then reports ERROR_SAVING.
            saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // A cancel that arrived before this point ends the job without building anything.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plist.id);
                return;
            }
            else if( plist != null ) {
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                Resources res = getResources();
                if( res != null ) {
                    expander = new Playlist.PlaylistExpander(plist.id, plist.name);
                    if( expander != null ) {
                        files = res.getStringArray(filesResId);
                        titles = res.getStringArray(titlesResId);
                        descriptions = res.getStringArray(descriptionsResId);
                        trackTypes = res.getStringArray(trackTypesResId);
                        expander.description = plist.description;
                        expander.category = plist.category;
                        expander.author = plist.author;
                        expander.image = plist.image;
                        expanded = expander
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                    else {
                        expanded = null;
                    }
                }
                else {
                    expanded = null;
                }
            }
            else {
                expanded = null;
            }

            // Checked before success, so a cancelled expander never publishes its result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plistId);
                return;
            }

            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(plist);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plistId);
            }

            if (expanded != null) {
                Intent loaded = new Intent();
                loaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast, so receivers calling getCurrentPlaylist get the
                // expanded playlist.
                currentPlaylist = expanded;
                loaded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcastManager.sendBroadcast(loaded);
            }

            // Saving runs in this same job, so status moves from EXPANDED to SAVING, then to SAVED
            // or ERROR_SAVING.
            if (expanded != null && saveAfter) {
                savePlaylist(expanded, filename);
                return;
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If nothing was loaded this is null, and savePlaylist reports ERROR_SAVING.
            Playlist plist = currentPlaylist;

            savePlaylist(plist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is sent, so it can stop the job in
        // progress on the worker; stopSelf then leads to onDestroy, which cancels any
        // still-pending work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
