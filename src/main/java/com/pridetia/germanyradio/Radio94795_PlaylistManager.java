/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: loading a playlist
 * file, expanding the shared playlist with string-array resources, and saving it. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static readStatus helpers can report progress to other components. Results go out as local
 * broadcasts carrying the file name, the playlist id or the status name. The static sharedPlaylist
 * links the jobs: a load or an expansion stores its result there, and later expand and save
 * intents read it. A cancel intent is seen on the main thread in onStartCommand, where it flags
 * the running loader or expander.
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

/**
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * and reports the results as local broadcasts.
 */

public class Radio94795_PlaylistManager extends IntentService {

    // service actions
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Handled in onStartCommand rather than onHandleIntent, because the worker thread would only
     * see it after the current job ends.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    // broadcast actions
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Receivers registered with LocalBroadcastManager for these actions get each outcome, and
     * every broadcast sent here also carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // intent extras
    private static final String EXTRA_FILENAME = "com.pridetia.germanyradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is
     * missing, the load uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds a PlaylistStatus name, for example ERROR_SAVING, in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = "com.pridetia.germanyradio.PlaylistManager.extra.STATUS";

    // the playlist most recently loaded or expanded by this service
    private static Playlist sharedPlaylist;
    /**
     * The status lives in this private preferences file so it can be read without a reference to
     * the running service.
     */
    private static final String SHARED_PREFERENCES_FILE_NAME = "com.pridetia.germanyradio.Radio94795.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Set in onCreate; every broadcast in this class goes through it, so results stay within the
     * app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * replaces these on the worker thread; the newest loader or expander is the one that gets
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent; onHandleIntent checks it after a load and before an expansion.
     */
    private volatile boolean cancelled;

    /*
     * Creates an intent for the specified playlist file that causes
     * that playlist to be loaded by this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A null data URI and the explicit class make the intent reach only this service.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio94795_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 makes loadPlaylist skip the age check, so a saved copy of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // no age limit
        return intent;
    }

    public static String getActionPrefix() {
        return "com.pridetia.germanyradio.Radio94795.PlaylistManager.";
    }

    /*
     * Reads the current playlist status from the shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // Without a stored value the status stays UNKNOWN; stored values are enum names
            // written by setStatus.
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * True between setStatus(LOADING) or setStatus(EXPANDING) and the next status written, as
     * recorded in preferences.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * IntentService needs a name for its worker thread; the simple class name is used.
     */
    public Radio94795_PlaylistManager() {
        super(Radio94795_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop any loaders
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning() || playlistFile.isPending()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a job that is
        // already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super and queued, but onHandleIntent
                // matches no action for it and does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    private void savePlaylist(Playlist playlist, String filename) {

        /*
         * Save the playlist to the specified file
         */
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onDestroy can see it; while status is SAVING,
            // onDestroy leaves it alone.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            try {
                if (playlistFile != null) {
                    playlistFile.save(this,filename);
                    // SAVED is set before the broadcast so a receiver that calls readStatus sees
                    // the final state.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                // Save errors carry the file name and ERROR_SAVING but no playlist id.
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /*
    * Handles the load, expand and save actions; the results are reported
    * as local broadcasts.
    */
    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService can pass null when the service is restarted after its process was stopped;
        // nothing is done then.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        // load a playlist
        if (ACTION_LOAD.equals(action)) {

            // LOADING is recorded first so isLoadingOrExpanding reports true while the file is
            // read.
            setStatus(PlaylistStatus.LOADING);

            // get the file name and optional maximum age (in milliseconds) from the intent
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: a missing extra gives 86,400,000 ms, so a file saved 25 hours earlier is
            // STALE; createLoadIntent sends 0 to accept any age.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (filename != null && !"".equals(filename)) {

                final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                /*
                * Report if the task was cancelled
                */
                if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // Cancellation wins over a result: even a loaded playlist is dropped and
                    // reported as an error with CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    // notify receivers from which file the playlist was loaded
                    if (loadedPlaylist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver calling getSharedPlaylist gets
                        // this playlist.
                        sharedPlaylist = loadedPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Reached when loadPlaylist returns null without cancellation; the status it
                    // set, such as STALE or NOT_FOUND, tells receivers why.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // playlist not loaded
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else { // filename null or empty
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            // expand a playlist
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist left by the last load or expansion; without one it
            // fails at once with ERROR_EXPANDING.
            final Playlist loadedPlaylist = sharedPlaylist;
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String loadedPlaylistId = null;
            if (loadedPlaylist != null) {
                loadedPlaylistId = loadedPlaylist.id;
            }

            // get the resource ids and the file name from the intent
            Playlist expandedPlaylist = null;
            // Each id defaults to 0 when absent; the four arrays are read from these resources
            // below.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saving needs the flag and a file name that is not empty; a null name still reaches
            // savePlaylist, which then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Checked before the expander is built, so a cancel that arrived earlier skips the
            // work.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
                return;
            } else if (loadedPlaylist != null) {

                final Resources resources = getResources();
                if (resources != null) {
                    // Kept in the field so a cancel intent or onDestroy can stop the expansion
                    // while expand runs.
                    expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                    // Expand the playlist with the specified resource ids.
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Metadata is copied from the loaded playlist; only the tracks come from
                        // the resource arrays.
                        expander.description = loadedPlaylist.description;
                        expander.author = loadedPlaylist.author;
                        expander.category = loadedPlaylist.category;
                        expander.image = loadedPlaylist.image;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            /*
            * Return if the task was cancelled
             */
            if ((expander != null && expander.isCancelled())) {
                // A cancel during expand discards its result, even if build returned a playlist.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // notify the audio service
                AudioService.onPlaylistExpanded(loadedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // From here on, expand and save intents use the expanded playlist.
                    sharedPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                /*
                 * Save the playlist to the specified file
                 */
                if (saveAfterExpanding) {
                    // Runs on the same worker thread, so the status goes EXPANDED, then SAVING,
                    // then SAVED or ERROR_SAVING, and the saved broadcast follows the expanded
                    // one.
                    savePlaylist(expandedPlaylist, filename);

                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again; a null sharedPlaylist ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            /*
            * Save the playlist to the specified file
            */
            savePlaylist(sharedPlaylist, filename);
        }

    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so a readStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // notify receivers of the error cause
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns null when the playlist is stale, cancelled, missing or unreadable, and sets the
     * matching status except in the cancelled case.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        /*
         * Load the playlist from the specified file
         */
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // load.
                final long timeNow = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: with maxAge 3,600,000 and a timestamp 4,000,000 ms before timeNow,
                    // age exceeds maxAge and STALE is returned; a timestamp later than timeNow
                    // gives a negative age and is stale too.
                    final long age = timeNow - playlistFile.timestamp;
                    //Check if the playlist has expired
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of every fresh load here, before onHandleIntent checks
                    // for cancellation.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // A cancelled load keeps status LOADING here; onHandleIntent then sets
                    // CANCELLED_LOADING.
                    return null;        // cancelled or not read
                }
            } catch (FileNotFoundException e) {
                // Caught before its parent IOException so a missing file gets NOT_FOUND rather
                // than ERROR_LOADING; both paths return null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }



}
