/*
 * Shows a radio playlist as a RecyclerView list with play, pause and stop controls, and drives
 * playback through AudioService. onCreate builds the playlist in one of two ways. Plain track
 * arrays are built inline. Expandable ones are loaded or expanded by Radio94799_PlaylistManager,
 * which reports back through PlaylistManagerReceiver. onStart binds the service and registers
 * three local broadcast receivers, and onStop unbinds, unregisters and saves the playlist. When
 * the service connects, audioConnection reconciles the activity's playlist with the service's and
 * runs any pending auto-play. Context menu items carry the row position as item id and an action
 * code as group id, which routes them to the ringtone permission chain, the track info dialogs,
 * cache downloads or sharing. The playlist, audioService, the pending request fields and the
 * trackInfo strings are shared by these paths, and the trackInfo strings survive recreation
 * through the saved-instance bundle.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Radio94799 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
	///////////////////////////////
	// Constants
	private static final int DIALOG_VIEW_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

	/**
	 * These request codes double as context-menu group ids. onCreateTrackContextMenu adds the
	 * sound entries under them, and onContextItemSelected passes the selected group id straight on
	 * as the permission request code. Changing one value changes both uses.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult checks it, and it is
	 * kept distinct from codes 1 to 3 so the two request paths never collide.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * Attached to play intents and assigned to audioService.playerType each time this activity
	 * hands its playlist to the service.
	 */
	private static final int PLAYER_TYPE = 3;

	// 24 hours
	private static final long PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Saved playlist file name. It is passed to the manager's LOAD, SAVE and EXPAND actions and to
	 * the pending load intent built for cache auto-play.
	 */
	private static final String FILENAME = "Radio94799_playlist.json";
	/**
	 * Path given to every PlaylistExpander built here, both the inline one in onCreate and the one
	 * in expandPlaylist.
	 */
	private static final String PLAYLIST_PATH = "Radio94799/radio_playlist_464467_504518_94799";

	///////////////////////////////
	// Static Variables	
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
	private static boolean enabled = true;

	///////////////////////////////
	// Variables
	private AudioService audioService;
	/**
	 * Becomes true only in onServiceConnected and false on disconnect or in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks a bind already in flight. onStart therefore does not bind a second time before the
	 * connection arrives, and onStop unbinds even when the connection never arrived.
	 */
	private boolean bindRequested = false;
	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop.
	 * The null checks keep a second onStart from registering a duplicate.
	 */
	private AudioServiceReceiver audioReceiver;
	
	/**
	 * Obtained in onCreate. onStart and onStop register and unregister all three receivers with
	 * it, so they depend on onCreate having run.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Feature switches for context menu entries. Each is checked both when the menu is built and
	 * again when the item is picked. The three sound switches start false, so those entries stay
	 * out of the menu unless something sets them.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
	 */
	private boolean shareVisible = true;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Null until onCreate builds it inline or a manager broadcast delivers it, which is why most
	 * handlers check it. onServiceConnected may swap it for the service's equal copy so that both
	 * refer to one object.
	 */
	private Playlist playlist;
	/**
	 * Looked up lazily and only in resetSeekPosition. onStop nulls it so the next lookup finds the
	 * current view.
	 */
	private SeekBar seekBar;
	/**
	 * Nulled by playTrack and onStop. updateUiFromService refetches the now-playing title only
	 * while this is null, so nulling it forces a fresh title.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * One reused Toast. A quick second message replaces the first instead of queuing behind it.
	 */
	private Toast toast = null;
	
	/**
	 * Created in onCreate. Later code such as playTrack and the receivers reads its adapter
	 * directly.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means not yet resolved. onCreate resolves it once from AppUtils, and the share fallback
	 * passes it when fetching the app name.
	 */
	int accentColor = -1;

	/**
	 * Item whose info is being fetched. It is set before the progress dialog is shown and read by
	 * onPrepareDialog to pick a lookup. It is cleared when the lookup completes, fails or is
	 * cancelled, and it is parcelled into the bundle so a restored dialog can restart the lookup.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Saved and restored under the key LastBad7Html. isNewBadUrl compares a live stream URI
	 * against it to decide whether to run ShoutcastInfoTask or show the dialog with empty stream
	 * info.
	 */
	volatile String lastBadUrl;
	
	// Strings for the TextViews in the Track Info dialog box, need to be persisted
	// across configuration changes.
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's text. It is captured in onSaveInstanceState and reapplied
	 * in onPrepareDialog after layout, and showTrackInfo resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	/**
	 * True from showTrackInfo until OK or cancel. While it is set, onPrepareDialog fills the view
	 * and onSaveInstanceState captures the scroll offset. onCreate also uses it to pick an age
	 * limit of 0 when loading the saved playlist.
	 */
	boolean showingTrackInfo;
	
	// Pending permission request and the track it was made for
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, holds which sound type and row a permission request is
	 * for. -1 means none. The values survive the rationale dialog, the write-settings screen and
	 * the system prompt so the result handlers can finish the job, and each exit path resets both
	 * to -1.
	 */
	private int pendingTrackIndex = -1;
	
	/**
	 * These starting values are overwritten by applyToolbarTheme, which onCreate calls with -1.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Last swatch color from onToolbarSwatchReady, also painted as the music controls' background.
	 */
	private int toolbarColor;
	
	/**
	 * Last text given to setTrackTitle. It is saved and restored in the bundle, and the receiver
	 * compares it with the no_track string to decide whether a leftover status should be cleared.
	 */
	private String statusText;

	/**
	 * True when Playlist.isExpandable reports that the track arrays need the manager. It selects
	 * the manager load or expand path over inline building, and it decides whether onStop saves
	 * and onRestart reloads. It is saved across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * True only on a fresh launch that did not come from the notification. It is consumed once the
	 * playlist and the service are both available, and it starts track 0 only if the service is
	 * idle or paused on another playlist.
	 */
	private boolean autoPlayPending;
	// Playlist must be loaded from Playlist Manager before we can auto-play a track
	private int autoPlayTrack = -1;

	/**
	 * Set when a non-configuration instance is retained and reset in onPause.
	 */
	private boolean isReturning;
	
	/**
	 * Both callbacks run on the main thread after bindService. On connect, the UI is refreshed
	 * from the service first. The playlists are then reconciled, and auto-play runs last, because
	 * playTrack reads the adapter and the playlist that were just set.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// get() may yield null, so every use of audioService below is guarded.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updateUiFromService();
			
			// A paused track of this playlist is signalled by blinking the time text.
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlinking();
			}
			
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// If playlist hasn't been assigned to service yet, it will have zero items
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					// An empty or missing service playlist takes ours, and auto-resume is turned
					// off.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoResume(false);
				}
				// Else the service's playlist might be an updated version of the current one
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Adopt the service's copy so the selection and playback state match what is
					// actually playing, and point the adapter at the same object so its highlight
					// follows.
					playlist = servicePlaylist;
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) 
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// An explicit AutoPlayTrack from the launch intent takes precedence over the
				// default play-from-start. Both flags are cleared so a later reconnect does not
				// start playback again. As in refreshPlaylistView, playback starts only when the
				// service is stopped, or paused on a different playlist.
				boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				// For example, a service paused on another playlist gives true. A service paused
				// on this one gives false, so returning to the screen does not restart that track.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentTrack);
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay) playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	// AudioCacheService support
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Once bound, the cache service is told to select the shared cache file and to preload
			// this activity's own cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio94799_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// A lost connection also drops the load task reference.
			cacheBound = false;
			cacheLoadTask = null;
		}
	};

	private boolean cacheBound;
	
	/**
	 * Null unless cacheConnection connects. The download and delete menu actions then fall back to
	 * starting AudioCacheService with an intent, while stop-download and progress reset do nothing
	 * without it.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Held only while the refresh item is in the menu. It is nulled when onCreateOptionsMenu
	 * removes the item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when an expand starts before the menu exists, so onCreateOptionsMenu can show the
	 * progress view once the item is found. It is saved across recreation under
	 * StartProgressWhenActionReady.
	 */
	private boolean progressRunning;
	/**
	 * Whether the refresh item stays in the options menu. Only expandable playlists set it.
	 */
	private boolean needRefreshAction;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	
	private CacheLoadTask cacheLoadTask;

	/**
	 * Reloaded from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	
	/**
	 * Storage-permission step for setting a ringtone, notification or alarm sound. The request is
	 * recorded in the pending fields first. Then one of three things happens: a rationale dialog
	 * is shown, the system prompt is requested with its answer arriving in
	 * onRequestPermissionsResult, or, when the permission is already held, the sound is applied at
	 * once. In the last case codes 1, 2 and 3 map to the ringtone, notification and alarm types.
	 */
	private void requestRingtonePermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		
		// Check for permission to write to external storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain to the user why we need to write the storage
				String message = getString(R.string.file_save_permission_request);
				
				// showConfirmDialog attaches this one listener to both buttons. It therefore
				// switches on the button id: OK asks the system using the stored code, and Cancel
				// or any other button drops the pending request.
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int id)
					{
						switch (id)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio94799.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = pendingTrackIndex = -1;
								break;
						}
					}
				};
				
				// Back or an outside tap also drops the request, so no stale index reaches a later
				// result handler.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{						
						pendingRequestCode = pendingTrackIndex = -1;
					}
				};
				
				showConfirmDialog(message, okListener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				case RINGTONE_PERMISSION_REQUEST:
					setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case NOTIFICATION_PERMISSION_REQUEST:
					setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case ALARM_PERMISSION_REQUEST:
					setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			// No permission callback follows this branch, so the pending request is cleared here.
			pendingRequestCode = pendingTrackIndex = -1;
		}
	}

	/**
	 * Opens the system write-settings screen for this package after the user confirms. On return,
	 * onActivityResult reads the pending fields stored here and continues with
	 * requestRingtonePermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int id)
			{
				switch (id)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.pridetia.germanyradio"));
						// The reply arrives in onActivityResult, which checks canWriteSettings
						// itself because the screen's result code does not say whether the setting
						// was granted.
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
	}
	
	/**
	 * A row tap from the adapter. A negative position, such as a row no longer bound, is ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0) return;
		
		playTrack(position);
				
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row. Each entry's item id is the row position and its
	 * group id is the action code that onContextItemSelected switches on: 6 for track info, 1 to 3
	 * for sound types, 4 for share. The ringtone entry also needs hasTelephony().
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Exclude this if invalid position
		if ((playlist == null) || !playlist.isValidIndex(position)) return;

		AudioItem selectedItem = playlist.getItem(position);
		if (selectedItem != null)
		{
			menu.setHeaderTitle(selectedItem.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			// Without an item there is no info entry, but the sound and share entries below are
			// still added under this generic header.
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneAllowed && hasTelephony())
		{
			menu.add(RINGTONE_PERMISSION_REQUEST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		
		if (notificationAllowed)
		{
			menu.add(NOTIFICATION_PERMISSION_REQUEST, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmAllowed)
		{
			menu.add(ALARM_PERMISSION_REQUEST, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed)
		{
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio94799_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * Parent activity class names come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Reachability of the parent is delegated to the shared static helper with the "material"
		// key.
		return activityHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Continues the sound-setting chain after the write-settings screen. It proceeds to the
	 * storage step only if writing is now allowed and both pending fields are set, and otherwise
	 * it drops the request. Every request code still reaches the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_PERMISSION_REQUEST:
				if (canWriteSettings())
				{
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					{
						requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = pendingTrackIndex = -1;
				}
				
				break;
		}

	    super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Play, pause and stop are sent to AudioService as intents through startService rather than as
	 * direct calls. Prev and next go to the service only while it plays this playlist; otherwise
	 * they just move the local selection and repaint the highlight, and with no playlist they show
	 * an error toast. Shuffle and repeat cycle their modes and persist them.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int id = view.getId();			
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Handing over the playlist first makes the play action run on this activity's
				// tracks even if the service held another playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play starts at the playlist's current selection, or at index 0 when there is no
				// playlist.
				intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", PLAYER_TYPE);
				startService(intent);
				
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// Nothing is playing from this playlist, so only the selection moves.
				// notifyDataSetChanged redraws the rows so the highlight follows.
				playlist.previous();

				// Update highlighted item
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// MANUAL is passed as the advance reason, as a user step rather than an automatic
				// one.
				playlist.next(Playlist.AdvanceReason.MANUAL);

				// Update highlighted item
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// On/off toggle
			if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				// The toggle reads the effective default rather than the playlist field. With no
				// stored preference, that default falls back to the playlist's or the service's
				// mode before it is flipped.
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist it
			// starts from OFF, so the first tap sets ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
						
			switch (repeatMode)
			{
				case OFF: // Off => One Track
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK: // One Track => All Tracks
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS: // All Tracks => Off
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}
	
	/**
	 * Dispatches context menu picks. The item id holds the row position, and -1 marks an item that
	 * is not a track, which goes to the superclass. Sound entries first need system settings to be
	 * writable and then storage access. Groups 11 to 19 are cache and playback actions routed to
	 * AudioCacheService or AudioService.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
		
		int menuId = item.getGroupId();
		
		switch (menuId)
		{
			case 6: // Track Info
				// The info dialog's onPrepareDialog reads gettingTrackInfo, so it must be set
				// before showDialog.
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						gettingTrackInfo = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
				
				return true;
				
			case RINGTONE_PERMISSION_REQUEST:
				// When system settings are already writable, go straight to the storage step.
				// Otherwise ask for write-settings first; that request resumes this chain from
				// onActivityResult using the same pending code and row.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(RINGTONE_PERMISSION_REQUEST, position);
					}
					else
					{
						requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
					}
				}
				
				return true;
				
			case NOTIFICATION_PERMISSION_REQUEST:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(NOTIFICATION_PERMISSION_REQUEST, position);
					}
					else
					{
						requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, position);
					}					
				}
				
				return true;
				
			case ALARM_PERMISSION_REQUEST:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(ALARM_PERMISSION_REQUEST, position);
					}
					else
					{
						requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, position);
					}					
				}
				
				return true;

			// Shares the chosen row's now-playing text. When buildNowPlayingText returns empty,
			// the listening_to string with the app name is used.
			case 4: // Share
			{
				Intent sharingIntent = null;
				
				if (shareAllowed)
				{
					if (playlist != null)
					{
						AudioItem lpItem = playlist.getItem(position);
						if (lpItem != null)
						{
							String nowPlayingText = buildNowPlayingText(lpItem);
							if (nowPlayingText.length() == 0)
								{nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));}
							
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
					
					if (sharingIntent != null) startActivity(sharingIntent);
				}
				
				return true;
			}

			// Downloads the track through the cache and plays it when the download is done. A
			// PendingIntent is passed as the auto-play action. It wraps a PLAY intent with this
			// position, player type, playlist id, manager prefix, title, and a pending
			// playlist-load intent. Both PendingIntents get fresh request codes from IdGenerator
			// so they do not replace each other.
			case 11: // Play file via the audio cache
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						int requestCode = IdGenerator.next();
						Playlist selectedPlaylist = playlist;
						String title = selectedItem.title;
						
						Intent playIntent = new Intent("com.pridetia.germanyradio.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", PLAYER_TYPE);
						if (selectedPlaylist != null)
						{
							playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_ID", selectedPlaylist.id);
						}
						playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX", Radio94799_PlaylistManager.getPrefix());
						if ((title != null) && !title.isEmpty())
						{
							playIntent.putExtra("com.pridetia.germanyradio.extra.TITLE", title);
						}
						
						Intent loadIntent = Radio94799_PlaylistManager.createLoadIntent(this, FILENAME);
						playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						
						if (autoPlayIntent != null)
						{
							// The bound cache service is used when present. Otherwise
							// AudioCacheService is started with a DOWNLOAD intent carrying the
							// same URI and auto-play data.
							if (audioCacheService != null)
							{
								audioCacheService.download(selectedItem.uri, false, true, autoPlayIntent);
							}
							else
							{
								startService(new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
									.putExtra("com.pridetia.germanyradio.extra.FROM_URI", selectedItem.uri)
									.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", true)
									.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT", autoPlayIntent));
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
				
				return true;
				
			// A plain download without auto-play. As with case 11, live streams and
			// non-downloadable items are skipped.
			case 12: // Download
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{	
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(selectedItem.uri);
						}
						else
						{
							startService(new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
								.putExtra("com.pridetia.germanyradio.extra.FROM_URI", selectedItem.uri)
								.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false));
						}
					}
				}
				
				return true;
				
			// Cancelling a download needs the bound cache service. Without it the pick is ignored.
			case 13: // Stop download
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				
				return true;
				
			case 14:
			// Both 14 and 15 play the row.
			case 15: // Play
				playTrack(position);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				
				return true;
				
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing. A pick on any other row does nothing.
			case 16: // Pause
				if ((audioService != null) && (playlist != null))
				{
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					
					if (isCurrentTrack)
					{
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				return true;
				
			case 17: // Stop
				if ((audioService != null) && (playlist != null))
				{
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
										
					if (isCurrentTrack)
					{
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				
				return true;
				
			// The service is rewound only for the current track. When the cache service is bound,
			// the stored progress is cleared for the row in either case. The list is redrawn only
			// if something changed.
			case 18: // Reset progress
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean needRefresh = false;
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					
					if (isCurrentTrack)
					{
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoResume(false);
						audioService.resetPosition();
						
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUrl(position), 0);
						}
						
						needRefresh = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUrl(position), 0);
						needRefresh = true;
					}
					
					if (needRefresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				
				return true;
			}
			
			// Removes the row's cached file, either through the bound service or by starting it
			// with a DELETE intent.
			case 19: // Delete file
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(selectedItem.uri);
						}
						else
						{
							startService(new Intent("com.pridetia.germanyradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class)
								.putExtra("com.pridetia.germanyradio.extra.FROM_URI", selectedItem.uri));
						}
					}
				}
				
				return true;
			}
			
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets up the controls and the list, then restores the dialog and status state. Next it
	 * obtains the playlist. If no manager job is running, an expandable playlist is requested from
	 * Radio94799_PlaylistManager and arrives by broadcast, while a plain one is built from
	 * resource arrays at once. The service receives the playlist later, in audioConnection.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{			
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio94799_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			// setInflatedId(View.NO_ID) is View.NO_ID, which leaves the inflated root with its own id. A
			// null inflate result hides the stub.
			if (stub.inflate() == null) stub.setVisibility(View.GONE);
		}

		// Each button is looked up only if not already set, and each gets this activity as its
		// click listener.
		if (playButton == null) {playButton = (ImageButton) findViewById(R.id.play);}
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) {pauseButton = (ImageButton) findViewById(R.id.pause);}
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) {stopButton = (ImageButton) findViewById(R.id.stop);}
		if (stopButton != null) stopButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip measuring the whole list again when row contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Resolved only once. -1 marks the unset state.
		if (accentColor == -1) accentColor = AppUtils.getAccentColor(this);

		boolean restoredTrackInfo = false;
		
		// Restores the fields that onSaveInstanceState wrote, under the same keys. A restored
		// gettingTrackInfo shows that an info lookup was in progress.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) restoredTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			// Putting the restored status back through setTrackTitle refills both statusText and
			// the title view.
			if (statusText != null)
				{setTrackTitle(statusText);}
			
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");				
		}
		
		// Support launching with an intent to auto-play a specific track.
		Intent intent = getIntent();
		boolean fromNotification = false;
		
		if (intent != null)
		{
			// -1 means the launch intent named no specific track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		// Do not play from beginning if we're returning after a configuration change or if launched from the notification.
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);
		
		// A load or expand still running, for example one started before a rotation, will deliver
		// its playlist by broadcast, so nothing new is started here.
		if (!Radio94799_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio94799_track_types, R.array.Radio94799_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// Load the saved playlist right away when track info is being shown, otherwise only if it is less than a day old.
				long maxAgeMillis = (showingTrackInfo || restoredTrackInfo) ? 0L : PLAYLIST_MAX_AGE_MILLISECS;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A plain playlist is built inline with the stored shuffle mode, repeat off and
				// this class as owner, then shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_PATH;
				Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Radio94799_track_files, R.array.Radio94799_track_titles, R.array.Radio94799_track_descriptions,
							  R.array.Radio94799_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getDefaultPlaylistMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.ownerClassName = this.getClass().getName();
				playlist = tracksExpander.build();
				
				refreshPlaylistView();
			}
		}
		// Service connection callback will pass service the playlist
		else
		{
			// Expandability is worked out again only on a fresh start, so the refresh action
			// appears. A restored state already carries these flags.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio94799_track_types, R.array.Radio94799_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// With an expand in progress, the refresh progress is shown now, or marked pending
			// when the menu does not exist yet.
			if (Radio94799_PlaylistManager.isExpanding(this))
			{
				updateRefreshMenuItem();
			}
		}
				
		// Hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is recorded only when a default display is returned.
        if (display != null) lastRotation = display.getRotation();
                		
		// -1 makes applyToolbarTheme take its colors from the toolbar theme attribute.
		applyToolbarTheme(-1);
	}
	
	/**
	 * Creates the two managed dialogs once; onPrepareDialog fills them on every show. The view
	 * dialog's inflated root is kept in trackInfoView. OK or cancel clears showingTrackInfo, so
	 * onPrepareDialog and onSaveInstanceState stop treating the dialog as open.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_VIEW_TRACK_INFO_ID:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				return new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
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
					})
					.create();
			}

			case DIALOG_GETTING_TRACK_INFO_ID:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

				// Cancelling stops the lookup and removes the dialog, so the next request creates
				// it fresh.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
				});

				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * The share item is pinned to the toolbar or removed according to shareVisible. The refresh
	 * item is kept only for expandable playlists. If an expand began before the menu existed,
	 * progressRunning is set, and the item's progress view is shown as soon as the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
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
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (progressRunning)
			{
				updateRefreshMenuItem();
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
	 * Reloads the content ad into the same layout that onCreate used, once the superclass signals
	 * a delayed load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}
	
	/**
	 * Cancels any running lookup and drops the service reference. Unbinding happens earlier, in
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		gettingTrackInfo = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * goto_current_track only shows a toast. Refresh stores the scroll position and starts an
	 * expand. Share prefers the service's text for its current track, then the playlist's current
	 * item, then the app name. The repeat cases count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		
		switch (menuItem.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				
				break;
				
			case R.id.refresh:
			{
				// The scroll position is stored before the expand replaces the list, so
				// refreshPlaylistView can scroll back to it.
				savePlaylistState();
				expandPlaylist();
				
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				
				handled = true;

				break;
			}
			
			case R.id.share:
			{
				String textToSend = "";
				
				if ((audioService != null) && audioService.hasCurrentTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					
					// no_track is the placeholder for nothing playing, so it is never shared as a
					// title.
					if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track)))
					{
						textToSend = getString(R.string.listening_to, nowPlayingText);
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					// A remote current item has its URI appended after a space. With no text at
					// all, the URI is shared alone.
					if ((audioItem != null) && audioItem.isRemote())
					{
						if (textToSend.length() > 0) textToSend += " ";
						textToSend += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{		
					textToSend = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (textToSend.length() == 0)
					{textToSend = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));}
				
				Intent textIntent = new Intent(Intent.ACTION_SEND);
				textIntent.setType("text/plain");
				textIntent.putExtra(Intent.EXTRA_TEXT, textToSend);					
				startActivity(textIntent);
				
				handled = true;

				break;
			}
			
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				
				break;
				
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}	
				
				handled = true;
				break;
		}
		
		if (handled) return true;
		return (super.onOptionsItemSelected(menuItem)) ? true : false;
	}
	
	/**
	 * Persists the scroll position, playback state and current index each time the activity leaves
	 * the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		savePlaylistState();
		isReturning = false;
	}

	/**
	 * For the view dialog, fills each section from the trackInfo fields. For the progress dialog,
	 * starts a lookup for gettingTrackInfo and chooses its type: a stream lookup for a live stream
	 * whose URI differs from lastBadUrl, an asset lookup for bundled files, and otherwise a remote
	 * lookup. Each task gets a callback object built with this activity and the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_VIEW_TRACK_INFO_ID)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{			
				// Heading
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				
				if (titleTextView != null)
				{
					// A missing or empty title shows the track_has_no_title string.
					String titleText = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleTextView.setText(titleText);
				}
	
				// Artist
				{
					// Each section here follows one rule. A non-empty value shows the heading,
					// divider and text; otherwise all three are GONE, so no empty heading is left
					// behind.
					View textViewHeading = trackInfoView.findViewById(R.id.artist_heading);
					View textViewLine = trackInfoView.findViewById(R.id.artist_line);
	
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{	
						if (textViewHeading != null) textViewHeading.setVisibility(View.VISIBLE);
						if (textViewLine != null) textViewLine.setVisibility(View.VISIBLE);
						
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (textViewHeading != null) textViewHeading.setVisibility(View.GONE);
						if (textViewLine != null) textViewLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
	
				// Album
				{
					View textViewHeading = trackInfoView.findViewById(R.id.album_heading);
					View textViewLine = trackInfoView.findViewById(R.id.album_line);
	
					TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (textViewHeading != null) textViewHeading.setVisibility(View.VISIBLE);
						if (textViewLine != null) textViewLine.setVisibility(View.VISIBLE);
	
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (textViewHeading != null) textViewHeading.setVisibility(View.GONE);
						if (textViewLine != null) textViewLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
	
				// Year
				{
					View textViewHeading = trackInfoView.findViewById(R.id.year_heading);
					View textViewLine = trackInfoView.findViewById(R.id.year_line);
	
					TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (textViewHeading != null) textViewHeading.setVisibility(View.VISIBLE);
						if (textViewLine != null) textViewLine.setVisibility(View.VISIBLE);
						
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (textViewHeading != null) textViewHeading.setVisibility(View.GONE);
						if (textViewLine != null) textViewLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
	
				// ShoutCast
				{
					View textViewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View textViewLine = trackInfoView.findViewById(R.id.shoutcast_line);
	
					TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (textViewHeading != null) textViewHeading.setVisibility(View.VISIBLE);
						if (textViewLine != null) textViewLine.setVisibility(View.VISIBLE);
						
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (textViewHeading != null) textViewHeading.setVisibility(View.GONE);
						if (textViewLine != null) textViewLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
	
				// Description
				{
					// Heading
					View textViewHeading = trackInfoView.findViewById(R.id.description_heading);
					View textViewLine = trackInfoView.findViewById(R.id.description_line);
	
					// Description text
					final TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (textViewHeading != null) textViewHeading.setVisibility(View.VISIBLE);
						if (textViewLine != null) textViewLine.setVisibility(View.VISIBLE);
	
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
	
							// Restore the scroll position once the text has been laid out
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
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
						if (textViewHeading != null) textViewHeading.setVisibility(View.GONE);
						if (textViewLine != null) textViewLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}				
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO_ID)
		{
			// The item is captured in a final local so the callbacks and posted runnables below
			// refer to it.
			final AudioItem lastItem = gettingTrackInfo;
			
			if (lastItem != null)
			{
				if (lastItem.type.isLiveStream())
				{
					String mediaItemUri = lastItem.uri;
					
					// A live stream with no URI, or one equal to lastBadUrl, skips the network
					// lookup and shows the dialog with empty stream info.
					if (isNewBadUrl(mediaItemUri))
					{
						gettingTrackInfo = lastItem;
						
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Radio94799$15(this, lastItem));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{mediaItemUri});
						return;
					}
					
					// Returning here leaves the progress dialog to showTrackInfo, which removes it
					// on the handler thread.
					showTrackInfo(lastItem, ShoutcastInfo.empty());
					return;
				}
				
				gettingTrackInfo = lastItem;
				
				TrackInfoCallback callback = new Radio94799$16(this, lastItem);
				
				if (lastItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					
					try
					{
						String assetMediaItemUri = lastItem.uri;		
						String playlistFolder = (playlist != null) ? playlist.folder : null;
						// Assets are opened relative to the playlist folder when it is set. For
						// example, folder "music" and URI "a.mp3" give "music/a.mp3".
						String assetPath = ((playlistFolder != null) && !"".equals(playlistFolder)) ? playlistFolder + "/" + assetMediaItemUri : assetMediaItemUri;
																	
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException exception)
					{
						// If the asset cannot be opened, the lookup state is cleared and a
						// runnable built with this activity and the item is posted to the handler.
						exception.printStackTrace();
						trackInfoTask = null;	
						gettingTrackInfo = null;
						
						if (handler != null)
						{
							handler.post(new Radio94799$17(this, lastItem));
						}
						
						return;
					}
				}
				
				// The fallback for items that are neither streams nor assets.
				RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{lastItem.uri});
				return;
			}
			
			// With no item to look up, a runnable built with this activity is posted instead.
			if (handler != null)
			{	
				handler.post(new Radio94799$18(this));
			}		
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}		

	/**
	 * Applies the sound when storage access was granted, using the pendingTrackIndex stored before
	 * the prompt. An empty grantResults array, which the system returns when the prompt is
	 * interrupted, counts as denied. The pending fields are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_PERMISSION_REQUEST:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
				
			case NOTIFICATION_PERMISSION_REQUEST:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
				
			case ALARM_PERMISSION_REQUEST:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				
				break;				
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingRequestCode = pendingTrackIndex = -1;
	}
	
	/**
	 * Coming back to an expandable playlist refreshes the ads and resumes from the manager's last
	 * status. EXPANDED runs the expansion again, and SAVED reloads the file within the one-day
	 * limit. Any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus status = Radio94799_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
		// Marks that the activity is being recreated with a retained instance; onPause resets the
		// flag.
		isReturning = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the info dialog state, status text and menu flags under the keys that onCreate reads
	 * back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// gettingTrackInfo is parcelled only while a lookup is pending. On restore, its presence
		// tells onCreate that an info lookup was interrupted.
		if (gettingTrackInfo != null) outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// Capture latest scroller position
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);				
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{					
		super.onStart();
		
		// The player type preference is reread on each start, so changes made elsewhere apply on
		// return.
		streamType = PodcastPreferences.getPlayerType(this);
		
		// Binds with a START intent unless a connection or a bind request already exists.
		if ((serviceBound == false) && (bindRequested == false))
		{
			bindRequested = true;
			
			Intent intent = new Intent("com.pridetia.germanyradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", PLAYER_TYPE);
			// BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected fires
			// later and asynchronously, so the playlist handover happens there.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			// Only these five service broadcasts reach AudioServiceReceiver, and the receiver
			// ignores them unless the service is playing this playlist.
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.pridetia.germanyradio.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.germanyradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.germanyradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.germanyradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
		}
		
		if (ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pridetia.germanyradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		// Receiver for automatic loading of playlist
		if (playlistReceiver == null)
		{
			// The manager's result broadcasts drive the playlist handover in
			// PlaylistManagerReceiver. The PLAYLIST_SAVED action is registered but not handled
			// there.
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.pridetia.germanyradio.Radio94799.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.germanyradio.Radio94799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.germanyradio.Radio94799.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.germanyradio.Radio94799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.germanyradio.Radio94799.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// After a restart the service reference may still be held, so the UI is refreshed before
		// the new connection arrives.
		updateUiFromService();
	}
	
	@Override
	protected void onStop()
	{		
        super.onStop();
        
        // Skips saving while the manager is already saving or expanding, so a new save does not
        // start on top of a running job.
        if (playlistExpandable && !Radio94799_PlaylistManager.isSavingOrExpanding(this))
		{
        	savePlaylist();
		}
        
        if (cacheSyncTask != null)
	    {
	    	cacheSyncTask.cancel(true);
	    	cacheSyncTask = null;
	    }
        
		// Unbinding also covers a bind that was requested but has not connected yet. Both flags
		// are reset so the next onStart binds again.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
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
		
		// Don't keep references to old views
		trackTitleView = null;
		// View references are dropped so they are looked up again after the activity returns.
		seekBar = null;
		
		// Ends any refresh progress shown in the menu.
		stopRefreshAnimation();
	}
	
	/**
	 * -1 means no swatch color. Any other color is kept as toolbarColor and painted on the music
	 * controls. The theme is applied in both cases, and -1 falls back to the theme attribute.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorHex, int swatchIndex)
	{
		if (colorHex != -1)
		{	
			toolbarColor = colorHex;
			
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				{musicControlsLayout.setBackgroundColor(toolbarColor);}
		}
		
		applyToolbarTheme(swatchIndex);
	}
	
	/**
	 * Left empty, so the superclass implementation is not invoked when the user leaves.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts: "Song", "A", "", "1999" gives
	 * "Song (A, 1999)". A shareable item gets a space and its URI appended, and without a title
	 * the URI alone is used. Non-empty text is wrapped in the listening_to string; empty text is
	 * returned as is.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String artistListText = "";
		
		if (audioItem != null)
		{
			String title = audioItem.title;
		
			if ((title != null) && (title.length() > 0))
			{		
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				
				boolean hasArtist = ((artist != null) && (artist.length() > 0)); 
				boolean hasAlbum = ((album != null) && (album.length() > 0)); 
				boolean hasYear = ((year != null) && (year.length() > 0)); 
				
				if (hasArtist || hasAlbum || hasYear)
				{
					String detailText = title + " (";
					
					if (hasArtist)
					{
						detailText += artist;
						if (hasAlbum) {detailText += ", " + album;}
						if (hasYear) {detailText += ", " + year;}
					}
					else if (hasAlbum)
					{
						detailText += album;
						if (hasYear) {detailText += ", " + year;}
					}
					else
					{
						detailText += year;
					}
						
					title = detailText + ")";
				}

				// Append the URI of shareable items
				if (audioItem.isRemote())
				{
					artistListText = ((title.length() > 0) ? title + " " : title) + audioItem.uri;
				}
				else
				{
					artistListText = title;
				}
			}
			else
			{
				// Plain text fallback case, show URI instead
				if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
				{
					artistListText = audioItem.uri;
				}
			}
		}
		
		if (artistListText.length() == 0) return artistListText;
		return getString(R.string.listening_to, artistListText);
	}
	
	/**
	 * Handles permissions changes for Android Marshmallow
	 */
	private boolean canWriteSettings()
	{
		// Before API 23 there is no separate write-settings grant, so writing counts as allowed.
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
	 * Maps a RingtoneManager type to its display name for toasts. Any other type throws
	 * IllegalArgumentException, so callers must pass one of the three.
	 */
	private String getRingtoneTypeName(int type)
	{
		int stringResId;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(stringResId);
	}
	
	private static String getAnalyticsEvent()
	{
		// Lowercasing "Radio" and adding the suffix gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Starts the manager's EXPAND action. The manager's current playlist is first set to one built
	 * from an expander with this activity's path, automatic source, default shuffle, repeat off
	 * and owner, without adding tracks. The intent names the four track arrays and the file to
	 * save to afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR, and the refresh
	 * item shows progress meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.pridetia.germanyradio.Radio94799.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94799_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_PATH;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getDefaultPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio94799_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent	.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94799_track_files)
				.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94799_track_titles)
				.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94799_track_descriptions)
				.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94799_track_types)
				.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", FILENAME)
				.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		updateRefreshMenuItem();
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, then scrolls to the row saved by
	 * savePlaylistState. Once the service is bound, it runs a pending auto-play, and an explicit
	 * track wins over play-from-start. autoPlayPending is cleared only when the service was
	 * present, so onServiceConnected can still act on it later.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94799));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) 
			{
				adapter.setPlaylist(playlist);
			}
		}
			
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// 0 is the top row when nothing has been saved yet.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentTrack))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentTrack))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			
			autoPlayPending = false;
		}
	}	
	
	/**
	 * A named preference file that holds PLAYLIST_MODE and REPEAT_MODE. The getPreferences calls
	 * elsewhere use the per-activity file, which holds listIndex, playerState and currentTrack.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.pridetia.germanyradio.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * A stored PLAYLIST_MODE takes precedence. Without one, the playlist's mode is used, then the
	 * service's, then SEQUENTIAL. valueOf throws on a stored name that is not a ShuffleMode
	 * constant.
	 */
	private Playlist.ShuffleMode getDefaultPlaylistMode()
	{
		SharedPreferences prefs = getPrefs();
		String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		
		if (shuffleMode == null)
		{
			if (playlist != null)
				{return playlist.shuffleMode;}
			else if (audioService != null)
				{return audioService.getShuffleMode();}
			else
				{shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;}
		}
		
		return shuffleMode;
	}		

	/**
	 * Asks the manager to load FILENAME with maxAgeMillis as the age limit. The reply is
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expand.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.pridetia.germanyradio.Radio94799.PlaylistManager.action.LOAD", null, this, Radio94799_PlaylistManager.class)
			.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", FILENAME)
			.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, for example when
	 * one row is taller than the list. It also stores the playlist's playback state name and
	 * current index, and commit writes them synchronously.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) firstVisible = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", firstVisible);					
			
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					prefsEditor.commit();
				}
			}
		}
	}
	
	private boolean isNewBadUrl(String mediaItemUri)
	{
		// True for any non-null URI that differs from lastBadUrl. With lastBadUrl null, every
		// non-null URI is new.
		return ((mediaItemUri != null) && !mediaItemUri.equals(lastBadUrl));
	}	
	
	private boolean isPlayingThisPlaylist()
	{
		// True whenever the service holds the same playlist, whether or not playback is running.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE, as on a device
		// without a phone radio, counts as absent.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean cachedFileExists(String fileName)
	{
		// An empty or null name, or no bound cache service, means no file.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Gives the service the new playlist, keeping the current track selected if the service plays a matching playlist
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		// Needs both a service and a new playlist; otherwise nothing is handed over.
		if ((audioService == null) || (newPlaylist == null)) return;

		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			Playlist.ensureInitialized();

			// When the service's playlist differs from the activity's previous one, the new
			// playlist is adopted only if it is the same as the service's. The service's index is
			// kept while it still points at the service's current item; otherwise that item is
			// searched in the new list, first by identity and then by URI. For example, index 3
			// holding a different item while X plays, with X at 5 in the new list, selects 5.
			if (!servicePlaylist.matches(playlist))
			{
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

				int selection = servicePlaylist.getCurrentIndex();

				if ((selection == -1) || !AudioItem.areSame(servicePlaylist.getItem(selection), audioService.getCurrentItem()))
				{
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null)
					{
						selection = newPlaylist.indexOf(serviceItem);

						if (selection == -1)
							{selection = newPlaylist.indexOfUri(serviceItem.uri);}
					}
					else
					{
						selection = -1;
					}
				}

				// A -1 or out-of-range result leaves the new playlist's selection unchanged.
				if (newPlaylist.isValidIndex(selection))
				{
					newPlaylist.setCurrentIndex(selection);
				}
			}

			// Whenever the service already had a playlist, the new one takes the service's
			// playback state.
			newPlaylist.playbackState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = PLAYER_TYPE;
	}
	
	/**
	 * Selects the index, then, if the adapter has an item there and the service is known, hands
	 * over the playlist and sends a PLAY intent for that index. Auto-resume is turned off. If not
	 * yet bound, it binds with the same intent so the UI updates on connect; otherwise the UI is
	 * refreshed now.
	 */
	private void playTrack(int index)
	{		
		if (playlist != null) playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem lpItem = (adapter != null) ? adapter.getItem(index) : null;
			
		if ((lpItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setAutoResume(false);
							
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Clear title so it gets repopulated from the service
			trackTitleView = null;

			// Nulling trackTitleView above makes updateUiFromService fetch the new now-playing
			// title.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{					
				updateUiFromService();
			}
		}
	}
	
	/**
	 * OK and Cancel share one listener, which tells the buttons apart by id. cancelListener covers
	 * dismissal with back or an outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener)
	{
	    new AlertDialog.Builder(this)
	        .setMessage(message)
	        .setPositiveButton(android.R.string.ok, yesListener)
	        .setNegativeButton(android.R.string.cancel, yesListener)
	        .setOnCancelListener(cancelListener)
	        .create()
	        .show();	
	}	

	/**
	 * Sets the shuffle mode on both the activity's and the service's playlist objects, which may
	 * be the same object. The mode is stored as PLAYLIST_MODE, which getDefaultPlaylistMode reads
	 * first. A toast is shown only when a message is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{				
			playlist.shuffleMode = shuffleMode;
		}
		
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());

				prefsEditor.commit();
			}
		}		

		if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
	}

	/**
	 * The repeat mode goes to the service through its setter and is written straight to the
	 * playlist field. It is stored as REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());

				prefsEditor.commit();
			}
		}		
		
		if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * the item is not a live stream, and for ringtones that telephony is present. The first
	 * failure shows its toast. If all pass, SetRingtoneService is started with the item, the
	 * playlist folder and the type, and the receiver registered in onStart listens for its
	 * RINGTONE_SET and ERROR broadcasts.
	 */
	private void setRingtoneOrSound(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			
			AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

			if (audioItem == null)
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			
			if (audioItem.type.isLiveStream())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();				
				return;
			}

			// Notification and alarm sounds always go ahead. A ringtone additionally needs
			// hasTelephony() to return true.
			if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
			{	
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTimeText(String time)
	{
		if (currentTimeView == null)
			{currentTimeView = (TextView) findViewById(R.id.time_current);}
		if (currentTimeView != null)
			{currentTimeView.setText(time);}
	}
	
	/**
	 * statusText is updated even when the view is missing, so the text survives into
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if (trackTitleView == null)			
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
			{trackTitleView.setText(title);}			
	}
	
	/**
	 * Called when a lookup ends. The task state is cleared at once, then a runnable on the handler
	 * removes the progress dialog, fills the trackInfo fields and shows the view dialog. Artist,
	 * album and year are set to empty strings, so those sections are hidden.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run() 
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					
					// Null and the shared empty instance both mean no stream info, so only the
					// item title is shown.
					if ((info == null) || (info == ShoutcastInfo.empty()))
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						final String separator = System.getProperty("line.separator");
						
						// With a song title, the item title is followed by a blank line and the
						// song title; an empty song title leaves the item title alone.
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
						// A status of 0 reads offline; any other value reads online.
						final String status = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
						
						trackInfoShoutcast =	status + separator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";					
					trackInfoDescription = item.description;
					// Each newly shown track starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;					
					Radio94799.this.showDialog(DIALOG_VIEW_TRACK_INFO_ID);
					
					isNewBadUrl(item.uri);					
				}
			});
		}
	}
	
	/**
	 * Reuses one Toast. For example, two fast mode taps show the second message in place of the
	 * first instead of queuing two toasts.
	 */
	private void showToast(String message)
	{	
		if ((message != null) && (message.length() > 0))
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
	
	private void stopRefreshAnimation()
	{
		// Collapsing the action view ends the progress display. It is called after expand results
		// and errors and in onStop.
		if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
		progressRunning = false;		
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Show Pause only while this playlist is playing, otherwise show Play
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		
		// The buttons are swapped rather than disabled, so exactly one of Play and Pause is
		// visible.
		if (playButton == null) {playButton = (ImageButton) findViewById(R.id.play);}
		if (playButton != null)
		{
			if (showPause)
				{playButton.setVisibility(View.GONE);}
			else
				{playButton.setVisibility(View.VISIBLE);}
		}
		
		if (pauseButton == null) {pauseButton = (ImageButton) findViewById(R.id.pause);}
		if (pauseButton != null)
		{	
			if (showPause)
				{pauseButton.setVisibility(View.VISIBLE);}
			else
				{pauseButton.setVisibility(View.GONE);}
		}		
	}
	
	/**
	 * Shows progress by expanding the refresh action view when the item exists. Otherwise it sets
	 * progressRunning so onCreateOptionsMenu shows progress once the menu is built.
	 */
	private void updateRefreshMenuItem()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		}
		else
		{
			progressRunning = true;				
		}
	}
	
	/**
	 * Acts only when the service plays this playlist. It shows the now-playing text if the title
	 * view was cleared and the position as time, with -1 shown as 0:00. While playing, it starts
	 * the once-a-second progress updater, and it sets the play and pause buttons.
	 */
	private void updateUiFromService()
	{
	    if ((audioService != null) && isPlayingThisPlaylist())
	    {
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					{setTrackTitle(audioService.getNowPlayingText());}
				
				int currentTimeMs = audioService.getPosition();
				String timeText = (currentTimeMs != -1) ? TimeFormatter.format(currentTimeMs) : "0:00";
				
				setTimeText(timeText);
				
				// currentTimeView was just looked up by setTimeText, so the updater is posted on
				// it when it exists.
				if (audioService.isPlaying() && (currentTimeView != null))
					{currentTimeView.postDelayed(progressUpdater, 1000L);}
			}
			else
			{
				setTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
	    }
	}	

	/**
	 * The manager reads the playlist from its static current slot, so the slot is set before the
	 * SAVE intent starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.pridetia.germanyradio.Radio94799.PlaylistManager.action.SAVE", null, this, Radio94799_PlaylistManager.class)
			.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", FILENAME);
		Radio94799_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if (blinkTimer != null) blinkTimer.start();
	}

	private void stopBlinking()
	{
		// Stopping also forces the time text visible, since the blinker may have left it hidden.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekPosition()
	{
		// Also rewinds the time text, used when playback stops.
		if (seekBar == null) {seekBar = (SeekBar) findViewById(R.id.seekbar);}
		if (seekBar != null) {seekBar.setProgress(0);}
		setTimeText("0:00");
	}

	/**
	 * Root of the info dialog, set in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	View trackInfoView;
	
	/**
	 * Created on the thread that constructs the activity, the main thread, so posted runnables can
	 * touch views. Lookup callbacks use it to reach the UI.
	 */
	private final Handler handler = new Handler();	
	
	/**
	 * Each tick flips the time text between visible and invisible, which produces the blink shown
	 * while paused.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable()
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
	
	private boolean blinkVisible = false;

	/**
	 * Updates the seek bar and time once a second and reposts itself only while the service is
	 * playing, so it stops on its own when playback stops. With a seek bar it posts on that view;
	 * otherwise it posts on currentTimeView. A position of -1 shows 0:00.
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
					int seek = audioService.getPosition();
					
					if (seek != -1)
					{
						seekBar.setProgress(seek);
						setTimeText(TimeFormatter.format(seek));
					}
					else
					{
						seekBar.setProgress(seek);
						setTimeText("0:00");
					}	
					
					// Repeat once a second
					if (audioService.isPlaying())
						{seekBar.postDelayed(progressUpdater, 1000L);}
					
					return;
				}

				int seek = audioService.getPosition();
				
				if (seek != -1)
				{
					setTimeText(TimeFormatter.format(seek));
				}
				else
				{
					setTimeText("0:00");
				}
										
				// Repeat once a second
				if (audioService.isPlaying())
					{currentTimeView.postDelayed(progressUpdater, 1000L);}
			}
		}
	};	
	
	/**
	 * -1 takes the primary color from the toolbar theme's text color; any other value is used as
	 * is. The secondary color comes from the theme when the attribute resolves and otherwise
	 * equals the primary. The icons and texts are then tinted with the primary color.
	 */
	private void applyToolbarTheme(int color)
	{
		if (color == -1)
		{
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeResId));
			}
		}
		else
		{
			primaryColor = color;
		}
		
		secondaryColor = primaryColor;
		
		int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, themeResId), primaryColor);
		}
		
		ImageView play = (ImageView) findViewById(R.id.play);
		// SRC_IN keeps each icon's shape and replaces its color with the primary color.
		if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(primaryColor);
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) timeCurrent.setTextColor(primaryColor);
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Background pass that reconciles the cache service's records with the files on disk and with
	 * what is playing, and returns whether the list needs redrawing. onPostExecute redraws unless
	 * the task was cancelled. All state is read through the radio field, which has to be set
	 * before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio94799 radio;
		
		@Override
		protected final Object doInBackground(Object[] parameters)
		{
			Playlist lpPlaylist = radio.playlist;
			boolean needRefresh = false;
			
			if ((lpPlaylist != null) && (radio.audioCacheService != null))
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				if (radio.audioService != null)
				{
					boolean playingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in as the current
					// one, so no row here matches it.
					AudioItem currentItem = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = radio.playlist.size();
					
					// The loop stops early once the task is cancelled, for example by onStop.
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = radio.playlist.getItem(i);
						
						if (item == null) continue;
						
						String itemUri = item.uri; 	
						boolean isItemTrack = item.isSameAs(currentItem);
											
						if (radio.audioCacheService.isTracked(itemUri))
						{
							CacheItem cacheItem = radio.audioCacheService.getItem(itemUri);
							if (cacheItem.cached)
							{
								// File was deleted externally
								if (!(cacheEnabled && radio.cachedFileExists(cacheItem.fileName)))
								{
									radio.audioCacheService.setInCache(itemUri, false);
									needRefresh = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{						
								if (cacheEnabled && radio.cachedFileExists(cacheItem.fileName))
								{
									radio.audioCacheService.setInCache(itemUri, true);
								}
								else
								{
									radio.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
								}
								
								needRefresh = true;
							}
							
							CacheItem.CacheState status = cacheItem.state;
							
							// With auto-download on, queued items that are downloadable and not
							// live streams are started.
							if (autoDownload && (status == CacheItem.CacheState.QUEUED))
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									{radio.audioCacheService.downloadFile(item.uri);}
							}
							// If no longer playing this track, clean up state
							else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!playingThisPlaylist || !isItemTrack))
							{
								radio.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
								needRefresh = true;
							}
						}
					
						// The current track's cache state mirrors the player: STREAMING or PLAYING
						// while playing, PAUSED while paused. In any other state it is left
						// unchanged.
						if (playingThisPlaylist && isItemTrack)
						{
							CacheItem.CacheState playingState;
							
							if (radio.audioService.isPlaying())
							{
								if (radio.audioService.isStreaming())
								{
									playingState = CacheItem.CacheState.STREAMING;
								}
								else
								{
									playingState = CacheItem.CacheState.PLAYING;
								}						
							}
							else
							{
								if (!radio.audioService.isPaused()) continue;
								
								playingState = CacheItem.CacheState.PAUSED;
							}
							
							radio.audioCacheService.setStatus(itemUri, playingState);
							needRefresh = true;
						}	
					}
				}
				else
				{
					// Without a service only file existence is reconciled, and playing states are
					// left untouched.
					int itemCount = radio.playlist.size();
					
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = radio.playlist.getItem(i);
						
						if (item == null) continue;
						
						String itemUri = item.uri; 
						
						if (radio.audioCacheService.isTracked(itemUri))
						{
							CacheItem cacheItem = radio.audioCacheService.getItem(itemUri);
							if (cacheItem.cached)
							{
								if (cacheEnabled && radio.cachedFileExists(cacheItem.fileName)) continue;
								
								radio.audioCacheService.setInCache(itemUri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
								
								if (cacheEnabled && radio.cachedFileExists(cacheItem.fileName))
								{
									radio.audioCacheService.setInCache(itemUri, true);
								}
								else
								{
									radio.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
								}							
							}
							
							needRefresh = true;
						}					
					}
				}
			}
	
			// Boxed so onPostExecute can unbox it from the untyped result.
			return new Boolean(needRefresh);
		}
		
		@Override
		protected final void onCancelled()
		{}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean needRefresh = (Boolean) result;
			
			// Cancellation after the background work finished still suppresses the redraw.
			if (!isCancelled() && needRefresh && (radio.recyclerView != null))
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}		
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * onReceive is empty, so any broadcast delivered here is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Reacts to service broadcasts only while the service plays this playlist. State changes
	 * update the buttons, title, time and blinking, then redraw the rows. Position changes update
	 * the seek bar and time, text changes update the title, and errors show their message as the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Bail out if we're not playing this playlist
			if (!isPlayingThisPlaylist()) return;
			
			if ("com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals(action))
			{										
				String state = intent.getStringExtra("com.pridetia.germanyradio.extra.STATE");
				
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
							{setTrackTitle(audioService.getNowPlayingText());}
						
						// Preparing already shows Pause, since playback is about to begin.
						updatePlayPauseButtons(true);						
						stopBlinking();
						
						if (seekBar != null) {seekBar.setProgress(0);}
						setTimeText("0:00");						
						break;

					case Stopped:
						resetSeekPosition();
						
						// Show only the play button
						updatePlayPauseButtons(false);
						stopBlinking();
						
						// Clears a leftover status text but keeps the no_track placeholder.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))	
							{setTrackTitle("");}
						
						break;
						
					case Playing:
						updateUiFromService();

						// Start showing Pause, Play button will be hidden.
						updatePlayPauseButtons(true);
						stopBlinking();
						
						break;
							
					case Paused:
						// Start showing Play, Pause button will be hidden
						updatePlayPauseButtons(false);
						startBlinking();
						
						break;
				}
				
				// Rows are redrawn so their per-track playing indicator follows the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}		
			else if ("com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals(action))
			{
				int seekPosition;
				
				if (seekBar != null)
				{
					// The position defaults to 0 when the extra is absent.
					seekPosition = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);	
					
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					seekPosition = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT");
				
				// An empty or missing text shows the no_track placeholder.
				if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
				{
					// If we're stopped and a status message is already showing, clear the title
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{nowPlayingText = "";}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}
				
				setTrackTitle(nowPlayingText);
			}
			else if ("com.pridetia.germanyradio.broadcast.ERROR".equals(action))
			{		
				// A null message leaves the current title unchanged.
				String error = intent.getStringExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE");
				
				if (error != null)
				{
					setTrackTitle(error);
				}
			}				
		}
	}
		
	/**
	 * Handles the manager's results. LOADED and EXPANDED both adopt the manager's playlist with
	 * repeat off and the default shuffle mode, attach it to the service and redraw. LOADED also
	 * saves it again and restarts blinking for a paused track, while EXPANDED ends the refresh
	 * progress. NOT_LOADED falls back to an expand, and of the errors only ERROR_EXPANDING stops
	 * the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pridetia.germanyradio.Radio94799.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it checks the old one. It is true
				// when the service has no playlist or holds the same one.
				boolean servicePlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)); 
			
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
				
				Playlist lpPlaylist = Radio94799_PlaylistManager.getCurrentPlaylist();
				if (lpPlaylist != null)
				{
					playlist = lpPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					attachPlaylistToService(playlist);

					refreshPlaylistView();
					
					// Save playlist - uses default filename
					savePlaylist();

					if (servicePlaying)
					{
						// The service is handed the freshly adopted playlist again when it had
						// none or the old one of this screen.
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					
					updateUiFromService();
					
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if ("com.pridetia.germanyradio.Radio94799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand from resource file
				expandPlaylist();
			}
			else if ("com.pridetia.germanyradio.Radio94799.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean servicePlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)); 

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

				Playlist lpPlaylist = Radio94799_PlaylistManager.getCurrentPlaylist();				
				if (lpPlaylist != null)
				{
					playlist = lpPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					attachPlaylistToService(playlist);
					
					refreshPlaylistView();					

					if (servicePlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
				}

				// Runs even when the manager had no playlist, so the refresh progress ends after
				// any expand result.
				stopRefreshAnimation();
			}
			else if ("com.pridetia.germanyradio.Radio94799.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String operationStatus = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS");
				
				if (operationStatus != null)
				{
					// valueOf throws if STATUS is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(operationStatus);
					
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
							
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
	    }
	}	
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * onReceive is empty, so the ringtone set and error broadcasts registered in onStart have
		 * no visible effect here.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}		
	}
}
