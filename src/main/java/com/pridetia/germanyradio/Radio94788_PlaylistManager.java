/*
 * Runs playlist loading, expanding and saving as jobs on the IntentService worker thread, chosen
 * by the LOAD, EXPAND and SAVE intent actions, and reports each outcome as a local broadcast. Each
 * step records a PlaylistStatus both in the volatile status field and in private
 * SharedPreferences, so static helpers such as getStatus() and isLoadingOrExpanding() can check
 * progress from any context. The loaded or expanded playlist is held in the static
 * currentPlaylist. EXPAND reads it as its source and SAVE writes it out, so both succeed only
 * after a LOAD or setCurrentPlaylist() has filled it. A CANCEL action is caught in
 * onStartCommand() on the main thread, which flags the running loader or expander while a job is
 * still in progress.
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

public class Radio94788_PlaylistManager extends IntentService
{
    private LocalBroadcastManager	broadcaster;
    /**
     * In-memory copy of the last value passed to setStatus(); onDestroy() and every broadcast read
     * this field rather than the preferences.
     */
    private volatile PlaylistStatus			status = PlaylistStatus.UNKNOWN;

    /**
     * The loader and expander fields hold the job now running on the worker thread, so
     * onStartCommand() and onDestroy(), which run on the main thread, can cancel it; volatile
     * makes those cross-thread writes visible.
     */
    private volatile Playlist.PlaylistExpander	expander;
    private volatile Playlist.PlaylistLoader		loader;
    /**
     * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before expanding.
     */
    private volatile boolean			cancelled;

    /**
     * Static, so it stays set for the life of the process, across service instances, and is shared
     * with callers through getCurrentPlaylist() and setCurrentPlaylist().
     */
    private static Playlist		currentPlaylist;


    public Radio94788_PlaylistManager()
    {
        super("Radio94788_PlaylistManager");
    }

    /**
     * Builds a LOAD intent aimed at this service but does not start it. The zero max age turns off
     * the staleness check in loadPlaylist(), because that check runs only when maxAge > 0.
     */
    static Intent	newLoadIntent(Context context, String filename)
    {
        Intent		i = new Intent("com.pridetia.germanyradio.Radio94788.PlaylistManager.action.LOAD", null, context, Radio94788_PlaylistManager.class);

        i.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);  // so we won't want to bother checking its age
        return(i);
    }

    /**
     * Reads back the name that setStatus() committed under the same file and key, and returns
     * UNKNOWN when nothing has been stored yet. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus	getStatus(ContextWrapper context)
    {
        PlaylistStatus		status = PlaylistStatus.UNKNOWN;
        SharedPreferences	prefs = context.getSharedPreferences("com.pridetia.germanyradio.Radio94788.PlaylistManager", MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS"))
        {
            String	name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(name);
        }
        return(status);
    }

    /**
     * Returns the prefix shared by this service's action and broadcast strings, such as
     * action.LOAD and broadcast.ERROR.
     */
    public static String	getActionPrefix()
    {
        return("com.pridetia.germanyradio.Radio94788.PlaylistManager.");
    }

    static Playlist	getCurrentPlaylist()
    {
        return(currentPlaylist);
    }

    static void		setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean	isExpanding(ContextWrapper context)
    {
        return(getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean	isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus	status = getStatus(context);

        return((status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING));
    }

    static boolean		isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus	status = getStatus(context);

        return((status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING));
    }

    //-----------------------------------------------------------------------------------------
    // IPC
    //-----------------------------------------------------------------------------------------

    private void		setStatus(PlaylistStatus status)
    {
        // persist the new status so it can be read back through getStatus()

        this.status = status;

        // commit() writes synchronously, so a getStatus() call made after setStatus() returns sees
        // the new value.
        SharedPreferences	prefs = getSharedPreferences("com.pridetia.germanyradio.Radio94788.PlaylistManager", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor		edit = prefs.edit();

            if (edit != null)
            {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends broadcast.ERROR with whichever of filename and playlistId is non-null. STATUS is taken
     * from the status field, so callers set the failure status first, as every caller here does.
     */
    private void		broadcastError(String filename, String playlistId)
    {
        Intent		i = new Intent();

        if (filename != null)
        {
            i.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            i.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        i.setAction("com.pridetia.germanyradio.Radio94788.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS", status.name());
        broadcaster.sendBroadcast(i);
    }

    //-----------------------------------------------------------------------------------------
    // IntentService
    //-----------------------------------------------------------------------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast in this class goes through this LocalBroadcastManager, so they are
        // delivered only to receivers registered in this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is not cancelled while the status is SAVING, because then the loader field
        // holds the saving loader from savePlaylist(). Any other pending or running loader is
        // marked CANCELLED directly through its state field.
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
      // Runs on the main thread before the intent is queued, so CANCEL can reach a job already
      // running in onHandleIntent(); handled only from the queue, it would wait until that job
      // finished.
      if ((intent != null) &&
          "com.pridetia.germanyradio.Radio94788.PlaylistManager.action.CANCEL".equals(intent.getAction()))
      {
          // abort immediately
          cancelled = true;
          if (loader != null)
          {
              loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
          }
          if (expander != null)
          {
              expander.cancel();
          }
          // we should do this to let Android know that we no longer want to run
          stopSelf();
      }
      // The CANCEL intent is still passed to the superclass, which queues it, and it then reaches
      // onHandleIntent() as a no-op.
      return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // cancellable IntentService that loads, expands and saves playlists
        if (intent != null)
        {
            final String	action = intent.getAction();

            if ("com.pridetia.germanyradio.Radio94788.PlaylistManager.action.LOAD".equals(action))
            {
                Playlist	playlist = null;
                String filename = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME");
                // Without the MAX_AGE extra, the age limit defaults to one day (86400000 ms);
                // newLoadIntent() always sends 0.
                long	maxAge = intent.getLongExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                setStatus(PlaylistStatus.LOADING);
                // A null or empty filename skips loading entirely and ends with ERROR_LOADING and
                // an ERROR broadcast.
                if ((filename != null) && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);
                    // onDestroy() could have been called now, but we won't know it
                    if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled()))
                    {
                        // Cancellation takes priority over the result: even a playlist that did
                        // load is dropped here and not stored in currentPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)  // playlist could be null after a successful load but if it was STALE
                    {
                        // broadcast the loaded playlist's id
                        if (playlist != null)
                        {
                            Intent		i = new Intent();

                            i.setAction("com.pridetia.germanyradio.Radio94788.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist() gets this playlist.
                            currentPlaylist = playlist;
                            i.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        // load failed or we returned null because stale
                        Intent		i = new Intent();

                        i.setAction("com.pridetia.germanyradio.Radio94788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS carries whatever loadPlaylist() left, for example STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell an outdated file from
                        // a read failure.
                        i.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(i);
                        return;
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.pridetia.germanyradio.Radio94788.PlaylistManager.action.EXPAND".equals(action))
            {
                Playlist	playlist = null;
                Playlist	source;

                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist already in currentPlaylist; without one it ends with
                // ERROR_EXPANDING and an ERROR broadcast that has no id.
                source = currentPlaylist;
                if (source != null)
                {
                    // The source id is kept so the error broadcasts below still name the playlist
                    // that failed to expand.
                    final String	oldPlaylistId = source.id;
                    int	filesResId, titlesResId, descriptionsResId, trackTypesResId;
                    String			filename;
                    boolean			saveAfterExpanding;

                    // A missing resource-id extra defaults to 0, and that value is passed
                    // unchanged to getStringArray().
                    filesResId = intent.getIntExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME");
                    // Saving requires both a non-empty filename and the SAVE_AFTER_EXPANDING
                    // extra. A null filename still passes this test, and savePlaylist() then
                    // reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked once before expanding; a cancel that arrives during expand() is seen
                    // later through expander.isCancelled().
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else if (source != null)
                    {
                        Resources	res = getResources();

                        if (res != null)
                        {
                            // Stored in the field before expand() runs, so a CANCEL intent or
                            // onDestroy() can call cancel() on it mid-expansion.
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null)
                            {
                                String[]	files = res.getStringArray(filesResId);
                                String[]	titles = res.getStringArray(titlesResId);
                                String[]	descriptions = res.getStringArray(descriptionsResId);
                                String[]	trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander	playlistExpander = expander;

                                // copy the source settings of the current playlist to the expander
                                playlistExpander.description = source.description;
                                playlistExpander.category = source.category;
                                playlistExpander.author = source.author;
                                playlistExpander.image = source.image;

                                // expand() takes the four resource arrays, and build() produces
                                // the new Playlist whose id PLAYLIST_EXPANDED reports.
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion discards any built playlist, so currentPlaylist
                    // keeps the source.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the source playlist; currentPlaylist is
                        // switched to the expanded one only afterwards.
                        AudioService.onPlaylistExpanded(source);
                        // broadcast the expanded playlist's id
                        if (playlist != null)
                        {
                            Intent		i = new Intent();

                            i.setAction("com.pridetia.germanyradio.Radio94788.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                        // The save runs on this same worker thread after the EXPANDED broadcast,
                        // so its SAVING, SAVED or ERROR_SAVING status replaces EXPANDED.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.pridetia.germanyradio.Radio94788.PlaylistManager.action.SAVE".equals(action))
            {
                String	filename = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME");

                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; savePlaylist() reports a null playlist or
                // a null or empty filename as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }

            else if ("com.pridetia.germanyradio.Radio94788.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand()
            }
        }
    }


    //-----------------------------------------------------------------------------------------
    // Loading and saving
    //-----------------------------------------------------------------------------------------

    // load a playlist from the specified filename; returns null if it is missing, stale or could not be read
    private Playlist	loadPlaylist(String filename, long maxAge)
    {
        Playlist	playlist = null;

        // Kept in the field during load(), so onStartCommand() or onDestroy() can mark it
        // CANCELLED while this thread waits.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            PlaylistStatus	fail;

            try
            {
                // Taken before load(), so time spent loading does not count toward the age.
                final long		currentTime = System.currentTimeMillis();

                // load() reads the file and its timestamp. FileNotFoundException is caught before
                // IOException, its superclass, so a missing file reports NOT_FOUND rather than
                // ERROR_LOADING.
                loader.load(this, filename);
                // This path returns null. A failure that was not cancelled is reported as
                // ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // A cancelled load returns null with the status still LOADING;
                    // onHandleIntent() then replaces it with CANCELLED_LOADING.
                    if (!loader.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return(null);
                }

                // For example, a playlist loaded 25 hours ago with maxAge 86400000 (24 hours) has
                // an age over maxAge and is STALE. An age below zero means timestamp lies
                // after now, and that is also STALE.
                long	age = currentTime - loader.timestamp;

                // check age restrictions
                if ((maxAge > 0) &&
                    // if the age is negative or the playlist is too old, don't even attempt to parse
                    ((age < 0) || (age > maxAge)))
                {
                    // With maxAge 0, as newLoadIntent() sends, this check is skipped and any
                    // timestamp is accepted. The null returned here makes onHandleIntent()
                    // broadcast PLAYLIST_NOT_LOADED with status STALE.
                    setStatus(PlaylistStatus.STALE);
                    return(null);
                }
                playlist = loader.getPlaylist(this);
                // FRESH is set only when getPlaylist() returns without an IOException.
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the load here, before onHandleIntent() checks for
                // cancellation.
                AudioService.onPlaylistLoaded(playlist);
                return(playlist);
            }
            catch (FileNotFoundException e)
            {
                // no saved playlist file exists
                fail = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                fail = PlaylistStatus.ERROR_LOADING;
            }
            // Both catch paths reach this line with fail set, and the method then returns the
            // still-null playlist.
            setStatus(fail);
        }
        return(playlist);
    }

    /**
     * Writes playlist to filename through a PlaylistLoader that wraps it, and reports the outcome
     * as PLAYLIST_SAVED or broadcast.ERROR. A null playlist, or a null or empty filename, fails at
     * once with ERROR_SAVING.
     */
    private void	savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field. While the status is SAVING, onDestroy() leaves this loader
        // alone, but a CANCEL intent still sets its state to CANCELLED.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null)
        {
            try
            {
                loader.save(this, filename);
                // SAVED is committed before the broadcast, so receivers that call getStatus()
                // already see it.
                setStatus(PlaylistStatus.SAVED);
                Intent		i = new Intent();

                i.setAction("com.pridetia.germanyradio.Radio94788.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(i);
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
