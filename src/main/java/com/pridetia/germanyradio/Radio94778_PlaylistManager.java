/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught in onStartCommand on the main thread. Each request moves a
 * PlaylistStatus through setStatus, which keeps it in a field and commits it to private
 * SharedPreferences so the static isLoading, isExpanding and isSaving checks can read it from any
 * context. Outcomes go out as local broadcasts, and ERROR carries the status name. A loaded or
 * expanded playlist becomes the static currentPlaylist, which EXPAND and SAVE read as their input,
 * so one must be set by a load or by setCurrentPlaylist before either can succeed.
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

/**
 * the PlaylistManager service loads, expands, and saves playlists on a background thread.
 */
public class Radio94778_PlaylistManager extends IntentService {
	/**
	 * Action names for intents and broadcasts are built from PREFS, which also names the
	 * SharedPreferences file; extras use their own prefix.
	 */
	private static final String PREFS = "com.pridetia.germanyradio.Radio94778.PlaylistManager";
	private static final String BCAST = PREFS+".broadcast.";
	
	public static final String PLAYLIST_LOADED = BCAST+"PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = BCAST+"PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = BCAST+"PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = BCAST+"PLAYLIST_SAVED";
	public static final String ERROR = BCAST+"ERROR";
	
	private static final String EXTRA = "com.pridetia.germanyradio.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA+"FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA+"FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA+"TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA+"DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA+"TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA+"MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA+"PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA+"STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA+"SAVE_AFTER_EXPANDING";
	
	private static final String ACTION = PREFS+".action.";
	public static final String ACTION_LOAD = ACTION+"LOAD";
	public static final String ACTION_EXPAND = ACTION+"EXPAND";
	public static final String ACTION_SAVE = ACTION+"SAVE";
	public static final String ACTION_CANCEL = ACTION+"CANCEL";
	
	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; this class writes it on the worker thread after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses the same fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never cleared, so every later load or expand handled by the same
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	
	public Radio94778_PlaylistManager() {
		super(Radio94778_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Sets a max age of 0, which loadPlaylist treats as accepting a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,null,context,Radio94778_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and the age check
	 * passes; every other outcome returns null, with the status set to say why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore!=null) {
			try {
				// The time is taken before loading, so the age is measured from the request and
				// not from when reading ends.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled loader leaves the status at LOADING and returns null.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					long playlistAge = now - playlistStore.timestamp;
					// A maxAge of 0 or less disables the check; otherwise the age must lie between
					// 0 and maxAge. Example: with maxAge 86,400,000 (one day), a timestamp
					// 90,000,000 ms old gives STALE, and so does a future timestamp, whose age is
					// negative.
					if(maxAge <= 0L || !(playlistAge < 0L || playlistAge > maxAge))
					{
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is its subclass; that order lets a missing file be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status last committed by setStatus, or returns UNKNOWN if none is stored; valueOf
	 * throws if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS,Context.MODE_PRIVATE);
		if (prefs!=null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return PREFS + ".";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone, so a save in progress is not marked cancelled;
		// otherwise a pending or running loader is cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (this.playlistStore!=null) {
				if (this.playlistStore.isPending() || this.playlistStore.isRunning()) {
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander!=null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			String action = intent.getAction();
			
			// LOAD fails at once on a missing or empty filename; otherwise the result is reported
			// as cancelled, loaded or not loaded.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				// what file to load
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// maximum file age
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Any of the three cancel signals overrides the load result, even when a playlist
				// was read.
				if (cancelled ||
					(playlistStore != null && playlistStore.isCancelled()) ||
					(playlistExpander!=null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(PLAYLIST_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intentBroadcast.putExtra(EXTRA_FILENAME,filename);
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
							broadcastManager.sendBroadcast(intentBroadcast);
						}
					} else {
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(PLAYLIST_NOT_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						intentBroadcast.putExtra(EXTRA_STATUS, status.name());
						intentBroadcast.putExtra(EXTRA_FILENAME,filename);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
				}
				
				return;
			}
			
			// EXPAND rebuilds currentPlaylist from four string-array resources and keeps its id,
			// name, description, category, author and image.
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				Playlist prevPlaylist = currentPlaylist;
				
				if (prevPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String prevPlaylistId = prevPlaylist.id;
				
				// A missing extra gives resource id 0, which is passed unchanged to
				// getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save needs the flag and a filename other than the empty string. A null
				// filename still sets save, and savePlaylist then reports ERROR_SAVING.
				boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, prevPlaylist.id);
					return;
				} else {
					Resources res = getResources();
					if (res!=null) {
						this.playlistExpander = new Playlist.PlaylistExpander(prevPlaylist.id,prevPlaylist.name);
						if (this.playlistExpander!=null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] types = res.getStringArray(typesResId);
							
							this.playlistExpander.description = prevPlaylist.description;
							this.playlistExpander.category = prevPlaylist.category;
							this.playlistExpander.author = prevPlaylist.author;
							this.playlistExpander.image = prevPlaylist.image;
							
							playlist = playlistExpander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				
				// The expander can be cancelled from the main thread while expand runs, and a
				// cancelled result is discarded rather than published.
				if (this.playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,prevPlaylistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(prevPlaylist);
					if (playlist!=null) {
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(PLAYLIST_EXPANDED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the save below, so the save writes
						// the expanded playlist.
						currentPlaylist = playlist;
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
					
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, prevPlaylistId);
				}
				
				return;
			}
			
			// SAVE writes whatever currentPlaylist holds; a null playlist or an empty filename
			// ends in ERROR_SAVING.
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
				
				savePlaylist(playlist,filename);
				
				return;
			}
			
			if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
				return;
			}
		}
	}
	
	/**
	 * Checks the input, writes through a new PlaylistLoader that wraps the playlist, then
	 * broadcasts either PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		
		if (playlistStore==null) {
			return;
		}
		
		try {
			playlistStore.save(this,filename);
			
			// no exception means success
			setStatus(PlaylistStatus.SAVED);
			
			Intent intentBroadcast = new Intent();
			intentBroadcast.setAction(PLAYLIST_SAVED);
			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			intentBroadcast.putExtra(EXTRA_FILENAME,filename);
			broadcastManager.sendBroadcast(intentBroadcast);
			
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		// if we arrived here, then playlistStore.save() threw an exception
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	
	/**
	 * commit writes synchronously, so the status is stored before any broadcast that follows, and
	 * receivers that call getStatus see the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS,Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString("STATUS",status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status field, so callers must call setStatus first; the
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_STATUS,status.name());
		if (filename != null) {
			intentBroadcast.putExtra(EXTRA_FILENAME,filename);
		}
		
		if (playlistId != null) {
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}
		
		broadcastManager.sendBroadcast(intentBroadcast);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs on the main thread right away, while
		// onHandleIntent would queue it behind the request in progress.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (this.playlistStore!=null) {
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistExpander!=null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		
		// The cancel intent is still passed on to super, and it reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
