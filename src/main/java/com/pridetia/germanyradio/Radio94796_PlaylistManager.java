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

/**
 * An {@link IntentService} subclass for loading and saving playlist data asynchronously. 
 */
public class Radio94796_PlaylistManager extends IntentService {
	
	/**
	 * Static, so the playlist outlives any one service instance and stays readable through
	 * getCurrentPlaylist() after the service stops.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written on the worker thread and read from the main thread in onDestroy(). setStatus()
	 * mirrors it to SharedPreferences so the static status queries can see it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set on the main thread in onStartCommand() and polled on the worker thread. Nothing resets
	 * it, so once set it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Constructor
	 */
	public Radio94796_PlaylistManager() {
		super("Radio94796_PlaylistManager");
	}
	
	/**
	 * Create an Intent which when passed to this Service will trigger the loading of the playlist with the stated
	 * filename.
	 * 
	 * @param context The context that is creating the intent.
	 * @param filename The filename of the playlist that is being loaded.
	 * @return An intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = null;
		// Must match the LOAD action tested in onHandleIntent(), or the intent is ignored.
		final String ACTION = "com.pridetia.germanyradio.Radio94796.PlaylistManager.action.LOAD";
		
		// Construct the intent
		loadIntent = new Intent(ACTION, null, context, Radio94796_PlaylistManager.class);
		
		// Add the filename and a max age of zero, which disables the age check:
		loadIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return loadIntent;
	}
	
	// Method to load a playlist
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		try {
			if(loader != null) {
				final long TIME_BEFORE_LOAD = System.currentTimeMillis();
				
				loader.load(Radio94796_PlaylistManager.this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from just before the read, so read time does not count. A
					// negative age means the stored timestamp is in the future.
					final long AGE_MILLISECS = TIME_BEFORE_LOAD - loader.timestamp;
									
					// With the one-day default (86,400,000 ms), a file saved 25 hours earlier is
					// 90,000,000 ms old and counts as STALE. A maxAgeMillis of zero or less skips
					// the check.
					if(maxAgeMillis > 0L && (AGE_MILLISECS < 0L || AGE_MILLISECS > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(Radio94796_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);

						// Pass the newly loaded playlist on to the audio service:
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch(FileNotFoundException fSEx) {
			PlaylistStatus status = PlaylistStatus.NOT_FOUND;
			setStatus(status);
		}
		catch(IOException iOEx) {
			iOEx.printStackTrace();
			
			PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
			setStatus(status);
		}
		
		return playlist;
	}
	
	// Get the status of this Service:
	static PlaylistStatus readStatus(ContextWrapper contextWrap) {
		// UnknownUNKNOWN is returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Read the status:
		SharedPreferences prefs = contextWrap.getSharedPreferences("com.pridetia.germanyradio.Radio94796.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {		
			String key = "STATUS";
			String value = PlaylistStatus.UNKNOWN.name();
			value = prefs.getString(key, value); 
			// valueOf throws IllegalArgumentException if the stored text is not a current constant
			// name, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(value);
			
		}
		
		return status;
	}
	
	/**
	 * @return The action prefix used in action constants in this class and the Intent action constants for which
	 *         instances of this class will listen.
	 */
	public static String getActionPrefix() {
		return "com.pridetia.germanyradio.Radio94796.PlaylistManager.";
	}
	
	/**
	 * @param playlist The pre-loaded Playlist with which this Service should be populated.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Save a playlist
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(Radio94796_PlaylistManager.this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				final String ACTION = "com.pridetia.germanyradio.Radio94796.PlaylistManager.broadcast.PLAYLIST_SAVED";
				
				intent.setAction(ACTION);
				intent.addCategory(Intent.CATEGORY_DEFAULT);    
				
				// Add the playlist saved info:
				intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
				
				broadcastManager.sendBroadcast(intent);
				// Returns early so a successful save never reaches the error path below.
				return;
			}
			catch(IOException iOEx) {
				iOEx.printStackTrace();
			}
		}
		
		PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
		setStatus(status);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates both the field and the shared preferences. commit() writes synchronously, so
	 * readStatus() sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.pridetia.germanyradio.Radio94796.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				// Add the status:
				String key = "STATUS";
				String value = status.name();
				editor.putString(key, value); 
				
				// Commit the settings:
				editor.commit();
			}
		}
	}
	
	// Method to broadcast a playlist-related error
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		final String ACTION = "com.pridetia.germanyradio.Radio94796.PlaylistManager.broadcast.ERROR";
		
		intent.setAction(ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);    
		
		// Add the status:
		String statusName = status.name();
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS", statusName);
		
		// Add the filename if there was one:
		if(filename != null) {
			intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
		}
		
		// Add the playlist ID if there was one:
		if(playlistID != null) {
			intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * @return The current Playlist if there is one; else null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * @return true if the indicated Service is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrap) {
		return readStatus(contextWrap) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param contextWrap A ContextWrapper relevant to the query.
	 * @return true if the playlist manager is currently either loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrap) {
		PlaylistStatus status = readStatus(contextWrap);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrap) {
		PlaylistStatus status = readStatus(contextWrap);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not cut off mid-write. Only pending
		// or running loads are cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String ACTION = intent.getAction();
			
			if("com.pridetia.germanyradio.Radio94796.PlaylistManager.action.LOAD".equals(ACTION)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String FILENAME = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME");
				
				// One day: 24 h × 3,600,000 ms = 86,400,000 ms. Used only when the extra is
				// absent, since createLoadIntent() always supplies 0.
				final long MAX_AGE_MILLISECS_DEFAULT = (60L * 60L * 24L * 1000L);
				final long MAX_AGE_MILLISECS_EXTRA = intent.getLongExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_AGE_MILLISECS_DEFAULT); 
				final long MAX_AGE = MAX_AGE_MILLISECS_EXTRA;
				
				if(FILENAME != null && !"".equals(FILENAME)) {
					Playlist p = loadPlaylist(FILENAME, MAX_AGE);
					
					// Analyze the results of attempting to load the playlist:
					if(!cancelled) {
						if(loader == null || !loader.isCancelled()) {
							if(expander == null || !expander.isCancelled()) {							
								if(p != null) {	
									if(p != null) {
										Intent intent2 = new Intent();
										final String BROADCAST_ACTION = "com.pridetia.germanyradio.Radio94796.PlaylistManager.broadcast.PLAYLIST_LOADED";
										
										intent2.setAction(BROADCAST_ACTION);
										intent2.addCategory(Intent.CATEGORY_DEFAULT);    
										
										// Update the current playlist:
										currentPlaylist = p;
										
										// Add the loaded playlist's information
										// Add the filename:
										intent2.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", FILENAME);
										
										// Add the playlist ID:
										intent2.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID", p.id);
										
										broadcastManager.sendBroadcast(intent2);
									}
								}
								else {
									// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
									Intent intent2 = new Intent();
									final String BROADCAST_ACTION = "com.pridetia.germanyradio.Radio94796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
									
									intent2.setAction(BROADCAST_ACTION);
									intent2.addCategory(Intent.CATEGORY_DEFAULT);    
									
									// Add the status:
									String statusName = status.name();
									intent2.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS", statusName);
									
									// Add the filename:
									intent2.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", FILENAME);
									
									broadcastManager.sendBroadcast(intent2);
								}
							}
							else {
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								broadcastError(FILENAME, null);
							}
						}
						else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(FILENAME, null);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(FILENAME, null);
					}
				}
				else {
					PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(FILENAME, null);
				}
			}
			else if("com.pridetia.germanyradio.Radio94796.PlaylistManager.action.EXPAND".equals(ACTION)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever playlist is current. If there is none, the result is
				// ERROR_EXPANDING with no ID in the broadcast.
				Playlist original = currentPlaylist;
				if(original != null) {
					final String PLAYLIST_ID = original.id;
					
					// The expanded playlist, if expansion succeeds:
					Playlist expanded = null;
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					
					// Get the resource IDs:
					final int FILES_RES_ID = intent.getIntExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int TITLES_RES_ID = intent.getIntExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int DESCRIPTIONS_RES_ID = intent.getIntExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int TRACK_TYPES_RES_ID = intent.getIntExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					// Get the filename where the playlist should be saved if it is to be saved:
					final String FILENAME = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME");
					
					// Determine whether the playlist is to be saved after expanding:
					final boolean SAVE_AFTER_EXPANDING = (!"".equals(FILENAME)) && intent.getBooleanExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
					
					if(!cancelled) {
						if(original != null) {
							Resources res = this.getResources();
							if(res != null) {
								expander = new Playlist.PlaylistExpander(original.id, original.name);
								if(expander != null) {
									files = res.getStringArray(FILES_RES_ID);
									titles = res.getStringArray(TITLES_RES_ID);			
									descriptions = res.getStringArray(DESCRIPTIONS_RES_ID);			
									trackTypes = res.getStringArray(TRACK_TYPES_RES_ID);
	
									expander.description = original.description;
									expander.author = original.author;
									expander.category = original.category;
									expander.image = original.image;
									
									expanded = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else {
						PlaylistStatus status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, original.id);
						return;
					}
					
					if(expander == null || !expander.isCancelled()) {
						if(expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// Pass the original playlist on to the audio service:
							AudioService.onPlaylistExpanded(original);
							
							if(expanded != null) {
								Intent intent2 = new Intent();
								final String BROADCAST_ACTION = "com.pridetia.germanyradio.Radio94796.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
								
								intent2.setAction(BROADCAST_ACTION);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);    
								
								// Set the new playlist as the current one:
								currentPlaylist = expanded;
								
								// Add the loaded playlist's information
								// Add the playlist ID:
								intent2.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								
								broadcastManager.sendBroadcast(intent2);
							}
							
							// Save the expanded playlist if requested:
							if(SAVE_AFTER_EXPANDING) {
								// Saving after expansion replaces the EXPANDED status with SAVING,
								// then SAVED or ERROR_SAVING.
								savePlaylist(expanded, FILENAME);
							}
						}
						else {
							PlaylistStatus status = PlaylistStatus.ERROR_EXPANDING;
							setStatus(status);
							broadcastError(null, PLAYLIST_ID);
						}
					}
					else {
						PlaylistStatus status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, PLAYLIST_ID);
					}
				}
				else {
					PlaylistStatus status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
				}
			}
			else if("com.pridetia.germanyradio.Radio94796.PlaylistManager.action.SAVE".equals(ACTION)) {
				setStatus(PlaylistStatus.SAVING);     				
				// Saves the current playlist. If none has been loaded or expanded, this ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME"));
			}
			else if("com.pridetia.germanyradio.Radio94796.PlaylistManager.action.CANCEL".equals(ACTION)) {
				// Cancelling is handled in onStartCommand:
				
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String ACTION = intent.getAction();
			if("com.pridetia.germanyradio.Radio94796.PlaylistManager.action.CANCEL".equals(ACTION)) {
				cancelled = true;
				
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				
				// stopSelf() without a start ID ends the service even while other intents are
				// still queued.
				this.stopSelf();
			}
		}
		
		// The CANCEL intent is still queued here, and onHandleIntent() does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
