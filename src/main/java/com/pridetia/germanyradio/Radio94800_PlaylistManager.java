/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent picks the work from the intent
 * action: LOAD reads a file through PlaylistLoader, EXPAND builds a fuller playlist from
 * string-array resources with PlaylistExpander, and SAVE writes the current playlist through a
 * loader. The playlist passes between requests in the static currentPlaylist, so EXPAND and SAVE
 * act on whatever the last LOAD or EXPAND left there. Every status change goes through setStatus,
 * which also persists it so that the static status queries can read it from other components.
 * CANCEL is handled in onStartCommand on the main thread, which flags the running loader or
 * expander and stops the service.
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

public class Radio94800_PlaylistManager extends IntentService
{
	/**
	 * Shared by all instances and by callers of getCurrentPlaylist and setCurrentPlaylist; a
	 * successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by CANCEL on the main thread and read on the worker thread, hence volatile; once set, it
	 * blocks the results of later LOAD and EXPAND requests handled by this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Replaced by each load and each save, so onStartCommand and onDestroy reach whichever loader
	 * ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast send its name.
	 */
	private volatile PlaylistStatus status;
	
	public Radio94800_PlaylistManager()
	{
		super("Radio94800_PlaylistManager");
		// Only the field is reset here; a persisted status left by an earlier instance stays in
		// preferences until the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Puts a max age of 0, which loadPlaylist treats as no age limit, so any readable file is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent loadIntent = new Intent("com.pridetia.germanyradio.Radio94800.PlaylistManager.action.LOAD", null, context, Radio94800_PlaylistManager.class);
		loadIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", fileName);
		loadIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return loadIntent;
	}
	
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if(loader != null)
		{
			try
			{
				long timeRequested = System.currentTimeMillis();
				loader.load(this, fileName);
				
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// Age is measured from just before load() started: with maxAge one day and a
					// file timestamp an hour earlier, age is 3600000 and the playlist is FRESH,
					// while a timestamp later than the request gives a negative age and STALE.
					long age = timeRequested - loader.timestamp;
					
					if((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service hears of the new playlist before onHandleIntent sends
						// the PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist); // send the word to the audio service
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null when the file is stale, missing, unreadable or the load was cancelled. In the last
		// case the status is left as the caller set it.
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so any component with a context can query it without binding to
	 * the service; with no saved value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.pridetia.germanyradio.Radio94800.PlaylistManager", Context.MODE_PRIVATE);
		
		if((sharedPrefs != null) && sharedPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Returns the common start of the action and broadcast names used by this service.
	 */
	public static String getPrefix()
	{
		return("com.pridetia.germanyradio.Radio94800.PlaylistManager.");
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist to filename and broadcasts PLAYLIST_SAVED with the filename; a null
	 * playlist, a null or empty filename or an IOException instead leaves ERROR_SAVING and sends
	 * the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		
		if((playlist != null) && (filename != null) && !filename.equals(""))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader == null)
				return;
			
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.pridetia.germanyradio.Radio94800.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				saved = true;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		// saved stays false on every path that skipped or failed the write, so all of them share
		// this one error report.
		if(!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so the stored value is already current when any broadcast
	 * sent after this call is received.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.pridetia.germanyradio.Radio94800.PlaylistManager", Context.MODE_PRIVATE);
		
		if(sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the status field as it stands, so callers set the status first;
	 * fileName and playlistId are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pridetia.germanyradio.Radio94800.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS", status.name());
		
		if(fileName != null)
			broadcastIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", fileName);
		
		if(playlistId != null)
			broadcastIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return(getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created in onCreate rather than in the constructor, because the service context is only
		// attached by the time onCreate runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader used for saving is left running so a save is not cut short. Only pending or
		// running loads are cancelled.
		if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		// Unlike the loader, a pending or running expander is cancelled whatever the status.
		if((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			
			if("com.pridetia.germanyradio.Radio94800.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME");
				// An intent without this extra gets a one-day limit; createLoadIntent always
				// supplies 0 instead.
				long maxAge = intent.getLongExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				
				// A null or empty filename fails at once, without creating a loader.
				if(filename != null && !filename.equals(""))
					playlist = loadPlaylist(filename, maxAge);
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A loader cancelled during load() blocks the result. A cancelled expander from an
				// earlier EXPAND also blocks it.
				if(!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
				{
					// A null playlist leads to PLAYLIST_NOT_LOADED, whose status extra (STALE,
					// NOT_FOUND or ERROR_LOADING) tells receivers why.
					if(playlist != null)
					{
						if(playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pridetia.germanyradio.Radio94800.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is updated before sending, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.pridetia.germanyradio.Radio94800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			
			else
				if("com.pridetia.germanyradio.Radio94800.PlaylistManager.action.EXPAND".equals(action))
				{
					setStatus(PlaylistStatus.EXPANDING);
					// The reference is read once, so the whole expansion works on one playlist
					// even if setCurrentPlaylist is called meanwhile.
					Playlist unexpanded = currentPlaylist;
					String playlistId = null;
					
					if(unexpanded != null)
					{
						playlistId = unexpanded.id;
						// Resource ids missing from the intent default to 0.
						int fileArrayResId = intent.getIntExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", 0);
						int titleArrayResId = intent.getIntExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", 0);
						int descriptionArrayResId = intent.getIntExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int trackTypesArrayResId = intent.getIntExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						String filename = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME");
						// Saving needs SAVE_AFTER_EXPANDING set to true and a filename other than
						// the empty string.
						boolean doSave = !"".equals(filename) && intent.getBooleanExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						Playlist expanded = null;
						
						// A CANCEL received earlier by this instance stops the request before any
						// resources are read.
						if(cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, unexpanded.id);
							return;
						}
						else
							if(unexpanded != null)
							{
								Resources resources = getResources();
								
								if(resources != null)
								{
									expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
									
									if(expander != null)
									{
										String[] files = resources.getStringArray(fileArrayResId);
										String[] titles = resources.getStringArray(titleArrayResId);
										String[] descriptions = resources.getStringArray(descriptionArrayResId);
										String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
										// The expander constructor takes only the id and name, so
										// the remaining metadata is copied across before build().
										expander.description = unexpanded.description;
										expander.category = unexpanded.category;
										expander.author = unexpanded.author;
										expander.image = unexpanded.image;
										expanded = expander.expand(files, titles, descriptions, trackTypes).build();
									}
								}
							}
						
						// A cancel that arrives during expand() reports CANCELLED_EXPANDING even
						// when build() returned a playlist.
						if((expander != null) && expander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
						else
							if(expanded != null)
							{
								setStatus(PlaylistStatus.EXPANDED);
								AudioService.onPlaylistExpanded(unexpanded); // send the word to the audio service
								
								if(expanded != null)
								{
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction("com.pridetia.germanyradio.Radio94800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = expanded;
									broadcastIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
									broadcastManager.sendBroadcast(broadcastIntent);
								}
							
								// The save runs after the PLAYLIST_EXPANDED broadcast, and the
								// status moves on from EXPANDED to SAVING and then to SAVED or
								// ERROR_SAVING.
								if(doSave)
									savePlaylist(expanded, filename); // also sends PlaylistSaved broadcast
							}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
					}
					else
					{
						// With no current playlist, playlistId is still null, so the error
						// broadcast carries only the status.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
			
				else
					if("com.pridetia.germanyradio.Radio94800.PlaylistManager.action.SAVE".equals(action))
					{
						// SAVE writes whatever currentPlaylist holds at this moment; a null
						// playlist ends in ERROR_SAVING.
						setStatus(PlaylistStatus.SAVING);
						savePlaylist(currentPlaylist, intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME"));
					}
			
					else
						if("com.pridetia.germanyradio.Radio94800.PlaylistManager.action.CANCEL".equals(action))
						{
							// cancelling is handled in onStartCommand
						}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// reaches a request running on the worker thread instead of waiting behind it.
			if("com.pridetia.germanyradio.Radio94800.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if(expander != null)
					expander.cancel();
				// The CANCEL intent is still passed to super below; onHandleIntent does nothing
				// for it.
				Radio94800_PlaylistManager.this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
