/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * driven by the ACTION_* intents, and answers each with a local broadcast carrying the outcome.
 * Each step records a PlaylistStatus both in the volatile status field and in private
 * SharedPreferences, so the static readStatus, isLoading, isSaving and isExpanding helpers can
 * query it without a service instance. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which expanding and saving then read. Cancellation arrives through
 * onStartCommand on the main thread, which flags the running loader or expander so the worker can
 * stop and report a CANCELLED_* status.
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

/**
 * Loads, expands and saves playlists on the {@link IntentService} worker thread
 * and reports the results as local broadcasts.
 */
public class Radio94792_PlaylistManager extends IntentService {
    public final static String ACTION_PREFIX = "com.pridetia.germanyradio.Radio94792.PlaylistManager.";
    public final static String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Extras use a different prefix from the actions, so receivers must use these EXTRA_*
     * constants rather than build keys from ACTION_PREFIX.
     */
    private final static String EXTRA_PREFIX = "com.pridetia.germanyradio.PlaylistManager.";

    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    public final static String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * All factors are int: 24*60*60*1000 = 86,400,000, which fits in an int before widening to
     * long; this is the default maximum age when a load intent has no EXTRA_MAX_AGE_MILLISECONDS.
     */
    public final static long ONE_DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;

    private final static String PREFS_NAME = "com.pridetia.germanyradio.Radio94792.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";

    /**
     * Written on the worker thread by setStatus and read by broadcastError and by onDestroy, which
     * runs on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander of the request in progress, replaced on each load, save or expand;
     * volatile so onStartCommand and onDestroy on the main thread see the current one when they
     * cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by an ACTION_CANCEL in onStartCommand and checked by the worker between steps.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so the playlist outlives each service instance; expand and save work on whatever it
     * holds, whether set by a load, an expand or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio94792_PlaylistManager() {
        super("Radio94792_PlaylistManager");
    }

    /**
     * Builds a load request that skips the staleness check; load intents built without
     * EXTRA_MAX_AGE_MILLISECONDS get the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio94792_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);  // 0 disables the age check
        return intent;
    }

    /**
     * Returns the playlist or null; a null with no new status means the loader was cancelled,
     * which onHandleIntent detects through playlistStore.isCancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMs) {
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }

        try {
            // The time is taken before load, so a slow read does not count toward the playlist's
            // age.
            long now = System.currentTimeMillis();
            playlistStore.load(this, fileName);
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            long diff = now - playlistStore.timestamp;
            // Stale when older than maxAgeInMs or stamped in the future. Example: maxAgeInMs
            // 86,400,000 and a timestamp 90,000,000 ms before now give diff 90,000,000 >
            // 86,400,000, so STALE and null; maxAgeInMs 0 skips the check.
            if (maxAgeInMs > 0 && (diff < 0 || diff > maxAgeInMs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            Playlist playlist = playlistStore.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService is told after the status becomes FRESH and before onHandleIntent sets
            // currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads the persisted status, defaulting to UNKNOWN when nothing has been written; the stored
     * text must be a PlaylistStatus constant name, as setStatus writes it, since valueOf throws
     * IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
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
     * A null playlist, a null or empty fileName, or an IOException from save all end in
     * ERROR_SAVING and an error broadcast carrying fileName when non-null; success sets SAVED and
     * broadcasts BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStore lets onStartCommand and onDestroy see this save; onDestroy
            // leaves it running while status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent bi = new Intent();
                bi.setAction(BROADCAST_PLAYLIST_SAVED);
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                bi.putExtra(EXTRA_FILENAME, fileName);
                this.broadcaster.sendBroadcast(bi);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so the stored status is already updated when any broadcast sent
     * after this call reaches receivers that call readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, status.name());
                ed.commit();
            }
        }
    }

    /**
     * The status name tells receivers why the request failed, so setStatus must run before this
     * call.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction(BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bi.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(bi);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The status queries read SharedPreferences, not the instance field, so they work from any
     * context even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio94792_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the playlist manager is busy loading or expanding
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Radio94792_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if the playlist manager is busy saving or expanding
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Radio94792_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader running while status is SAVING is left alone so a save is not cut short; a load
        // is cancelled by setting its state directly.
        if (this.status != PlaylistStatus.SAVING &&
                this.playlistStore != null && (this.playlistStore.isRunning() || this.playlistStore.isPending())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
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
            // LOADING is stored before any check, so isLoading is true from here until the request
            // ends with another status.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // An absent extra means the one-day limit; createLoadIntent passes 0 to turn the check
            // off.
            final long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, Radio94792_PlaylistManager.ONE_DAY_IN_MILLISECONDS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeInMs);

            // Cancellation is checked before the result, so even a successfully loaded playlist is
            // dropped and CANCELLED_LOADING reported once a cancel has arrived.
            if (cancelled ||
                    (this.playlistStore != null && this.playlistStore.isCancelled()) ||
                    (this.playlistExpander != null && this.playlistExpander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent bi = new Intent();
                    bi.setAction(BROADCAST_PLAYLIST_LOADED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist get this playlist.
                    currentPlaylist = playlist;
                    bi.putExtra(EXTRA_FILENAME, filename);
                    bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcaster.sendBroadcast(bi);
                }

                return;
            }

            // Reached when loadPlaylist returned null without cancellation; EXTRA_STATUS then
            // holds STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
            Intent bi = new Intent();
            bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            bi.addCategory(Intent.CATEGORY_DEFAULT);
            bi.putExtra(EXTRA_STATUS, status.name());
            bi.putExtra(EXTRA_FILENAME, filename);
            this.broadcaster.sendBroadcast(bi);

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expanding starts from the static currentPlaylist; with none, the request ends in
            // ERROR_EXPANDING with an error broadcast carrying neither filename nor id.
            Playlist oldPlaylist = currentPlaylist;
            Playlist newPlaylist = null;
            String playlistId = null;

            if (oldPlaylist != null) {
                playlistId = oldPlaylist.id;
                // Each id defaults to 0, which is not a valid resource id, so getStringArray
                // throws Resources.NotFoundException; callers must pass all four arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty fileName turns saving off; a null one keeps the flag, and savePlaylist
                // then rejects it with ERROR_SAVING.
                boolean saveAfter = ("".equals(fileName)) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (playlistExpander != null) {
                            String filePaths[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            // The expander takes the old playlist's id and name in its constructor
                            // and copies the rest of its metadata here, so the built playlist
                            // keeps them.
                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.category = oldPlaylist.category;
                            playlistExpander.author = oldPlaylist.author;
                            playlistExpander.image = oldPlaylist.image;
                            newPlaylist = playlistExpander.expand(filePaths, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel from onStartCommand during expand wins over a built result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // cancelled while expanding
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the old playlist, before currentPlaylist is replaced
                    // below.
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    if (newPlaylist != null) {
                        Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        bi.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        this.broadcaster.sendBroadcast(bi);
                    }

                    // Save the expanded playlist if requested
                    if (saveAfter) {
                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, so EXPANDED is not the final stored status when saving.
                        savePlaylist(newPlaylist, fileName);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else {
                // current playlist is null
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again and reports a null currentPlaylist or a missing
            // fileName as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, fileName);

        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the loader or expander the worker is still running instead of waiting behind it in the
        // queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // stopSelf ends the service, and onDestroy then cancels anything still running; the
            // cancel intent is still passed to super below, and onHandleIntent does nothing with
            // it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
