/*
 * Runs playlist jobs (load from file, expand with resource arrays, save to file) one at a time on
 * the IntentService worker thread, and reports each outcome to the app as a local broadcast. The
 * in-memory playlist lives in a static field, so a LOAD or EXPAND result becomes the input for a
 * later EXPAND or SAVE. Each step also writes a status to SharedPreferences, so other components
 * can ask whether work is in progress without holding this service. ACTION_CANCEL is handled in
 * onStartCommand on the main thread, so it can flag and stop the loader or expander while a job is
 * still running on the worker.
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

public class Radio94779_PlaylistManager extends IntentService {

    /**
     * Only the action and broadcast names use this prefix; the EXTRA_ keys below use their own
     * fixed prefix, so a receiver must match these strings exactly.
     */
    public static String getActionPrefix() { return "com.pridetia.germanyradio.Radio94779.PlaylistManager."; }
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Extra keys shared by request intents and result broadcasts; each broadcast sets only the
     * keys that apply to it.
     */
    public static final String EXTRA_FILENAME = "com.pridetia.germanyradio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLIS = "com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.pridetia.germanyradio.PlaylistManager.extra.STATUS";
    /**
     * Static, so it outlives any one service instance and is shared with
     * getCurrentPlaylist/setCurrentPlaylist callers; a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by ACTION_CANCEL and checked by the LOAD and EXPAND branches after or
     * before their work.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the status; setStatus also persists it so readStatus sees the same value
     * from outside.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Sends BROADCAST_ERROR carrying the current status name as the reason; filename and playlist
     * id are added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio94779_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) { broadcastIntent.putExtra(EXTRA_FILENAME, filename); }

        if(playlistId != null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }

        broadcastManager.sendBroadcast(broadcastIntent);
    }



    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }



    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }



    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a playlist loaded through
     * this intent is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio94779_PlaylistManager.class);
        loadIntent.putExtra(Radio94779_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Radio94779_PlaylistManager.EXTRA_MAX_AGE_MILLIS, 0L);

        return loadIntent;
    }

    
    /**
     * Returns null when the load is cancelled, failed, stale, missing or hits an IO error. On
     * loader cancel the status stays as the caller left it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        loader = new Playlist.PlaylistLoader();

        if(loader != null)
        {
            try
            {
                // The clock is read before load() runs, so time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                
                // A cancelled load returns null without changing the status; only a failed load is
                // marked ERROR_LOADING.
                if(loader.isCancelled() || loader.hasFailed())
                {
                    if(loader.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Work out how old the playlist is, from the timestamp recorded by the loader
                long age = now - loader.timestamp;

                // If the playlist is older than the maximum allowed age, or its timestamp
                // lies in the future, don't load it.
                // If maxAge <= 0, any date/time is allowed
                if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                {
                    // Example: now = 10,000 and loader timestamp = 4,000 give age 6,000; with
                    // maxAgeMillis 5,000 the playlist is STALE. A timestamp of 12,000 gives age
                    // -2,000, also STALE.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // AudioService is told about the playlist here, before onHandleIntent decides
                // whether the load was cancelled and before the static field is set.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) { errorStatus = PlaylistStatus.NOT_FOUND; }
            catch (IOException e) { e.printStackTrace(); errorStatus = PlaylistStatus.ERROR_LOADING; }
        }

        // Exceptions only record a status here, after the try block; the successful and
        // early-return paths have already set theirs.
        if(errorStatus != PlaylistStatus.UNKNOWN) { setStatus(errorStatus); }

        return playlist;
    }



    /**
     * These three checks read the persisted status, so they reflect the last status any instance
     * wrote, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }



    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }



    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        
        // Same preferences file and "STATUS" key as setStatus; the two must stay in step.
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.pridetia.germanyradio.Radio94779.PlaylistManager", Context.MODE_PRIVATE);

        if(sp != null && sp.contains("STATUS"))
        {
            // In this class only setStatus writes the key, always from name(), so valueOf maps the
            // stored string back to the enum; a missing key gives UNKNOWN.
            playlistStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return playlistStatus;
    }
    
    
    
    
    public Radio94779_PlaylistManager()
    {
        super("Radio94779_PlaylistManager");
    }



    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts are app-local; every result and error in this class goes through this
        // manager, so it must exist before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    
    @Override
    public void onDestroy()
    {
        // During SAVING the loader is left running so a save in progress is not abandoned; in any
        // other state a pending or running load is marked cancelled.
        if(status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if(expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }



    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach a job that is
     * blocking the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            if (Radio94779_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
            {
                // Setting the loader state directly is what makes loader.isCancelled() true for
                // the LOAD branch's checks after loadPlaylist returns.
                cancelled = true;

                if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
                if (expander != null) { expander.cancel(); }

                stopSelf();
            }
        }

        // The intent is still passed on to super, so ACTION_CANCEL is also queued and later
        // reaches the no-op branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }










    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            // Attempt to load a playlist from file
            if (Radio94779_PlaylistManager.ACTION_LOAD.equals(action))
            {
                // LOADING is written first, so isLoadingOrExpanding is true for the whole time the
                // file is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, (1000 * 60 * 60 * 24));

                // A null or empty filename never reaches the loader; it is reported as
                // ERROR_LOADING with no filename extra.
                if(filename != null && !"".equals(filename))
                {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

                    // A cancel flagged on any of the three sources overrides the result, even when
                    // loadPlaylist returned a playlist.
                    if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Radio94779_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only on this success path;
                                // NOT_LOADED and error paths leave the previous one in place.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio94779_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status carries the reason, e.g. STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else { setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(filename, null); }
                }
                else
                {
                    // The error broadcast carries the filename only if it was non-null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            // Expand the in-memory playlist with the file, title, description and track type arrays from resources
            else if (Radio94779_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                // EXPANDING is set before the null check, so even a missing playlist briefly
                // reports as expanding before ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field of the same name, which is why the static is
                // later assigned through the class name.
                Playlist currentPlaylist = Radio94779_PlaylistManager.getCurrentPlaylist();

                if(currentPlaylist != null)
                {
                    Playlist playlist = null;
                    String playlistId = currentPlaylist.id;

                    // Each id defaults to 0 when its extra is absent and is passed as is to
                    // getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces no save; a null filename still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if(currentPlaylist != null)
                    {
                        Resources res = getResources();

                        if(res != null)
                        {
                            // The expander starts from the current playlist's id and name, so the
                            // expanded playlist keeps the same id in the EXPANDED broadcast.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (expander != null)
                            {
                                String[] refUrls = res.getStringArray(filesResId);
                                String[] refTitles = res.getStringArray(titlesResId);
                                String[] refDescriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The metadata is copied so the expanded playlist keeps the
                                // original's description, category, author and image.
                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;
                                expander.author = currentPlaylist.author;
                                expander.image = currentPlaylist.image;

                                playlist = expander.expand(refUrls, refTitles, refDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand() discards any built playlist, so a cancelled
                    // expansion never replaces the current one.
                    if (expander != null && expander.isCancelled())
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion; the
                        // expanded one becomes current two steps later.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if(playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio94779_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Qualified with the class name to set the static field, not the local
                            // copy.
                            Radio94779_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs synchronously on this worker thread, so its SAVED or error
                        // broadcast follows the EXPANDED one.
                        if(saveAfterExpanding) { savePlaylist(playlist, filename); }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No playlist to expand, so the error carries neither filename nor playlist
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            // Save the in-memory playlist to file
            else if (Radio94779_PlaylistManager.ACTION_SAVE.equals(action))
            {
                // SAVING is set before the checks in savePlaylist, so onDestroy leaves any loader
                // alone even if the save then fails its argument check.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = Radio94779_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }

            else if(Radio94779_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }



    /**
     * Shared by ACTION_SAVE and save-after-expand; it reports SAVED or ERROR_SAVING by broadcast
     * and never throws IOException to the caller.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename)
    {
        if(currentPlaylist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {

            setStatus(PlaylistStatus.SAVING);
            // Storing the wrapper in the shared loader field replaces any load loader, so a later
            // cancel or onDestroy acts on this save loader.
            loader = new Playlist.PlaylistLoader(currentPlaylist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    // SAVED and its broadcast come only after save() returns without an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(Radio94779_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }



    /**
     * Every status change goes through here, so the field and the persisted copy are updated
     * together.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sp = this.getSharedPreferences("com.pridetia.germanyradio.Radio94779.PlaylistManager", Context.MODE_PRIVATE);
        
        if(sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            
            if(spe != null)
            {
                spe.putString("STATUS", status.name());
                // commit() writes synchronously, so another component calling readStatus right
                // after sees this value.
                spe.commit();
            }
        }
    }
    
    
}
