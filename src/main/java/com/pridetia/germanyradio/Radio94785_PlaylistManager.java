/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step also records a PlaylistStatus in
 * private shared preferences, which lets the static is…() queries read progress from other
 * components. A load reads the named file through a PlaylistLoader, checks its age, and on success
 * stores the result in the static currentPlaylist. An expand builds a new playlist from four
 * resource string arrays plus the current playlist's id, name and metadata, replaces
 * currentPlaylist, and may then save it; a save writes currentPlaylist to the named file. Cancel
 * requests are seen in onStartCommand on the main thread, which shares the volatile fields with
 * the worker.
 */
package com.pridetia.germanyradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous loading, saving, and expanding of
 * playlists in a background thread.
 */
public class Radio94785_PlaylistManager extends IntentService {

    /**
     * Each action is the prefix plus a suffix, e.g. ACTION_LOAD is
     * "com.pridetia.germanyradio.Radio94785.PlaylistManager.action.LOAD"; only ACTION_CANCEL is
     * public, so other components can build a cancel intent themselves.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * The prefix minus its trailing dot, i.e.
     * "com.pridetia.germanyradio.Radio94785.PlaylistManager".
     */
    private static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);

    /**
     * Volatile because onHandleIntent replaces these on the worker thread while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value last written to preferences; broadcastError reads it, so setStatus must
     * run before each broadcastError call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared here, so it stays true until this service
     * instance is destroyed; a new instance starts with false.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate; every result broadcast goes through it and stays inside the app
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static, so the playlist outlives each service instance and is reachable through the static
     * accessors while the service is stopped.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio94785_PlaylistManager() {
        super(Radio94785_PlaylistManager.class.getSimpleName());
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, which applies only when
     * maxAgeMillisecs > 0; an intent without this extra gets onHandleIntent's 24-hour default
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio94785_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Status values are written only by setStatus as enum names, so valueOf maps them back; with
     * no "STATUS" key yet the result is UNKNOWN.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistStatus = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((playlistStatus != null) && playlistStatus.contains("STATUS")) {
            status = PlaylistStatus.valueOf(playlistStatus.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Extra keys carry no station code, unlike actions and broadcasts.
    public static final String EXTRA_PREFIX = "com.pridetia.germanyradio.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed. When it was cancelled the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A new loader for each load, kept in the field so a cancel request or onDestroy can mark
        // this one cancelled.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a max age of 86,400,000 ms and a file timestamp 90,000,000 ms
                    // before now, age 90,000,000 exceeds the limit, so the status becomes STALE
                    // and the playlist stays null.
                    long age = now - loader.timestamp;
                    // Playlists older than maxAgeMillisecs, or dated in the future, are stale
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the new playlist here, before onHandleIntent
                        // checks for a cancel and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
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
        return playlist;
    }

    /**
     * Reads the shared static playlist; no service instance is needed.
     */
    static Playlist getCurrentPlaylist() {
        return Radio94785_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio94785_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING with an
     * error broadcast; only a successful save returns early after the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null) {
                if (!"".equals(filename)) {
                    setStatus(PlaylistStatus.SAVING);
                    // The loader field now wraps the playlist being saved; onDestroy leaves it
                    // alone while the status is SAVING.
                    loader = new Playlist.PlaylistLoader(playlist);
                    if (loader != null) {
                        try {
                            loader.save(this, filename);

                            setStatus(PlaylistStatus.SAVED);
                            Intent mBroadcastIntent = new Intent();
                            mBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                            mBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            mBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(mBroadcastIntent);
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * These three queries read the persisted status, not the field, so they work from any
     * component and after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit() writes synchronously, so a loadStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences playlistStatus = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (playlistStatus != null) {
            SharedPreferences.Editor editor = playlistStatus.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell failures apart by the status name; filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent mBroadcastIntent = new Intent();
        mBroadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        mBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mBroadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            mBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            mBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(mBroadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is handled, so broadcaster is set before onHandleIntent
        // sends anything.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled; in any other status a pending or running
        // loader is, by setting its state directly.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time; an action matching none of the
     * branches, such as ACTION_CANCEL, does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before it is widened
                // to long.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                // A cancel wins even after a successful load: the loaded playlist is dropped and
                // CANCELLED_LOADING replaces whatever status loadPlaylist set.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent mBroadcastIntent = new Intent();
                        mBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        mBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver calling getCurrentPlaylist
                        // gets the new playlist.
                        this.currentPlaylist = playlist;
                        mBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        mBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(mBroadcastIntent);
                    }
                }
                else {
                    Intent mBroadcastIntent = new Intent();
                    mBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    mBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    mBroadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    mBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(mBroadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The source is whatever currentPlaylist holds when this intent runs, e.g. one set
                // by an earlier load.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandable = Radio94785_PlaylistManager.currentPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                if (expandable != null) {
                    playlistId = expandable.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // "".equals(null) is false, so a null filename still allows saving;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel seen before expanding reports the source playlist's id and no
                    // filename.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandable != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the source playlist's id and name, so the
                            // expanded playlist keeps the same id.
                            this.expander = new Playlist.PlaylistExpander(expandable.id, expandable.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                // The expander carries over the source playlist's description,
                                // category, author and image.
                                expander.description = expandable.description;
                                expander.category = expandable.category;
                                expander.author = expandable.author;
                                expander.image = expandable.image;
                                expanded = this.expander.expand(files, titles, descriptions, trackTypeStrings).build();
                            }

                        }
                    }
                    // A cancel during expansion wins over a built result, which is then discarded.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the source playlist, while currentPlaylist
                        // becomes the expanded one below.
                        AudioService.onPlaylistExpanded(expandable);

                        if (expanded != null) {
                            Intent mBroadcastIntent = new Intent();
                            mBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            mBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            this.currentPlaylist = expanded;
                            mBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(mBroadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast and moves the status on to SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is no id to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; it saves whatever currentPlaylist holds when
                // this intent runs.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(Radio94785_PlaylistManager.currentPlaylist, filename);
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels a loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued by super and later ignored by onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The trailing dot lets action names be appended directly; PREFS_NAME drops it.
     */
    public static String getActionPrefix() {
        return "com.pridetia.germanyradio.Radio94785.PlaylistManager.";
    }
}
