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
 * Expands, loads & saves Playlists using a PlaylistLoader/PlaylistExpander
 * and provides broadcasts upon completion.
 * Actions include:
 * LOAD:   Loads a playlist file specified in intent extra, "FILENAME".
 *         Fires off a broadcast when loaded, not_loaded, or an error has
 *         occurred.
 * SAVE:   Saves the last-loaded playlist (according to Radio94801_PlaylistManager)
 *         to a file specified in intent extra, "FILENAME".
 *         Fires off a broadcast when saved or error has occurred.
 * CANCEL: Cancels the playlist loader/expander currently in progress.
 * EXPAND: Creates a Playlist using the last-LOADed playlist as a template.
 *         Option to save expanded playlist after complete. Fires off a
 *         broadcast when expanded or an error has occurred.
 */

public class Radio94801_PlaylistManager extends IntentService
{

	// Create a valid action by appending a function ("action"-level)
	private static final String actionPrefix = "com.pridetia.germanyradio.Radio94801.PlaylistManager.";

	// Name of the preferences file holding the persistent status
	private static final String preferencesName = "com.pridetia.germanyradio.Radio94801.PlaylistManager";

	/**
	 * Action LOAD loads a playlist file.
	 */
	private static final String actionLoad = actionPrefix + "action.LOAD";
	/**
	 * The extra keys do not share actionPrefix, so senders and receivers must use these exact
	 * strings.
	 */
	private static final String extraFilename = "com.pridetia.germanyradio.PlaylistManager.extra.FILENAME";
	private static final String extraSaveAfterExpanding = "com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String extraPlaylistId = "com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String extraFilesResId = "com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID";
	private static final String extraTitlesResId = "com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extraDescriptionsResId = "com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extraTrackTypesResId = "com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String extraStatus = "com.pridetia.germanyradio.PlaylistManager.extra.STATUS";
	private static final String extraMaxAgeMillis = "com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Action SAVE saves the last-loaded playlist (according to Radio94801_PlaylistManager)
	 * to extraFilename.
	 */
	private static final String actionSave = actionPrefix + "action.SAVE";
	/**
	 * Action CANCEL cancels the playlist loader/expander currently in progress.
	 */
	private static final String actionCancel = actionPrefix + "action.CANCEL";
	/**
	 * Action EXPAND creates an expanded playlist using the last-LOADed
	 * playlist as a template.
	 */
	private static final String actionExpand = actionPrefix + "action.EXPAND";

	/**
	 * Broadcast sent when a LOAD command was successfully performed (the file
	 * was loaded).
	 */
	private static final String broadcastPlaylistLoaded = actionPrefix + "broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast sent when a LOAD command did not produce a playlist (e.g. the
	 * file was not found or is stale).
	 */
	private static final String broadcastPlaylistNotLoaded = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast sent when a SAVE command was successfully performed (the file
	 * was saved).
	 */
	private static final String broadcastPlaylistSaved = actionPrefix + "broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast sent when an EXPAND command was successfully performed (a new
	 * expanded playlist has been created).
	 */
	private static final String broadcastPlaylistExpanded = actionPrefix + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast sent when an error has occurred loading/saving/expanding a
	 * playlist. An intent extra {extraStatus} indicates if an error
	 * occurred LOADING/SAVING/etc.
	 */
	private static final String broadcastError = actionPrefix + "broadcast.ERROR";

	// Keep last-LOADed Playlist for EXPANDing
	private static Playlist lastPlaylist;

	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the worker thread, and each side reads what the other writes.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * This is set by a CANCEL intent and is never cleared here, so every later LOAD or EXPAND
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Stop any running loader (unless saving) or expander when destroyed
	@Override
	public void onDestroy()
	{
		// A loader in use while SAVING is left alone so that an in-progress write is not
		// interrupted. savePlaylist puts its own loader in this field.
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null &&
			(playlistLoader.isRunning() ||
				playlistLoader.isPending()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // stop the loader
		}
		if (playlistExpander != null &&
			(playlistExpander.isRunning() ||
				playlistExpander.isPending()))
				playlistExpander.cancel();
		super.onDestroy();
	}

	public Radio94801_PlaylistManager()
	{
		super("Radio94801_PlaylistManager");
	}

	/**
	 * Creates an intent to asynchronously load a {@link Playlist}
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(actionLoad,
								   null,
								   context,
								   Radio94801_PlaylistManager.class);
		intent.putExtra(extraFilename, filename);
		intent.putExtra(extraMaxAgeMillis, (long) 0);
		return intent;
	}

	/**
	 * Loads the playlist saved in the given file, unless it is older than
	 * the given maximum age.
	 * The outcome of the load operation can be gathered by reading the
	 * current status.
	 *
	 * @param filename	   the filename from which to read the playlist
	 * @param maxAgeMillis the maximum acceptable playlist age from last
	 *						modification; 0 or less accepts any age
	 * @return The loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist ret = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				long timeEnter = System.currentTimeMillis();
				// timeEnter is taken before load(), so the time spent opening the file does not
				// count toward the playlist's age.
				playlistLoader.load(this, filename);

				// We may have been interrupted & killed
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// A negative elapsed time (timestamp later than timeEnter) counts as stale
					// unless maxAgeMillis <= 0. For example, with maxAgeMillis 86400000 and a file
					// modified 2 hours earlier, 7200000 <= 86400000, so the playlist is fresh.
					long timeElapsed = timeEnter - playlistLoader.timestamp;
					// If we set a maximum age for our playlist, and
					// it hasn't been updated recently, then it is stale.
					if (maxAgeMillis <= 0 ||
						(timeElapsed >= 0 && timeElapsed <= maxAgeMillis))
					{
						ret = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Pass the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(ret);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fileNotFoundException)
			{
				// This catch must come before IOException because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exception)
			{
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesName, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			if (sharedPreferences.contains("STATUS"))
				ret = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	public static String getActionPrefix()
	{
		return actionPrefix;
	}

	// Set the one static Playlist being serviced by this manager
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file as given by filename. A null playlist or
	 * empty filename results in an error.
	 * The success of the save operation can be gathered by reading the
	 * current status.
	 *
	 * @param playlist The playlist to save
	 * @param filename The filename to which to save
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;

		// A null or empty filename skips the save and falls through to the ERROR_SAVING branch
		// below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// onDestroy reads this loader together with the SAVING status set just above, so both
			// must be set before the write starts.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					saved = true;
					// SAVED is stored before the broadcast, so receivers that call readStatus see
					// it.
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(broadcastPlaylistSaved);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(extraFilename, filename);
					// Send the broadcast
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException exception)
				{
					exception.printStackTrace();
				}
			}
		}

		// This also catches the IOException path, where saved is still false.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError sends the current status field, so setStatus must run first.
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the current playlist status
	 *
	 * @param newStatus The new status
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// Store in the field
		status = newStatus;
		// Store persistently for future (outside of this class's knowledge).
		SharedPreferences sharedPreferences = getSharedPreferences(preferencesName, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so readStatus in other components sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(broadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// What went wrong??
		intent.putExtra(extraStatus, status.name());
		if (filename != null)
			intent.putExtra(extraFilename, filename);
		if (playlistId != null)
			intent.putExtra(extraPlaylistId, playlistId);

		// Send the broadcast
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Intents are handled one at a time on the worker thread, which is why CANCEL takes effect in
	 * onStartCommand instead of waiting here behind the running job.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (actionLoad.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(extraFilename);
				// One day by default
				final long maxAgeMillis = intent.getLongExtra(
					extraMaxAgeMillis,
					DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					// We were interrupted.
					if (cancelled ||
						(playlistLoader != null &&
							playlistLoader.isCancelled()) ||
						(playlistExpander != null &&
							playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// The status stays as loadPlaylist left it (STALE, NOT_FOUND or ERROR_LOADING)
					// and is sent with the NOT_LOADED broadcast.
					if (playlist == null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(broadcastPlaylistNotLoaded);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(extraStatus, status.name());
						broadcastIntent.putExtra(extraFilename, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				}
				// With a non-empty filename every null result returned above, so this branch is
				// reached only for a null or empty filename.
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(broadcastPlaylistLoaded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set lastPlaylist here to allow the broadcast receiver to reference it
					// immediately upon receiving the broadcast
					lastPlaylist = playlist;
					broadcastIntent.putExtra(extraFilename, filename);
					broadcastIntent.putExtra(extraPlaylistId, playlist.id);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (actionExpand.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = lastPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// All four resource extras are needed. 0 is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(extraFilesResId, 0),
					titlesResId = intent.getIntExtra(extraTitlesResId, 0),
					descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0),
					trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
				final String filename = intent.getStringExtra(extraFilename);
				// A null filename still passes this test ("".equals(null) is false). savePlaylist
				// then rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(extraSaveAfterExpanding, false);

				Playlist ret = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Expand a new playlist from our previously-loaded
						// default one
						playlistExpander = new Playlist.PlaylistExpander(
							playlist.id,
							playlist.name);
						if (playlistExpander != null)
						{
							String files[] = resources.getStringArray(filesResId),
								titles[] = resources.getStringArray(titlesResId),
								descriptions[] = resources.getStringArray(descriptionsResId),
								trackTypes[] = resources.getStringArray(trackTypesResId);
							// Copy the template playlist's settings to the
							// expander
							Playlist.PlaylistExpander expander = playlistExpander;
							// These settings must be copied before expand() so that the expanded
							// playlist inherits them.
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.author = playlist.author;
							expander.image = playlist.image;
							// This could be a long operation
							ret = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// We were interrupted.
				if (playlistExpander != null &&
					playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (ret == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					setStatus(PlaylistStatus.EXPANDED);
					// Pass the template playlist to the audio service
					AudioService.onPlaylistExpanded(playlist);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(broadcastPlaylistExpanded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set lastPlaylist here to allow the broadcast receiver to reference it
					// immediately upon receiving the broadcast
					lastPlaylist = ret;
					broadcastIntent.putExtra(extraPlaylistId, ret.id);
					broadcastManager.sendBroadcast(broadcastIntent);

					// The save runs after the EXPANDED broadcast and overwrites the status with
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(ret, filename);
				}
			}
			else if (actionSave.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				{
					savePlaylist(lastPlaylist, intent.getStringExtra(extraFilename));
				}
			}
			else if (actionCancel.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null &&
			actionCancel.equals(intent.getAction()))
		{
			// This runs on the main thread, so it can stop a loader or expander that the worker
			// thread is still running.
			cancelled = true;

			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // stop the loader
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
