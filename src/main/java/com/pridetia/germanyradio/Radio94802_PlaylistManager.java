/*
 * Runs playlist work (load, expand, save) one request at a time on the IntentService worker
 * thread, and takes a cancel request on the main thread in onStartCommand. Each step records a
 * PlaylistStatus through setStatus, both in the volatile field and in private SharedPreferences,
 * so the static getStatus, isLoading, isSaving and isExpanding can read progress from any
 * component. Results go out as local broadcasts, and broadcastError copies the current status into
 * them. The static currentPlaylist is shared by every request: LOAD and EXPAND replace it, and
 * EXPAND and SAVE work on it.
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
import android.text.format.DateUtils;

public class Radio94802_PlaylistManager extends IntentService {
    /**
     * Only ACTION_LOAD is built from PREFIX; the EXPAND, SAVE and CANCEL actions and the broadcast
     * names are written out in full below with the same text, while the extras use a different
     * prefix without "Radio94802".
     */
    private static final String PREFIX = "com.pridetia.germanyradio.Radio94802.PlaylistManager.";
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String EXTRA_FILENAME = "com.pridetia.germanyradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Static, so it outlives one service instance and is what getCurrentPlaylist returns; EXPAND
     * and SAVE fail when it is still null.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced per load or save and cancelled from the main thread by onStartCommand and onDestroy
     * while the worker may still use it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast below depends on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio94802_PlaylistManager() {
        super("Radio94802_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
     * that onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio94802_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or failed, the file is stale, or reading throws.
     * A cancelled loader sets CANCELLED_LOADING and a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        long now = 0L;
        PlaylistStatus flag_status_failed = PlaylistStatus.UNKNOWN;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before load runs, so a slow read does not make the file look
            // older.
            now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: with maxAgeMilliSecs of one day (86,400,000) and a timestamp two days old,
            // age is 172,800,000, which is above the limit, so the result is STALE. A timestamp in
            // the future gives a negative age and is also STALE.
            long age = now - loader.timestamp;
            if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // The playlist is built only after the cancel, failure and age checks pass, and FRESH
            // is set before AudioService hears of it.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            flag_status_failed = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioException) {
            ioException.printStackTrace();
            flag_status_failed = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(flag_status_failed);
        return playlist;
    }

    /**
     * Returns UNKNOWN until setStatus has written something. The stored string always comes from
     * name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.pridetia.germanyradio.Radio94802.PlaylistManager", MODE_PRIVATE);
        return prefs != null && prefs.contains("STATUS") ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

     static void setCurrentPlaylist(Playlist playlist) {
        Radio94802_PlaylistManager.currentPlaylist = playlist;
     }

    private void savePlaylist(Playlist playlist, String filename) {
        Intent intent = null;
        // A save needs a non-null playlist and a non-empty filename; otherwise the code skips to
        // ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                intent = new Intent();
                intent.setAction("com.pridetia.germanyradio.Radio94802.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                // This return keeps a successful save out of the error path after the if block.
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        // Reached on bad input or on an IOException; the status must be set before broadcastError,
        // because that method copies it into the intent.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the stored copy in step. commit() writes synchronously, so a
     * getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus flag_status) {
        this.status = flag_status;
        SharedPreferences prefs = getSharedPreferences("com.pridetia.germanyradio.Radio94802.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", flag_status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status; each caller sets the failure status first. filename and
     * playlist_id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction("com.pridetia.germanyradio.Radio94802.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving as well.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save that is under way is
        // left alone. Pending or running loads and expansions are marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This default is used when a LOAD intent has no max-age extra.
        long maxAgeMilliSecs = DateUtils.DAY_IN_MILLIS;
        boolean expandAfterLoading = false;
        if (intent != null) {
            String requestedAction = intent.getAction();
            Playlist playlist;
            if ("com.pridetia.germanyradio.Radio94802.PlaylistManager.action.LOAD".equals(requestedAction)) {
                // LOADING is recorded before the filename is checked, so a bad request briefly
                // shows LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME");
                maxAgeMilliSecs = intent.getLongExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked three ways: the service flag, the loader's own
                    // state, and the expander's state. Any one of them routes the request to the
                    // CANCELLED_LOADING error, even if a playlist was read.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intent1 = new Intent();
                                intent1.setAction("com.pridetia.germanyradio.Radio94802.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent1.addCategory("android.intent.category.DEFAULT");
                                // currentPlaylist is set before the broadcast goes out, so
                                // receivers that call getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                intent1.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
                                intent1.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(intent1);
                            }
                        } else {
                            Intent intent1 = new Intent();
                            intent1.setAction("com.pridetia.germanyradio.Radio94802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent1.addCategory("android.intent.category.DEFAULT");
                            // Holds whatever loadPlaylist left. That is STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            intent1.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS", status.name());
                            intent1.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(intent1);
                        }
                    } else {
                        // This overrides whatever status loadPlaylist left, including FRESH.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.pridetia.germanyradio.Radio94802.PlaylistManager.action.EXPAND".equals(requestedAction)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist that a previous LOAD or EXPAND left in
                // currentPlaylist.
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expanded_playlist = null;
                String playlist_id = playlist.id;
                // Each of the four extras should name a string-array resource; when an extra is
                // missing it defaults to 0.
                int files_res_id = intent.getIntExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", 0);
                int titles_res_id = intent.getIntExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptions_res_id = intent.getIntExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int track_types_res_id = intent.getIntExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME");
                // A null filename also passes this test. If SAVE_AFTER_EXPANDING is true,
                // savePlaylist later gets null and reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    expandAfterLoading = intent.getBooleanExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                // This checks for a cancel that arrived before the expansion started; a cancel
                // during expansion is caught by the expander check below.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res == null) {
                        expanded_playlist = null;
                    } else {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander == null) {
                            expanded_playlist = null;
                        } else {
                            // The four arrays are handed to expand in a fixed order: files,
                            // titles, descriptions, track types.
                            String[] files = res.getStringArray(files_res_id);
                            String[] titles = res.getStringArray(titles_res_id);
                            String[] descriptions = res.getStringArray(descriptions_res_id);
                            String[] trackTypes = res.getStringArray(track_types_res_id);
                            // The description, image, category and author are copied from the
                            // source playlist, so the expanded playlist keeps them.
                            this.expander.description = playlist.description;
                            this.expander.image = playlist.image;
                            this.expander.category = playlist.category;
                            this.expander.author = playlist.author;
                            expanded_playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expand wins even when a playlist was built, and then
                // currentPlaylist is left unchanged.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                } else if (expanded_playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expanded_playlist != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.pridetia.germanyradio.Radio94802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        // As with LOAD, the expanded playlist becomes current before receivers are
                        // notified.
                        currentPlaylist = expanded_playlist;
                        intent1.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);
                        this.broadcastManager.sendBroadcast(intent1);
                    }
                    // The save runs after the EXPANDED broadcast, so the status moves on from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (expandAfterLoading) {
                        savePlaylist(expanded_playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            } else if ("com.pridetia.germanyradio.Radio94802.PlaylistManager.action.SAVE".equals(requestedAction)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; a null currentPlaylist or an empty filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME"));
            } else {
                // Cancelling is handled in onStartCommand
                if ("com.pridetia.germanyradio.Radio94802.PlaylistManager.action.CANCEL".equals(requestedAction)) {
                    ;
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super queues the intent, so a cancel reaches a
        // loader or expander the worker is busy with.
        if (intent != null && "com.pridetia.germanyradio.Radio94802.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf asks the service to stop, and onDestroy then repeats the cancel checks.
            stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent later receives it and does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
