/*
 * Runs a radio station screen. A RecyclerView lists the station's tracks, and a control bar plays,
 * pauses and stops them. A context menu offers track details, sharing, cache actions and setting a
 * track as a ringtone, notification or alarm sound. Playback runs in a bound AudioService, and the
 * controls follow it through local broadcasts handled by AudioServiceReceiver plus a once-a-second
 * progress poll. The playlist is either built at once from resource arrays or loaded and expanded
 * by Radio94776_PlaylistManager, whose results come back through PlaylistManagerReceiver and a
 * static last-playlist slot. onStart binds the service and registers the receivers and onStop
 * undoes both, so service-dependent code checks audioService for null.
 */
package com.pridetia.germanyradio;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import android.text.format.DateUtils;

public class Radio94776 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.TrackMenuListener
{
	static private boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" flavor.
	 */
	static private AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * bindRequested is set as soon as bindService is called, before onServiceConnected sets
	 * serviceBound, so onStart does not bind twice while a connection is pending. onStop unbinds
	 * when either flag is set and clears both. cacheBound follows cacheConnection.
	 */
	private boolean serviceBound = false, cacheBound, bindRequested = false;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * progressVisible means the refresh spinner should start once the menu item exists.
	 * needRefresh keeps the refresh item in the menu. blinkVisible is the blinker's next
	 * visibility. playlistExpandable selects the manager-driven load path. autoPlayOnLoad asks for
	 * track 0 to start once both the playlist and the service are available.
	 */
	private boolean progressVisible, needRefresh, blinkVisible = false, playlistExpandable, autoPlayOnLoad;

	/**
	 * Set in onCreateOptionsMenu only while needRefresh is true and null otherwise; in that case
	 * updateRefreshItem defers the spinner through progressVisible.
	 */
	private MenuItem refreshMenuItem;

	private Playlist playlist;
	/**
	 * cacheTask is cancelled and dropped in onStop; cacheLoadTask is dropped when the cache
	 * service disconnects.
	 */
	private CacheSyncTask cacheTask;
	private CacheLoadTask cacheLoadTask;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so the field doubles as the registered flag.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted to it from
	 * task callbacks run on that thread.
	 */
	private final Handler handler = new Handler();

	private TextView currentTimeView, trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton, stopButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * State of the track info dialog (id 2) and of the fetch behind it (id 3). All of it is
	 * written to the saved bundle and read back in onCreate, so the dialog can be refilled after
	 * recreation; trackInfoScrollY restores the description's scroll offset.
	 */
	boolean showingTrackInfo;
	private boolean retainingConfig;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * pendingItem is the track whose info is being fetched, and a non-null value on restore marks
	 * a fetch in progress. trackInfoTask is cancelled from the progress dialog and in onDestroy.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewUrl: a live stream whose URI equals it is shown with empty stream info
	 * instead of starting a new fetch. Declared volatile, so a write on one thread is seen by
	 * reads on others.
	 */
	volatile String lastFailedUrl;
	/**
	 * Mirrors the text last put in the title view. Receivers compare it with the no_track string
	 * before clearing the title, and it is written back into the title on recreation.
	 */
	private String statusText;
	private View trackInfoView;

	/**
	 * Display rotation captured in onCreate; -1 means no display was available.
	 */
	private int rotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1 when there is none. It is consumed
	 * and reset to -1 by refreshList or onServiceConnected, whichever first sees both the playlist
	 * and the service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * -1 until onCreate fills it from AppUtils.getAccentColor. It is also passed to
	 * AppUtils.getAppName when sharing falls back to the app name.
	 */
	int themeIndex = -1;

	/**
	 * toolbarColor holds the last swatch from onToolbarSwatchReady. textColor tints the controls
	 * and is replaced by applyThemeColors whenever a theme text color is found; secondaryColor
	 * starts from the resulting textColor.
	 */
	private int toolbarColor;
	private int textColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * A menu group id (1, 2 or 3) and a track position, kept while a permission request is
	 * outstanding; -1 in both means nothing is pending. onActivityResult and
	 * onRequestPermissionsResult replay them, and each refusal path resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected,
	 * so an entry left out of the menu is also ignored if its group id arrives.
	 */
	private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;
	private boolean shareAllowed = true, shareVisible = true;
	/**
	 * Reloaded from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily and reused by showToast, so a new message replaces the text of the visible
	 * toast instead of queueing another one.
	 */
	private Toast toast = null;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Reconciles the cache service's records with the playlist on a worker thread and returns a
	 * Boolean telling whether any record changed; onPostExecute then redraws the list. The
	 * activity field must be set before execute, because doInBackground reads it without a check.
	 * doInBackground does nothing when the playlist or the cache service is missing. With the
	 * playback service present it also mirrors the service's current item into the cache states;
	 * without it only the file checks run.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio94776 activity;

		@Override
		protected final Object doInBackground(Object[] dummy)
		{
			boolean changes = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				boolean syncKeepOffline = CacheSettings.isCacheEnabled();
				boolean syncAutoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is playing another playlist, the empty item is used as the
					// current item, and each later use of isCurrent is also gated by samePlaylist.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int i = 0, n = activity.playlist.size();

					// isCancelled is checked once per item, so onStop's cancel(true) ends the walk
					// at the next item.
					while (i < n && !isCancelled())
					{
						AudioItem item = activity.playlist.getItem(i++);

						if (item != null)
						{
							String itemUri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							if (activity.audioCacheService.isTracked(itemUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

								// A cached record is dropped from the cache when offline keeping
								// is off or its file is no longer on disk. Example: keeping off
								// with the file present gives setInCache(uri, false). A DOWNLOADED
								// record is promoted to cached only when keeping is on and the
								// file exists; otherwise it is reset to NONE.
								if (cacheItem.cached)
								{
									if (!syncKeepOffline || !Radio94776.isFileCached(activity, cacheItem.fileName))
									{
										activity.audioCacheService.setInCache(itemUri, false);
										changes = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (syncKeepOffline && Radio94776.isFileCached(activity, cacheItem.fileName))
									{
										activity.audioCacheService.setInCache(itemUri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}

									changes = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// A QUEUED record starts downloading only when auto-download is on
								// and the item is downloadable and not a live stream.
								if (syncAutoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// A record left PLAYING or STREAMING is set to STOPPED unless
									// it belongs to the service's current item in this same
									// playlist.
									if (!samePlaylist || !isCurrent)
									{
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
										changes = true;
									}
								}
							}

							// The current item copies the service state: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused. In
							// any other state its record is left alone.
							if (samePlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									activity.audioCacheService.setStatus(itemUri, activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

									changes = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
									changes = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the playback service only the cache-file checks run; playing and
					// queued states are not touched.
					int i = 0, n = activity.playlist.size();

					while (i < n && !isCancelled())
					{
						AudioItem item = activity.playlist.getItem(i++);

						if (item != null)
						{
							String itemUri = item.uri;

							if (activity.audioCacheService.isTracked(itemUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

								if (cacheItem.cached)
								{
									if (!syncKeepOffline || !Radio94776.isFileCached(activity, cacheItem.fileName))
									{
										activity.audioCacheService.setInCache(itemUri, false);
										changes = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (syncKeepOffline && Radio94776.isFileCached(activity, cacheItem.fileName))
									{
										activity.audioCacheService.setInCache(itemUri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}

									changes = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(changes);
		}

		@Override
		protected final void onCancelled()	// on UI thread
		{
		}

		@Override
		protected final void onPostExecute(Object result)	// on UI thread
		{
			Boolean changes = (Boolean)result;

			// The list is redrawn only when the task was not cancelled and at least one record
			// changed.
			if (!isCancelled() && changes.booleanValue())
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Receives results from SetRingtoneService for the two actions registered in onStart; both are
	 * accepted without changing the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.pridetia.germanyradio.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do.
			}
		}
	}

	/**
	 * Turns the playback service's local broadcasts into control updates: the play/pause buttons,
	 * seek bar, elapsed time, blinking and the title line. It reads the service state through the
	 * audioService field, so some branches depend on the service having been bound.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so another playlist's playback does not move these controls.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.pridetia.germanyradio.extra.STATE");
				intent.getIntExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws for any other
				// text.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					case Stopped:
					{
						// Stopped: the seek bar is looked up again if onStop dropped it, and
						// progress and time return to zero. The play button comes back, and the
						// blinker stops with the time left visible.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is cleared except when it already shows the no_track text, so
						// that message stays on screen after a stop.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}

					case Preparing:
					{
						// Preparing: the title shows the service's now-playing text, the pause
						// button appears, and progress and time reset to zero before playback
						// begins.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}

					case Playing:
					{
						// Playing: syncPlaybackUi restores the position and restarts the progress
						// poll.
						syncPlaybackUi();
						updatePlayPauseButtons(true);

						if ((blinker != null) && (currentTimeView != null))
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					}

					case Paused:
					{
						// Paused: the play button returns and the time starts blinking.
						updatePlayPauseButtons(false);

						if (blinker != null)
						{
							blinker.start();
						}

						break;
					}

					default:
					{
						break;
					}
				}

				// Rows reflect the playback state too, so the whole list is redrawn after every
				// state change; recyclerView was set in onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar moves only when it has been found, while the time text is updated
				// in both branches. A missing extra reads as position 0.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT");

				// An empty or missing text becomes the no_track string. A non-empty text that
				// arrives while the service is stopped blanks the title unless the title currently
				// shows no_track; for example, a late title after a stop yields "".
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}

				setTrackTitle(text);
			}
			else if ("com.pridetia.germanyradio.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.pridetia.germanyradio.broadcast.ERROR".equals(action))
			{
				// Errors replace the title text; a broadcast without a message leaves the title as
				// it was.
				String errorMessage = intent.getStringExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded playlist is taken from the
	 * manager's static last-playlist slot, given repeat OFF and the current shuffle mode, and
	 * shown. It is handed to the playback service when the service is idle or on the same list. A
	 * failed load triggers an expansion; the expand path and the expanding error close the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean serviceInitialized = false;

			if ("com.pridetia.germanyradio.Radio94776.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced. It is true when the service has no
				// playlist or holds the same playlist as the one shown so far, so a service busy
				// with another playlist is not given this one here.
				serviceInitialized = (audioService != null) && ((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// A null slot means nothing was loaded and leaves the current playlist in place.
				Playlist tempPlaylist = Radio94776_PlaylistManager.getLastPlaylist();

				if (tempPlaylist != null)
				{
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist runs first so the service keeps its current track within
					// the new list. refreshList then binds the list and may start autoplay, and
					// savePlaylist writes the loaded list back through the manager.
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();

					if (serviceInitialized)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();

					// A paused stream shows the time blinking at once.
					if (audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.pridetia.germanyradio.Radio94776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist to load, the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.pridetia.germanyradio.Radio94776.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the loaded case, except that nothing is saved here, because
				// expandPlaylist asked the manager to save after expanding, and the playback UI is
				// not resynced.
				serviceInitialized = (audioService != null) && ((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist tempPlaylist = Radio94776_PlaylistManager.getLastPlaylist();

				if (tempPlaylist != null)
				{
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();

					if (serviceInitialized)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is closed whether or not a playlist came back.
				hideRefreshItem();
			}
			else if ("com.pridetia.germanyradio.Radio94776.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.pridetia.germanyradio.Radio94776.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra uses the shared PlaylistManager key rather than this activity's
				// prefix, and a name outside PlaylistStatus makes valueOf throw. Only
				// ERROR_EXPANDING needs UI work, which is closing the spinner.
				String playlistStatus = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS");

				if (playlistStatus != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshItem();
							break;
						}

						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Each tick flips the time view. blinkVisible starts false, so the first tick hides the time
	 * and the next shows it again. Code that stops the blinker also sets the time visible, because
	 * a stop can land on a hidden phase.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while it is playing, and stops rescheduling once
	 * playback ends. A position of -1 means none is known: the seek bar is set to -1 and the time
	 * reads 0:00. The next tick is posted on the seek bar when there is one, otherwise on the time
	 * view.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000L);
					}

					return;
				}

				int position = audioService.getPosition();

				if (position != -1)
				{
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					currentTimeView.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. For title "Song", artist "A", no album and year "1999"
	 * the text is "Song (A, 1999)", followed by a space and the URI when the item has one. An item
	 * without a title contributes only its URI. Collected text goes through the listening_to
	 * format; when nothing was collected, "" is returned.
	 */
	private String buildListeningText(AudioItem item)
	{
		String nowPlaying = "";

		if (item != null)
		{
			String title = item.title;

			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);

				// Details in parentheses are joined with ", " in artist, album, year order,
				// skipping empty ones. For example, only album "B" and year "2001" gives "Title
				// (B, 2001)".
				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";

					if (haveArtist)
					{
						title += artist;

						if (haveAlbum)
						{
							title += ", " + album;
						}

						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						title += album;

						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveYear)
					{
						title += year;
					}

					title += ")";
				}

				nowPlaying = title;

				// Only remote items get their URI appended after a space; a local item is shared
				// by its title alone.
				if (item.isRemote())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}

					nowPlaying += item.uri;
				}
			}
			else
			{
				// An item without a title falls back to its URI whether it is remote or not. With
				// neither, nowPlaying stays empty and the caller supplies a fallback.
				String uri = item.uri;

				if ((uri != null) && (uri.length() > 0))
				{
					nowPlaying = item.uri;
				}
			}
		}

		String listeningTo = (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
		return listeningTo;
	}

	/**
	 * On connect, stores the service, syncs the controls and restarts blinking for a paused
	 * stream. It then reconciles the two playlists and runs any pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service comes from the binder's serviceReference, so audioService can still be
			// null here; each later step checks it.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			// The controls are synced before the playlist is touched, so they show the service's
			// existing playback first.
			syncPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				// If the service already has a matching playlist, use its instance.

				Playlist vPlaylist = audioService.getPlaylist();

				// The same test as in refreshList's autoplay: only while stopped, or paused on
				// another playlist.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(vPlaylist));

				// A non-empty service playlist that is the same as ours replaces the local
				// instance, so the activity and the service share one object and its current
				// index, and the adapter is pointed at it. A non-empty different playlist is left
				// playing untouched. An empty or missing one is replaced by ours.
				if (vPlaylist != null && vPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(vPlaylist))
					{
						playlist = vPlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(vPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}

				// autoPlayTrack takes precedence over autoPlayOnLoad, and both are cleared whether
				// or not playback started, so refreshList does not repeat the request. canAutoPlay
				// was computed before the service was given our playlist, so it reflects what the
				// service held on connect.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				}
				else if (autoPlayOnLoad)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					autoPlayOnLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared: audioService keeps its reference, and bindRequested stays
			// set, so onStart does not bind again before onStop.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The cache service gets two file names on every connect: selectFile is given
			// "audio_cache.dat" and preloadFile is given this screen's own file.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio94776_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// cacheLoadTask is dropped together with the binding.
			cacheBound = false;
			cacheLoadTask = null;
		}
	};

	static private String getEventName()
	{
		// Builds the analytics event name from the activity type, so "Radio" becomes
		// "radio_event".
		String activityType = "Radio";
		String eventName = activityType.toLowerCase() + "_event";

		return eventName;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio94776_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent candidates come from the activity_000_classes string array.
		String[] array = getResources().getStringArray(R.array.activity_000_classes);
		return array;
	}

	@Override
	protected boolean isDetailActivity() {return false;}

	@Override
	protected boolean isToolbarEnabled() {return true;}

	@Override
	protected void setContentView()
	{
		// Inflates audio_main, which onCreate then searches for the controls stub, the recycler
		// and the ad container.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {return false;}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-driven playlists are reloaded on restart. The stored manager status chooses
		// the work: EXPANDED expands again, SAVED loads the saved file if it is at most a day old,
		// and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio94776_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Every receiver registration and unregistration goes through this manager, so only
		// in-process broadcasts reach the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio94776_activity_title);

		// The music_controls stub is filled with radio_controls, and NO_ID leaves the inflated
		// root with the id its own layout gives it. If inflation yields nothing, the stub is
		// hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The button fields are null on a first create; updatePlayPauseButtons repeats these
		// lookups lazily.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// recyclerView is assumed to exist from here on; several methods use it without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1)
		{
			themeIndex = AppUtils.getAccentColor(this);
		}

		boolean selected = false;

		// Restores the track info dialog, the pending fetch and the title from the bundle.
		// selected becomes true when a fetch was in progress, which can shorten the load age to 0
		// below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			selected |= (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;

		if (intent != null)
		{
			// Read on every create, including recreation, so a restored activity can still
			// autoplay the requested track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Track 0 starts by itself only on a fresh launch that did not come from the notification.
		// A recreated activity, or one opened from the notification, leaves playback as it is.
		autoPlayOnLoad = ((savedInstanceState == null) && !fromNotification);

		// When the manager is not loading, an expandable list is loaded from its saved file. The
		// file may be a day old, but 0 is passed instead when the info dialog was showing or a
		// fetch was pending. A fixed list is built at once from the resource arrays and shown.
		if (!Radio94776_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio94776_track_types, R.array.Radio94776_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;
				loadPlaylist(showingTrackInfo || selected ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

				pe.path = "Radio94776/radio_playlist_464467_504518_94776";

				Playlist.PlaylistExpander tracks = pe.addTracks(this,
					R.array.Radio94776_track_files,
					R.array.Radio94776_track_titles,
					R.array.Radio94776_track_descriptions,
					R.array.Radio94776_track_types);

				// The built playlist is owned by this class, with repeat off and the stored
				// shuffle mode; refreshList shows it and may start autoplay.
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				refreshList();
			}
		}
		else
		{
			// While the manager is already loading, only the flags are set, and only on a fresh
			// start, since a recreated activity got them from the bundle. The result arrives
			// through PlaylistManagerReceiver, and a running expansion shows the refresh spinner.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio94776_track_types, R.array.Radio94776_track_files);

				needRefresh = playlistExpandable;
			}

			if (Radio94776_PlaylistManager.isExpanding(this))
			{
				updateRefreshItem();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 resolves the text color from the toolbar theme attribute.
		applyThemeColors(-1);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Dialog 2 shows track info and dialog 3 is the progress dialog shown while that info is
		// fetched; onCreateDialog builds both.
		switch (id)
		{
			case 2:
			{
				// Each field gets the same treatment: a non-empty value shows its heading, divider
				// line and text, and an empty or null one hides all three. A missing title falls
				// back to track_has_no_title. Nothing is filled when the dialog is not flagged as
				// showing or its view is gone.
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (titleText != null)
					{
						String titleString = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							? trackInfoTitle : getString(R.string.track_has_no_title);

						titleText.setText(titleString);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView valueText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (valueText != null)
						{
							valueText.setText(trackInfoArtist);
							valueText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (valueText != null)
						{
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					valueText = (TextView)trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (valueText != null)
						{
							valueText.setText(trackInfoAlbum);
							valueText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (valueText != null)
						{
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					valueText = (TextView)trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (valueText != null)
						{
							valueText.setText(trackInfoYear);
							valueText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (valueText != null)
						{
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					valueText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (valueText != null)
						{
							valueText.setText(trackInfoShoutcast);
							valueText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (valueText != null)
						{
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					valueText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (valueText != null)
						{
							valueText.setText(trackInfoDescription);
							valueText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// The scroll is posted so it runs after the new description text
								// has been laid out, restoring trackInfoScrollY from before
								// recreation.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (valueText != null)
						{
							valueText.setVisibility(View.GONE);
						}
					}
				}

				return;
			}

			case 3:
			{
				// Prepares the progress dialog by starting the matching fetch. Live streams use a
				// stream info task, asset tracks an asset task over an opened file descriptor, and
				// other tracks a remote task. The task is kept in trackInfoTask so that cancelling
				// the dialog or destroying the activity can stop it.
				final AudioItem item = pendingItem;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A stream whose URI equals lastFailedUrl is not fetched again; it is
						// shown with empty stream info straight away.
						if (isNewUrl(item.uri))
						{
							pendingItem = item;

							ShoutcastInfoTask.ResultListener listener = new Radio94776$15(this, item);

							ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
							trackInfoTask = task;

							task.execute(new String[] { item.uri });
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingItem = item;

						final AudioItem finalItem = item;

						TrackInfoCallback listener = new Radio94776$16(this, finalItem);

						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;

							try
							{
								String assetPath = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;

								// Asset paths are prefixed with the playlist folder when the
								// folder is non-empty: folder "music" and URI "a.mp3" open
								// "music/a.mp3".
								if ((folder != null) && !("".equals(folder)))
								{
									assetPath = folder + "/" + assetPath;
								}

								AssetFileDescriptor afd = getAssets().openFd(assetPath);

								task.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the fetch state is cleared before
								// posting, so a later request starts clean.
								e.printStackTrace();

								trackInfoTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Radio94776$17(this, item));
								}
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;

							task.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					// With no pending item there is nothing to fetch, so a runnable is posted
					// instead.
					if (handler != null)
					{
						handler.post(new Radio94776$18(this));
					}
				}

				return;
			}
		}
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Called when a fetch finishes. It clears the fetch state at once and then, on the
		// handler, swaps the progress dialog for the info dialog. Artist, album and year are
		// blanked, so only the title, stream details and description appear, and the scroll
		// position resets to 0.
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);

					String metadataString = "";

					// Stream details are used only when info is neither null nor the shared empty
					// instance. A non-empty song title goes below the item title after a blank
					// line, so "Station" and "Song" give "Station", two line separators, then
					// "Song". The status line says online for any status other than 0, and the
					// listener, peak, maximum and bitrate lines follow, each ending in a separator
					// except the last.
					if ((info != null) && (info != ShoutcastInfo.empty()))
					{
						String separator = System.getProperty("line.separator");

						trackInfoTitle = (info.getSongTitle().length() > 0)
							? (item.title + separator + separator + info.getSongTitle())
							: item.title;

						String onlineInfo = getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) + separator;

						String currentListenersInfo = getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + separator;

						String peakListenersInfo = getString(R.string.metadata_peak_listeners,
							info.peakListeners) + separator;

						String maxListenersInfo = getString(R.string.metadata_max_listeners,
							info.maxListeners) + separator;

						String bitrateInfo = getString(R.string.metadata_bitrate,
							info.bitrate);

						metadataString = onlineInfo +
							currentListenersInfo +
							peakListenersInfo +
							maxListenersInfo +
							bitrateInfo;
					}
					else
					{
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = metadataString;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewUrl(item.uri);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView; onPrepareDialog fills it and
				// onSaveInstanceState reads the scroll position from it.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						// Both ways of closing the dialog clear showingTrackInfo, so the dialog is
						// not restored after recreation once the user has closed it.
						@Override
						public final void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});

				dialog = b.create();
				break;
			}

			case 3:
			{
				ProgressDialog pd = new ProgressDialog(this);

				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);

				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the running fetch and drops pendingItem so the result
						// is not shown. If no task is running, the cancel does nothing further.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = pd;
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onDestroy()
	{
		// A running info fetch is cancelled and the service reference dropped before the
		// superclass tears down.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The keys here match those read in onCreate. The scroll offset is read from the live view
		// only while the dialog is showing; otherwise onCreate falls back to 0.
		AudioItem item = pendingItem;

		if (item != null)
		{
			outState.putParcelable("GettingTrackInfo", item);
		}

		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressVisible);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected boolean isParentReachable()
	{
		String flavor = "material";

		return parentChecker.isReachable(this, flavor);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if needed, and the START action and player type 3
		// ride on the bind intent. bindRequested blocks a second bind until onStop clears it.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.pridetia.germanyradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// All three receivers use the default category on the local broadcast manager and are
			// removed again in onStop.
			IntentFilter broadcastIntentFilter = new IntentFilter("com.pridetia.germanyradio.broadcast.STATE_CHANGED");

			broadcastIntentFilter.addAction("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastIntentFilter.addAction("com.pridetia.germanyradio.broadcast.POSITION_CHANGED");
			broadcastIntentFilter.addAction("com.pridetia.germanyradio.broadcast.TRACK_CHANGED");
			broadcastIntentFilter.addAction("com.pridetia.germanyradio.broadcast.ERROR");
			broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, broadcastIntentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter broadcastIntentFilter = new IntentFilter("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET");

			broadcastIntentFilter.addAction("com.pridetia.germanyradio.SetRingtoneService.ERROR");
			broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, broadcastIntentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter broadcastIntentFilter = new IntentFilter(
				"com.pridetia.germanyradio.Radio94776.PlaylistManager.broadcast.PLAYLIST_LOADED");

			broadcastIntentFilter.addAction("com.pridetia.germanyradio.Radio94776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastIntentFilter.addAction("com.pridetia.germanyradio.Radio94776.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntentFilter.addAction("com.pridetia.germanyradio.Radio94776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastIntentFilter.addAction("com.pridetia.germanyradio.Radio94776.PlaylistManager.broadcast.ERROR");
			broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, broadcastIntentFilter);
			}
		}

		// Does nothing until the service is connected; onServiceConnected calls it again.
		syncPlaybackUi();
	}

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands a new playlist to the playback service while keeping its current track. If the
		// service's list matches ours, nothing is remapped. If it is a different playlist
		// entirely, the method returns without handing anything over. Otherwise the current index
		// comes from the service's list when its item there is still the service's current item;
		// if not, that item is searched in the new list, first by item and then by URI. A service
		// without a playlist simply receives the new one.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();

				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Example: the service list's index is 2, but its current item now sits at 5
					// in the new list, so indexOf returns 5 and setCurrentIndex(5) is applied. An
					// index of -1 or one out of range leaves the new list's index unchanged.
					int currentIndex = servicePlaylist.getCurrentIndex();

					if ((currentIndex == -1)
						|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();

						if (item != null)
						{
							currentIndex = newPlaylist.indexOf(item);

							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The playback state is copied so the new list reports the service's current
				// state.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only with a connected service and a local playlist that is the same playlist the
		// service holds.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void syncPlaybackUi()
	{
		// Brings the controls in line with the service when it is playing this list. It updates
		// the title, if it has not been set since the view reference was dropped, then the elapsed
		// time, the progress poll and the play/pause buttons. With no current track the time reads
		// 0:00.
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && (currentTimeView != null))
				{
					// Removing before posting keeps repeated syncs from starting extra poll chains
					// on this view.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// A playing service counts only when it plays this list, so playback of another playlist
		// shows the play button. Once both buttons are found, exactly one of them is visible.
		isPlaying &= isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The list is saved on every stop unless the manager is still saving or expanding, which
		// this save would overlap.
		if (playlistExpandable)
		{
			if (!Radio94776_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding here pairs with the bind in onStart; both flags are cleared so the next
		// onStart binds again.
		if (serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// The views are dropped so they are looked up afresh, and syncPlaybackUi takes the null
		// title view as its cue to rewrite the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int theme)
	{
		// -1 means no swatch, and the control bar keeps its color. theme, possibly -1, is passed
		// on unchanged.
		if (swatch != -1)
		{
			toolbarColor = swatch;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(theme);
	}

	private void applyThemeColors(int theme)
	{
		// With -1, the text color comes from the toolbar theme style; when the attribute does not
		// resolve, the previous textColor is kept. secondaryColor is derived from the same style,
		// with textColor as the fallback. The play, pause and stop icons are tinted with SRC_IN,
		// and the title and time texts are recolored.
		if (theme == -1)
		{
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if (resId != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, resId));
			}
		}
		else
		{
			textColor = theme;
		}

		secondaryColor = textColor;

		int theme2 = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

		if (theme2 != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, theme2), textColor);
		}

		ImageView image = (ImageView)findViewById(R.id.play);

		if (image != null)
		{
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.pause);

		if (image != null)
		{
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(textColor);
		}

		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(textColor);
		}

		image = (ImageView)findViewById(R.id.stop);

		if (image != null)
		{
			image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as an unset adapter position, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Menu entries carry the track position as their item id and the action as their group id:
		// 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected recovers
		// both from them. Invalid positions get no menu.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs hasTelephony to be true, which here means a
			// TelephonyManager is missing or the phone type is not NONE.
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/// Called when a context menu item is clicked
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position, and -1 goes to the superclass. Groups 1 to 4 and 6
		// come from onCreateTrackContextMenu; groups 11 to 19 drive cache and playback actions for
		// the same position.
		int id = item.getItemId();

		if (id != -1)
		{
			int groupId = item.getGroupId();

			switch (groupId)
			{
				case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							// The info dialog's prepare step starts the fetch for pendingItem.
							pendingItem = audioItem;

							showDialog(3);
						}
					}

					return true;
				}

				case 1:
				{
					if (ringtoneAllowed)
					{
						// When system settings cannot be written, the request is stored and the
						// user is sent to the permission screen; onActivityResult replays it.
						if (canWriteSettings())
						{
							setTrackAsSound(1, id);
						}
						else
						{
							requestSettingsPermission(1, id);
						}
					}

					return true;
				}

				case 2:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setTrackAsSound(2, id);
						}
						else
						{
							requestSettingsPermission(2, id);
						}
					}

					return true;
				}

				case 3:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setTrackAsSound(3, id);
						}
						else
						{
							requestSettingsPermission(3, id);
						}
					}

					return true;
				}

				case 4:
				{
					if (shareAllowed)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(id);

							if (selectedItem != null)
							{
								String message = buildListeningText(selectedItem);

								// An empty share text falls back to the app name in the
								// listening_to format.
								if (message.length() == 0)
								{
									String stationName = AppUtils.getAppName(this, themeIndex);
									message = getString(R.string.listening_to, stationName);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}

					return true;
				}

				case 11:
				{
					// Both outcomes return true; a successful start also passes through the
					// analytics lookups after the switch.
					if (handlePlayCacheItem(id))
					{
						break;
					}

					return true;
				}

				case 12:
				{
					handleDownloadCacheItem(id);
					return true;
				}

				case 13:
				{
					handleCancelDownload(id);
					return true;
				}

				case 14:
				case 15:
				{
					// Groups 14 and 15 both start the track and finish through the analytics
					// lookups.
					playTrack(id);
					break;
				}

				case 16:
				{
					handlePauseResume(id);
					return true;
				}

				case 17:
				{
					handleStop(id);
					return true;
				}

				case 18:
				{
					handleReset(id);
					return true;
				}

				case 19:
				{
					handleDeleteDownload(id);
					return true;
				}

				default:
				{
					return super.onContextItemSelected(item);
				}
			}

			getEventName();
			getActivityTitleForAnalytics();

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				// Request 50 is the write-settings screen opened by requestSettingsPermission. On
				// return, the stored sound request is replayed if the permission is now granted;
				// otherwise it is discarded.
				if (canWriteSettings())
				{
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					{
						setTrackAsSound(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	/// Called when a control button is clicked
	@Override public void onClick(View v)
	{
		// Play hands this playlist to the service and starts it at the list's current index, while
		// pause and stop send the service's actions. Prev and next go to the service only when it
		// plays this list; otherwise they move the local index and redraw the rows. Shuffle
		// toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each step with a
		// toast.
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());

					// With no playlist, index 0 is sent; an unset current index goes through as
					// -1.
					int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

					playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", startIndex);
					playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);

					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());

					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());

					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass());

					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());

					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// A missing playlist or repeat mode counts as OFF, so the first tap turns on
				// ONE_TRACK.
				Playlist.RepeatMode newMode = ((playlist != null) && (playlist.repeatMode != null))
					? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (newMode)
				{
					case OFF:
					{
						newMode = Playlist.RepeatMode.ONE_TRACK;

						String msg = getString(R.string.repeating_current_song);
						setRepeatMode(newMode, msg);

						break;
					}

					case ONE_TRACK:
					{
						newMode = Playlist.RepeatMode.ALL_TRACKS;

						String msg = getString(R.string.repeating_all_songs);
						setRepeatMode(newMode, msg);

						break;
					}

					case ALL_TRACKS:
					{
						newMode = Playlist.RepeatMode.OFF;

						String msg = getString(R.string.repeat_is_off);
						setRepeatMode(newMode, msg);

						break;
					}

					default:
					{
						break;
					}
				}
			}
		}
	}

	private boolean handlePlayCacheItem(int track)
	{
		// Downloads a track and plays it when the download is done. A PLAY intent for the service
		// carries the track index, the playlist id, the manager's action prefix, the title and a
		// PendingIntent that reloads the saved playlist. That intent is wrapped in a PendingIntent
		// for the cache service, passed directly when bound or through a DOWNLOAD intent. Returns
		// true once the request is sent. A missing playlist, a live stream, a non-downloadable
		// item or a null PendingIntent gives false.
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(track);

			if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
			{
				// Each PendingIntent gets a fresh request code from IdGenerator, since
				// PendingIntents whose intents differ only in extras would otherwise resolve to
				// the same one.
				int autoPlayIntentId = IdGenerator.next();
				Playlist vPlaylist = playlist;
				String trackTitle = item.title;

				Intent loadIntent = new Intent("com.pridetia.germanyradio.audio.action.PLAY", null, this,
					AudioService.class);

				loadIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", track);
				loadIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);

				if (vPlaylist != null)
				{
					loadIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_ID", vPlaylist.id);
				}

				loadIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX",
					Radio94776_PlaylistManager.getActionPrefix());

				if (trackTitle != null && !trackTitle.isEmpty())
				{
					loadIntent.putExtra("com.pridetia.germanyradio.extra.TITLE", trackTitle);
				}

				Intent plmIntent = Radio94776_PlaylistManager.createLoadIntent(this, "Radio94776_playlist.json");

				loadIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, IdGenerator.next(), plmIntent, 0));

				PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayIntentId, loadIntent, 0);

				if (autoPlayIntent != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.download(item.uri, false, true, autoPlayIntent);
					}
					else
					{
						Intent downloadIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);

						downloadIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", item.uri);
						downloadIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT",
							autoPlayIntent);

						startService(downloadIntent);
					}

					return true;
				}

				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			}
		}

		return false;
	}

	private void handleStop(int track)
	{
		if ((audioService != null) && (playlist != null))
		{
			// Stop acts only when the track is the current item of the list the service is
			// playing; any other row is ignored.
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
			{
				audioService.playerType = 3;
				audioService.setAutoResume(false);

				Intent stopIntent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());

				startService(stopIntent);
			}
		}
	}

	private void handlePauseResume(int track)
	{
		if ((audioService != null) && (playlist != null))
		{
			// Same guard as handleStop: the pause action is sent for the current track only.
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
			{
				audioService.playerType = 3;
				audioService.setAutoResume(false);

				Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());

				startService(pauseIntent);
			}
		}
	}

	private void handleReset(int track)
	{
		if ((audioService != null) && (playlist != null))
		{
			boolean success = false;

			// For the current track of the service's list, the playback position is also reset.
			// Any track's stored cache progress is zeroed when the cache service is bound. The
			// rows are redrawn only if something was reset.
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
			{
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				audioService.resetPosition();

				if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUrl(track), 0);
				}

				success = true;
			}
			else if (audioCacheService != null)
			{
				audioCacheService.setProgress(playlist.getUrl(track), 0);
				success = true;
			}

			if (success)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void handleDownloadCacheItem(int track)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(track);

			if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
			{
				// A bound cache service downloads directly; otherwise the service is started with
				// a DOWNLOAD intent and autoplay off. Live streams and non-downloadable items are
				// skipped.
				if (audioCacheService != null)
				{
					audioCacheService.downloadFile(item.uri);
				}
				else
				{
					Intent downloadIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);

					downloadIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", item.uri);
					downloadIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false);

					startService(downloadIntent);
				}
			}
		}
	}

	private void handleCancelDownload(int track)
	{
		// Needs the bound cache service; there is no intent fallback here.
		if ((playlist != null) && (audioCacheService != null))
		{
			AudioItem item = playlist.getItem(track);

			if (item != null)
			{
				audioCacheService.cancelDownload(item.uri);
			}
		}
	}

	private void handleDeleteDownload(int track)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(track);

			if (item != null)
			{
				// Same pattern as downloading: the bound service deletes directly, otherwise a
				// DELETE intent is sent.
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(item.uri);
				}
				else
				{
					Intent deleteIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);

					deleteIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", item.uri);
					startService(deleteIntent);
				}
			}
		}
	}

	private void showToast(String text)
	{
		// Empty or null text shows nothing.
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is pinned to the app bar when shareVisible and removed otherwise. The refresh item
		// stays only while needRefresh, and a spinner requested before the menu existed starts
		// now.
		if (shareVisible)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressVisible)
			{
				updateRefreshItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// The go-to item only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved before the expansion rebuilds the list.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.share:
			{
				String nowPlaying = "";

				// The service's now-playing text wins when the service has a current track and the
				// text is not no_track, and a remote track's URI is appended. Otherwise
				// buildListeningText describes the playlist's current item. An empty result falls
				// back to the app name.
				if ((audioService != null) && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem track = audioService.getCurrentItem();

					if ((track != null) && track.isRemote())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}

						nowPlaying += track.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					nowPlaying = buildListeningText(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0)
				{
					String stationName = AppUtils.getAppName(this, themeIndex);
					nowPlaying = getString(R.string.listening_to, stationName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}

			case R.id.shuffle_mode_off:
			{
				// The shuffle entries leave handled false, so the superclass also sees them and
				// its answer is returned.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());

					startService(stopIntent);
				}

				handled = true;
				break;
			}

			default:
			{
				break;
			}
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override protected void onPause()
	{
		super.onPause();
		// The scroll position and playback state are stored each time the screen pauses.
		savePlaybackState();
		retainingConfig = false;
	}

	private SharedPreferences getSettings()
	{
		// This named file holds PLAYLIST_MODE and REPEAT_MODE; listIndex and the playback state go
		// to the activity's own preferences.
		SharedPreferences settings = getSharedPreferences("com.pridetia.germanyradio.AudioActivity", MODE_PRIVATE);
		return settings;
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored, or 0 when no row is fully visible;
			// refreshList scrolls back to it.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void expandPlaylist()
	{
		// Asks the manager service to rebuild the playlist from the resource arrays and then save
		// it as Radio94776_playlist.json. Before the service starts, a playlist is put in the
		// manager's last-playlist slot: built from the shared path, owned by this class, with
		// repeat off and the current shuffle mode. The refresh spinner starts here, and
		// PlaylistManagerReceiver closes it.
		Intent plmIntent = new Intent("com.pridetia.germanyradio.Radio94776.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio94776_PlaylistManager.class);

		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

		pe.path = "Radio94776/radio_playlist_464467_504518_94776";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.ownerClassName = getClass().getName();

		Radio94776_PlaylistManager.setLastPlaylist(pe.build());

		plmIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio94776_track_files);

		plmIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio94776_track_titles);

		plmIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio94776_track_descriptions);

		plmIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio94776_track_types);

		plmIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME",
			"Radio94776_playlist.json");

		plmIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(plmIntent);

		updateRefreshItem();
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the manager to load the saved file; callers pass one day or 0 as the maximum age.
		// The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent plmIntent = new Intent("com.pridetia.germanyradio.Radio94776.PlaylistManager.action.LOAD", null, this,
			Radio94776_PlaylistManager.class);
		plmIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94776_playlist.json");
		plmIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(plmIntent);
	}

	private void savePlaylist()
	{
		Intent plmIntent = new Intent("com.pridetia.germanyradio.Radio94776.PlaylistManager.action.SAVE", null, this,
			Radio94776_PlaylistManager.class);
		plmIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94776_playlist.json");
		// The playlist goes into the static slot before the SAVE intent is sent.
		Radio94776_PlaylistManager.setLastPlaylist(playlist);
		startService(plmIntent);
	}

	private void updateRefreshItem()
	{
		// Remember to start the progress once the menu item exists.
		boolean pending = true;

		// Example: during onCreate the menu is not built yet, so progressVisible becomes true, and
		// onCreateOptionsMenu calls back here once refreshMenuItem is set.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}

		progressVisible = pending;
	}

	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressVisible = false;
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A device without a TelephonyManager counts as having telephony; one reporting
		// PHONE_TYPE_NONE does not.
		if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
		{
			return true;
		}

		return false;
	}

	private void setCurrentTimeText(String correctString)
	{
		// The view is looked up on first use and again after onStop; nothing is written if the
		// layout lacks it.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(correctString);
		}
	}

	private void setTrackTitle(String correctString)
	{
		// The text is stored even when the view is missing, so it is still saved and restored with
		// the instance state.
		statusText = correctString;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(correctString);
		}
	}

	static boolean isFileCached(Radio94776 activity, String fileName)
	{
		// Static and given the activity because CacheSyncTask calls it. Returns false when no
		// cache service is bound or the name is empty; otherwise returns true only if the file at
		// the service's path for that name exists.
		if (activity.audioCacheService != null)
		{
			if ((fileName != null) && (fileName.length() > 0))
			{
				File file = new File(activity.audioCacheService.getFilePath(fileName));

				return file.exists();
			}
		}

		return false;
	}

	private void requestSettingsPermission(final int requestCode, int trackIndex)
	{
		// The request is remembered first so onActivityResult can replay it after the settings
		// screen returns.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String requestText = getString(R.string.write_settings_permission_request);

		showPermissionDialog(requestText, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// The settings screen is opened for this package with request code 50,
							// which onActivityResult checks for.
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.pridetia.germanyradio"));
							startActivityForResult(intent, 50);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},

			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void setTrackAsSound(final int requestCode, final int trackIndex)
	{
		// The menu group id doubles as the runtime permission request code, so
		// onRequestPermissionsResult can tell which sound type to set.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// Without storage permission the method returns after asking, through an explanation
			// dialog when the system advises one and directly otherwise. The sound is then set in
			// onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				String requestText = getString(R.string.file_save_permission_request);

				showPermissionDialog(requestText, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									String[] permissions = new String[] { permission };

									ActivityCompat.requestPermissions(Radio94776.this,
										permissions, pendingRequestCode);

									break;
								}

								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},

					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});

				return;
			}
			else
			{
				String[] permissions = new String[] { permission };
				ActivityCompat.requestPermissions(this, permissions, requestCode);
				return;
			}
		}

		// Menu group ids map onto ringtone types 1 (ringtone), 2 (notification) and 4 (alarm).
		switch (requestCode)
		{
			case 1:
			{
				setTrackAsRingtone(trackIndex, 1);
				break;
			}

			case 2:
			{
				setTrackAsRingtone(trackIndex, 2);
				break;
			}

			case 3:
			{
				setTrackAsRingtone(trackIndex, 4);
				break;
			}

			default:
			{
				break;
			}
		}

		// With the permission already granted, the request completes here and the pending values
		// are cleared.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int id = 0;

		// Only types 1, 2 and 4 have names. Any other, including group id 3 before it is mapped to
		// 4, throws IllegalArgumentException.
		switch (ringtoneType)
		{
			case 1:
			{
				id = R.string.ringtone;
				break;
			}

			case 2:
			{
				id = R.string.notification_sound;
				break;
			}

			case 4:
			{
				id = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return getString(id);
	}

	private void setTrackAsRingtone(int position, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();

		// External storage must be mounted. Live streams cannot be set, and type 1 also needs
		// hasTelephony to be true.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (this.playlist != null)
			{
				// An out-of-range position yields no item and the could-not-get-item toast. The
				// ringtone service receives the item, the playlist folder and the type.
				AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String typeName = getRingtoneTypeName(ringtoneType);
						String msg = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
					else
					{
						if (hasTelephony() || (ringtoneType != 1))
						{
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

							setRingtoneIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM", item);

							setRingtoneIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);

							setRingtoneIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);

							startService(setRingtoneIntent);
						}
						else
						{
							int msgId = R.string.unable_to_set_ringtone_on_wifi;
							Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String typeName = getRingtoneTypeName(ringtoneType);
			String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the menu group ids used by setTrackAsSound, mapped to types 1, 2 and 4,
		// with the track taken from pendingTrackIndex. A denial does nothing, and the pending
		// values are cleared for every code.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsRingtone(pendingTrackIndex, 1);
				}

				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsRingtone(pendingTrackIndex, 2);
				}

				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsRingtone(pendingTrackIndex, 4);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void showPermissionDialog(String permissionRequest, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by its which argument; dismissing
		// without a button goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(permissionRequest)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private boolean canWriteSettings()
	{
		boolean result = true;

		// Before API 23 there is no runtime check, and writing is treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that state is being retained across a configuration change; onPause clears the
		// flag.
		retainingConfig = true;
		Object o = super.onRetainCustomNonConfigurationInstance();
		return o;
	}

	private void refreshList()
	{
		// Creates the adapter on first use and otherwise swaps in the current playlist, then
		// scrolls to the saved listIndex and runs any pending autoplay.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio94776);

			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if (settings != null)
		{
			int listIndex = settings.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Perform a pending autoplay now that the playlist is available.

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Autoplay starts only when the service is stopped, or is paused on a different
				// playlist. A track already playing or paused in this list is not restarted. The
				// requested track is forgotten either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				// With no pending track and no load autoplay, nothing more happens. autoPlayOnLoad
				// is cleared only after an attempt with both playlist and service present, so
				// onServiceConnected can still act on it later.
				if (!autoPlayOnLoad)
				{
					return;
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}

			autoPlayOnLoad = false;
		}
	}

	private void playTrack(int position)
	{
		// Sets the current index, then starts the service at that position if the adapter has an
		// item there and the service is connected; without the service only the index changes.
		// Clearing trackTitleView makes the next sync rewrite the title. If the service is not
		// bound yet, it is bound now, and onServiceConnected syncs the controls.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter == null) ? null : adapter.getItem(position);

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoResume(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());

				playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", position);
				startService(playIntent);

				trackTitleView = null;

				if (!serviceBound)
				{
					bindRequested = true;
					bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
				}
				else
				{
					syncPlaybackUi();
				}
			}
		}
	}

	private boolean isNewUrl(String url)
	{
		// Returns false for a null URL or for the last failed one. For example, with lastFailedUrl
		// "u", isNewUrl("u") is false and isNewUrl("v") is true.
		return (url != null) && !url.equals(lastFailedUrl);
	}

	/**
	 * Returns the mode stored under PLAYLIST_MODE; without one, the playlist's, then the
	 * service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSettings();
		String storedMode = (settings != null) ? settings.getString("PLAYLIST_MODE", null) : null;

		if (storedMode != null)
		{
			// A stored name that is not a ShuffleMode constant makes valueOf throw.
			shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}

			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}

			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		// Applies the mode to both the local and the service playlist and stores it as
		// PLAYLIST_MODE, so getShuffleMode prefers it from then on. msg is shown only when
		// non-empty.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences settings = getSettings();

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0))
		{
			showToast(msg);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		// The service is told through setRepeatMode and the local list is set directly; the mode
		// is stored under REPEAT_MODE, and msg is shown only when non-empty.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences settings = getSettings();

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0))
		{
			showToast(msg);
		}
	}

}
