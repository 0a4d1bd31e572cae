/*
 * Loads, expands and saves a single playlist on the IntentService worker thread. Each step reports
 * its outcome as a local broadcast and persists a PlaylistStatus to SharedPreferences, which the
 * static is* helpers read from any component. The working playlist lives in a static field that
 * intents share: LOAD fills it, EXPAND reads and replaces it, and SAVE writes it to a file. So
 * EXPAND and SAVE act on whatever an earlier LOAD or setLoadedPlaylist left there. CANCEL is
 * handled on the main thread in onStartCommand by flagging the current loader and expander, and
 * the worker checks those flags once its call returns.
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

public class Radio94786_PlaylistManager extends IntentService {
    /**
     * The worker thread writes these fields, and onStartCommand and onDestroy read them on the
     * main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Only onStartCommand sets this to true, and no shown code clears it for this instance;
     * onHandleIntent checks it after a load and before an expansion.
     */
    private volatile boolean cancelled = false;

    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

    /**
     * This is static, so it survives the service instance that IntentService destroys once its
     * queue drains, and a later instance starts from it.
     */
    private static Playlist loadedPlaylist = null;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    public static String getActionPrefix() {
        return "com.pridetia.germanyradio.Radio94786.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when the preferences or the STATUS key are absent; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.pridetia.germanyradio.Radio94786.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name
                    ()));
        }
        return status;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist (it tests maxAge > 0L), so a
     * file loaded through this intent is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio94786_PlaylistManager.class);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Updates the in-memory field that broadcastError reads and the persisted copy; commit()
     * writes synchronously, so a readStatus call made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.pridetia.germanyradio.Radio94786.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, loader is the one savePlaylist built around the playlist being written, so
        // it is left untouched; otherwise a pending or running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public Radio94786_PlaylistManager() {
        super("Radio94786_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Persisted first so isLoadingOrExpanding reports true for the whole time the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.pridetia.germanyradio.PlaylistManager.extra.FILENAME");
                // If the extra is absent the age limit is one day; createLoadIntent always
                // supplies 0 instead.
                final long maxAge = intent.getLongExtra(
                        "com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // With a null filename the error broadcast carries no FILENAME extra, only the
                // ERROR_LOADING status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A CANCEL may land while the file is being read, either through the cancelled
                    // flag or the loader state set in onStartCommand, so all sources are checked
                    // only after loadPlaylist returns.
                    boolean canceled = cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled());
                    if (canceled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        if (playlist == null) {
                            // Did not load a playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast" +
                                    ".PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    "com.pridetia.germanyradio.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra(
                                    "com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast" +
                                        ".PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast is sent, so a receiver calling
                                // getLoadedPlaylist finds this playlist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra(
                                        "com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else {
                if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist = loadedPlaylist;
                    if (playlist != null) {
                        String playlistId = playlist.id;
                        // Each resource id defaults to 0 when its extra is absent.
                        int filesResId = intent.getIntExtra(
                                "com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra(
                                "com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra(
                                "com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra(
                                "com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String filename = intent.getStringExtra(
                                "com.pridetia.germanyradio.PlaylistManager.extra.FILENAME");
                        // Saving needs both the flag and a non-empty filename; a null filename
                        // passes this test, but savePlaylist then rejects it and reports
                        // ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(filename) && intent
                                .getBooleanExtra(
                                        "com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);

                        Playlist expandedPlaylist = null;

                        // A CANCEL received before expansion begins ends the intent here, without
                        // reading any resources.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        } else {
                            if (playlist != null) {
                                Resources res = getResources();
                                if (res != null) {
                                    // The expander copies id, name, description, category, author
                                    // and image from the loaded playlist, and expand then adds the
                                    // four resource string arrays before build produces the new
                                    // playlist.
                                    expander = new Playlist.PlaylistExpander(playlist.id,
                                            playlist.name);
                                    if (expander != null) {
                                        String[] files = res.getStringArray(filesResId);
                                        String[] titles = res.getStringArray(titlesResId);
                                        String[] descriptions = res.getStringArray
                                                (descriptionsResId);
                                        String[] trackTypes = res.getStringArray(trackTypesResId);
                                        expander.description = playlist.description;
                                        expander.category = playlist.category;
                                        expander.author = playlist.author;
                                        expander.image = playlist.image;
                                        expandedPlaylist = expander.expand(files,
                                                titles, descriptions, trackTypes).build();
                                    }
                                }
                            }
                        }
                        // expand and build can be cancelled from the main thread, so the
                        // expander's own flag is checked once the expansion ends.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            if (expandedPlaylist != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService is given the playlist as it was before expansion;
                                // loadedPlaylist is replaced only below.
                                AudioService.onPlaylistExpanded(playlist);
                                if (expandedPlaylist != null) {
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(getActionPrefix() + "broadcast" +
                                            ".PLAYLIST_EXPANDED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    loadedPlaylist = expandedPlaylist;
                                    broadcastIntent.putExtra(
                                            "com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID",
                                            expandedPlaylist.id);
                                    broadcastManager.sendBroadcast(broadcastIntent);
                                }
                                // savePlaylist moves the status through SAVING to SAVED or
                                // ERROR_SAVING, so after a save the persisted status reflects the
                                // save, not EXPANDED.
                                if (saveAfterExpanding) {
                                    savePlaylist(expandedPlaylist, filename);
                                }
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                            }
                        }
                    } else {
                        // No playlist has been loaded, so the error broadcast carries neither a
                        // filename nor a playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else {
                    if ((getActionPrefix() + "action.SAVE").equals(action)) {
                        // Saves whatever loadedPlaylist currently holds; a null playlist or a null
                        // or empty filename ends in ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(loadedPlaylist, intent.getStringExtra(
                                "com.pridetia.germanyradio.PlaylistManager.extra.FILENAME"));
                    } else {
                        if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                            // Cancelling is handled in onStartCommand
                        }
                    }
                }
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
     * at once instead of waiting behind the intent in progress. The super call still queues it,
     * and onHandleIntent then does nothing for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Work already running on the worker thread is not interrupted; it finds the flags
                // set above when its load or expansion call returns.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load succeeds and the file is fresh, and leaves FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING as the status. Example: with maxAge 86400000 and a file
     * stamped two days earlier, delta is 172800000, which exceeds maxAge, so the status becomes
     * STALE and null is returned. A timestamp in the future gives a negative delta and is also
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the file's read time does not count toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled without failing, no status is set here and LOADING
                // remains; onHandleIntent then sees loader.isCancelled() and reports
                // CANCELLED_LOADING.
                boolean canceled = loader.isCancelled() || loader.hasFailed();
                if (!canceled) {
                    long delta = now - loader.timestamp;
                    if (maxAge > 0L && (delta < 0L || delta > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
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

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveSucceeded = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader with one wrapping the playlist to save; onDestroy skips
            // cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saveSucceeded = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // Covers a null playlist, a null or empty filename and an IOException thrown by save.
        if (!saveSucceeded) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The broadcast carries the current status field, so callers set the failure status before
     * calling this. Null arguments leave their extras out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
