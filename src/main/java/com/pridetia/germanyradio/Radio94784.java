/*
 * Drives an Android radio screen. It lists a playlist of tracks and streams in a RecyclerView,
 * binds to AudioService for playback, and mirrors that service's state in the play, pause, title
 * and time controls. The playlist is either built at once from resource arrays or requested from
 * Radio94784_PlaylistManager; that manager's load, expand, save and error broadcasts arrive in
 * PlaylistManagerReceiver and replace the playlist field. Playback changes come back as local
 * broadcasts, which AudioServiceReceiver applies only while the service is playing this screen's
 * playlist. onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters, so the two must stay paired. Context-menu actions cover play, pause, stop, sharing,
 * caching, ringtones and a track info dialog filled by background info tasks.
 */
package com.pridetia.germanyradio;

import android.Manifest;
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
import android.media.RingtoneManager;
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

/**
 * Acts as the click listener for the control buttons and as the playlist adapter's item-click and
 * track context-menu listener, so taps on rows, buttons and menus all route back into this class.
 */
public class Radio94784 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
	// Intent keys:
	private static final String EXTRA_TRACK_INDEX = "com.pridetia.germanyradio.extra.TRACK_INDEX";

	/**
	 * File name the playlist manager loads from, saves to and expands into. Every manager intent
	 * built here carries this same name, so all three actions share one stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio94784_playlist.json";
	/**
	 * Preloaded by the cache service each time cacheConnection connects.
	 */
	private static final String CACHE_FILENAME = "Radio94784_cache.dat";
	/**
	 * Path given to every PlaylistExpander, both for the synchronous build in onCreate and for
	 * expansion through the playlist manager.
	 */
	private static final String PLAYLIST_URI = "Radio94784/radio_playlist_464467_504518_94784";
	/**
	 * One day in milliseconds: 86400 × 1000 = 86,400,000, computed in long arithmetic. Used as the
	 * maximum age passed to loadPlaylist.
	 */
	private static final long MSECS_IN_DAY = (long)86400 * (long)1000;

	private static boolean enabled = true;

	/**
	 * Shared by every instance of this activity; isParentReachable delegates to it.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Cancelled and cleared in onStop; its background loop checks isCancelled and ends at the next
	 * item.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Last toolbar background colour reported to onToolbarSwatchReady, which also paints it onto
	 * the music controls.
	 */
	private int toolbarColor;

	// Variables used by audio player:
	private AudioService audioService;
	/**
	 * Non-null exactly while registered. onStart registers it only when it is null, and onStop
	 * unregisters and nulls it, so a restart never registers a second copy.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * applyTheme replaces it; until then the controls keep this mostly opaque white with alpha
	 * 0xDF.
	 */
	private int primaryColor = 0xDFFFFFFF; // Will be calculated when toolbar palette is known.
	private int secondaryColor = 0xDFFFFFFF; // Will be calculated when toolbar palette is known.
	/**
	 * Set when cacheConnection connects. Several context actions call it directly when it is
	 * non-null and otherwise start AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * serviceBinding goes true before bindService is called, so a second onStart while the
	 * connection is still pending does not bind again. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Obtained in onCreate. Every receiver here is registered with this local manager, so only
	 * broadcasts sent inside the app process reach them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Created during construction on the main thread, so runnables posted to it from task
	 * callbacks run on the UI thread, where dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
	 * instance state, and AudioServiceReceiver compares it with the no_track string.
	 */
	private String statusText;

	// Fetches track or Shoutcast information for the track info dialog.
	TrackInfoTask infoTask;

	// Used to store the track whose information is being fetched.
	AudioItem pendingItem;
	/**
	 * Volatile, so a value written on one thread is seen by the others. isNewErrorHtml compares
	 * against it, and it is saved and restored across recreation.
	 */
	volatile String lastErrorHtml;
	/**
	 * A single Toast reused by showToast, so a new message replaces the visible text instead of
	 * queueing another toast.
	 */
	private Toast toast = null;

	// Track info shown in the track info dialog. Saved so Activity can be recreated.
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Vertical scroll offset of the track info dialog. It is read in onSaveInstanceState, restored
	 * in onPrepareDialog, and reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog for dialog 2 and filled by onPrepareDialog; null until that
	 * dialog has been created.
	 */
	private View trackInfoView;

	// Used to show progress for refresh action.
	private boolean progressPending;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when refresh is not
	 * needed. While it is null, showRefreshAction records the request in progressPending instead.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The playlist shown and controlled here. It can be swapped for the service's own instance
	 * when both describe the same playlist, so that index and state changes then show on both
	 * sides.
	 */
	private Playlist playlist;

	// Variables used by playlist list:
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh menu item; set when the playlist is
	 * expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * Whether the playlist has entries that the playlist manager must expand. It gates saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from a notification. The first path that acts
	 * on it clears it, so auto-play happens at most once.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoadTask pendingStateListener;

	// Variables used by audio player.
	private ImageButton playButton, pauseButton, stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView, trackTitleView;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra. -1 means none, and it is reset to
	 * -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * -1 means not yet resolved. onCreate fills it from AppUtils, and it is later used to get the
	 * app name for share text.
	 */
	int accentColor = -1;
	/**
	 * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. Together with the track
	 * index they carry a ringtone request across the permission dialogs and the system settings
	 * screen; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1, pendingTrackIndex = -1;
	/**
	 * True while the track info dialog should be visible. It is saved so that recreation shows the
	 * dialog again, and the dialog's OK and cancel handlers clear it.
	 */
	boolean trackInfoShowing;

	/**
	 * With these initial values, the ringtone, notification and alarm entries are left out of the
	 * context menu and their actions do nothing, while sharing is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Flips on every blink tick; each tick first applies the current value and then inverts it.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	// Blinks the current time while playback is paused.
	private Blinker blinkTimer = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick sets the visibility from the flag and then flips it, so successive ticks
			// alternate between shown and hidden. Nothing happens before the time view has been
			// looked up.
			if (currentTimeView != null)
			{
				if (timeBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	// Updates the playback position once a second while playing.
	private Runnable progressRunnable = new Runnable()
	{
		// Reads the service position and shows it as text, and on the seek bar when one exists. It
		// posts itself again one second later only while the service is playing, so after a pause
		// or stop the chain ends until updatePlaybackUi posts it again.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// A position of -1 means the service has none, which is shown as 0:00.
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000L); // 1 second.

					// Returning here keeps the seek-bar path from falling through into the
					// text-only path below.
					return;
				}

				int position = audioService.getPosition();

				if (position != -1)
					setCurrentTime(TimeFormatter.format(position));
				else
					setCurrentTime("0:00");

				if (audioService.isPlaying())
					currentTimeView.postDelayed(this, 1000L); // 1 second.
			}
		}
	};

	/**
	 * Takes the control colour from the argument, or from the toolbar theme's text colour when the
	 * argument is -1. If -1 is passed and the theme attribute resolves to 0, primaryColor keeps
	 * its previous value. The secondary colour comes from the same theme and falls back to the
	 * primary. The play, pause and stop icons are tinted, and the title and time texts are
	 * recoloured.
	 */
	private void applyTheme(int primary)
	{
		// No primary color passed in, so take it from the toolbar theme.
		if (primary == -1)
		{
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if (themeId != 0)
			{
				primary = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeId));
				primaryColor = primary;
			}
		}
		else
			primaryColor = primary;

		// Default used when no toolbar theme is found.
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

		if (themeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, themeId), primaryColor);
		}

		ImageView button = (ImageView)findViewById(R.id.play);

		// SRC_IN keeps the icon's alpha shape and replaces its colour with the tint.
		if (button != null)
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView)findViewById(R.id.pause);

		if (button != null)
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		// Set the text color of the track title and current time.
		TextView titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setTextColor(primaryColor);

		titleView = (TextView)findViewById(R.id.time_current);

		if (titleView != null)
			titleView.setTextColor(primaryColor);

		button = (ImageView)findViewById(R.id.stop);

		if (button != null)
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Playlists are compared with isSamePlaylist, not identity, so a reloaded copy of the same playlist
	 * still counts as playing.
	 */
	private boolean isPlayingPlaylist()
	{
		// False while the service is unbound or no playlist is loaded. Most playback UI updates
		// check this first.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * From Android 6.0 on, the user must grant WRITE_SETTINGS in system settings, and
	 * Settings.System.canWrite checks it. Earlier versions grant it at install, so true is
	 * returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Returns false only when the telephony manager reports PHONE_TYPE_NONE, as on devices without
	 * a cellular radio; a missing manager counts as having phone service. Setting a ringtone is
	 * refused on devices where this returns false.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE));

		if (telephonyManager == null)
			return true;
		else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return true;
		else
			return false;
	}

	/**
	 * False when the cache service is unbound or the name is null or empty. Otherwise it checks
	 * that the file at the service's path exists on disk. CacheSyncTask calls it off the main
	 * thread.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Records the request so the permission callbacks can finish it later. If storage write
	 * permission is missing, it either explains first in a dialog or asks straight away, and
	 * onRequestPermissionsResult completes the request. If permission is already granted, the
	 * matching sound is set now and the pending values are cleared. Codes 1, 2 and 3 map to
	 * ringtone, notification and alarm; any other code just clears the pending values.
	 */
	private void handleRingtoneRequest(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// On Android 6+, need to request this permission at run time.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// True after an earlier denial where the user did not choose to stop being asked, so
			// the explanation is shown before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(final DialogInterface dialog, final int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The stored request code doubles as the permission request code,
								// so onRequestPermissionsResult can map the answer back to the
								// ringtone type.
								ActivityCompat.requestPermissions(Radio94784.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								// Declining clears the pending request so that a later settings
								// result cannot replay it.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case 1:
				{
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons report to the same listener, which tells them apart by the which argument.
	 * Dismissing with back or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// Create a toast so that it shows immediately, then keep updating it.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Refreshes title, time and buttons, but only when the service is playing from this screen's
	 * playlist. The title is fetched only when trackTitleView is null; playTrack and onStop force
	 * that, so the next update shows the new track. While the service plays, the first progress
	 * tick is posted one second later.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				if (position != -1)
					setCurrentTime(TimeFormatter.format(position));
				else
					setCurrentTime("0:00");

				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressRunnable, 1000L);
			}
			else
				setCurrentTime("0:00");

			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * The pause button shows only when isPlaying is true and the service is on this playlist;
	 * otherwise the play button shows. Example: if the service is playing another screen's
	 * playlist, play stays visible here even though audio is playing.
	 */
	private void updateControls(boolean isPlaying)
	{
		final boolean playing = isPlaying && isPlayingPlaylist() ? true : false;

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		// Show and hide buttons if playing or not.
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks the time view up lazily, so calls made before the layout holds it change nothing.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * statusText is updated before the view lookup, so the text survives even when the view is not
	 * there yet.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Makes the time visible again after stopping, so it is not left hidden halfway through a
	 * blink. Nothing is done while the time view is unknown.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the seek bar, if any, to 0 and the time to 0:00.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	// Callbacks for service binding, passed to bindService().
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Stores the service, refreshes the UI and resumes the blink if the service is paused.
		// Then it reconciles playlists. If the service already holds a non-empty playlist that is
		// the same as this one, the service's instance is adopted here and in the adapter. If the
		// service holds none or an empty one, this screen's playlist is handed over. A different
		// non-empty playlist is left alone. Finally any pending auto-play is started.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// We've bound to the service, cast the IBinder and get the service instance.
			ServiceBinder binder = (ServiceBinder)service;
			// Every check below tolerates a null service coming from this reference.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();

				if (currentPlaylist != null && currentPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(currentPlaylist))
					{
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(currentPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}

				// An explicit track from the launch intent wins over plain auto-play. Either starts
				// only when the service is stopped, or paused on a different playlist. Both flags
				// are cleared after use, so playback starts at most once per launch, even if the
				// service reconnects.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (autoPlayTrack >= 0)
				{
					// Example: autoPlayTrack 2 with the service paused on another playlist plays
					// track 2. If the service is paused on this same playlist, nothing starts, but
					// the request is still consumed.
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
						playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}

				if (autoPlayOnStart)
				{
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
						playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	// Callbacks for cache service binding.
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Stores the cache service and prepares it. On every connection, a data file is selected
		// first and then this screen's cache file is preloaded.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// We've bound to the service, cast the IBinder and get the service instance.
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.preloadFile(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingStateListener = null;
		}
	};

	/**
	 * Called when an info fetch finishes. It clears infoTask and pendingItem at once, so a state
	 * save after this point no longer records a fetch in progress, and then posts the dialog work
	 * to the handler. The posted runnable removes progress dialog 3, stores the info, resets the
	 * scroll to the top and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
	{
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Make sure the progress dialog doesn't stay open.
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * ShoutcastInfo.empty() is compared by reference, as the shared "no data" value. Artist, album
	 * and year are always cleared for streams.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo result)
	{
		// Format Shoutcast info for display.
		String shoutcastInfo;

		if (result != null && result != ShoutcastInfo.empty())
		{
			String breaks = System.getProperty("line.separator");

			// Example: item title "Station" and song title "Song" give "Station", two line breaks,
			// then "Song". An empty song title leaves just "Station".
			if (result.getSongTitle().length() > 0)
				trackInfoTitle = item.title + breaks + breaks + result.getSongTitle();
			else
				trackInfoTitle = item.title;

			shoutcastInfo = "";
			// A non-zero status reads as online and 0 as offline. Listener counts, peak, maximum
			// and bitrate follow, one per line.
			shoutcastInfo += getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcastInfo += breaks;
			shoutcastInfo += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
			shoutcastInfo += breaks;
			shoutcastInfo += getString(R.string.metadata_peak_listeners, result.peakListeners);
			shoutcastInfo += breaks;
			shoutcastInfo += getString(R.string.metadata_max_listeners, result.maxListeners);
			shoutcastInfo += breaks;
			shoutcastInfo += getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True when the string is non-null and differs from lastErrorHtml. When lastErrorHtml is null,
	 * any non-null string counts as new. onPrepareDialog uses this to decide whether to fetch a
	 * live stream's info.
	 */
	private boolean isNewErrorHtml(String errorHtml)
	{
		return errorHtml != null && !errorHtml.equals(lastErrorHtml);
	}

	// Makes the audio service use the given playlist, keeping the current track if it is in it.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing while the service is unbound or no playlist is given. When the service
		// holds no playlist, the new one is simply handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();

			if (currentPlaylist != null)
			{
				Playlist.ensureInitialized();

				// Compares with the playlist field, which the receiver has already set to
				// newPlaylist. When they differ and the service is on a different playlist, the
				// method returns early and the service keeps its playlist.
				if (!currentPlaylist.matches(playlist))
				{
					if (!currentPlaylist.isSamePlaylist(newPlaylist))
						return;

					int oldIndex = currentPlaylist.getCurrentIndex();

					// The old index is trusted only if it still points at the item the service is
					// playing. Otherwise the playing item is searched for in the new playlist,
					// first as an item and then by URI. Example: if the playing stream sits at
					// index 4 in the new list, index 4 is carried over.
					if (oldIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(oldIndex), audioService.getCurrentItem()))
					{
						AudioItem streamItem = audioService.getCurrentItem();

						if (streamItem != null)
						{
							oldIndex = newPlaylist.indexOf(streamItem);

							if (oldIndex == -1)
							{
								oldIndex = newPlaylist.indexOfUri(streamItem.uri);
							}
						}
						else
							oldIndex = -1;
					}

					// An index of -1, or one outside the new list, leaves the new playlist's own
					// index unchanged.
					if (newPlaylist.isValidIndex(oldIndex))
						newPlaylist.setCurrentIndex(oldIndex);
				}

				// Copies the service's playback state so that the list rows show it.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Finishes a ringtone request once the storage permission is answered. When granted, codes 1
	 * to 3 set the ringtone, notification or alarm sound from pendingTrackIndex. A denial, or the
	 * empty result array of an interrupted request, does nothing. The pending values are cleared
	 * afterwards for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// Permission granted.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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

	/**
	 * Request code 50 is the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed and a request is pending, it
	 * continues to the storage permission step; otherwise the pending request is dropped. Every
	 * result is also passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			// Permission granted.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					handleRingtoneRequest(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the ringtone service's set and error actions, and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.pridetia.germanyradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Builds "radio_event" from the lower-cased activity type and a suffix.
	 */
	private static String getAnalyticsEvent()
	{
		return "Radio".toLowerCase() + "_" + "event";
	}

	/**
	 * Example: title "Song", album "Album", artist "Artist" gives "Song (Album, Artist)". A link
	 * is then appended after a space. Without a title the uri alone is used, and with neither an
	 * empty string is returned.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String nowPlaying = "";

		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				nowPlaying = item.title;
				String album = item.album, artist = item.artist, year = item.year;
				boolean hasAlbum = album != null && album.length() > 0 ? true : false, hasArtist = artist != null && artist.length() > 0 ? true : false,
						hasYear = year != null && year.length() > 0 ? true : false;

				// Example: no album, artist "A" and year "1999" give " (A, 1999)". Album "B" and
				// year "1999" without an artist give " (B, 1999)".
				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlaying += " (";

					if (hasAlbum)
					{
						nowPlaying += album;

						if (hasArtist)
						{
							nowPlaying += ", " + artist;

							if (hasYear)
								nowPlaying += ", " + year;
						}
						else if (hasYear)
							nowPlaying += ", " + year;
					}
					else
					{
						if (hasArtist)
						{
							nowPlaying += artist;

							if (hasYear)
								nowPlaying += ", " + year;
						}
						else if (hasYear)
							nowPlaying += year;
					}

					nowPlaying += ")";
				}

				// If the item has a link, add it to the now playing text.
				if (item.isRemote())
				{
					// Remote items get their URI appended after a space.
					nowPlaying += nowPlaying.length() > 0 ? " " + item.uri : item.uri;
				}
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}

		// Non-empty text is wrapped in the listening_to format string; empty text is returned as is.
		if (nowPlaying.length() == 0)
			return nowPlaying;
		// Example: "Song (Album)" becomes the listening_to string formatted with that text.
		nowPlaying = getString(R.string.listening_to, nowPlaying);

		return nowPlaying;
	}

	/**
	 * Named preferences file that holds the shuffle and repeat modes. The list position and track
	 * state go to getPreferences instead, which is a separate per-activity file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.pridetia.germanyradio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, plus the playback state and current index when a
	 * playlist exists. commit writes synchronously, so the values are stored before the activity
	 * moves on.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION comes back when no row is fully visible, for example with an empty list;
			// 0 is stored then.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();

				if (edit != null)
				{
					edit.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by saveListState. With a playlist and a bound service, any pending auto-play is
	 * started and cleared. Without a bound service, the request waits for playerConnection.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
			return;

		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94784));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayOnStart)
					return;

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}

			// Reached after either branch, so a launch track also consumes the plain auto-play
			// flag.
			autoPlayOnStart = false;
		}
	}

	/**
	 * The playlist is passed through the manager's static holder. It is set before the service
	 * starts, so the save finds it; the intent itself carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.pridetia.germanyradio.Radio94784.PlaylistManager.action.SAVE", null, this, com.pridetia.germanyradio.Radio94784_PlaylistManager.class);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		com.pridetia.germanyradio.Radio94784_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * A stored mode wins; otherwise the playlist's mode is used, then the service's, then
	 * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String storedShuffle = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffle = storedShuffle != null ? Playlist.ShuffleMode.valueOf(storedShuffle) : null;

		if (shuffle == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			else if (audioService != null)
				return audioService.getShuffleMode();
			else
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffle;
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's, which may be a separate
	 * object. It then persists the mode so getPlaylistMode returns it next time, and shows a toast
	 * only for a non-empty notification.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode value, String notification)
	{
		if (playlist != null)
			playlist.shuffleMode = value;

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = value;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", value.name());
				edit.commit();
			}
		}

		if (notification != null && notification.length() > 0)
			showToast(notification);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save
	 * the result. First, an empty template is built with PlaylistExpander (path, current shuffle
	 * mode, repeat off, owner class) and placed in the manager's static holder. The refresh
	 * progress shown here stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.pridetia.germanyradio.Radio94784.PlaylistManager.action.EXPAND", null, getApplicationContext(), com.pridetia.germanyradio.Radio94784_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_URI;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		com.pridetia.germanyradio.Radio94784_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94784_track_files);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94784_track_titles);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94784_track_descriptions);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94784_track_types);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The refresh item's action view serves as the progress indicator. Before the menu exists,
	 * progressPending records the request and onCreateOptionsMenu applies it later.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	/**
	 * Always clears progressPending, so a request made before the menu existed is dropped too.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPending = false;
	}

	/**
	 * Moves the playlist to the track first, so the service receives it already positioned.
	 * Playback needs both an adapter item at that index and a bound service; without them only the
	 * index changes. The service is started with the play action and the index, and bound if it is
	 * not bound yet. Clearing trackTitleView makes the next updatePlaybackUi fetch the new title.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);

			// Start playback, then bind service so we can get information and controls.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(intent);

			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Installs playlists that the manager has loaded or expanded, and falls back to expansion when
	 * nothing was loaded. It hides the refresh progress after an expansion or an expansion error.
	 * PLAYLIST_SAVED is received but ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Radio94784 activity = Radio94784.this;

			String action = intent.getAction();

			if ("com.pridetia.germanyradio.Radio94784.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced. It is true when the service
				// has no playlist or is on the playlist this screen held until now; in that case
				// the service is given the new one below.
				boolean playbackStarted = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = activity.getPlaylistMode();
				Playlist newPlaylist = com.pridetia.germanyradio.Radio94784_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) // Make sure the activity and service are synchronized with the current playlist.
				{
					activity.playlist = newPlaylist;
					// Repeat is always reset to OFF, and shuffle is taken from the stored mode,
					// before the service and the list see the playlist.
					activity.playlist.repeatMode = repeat;
					activity.playlist.shuffleMode = shuffle;
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshPlaylistView();
					// The freshly loaded playlist is saved straight back through the manager.
					activity.savePlaylist();

					if (playbackStarted)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.playerType = 3;
					}

					activity.updatePlaybackUi();

					if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == AudioService.PlaybackState.Paused)
					{
						activity.startBlinking();
					}
				}
			}
			else if ("com.pridetia.germanyradio.Radio94784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The manager found no usable stored playlist, so it is rebuilt from resources.
				activity.expandPlaylist();
			}
			else if ("com.pridetia.germanyradio.Radio94784.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// No save follows here, because expandPlaylist already asked the manager to save
				// after expanding.
				boolean playbackStarted = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = activity.getPlaylistMode();
				Playlist newPlaylist = com.pridetia.germanyradio.Radio94784_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) // Make sure the activity and service are synchronized with the current playlist.
				{
					activity.playlist = newPlaylist;
					activity.playlist.repeatMode = repeat;
					activity.playlist.shuffleMode = shuffle;
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshPlaylistView();

					if (playbackStarted)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.playerType = 3;
					}
				}

				// Runs even when the manager holds no playlist, so the progress never stays up
				// after an expansion reply.
				activity.hideRefreshAction();
			}
			else if (!"com.pridetia.germanyradio.Radio94784.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.pridetia.germanyradio.Radio94784.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING changes
					// anything, by hiding the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							activity.hideRefreshAction();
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
	}

	/**
	 * Mirrors service broadcasts onto the controls, the title and the list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another screen's playlist are ignored, so this screen's controls
			// follow only its own playback.
			if (!isPlayingPlaylist())
				return;

			if ("com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.pridetia.germanyradio.extra.STATE");
				intent.getIntExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);

				switch (newState)
				{
					// Preparing shows the pause button at once, resets the time and refreshes the
					// title from the service.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updateControls(true);
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						break;
					}
					case Stopped:
					{
						resetProgress();
						updateControls(false);
						stopBlinking();

						// Clears the title after a stop unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;
					}
					case Playing:
					{
						updatePlaybackUi();
						updateControls(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						updateControls(false);

						// Start blinking.
						startBlinking();
						break;
					}
					default:
					{
						break;
					}
				}

				// Rows are redrawn after every state change so their play indicators follow the
				// service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT");

				// Missing or empty text shows no_track. While the service is stopped, new text is
				// blanked unless the title currently reads no_track.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlaying = "";
				}

				setTrackTitle(nowPlaying);
			}
			else if (!"com.pridetia.germanyradio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.pridetia.germanyradio.broadcast.ERROR".equals(action))
			{
				// Only ERROR reaches this branch; TRACK_CHANGED needs no work. The message, when
				// present, becomes the title.
				String message = intent.getStringExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE");

				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	// Synchronizes the cache state of the playlist items with the audio service.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Captures the outer activity; the task reads its playlist and services from a background
		 * thread.
		 */
		Radio94784 activity = Radio94784.this;

		/**
		 * Walks every playlist item until cancelled and reconciles the cache service's records
		 * with the files on disk and with what the service is playing. It returns true when any
		 * record changed, so onPostExecute knows to redraw the list. With no playlist or no cache
		 * service, it returns false.
		 */
		@Override
		protected final Object doInBackground(Object... args)
		{
			boolean updateNeeded = false;
			Playlist playlist = activity.playlist;

			if (playlist != null && activity.cacheService != null)
			{
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean playlistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is compared
					// instead of the service's current item.
					AudioItem streamItem = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String playlistUri = item.uri;
							boolean nowPlaying = item.isSameAs(streamItem);

							if (activity.cacheService.isTracked(playlistUri))
							{
								CacheItem data = activity.cacheService.getItem(playlistUri);

								if (data.cached)
								{
									// Clear the saved flag if the file is no longer cached.
									if (!(cachingEnabled && activity.isCachedFileAvailable(data.fileName)))
									{
										// A record still flagged as cached loses the flag when
										// caching is off or its file has gone.
										activity.cacheService.setInCache(playlistUri, false);
										updateNeeded = true;
									}
								}
								else if (data.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download not yet flagged is flagged if its file
									// exists; otherwise the record goes back to NONE.
									if (cachingEnabled && activity.isCachedFileAvailable(data.fileName))
									{
										activity.cacheService.setInCache(playlistUri, true);
									}
									else
									{
										activity.cacheService.setStatus(playlistUri, CacheItem.CacheState.NONE);
									}

									updateNeeded = true;
								}

								CacheItem.CacheState downloadState = data.state;

								// With auto-download on, queued items that are downloadable and
								// not live streams start downloading.
								if (autoDownloadEnabled && downloadState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if ((downloadState == CacheItem.CacheState.PLAYING || downloadState == CacheItem.CacheState.STREAMING) && (!playlistMatch || !nowPlaying))
								{
									// Rows still marked playing or streaming that are not the
									// service's current track are set to STOPPED.
									activity.cacheService.setStatus(playlistUri, CacheItem.CacheState.STOPPED);
									updateNeeded = true;
								}
							}

							// The row the service is playing gets STREAMING, PLAYING or PAUSED. In
							// any other service state the loop moves on without a change.
							if (playlistMatch && nowPlaying)
							{
								CacheItem.CacheState newState;

								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;

									newState = CacheItem.CacheState.PAUSED;
								}

								activity.cacheService.setStatus(playlistUri, newState);
								updateNeeded = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the on-disk checks run.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String playlistUri = item.uri;

							// If the item is cached, make sure it still exists:
							if (activity.cacheService.isTracked(playlistUri))
							{
								CacheItem data = activity.cacheService.getItem(playlistUri);

								if (data.cached)
								{
									if (cachingEnabled && activity.isCachedFileAvailable(data.fileName))
										continue;

									activity.cacheService.setInCache(playlistUri, false);
								}
								else
								{
									if (data.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (cachingEnabled && activity.isCachedFileAvailable(data.fileName))
									{
										activity.cacheService.setInCache(playlistUri, true);
									}
									else
									{
										activity.cacheService.setStatus(playlistUri, CacheItem.CacheState.NONE);
									}
								}

								updateNeeded = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(updateNeeded);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Redraws the list only when a record changed and the task was not cancelled.
			boolean updateNeeded = (Boolean)result;

			if (!isCancelled() && updateNeeded && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Sets up the screen in a fixed order: controls stub, buttons, list, restored state, launch
	 * extras and then the playlist. If the manager is not already loading, an expandable playlist
	 * is loaded from its saved file, and any other playlist is built at once from the resource
	 * arrays. If the manager is loading, its later broadcast supplies the playlist.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio94784_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated controls keep the id set in their own layout.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();

			if (inflatedView == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Track selection list:
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppUtils.getAccentColor(this);

		boolean trackInfoRequested = false;
		boolean fromNotification = false;

		if (savedInstanceState != null)
		{
			// Has track info been enabled for display?
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoRequested = trackInfoShowing;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			// Was track info being fetched?
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
				trackInfoRequested = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent activityIntent = getIntent();

		if (activityIntent != null)
		{
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
		}

		// Example: a start from the launcher gives true. A rotation (saved state present) or a tap
		// on the playback notification gives false.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		if (!com.pridetia.germanyradio.Radio94784_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio94784_track_types, R.array.Radio94784_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Example: with no track info dialog showing or requested, the playlist may be up
				// to one day old. Otherwise 0 is passed instead.
				long maxAgeMillis = !trackInfoShowing && !trackInfoRequested ? MSECS_IN_DAY : 0L;

				loadPlaylist(maxAgeMillis);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_URI;
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio94784_track_files, R.array.Radio94784_track_titles, R.array.Radio94784_track_descriptions, R.array.Radio94784_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.ownerClassName = this.getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// A restored instance keeps its saved flags; only a fresh instance recomputes them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio94784_track_types, R.array.Radio94784_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Shows progress while the manager is still expanding, so the spinner survives
			// recreation.
			if (com.pridetia.germanyradio.Radio94784_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Allow volume up and down buttons to adjust music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// Uses colours from the toolbar theme until onToolbarSwatchReady supplies the palette.
		applyTheme(-1);
	}

	/**
	 * Play, pause and stop go to the bound service as start intents. Play first gives the service
	 * this screen's playlist and sends its current index, or 0 when there is no playlist. Previous
	 * and next use the service when it is on this playlist; otherwise they only move the local
	 * index and redraw the rows. The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and
	 * the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
						startService(intent);
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}

					break;
				}
				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
				}
				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
				}
				case R.id.prev:
				{
					if (isPlayingPlaylist())
					{
						Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					break;
				}
				case R.id.next:
				{
					if (isPlayingPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					break;
				}
				case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode shuffle = getPlaylistMode();

					if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}

					break;
				}
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

					switch (repeat)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}

					break;
				}
			}
		}
	}

	/**
	 * Sets the mode on the service and on this screen's playlist and stores it under REPEAT_MODE;
	 * a non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode value, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(value);

		if (playlist != null)
			playlist.repeatMode = value;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null)
			{
				edit.putString("REPEAT_MODE", value.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String title = getString(R.string.Radio94784_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * The menu item id carries the track position and the group id selects the action. Groups 1 to
	 * 4 and 6 are added in onCreateTrackContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case 1: // Make ringtone.
				{
					// The write-settings permission is checked first, and only then does
					// handleRingtoneRequest check storage permission. Both steps keep the request
					// code and track index pending.
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							handleRingtoneRequest(1, position);
						}
						else
						{
							requestWriteSettingsPermission(1, position);
						}
					}

					break;
				}
				case 2: // Set notification.
				{
					if (notificationSoundAllowed)
					{
						if (canWriteSettings())
						{
							handleRingtoneRequest(2, position);
						}
						else
						{
							requestWriteSettingsPermission(2, position);
						}
					}

					break;
				}
				case 3: // Set alarm.
				{
					if (alarmSoundAllowed)
					{
						if (canWriteSettings())
						{
							handleRingtoneRequest(3, position);
						}
						else
						{
							requestWriteSettingsPermission(3, position);
						}
					}

					break;
				}
				case 4: // Share.
				{
					if (shareAllowed)
					{
						Intent intent = null;

						// Get the info for the specific position clicked.
						if (playlist != null)
						{
							AudioItem item1 = playlist.getItem(position);

							if (item1 != null)
							{
								String nowPlaying = formatNowPlaying(item1);

								// Falls back to the app name when the item yields no text.
								if (nowPlaying.length() == 0)
									nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}

					break;
				}
				case 6: // Track details.
				{
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(position);

						if (item1 != null)
						{
							boolean isStreamTrack = item1.type.isLiveStream();
							pendingItem = item1;

							// Shows the progress dialog; its onPrepareDialog reads pendingItem and
							// starts the fetch.
							showDialog(3);
						}
					}

					break;
				}
				case 12: // Save for later
				{
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(position);

						// Only downloadable items that are not live streams are saved. Without a
						// bound cache service, the download is requested by intent with auto-play
						// off.
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
						{
							if (cacheService != null)
								cacheService.downloadFile(item2.uri);
							else
							{
								Intent intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", item2.uri);
								intent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}

					break;
				}
				case 11: // Cache and play
				{
					if (playlist != null)
					{
						AudioItem item3 = playlist.getItem(position);

						if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream())
						{
							// The play intent, carrying the track index, player type, playlist id,
							// the manager's action prefix, the title and a PendingIntent that
							// reloads the saved playlist, is wrapped in a PendingIntent. That
							// PendingIntent goes to the cache service with the download, as the
							// AUTOPLAY_INTENT extra in the fallback shows. Distinct request codes
							// from IdGenerator keep the two PendingIntents from matching each
							// other or earlier ones.
							int requestId = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = item3.title;
							Intent playIntent = new Intent("com.pridetia.germanyradio.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra(EXTRA_TRACK_INDEX, position);
							playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);

							if (currentPlaylist != null)
								playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_ID", currentPlaylist.id);

							playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX", com.pridetia.germanyradio.Radio94784_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.pridetia.germanyradio.extra.TITLE", title);

							Intent loadIntent = com.pridetia.germanyradio.Radio94784_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

							if (pendingIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.download(item3.uri, false, true, pendingIntent);
								}
								else
								{
									Intent intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", item3.uri);
									intent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", true);
									intent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT", pendingIntent);

									startService(intent);
								}

								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}
				case 13: // Remove from saved
				{
					if (playlist != null && cacheService != null)
					{
						AudioItem item4 = playlist.getItem(position);

						if (item4 != null)
						{
							cacheService.cancelDownload(item4.uri);
						}
					}

					break;
				}
				case 14: // Play
				case 15: // Play
				{
					playTrack(position);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when the tapped row is the current track of the playlist
				// the service is on.
				case 16: // Pause
				{
					if (audioService != null && playlist != null)
					{
						boolean matchesCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()), matchesPlayingTrack = false;

						if (matchesCurrentPlaylist)
							matchesPlayingTrack = playlist.isCurrentIndex(position);

						if (matchesPlayingTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;
				}
				case 17: // Stop
				{
					if (audioService != null && playlist != null)
					{
						boolean matchesCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()), matchesPlayingTrack = false;

						if (matchesCurrentPlaylist)
							matchesPlayingTrack = playlist.isCurrentIndex(position);

						if (matchesPlayingTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;
				}
				case 18: // Reset track
				{
					// On the playing track, both the service position and the cached progress are
					// reset. On other rows only the cached progress is reset, which needs the
					// cache service.
					if (audioService != null && playlist != null)
					{
						boolean updated = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							audioService.resetPosition();

							if (cacheService != null)
								cacheService.setProgress(playlist.getUrl(position), 0);

							updated = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUrl(position), 0);
							updated = true;
						}

						if (updated)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();

							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}

					break;
				}
				case 19: // Remove from cache
				{
					if (playlist != null)
					{
						AudioItem item5 = playlist.getItem(position);

						if (item5 != null)
						{
							if (cacheService != null)
								cacheService.deleteCachedFile(item5.uri);
							else
							{
								Intent intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", item5.uri);

								startService(intent);
							}
						}
					}

					break;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}

			return true;
		}

		// Position -1 is passed to super.
		return super.onContextItemSelected(item);
	}

	/**
	 * Records the request, then asks for confirmation. OK opens the system screen for this
	 * package's write-settings permission with request code 50; any other answer drops the pending
	 * request. The result comes back through onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(final DialogInterface dialog, final int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pridetia.germanyradio"));
						startActivityForResult(intent, 50);

						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
					default:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(final DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Refuses with a toast when external storage is not mounted, there is no playlist, the index
	 * is invalid, the track is a live stream, or a ringtone is wanted on a device without phone
	 * service. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * ringtone type.
	 */
	private void setRingtoneFromTrack(int position, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// Get the info for the specific position clicked.
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();

						return;
					}

					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						// A ringtone can't be set on a device without phone service.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings. Any other type throws, and callers
	 * only pass those three.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int typeResourceId = R.string.ringtone;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeResourceId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeResourceId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				typeResourceId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		String message = getString(typeResourceId);

		return message;
	}

	/**
	 * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while info
	 * is fetched. Each is created once and then refilled by onPrepareDialog whenever it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2: // Track info.
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Closing the dialog either way clears trackInfoShowing, so it is not
						// restored after recreation.
						trackInfoShowing = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						trackInfoShowing = false;
					}
				}).create();
			}
			case 3: // Getting track info.
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and removes the dialog, so the next request
						// creates a fresh one and onPrepareDialog starts a new fetch.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;

							// Remove progress dialog.
							removeDialog(3);
						}
					}
				});

				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Cancels any info fetch and drops references; the service binding itself is released in
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * When shareMenuVisible is set, the share item is kept as an action with its icon; otherwise
	 * it is removed. The refresh item is kept only when refreshNeeded, and a progress request made
	 * before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible)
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

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	/**
	 * Reloads the content ad into the same layout used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Shuffle items, and repeat items when there is no playlist, are left unhandled so super also
	 * sees them. Share prefers the service's now-playing text, plus the stream URI for remote
	 * items; then the playlist's current track; and finally the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Always just shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved before rebuilding so refreshPlaylistView can scroll
				// back to it.
				saveListState();

				// Launch the playlist manager to re-create the playlist.
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;

				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;

				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;

				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.share:
			{
				// Get the current playing track per the service, if it exists.
				String nowPlaying = "";

				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						nowPlaying = getString(R.string.listening_to, trackTitle);

					AudioItem streamItem = audioService.getCurrentItem();

					if (streamItem != null && streamItem.isRemote())
					{
						if (nowPlaying.length() > 0)
							nowPlaying += " ";

						nowPlaying += streamItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = formatNowPlaying(playlist.getCurrentItem());
				}

				// If empty, use a default "listening to" string.
				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(intent);

				break;
			}
			default:
			{
				handled = false;
			}
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list position every time the screen leaves the foreground.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 gets the stored track info. Each section shows its heading, divider and text only
	 * when its text is non-empty, and the saved scroll offset is restored by a post. Dialog 3
	 * starts the fetch for pendingItem: live streams through ShoutcastInfoTask, assets through
	 * AssetInfoTask and other items through RemoteInfoTask. Each task is stored in infoTask so
	 * cancelling can stop it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2: // Track info.
			{
				if (trackInfoShowing && trackInfoView != null)
				{
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (titleView != null)
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					// Check for artist and format it:
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;

					if (hasArtist)
					{
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);

						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);

						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.GONE);

						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);

						if (artistView != null)
							artistView.setVisibility(View.GONE);
					}

					// Check for album and format it:
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;

					if (hasAlbum)
					{
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.VISIBLE);

						if (albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);

						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.GONE);

						if (albumLineView != null)
							albumLineView.setVisibility(View.GONE);

						if (albumView != null)
							albumView.setVisibility(View.GONE);
					}

					// Check for year and format it:
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;

					if (hasYear)
					{
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.VISIBLE);

						if (yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);

						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.GONE);

						if (yearLineView != null)
							yearLineView.setVisibility(View.GONE);

						if (yearView != null)
							yearView.setVisibility(View.GONE);
					}

					// Check for Shoutcast info and format it:
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;

					if (hasShoutcast)
					{
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.VISIBLE);

						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);

						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.GONE);

						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);

						if (shoutcastView != null)
							shoutcastView.setVisibility(View.GONE);
					}

					// Check for track description and format it:
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;

					if (hasDescription)
					{
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);

						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);

						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// Restore the scroll position of the dialog.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// Posting defers the scroll until the view has been laid out, so
								// scrollTo has content to move.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);

						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);

						if (descriptionView != null)
							descriptionView.setVisibility(View.GONE);
					}
				}

				break;
			}
			case 3: // Getting track info.
			{
				final AudioItem item = pendingItem;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A live stream is queried unless its URI equals lastErrorHtml; in that
						// case empty info is shown straight away.
						if (isNewErrorHtml(item.uri))
						{
							// Set again so that a state save during the fetch records the item.
							pendingItem = item;
							ShoutcastInfoTask.ResultListener listener = new Radio94784$15(this, item);

							ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
							infoTask = task;
							task.execute(new String[] {item.uri});
							break;
						}

						showTrackInfo(item, ShoutcastInfo.empty());
						break;
					}

					pendingItem = item;
					TrackInfoCallback listener = new Radio94784$16(this, item);

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;

						try
						{
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;

							// Example: folder "music" and URI "a.mp3" open the asset
							// "music/a.mp3". An empty or null folder opens the URI as it is.
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;

							task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the fetch state is cleared and
							// Radio94784$17 is posted to the handler.
							e.printStackTrace();

							infoTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Radio94784$17(this, item));
							}
						}

						break;
					}

					RemoteInfoTask task = new RemoteInfoTask(listener);
					infoTask = task;
					task.execute(new String[] {item.uri});
				}
				else
				{
					// With nothing pending, as after recreation once a fetch had finished, the
					// progress dialog is removed and a toast says no track info was found.
					if (handler != null)
					{
						handler.post(new Radio94784$18(this));
					}
				}

				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable playlist, an EXPANDED status runs expansion again and a SAVED status
	 * reloads with a one-day age. Any other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = com.pridetia.germanyradio.Radio94784_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(MSECS_IN_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Reset to false in onPause.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves under the keys that onCreate reads back. The scroll offset is read from the live
	 * dialog only while it shows; otherwise no offset is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

		savedInstanceState.putString("LastBad7Html", lastErrorHtml);

		// Has track info been enabled for display?
		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		if (trackInfoShowing && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService with the START action and player type 3, unless it is bound or already
	 * binding, and registers each of the three receivers once. The final updatePlaybackUi does
	 * nothing until the connection delivers the service.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.pridetia.germanyradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Listen for notifications.
		if (audioReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.pridetia.germanyradio.broadcast.STATE_CHANGED");
			f.addAction("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.pridetia.germanyradio.broadcast.POSITION_CHANGED");
			f.addAction("com.pridetia.germanyradio.broadcast.TRACK_CHANGED");
			f.addAction("com.pridetia.germanyradio.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Radio94784.AudioServiceReceiver();

			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, f);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET");
			f.addAction("com.pridetia.germanyradio.SetRingtoneService.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio94784.SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, f);
		}

		if (playlistReceiver == null)
		{
			IntentFilter f = new IntentFilter("com.pridetia.germanyradio.Radio94784.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.pridetia.germanyradio.Radio94784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.pridetia.germanyradio.Radio94784.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.pridetia.germanyradio.Radio94784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction("com.pridetia.germanyradio.Radio94784.PlaylistManager.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Radio94784.PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, f);
		}

		updatePlaybackUi();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
	 * cancels the cache sync, unbinds and unregisters the receivers. Cached view references are
	 * dropped so they are looked up again, and the refresh progress is hidden.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !com.pridetia.germanyradio.Radio94784_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding only when bound or binding avoids the exception unbindService raises for a
		// connection that is not bound.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A background colour of -1 means none was found, and the controls keep their colour. The
	 * primaryColor parameter hides the field, and passing -1 makes applyTheme fall back to the
	 * toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int primaryColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		applyTheme(primaryColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the given maximum age in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeInMillisecs)
	{
		Intent intent = new Intent("com.pridetia.germanyradio.Radio94784.PlaylistManager.action.LOAD", null, this, com.pridetia.germanyradio.Radio94784_PlaylistManager.class);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);

		startService(intent);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its action as the group id and the row position as the item id, which
	 * onContextItemSelected decodes. An invalid position leaves the menu empty, and the ringtone
	 * entry also needs phone service.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Set the menu dialog title to the selected track.
		if (playlist != null && playlist.isValidIndex(position))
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

			if (ringtoneAllowed && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Reads the class names from a resource array.
		String[] names = getResources().getStringArray(R.array.activity_000_classes);

		return names;
	}

	/**
	 * Delegates to the shared static helper.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		// audio_main must supply the list, the controls stub and the content ad layout that
		// onCreate looks up; a missing list fails at setHasFixedSize.
		setContentView(R.layout.audio_main);
	}

}
