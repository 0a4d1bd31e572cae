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
 * IntentService that handles LOAD, EXPAND, SAVE and CANCEL intents one at a time on its worker
 * thread. Progress is kept in status and also in the preferences, so the static helpers can read
 * it without an instance.
 */
public class Radio94790_PlaylistManager extends IntentService
{
    /**
     * These fields are volatile because onStartCommand() runs on the main thread while
     * onHandleIntent() runs on the worker thread, and both read and write them.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true. Once a CANCEL has arrived, every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it is shared by every instance of the service and is kept after onDestroy() for
     * as long as the process lives.
     */
    private static Playlist currentPlaylist;

    public Radio94790_PlaylistManager()
    {
        super("Radio94790_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    } // Radio94790_PlaylistManager()

    /**
     * Creates an intent suitable for loading a playlist.
     *
     * @param context       context on which the new Intent is based on
     * @param filename      name of the file to load
     *
     * @return              the new intent
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent("com.pridetia.germanyradio.Radio94790.PlaylistManager.action.LOAD", null, context,
                                         Radio94790_PlaylistManager.class);

        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the freshness check. The 24-hour default in onHandleIntent()
        // only applies when this extra is absent.
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    } // createLoadIntent()

    /**
     * Loads a playlist from its file.
     *
     * @param filename      name of the file to load
     * @param maxAgeMillisecs the maximum age of the playlist, if its timestamp is any older than
     *                      that, a PlaylistStatus.STALE status is set.  If the playlist is new
     *                      enough, a PlaylistStatus.FRESH status is set.  Set this to zero to
     *                      ignore the timestamp entirely.
     *
     * @return              the loaded playlist.  NULL is returned if it could not be loaded,
     *                      loading was cancelled or the playlist is stale.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is read before loading starts, so the age is measured from the moment
                // the load began, not from when it finished.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with maxAgeMillisecs 86400000 (24 h), a timestamp taken 90000000 ms
                    // before now gives an age greater than the limit, so the status is STALE.
                    final long age = now - loader.timestamp;

                    // First check if the playlist is still fresh.

                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The status is already FRESH when AudioService is notified.
                        AudioService.onPlaylistLoaded(playlist);
                    } // if
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Nothing more to do if loading was cancelled
            }
            catch (final FileNotFoundException fnf)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } // try
        } // if

        return playlist;
    } // loadPlaylist()

    /**
     * Get the current playlist manager status.
     *
     * @param contextWrapper    used to get the preferences
     *
     * @return              the status
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Load the playlist manager preferences to get the status

        final SharedPreferences preferences =
                contextWrapper.getSharedPreferences("com.pridetia.germanyradio.Radio94790.PlaylistManager",
                                                    Context.MODE_PRIVATE);

        // If the key is missing, the result is UNKNOWN. A stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        if ((preferences != null) && preferences.contains("STATUS"))
        {
            final String statusName = preferences.getString("STATUS",
                                                            PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        } // if

        return status;
    } // getStatus()

    public static String getActionPrefix(){
        return "com.pridetia.germanyradio.Radio94790.PlaylistManager.";
    }
    /**
     * Sets the current playlist, synchronously.
     *
     * @param playlist the new playlist to set as the current playlist.  It can be NULL to clear
     *                 out the current playlist
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    } // setCurrentPlaylist()

    /**
     * Saves a playlist to its file.
     *
     * @param playlist      playlist to be saved
     * @param filename      name of the file to write to.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null or empty filename, or a null playlist, skips saving and goes straight to
        // ERROR_SAVING below.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            } // if

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast the fact that the playlist saved successfully

                Intent intent = new Intent();

                intent.setAction("com.pridetia.germanyradio.Radio94790.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(intent);

                // Returning here keeps a successful save from reaching the error path below.
                return;
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();
            }
        } // if

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    } // savePlaylist()

    /**
     * Used to keep track of the playlist manager status.  Also stores the status in the app's
     * preferences so that it can be referenced by, say, the AudioService.
     *
     * @param status    the new playlist manager status
     */
    private void setStatus(final PlaylistStatus status)
    {
        // Every status change is persisted, and broadcastError() reads this field, so callers must
        // set the status before they broadcast.
        this.status = status;

        // Save the status in the preferences

        final SharedPreferences preferences =
                getSharedPreferences("com.pridetia.germanyradio.Radio94790.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus() called from another component
                // right after this sees the new value.
                editor.commit();
            } // if
        } // if
    } // setStatus()

    /**
     * Used to broadcast an error message to anyone who might be listening.
     *
     * @param filename          name of the file involved, can be NULL
     * @param playlistId        ID of the playlist involved, can be NULL
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction("com.pridetia.germanyradio.Radio94790.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra carries whatever status the caller set last.
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
        } // if

        if (playlistId != null)
        {
            intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        } // if

        localBroadcastManager.sendBroadcast(intent);
    } // broadcastError()

    /**
     * Retrieves the current playlist synchronously.
     *
     * @return      the current playlist.  It can be NULL if the current playlist is not known for
     *              some reason.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    } // getCurrentPlaylist()

    /**
     * Retrieves a Boolean that indicates whether the playlist manager is currently in the process
     * of expanding a playlist.
     *
     * @param contextWrapper    used to get the preferences
     *
     * @return      TRUE means that a playlist is being expanded, FALSE means it is not
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.EXPANDING);
    } // isExpanding()

    /**
     * Retrieves a Boolean that indicates whether the playlist manager is currently in the process
     * of loading or expanding.
     *
     * @param contextWrapper    used to get the preferences
     *
     * @return      TRUE means that the service is busy, FALSE means it is not
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    } // isLoadingOrExpanding()

    /**
     * Retrieves a Boolean that indicates whether the playlist manager is currently in the process
     * of expanding or saving.
     *
     * @param contextWrapper    used to get the preferences
     *
     * @return      TRUE means that the service is busy, FALSE means it is not
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    } // isSavingOrExpanding()

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    } // onCreate()

    @Override
    public void onDestroy()
    {
        // A loader in the middle of a save is not cancelled, so a save already under way is
        // allowed to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
            (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        } // if

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        } // if

        super.onDestroy();
    } // onDestroy()

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.pridetia.germanyradio.Radio94790.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is set first, so isLoadingOrExpanding() reports busy for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs =
                        intent.getLongExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                            DateUtils.DAY_IN_MILLIS);

                if ((filename != null) && !"".equals(filename))
                {
                    // For a null or stale result, the status extra of the NOT_LOADED broadcast
                    // tells the reason. It is STALE, NOT_FOUND or ERROR_LOADING.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a cancel wins even if a
                    // playlist was returned.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) &&
                                                                           expander.isCancelled()))
                    {
                        // Loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } // if

                    if (playlist != null)
                    {
                        // Set the current playlist and broadcast a message saying it was loaded

                        if (playlist != null)
                        {
                            final Intent intent2 = new Intent();

                            intent2.setAction("com.pridetia.germanyradio.Radio94790.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static current playlist is replaced before the broadcast goes
                            // out, so receivers that call getCurrentPlaylist() get the new one.
                            currentPlaylist = playlist;
                            intent2.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
                            intent2.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            localBroadcastManager.sendBroadcast(intent2);
                        } // if
                    }
                    else
                    {
                        final Intent intent2 = new Intent();

                        intent2.setAction("com.pridetia.germanyradio.Radio94790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(intent2);
                    } // if
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } // if
            }
            else if ("com.pridetia.germanyradio.Radio94790.PlaylistManager.action.EXPAND".equals(action))
            {
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once, so a setCurrentPlaylist() during expansion does
                // not change the source.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null)
                {
                    // The id is captured up front for the error broadcasts below.
                    final String sourcePlaylistId = sourcePlaylist.id;
                    // A missing resource id defaults to 0, and getStringArray() rejects 0 with
                    // Resources.NotFoundException.
                    final int filesArrayResId =
                            intent.getIntExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayResId =
                            intent.getIntExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayResId =
                            intent.getIntExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayResId =
                            intent.getIntExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test. savePlaylist() then refuses it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                                                 intent.getBooleanExtra(
                                                         "com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                         false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else
                    {
                        final Resources resources = (sourcePlaylist != null) ?
                                                        getResources() : null;

                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                                            sourcePlaylist.name);

                            if (expander != null)
                            {
                                final String[] filesArray =
                                        resources.getStringArray(filesArrayResId);
                                final String[] titlesArray =
                                        resources.getStringArray(titlesArrayResId);
                                final String[] descriptionsArray =
                                        resources.getStringArray(descriptionsArrayResId);
                                final String[] trackTypesArray =
                                        resources.getStringArray(trackTypesArrayResId);

                                // Metadata is copied from the source so that the expanded playlist
                                // keeps it.
                                expander.description = sourcePlaylist.description;
                                expander.image = sourcePlaylist.image;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;

                                playlist = expander.expand(filesArray, titlesArray,
                                                                    descriptionsArray,
                                                                    trackTypesArray)
                                                   .build();
                            } // if
                        } // if
                    } // if

                    // Cancellation is checked before the result, as in LOAD.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        // Set the current playlist and broadcast a message saying it was expanded
    
                        if (playlist != null)
                        {
                            final Intent intent2 = new Intent();
    
                            intent2.setAction("com.pridetia.germanyradio.Radio94790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // This replaces the current playlist before broadcasting, so receivers
                            // see the expanded one.
                            currentPlaylist = playlist;
                            intent2.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            localBroadcastManager.sendBroadcast(intent2);
                        } // if
    
                        if (saveAfterExpanding)
                        {
                            // This runs only after EXPANDED has been broadcast. The status then
                            // moves on to SAVING and SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        } // if
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } // if
                }
                else
                {
                    // There is no current playlist to expand, so neither a filename nor an id can
                    // be reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } // if
            }
            else if ("com.pridetia.germanyradio.Radio94790.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME");

                // A null current playlist leads to ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.pridetia.germanyradio.Radio94790.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand()
            } // if
        } // if
    } // onHandleIntent()

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // CANCEL is acted on here, on the main thread, because onHandleIntent() only runs
            // after the current job finishes. Setting the flags here lets that job see the cancel.
            if ("com.pridetia.germanyradio.Radio94790.PlaylistManager.action.CANCEL".equals(action))
            {
                this.cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                } // if

                if (expander != null)
                {
                    expander.cancel();
                } // if

                stopSelf();
            } // if
        } // if

        // All intents, CANCEL included, are still handed to the superclass to be queued.
        int retval = super.onStartCommand(intent, flags, startId);

        return retval;
    } // onStartCommand()
} // Radio94790_PlaylistManager
