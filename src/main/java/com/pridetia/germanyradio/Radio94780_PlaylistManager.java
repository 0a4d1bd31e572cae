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

// Service that performs playlist-related actions in background.
public class Radio94780_PlaylistManager extends IntentService {

  public Radio94780_PlaylistManager() {
    super("Radio94780_PlaylistManager");
  }
  
  // Returns the prefix of this service's action and broadcast names.
  public static String getActionPrefix() {
    // Action and broadcast names are built from this prefix; the EXTRA_ names use a different
    // prefix, so changing it does not rename any extra.
    return "com.pridetia.germanyradio.Radio94780.PlaylistManager.";
  }

  // Name of the shared preferences that hold the last status.
  private static final String PREFERENCES_NAME =
    "com.pridetia.germanyradio.Radio94780.PlaylistManager";

  // This IntentService handles these actions.
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  // Value for the ACTION_EXPAND extra.
  static final String EXTRA_FILES_RES_ID =
    "com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID";
  // Value for the ACTION_EXPAND extra.
  static final String EXTRA_TITLES_RES_ID =
    "com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID";
  // Value for the ACTION_EXPAND extra.
  static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  // Value for the ACTION_EXPAND extra.
  static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  // Name of the playlist file to load, save or save after expanding.
  // Also sent back with the broadcasts.
  static final String EXTRA_FILENAME =
    "com.pridetia.germanyradio.PlaylistManager.extra.FILENAME";
  // Name of a PlaylistStatus element, sent with ACTION_ERROR and ACTION_PLAYLIST_NOT_LOADED.
  static final String EXTRA_STATUS = "com.pridetia.germanyradio.PlaylistManager.extra.STATUS";
  // The ACTION_LOAD extra that specifies in millisecond how old the playlist can be.
  static final String EXTRA_MAX_AGE_MILLISECONDS =
      "com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
  // Value for the ACTION_PLAYLIST_EXPANDED, ACTION_PLAYLIST_LOADED and ACTION_ERROR extra.
  static final String EXTRA_PLAYLIST_ID =
    "com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID";
  // The ACTION_EXPAND extra that specifies whether the expanded playlist must be 
  // saved to EXTRA_FILENAME.
  static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


  // Broadcast action for a broadcast Intent that reports a loaded playlist.
  static final String ACTION_PLAYLIST_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  // Broadcast action for a broadcast Intent that reports failure when loading a playlist.
  static final String ACTION_PLAYLIST_NOT_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  // Broadcast action for a broadcast Intent that reports a saved playlist.
  static final String ACTION_PLAYLIST_SAVED =
      getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  // Broadcast action for a broadcast Intent that reports an expanded playlist.
  static final String ACTION_PLAYLIST_EXPANDED =
      getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  // Broadcast action for a broadcast Intent that reports a playlist operation error.
  static final String ACTION_ERROR =
      getActionPrefix() + "broadcast.ERROR";

  private LocalBroadcastManager broadcastManager;

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // loader also holds the handler used by savePlaylist, so while SAVING it is left alone and the
    // save runs to the end; only a load is cancelled here.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning()))
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  // Cancel requests are handled here at once, not queued behind the running work.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = null;
    if (intent != null) {
      action = intent.getAction();
      // This runs on the main thread while onHandleIntent may be running on the worker thread,
      // which is why cancelled, loader and expander are volatile.
      if (ACTION_CANCEL.equals(action)) {
        // Never set back to false, so later loads and expansions handled by this service instance
        // also end as cancelled.
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();  // stops also service's command processing
        return super.onStartCommand(intent, flags, startId);
      } 
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // The current playlist is replaced only if the playlist file is loaded successfully.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      long maxAgeMilliseconds = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECONDS, android.text.format.DateUtils.DAY_IN_MILLIS);
      Playlist loadedPlaylist = null;
      // A null or empty name fails at once with ERROR_LOADING, before any file access.
      if (filename != null && !"".equals(filename))
        loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
      else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      // Checked after loading, so a cancel that arrives during the load discards even a successful
      // result and the current playlist is kept.
      if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (loadedPlaylist != null) {
        Intent playlistLoadedIntent = new Intent();
        playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before broadcasting so receivers calling getCurrentPlaylist already see the new
        // playlist.
        setCurrentPlaylist(loadedPlaylist);
        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        broadcastManager.sendBroadcast(playlistLoadedIntent);
      }
      else {
        Intent playlistNotLoadedIntent = new Intent();
        playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Holds the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
      }
    }
    else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist currentPlaylist = getCurrentPlaylist();
      String currentPlaylistId = null;
      if (currentPlaylist != null)
        currentPlaylistId = currentPlaylist.id;
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // Each id defaults to 0 when missing, which is not a valid resource id, so callers must
      // supply all four arrays.
      int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      boolean saveAfterExpanding = false;
      // A null filename still reads the flag; savePlaylist then rejects it and reports
      // ERROR_SAVING.
      if (!"".equals(filename)) {
        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      }
      
      Playlist expandedPlaylist = null;
      Resources res = null;
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylist.id);
        return;
      }
      else if (currentPlaylist != null)
        res = getResources();
      if (res != null) {
        // Stored in the field before tracks are added so onStartCommand and onDestroy can cancel
        // it during the expansion.
        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
        if (expander != null) {
          String[] files = res.getStringArray(files_res_id);
          String[] titles = res.getStringArray(titles_res_id);
          String[] descriptions = res.getStringArray(descriptions_res_id);
          String[] trackTypes = res.getStringArray(track_types_res_id);
          // Set the overall playlist data.
          expander.category = currentPlaylist.category;
          expander.author = currentPlaylist.author;
          expander.description = currentPlaylist.description;
          expander.image = currentPlaylist.image;
          expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
        }
      }
      // A cancel during expand discards the built playlist and the current playlist stays
      // unexpanded.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylistId);
        return;
      }
      if (expandedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(currentPlaylist);
        if (expandedPlaylist != null) {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          setCurrentPlaylist(expandedPlaylist);
          expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          broadcastManager.sendBroadcast(expandedIntent);
        }
      }
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, currentPlaylistId);
        return;
      }
      // Saving starts only after the expanded broadcast, so receivers get PLAYLIST_EXPANDED before
      // PLAYLIST_SAVED or ERROR_SAVING.
      if (saveAfterExpanding)
        savePlaylist(expandedPlaylist, filename);
    }
    else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // A null current playlist or a null or empty filename ends in ERROR_SAVING and an error
      // broadcast.
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saves the current playlist.
      savePlaylist(getCurrentPlaylist(), filename);
    }
    else if (ACTION_CANCEL.equals(action)) {
      // Already handled in onStartCommand().
    }
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context, 
        Radio94780_PlaylistManager.class);
    loadIntent.putExtra(Radio94780_PlaylistManager.EXTRA_FILENAME, filename);
    // Max age 0 disables the staleness check, so a saved playlist of any age is loaded.
    loadIntent.putExtra(Radio94780_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, 
        (long) 0);
    return loadIntent;
  }

  /**
   * Static so the playlist outlives this service instance, which stops once its queue is empty;
   * every component in the process shares it.
   */
  private static Playlist currentPlaylist;
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  // The latest file handler and expander, kept so that they can be cancelled.
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * In-memory copy read by broadcastError; other components read the stored copy through
   * getStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // Reads the last status stored in the shared preferences.
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences data = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (data != null && data.contains("STATUS")) { 
      String statusName = data.getString("STATUS", 
          PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException for a name with no matching constant, so renaming
      // a PlaylistStatus constant breaks reading a status stored under the old name.
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  // Keeps the status in memory and stores it in the shared preferences.
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences data = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (data != null) {
      SharedPreferences.Editor editor = data.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so the stored status is current before any broadcast that
        // follows.
        editor.commit();
      }
    }
  }

  /**
   * These read the stored status, which keeps its last value after the service stops.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  // Loads the playlist from the given file.
  // Returns null if loading is cancelled or fails, or if maxAgeMilliseconds is positive and
  // the playlist is older than that.
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      Playlist playlist = null;
      try {
        // Taken before loading so load time does not add to the age. Example: max age 86,400,000
        // ms and a timestamp 90,000,000 ms before timeNow give STALE.
        long timeNow = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled load returns null without setting a status, so the status stays LOADING.
        if (loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if (loader.isCancelled() || loader.hasFailed())
          return playlist;
        long playlistAge = timeNow - loader.timestamp;
        // A negative age, from a timestamp later than now, is also treated as stale.
        if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told only about playlists that passed the age check.
        AudioService.onPlaylistLoaded(playlist);  
        return playlist;
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }

  // Saves the playlist to the given file and broadcasts the outcome.
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)){
      setStatus(PlaylistStatus.SAVING);
      // Assigned to loader so onDestroy, seeing SAVING, lets this save finish.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);  
        playlistSavedIntent.putExtra(Radio94780_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached when an argument is missing or the save throws IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    // No playlist ID is available in this case.
    broadcastError(filename, null);
  }
  
  private volatile boolean cancelled;
  
  // Broadcasts an error with the current status, and the filename and playlist ID when known.
  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(ACTION_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Callers set the status first; its name is what receivers get.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);    
    broadcastManager.sendBroadcast(errorIntent);      
  }

}
