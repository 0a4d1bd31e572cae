/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through local broadcasts. Each request sets a PlaylistStatus, which is kept in the field
 * and also committed to private shared preferences, so the static is...() helpers can read it from
 * any component without a reference to the service. The playlist being worked on is kept in a
 * static field: a load replaces it, an expand reads it and replaces it with the expanded copy, and
 * a save writes it to a file. Cancel intents are handled in onStartCommand() on the main thread.
 * That path flips volatile flags, which the worker thread checks after a load or an expansion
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

public class Radio94793_PlaylistManager extends IntentService {
    private static final String BASE_EXTRA = "com.pridetia.germanyradio.PlaylistManager.extra.";
    /**
     * Broadcast actions are built from the action prefix plus "broadcast.", while extras use a
     * different base. Receivers must match these exact strings.
     */
    private static final String BROADCAST_PREFIX = Radio94793_PlaylistManager.getActionPrefix() + "broadcast.";
    static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_EXTRA + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = BASE_EXTRA + "FILENAME";
    static final String EXTRA_FILES_RES_ID = BASE_EXTRA + "FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = BASE_EXTRA + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = BASE_EXTRA + "PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_EXTRA + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = BASE_EXTRA + "STATUS";
    static final String EXTRA_TITLES_RES_ID = BASE_EXTRA + "TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = BASE_EXTRA + "TRACK_TYPES_RES_ID";
    /**
     * The file and key under which setStatus() persists the status name, and readStatus() reads it
     * back.
     */
    private static final String PREFS_NAME = "com.pridetia.germanyradio.Radio94793.PlaylistManager";
    private static final String STATE_STATUS = "STATUS";
    static final String action_load = Radio94793_PlaylistManager.getActionPrefix() + "action.LOAD";
    static final String action_expand = Radio94793_PlaylistManager.getActionPrefix() + "action.EXPAND";
    static final String action_save = Radio94793_PlaylistManager.getActionPrefix() + "action.SAVE";
    static final String action_cancel = Radio94793_PlaylistManager.getActionPrefix() + "action.CANCEL";

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand() and read on the worker thread, so it is
     * volatile. Nothing in this class resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last committed to preferences. broadcastError() and the
     * PLAYLIST_NOT_LOADED message read it, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with setCurrentPlaylist() and
     * getCurrentPlaylist().
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced on each request and reached from onStartCommand() and onDestroy() on another
     * thread, so they can cancel the current work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio94793_PlaylistManager() {
        super("Radio94793_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist(). Without this extra,
     * onHandleIntent() would fall back to a 24 hour limit.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent localIntent = new Intent(action_load, null, context, Radio94793_PlaylistManager.class);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return localIntent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the open is cancelled or
     * fails. When it is cancelled the status stays as the caller left it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before load() so the time spent opening does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // When the loader was cancelled, neither branch sets a status. The status stays
                // LOADING until onHandleIntent() sees the cancel and sets CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before now,
                    // age exceeds maxAge and the result is STALE. A timestamp later than now gives
                    // a negative age and is also STALE.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. setStatus() writes only enum names, so
     * valueOf() maps the stored string back to the same constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATE_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.pridetia.germanyradio.Radio94793.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast
     * without touching the file. Otherwise the status moves from SAVING to SAVED or ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                final PlaylistStatus savedStatus = PlaylistStatus.SAVED;
                // SAVED is committed before the broadcast goes out, so a receiver that calls
                // readStatus() sees the final state.
                setStatus(savedStatus);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                final PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
                setStatus(errorStatus);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so the new status is readable through readStatus() as soon as
     * this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status as EXTRA_STATUS, so callers set the failure status first. Filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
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

    /**
     * Reads the persisted status rather than the instance field, so any ContextWrapper can ask,
     * even when no service instance exists.
     */
    static boolean isExpanding(final ContextWrapper context) {
        boolean isExpanding = true;
        if (readStatus(context) != PlaylistStatus.EXPANDING) {
            isExpanding = false;
        }
        return isExpanding;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        boolean sts = false;
        if (PlaylistStatus.LOADING == playlistStatus ||
                PlaylistStatus.EXPANDING == playlistStatus) {
            sts = true;
        }
        return sts;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        boolean r = false;
        if (PlaylistStatus.SAVING == playlistStatus ||
                PlaylistStatus.EXPANDING == playlistStatus) {
            r = true;
        }
        return r;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here and used for every broadcast, so broadcasts can only be sent after
        // onCreate().
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
         * stop an unfinished load (but not a save in progress)
         * and an unfinished expansion
         */
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService calls this on one worker thread, one queued intent at a time. A long load
        // or expansion therefore delays every later request except cancel.
        if (intent != null) {
            final String action = intent.getAction();
            if (action_load.equals(action)) {
                // LOADING is set before the filename is checked, so isLoadingOrExpanding() reports
                // true during the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours (86,400,000 ms) when the extra is absent. Intents from
                // createLoadIntent() always carry 0, which means no age limit.
                final long maxageMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist pl = loadPlaylist(filename, maxageMillisecs);
                    // A cancel arriving during the load makes loadPlaylist() return null, so this
                    // check comes before the null test. Otherwise a cancel would be reported as
                    // PLAYLIST_NOT_LOADED.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (pl != null) {
                        // AudioService is told about the new playlist before it becomes the
                        // current playlist and before the broadcast goes out.
                        AudioService.onPlaylistLoaded(pl);
                        Intent message = new Intent();
                        message.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                        message.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = pl;
                        message.putExtra(EXTRA_FILENAME, filename);
                        message.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(message);
                    } else {
                        Intent message = new Intent();
                        message.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        message.addCategory("android.intent.category.DEFAULT");
                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        message.putExtra(EXTRA_STATUS, status.name());
                        message.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(message);
                    }
                }
            }
            else if (action_expand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                // Works on a local snapshot, so a setCurrentPlaylist() call during the expansion
                // does not change which playlist is expanded.
                final Playlist tmp = currentPlaylist;
                if (tmp != null) {
                    final String oldPlaylistId = tmp.id;

                    // All four resource ids are needed. A missing extra yields 0, and
                    // Resources.getStringArray() throws Resources.NotFoundException for id 0.
                    final int trackFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int trackDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist() then rejects it with
                    // ERROR_SAVING and an error broadcast.
                    final boolean saveAfterExpand = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tmp.id);
                        return;
                    }
                    else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(tmp.id, tmp.name);
                            if (expander != null) {
                                /*
                                 * read the track lists into string arrays,
                                 * take the settings of the current playlist and
                                 * build the expanded playlist
                                 */
                                final String[] trackFiles = resources.getStringArray(trackFilesId);
                                final String[] trackTitles = resources.getStringArray(trackTitlesId);
                                final String[] trackDescriptions = resources.getStringArray(trackDescriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                // copy the settings from 'tmp' to 'expander'
                                expander.description = tmp.description;
                                expander.category = tmp.category;
                                expander.author = tmp.author;
                                expander.image = tmp.image;
                                pl = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel can land while expand() runs. The expander's own flag is checked
                    // first, so a cancelled run is not reported as a success.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(tmp);
                        if (pl != null) {
                            Intent message = new Intent();
                            message.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                            message.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = pl;
                            message.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(message);
                        }
                        /*
                         * if the expanded playlist is set to be saved, then save it
                         * (save to filename passed into action)
                         */
                        if (saveAfterExpand) {
                            // Runs after the EXPANDED broadcast, so receivers get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                            savePlaylist(pl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (action_save.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. If no playlist has been loaded, expanded or
                // set, savePlaylist() reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (action_cancel.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * A cancel action is handled here rather than in onHandleIntent(),
     * since onHandleIntent() processes the queued requests one at a time.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // The loader's state is set directly, and the expander is cancelled through its
            // method. The worker thread notices both once the running call returns.
            if (action_cancel.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on and queued. onHandleIntent() does
        // nothing for a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
