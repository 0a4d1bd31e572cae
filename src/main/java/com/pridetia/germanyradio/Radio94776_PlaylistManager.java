/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and handles a cancel request as soon as it arrives. Each step writes a PlaylistStatus
 * both to a field and under the "STATUS" key in private shared preferences, so the static readers
 * (readStatus, isLoading and the rest) can query progress from other components. Results go out as
 * local broadcasts whose action is the prefix plus a suffix. The static lastPlaylist carries a
 * playlist from a LOAD to a later EXPAND or SAVE, and an EXPAND replaces it with the expanded
 * playlist.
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

public class Radio94776_PlaylistManager extends IntentService {
	/**
	 * These four are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance, which is destroyed once its intent queue is
	 * empty, and is still there for the next EXPAND or SAVE intent.
	 */
	private static Playlist lastPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Action and broadcast names are this prefix plus a suffix, e.g. prefix + "action.LOAD". The
	 * preferences file name is the prefix minus its trailing dot,
	 * "com.pridetia.germanyradio.Radio94776.PlaylistManager".
	 */
	public static String getActionPrefix() {
		return "com.pridetia.germanyradio.Radio94776.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Radio94776_PlaylistManager.class);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which tests
		// maxAgeMillisecs > 0. An intent without this extra gets the 24-hour default in
		// onHandleIntent.
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader ends
	 * cancelled or failed; when cancelled the status is not changed here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before load() runs, so a slow load does not add to the
				// computed age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;

					// Example: with the 24-hour default of 86,400,000 ms and a file stamped 25
					// hours ago, age is 90,000,000, which gives STALE and a null result. A
					// timestamp in the future makes age negative and is also treated as stale.
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// When the loader was cancelled, neither branch runs and the status stays
						// LOADING. onHandleIntent then detects the cancel and sets
						// CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status.
	 * 
	 * @param context
	 *            The context.
	 * 
	 * @return The status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name is the action prefix without its trailing dot, and setStatus uses
		// the same name. An absent key yields UNKNOWN. A stored string that matches no constant
		// makes valueOf throw IllegalArgumentException.
		SharedPreferences settings = context.getSharedPreferences(
				getActionPrefix().substring(0,
						getActionPrefix().lastIndexOf(".")), MODE_PRIVATE);

		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		// A null playlist or a null or empty filename leaves success false, which ends in
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				success = true;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast
					.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcast);

		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads status.name(), so each error path
		// calls setStatus before broadcastError. commit() writes synchronously, so readStatus sees
		// the new value as soon as this returns.
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences(getActionPrefix()
				.substring(0, getActionPrefix().lastIndexOf(".")),
				MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The extras carry the status that is current when the error is sent, so receivers can
		// tell, for example, CANCELLED_LOADING apart from ERROR_SAVING.
		broadcast.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			broadcast.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistID != null) {
			broadcast.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID",
					playlistID);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Checks whether the service is currently expanding a playlist.
	 * 
	 * @param context
	 *            The context.
	 * 
	 * @return Whether the service is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether the service is currently loading or expanding a playlist.
	 * 
	 * @param context
	 *            The context.
	 * 
	 * @return Whether the service is currently loading or expanding a playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether the service is currently saving or expanding a playlist.
	 * 
	 * @param context
	 *            The context.
	 * 
	 * @return Whether the service is currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While the status is SAVING the loader is not marked cancelled, so a save that is already
		// running goes on. Only a running or pending loader or expander is stopped.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	public Radio94776_PlaylistManager() {
		super("Radio94776_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		if (intent != null) {
			action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME");
				Playlist playlist = null;
				// The default of 1000 * 60 * 60 * 24 = 86,400,000 ms (one day) applies only when
				// the intent has no such extra.
				long maxAgeMillisecs = intent.getLongExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
						1000 * 60 * 60 * 24);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// The cancelled flag is set on the main thread by onStartCommand, so it is
					// checked after loading as well as through the loader and expander states.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction(getActionPrefix()
											+ "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// lastPlaylist is set before the broadcast is sent, so receivers that
							// call getLastPlaylist get this playlist.
							lastPlaylist = playlist;
							broadcast.putExtra(
									"com.pridetia.germanyradio.PlaylistManager.extra.FILENAME",
									filename);
							broadcast.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast
								.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS",
								status.name());
						broadcast
								.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME",
										filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist original = lastPlaylist;
				// The ID is kept apart from original so the error broadcasts below can name the
				// playlist whose expansion failed.
				String playlistID = original != null ? original.id : null;
				Playlist playlist = null;

				if (intent != null && original != null) {
					Resources resources = getResources();
					// Each resource-ID extra defaults to 0 when it is absent from the intent.
					int filesResID = intent.getIntExtra(
							"com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra(
							"com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra(
							"com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra(
							"com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. savePlaylist then rejects it, and the
					// result is ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else {
						if (original != null && resources != null) {
							// The expander copies the original's id, name, category, author,
							// description and image, and builds its tracks from the four parallel
							// string arrays.
							expander = new Playlist.PlaylistExpander(original.id,
									original.name);

							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResID);
								String[] titles = resources
										.getStringArray(titlesResID);
								String[] descriptions = resources
										.getStringArray(descriptionsResID);
								String[] trackTypes = resources
										.getStringArray(trackTypesResID);

								expander.category = original.category;
								expander.author = original.author;
								expander.description = original.description;
								expander.image = original.image;
								playlist = expander.expand(files,
										titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancel that arrives during expand() is seen here through the expander,
					// because the earlier check of cancelled ran before expansion began.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(original);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction(getActionPrefix()
											+ "broadcast.PLAYLIST_EXPANDED");
							broadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							broadcast.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding) {
							// Saving runs only after the EXPANDED broadcast and after lastPlaylist
							// has been updated, so a save failure still leaves the expanded
							// playlist in memory.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// This branch is taken when no LOAD or EXPAND has set lastPlaylist, so the
					// error broadcast carries no playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist the last LOAD or EXPAND stored. The filename extra may
				// be null or empty, and savePlaylist turns that into ERROR_SAVING.
				savePlaylist(lastPlaylist,
						intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Does nothing, because it's handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread when the intent arrives, before it is queued.
		// That lets a cancel reach a load or expansion that is blocking the worker thread.
		if (intent != null
				&& (getActionPrefix() + "action.CANCEL").equals(intent
						.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// stopSelf() leads to onDestroy, which cancels a running loader or expander again
			// unless the status is SAVING.
			stopSelf();
		}

		// The CANCEL intent is still handed to the superclass, which queues it for onHandleIntent,
		// where the CANCEL branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
