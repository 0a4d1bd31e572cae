/*
 * Runs playlist loading, expansion and saving as queued jobs on the single worker thread of an
 * IntentService, driven by LOAD, EXPAND, SAVE and CANCEL action intents. Each job records its
 * progress as a PlaylistStatus. setStatus keeps that status both in a field and in private
 * SharedPreferences, so the static query helpers can read it with only a ContextWrapper. Results
 * go out as local broadcasts carrying the file name, the playlist id or the status name. The
 * playlist last loaded or expanded is held in a static field, read and set through
 * getCurrentPlaylist and setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main
 * thread, not when its turn comes in the queue.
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
import android.text.format.DateUtils;

public class Radio94791_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance; the worker thread replaces it after a
     * successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel the running job.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by the worker between steps of a job.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    private static final String ACTION_LOAD = "com.pridetia.germanyradio.Radio94791.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.pridetia.germanyradio.Radio94791.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.pridetia.germanyradio.Radio94791.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.pridetia.germanyradio.Radio94791.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.pridetia.germanyradio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.germanyradio.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID ="com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_ERROR = "com.pridetia.germanyradio.Radio94791.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.pridetia.germanyradio.Radio94791.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pridetia.germanyradio.Radio94791.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.pridetia.germanyradio.Radio94791.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pridetia.germanyradio.Radio94791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_STATUS = "com.pridetia.germanyradio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PREFERENCES_NAME = "com.pridetia.germanyradio.Radio94791.PlaylistManager";
    /**
     * The status is stored under this key as the enum constant's name, and readStatus turns it
     * back with valueOf.
     */
    private static final String PREFERENCES_KEY_STATUS = "STATUS";

    public Radio94791_PlaylistManager()
    {
        super("Radio94791_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A job still pending or running when the service is destroyed is marked cancelled, except
        // while saving, so a save under way is not flagged as cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isPending() ||
                playlistStore.isRunning())) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    /**
     * The maximum age of 0 turns off the staleness check in loadPlaylist, because only a positive
     * ttl is enforced there.
     */
    static Intent createLoadIntent(Context context, String file)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio94791_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on a missing file, I/O error, stale header, cancellation or failed header. On
     * cancellation the status stays as the caller set it.
     */
    private Playlist loadPlaylist(String file, long ttl)
    {
        Playlist result = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) return null;
        try
        {
            // The time is taken before loading, so time spent reading the file does not add to the
            // computed age.
            long t = System.currentTimeMillis();
            playlistStore.load(this, file);
            if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) return null;
            // Example: with a ttl of one day (86,400,000 ms) and a file stamped 90,000,000 ms
            // before t, age exceeds ttl and the result is STALE; a stamp later than t gives a
            // negative age, which is also STALE.
            long age = t - playlistStore.timestamp;
            // A positive ttl rejects saved playlists that are too old (or dated in the future)
            if ((ttl > 0) && ((age < 0) || (age > ttl)))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            result = playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before the caller stores the playlist in currentPlaylist.
            AudioService.onPlaylistLoaded(result);
        }
        catch (FileNotFoundException e)
        {
            // A missing file is kept apart from other I/O errors, so receivers of
            // PLAYLIST_NOT_LOADED see NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME,Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFERENCES_KEY_STATUS))
        {
            String status = prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    /**
     * Matches the start of the action, broadcast and preference names, but not of the extra keys,
     * which lack the Radio94791 segment.
     */
    public static String getPrefix()
    {
        return "com.pridetia.germanyradio.Radio94791.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio94791_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * The playlist must be non-null and the file non-null and non-empty. A completed write reaches
     * SAVED and the PLAYLIST_SAVED broadcast, and its early return skips the error path below. Bad
     * input or an IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String file)
    {
        if ((playlist != null) && (file != null) && !"".equals(file))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) return;
            try
            {
                playlistStore.save(this, file);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, file);
                localBroadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file, null);
    }

    /**
     * Updates the field first, then persists it with commit, which writes synchronously, so a
     * readStatus straight afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFERENCES_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so every caller sets the error status before
     * calling this; the file and playlist id are added only when non-null.
     */
    private void broadcastError(String file, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (file != null) intent.putExtra(EXTRA_FILENAME, file);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These queries read the persisted status, so they work from any component with a
     * ContextWrapper and need no reference to the service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE jobs
     * never overlap; each branch sets its in-progress status before doing any work.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            Playlist playlist;

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets a one-day limit; createLoadIntent always
                // supplies 0, which disables the check.
                long ttl = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((file == null) || "".equals(file))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                    return;
                }
                playlist = loadPlaylist(file, ttl);
                // Cancellation is checked after the load returns and takes priority over a result,
                // so a playlist loaded just before CANCEL is dropped and reported as
                // CANCELLED_LOADING.
                if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
                        ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(file, null);
                    return;
                }
                // A null result without cancellation carries the status loadPlaylist left, such as
                // NOT_FOUND, STALE or ERROR_LOADING.
                if (playlist == null)
                {
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadIntent.putExtra(EXTRA_STATUS, status.name());
                    loadIntent.putExtra(EXTRA_FILENAME, file);
                    localBroadcastManager.sendBroadcast(loadIntent);
                    return;
                }
                if (playlist != null)
                {
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The new playlist becomes current before the broadcast is sent, so receivers
                    // that call getCurrentPlaylist see it.
                    currentPlaylist = playlist;
                    loadIntent.putExtra(EXTRA_FILENAME, file);
                    loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(loadIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                String[] files, titles, descriptions, types;
                // Expansion starts from whatever playlist the last load, expansion or
                // setCurrentPlaylist left current; with none there is nothing to expand.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = oldPlaylist.id;
                // A missing resource id extra reads as 0, and Resources.getStringArray throws
                // NotFoundException for an id that names no string array.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns off the save after expanding; a null name does not, and
                // savePlaylist then ends with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(file) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                else if (oldPlaylist == null) playlist = null;
                else
                {
                    Resources resources = getResources();
                    if (resources == null) playlist = null;
                    else
                    {
                        // The expander takes the old playlist's id and name, and the copies below
                        // carry over its category, description, author and image, so the expanded
                        // playlist keeps them.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander == null) playlist = null;
                        else
                        {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            types = resources.getStringArray(typesResId);
                            expander.category = oldPlaylist.category;
                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.image = oldPlaylist.image;
                            playlist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // A CANCEL that arrives during expand marks the expander cancelled, and this check
                // then reports the cancellation instead of the result.
                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if ((playlist != null) && (playlist != null))
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the old playlist here; currentPlaylist switches to the
                    // expanded one only afterwards.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    Intent expandIntent = new Intent();
                    expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(expandIntent);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // The save runs after the EXPANDED broadcast, moving the status on to SAVING and
                // then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) savePlaylist(playlist, file);
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist turns a null one into
                // ERROR_SAVING.
                playlist = currentPlaylist;
                String file = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist,file);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // noop
            }
        }
    }

    /**
     * Handles CANCEL on the main thread as soon as it arrives, because the worker sees intents
     * only in turn and would reach it after the running job. It flags the service, cancels the
     * loader and expander, and asks the service to stop. It still passes the intent on to the
     * queue, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
