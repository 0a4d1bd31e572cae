package com.pridetia.germanyradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

/**
 * An IntentService that loads, expands and saves playlists on a separate handler thread.
 */
public class Radio94774_PlaylistManager extends IntentService {
    public static String getActionPrefix() {
        return "com.pridetia.germanyradio.Radio94774.PlaylistManager.";
    }

    /**
     * The action and broadcast names all share this prefix, so senders and receivers elsewhere
     * must use these constants and not retype the strings.
     */
    private static final String ACTION_PREFIX = getActionPrefix();

    /**
     * an intent used by clients to expand the current playlist.
     * the wanted array resources are passed as the extras EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
     * EXTRA_DESCRIPTIONS_RES_ID, and EXTRA_TRACK_TYPES_RES_ID. the result is announced
     * via the ACTION_PLAYLIST_EXPANDED broadcast.
     */
    private static final String ACTION_EXPAND = (ACTION_PREFIX + "action.EXPAND");

    /**
     * an intent used by clients to load a playlist.
     * the desired filename should be passed as the extra EXTRA_FILENAME and optionally
     * the intent may also include an extra EXTRA_MAX_AGE_MILLISECS to denote the max staleness of the loaded playlist.
     * <p/>
     * if a playlist is successfully loaded, that playlist will be broadcasted via the ACTION_PLAYLIST_LOADED intent.
     * if no playlist could be loaded, the intent will be broadcasted via the ACTION_PLAYLIST_NOT_LOADED intent.
     */
    private static final String ACTION_LOAD = (ACTION_PREFIX + "action.LOAD");
    /**
     * an intent used by clients to save the current playlist.
     * the target filename is passed as the extra EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE = (ACTION_PREFIX + "action.SAVE");
    /**
     * an intent used by clients to cancel any outstanding loading/expanding/saving operations.
     * no parameters are currently expected, no broadcasts sent.
     */
    private static final String ACTION_CANCEL = (ACTION_PREFIX + "action.CANCEL");
    /**
     * an intent broadcasted when a playlist has been loaded successfully.
     * includes the EXTRA_FILENAME and EXTRA_PLAYLIST_ID extras.
     */
    private static final String ACTION_PLAYLIST_LOADED = (ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
    /**
     * an intent broadcasted when a playlist has been expanded successfully.
     * includes the EXTRA_PLAYLIST_ID extra.
     */
    private static final String ACTION_PLAYLIST_EXPANDED = (ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
    /**
     * an intent broadcasted when a playlist could not be loaded.
     * includes the EXTRA_STATUS and EXTRA_FILENAME extras.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = (ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
    /**
     * an intent broadcasted when a playlist has been saved successfully.
     * includes the EXTRA_FILENAME extra.
     */
    private static final String ACTION_PLAYLIST_SAVED = (ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
    /**
     * an intent broadcasted when the loading, saving, and/or expanding of a playlist failed for some reason or other.
     */
    private static final String ACTION_ERROR = (ACTION_PREFIX + "broadcast.ERROR");

    /**
     * Extra keys use a prefix separate from the action prefix, so changing one does not rename the
     * other.
     */
    private static final String EXTRA_PREFIX = "com.pridetia.germanyradio.PlaylistManager.extra.";
    /**
     * the id of a string array resource whose entries are used as the track titles of the expanded Playlist.
     */
    private static final String EXTRA_TITLES_RES_ID = (EXTRA_PREFIX + "TITLES_RES_ID");
    /**
     * the id of a string array resource whose entries are used as the track descriptions of the expanded Playlist.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = (EXTRA_PREFIX + "DESCRIPTIONS_RES_ID");
    /**
     * the id of a string array resource whose entries are used as the track types of the expanded Playlist.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = (EXTRA_PREFIX + "TRACK_TYPES_RES_ID");
    /**
     * the id of a string array resource whose entries are used as the track files of the expanded Playlist.
     */
    private static final String EXTRA_FILES_RES_ID = (EXTRA_PREFIX + "FILES_RES_ID");
    /**
     * the name of the Playlist file to load or save.
     * required for ACTION_LOAD and ACTION_SAVE intents.
     * used by ACTION_EXPAND intents when saving after expanding.
     */
    private static final String EXTRA_FILENAME = (EXTRA_PREFIX + "FILENAME");

    /**
     * the maximum allowable age of a loaded Playlist in milliseconds.
     * optional for ACTION_LOAD intents; a value of 0 or less disables the check.
     * if a loaded Playlist is older than this time, it is treated as stale and not returned.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = (EXTRA_PREFIX + "MAX_AGE_MILLISECS");
    /**
     * Saving after an expand happens only when this flag is set and EXTRA_FILENAME is not the
     * empty string. savePlaylist still reports ERROR_SAVING for a null filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = (EXTRA_PREFIX + "SAVE_AFTER_EXPANDING");
    public static final String EXTRA_STATUS = (EXTRA_PREFIX + "STATUS");
    public static final String EXTRA_PLAYLIST_ID = (EXTRA_PREFIX + "PLAYLIST_ID");
    /**
     * These three fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist is shared by every instance and outlives one service instance within
     * the process. LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * setStatus mirrors every change into SharedPreferences, so the static readStatus helpers can
     * see it from other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    private static final String SHARED_PREFERENCES_NAME = "com.pridetia.germanyradio.Radio94774.PlaylistManager";
    private static final String SHARED_PREFERENCES_ENTRY__STATUS = "STATUS";

    /**
     * Max age 0 turns off the staleness check. Without this extra, onHandleIntent falls back to
     * 86400000 ms.
     */
    static Intent createLoadIntent(Context source, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, source, Radio94774_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return (intent);
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. If the
     * loader reports cancelled, status is left at the caller's LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxReadAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            PlaylistStatus errorCode = null;

            try {
                long startMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
                    // Age is measured from the start of the read back to the stored timestamp. For
                    // example, start 10000 and timestamp 4000 give 6000, which is accepted when
                    // maxReadAgeMillis is at least 6000. A negative age counts as stale unless the
                    // check is off.
                    long readAgeMillisecs = (startMillis - this.loader.timestamp);
                    if (maxReadAgeMillis <= 0 || (readAgeMillisecs >= 0 && readAgeMillisecs <= maxReadAgeMillis)) {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the caller broadcasts
                        // ACTION_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    errorCode = PlaylistStatus.ERROR_LOADING;
                }
            } catch (java.io.FileNotFoundException fnfe) {
                errorCode = PlaylistStatus.NOT_FOUND;
            } catch (java.io.IOException ioe) {
                ioe.printStackTrace();

                errorCode = PlaylistStatus.ERROR_LOADING;
            }

            if (errorCode != null) {
                this.setStatus(errorCode);
            }
        }

        return (playlist);
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant, for example after a constant is renamed.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences
                = context.getSharedPreferences(SHARED_PREFERENCES_NAME, android.content.Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(SHARED_PREFERENCES_ENTRY__STATUS)) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(SHARED_PREFERENCES_ENTRY__STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }

        return (status);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio94774_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING plus
     * an ACTION_ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Returning here keeps a successful save from reaching the error reporting
                    // below.
                    return;
                } catch (java.io.IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences preferences
                = this.getSharedPreferences(SHARED_PREFERENCES_NAME, android.content.Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(SHARED_PREFERENCES_ENTRY__STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return (Radio94774_PlaylistManager.currentPlaylist);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving here.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.localBroadcastManager
                = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled, so a save in progress is not
        // interrupted by destruction.
        if (this.status != PlaylistStatus.SAVING
                && this.loader != null
                && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null
                && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    public Radio94774_PlaylistManager() {
        super("Radio94774_PlaylistManager");
    }

    /**
     * Runs on the IntentService worker thread, handling one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename check, so a missing filename ends as
                // ERROR_LOADING and not LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked first, so a load cancelled after the playlist was read
                // is still reported as CANCELLED_LOADING.
                if (this.cancelled
                        || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before broadcasting, so receivers
                        // calling getCurrentPlaylist get the new one.
                        Radio94774_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status can be STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    this.localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared currentPlaylist. With none loaded, the result is
                // ERROR_EXPANDING with no playlist id.
                Playlist expandPlaylist = Radio94774_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;

                if (expandPlaylist != null) {
                    String playlistId = expandPlaylist.id;
                    // All four resource extras are required. A missing one yields id 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int playlistFilesResId
                            = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int playlistTitlesResId
                            = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int playlistDescriptionsResId
                            = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int playlistTrackTypesResId
                            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename
                            = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding
                            = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, expandPlaylist.id);
                    } else if (expandPlaylist != null) {
                        Resources playlistResources
                                = this.getResources();

                        if (playlistResources != null) {
                            this.expander
                                    = new Playlist.PlaylistExpander(expandPlaylist.id, expandPlaylist.name);

                            if (this.expander != null) {
                                String[] playlistFiles
                                        = playlistResources.getStringArray(playlistFilesResId);
                                String[] playlistTitles
                                        = playlistResources.getStringArray(playlistTitlesResId);
                                String[] playlistDescriptions
                                        = playlistResources.getStringArray(playlistDescriptionsResId);
                                String[] playlistTrackTypes
                                        = playlistResources.getStringArray(playlistTrackTypesResId);

                                this.expander.description = expandPlaylist.description;
                                this.expander.category = expandPlaylist.category;
                                this.expander.author = expandPlaylist.author;
                                this.expander.image = expandPlaylist.image;
                                expandedPlaylist
                                        = this.expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes)
                                        .build();
                            }
                        }
                    }
                    // The cancel check comes before the result check, so a cancelled expander is
                    // reported as CANCELLED_EXPANDING whatever it returned.
                    if (this.cancelled) {
                        // CANCELLED_EXPANDING was already set and broadcast above.
                    } else if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before
                            // ACTION_PLAYLIST_EXPANDED is sent.
                            Radio94774_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // before SAVED or ERROR.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds when the intent is handled, not when
                // it was sent.
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = Radio94774_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                this.savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL marks the running loader and
     * expander at once instead of waiting behind queued work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled
                    = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf() without a start id stops the service regardless of other start requests
            // still queued.
            this.stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return (super.onStartCommand(intent, flags, startId));
    }
}
