/*
 * Runs a radio station list screen that plays tracks through a bound AudioService and mirrors the
 * player's state on its controls, title and list. The playlist is either built at once from
 * resource arrays or loaded and expanded by the Radio94796_PlaylistManager service, whose results
 * come back as local broadcasts to PlaylistManagerReceiver. onStart binds the audio service and
 * registers three receivers, and onStop unbinds and unregisters them, so playback UI updates only
 * flow between those two calls. Context menu actions fetch track info into a wait dialog and then
 * a details dialog, set a track as a system sound after permission round trips, share, and drive
 * the audio cache. The playlist field, the audioService reference and the pending permission pair
 * are shared by all of these paths.
 */
package com.pridetia.germanyradio;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.text.format.DateUtils;

/**
 * Activity used to play internet radio stations.
 */
@SuppressWarnings("StatementWithEmptyBody")
public class Radio94796 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * -1 means not yet resolved; onCreate replaces it with the theme accent color, and the share
	 * code later passes it to AppUtils.getAppName when it builds fallback text.
	 */
	int defaultColor = -1;

	// Player type used for this activity's tracks.
	private static final int MUSIC_PHASE = 3;
	/**
	 * Dialog ids for showDialog. GETTING_TRACK_INFO shows the wait dialog while an info task runs.
	 * showTrackInfo then removes it and shows TRACK_INFO, whose views onPrepareDialog fills on
	 * every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups (the sound groups are also used as permission request codes).
	private static final int MAKE_RINGTONE_GROUP_ID = 1;
	private static final int MAKE_NOTIFICATION_GROUP_ID = 2;
	private static final int MAKE_ALARM_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	private static final int TRACK_INFO_GROUP_ID = 6;
	/**
	 * The cache groups (11, 12, 13 and 19) are handled in onContextItemSelected by item id, which
	 * is the track index, just like the other groups.
	 */
	private static final int CACHE_PLAY_GROUP_ID = 11;
	private static final int CACHE_DOWNLOAD_GROUP_ID = 12;
	private static final int CACHE_CANCEL_GROUP_ID = 13;
	/**
	 * Both PLAYBACK_GROUP and PLAYBACK_GROUP + 1 (15) lead to playTrack, so 15 must not be given
	 * to any other group.
	 */
	private static final int PLAYBACK_GROUP = 14;
	private static final int PAUSE_GROUP = 16;
	private static final int STOP_GROUP = 17;
	private static final int DELETE_GROUP = 18;
	private static final int CACHE_DELETE_GROUP_ID = 19;

	/**
	 * These hold a pending "set as sound" request while a permission dialog or the settings screen
	 * is open. The code is the group id and the index is the track. Both are -1 when nothing is
	 * pending, and they are always set and cleared together.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;

	/**
	 * onStart overwrites this from PodcastPreferences; the intents this class sends carry the
	 * MUSIC_PHASE constant instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so quick mode toggles replace the visible text instead
	 * of queuing several toasts.
	 */
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * Our toolbar color.
	 */
	private int toolbarSwatchColor;
	/**
	 * serviceBinding is set when bindService is called, and serviceBound is set once
	 * onServiceConnected runs. onStart binds only when both are false. onStop unbinds when either
	 * is true, so a bind that has not connected yet is still released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both whether the sound entries are added to the track context menu and
	 * whether selecting them does anything; sharing is on by default.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true, onCreateOptionsMenu pins the share action with its icon; when false, the item is
	 * removed from the menu.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * Flipped on each blink tick: a true value makes the tick show the time view, a false value
	 * hides it, so the view alternates while the blinker runs.
	 */
	private boolean titleBlinkVisible = false;

	private static boolean enabled = true;
	/**
	 * Shared static helper that isParentReachable asks with the "material" key.
	 */
	private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Set from the binder's serviceReference in onServiceConnected and cleared in onDestroy;
	 * callers check it for null before use.
	 */
	private AudioService audioService;
	/**
	 * Set only by cacheServiceConnection; while it is null, the cache actions fall back to
	 * starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	// Handlers
	private final Handler handler = new Handler();

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoadTask pendingCacheTask;

	/**
	 * Cancelled and dropped in onStop so it does not keep reading the activity's fields after the
	 * screen stops.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Replaced by the manager's loaded or expanded playlist, or by the service's own instance when
	 * onServiceConnected finds it is the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is reset to
	 * -1 once an auto-play attempt is made.
	 */
	private int autoPlayTrackIndex = -1;
	private int rotation = -1;
	/**
	 * True only on a fresh launch that did not come from the notification. It is cleared after the
	 * first auto-play attempt in setupTrackList or onServiceConnected.
	 */
	private boolean shouldAutoPlay;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	// UI elements
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	/**
	 * Blinks the elapsed time while paused by toggling its visibility on each tick. Preparing,
	 * Playing and Stopped stop it and force the view visible, so it never stays hidden after a
	 * pause ends.
	 */
	private Blinker blinkHelper = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (titleBlinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * Inflated once in onCreateDialog and refilled from the trackInfo* strings in onPrepareDialog
	 * on each show.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, saved in onSaveInstanceState and reapplied after
	 * recreation; showTrackInfo resets it to 0 for new content.
	 */
	int trackInfoScrollY;
	/**
	 * True while the info dialog is shown, cleared by its OK button or by cancel. On recreation it
	 * makes onCreate reload the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * playlistExpandable selects the manager-loaded path over the in-place build.
	 * needRefreshAction keeps the refresh menu item. startProgressWhenReady remembers a spinner
	 * request made before the menu existed.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * Filled by showTrackInfo, read by onPrepareDialog and kept across recreation through the
	 * saved state bundle.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
			trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * The item whose info is being fetched. It is saved in state so a recreated activity can run
	 * the fetch again, and it is cleared when the fetch finishes, fails or is cancelled.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Cancelled when the wait dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTrackInfoTask;

	/**
	 * A uri compared by isNewBadHtml: a live stream whose uri equals it skips the network info
	 * task and gets empty info. It is restored from and saved to state under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists. It is saved in state
	 * and compared against R.string.no_track when the player stops.
	 */
	private String statusText;

	/**
	 * Registered in onStart and unregistered and set to null in onStop; a null value means not
	 * registered.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Looked up only when a Stopped broadcast arrives, and set to null in onStop, so the progress
	 * code works with or without it.
	 */
	private SeekBar seekBar;

	/**
	 * Before API 23 (M) there is no runtime write-settings grant, so it returns true; from M on it
	 * asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		}
		else
		{
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone, so only a device that reports
	 * PHONE_TYPE_NONE is kept from setting a ringtone.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Looks the view up lazily and does nothing when the layout has no time_current view.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(timeText);
		}
	}

	/**
	 * Records statusText before the view lookup so the text is kept and saved even if the layout
	 * has no title view.
	 */
	private void setTrackTitle(String titleText)
	{
		statusText = titleText;
		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(titleText);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for error toasts; any value other than the three
	 * types throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		final int stringId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				stringId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				stringId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				stringId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(stringId);
	}

	/**
	 * The request is stored first, because the permission callbacks arrive later and need the
	 * track. If storage is granted, the sound is set at once and the pair is cleared. If a
	 * rationale is needed, a dialog asks first, and OK requests the permission while cancel clears
	 * the pair. Otherwise the permission is requested directly. The group id doubles as the
	 * request code, so onRequestPermissionsResult can switch on it.
	 */
	private void setTrackWithPermission(int requestCode, int i)
	{
		this.permissionRequestCode = requestCode;
		this.permissionItemIndex = i;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// permissionRequestCode holds the same value as requestCode here,
								// since it was stored just before the dialog opened.
								ActivityCompat.requestPermissions(Radio94796.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								permissionRequestCode = -1;
								permissionItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// A requestCode other than the three sound groups sets nothing, but the pending pair
			// is still cleared.
			switch (requestCode)
			{
				case MAKE_RINGTONE_GROUP_ID:
				{
					setTrackAsSound(i, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case MAKE_NOTIFICATION_GROUP_ID:
				{
					setTrackAsSound(i, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case MAKE_ALARM_GROUP_ID:
				{
					setTrackAsSound(i, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			this.permissionRequestCode = -1;
			this.permissionItemIndex = -1;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; dismissing
	 * without a button goes to cancelListener.
	 */
	private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case MAKE_RINGTONE_GROUP_ID:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MAKE_NOTIFICATION_GROUP_ID:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MAKE_ALARM_GROUP_ID:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.permissionRequestCode = -1;
		this.permissionItemIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code showWriteSettingsRationale uses for the write-settings screen.
		// resultCode is not used; canWriteSettings is checked again. On success the flow re-enters
		// setTrackWithPermission, so the storage permission is checked next.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionItemIndex != -1)
				{
					setTrackWithPermission(permissionRequestCode, permissionItemIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the pending pair, then offers the system write-settings screen for this package;
	 * onActivityResult continues the request when the user returns.
	 */
	private void showWriteSettingsRationale(int soundType, int index)
	{
		this.permissionRequestCode = soundType;
		this.permissionItemIndex = index;

		showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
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
					default:
					{
						permissionRequestCode = -1;
						permissionItemIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		});
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * a phone present when the type is ringtone. Only then is the item, the playlist folder and
	 * the type handed to SetRingtoneService. Its outcome comes back as the RINGTONE_SET or ERROR
	 * broadcasts that SetRingtoneReceiver listens for.
	 */
	private void setTrackAsSound(int i, int ringtoneType)
	{
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				// An index outside the playlist, such as one left over from a context menu opened
				// before the playlist was reloaded, leaves audioItem null and shows the error
				// toast.
				if (playlist.isValidIndex(i))
				{
					audioItem = playlist.getItem(i);
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent setRingtoneIntent = new Intent(Radio94796.this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				}
				else
				{
					Toast.makeText(Radio94796.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Radio94796.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Radio94796.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Play hands this playlist to the service and starts it at the playlist's current index, or 0
	 * with no playlist. Prev and next move the service's track when it is playing this playlist.
	 * Otherwise they only move the local index and redraw the list, without starting playback.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int viewId = view.getId();
			Intent intent;
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = MUSIC_PHASE;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", MUSIC_PHASE);
					startService(intent);
					String analyticsEventName = getAnalyticsEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = this.trackList.getAdapter();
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
			else if (viewId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), null, Radio94796.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.trackList.getAdapter();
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
			else if (viewId == R.id.indicator_shuffle)
			{
				// The shuffle toggle reads the effective mode (stored preference first) and flips
				// it between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
				if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist
				// or mode counts as OFF, so the first tap gives ONE_TRACK.
				Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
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
			}
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState)
	{
		// The control stub is inflated before the button lookups so they find the buttons. Saved
		// state is restored before the playlist load, because showingTrackInfo chooses the max age
		// passed to the manager.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio94796_activity_title);

		// Set up controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated controls keep the id from their own layout instead of taking
			// the stub's id.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedControls = viewStub.inflate();
			if (inflatedControls == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null)
		{
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null)
		{
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (this.stopButton != null)
		{
			this.stopButton.setOnClickListener(this);
		}

		this.trackList = (RecyclerView) findViewById(R.id.recycler);
		this.trackList.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.trackList.setLayoutManager(this.layoutManager);

		if (defaultColor == -1)
		{
			defaultColor = AppUtils.getAccentColor(this);
		}

		boolean restoringTrackInfo = false;

		if (savedInstanceState != null)
		{
			// The keys read here must match those written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingAudioItem != null)
			{
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play is allowed only on a fresh start: recreation and launches from the
		// notification keep whatever the service is doing.
		shouldAutoPlay = (savedInstanceState == null) && !fromNotification;

		// Load the playlist
		if (!Radio94796_PlaylistManager.isLoadingOrExpanding(this))
		{
			// An expandable playlist is loaded by the manager service and arrives later by
			// broadcast; otherwise it is built here from the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio94796_track_types,
					R.array.Radio94796_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				if (showingTrackInfo || restoringTrackInfo)
				{
					// We're re-creating while the track info dialog was showing.
					loadPlaylistWithMaxAge(0L);
				}
				else
				{
					// Load the playlist, updating it only if it's been at least a day since we did so last.
					loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
				}
			}
			else
			{
				// The path and resource arrays must match those expandPlaylist sends, so both
				// routes describe the same playlist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio94796/radio_playlist_464467_504518_94796";
				expander = expander.addTracks(this, R.array.Radio94796_track_files,
						R.array.Radio94796_track_titles,
						R.array.Radio94796_track_descriptions,
						R.array.Radio94796_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();

				setupTrackList();
			}
		}
		else
		{
			// On a fresh start during a running load the flags are recomputed; on recreation they
			// already came from the saved bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio94796_track_types,
						R.array.Radio94796_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio94796_PlaylistManager.isExpanding(this))
			{
				// Restarts the spinner for an expansion in progress; because the menu is not built
				// yet, startRefreshAnimation only records startProgressWhenReady for
				// onCreateOptionsMenu.
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize Ads (if available)
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 means no swatch text color yet, so the toolbar theme's text color tints the controls
		// until onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	/**
	 * Asks the manager service to load the JSON playlist file, passing the maximum age through.
	 * The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long cacheShelfLife)
	{
		Intent playlistManagerIntent = new Intent("com.pridetia.germanyradio.Radio94796.PlaylistManager.action.LOAD", null, this, Radio94796_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94796_playlist.json");
		playlistManagerIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheShelfLife);
		startService(playlistManagerIntent);
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml. For example, with lastBadHtml
	 * null, any non-null uri is new. It does not update the field.
	 */
	private boolean isNewBadHtml(String badHtml)
	{
		return badHtml != null && !badHtml.equals(lastBadHtml);
	}

	/**
	 * Called when a dialog is going to be shown.
	 *
	 * @param id The dialog's ID.
	 * @param dialog The dialog.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For the info dialog, each of the artist, album, year, stream and description sections
		// shows its heading, line and text only when its string is non-empty. Otherwise all three
		// parts are GONE, so no empty heading appears. The title falls back to track_has_no_title.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo && (this.trackInfoView != null))
				{
					TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						String titleValue = ((this.trackInfoTitle == null) || (this.trackInfoTitle.length() == 0)) ?
								getString(R.string.track_has_no_title) : this.trackInfoTitle;
						titleText.setText(titleValue);
					}

					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(this.trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(this.trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(this.trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(this.trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(this.trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog has laid out the
							// new description text and the saved offset can be reached.
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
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
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				// The task depends on the item. A live stream gets a ShoutcastInfoTask on its uri,
				// or empty info at once when the uri equals lastBadHtml. An asset gets an
				// AssetInfoTask on a descriptor opened under the playlist folder. Anything else
				// gets a RemoteInfoTask on its uri. The task is stored so a cancel of the wait
				// dialog or onDestroy can stop it.
				final AudioItem audioItem = this.pendingAudioItem;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						if (isNewBadHtml(audioItem.uri))
						{
							this.pendingAudioItem = audioItem;

							ShoutcastInfoTask.ResultListener listener = new ShoutcastInfoLoadListener(this, audioItem);

							ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(listener);
							this.pendingTrackInfoTask = shoutcastInfoTask;
							shoutcastInfoTask.execute(new String[]{audioItem.uri});
						}
						else
						{
							showTrackInfo(audioItem, ShoutcastInfo.empty());
						}
					}
					else
					{
						this.pendingAudioItem = audioItem;

						TrackInfoCallback listener = new Radio94796$16(this, audioItem);

						if (audioItem.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							this.pendingTrackInfoTask = assetInfoTask;

							try
							{
								// For example, folder "music" and uri "a.mp3" open "music/a.mp3";
								// a null or empty folder opens the uri as it is.
								String path = audioItem.uri;

								String folder = (playlist != null) ? playlist.folder : null;
								if ((folder != null) && (!"".equals(folder)))
								{
									path = folder + "/" + path;
								}
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException innerEx1)
							{
								innerEx1.printStackTrace();
								this.pendingTrackInfoTask = null;
								this.pendingAudioItem = null;
								if (this.handler != null)
								{
									// Removal is posted rather than done inside onPrepareDialog,
									// so it runs after the current preparation has returned. The
									// dialog then shows the item's title and description only.
									this.handler.post(new Radio94796$17(this, audioItem));
								}
							}
						}
						else
						{
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
							this.pendingTrackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{audioItem.uri});
						}
					}
				}
				else if (this.handler != null)
				{
					// With no pending item, for example after a recreation that saved none, an
					// error notifier is posted instead of starting a task.
					this.handler.post(new TrackInfoErrorNotifier(this));
				}
				break;
			}
		}
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Called to create a dialog to be shown.
	 *
	 * @param id The Id of the dialog to show.
	 * @return A new dialog.
	 */
	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The framework calls this once per id and caches the dialog until removeDialog; the
		// dialog's content is set in onPrepareDialog.
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated with a null parent because the dialog supplies the container; the view
				// is kept for onPrepareDialog and for saving the scroll offset.
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				Dialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				return (alertDialog);
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				// Cancelling the wait dialog, as by Back, cancels the task with interrupt, clears
				// the pending item so saved state will not restart the fetch, and removes the
				// dialog so the next show builds a fresh one. Nothing happens if no task is
				// stored.
				ProgressDialog waitDialog = new ProgressDialog(this);
				waitDialog.setMessage(getString(R.string.getting_track_info));
				waitDialog.setIndeterminate(true);
				waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (pendingTrackInfoTask != null)
						{
							pendingTrackInfoTask.cancel(true);
							pendingTrackInfoTask = null;
							pendingAudioItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return (waitDialog);
			}
		}
		return super.onCreateDialog(id);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		// pendingAudioItem is written only when present, so getParcelable returns null on restore
		// otherwise. The scroll offset is read from the live view only while the info dialog is
		// showing; if it is not written, onCreate reads the default 0.
		super.onSaveInstanceState(bundle);

		if (pendingAudioItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (this.trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio94796_activity_title);
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Event handler for when the user selects an option menu item.
	 *
	 * @param item The selected menu item.
	 * @return true if the menu item was handled, otherwise false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The shuffle cases leave wasHandled false, so after setting the mode the item is still
		// passed to super.
		boolean wasHandled = false;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					wasHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					wasHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					wasHandled = true;
				}
				break;
			}
			case R.id.share:
			{
				// Share text is built in order. First comes the service's now-playing text plus
				// the url of a remote item. If the service has no track, the playlist's current
				// item is formatted by buildNowPlayingText. Failing both, the app name is used.
				// For example, now playing "Song" with remote uri "u" gives listening_to("Song")
				// followed by " u".
				String shareText = "";

				// See if we're playing a station right now
				if ((audioService != null) && audioService.hasCurrentTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
							&& !nowPlayingText.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote())
					{
						String url = audioItem.uri;
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += url;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = this.buildNowPlayingText(audioItem);
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				wasHandled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				wasHandled = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved first, so setupTrackList scrolls back to it after the
				// expanded playlist arrives.
				savePlaybackState();

				expandPlaylist();
				String analyticsEventName = getAnalyticsEventName();
				String activityTitle = getActivityTitleForAnalytics();
				wasHandled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				wasHandled = true;
				break;
			}
		}

		if (!wasHandled)
		{
			wasHandled = super.onOptionsItemSelected(item);
		}

		return wasHandled;
	}

	@Override
	protected void onPause()
	{
		// Saves the list scroll position and playback state whenever the activity leaves the
		// foreground.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// The info task is cancelled and the item and service reference are dropped; the service
		// binding itself is released earlier, in onStop.
		if (pendingTrackInfoTask != null)
		{
			pendingTrackInfoTask.cancel(true);
			pendingTrackInfoTask = null;
		}
		pendingAudioItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!this.serviceBound && !this.serviceBinding)
		{
			this.serviceBinding = true;
			Intent bindIntent = new Intent("com.pridetia.germanyradio.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", MUSIC_PHASE);
			bindService(bindIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null)
		{
			// These actions must match those the audio service broadcasts through
			// LocalBroadcastManager, since the receiver listens only locally.
			IntentFilter iFilter = new IntentFilter("com.pridetia.germanyradio.broadcast.STATE_CHANGED");
			iFilter.addAction("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.pridetia.germanyradio.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.pridetia.germanyradio.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.pridetia.germanyradio.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, iFilter);
			}
		}

		if (this.setRingtoneReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.pridetia.germanyradio.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, iFilter);
			}
		}

		if (this.playlistManagerReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.pridetia.germanyradio.Radio94796.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.pridetia.germanyradio.Radio94796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.pridetia.germanyradio.Radio94796.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.pridetia.germanyradio.Radio94796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.pridetia.germanyradio.Radio94796.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, iFilter);
			}
		}

		// Does nothing until the service is connected; onServiceConnected calls it again once
		// audioService is set.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is written back unless the manager is already saving or expanding
		// it.
		if (this.playlistExpandable && !Radio94796_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service
		if (serviceBound || serviceBinding)
		{
			// Unbinds even when the bind never connected, so it is released in both states.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (this.audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// The views are set to null so they are looked up again later; updatePlaybackUi sets the
		// title only when trackTitleView is null, so this also forces a title refresh on the next
		// start.
		this.trackTitleView = null;
		this.seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining this instance; onPause resets the flag.
		retainingInstance = true;
		Object result = super.onRetainCustomNonConfigurationInstance();
		return result;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Reads the status the manager recorded: EXPANDED expands again, SAVED reloads with a
		// one-day max age, and any other status leaves the playlist as it is.
		if (playlistExpandable)
		{
			AdManager.refresh();

			// See if the playlist has to be re-loaded or re-built
			PlaylistStatus playlistStatus = Radio94796_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Lowercases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		String activityName = "Radio";
		activityName = activityName.toLowerCase();
		activityName = activityName + "_event";
		return activityName;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * This is the event handler for the context menu for this list.
	 *
	 * @param menu  The context menu.
	 * @param index The index of the selected item.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// The track index becomes the menu item id and the action becomes the group id, so
		// onContextItemSelected gets both back from the selected item. The ringtone entry also
		// requires a phone.
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
					menu.add(TRACK_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneAllowed && hasCellularPhone())
				{
					menu.add(MAKE_RINGTONE_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed)
				{
					menu.add(MAKE_NOTIFICATION_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed)
				{
					menu.add(MAKE_ALARM_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed)
				{
					menu.add(SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Event handler for when the user selects a context menu item for the list.
	 *
	 * @param contextMenuItem The selected menu item.
	 * @return true if the menu item was handled, otherwise the result of the default handling.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem contextMenuItem)
	{
		// Items with NO_ID and groups not handled here go to super; every handled group returns
		// true, even when its checks let nothing happen.
		int itemId = contextMenuItem.getItemId();
		if (itemId == View.NO_ID)
		{
			return super.onContextItemSelected(contextMenuItem);
		}

		switch (contextMenuItem.getGroupId())
		{
			case TRACK_INFO_GROUP_ID:
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null)
					{
						boolean isLiveStream = audioItem.type.isLiveStream();
						// pendingAudioItem must be set before showDialog, because onPrepareDialog
						// reads it to choose the info task.
						pendingAudioItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			case MAKE_RINGTONE_GROUP_ID:
			{
				// Each sound group checks the write-settings grant first and then, inside
				// setTrackWithPermission, the storage permission, so one request may pass through
				// two system prompts.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						setTrackWithPermission(MAKE_RINGTONE_GROUP_ID, itemId);
					}
					else
					{
						showWriteSettingsRationale(MAKE_RINGTONE_GROUP_ID, itemId);
					}
				}
				break;
			}

			case MAKE_NOTIFICATION_GROUP_ID:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setTrackWithPermission(MAKE_NOTIFICATION_GROUP_ID, itemId);
					}
					else
					{
						showWriteSettingsRationale(MAKE_NOTIFICATION_GROUP_ID, itemId);
					}
				}
				break;
			}

			case MAKE_ALARM_GROUP_ID:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setTrackWithPermission(MAKE_ALARM_GROUP_ID, itemId);
					}
					else
					{
						showWriteSettingsRationale(MAKE_ALARM_GROUP_ID, itemId);
					}
				}
				break;
			}

			case SHARE_GROUP_ID:
			{
				// Share menu item.
				if (shareAllowed)
				{
					Intent shareIntent = null;
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null)
						{
							String shareText = this.buildNowPlayingText(audioItem);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			}

			// Builds an AudioService play intent with the track index, player type, playlist id,
			// manager prefix and title, plus a pending load intent for the playlist JSON. Each
			// PendingIntent gets a fresh IdGenerator request code, because PendingIntents that
			// differ only in extras would otherwise be merged. The bound cache service downloads
			// with that play intent, or a DOWNLOAD intent carries it when the service is not
			// bound.
			case CACHE_PLAY_GROUP_ID:
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						int playIntentRequestCode = IdGenerator.next();
						Playlist newPlaylist = this.playlist;
						String trackTitle = audioItem.title;

						Intent intent = new Intent("com.pridetia.germanyradio.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", itemId);
						intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", MUSIC_PHASE);
						if (newPlaylist != null)
						{
							intent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_ID", newPlaylist.id);
						}
						intent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX", Radio94796_PlaylistManager.getActionPrefix());
						if ((trackTitle != null) && !trackTitle.isEmpty())
						{
							intent.putExtra("com.pridetia.germanyradio.extra.TITLE", trackTitle);
						}

						Intent loadIntent = Radio94796_PlaylistManager.createLoadIntent(this, "Radio94796_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

						intent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						PendingIntent playPendingIntent = PendingIntent.getService(this, playIntentRequestCode, intent, 0);

						if (playPendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent audioCacheIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								audioCacheIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);
								audioCacheIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", true);
								audioCacheIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(audioCacheIntent);
							}
							String analyticsEventName = getAnalyticsEventName();
							String activityTitle = getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Same item checks as playing from cache, but the fallback intent sets AUTOPLAY to
			// false, so the track is only downloaded.
			case CACHE_DOWNLOAD_GROUP_ID:
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri);
						}
						else
						{
							Intent audioCacheIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							audioCacheIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);
							audioCacheIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false);
							startService(audioCacheIntent);
						}
					}
				}
				break;
			}

			// Cancelling needs the bound cache service; unlike the other cache actions, it has no
			// intent fallback.
			case CACHE_CANCEL_GROUP_ID:
			{
				if ((this.playlist != null) && (this.audioCacheService != null))
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null)
					{
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case PLAYBACK_GROUP:
			case PLAYBACK_GROUP + 1:
			{
				playTrack(itemId);
				String analyticsEventName = getAnalyticsEventName();
				String activityTitle = getActivityTitleForAnalytics();
				break;
			}

			// Pause and stop act only when this playlist is the service's and the chosen item is
			// its current track. Auto-resume is turned off first.
			case PAUSE_GROUP:
			{
				if ((audioService != null) && (this.playlist != null))
				{
					if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = MUSIC_PHASE;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}

			case STOP_GROUP:
			{
				if ((audioService != null) && (this.playlist != null))
				{
					if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = MUSIC_PHASE;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}

			// For the service's current track, the play position is reset and the cached progress
			// set to 0. For another track, only the progress is set, and only while the cache
			// service is bound. The list is redrawn if either happened.
			case DELETE_GROUP:
			{
				if (this.audioService != null && this.playlist != null)
				{
					boolean deleted = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = MUSIC_PHASE;
						audioService.setAutoResume(false);
						audioService.resetPosition();

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUrl(itemId), 0);
						}
						deleted = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUrl(itemId), 0);
						deleted = true;
					}

					if (deleted)
					{
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Deletes the cached file through the bound service or, when unbound, with a DELETE
			// intent.
			case CACHE_DELETE_GROUP_ID:
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent audioCacheIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							audioCacheIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);
							startService(audioCacheIntent);
						}
					}
				}
				break;
			}

			default:
			{
				return super.onContextItemSelected(contextMenuItem);
			}
		}

		return true;
	}

	/**
	 * Show the track info dialog.
	 *
	 * @param audioItem    The item whose info is returned.
	 * @param shoutcastInfo The track info for the shoutcast object.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
	{
		// The pending fields are cleared at once so a later cancel or destroy does not act on a
		// finished task. The dialog work is posted to the main-thread handler.
		pendingTrackInfoTask = null;
		pendingAudioItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// ShoutcastInfo.empty() is compared by reference. That case, or null, gives
					// the plain item title and an empty stream section, which onPrepareDialog
					// hides.
					if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty()))
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String separator = System.getProperty("line.separator");
						// For example, title "Radio X" with song "Y" gives "Radio X", two line
						// separators, then "Y". An empty song title keeps just "Radio X".
						trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ?
								audioItem.title + separator + separator + shoutcastInfo.getSongTitle() : audioItem.title;
						// Five lines joined by the line separator: online or offline (status != 0
						// means online), current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = (getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + separator
								+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator
								+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator
								+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator
								+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					// Artist, album and year are cleared, so their sections are hidden for every
					// info shown through here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * The mode comes from the first source that has one: the stored PLAYLIST_MODE preference, then
	 * the playlist, then the service, then SEQUENTIAL. The preference holds a name() written by
	 * setShuffleMode, which valueOf turns back into the mode.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAudioPreferences();
		String storedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				shuffleMode = this.audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the local and service playlists and stores it under PLAYLIST_MODE, so
	 * playlists built later pick it up; commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and local playlist and stores its name under REPEAT_MODE in
	 * the shared audio preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The adapter is created once; after that only its playlist is swapped. The list scrolls to
	 * the index saved by savePlaybackState. Auto-play runs here only when the service is already
	 * connected; otherwise onServiceConnected does it.
	 */
	private void setupTrackList()
	{
		if (this.trackList == null)
		{
			return;
		}

		if (this.trackList.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94796);
			this.trackList.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = ((PlaylistAdapter) this.trackList.getAdapter());
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (this.audioService != null))
		{
			// An explicit auto-play index wins over shouldAutoPlay. A track starts only when the
			// service is stopped, or paused on another playlist, so an active session on this
			// playlist is not restarted.
			if (autoPlayTrackIndex >= 0)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if (shouldAutoPlay)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(0);
				}
			}
			shouldAutoPlay = false;
		}
	}

	private String buildNowPlayingText(AudioItem audioItem)
	{
		String shareText = "";
		// Builds the title with optional details and the share URL. For example, title "T", artist
		// "A", year "Y" and no album give "T (A, Y)", followed by the URL if it is shareable.
		// Without a title the uri alone is used. Non-empty text is wrapped in the listening_to
		// string; "" is returned as is, so the callers fall back to the app name.
		if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0))
		{
			shareText = audioItem.title;
			String nowPlayingArtist = audioItem.artist;
			String nowPlayingAlbum = audioItem.album;
			String nowPlayingYear = audioItem.year;

			boolean hasArtist = ((nowPlayingArtist != null) && (nowPlayingArtist.length() > 0));
			boolean hasAlbum = ((nowPlayingAlbum != null) && (nowPlayingAlbum.length() > 0));
			boolean hasYear = ((nowPlayingYear != null) && (nowPlayingYear.length() > 0));
			if (hasArtist || hasAlbum || hasYear)
			{
				shareText += " (";
				if (hasArtist)
				{
					shareText += nowPlayingArtist;
					if (hasAlbum)
					{
						shareText += ", " + nowPlayingAlbum;
					}
					if (hasYear)
					{
						shareText += ", " + nowPlayingYear;
					}
				}
				else if (hasAlbum)
				{
					shareText += nowPlayingAlbum;
					if (hasYear)
					{
						shareText += ", " + nowPlayingYear;
					}
				}
				else if (hasYear)
				{
					shareText += nowPlayingYear;
				}
				shareText += ")";
			}

			if (audioItem.isRemote())
			{
				String streamUrl = audioItem.uri;
				if (shareText.length() > 0)
				{
					shareText += " ";
				}
				shareText += streamUrl;
			}
		}
		else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0))
		{
			shareText = audioItem.uri;
		}

		if (shareText.length() == 0)
		{
			return shareText;
		}
		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Sets the playlist's index, takes the item from the adapter and, when the service exists,
	 * hands over the playlist and starts play at index i. Clearing trackTitleView makes
	 * updatePlaybackUi refresh the title. If not yet bound, it binds with the same intent, and
	 * onServiceConnected updates the UI. Nothing happens without a service.
	 */
	private void playTrack(int i)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(i);
		}
		PlaylistAdapter playlistAdapter = ((PlaylistAdapter) trackList.getAdapter());
		AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(i) : null;
		if ((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = MUSIC_PHASE;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", i);
			startService(intent);

			Radio94796.this.trackTitleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * The pause button is shown only when playing this activity's own playlist, and the play
	 * button otherwise; exactly one is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isNowPlaying = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isNowPlaying)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isNowPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Acts only when the service holds this playlist. The title is set only when the view
	 * reference is null. A position of -1 shows "0:00". While playing, progressUpdater is
	 * scheduled for one second later.
	 */
	private void updatePlaybackUi()
	{
		if ((audioService != null) && isPlayingCurrentPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				setCurrentTimeText((currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00");

				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		if ((audioService != null) && (playlist != null))
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			return playlist.isSamePlaylist(currentPlaylist);
		}
		return false;
	}

	/**
	 * Runs every 1000 ms and reposts itself only while the service is playing, so it ends on its
	 * own when playback stops. With a seek bar, -1 is written as progress too, next to the "0:00"
	 * text.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}
				else
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * A named preferences file separate from getPreferences, which holds this activity's list
	 * index and playback state.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.pridetia.germanyradio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1). With a playlist it
	 * also stores the playback state name and current index.
	 */
	private void savePlaybackState()
	{
		if (this.layoutManager != null)
		{
			int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1)
			{
				pos = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", pos);
					if (playlist != null)
					{
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist goes to the manager through the static setCurrentPlaylist before the service
	 * starts; the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.pridetia.germanyradio.Radio94796.PlaylistManager.action.SAVE", null, this, Radio94796_PlaylistManager.class);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94796_playlist.json");
		Radio94796_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The expander gets no tracks here; the resource array ids travel in the intent for the
	 * manager to add them. SAVE_AFTER_EXPANDING has the manager save the result, which comes back
	 * as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.pridetia.germanyradio.Radio94796.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94796_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio94796/radio_playlist_464467_504518_94796";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio94796_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94796_track_files);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94796_track_titles);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94796_track_descriptions);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94796_track_types);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94796_playlist.json");
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		this.startRefreshAnimation();
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise it records the request
	 * for onCreateOptionsMenu to apply.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Hands the newly loaded playlist to the audio service, keeping the service's current track.
	 *
	 * @param newPlaylist The loaded playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// When the service's playlist does not match the current one but is the same
				// playlist as the new one, the service's current track is located in the new list.
				// Its index is kept if the item there is still the current item. Otherwise the
				// item is searched for, then its uri. For example, index 3 holding a different
				// item, with the current item at 5, gives 5. An index of -1 changes nothing.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							index = newPlaylist.indexOf(audioItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new playlist before the
				// hand-over.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = MUSIC_PHASE;
		}
	}

	/**
	 * Resolves the name through the cache service's file path; false without the service or for a
	 * null or empty name.
	 */
	private boolean isFileOnDisk(String filePath)
	{
		return (audioCacheService != null) && (filePath != null) && (filePath.length() > 0)
				&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * Event handler for when the user selects a track item.
	 *
	 * @param index The index of the selected item.
	 */
	@Override
	public void onItemClick(int index)
	{
		// Negative indexes, such as RecyclerView's NO_POSITION (-1), are ignored.
		if (index < 0)
		{
			return;
		}
		playTrack(index);
		String analyticsEventName = getAnalyticsEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			// Selects the cache data file before preloading this activity's cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio94796_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			pendingCacheTask = null;
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkHelper != null)
					{
						blinkHelper.start();
					}
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist serviceList = audioService.getPlaylist();
				// An empty service gets this playlist. If the service already holds the same
				// playlist, this activity adopts the service's instance, so index and mode changes
				// are shared and the adapter shows them.
				if ((serviceList == null) || (serviceList.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = MUSIC_PHASE;
					audioService.setAutoResume(false);
				}
				else
				{
					if (playlist.isSamePlaylist(serviceList))
					{
						playlist = serviceList;
						audioService.playerType = MUSIC_PHASE;
						audioService.setAutoResume(false);

						PlaylistAdapter playlistAdapter = ((PlaylistAdapter) trackList.getAdapter());
						if (playlistAdapter != null)
						{
							playlistAdapter.setPlaylist(serviceList);
						}
					}
				}

				// Auto-play runs after the hand-over so playTrack sees the service's playlist.
				// Both flags are cleared so it fires once. A track is started only when the
				// service is stopped, or paused on a different playlist.
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
				if (autoPlayTrackIndex >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					shouldAutoPlay = false;
				}
				else if (shouldAutoPlay)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					shouldAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchParamsTextColor)
	{
		// -1 means no swatch color, so the controls' background stays as it is while the text
		// color is still applied.
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyThemeColors(swatchParamsTextColor);
	}

	/**
	 * The primary color is the toolbar style's text color when -1 is passed, otherwise the swatch
	 * text color. The accent defaults to primary and then takes the style's secondary color. Play,
	 * pause, stop and both texts are tinted with primary.
	 */
	private void applyThemeColors(int swatchParamsTextColor)
	{
		// Set up the player control colors.
		if (swatchParamsTextColor == -1)
		{
			int primaryColorResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (primaryColorResId != 0)
			{
				this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, primaryColorResId));
			}
		}
		else
		{
			this.primaryColor = swatchParamsTextColor;
		}

		accentColor = primaryColor;
		int accentColorResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (accentColorResId != 0)
		{
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, accentColorResId), primaryColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(primaryColor);
		}

		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null)
		{
			stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	//region BroadcastReceivers

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@SuppressWarnings("ConstantConditions")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// events from other playlists leave this screen alone.
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			//region State changed

			if ("com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals(action))
			{
				String phaseName = intent.getStringExtra("com.pridetia.germanyradio.extra.STATE");
				intent.getIntExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 0);
				// valueOf throws on a state name it does not know.
				AudioService.PlaybackState mediaPlayerState = AudioService.PlaybackState.valueOf(phaseName);
				switch (mediaPlayerState)
				{
					// Preparing shows the title and pause button, stops the blinker and resets
					// progress. Playing restarts the progress loop through updatePlaybackUi.
					// Paused starts the blinker. Stopped resets progress and clears a real title.
					// The list is then redrawn so each row shows its new state.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinkHelper != null) && (currentTimeView != null))
						{
							blinkHelper.stop();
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
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if ((blinkHelper != null) && (currentTimeView != null))
						{
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
						break;
					}
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinkHelper != null) && (currentTimeView != null))
						{
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared only when it is not already the no_track text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
				}
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			//endregion

			//region Position changed

			else if ("com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// SEEK_POSITION defaults to 0 when the extra is missing.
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

			//endregion

			//region Now playing changed

			else if ("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped with a real title showing, new text is
				// replaced by "" so the cleared title stays cleared.
				if ((nowPlaying == null) || (nowPlaying.length() == 0))
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
								(statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			}

			//endregion

			//region Track changed

			else if ("com.pridetia.germanyradio.broadcast.TRACK_CHANGED".equals(action))
			{

			}

			//endregion

			//region Error received

			else if ("com.pridetia.germanyradio.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// The error message replaces the title and, through setTrackTitle, statusText
					// too.
					setTrackTitle(errorMessage);
				}
			}

			//endregion
		}
	}

	/**
	 * Matches the cache service's records to the files on disk and to the player's state, working
	 * on a background thread through owningActivity's fields. owningActivity must be set before
	 * execute, since it is used without a null check.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio94796 owningActivity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean stateChanged = false;
			if ((owningActivity.playlist != null) && (owningActivity.audioCacheService != null))
			{
				// With isCacheEnabled false, isFileOnDisk is never checked, so every tracked file
				// counts as missing.
				boolean singleFile = CacheSettings.isCacheEnabled();
				boolean queueCacheRequests = CacheSettings.isAutoDownloadEnabled();

				if (owningActivity.audioService != null)
				{
					boolean isCurrentPlaylist = owningActivity.playlist.isSamePlaylist(owningActivity.audioService.getPlaylist());
					// When the service is on another playlist, the current item is
					// AudioItem.empty(), so isSameAs is false for every entry.
					AudioItem currentAudioItem = isCurrentPlaylist ? owningActivity.audioService.getCurrentItem() : AudioItem.empty();

					int count = owningActivity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem audioItem = owningActivity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;

							boolean isSameAudioItem = audioItem.isSameAs(currentAudioItem);
							// For each tracked uri, a cached entry with no file is marked not in
							// cache. A DOWNLOADED entry is marked cached or reset to NONE
							// depending on the file. A QUEUED entry is downloaded again when
							// auto-download is on. A PLAYING or STREAMING entry that is not the
							// current track becomes STOPPED.
							if (owningActivity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = owningActivity.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									boolean fileExists = singleFile && owningActivity.isFileOnDisk(cacheItem.fileName);
									if (!fileExists)
									{
										owningActivity.audioCacheService.setInCache(uri, false);
										stateChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = singleFile && owningActivity.isFileOnDisk(cacheItem.fileName);
									if (fileExists)
									{
										owningActivity.audioCacheService.setInCache(uri, true);
									}
									else
									{
										owningActivity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									stateChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								if (queueCacheRequests && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										owningActivity.audioCacheService.downloadFile(audioItem.uri);
									}
								}
								else
								{
									if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
									{
										if (!isCurrentPlaylist || !isSameAudioItem)
										{
											owningActivity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
											stateChanged = true;
										}
									}
								}
							}

							// The current track's status follows the player (STREAMING, PLAYING or
							// PAUSED) whether or not the cache tracks it.
							if (isCurrentPlaylist && isSameAudioItem)
							{
								if (owningActivity.audioService.isPlaying())
								{
									if (owningActivity.audioService.isStreaming())
									{
										owningActivity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owningActivity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									stateChanged = true;
								}
								else if (owningActivity.audioService.isPaused())
								{
									owningActivity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									stateChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; continue skips entries that need
					// no change, so stateChanged reports real edits only.
					int count = owningActivity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem audioItem = owningActivity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (owningActivity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = owningActivity.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									boolean fileExists = singleFile && owningActivity.isFileOnDisk(cacheItem.fileName);
									if (!fileExists)
									{
										owningActivity.audioCacheService.setInCache(uri, false);
									}
									else
									{
										continue;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = singleFile && owningActivity.isFileOnDisk(cacheItem.fileName);
									if (fileExists)
									{
										owningActivity.audioCacheService.setInCache(uri, true);
									}
									else
									{
										owningActivity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								else
								{
									continue;
								}
								stateChanged = true;
							}
						}
					}
				}
			}
			else if (owningActivity.playlist != null)
			{
				AudioCacheService audioCacheService = owningActivity.audioCacheService;
			}
			return new Boolean(stateChanged);
		}

		@Override
		protected void onPostExecute(Object o)
		{
			// Runs on the main thread and redraws the list only when the task was not cancelled
			// and something changed.
			Boolean stateChanged = (Boolean) o;
			if (!isCancelled() && stateChanged)
			{
				if (owningActivity.trackList != null)
				{
					RecyclerView.Adapter adapter = owningActivity.trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * BroadcastReceiver class for receiving intents broadcasts from the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.pridetia.germanyradio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// LOADED and EXPANDED both adopt the manager's playlist with repeat OFF and the stored
			// shuffle mode, sync it to the service and rebuild the list. LOADED also saves it back
			// and updates the UI. NOT_LOADED starts an expansion. An ERROR with ERROR_EXPANDING
			// stops the spinner.
			String action = intent.getAction();

			//region Playlist loaded

			if ("com.pridetia.germanyradio.Radio94796.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before playlist is replaced, so it compares the service with the
				// previous playlist; a service with no playlist also counts.
				boolean isCurrentPlaylist = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist loadedPlaylist = Radio94796_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupTrackList();
					savePlaylist();

					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = MUSIC_PHASE;
					}

					updatePlaybackUi();
					if ((audioService != null) && isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkHelper != null)
							{
								blinkHelper.start();
							}
						}
					}
				}
			}

			//endregion

			//region Playlist not loaded

			else if ("com.pridetia.germanyradio.Radio94796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}

			//endregion

			//region Playlist expanded

			else if ("com.pridetia.germanyradio.Radio94796.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Also evaluated against the previous playlist. The manager saves the expanded
				// playlist itself, so no savePlaylist call follows.
				boolean isCurrentPlaylist = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist loadedPlaylist = Radio94796_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupTrackList();
					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = MUSIC_PHASE;
					}
				}

				// Stops the spinner whether or not a playlist was returned.
				stopRefreshAnimation();
			}

			//endregion

			//region Playlist saved

			else if ("com.pridetia.germanyradio.Radio94796.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}

			//endregion

			//region Error received

			else if ("com.pridetia.germanyradio.Radio94796.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws on a status name it does not know; only ERROR_EXPANDING has
					// an effect.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
					}
				}
			}

			//endregion
		}
	}

	//endregion
}
