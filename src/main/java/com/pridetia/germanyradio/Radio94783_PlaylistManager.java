/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist from string-array resources, or saving it back to a file. Each step records its
 * progress as a PlaylistStatus, both in the volatile status field and in private shared
 * preferences. Other components can therefore read it through the static getStatus, isLoading,
 * isExpanding and isSaving. Results go out as local broadcasts. The last successful load or
 * expansion is kept in the static loadedPlaylist, which expand and save requests read. A cancel
 * request is handled in onStartCommand on the main thread by flagging the loader and expander that
 * the worker is using.
 */
package com.pridetia.germanyradio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio94783_PlaylistManager extends IntentService{

    /**
     * Every action and broadcast name starts with the prefix from getActionPrefix(), so receivers
     * must match these exact strings.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Extra keys use a fixed prefix without the Radio94783 segment, so it differs from
     * getActionPrefix(). Senders and receivers must use these constants rather than rebuilding the
     * strings.
     */
    private static final String EXTRA_FILENAME = "com.pridetia.germanyradio.PlaylistManager.extra.FILENAME";
    
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
        
    private static final String EXTRA_PLAYLIST_ID = "com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
            "com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_FILES_RES_ID = 
            "com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID = 
        "com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
            "com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
            "com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Holds a PlaylistStatus name(), which receivers can turn back into the enum with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.pridetia.germanyradio.PlaylistManager.extra.STATUS";
    
    /**
     * Sent with EXTRA_STATUS, plus the file name and playlist id when they are known.
     */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast"
            + ".ERROR";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() +
            "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Carries EXTRA_FILENAME and the EXTRA_PLAYLIST_ID of the newly loaded playlist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() +
            "broadcast.PLAYLIST_LOADED";
    
    /**
     * Sent when a load ends without a playlist; the reason is in EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";
    
    /**
     * The prefix without its trailing dot:
     * "com.pridetia.germanyradio.Radio94783.PlaylistManager." becomes
     * "com.pridetia.germanyradio.Radio94783.PlaylistManager".
     */
    private static final String PREFS_NAME = getActionPrefix().substring(0, 
            getActionPrefix().length()-1);
    
    /**
     * Key under which saveStatus stores the status enum's name().
     */
    protected static final String PREF_STATUS = "STATUS";
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set by a cancel request on the main thread and read by the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    
    /**
     * Expander for the expand request in progress; onStartCommand and onDestroy cancel it from the
     * main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Static, so it outlives this service instance; expand and save requests act on whatever was
     * loaded or expanded last.
     */
    private static Playlist loadedPlaylist;
    
    /**
     * One field serves both loading and saving, so onDestroy checks status before flagging it as
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * In-memory copy of the last status set, used for broadcast extras; getStatus reads the copy
     * persisted in preferences instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio94783_PlaylistManager() {
        super("Radio94783_PlaylistManager");
    }
    
    /**
     * Creates an intent that asks this service to load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio94783_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        
        // A max age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

    /**
     * @return the playlist status stored in the shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        
        // Falls back to UNKNOWN when nothing has been stored yet. valueOf throws
        // IllegalArgumentException for a string that is not an enum name, but saveStatus writes
        // name() values, which round-trip.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
                    PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    public static String getActionPrefix() {
        
        return "com.pridetia.germanyradio.Radio94783.PlaylistManager.";
    }

    
    /**
     * @return the latest successfully loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static boolean isLoading(ContextWrapper context) {
        
        PlaylistStatus status = getStatus(context);
        
        // EXPANDING counts as loading here and as saving in isSaving, so both report true during
        // an expansion.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        
        PlaylistStatus status = getStatus(context);
        
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        
        PlaylistStatus status = getStatus(context);
        
        return status == PlaylistStatus.SAVING 
                || status == PlaylistStatus.EXPANDING;
    }
    
    private void broadcastError(String playlistFileName, String playlistId) {
        
        Intent broadcast = new Intent();
        
        broadcast.setAction(BROADCAST_ERROR);
        
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Uses the in-memory status, so callers set the failure status with saveStatus before
        // broadcasting.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        
        // A null file name or id is left out of the broadcast rather than sent as null.
        if (playlistFileName != null) {
        
            broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        
        if (playlistId != null) {
        
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcast);
        
    }
    
    /**
     * Returns the playlist only when the load succeeds and passes the age check; otherwise it
     * returns null and leaves the reason in status. The reason is ERROR_LOADING for a failed
     * loader or an IOException, STALE for an old file, and NOT_FOUND for a missing file. A
     * cancelled load returns null without changing status.
     */
    private Playlist loadPlaylist(final String playlistFileName, 
            final long maxAgeMillis) {
        
        Playlist loaded = null;
        
        this.loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            
            try {
                    
                // Taken before the load, so the age is measured from when the request started
                // rather than after the file I/O.
                final long loadStartMillis = System.currentTimeMillis();
        
                this.loader.load(this, playlistFileName);
                
                /**
                 * Stop if loading was cancelled or failed.
                 */    
                if (this.loader.isCancelled() == true || this.loader.hasFailed()) {
                    
                    if (this.loader.hasFailed()) {
                        saveStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loaded;
                }
                
                final long lastUpdatedMillis = this.loader.timestamp;
                
                // Example: loadStartMillis 10,000 and a timestamp of 4,000 give an age of 6,000.
                // With maxAgeMillis 5,000 that is STALE; with 0 it is accepted.
                final long lastUpdatedAgeMillis = loadStartMillis
                        - lastUpdatedMillis;
            
                // A max age of 0 or less skips the check entirely. A negative age, meaning the
                // timestamp is later than the load start, also counts as stale.
                if (maxAgeMillis > 0L
                        && (lastUpdatedAgeMillis < 0L || lastUpdatedAgeMillis 
                                > maxAgeMillis)) {

                    saveStatus(PlaylistStatus.STALE);
                }
                else {           
                
                    loaded = this.loader.getPlaylist(this);

                    saveStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(loaded);
                }
            }
            
            catch (FileNotFoundException e) {
                
                saveStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e1) {
                
                e1.printStackTrace();
                
                saveStatus(PlaylistStatus.ERROR_LOADING);                
            }
        }
        
        return loaded;
    }
    
    /**
     * Lets other code replace the playlist that later expand and save requests act on.
     */
    static void setLoadedPlaylist(Playlist playlist) {

        loadedPlaylist = playlist;
    }
    
    /**
     * Writes the playlist to the file and broadcasts PLAYLIST_SAVED on success. A null playlist, a
     * null or empty file name, or an IOException all fall through to ERROR_SAVING and an error
     * broadcast carrying the file name.
     */
    private void savePlaylist (Playlist playlistToSave, 
            String playlistFileName) {
        
        if (playlistToSave != null
                && playlistFileName != null && !"".equals(playlistFileName)) {
        
            saveStatus(PlaylistStatus.SAVING);
            
            // Replaces the loader field, so a cancel request arriving during the save flags this
            // save loader.
            this.loader = new Playlist.PlaylistLoader(playlistToSave);
            
            if (loader == null) {
                
                return;
            }
            
            try {
            
                this.loader.save(this, playlistFileName);
                
                saveStatus(PlaylistStatus.SAVED);
                
                /**
                 * If the playlist saved successfully, send a success broadcast.
                 */
                Intent broadcast = new Intent();
                
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                
                broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
                
                broadcastManager.sendBroadcast(broadcast);
                
                // Returning here skips the failure handling below.
                return;
            }
            catch (IOException e) {
                
                e.printStackTrace();
            }
        }
        
        saveStatus(PlaylistStatus.ERROR_SAVING);
        
        broadcastError(playlistFileName, null);
    }
    
    /**
     * Updates the field and persists the value synchronously with commit(), so a getStatus call
     * from another component right afterwards sees it.
     */
    private void saveStatus(PlaylistStatus status) {
        
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null) {
            
            SharedPreferences.Editor prefsEdit = prefs.edit();
            
            if (prefsEdit != null) {
                
                prefsEdit.putString(PREF_STATUS, status.name());
                
                prefsEdit.commit();
            }
        }
    }
    
    @Override
    public void onCreate() {
        
        super.onCreate();
    
        // Obtained in onCreate so every handler and broadcast method can use it; its broadcasts
        // stay inside this app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        
        // A loader that is still pending or running is marked cancelled, except while status is
        // SAVING, when a save loader is left unflagged.
        if (status != PlaylistStatus.SAVING
                && this.loader != null && (this.loader.isPending() == true 
                || this.loader.isRunning())) {
            
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (this.expander != null && (this.expander.isPending() == true
                || this.expander.isRunning())) {
            
            this.expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. Each branch
     * sets a starting status first, so observers see the request as in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {
            
            final String action = intent.getAction();
    
            if (ACTION_LOAD.equals(action)) {
                
                saveStatus(PlaylistStatus.LOADING);
                
                final String playlistFileName = intent
                        .getStringExtra(EXTRA_FILENAME);
                
                // Intents without this extra default to a one-day limit; createLoadIntent passes 0
                // to turn the check off.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 
                        DateUtils.DAY_IN_MILLIS);
    
                // A null or empty file name is reported as ERROR_LOADING without touching the file
                // system.
                if (playlistFileName != null
                        && !"".equals(playlistFileName)) {
                
                    final Playlist loaded = loadPlaylist(playlistFileName, 
                            maxAgeMillis);          
                            
                    /**
                     * Make sure we were not cancelled.
                     */
                    if (cancelled || (this.loader != null 
                            && this.loader.isCancelled() == true)
                        || (this.expander != null 
                            && this.expander.isCancelled() == true)) {
                    
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        
                        broadcastError(playlistFileName, null);
                        
                        return;
                    }
                    
                    if (loaded != null) {

                        /**
                         * If the playlist loaded successfully, send a 
                         * success broadcast.
                         */
                        if (loaded != null) {
                            
                            Intent broadcast = new Intent();
                            
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            
                            broadcast.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            
                            // Stored before broadcasting, so receivers that call getLoadedPlaylist
                            // get the new playlist.
                            loadedPlaylist = loaded;
                            
                            broadcast.putExtra(EXTRA_FILENAME, 
                                    playlistFileName);
                            
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, 
                                    loaded.id);
                            
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        
                        Intent broadcast = new Intent();
                        
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // status holds the reason set by loadPlaylist (STALE, NOT_FOUND or
                        // ERROR_LOADING).
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        
                        broadcast.putExtra(EXTRA_FILENAME, 
                                playlistFileName);
                        
                        broadcastManager.sendBroadcast(broadcast); 
                        
                        return;
                    }
                }
                else {
                    
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError(playlistFileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                
                saveStatus(PlaylistStatus.EXPANDING);
                
                // Reads the shared static once, so the rest of the branch works on one playlist
                // even if another request replaces it.
                final Playlist targetPlaylist = loadedPlaylist;
                
                // Nothing has been loaded yet, so the request fails with ERROR_EXPANDING and an
                // error broadcast that has no file name or id.
                if (targetPlaylist == null) {
                    
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                                        
                    broadcastError(null, null);
                    
                    return;
                }
                
                final String playlistId = targetPlaylist.id;
                
                // Each of the four resource-id extras must name a string array. The default 0 is
                // not a valid resource id, and getStringArray throws Resources.NotFoundException
                // for it.
                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);

                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);    
                
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                
                final String targetFileName = intent.getStringExtra(EXTRA_FILENAME);
                
                // Saving needs the flag and a non-empty name. A missing name passes this test as
                // null, but savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(
                        targetFileName)
                        && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                
                Playlist expanded = null;
                
                /**
                 * Make sure we were not cancelled.
                 */
                if (cancelled) {
                
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        
                    broadcastError(null, targetPlaylist.id);
                    
                    return;
                }
                else if (targetPlaylist != null) {

                    final Resources res = getResources();
                    
                    if (res != null) {
                    
                        this.expander = new Playlist.PlaylistExpander(
                                targetPlaylist.id,
                                targetPlaylist.name);
                    
                        if (this.expander != null) {
                            
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(
                                    descriptionsResId);
                            String[] trackTypes = res.getStringArray(
                                    trackTypesResId);
                            
                            // Metadata that the expander constructor does not take is copied from
                            // the source playlist before expand runs.
                            this.expander.description = targetPlaylist.description;
                            this.expander.category = targetPlaylist.category;
                            this.expander.author = targetPlaylist.author;
                            this.expander.image = targetPlaylist.image;
                            
                            expanded = this.expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                
                // The expander may have been cancelled from the main thread during expand(); that
                // outcome takes priority over any result.
                if (this.expander != null 
                        && this.expander.isCancelled() == true) {
                    
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    broadcastError(null, playlistId);
                    
                    return;
                }
                
                if (expanded != null) {
                    
                    saveStatus(PlaylistStatus.EXPANDED);
                    
                    AudioService.onPlaylistExpanded(targetPlaylist);
                    
                    if (expanded != null) {
                        
                        Intent broadcast = new Intent();
                        
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The expanded playlist replaces the shared one, so a later save request
                        // writes the expanded version.
                        loadedPlaylist = expanded;
                     
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, 
                                expanded.id);
                        
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    
                    /**
                     * The expanded version of the playlist can be 
                     * saved automatically now that it is updated.
                     */
                    if (saveAfterExpanding) {
                        
                        savePlaylist(expanded, targetFileName);
                    }
                }
                else {
                    
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                                        
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                
                // Saves whatever loadedPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                saveStatus(PlaylistStatus.SAVING);
                                
                Playlist toBeSaved = loadedPlaylist;
                
                final String targetFileName = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(toBeSaved, targetFileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    
        if (intent != null) {
            
            String action = intent.getAction();
            
            // Runs on the main thread before the intent is queued, so the flags reach work already
            // running in onHandleIntent instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
            
                this.cancelled = true;
                
                if (this.loader != null) { 
                    
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (this.expander != null) {
                    
                    this.expander.cancel();
                }
            
                stopSelf();
            }
        }
        // The cancel intent is still queued by super, and onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
