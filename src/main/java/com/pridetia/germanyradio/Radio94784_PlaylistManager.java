/*
 * Runs LOAD, EXPAND and SAVE requests one at a time in onHandleIntent, and reports each outcome
 * through local broadcasts (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
 * PLAYLIST_SAVED or ERROR). CANCEL is caught earlier, in onStartCommand on the main thread, where
 * it raises a flag and cancels the loader or expander that the worker thread is using. Every
 * status change goes through setStatus, which keeps the in-memory status and the preference copy
 * in step, so readStatus, isLoading, isExpanding and isSaving work from any component. The
 * selected playlist lives in a static field that LOAD and EXPAND replace and SAVE writes out.
 * broadcastManager is set in onCreate, so every broadcast depends on onCreate having run first.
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
 * This class loads, expands and saves playlists in the background, on the
 * worker thread of this IntentService, separate from the UI and Audio Player
 * threads. It also saves its status in the shared preferences for use by
 * other services and activities.
 */
public class Radio94784_PlaylistManager extends IntentService {
	public Radio94784_PlaylistManager() {
		super("Radio94784_PlaylistManager");
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while loadPlaylist
	 * and savePlaylist replace it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * The expander of the latest EXPAND request, kept so that CANCEL and onDestroy can cancel it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistExpander builder;
	
	/******************************************************************************
	 * Private values
	 ******************************************************************************/
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the stored status, read by onDestroy and copied into broadcast extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;// Current PlaylistManager status
	
	/**
	 * Static, so the playlist outlives each service instance between requests.
	 */
	private static Playlist currentPlaylist;// The currently selected playlist
	
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() {
		return "com.pridetia.germanyradio.Radio94784.PlaylistManager.";
	}
	
	// Intent that loads the given playlist file regardless of its age
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			"com.pridetia.germanyradio.Radio94784.PlaylistManager.action.LOAD",
			null, context, Radio94784_PlaylistManager.class);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so the staleness check
		// is skipped.
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when the preferences are missing or hold no STATUS key, and a stored name
	 * that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.
			getSharedPreferences("com.pridetia.germanyradio.Radio94784.PlaylistManager", MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS")) {
			String statusString = settings.getString("STATUS",
				PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here, and isSaving counts it as saving too.
		return ((status == PlaylistStatus.LOADING) 
			|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) 
			|| (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * commit() writes synchronously, so other components that call readStatus see the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(
			"com.pridetia.germanyradio.Radio94784.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio94784_PlaylistManager.currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService would only reach a queued CANCEL after the current request finished, so it
		// is acted on here, on the main thread, while that work is still running.
		if ((intent != null) && "com.pridetia.germanyradio.Radio94784.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			this.stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent later ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress its loader is not marked cancelled, so the save is not
		// flagged.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isPending() 
					|| storage.isRunning()) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isPending() 
				|| builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pridetia.germanyradio.Radio94784.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
					"com.pridetia.germanyradio.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the default max age is one day; createLoadIntent
				// passes 0 instead.
				final long maxAgeMillis = intent
					.getLongExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				Playlist newPlaylist = null;
				// A null or empty filename ends with ERROR_LOADING, and when the name is null the
				// error broadcast carries no filename.
				if ((filename != null) && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAgeMillis);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation wins over any result, so a playlist that did load is dropped and
				// currentPlaylist stays unchanged.
				if (cancelled 
					|| ((storage != null) && storage.isCancelled()) 
					|| ((this.builder != null) && this.builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (newPlaylist != null) {
					// New playlist loaded
					if ((newPlaylist != null)) {
						// Let the app's receivers know that a new
						// playlist has been loaded
						final Intent newIntent = new Intent();
						newIntent.setAction(
							"com.pridetia.germanyradio.Radio94784.PlaylistManager.broadcast.PLAYLIST_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so receivers that call getCurrentPlaylist
						// already get the new playlist.
						currentPlaylist = newPlaylist;
						// Pass the filename to the receivers
						newIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME",
							filename);
						// Pass the playlist ID to the receivers
						newIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID",
							newPlaylist.id);
						broadcastManager.sendBroadcast(newIntent);
					}
				}
				else {
					// No playlist found to load
					final Intent newIntent = new Intent();
					newIntent.setAction(
						"com.pridetia.germanyradio.Radio94784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Pass the status and the filename to the receivers
					newIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS",
						status.name());
					newIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME",
						filename);
					broadcastManager.sendBroadcast(newIntent);
				}
			}
			else if ("com.pridetia.germanyradio.Radio94784.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a concurrent setCurrentPlaylist cannot change the source
				// during expansion.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String currentPlaylistId = oldPlaylist.id;
					Playlist newPlaylist = null;
					// Each missing extra gives id 0, and getStringArray rejects id 0 with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(
						"com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
						"com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
						"com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
						"com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra(
						"com.pridetia.germanyradio.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean save = (!"".equals(saveFilename) && intent
						.getBooleanExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist != null ? oldPlaylist.id
								: null);
						return;
					}
					else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							this.builder = new Playlist.PlaylistExpander(
								oldPlaylist.id, oldPlaylist.name);
							if (this.builder != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source's description, category,
								// author and image.
								this.builder.description = oldPlaylist.description;
								this.builder.category = oldPlaylist.category;
								this.builder.author = oldPlaylist.author;
								this.builder.image = oldPlaylist.image;
								newPlaylist = this.builder.expand(files, 
										titles, descriptions, trackTypes).build();
							}
						}
					}
					// The cancel check comes first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build() returned a playlist.
					if ((this.builder != null) && this.builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the old playlist before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if ((newPlaylist != null)) {
							final Intent newIntent = new Intent();
							newIntent.setAction(
								"com.pridetia.germanyradio.Radio94784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							newIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID",
								newPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						// The save starts only after the EXPANDED broadcast, so the status then
						// moves on to SAVING, and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(newPlaylist, saveFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else {
					// There is no current playlist to expand, so the error carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.pridetia.germanyradio.Radio94784.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Whatever currentPlaylist holds is saved, and a null playlist leads to
				// ERROR_SAVING in savePlaylist.
				Playlist newPlaylist = currentPlaylist;
				String filename = intent.getStringExtra(
					"com.pridetia.germanyradio.PlaylistManager.extra.FILENAME");
				savePlaylist(newPlaylist, filename);
			}
			else if ("com.pridetia.germanyradio.Radio94784.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load was not cancelled, did not fail and gave a fresh file;
	 * otherwise it returns null with the status set. With a one-day max age (86,400,000 ms), a
	 * file stamped two days ago has fileAge 172,800,000, which is STALE, and a timestamp in the
	 * future gives a negative age, which is STALE too.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		// A new loader for each call, stored in the field so that CANCEL can reach it.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Taken before load() so the time spent loading does not add to the file's age.
				long now = System.currentTimeMillis();
				storage.load(this,filename);
				// A load that was cancelled but did not fail leaves the status at LOADING; the
				// caller then sees isCancelled and reports CANCELLED_LOADING.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long fileAge = now 
						- storage.timestamp;
					if ((maxAgeMillis > 0L)
						&& ((fileAge < 0L) 
						|| (fileAge > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						newPlaylist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
				else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass, and it sets the separate NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	/**
	 * saved becomes true only when save() returns without an exception, so a null playlist, a null
	 * or empty filename, or an IOException each end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing storage lets onDestroy see this loader, and because the status is SAVING,
			// onDestroy leaves it running.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this,filename);
					saved = true;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				if (saved) {
					setStatus(PlaylistStatus.SAVED);
					final Intent newIntent = new Intent();
					newIntent.setAction(
						"com.pridetia.germanyradio.Radio94784.PlaylistManager.broadcast.PLAYLIST_SAVED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME",
						filename);
					broadcastManager.sendBroadcast(newIntent);
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Reads the status field, so callers set the status first; the filename and playlist id extras
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String currentPlaylistId) {
		final Intent newIntent = new Intent();
		newIntent.setAction("com.pridetia.germanyradio.Radio94784.PlaylistManager.broadcast.ERROR");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			newIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
		}
		if (currentPlaylistId != null) {
			newIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID",
				currentPlaylistId);
		}
		broadcastManager.sendBroadcast(newIntent);
	}
}
