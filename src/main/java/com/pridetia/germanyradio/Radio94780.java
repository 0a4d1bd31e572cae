/*
 * Runs a radio playlist screen: it builds or loads a list of audio items from resource arrays,
 * shows it in a RecyclerView, and sends play, pause, stop, next and previous requests to a bound
 * AudioService by starting it with action intents. onStart binds the audio service and registers
 * local broadcast receivers for service state, ringtone results and playlist-manager results.
 * onStop unbinds and unregisters them, so UI updates only arrive between those two calls.
 * Expandable playlists go through a separate playlist-manager service using load, expand and save
 * intents, and its loaded or expanded broadcasts replace the playlist and hand it to the audio
 * service. Per-track context menu actions cover track-info dialogs, cache download or deletion,
 * and tone setting behind permission checks, while shuffle and repeat choices are kept in shared
 * preferences.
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
 * The activity is its own click listener for the control buttons, and also its own item-click and
 * context-menu listener for the playlist adapter. refreshList passes this activity into both
 * listener slots when it creates the adapter.
 */
public class Radio94780 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackMenuListener {

	private static boolean logEnabled = true;
	/**
	 * Shared by every instance of this screen; it is used here only to answer isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper helper
			= new AndromoActivity.ActivityHelper();

	/**
	 * Cache file names handed to the cache service when it connects. The first is selected as the
	 * active cache file and the second is preloaded.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String AUDIO_CACHE_WEBSERVER_FILENAME = "Radio94780_cache.dat";
	/**
	 * Name of the saved playlist file. The same name goes into every load, save and expand intent
	 * sent to the playlist manager, and into the load intent built for download-and-play.
	 */
	private static final String AUDIO_PLAYLIST_FILENAME = "Radio94780_playlist.json";

	/**
	 * Keys in the store returned by getPrefs. The values are enum constant names, so reading them
	 * back with valueOf only works for names of Playlist.ShuffleMode or RepeatMode constants.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	// Player type handed to the audio service
	private static final int MEDIA_PLAYER = 3;

	/**
	 * These request codes double as tone types. setToneWithPermission passes the type straight to
	 * requestPermissions, so onRequestPermissionsResult switches on these same values to know
	 * which tone to set.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It must stay
	 * distinct from the three tone request codes above.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	// Context menu groups
	private static final int MENU_RINGTONE = 1;
	/**
	 * onContextItemSelected switches on these group ids and reads the track position from the menu
	 * item id, so each value must be unique.
	 */
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_INFO = 6;
	private static final int MENU_DOWNLOAD_PLAY = 11;
	private static final int MENU_DOWNLOAD_CACHE = 12;
	private static final int MENU_STOP_DOWNLOAD = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_SELECT = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESTART = 18;
	private static final int MENU_DELETE_CACHE = 19;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio94780_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, linearLayout);
	}

	private static String analyticsEventName() {
		// Lower-casing the fixed type name gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected void setContentView() {
		// Set the main content view
		setContentView(R.layout.audio_main);
	}

	//region UI elements
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Only assigned when a Stopped broadcast arrives, and set to null in onStop. The progress code
	 * therefore keeps a separate branch for when it is null.
	 */
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setTrackTitle. playTrack and onStop set it to null, which makes the next
	 * updateNowPlayingUi rewrite the title from the service.
	 */
	private TextView trackTitleView;

	/**
	 * Looked up lazily by setTimeText. The blinker toggles its visibility while playback is
	 * paused.
	 */
	private TextView timeCurrentView;
	/**
	 * Reused by showToast, so quick repeated mode changes replace the text of one toast instead of
	 * queuing several.
	 */
	private Toast toast = null;
	//endregion


	//region Instance state
	private boolean autoPlayOnStart;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it, and
	 * it is saved and restored across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Captured from the dialog's scroll view when state is saved. onPrepareDialog reapplies it in
	 * a posted runnable, because scrolling before layout would have no effect.
	 */
	int trackInfoScrollY;
	/**
	 * These track-info texts are filled by showTrackInfo, saved in onSaveInstanceState and
	 * restored in onCreate, so onPrepareDialog can redraw a reopened dialog. Empty or null fields
	 * hide their section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// To prevent repeated getting of metadata when trying to get a bad page again.
	volatile String lastBadHtml;

	/**
	 * Inflated again each time the track-info dialog is created. onPrepareDialog and
	 * onSaveInstanceState look up child views inside it.
	 */
	private View trackInfoView;

	/**
	 * When true, onCreateOptionsMenu keeps the refresh item. It is only set for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	/**
	 * Remembers a request to show refresh progress made before the options menu created
	 * refreshMenuItem. onCreateOptionsMenu replays the request once the item exists.
	 */
	private boolean progressWanted;
	/**
	 * The last title passed to setTrackTitle. It is saved and restored so the title survives
	 * recreation, and it is compared with the no_track text when stopping.
	 */
	private String statusText;
	private boolean playlistExpandable;
	/**
	 * Track index from the "AutoPlayTrack" extra, with -1 meaning none. It is used once by
	 * onServiceConnected or refreshList, whichever first has both a playlist and a service, and
	 * then reset to -1.
	 */
	private int autoPlayTrack = -1;
	//endregion

	private boolean cacheBound;
	private CacheLoadTask cacheStatusListener;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * serviceBinding marks a bindService call that is still in flight, so onStart does not bind
	 * twice. onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private int toolbarColor;
	/**
	 * A value of -1 means the accent colour has not been resolved yet. onCreate fills it from
	 * AppUtils only in that case.
	 */
	int accentColor = -1;

	/**
	 * These are the starting values until applyThemeColors replaces them from the toolbar theme or
	 * from a swatch colour.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	private boolean timeVisible = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Built during construction on the main thread, so runnables posted here run on the UI thread.
	 * That is where dialog and view work must happen.
	 */
	private final Handler handler = new Handler();
	/**
	 * Replaced in onStart from the stored preference. Intents sent to the service here carry
	 * MEDIA_PLAYER instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int displayRotation = -1;

	//region Track information
	AudioItem trackInfoItem;
	/**
	 * The running lookup task. It is cancelled in onDestroy or when the progress dialog is
	 * cancelled.
	 */
	TrackInfoTask trackInfoTask;
	//endregion

	// Current playlist, so we know what to play if we want music.
	private Playlist playlist;

	//region Context menu options
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	//endregion

	//region Permissions
	private int pendingPermissionType = -1;
	/**
	 * Together with pendingPermissionType, this remembers a tone request across the asynchronous
	 * permission and settings round trips. A value of -1 in either field means nothing is pending,
	 * and the result handlers reset both.
	 */
	private int pendingPermissionTrack = -1;
	//endregion

	//region Accessors

	private boolean isPlaylistPlaying() {
		// True only when a bound service holds a playlist that isSamePlaylist as this one.
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A store with a fixed name, separate from the per-activity getPreferences store that
	 * savePlaylistPrefs and refreshList use for list position and player state.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = null;

		prefs = getSharedPreferences("com.pridetia.germanyradio.AudioActivity", MODE_PRIVATE);

		return prefs;
	}

	/**
	 * Precedence is the saved preference first, then the current playlist's mode, then the
	 * service's mode, then SEQUENTIAL. A stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString(PLAYLIST_MODE_KEY, null);
			if (name != null) {
				mode = Playlist.ShuffleMode.valueOf(name);
			}
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	//endregion

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service instance is unwrapped from the binder's reference. Selecting the main
			// cache file and preloading the second one happen right after connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
			audioCacheService.preloadFile(AUDIO_CACHE_WEBSERVER_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// On disconnect the cache status listener is dropped together with the bound flag.
			cacheBound = false;
			cacheStatusListener = null;
		}
	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the track-info state and UI flags under string keys that onCreate reads back. A
		// key renamed in one place must be renamed in the other, including "LastBad7Html".
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is only read from the live view while the dialog is showing. Otherwise
		// no offset is saved, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", progressWanted);
		outState.putBoolean("NeedRefreshAction", needRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart() {
		// Returning from the stopped state, an expandable playlist is brought up to date with the
		// manager's status. EXPANDED triggers a new expansion, SAVED reloads the file with a
		// one-day age limit, and any other status does nothing.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio94780_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(LARGE_FILE_EXPIRATION_MILLISECS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// List position and playback state are saved each time the activity leaves the foreground,
		// before it might be killed.
		savePlaylistPrefs();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change. onPause clears
		// the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		// Cancel any background ops and unbind from services
		super.onStop();

		if (playlistExpandable) {
			if (!Radio94780_PlaylistManager.isSavingOrExpanding(this)) {
				// The expandable playlist is written out unless the manager is saving or expanding.
				savePlaylistFile();
			}
		}

		// Cancelling with interruption lets the cache check loop stop early, because it tests
		// isCancelled on every item.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also while still binding pairs the earlier bindService call. Otherwise the
		// connection would outlive the activity.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these view references makes the next title update look the views up again and
		// rewrite the title from the service.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh progress and clears any deferred progress request, so a restart
		// does not show a stale spinner.
		hideRefreshAction();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Broadcast manager used by onStart and onStop to register and unregister the three
		// receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio94780_activity_title);

		//region Initialize UI
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is swapped into the stub before inflating. With NO_ID as the
		// inflated id, the inflated root keeps its own id.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up once and wired to onClick, which dispatches on the view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The adapter is attached later by refreshList. The layout manager is kept in a field so
		// list position can be saved and restored.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}
		//endregion

		boolean large = false;
		// Restores what onSaveInstanceState wrote. A saved lookup item sets large, which later
		// forces a zero maximum age when loading.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			large = (trackInfoItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// A restored title is written to the view immediately, so the controls show it before
			// the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean hasNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			hasNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play only happens on a fresh launch that did not come from a notification. A
		// launcher start gives true; a rotation gives false because savedInstanceState is not
		// null.
		autoPlayOnStart = (savedInstanceState == null && !hasNotification);

		// When the manager is neither loading nor expanding, an expandable playlist is loaded from
		// its saved file, and the manager's broadcast decides what follows. Otherwise the playlist
		// is built straight from the resource arrays, passed as files, titles, descriptions and types.
		if (!Radio94780_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio94780_track_types, R.array.Radio94780_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// The maximum age is 0 when the info dialog was open or a lookup was in progress
				// on restore, and otherwise one day, 86,400,000 ms.
				long expiration = (showingTrackInfo || large)
					? 0
					: LARGE_FILE_EXPIRATION_MILLISECS;
				loadPlaylist(expiration);
			} else {
				// Non-expandable lists are built synchronously from the four resource arrays, with
				// the stored shuffle mode and repeat turned off.
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);

				expander.path = "Radio94780/radio_playlist_464467_504518_94780";

				expander = expander.addTracks(this, R.array.Radio94780_track_files,
					R.array.Radio94780_track_titles, R.array.Radio94780_track_descriptions,
					R.array.Radio94780_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();

				playlist = expander.build();

				// Attaches or updates the adapter, restores the scroll position, and may start
				// auto-play if the service is already bound.
				refreshList();
			}
		} else {
			// The manager is already loading or expanding. Flags are recomputed only on a fresh start, so
			// restored values survive recreation. Refresh progress is requested while an expansion
			// is still running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio94780_track_types, R.array.Radio94780_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio94780_PlaylistManager.isExpanding(this)) {
				updateRefreshMenuItem();
			}
		}

		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, linearLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The current display rotation is recorded when the activity is created.
			displayRotation = display.getRotation();
		}

		// Passing -1 makes the colours come from the toolbar theme rather than from a swatch.
		applyThemeColors(-1);
	}

	@Override
	protected void onDestroy() {
		// The lookup is cancelled before the activity goes away, so its listener does not post
		// dialogs for a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		// The service reference is dropped here. The binding itself is released in onStop.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Cache check task; onStop cancels it if present.
	 */
	private CacheCheckTask cacheTask;

	//region Playlist load/expand/save
	private void expandPlaylist() {
		// Builds a playlist shell with the same path and modes, but without adding tracks, and
		// publishes it as the manager's current playlist. It then asks the manager service to
		// expand it from the four resource arrays and to save the result under the playlist file
		// name. PlaylistManagerReceiver handles the expanded broadcast.
		Intent intent = new Intent("com.pridetia.germanyradio.Radio94780.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio94780_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);

		expander.path = "Radio94780/radio_playlist_464467_504518_94780";

		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();

		Playlist playlist = expander.build();

		Radio94780_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94780_track_files);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94780_track_titles);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94780_track_descriptions);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94780_track_types);

		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Shows refresh progress now, or defers it until the options menu exists.
		updateRefreshMenuItem();
	}

	private void savePlaylistFile() {
		// The playlist reaches the manager through the static setter, not the intent, so it must
		// be published before startService is called.
		Intent intent = new Intent("com.pridetia.germanyradio.Radio94780.PlaylistManager.action.SAVE",
				null, Radio94780.this, Radio94780_PlaylistManager.class);

		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);

		Radio94780_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to read the saved file if it is no older than maxAgeMillis.
		// PlaylistManagerReceiver picks up the loaded or not-loaded result.
		Intent intent = new Intent("com.pridetia.germanyradio.Radio94780.PlaylistManager.action.LOAD",
				null, Radio94780.this, Radio94780_PlaylistManager.class);

		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
		intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}
	//endregion

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			// The service instance comes from the binder's reference. serviceBound is set before
			// the UI refresh because isPlaylistPlaying and updateNowPlayingUi depend on
			// audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			updateNowPlayingUi();

			// If this list is already paused in the service, the elapsed-time text starts blinking
			// just as a Paused broadcast would make it.
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// The same test as in refreshList: auto-play only while stopped, or paused on
				// another list.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));

				// An empty service takes this list. When the service already holds the same list,
				// this screen adopts the service's instance so index and state match. A different
				// list is left untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = MEDIA_PLAYER;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;

					audioService.playerType = MEDIA_PLAYER;
					audioService.setAutoResume(false);

					PlaylistAdapter adapter =
						(PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicitly requested track wins over plain auto-play. Either way the request
				// is used once, even when playback is refused because something else is playing.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0); // Play first track in the list
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference is kept.
			serviceBound = false;
		}
	};

	/**
	 * Each run flips the time text between visible and invisible. timeVisible starts false, so the
	 * first run hides the text and the next one shows it.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(
					timeVisible
						? View.VISIBLE
						: View.INVISIBLE
				);

				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Updates position once a second and reposts itself only while the service reports playing, so
	 * the loop ends by itself on pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();

					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(formatTime(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int pos = audioService.getPosition();

					if (pos != -1) {
						setTimeText(formatTime(pos));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// Play hands over this playlist and sends the current index, or 0 when there is no
			// playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = MEDIA_PLAYER;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, Radio94780.this, audioService.getClass());

					intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", MEDIA_PLAYER);

					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, Radio94780.this, audioService.getClass());

					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, Radio94780.this, audioService.getClass());

					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When this list is loaded in the service, the service moves to the previous
				// track. Otherwise only the local selection moves and the rows are redrawn.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null, Radio94780.this, audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, Radio94780.this, audioService.getClass());

					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL.
				Playlist.ShuffleMode mode = getPlaylistMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing
				// playlist or mode counts as OFF, so the first tap gives ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
					? playlist.repeatMode
					: Playlist.RepeatMode.OFF;

				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Sets the mode on both the local list and the service's list, then writes it synchronously
	 * with commit, so getPlaylistMode reads the new value at once.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String  msgToShow) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = this.getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());

				editor.commit();
			}
		}

		if (msgToShow != null && msgToShow.length() > 0) {
			showToast(msgToShow);
		}
	}

	/**
	 * Sets the service first, then the local list, then stores the enum name under
	 * REPEAT_MODE_KEY.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msgToShow) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = this.getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());

				editor.commit();
			}
		}

		if (msgToShow != null && msgToShow.length() > 0) {
			showToast(msgToShow);
		}
	}

	/**
	 * A single toast is made lazily with empty text and then retargeted. Empty or null messages
	 * show nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public final void onItemClick(int pos) {
		if (pos < 0) {
			return;
		}

		playTrack(pos);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int pos) {
		// The index is moved before the adapter check, so an out-of-range position still changes
		// the selection even though nothing plays.
		if (playlist != null) {
			// Set current playlist item in case we got this from a context menu.
			playlist.setCurrentIndex(pos);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(pos);
		}
		if (item == null) {
			return;
		}

		// Playback only starts when the service is known. The same play intent also serves for
		// binding when the connection has not completed yet.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = MEDIA_PLAYER;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(),
				null, Radio94780.this, audioService.getClass());

			intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", pos);

			startService(intent);

			// Clearing the view reference forces the title to be rewritten from the service on the
			// next UI update.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;

				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Null URLs give false, so a null URL never starts a lookup.
	 */
	private boolean differsFromLastBad(String urlString) {
		return urlString != null && !urlString.equals(lastBadHtml);
	}

	//region Track information

	void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		// Clears the lookup state straight away and posts the dialog work to the main-thread
		// handler, so callers on other threads can use it.
		trackInfoTask = null;
		trackInfoItem = null;
		final AudioItem fItem = item;
		final ShoutcastInfo fshoutcastInfo = shoutcastInfo;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GET_TRACK_INFO_PROGRESS);
					trackInfoTitle = fItem.title;

					String shoutcast = "";
					// Comparing with ShoutcastInfo.empty() by reference skips the details block
					// for the placeholder value used when no lookup ran.
					if (fshoutcastInfo != null
							&& fshoutcastInfo != ShoutcastInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						// With a song title, the info title becomes the item title, a blank line
						// and the song, for example "Radio One", empty line, "Some Song".
						if (fshoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = fItem.title;
							trackInfoTitle += lineSeparator;
							trackInfoTitle += lineSeparator;
							trackInfoTitle += fshoutcastInfo.getSongTitle();
						}

						// A status of 0 reads as offline, and any other value as online.
						shoutcast =
							fshoutcastInfo.status != 0 ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline)
						;
						shoutcast += lineSeparator;

						shoutcast +=
							getString(R.string.metadata_current_listeners,
								fshoutcastInfo.currentListeners,
								fshoutcastInfo.uniqueListeners);
						shoutcast += lineSeparator;

						shoutcast +=
							getString(R.string.metadata_peak_listeners,
								fshoutcastInfo.peakListeners);
						shoutcast += lineSeparator;

						shoutcast +=
							getString(R.string.metadata_max_listeners,
								fshoutcastInfo.maxListeners);
						shoutcast += lineSeparator;

						shoutcast +=
							getString(R.string.metadata_bitrate,
								fshoutcastInfo.bitrate);
					}

					// Artist, album and year are cleared so their sections are hidden for streams.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = fItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					differsFromLastBad(fItem.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Dismissing
	 * the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(
			String msg,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener
	) {
		android.support.v7.app.AlertDialog.Builder builder
			= new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(msg)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show()
		;
	}
	//endregion

	private void requestWriteSettingsPermission(final int type, final int track) {
		// The request is remembered before asking, so onActivityResult can resume it once the user
		// returns from settings.
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new OkListener(),
				new CancelListener()
		);
	}

	/**
	 * There are three paths. Without storage permission, the rationale dialog is shown if needed
	 * and the system permission request is made; with permission, the tone is set now. In every
	 * case the result handlers reset the pending fields.
	 */
	private void setToneWithPermission(int type, int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Radio94780.this,
												new String[] {
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);

										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;

										break;

									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;

										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						}
				);
			} else {
				// The tone type is the request code, so the result callback can tell which tone
				// was asked for.
				ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type
				);
			}
		} else {
			// Maps the request type to the RingtoneManager tone type. Unknown types set nothing.
			switch (type) {
				case RINGTONE_PERMISSION_REQUEST:
					setRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_PERMISSION_REQUEST:
					setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_PERMISSION_REQUEST:
					setRingtone(track, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored and canWriteSettings is checked again, because only the
		// actual permission state matters after the settings screen closes.
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setToneWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {

		// Uses the stored track, not the request, to know which item to set. All branches, the
		// default one included, clear the pending request afterwards.
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case NOTIFICATION_PERMISSION_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case ALARM_PERMISSION_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	private String getListeningText(AudioItem item) {
		// Builds "title (album, artist, year)" from whichever parts are present. For example,
		// "Song", "Album", no artist and "1999" give "Song (Album, 1999)". Remote items get a
		// space and their URL appended. Without a title the URL alone is used, and with neither
		// the result is empty.
		String text = "";

		if (item != null) {
			String url = item.uri;
			String title = item.title;
			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			if (title != null && title.length() > 0) {
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";

					if (hasAlbum) {
						title = title + album;

						if (hasArtist) {
							title = title + ", " + artist;
						}

						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasArtist) {
						title = title + artist;

						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}

					title = title + ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title += item.uri;
				}

				text = title;
			} else if (url != null && url.length() > 0) {
				text = item.uri;
			}
		}

		// An empty text stays empty so callers can put the app name in its place.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Before API 23 there is no separate grant, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean writeOkay = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeOkay = Settings.System.canWrite(this);
		}

		return writeOkay;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu items carry the action as their group id and the track position as their
		// item id, as added in onCreateTrackContextMenu. An item id of -1 belongs to a menu not built
		// there and goes to the superclass.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		// Set for the actions that count as an analytics event
		boolean logAnalytics = false;
		int action = item.getGroupId();

		switch (action) {

			// Showing the progress dialog is what starts the lookup, through onPrepareDialog, so
			// trackInfoItem must be set first.
			case MENU_INFO:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(itemId);
					if (playlistItem != null) {
						playlistItem.type.isLiveStream();
						trackInfoItem = playlistItem;
						showDialog(GET_TRACK_INFO_PROGRESS);
					}
				}
				break;

			case MENU_PLAY:
			case MENU_SELECT:
				playTrack(itemId);
				logAnalytics = true;
				break;

			// Pause and stop only act when this list is in the service and the chosen row is its
			// current track.
			case MENU_PAUSE:
				if (audioService != null && playlist != null) {
					if (isPlaylistPlaying() && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = MEDIA_PLAYER;
						audioService.setAutoResume(false);
						Intent intent = new Intent(
								audioService.getPauseAction(),
								null, Radio94780.this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case MENU_STOP:
				if (audioService != null && playlist != null) {
					if (isPlaylistPlaying() && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = MEDIA_PLAYER;
						audioService.setAutoResume(false);

						Intent intent = new Intent(
								audioService.getStopAction(),
								null, Radio94780.this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Restart resets the player position when the row is playing, and in every case where
			// the cache service is bound it sets the cached progress for that URL to 0. The rows
			// are then redrawn.
			case MENU_RESTART:
				if (audioService != null && playlist != null) {
					boolean restarted = false;
					if (isPlaylistPlaying() && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = MEDIA_PLAYER;
						audioService.setAutoResume(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(
								playlist.getUrl(itemId),
								0);
						}
						restarted = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
							playlist.getUrl(itemId),
							0);
						restarted = true;
					}
					if (restarted) {
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Downloads directly through the bound cache service, or otherwise through an intent
			// with auto-play off. Live streams and items that cannot be downloaded are skipped.
			case MENU_DOWNLOAD_CACHE:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(itemId);
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(cacheItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.pridetia.germanyradio.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							cacheIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", cacheItem.uri);
							cacheIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false);

							startService(cacheIntent);
						}
					}
				}
				break;

			// Builds a pending PLAY intent for AudioService that carries the index, playlist id,
			// manager prefix, title and a pending playlist-load intent. The cache service fires it
			// once the download finishes. Fresh request codes from IdGenerator keep each
			// PendingIntent separate from earlier ones.
			case MENU_DOWNLOAD_PLAY:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(itemId);
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
						int requestId = IdGenerator.next();
						Playlist current = this.playlist;
						String title = cacheItem.title;

						Intent playIntent = new Intent(
								"com.pridetia.germanyradio.audio.action.PLAY",
								null, Radio94780.this, AudioService.class);

						playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", MEDIA_PLAYER);

						if (current != null) {
							playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_ID", current.id);
						}

						playIntent.putExtra(
							"com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio94780_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.pridetia.germanyradio.extra.TITLE", title);
						}

						Intent loadIntent = Radio94780_PlaylistManager.createLoadIntent(
							this, AUDIO_PLAYLIST_FILENAME);

						playIntent.putExtra(
							"com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(
							this, requestId, playIntent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(cacheItem.uri, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent(
										"com.pridetia.germanyradio.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								cacheIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", cacheItem.uri);
								cacheIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT", pendingIntent);

								startService(cacheIntent);
							}
							logAnalytics = true;
						} else {
							Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Cancelling needs the bound service; when it is not bound, nothing happens.
			case MENU_STOP_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem cacheItem = playlist.getItem(itemId);
					if (cacheItem != null) {
						audioCacheService.cancelDownload(cacheItem.uri);
					}
				}
				break;

			// Deletes through the bound service when available, otherwise through a DELETE intent
			// to AudioCacheService.
			case MENU_DELETE_CACHE:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(itemId);
					if (cacheItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(cacheItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.pridetia.germanyradio.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							cacheIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", cacheItem.uri);

							startService(cacheIntent);
						}
					}
				}
				break;

			// When settings can be written, the flow goes on to the storage-permission check.
			// Otherwise the settings confirm dialog is shown first.
			case MENU_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setToneWithPermission(RINGTONE_PERMISSION_REQUEST, itemId);
					} else {
						requestWriteSettingsPermission(
							RINGTONE_PERMISSION_REQUEST, itemId);
					}
				}
				break;

			case MENU_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setToneWithPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
					} else {
						requestWriteSettingsPermission(
							NOTIFICATION_PERMISSION_REQUEST, itemId);
					}
				}
				break;

			case MENU_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setToneWithPermission(ALARM_PERMISSION_REQUEST, itemId);
					} else {
						requestWriteSettingsPermission(
							ALARM_PERMISSION_REQUEST, itemId);
					}
				}
				break;

			// Shares the listening text for the chosen row, falling back to the app name when the
			// row gives no text.
			case MENU_SHARE:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(itemId);
						if (playlistItem != null) {
							String text = getListeningText(playlistItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							}
							shareIntent =
								new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Only play and download-and-play set this flag; the name and title are then computed.
		if (logAnalytics) {
			analyticsEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_INFO,
					pos,
					0,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(MENU_RINGTONE,
					pos,
					0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_NOTIFICATION,
					pos,
					0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_ALARM,
					pos,
					0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_SHARE,
					pos,
					0,
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem item = null;
		if (showShareAction) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWanted) {
				updateRefreshMenuItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	private MenuItem refreshMenuItem;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();

		if (id == R.id.goto_current_track) {
			Toast.makeText(this,
				R.string.no_current_track,
				Toast.LENGTH_LONG).show();
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
					null, Radio94780.this, audioService.getClass());

				startService(intent);
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

				setRepeatMode(mode, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

				setRepeatMode(mode, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

				setRepeatMode(mode, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

			setPlaylistMode(shuffleMode, null);
			handled = false;
		} else if (id == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

			setPlaylistMode(shuffleMode, null);
			handled = false;
		} else if (id == R.id.share) {
			String text = "";

			// Prefers the service's now-playing text, with a remote item's URI appended. Without a
			// current service track, it uses the playlist's current item, and finally falls back
			// to the app name.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();

				if (title != null
						&& title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = getListeningText(playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(shareIntent);
		} else if (id == R.id.refresh) {
			// List position is saved before the expansion starts.
			savePlaylistPrefs();

			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
		} else {
			handled = false;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private void savePlaylistPrefs() {
		// When no row is fully visible, findFirstCompletelyVisibleItemPosition returns -1, and the
		// position is stored as 0 so refreshList scrolls to the top.
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_PROGRESS = 3;
	/**
	 * 86,400 seconds times 1,000 gives 86,400,000 ms.
	 */
	private static final long LARGE_FILE_EXPIRATION_MILLISECS = 86400L * 1000L; // 1 day

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		if (id == TRACK_INFO_DIALOG) {
			// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach its
			// children.
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(Radio94780.this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dlg, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						showingTrackInfo = false;
					}
				})
				.create();
		} else if (id == GET_TRACK_INFO_PROGRESS) {
			// Cancelling the progress dialog stops the lookup and removes the dialog, so the next
			// request builds a fresh one.
			ProgressDialog dialogBuilder =
					new ProgressDialog(Radio94780.this);
			dialogBuilder.setMessage(getString(R.string.getting_track_info));
			dialogBuilder.setIndeterminate(true);
			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dlg) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(GET_TRACK_INFO_PROGRESS);
					}
				}
			});
			dialog = dialogBuilder;
		} else {
			return super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView textView = null;

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);

				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);

				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);

				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);

				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);

				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text has been laid out.
						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GET_TRACK_INFO_PROGRESS) {
			// Preparing this dialog is what starts the lookup, so every showDialog for it begins a
			// new task. Live streams go through ShoutcastInfoTask, assets through AssetInfoTask,
			// and anything else through RemoteInfoTask. The stream listener ends in showTrackInfo;
			// the file listener fills in the file's tags and shows the info dialog. Both remove
			// this dialog.
			final AudioItem targetItem = trackInfoItem;
			if (targetItem != null) {
				if (targetItem.type.isLiveStream()) {
					if (differsFromLastBad(targetItem.uri)) {
						trackInfoItem = targetItem;
						ShoutcastInfoTask.ResultListener onComplete =
								new TrackInfoDownloadListener(this, targetItem);

						ShoutcastInfoTask task = new ShoutcastInfoTask(onComplete);

						trackInfoTask = task;

						task.execute(new String[] { targetItem.uri });
					} else {
						showTrackInfo(targetItem, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = targetItem;
					TrackInfoCallback onComplete =
							new TrackInfoResultCallback(this, targetItem);

					if (targetItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(onComplete);
						trackInfoTask = task;
						try {
							String path = targetItem.uri;

							String playlistPath = (playlist != null) ? playlist.folder : null;
							if (playlistPath != null && !"".equals(playlistPath)) {
								path = playlistPath + "/" + path;
							}

							task.execute(new AssetFileDescriptor[] { Radio94780.this.getAssets().openFd(path) });
						} catch (IOException e) {
							// When the asset cannot be opened, the info dialog still appears with
							// the item's title and description and the other fields empty.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, targetItem));
							}
						}
					} else {
						RemoteInfoTask task =
								new RemoteInfoTask(onComplete);

						trackInfoTask = task;

						task.execute(new String[] { targetItem.uri });
					}
				}
			} else {
				// With no item to look up, the progress dialog is removed on a later message
				// rather than while it is still being prepared, and a toast tells that no track
				// info could be got.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read each time the screen becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per visible period. The START intent also asks for the media player type.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.pridetia.germanyradio.audio.action.START",
					null, Radio94780.this, AudioService.class);

			intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", MEDIA_PLAYER);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and
		// clears the field, so registration is not doubled.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter =
				new IntentFilter("com.pridetia.germanyradio.broadcast.STATE_CHANGED");

			audioServiceFilter.addAction(
				"com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction(
				"com.pridetia.germanyradio.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction(
				"com.pridetia.germanyradio.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.pridetia.germanyradio.broadcast.ERROR");

			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
					audioServiceReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter =
				new IntentFilter("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET");

			ringtoneFilter.addAction(
				"com.pridetia.germanyradio.SetRingtoneService.ERROR");

			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(
					ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter =
				new IntentFilter("com.pridetia.germanyradio.Radio94780.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistFilter.addAction(
				"com.pridetia.germanyradio.Radio94780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
				"com.pridetia.germanyradio.Radio94780.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
				"com.pridetia.germanyradio.Radio94780.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
				"com.pridetia.germanyradio.Radio94780.PlaylistManager.broadcast.ERROR");

			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(
					playlistReceiver, playlistFilter);
			}
		}

		// Updates the controls from any service that is already bound; a fresh binding updates
		// them again on connect.
		updateNowPlayingUi();
	}

	private void updateNowPlayingUi() {
		// Only acts when this list is the one in the service. The title is rewritten only if the
		// view reference was cleared, and the one-second progress loop is started while playing.
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pridetia.germanyradio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private void setRingtone(int position, int type) {
		// Requires mounted external storage and a valid index, and live streams are refused. The
		// ringtone type additionally needs hasTelephony() to be true. The service gets the item,
		// the playlist folder and the tone type.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										ringtoneTypeName(type))
								,
								Toast.LENGTH_LONG
						).show();
					} else {
						// Devices without a phone radio cannot take ringtones, but notification
						// and alarm sounds still go through.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(
								this,
								SetRingtoneService.class);

							intent.putExtra(
								"com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM",
								item);

							intent.putExtra(
								"com.pridetia.germanyradio.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);

							intent.putExtra(
								"com.pridetia.germanyradio.SetRingtoneService.RINGTONE_TYPE",
								type);

							startService(intent);
						} else {
							Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
							).show();
						}
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
						R.string.unable_to_set_no_external_storage,
						ringtoneTypeName(type))
					,
					Toast.LENGTH_LONG
				).show();
		}
	}

	/**
	 * Gives the display name for a tone type. Any other type throws IllegalArgumentException, so
	 * callers must pass one of the three RingtoneManager types.
	 */
	private String ringtoneTypeName(int type) {
		int resourceId = 0;

		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resourceId);
	}

	// Hands a freshly loaded or expanded playlist to the audio service, keeping its current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers assign the new list to playlist before calling, so a service already holding
		// that instance skips the index work. If the service holds a list that isSamePlaylist rejects, the
		// method returns and leaves the service untouched. Otherwise the service's current index
		// is kept only while it still points at the item the service reports as current. If not,
		// that item is looked up in the new list, first with indexOf and then by URL. An index
		// that stays -1 or falls outside the list is not applied.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.ensureInitialized();

				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int currentIndex = servicePlaylist.getCurrentIndex();

					if (currentIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentPlaylistItem = audioService.getCurrentItem();

						if (currentPlaylistItem != null) {
							currentIndex = newPlaylist.indexOf(currentPlaylistItem);

							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentPlaylistItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Whenever the service already had a list, the new list takes on the service's
				// playback state before it replaces that list.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = MEDIA_PLAYER;
		}
	}

	/**
	 * Reacts to the manager's results. Loaded and expanded lists replace this screen's playlist
	 * and go to the service; a list that is not loaded triggers an expansion; an expansion error
	 * stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status;

			if ("com.pridetia.germanyradio.Radio94780.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no list or
				// holds the old one, so the new list should follow.
				boolean playing = (audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio94780_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Repeat is reset to OFF on every load, while shuffle comes from the stored
					// preference.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					// The loaded list is written back through the manager after it has been synced
					// and shown.
					savePlaylistFile();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = MEDIA_PLAYER;
					}

					updateNowPlayingUi();

					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.pridetia.germanyradio.Radio94780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no usable saved file exists, the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.pridetia.germanyradio.Radio94780.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = (audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist expandedPlaylist = Radio94780_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = MEDIA_PLAYER;
					}
				}

				// Expansion has finished, so the refresh progress is collapsed. No save is sent
				// here, because the expand request already asked the manager to save afterwards.
				hideRefreshAction();
			} else if ("com.pridetia.germanyradio.Radio94780.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pridetia.germanyradio.Radio94780.PlaylistManager.broadcast.ERROR".equals(action)) {
				status = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS");

				if (status != null) {
					// The status extra is an enum name; a name that matches no constant makes
					// valueOf throw.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible. Pause shows only when playing and this list is
		// the one in the service.
		boolean playing = (isPlaying && isPlaylistPlaying());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * The adapter is created once with this activity as both listeners and updated on later calls.
	 * The stored list position is restored, and a pending auto-play is handled the same way as on
	 * service connect.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					Radio94780.this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio94780
			));
		} else {
			PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// If a track was explicitly requested, play it unless this list is already playing.
				boolean playing = (playlist.isSamePlaylist(audioService.getPlaylist()));

				if (audioService.isStopped()
						|| (audioService.isPaused() && !playing)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayOnStart = false;
			} else if (autoPlayOnStart) {
				// Begin playing the list only if music is stopped, or paused on another list.
				boolean playing = (playlist.isSamePlaylist(audioService.getPlaylist()));

				if (audioService.isStopped()
						|| (audioService.isPaused() && !playing)) {
					playTrack(0); // Play first track in the list
				}

				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * A missing telephony manager is treated as having a phone, so only a definite PHONE_TYPE_NONE
	 * counts as no telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager phone = (TelephonyManager)
				(this.getSystemService(Context.TELEPHONY_SERVICE));

		return
			phone == null ||
			phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
			;
	}

	/**
	 * Requires the bound cache service and a non-empty name, and checks the path it reports on
	 * disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// The text is recorded even when the view is missing, so it is still saved and restored.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void applyThemeColors(int customToolbarColor) {
		// A value of -1 resolves the text colour from the toolbar theme; any other value is used
		// directly. The secondary colour starts equal to the primary and is then derived from the
		// theme when one resolves.
		if (customToolbarColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttribute(
				this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				Context toolbarTheme = ThemeUtils.getStyle(this, toolbarThemeId);

				primaryColor = ThemeUtils.getTextColor(toolbarTheme);
			}
		} else {
			primaryColor = customToolbarColor;
		}

		secondaryColor = primaryColor;

		int toolbarThemeId = ThemeUtils.resolveAttribute(
			this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context toolbarTheme = ThemeUtils.getStyle(this, toolbarThemeId);
			secondaryColor = ThemeUtils.getSecondaryColor(
				toolbarTheme, primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(
			R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor,
				PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor,
				PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(
			R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor,
				PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
		// A swatch colour of -1 leaves the controls background alone, but the title colour is
		// still applied.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout linearLayout =
				(LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(titleColor);
	}

	private void updateRefreshMenuItem() {
		// Expands the refresh action to show progress. If the menu does not exist yet, the request
		// is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWanted = false;
		} else {
			progressWanted = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWanted = false;
	}

	/**
	 * OK opens the system write-settings screen for this package, and the result arrives in
	 * onActivityResult. Any other button drops the pending request.
	 */
	private class OkListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent =
						new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

					intent.setData(Uri.parse("package:com.pridetia.germanyradio"));

					Radio94780.this.startActivityForResult(
							intent,
							WRITE_SETTINGS_PERMISSION_REQUEST);

					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
			}
		}
	}

	/**
	 * Dismissing the settings prompt also drops the pending tone request.
	 */
	private class CancelListener implements DialogInterface.OnCancelListener {

		@Override
		public void onCancel(DialogInterface dialog) {
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * The activity field must be set before execute. doInBackground reads the activity's playlist
	 * and services from the worker thread and changes cache states through the cache service.
	 */
	final class CacheCheckTask extends AsyncTask {
		Radio94780 activity;

		@Override
		protected final Object doInBackground(Object... objects) {
			// Bring the cache states of the playlist items in line with the cached files and the player.
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if (playlist != null && activity.audioCacheService != null) {
				boolean autoCache = CacheSettings.isCacheEnabled();
				boolean keepQueued = CacheSettings.isAutoDownloadEnabled();

				// With the audio service present, the item now playing in this list is found so
				// its cache state can mirror the player.
				if (activity.audioService != null) {
					boolean playing = activity.playlist.isSamePlaylist(
						activity.audioService.getPlaylist());

					AudioItem playlistPlayingItem = playing
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();

					int playlistSize = activity.playlist.size();

					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							boolean playing_item =
								item.isSameAs(playlistPlayingItem);

							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem =
									activity.audioCacheService.getItem(uri);

								// An item marked cached is unmarked when caching is off or its
								// file is gone. For example, a cached entry whose file was deleted
								// becomes uncached.
								if (cacheItem.cached) {
									if (!(autoCache && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setInCache(
											uri, false);

										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setInCache(
											uri, true);
									} else {
										activity.audioCacheService.setStatus(
											uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState itemStatus = cacheItem.state;

								// With auto-download on, queued items start downloading again;
								// stale playing or streaming states on items that are not current
								// become STOPPED.
								if (keepQueued && itemStatus == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((itemStatus == CacheItem.CacheState.PLAYING
										|| itemStatus == CacheItem.CacheState.STREAMING)
										&& !(playing && playing_item)) {
									activity.audioCacheService.setStatus(
										uri, CacheItem.CacheState.STOPPED);

									changed = true;
								}
							}

							// The current item gets STREAMING or PLAYING while playing, or PAUSED
							// while paused.
							if (playing && playing_item) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(
											uri,
											CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(
											uri, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(
										uri, CacheItem.CacheState.PAUSED);

									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the cached flags are brought in line with
					// the files on disk.
					int playlistSize = activity.playlist.size();

					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem =
									activity.audioCacheService.getItem(uri);

								if (cacheItem.cached) {
									if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}

									activity.audioCacheService.setInCache(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setInCache(uri, true);
									} else {
										activity.audioCacheService.setStatus(
											uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// Rows are redrawn on the UI thread only when something changed and the task was not
			// cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless this list is the one loaded in the service, so another
			// screen's playback does not change these controls.
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName =
					intent.getStringExtra("com.pridetia.germanyradio.extra.STATE");
				intent.getIntExtra(
						"com.pridetia.germanyradio.extra.PLAYER_TYPE",
						0);

				AudioService.PlaybackState playbackState =
						AudioService.PlaybackState.valueOf(stateName);

				switch (playbackState) {
					// Preparing shows the new title and the pause button, stops the blinking and
					// resets the elapsed time.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						break;
					}

					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// On stop the title is cleared unless it already shows the no_track text.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}

					case Playing: {
						updateNowPlayingUi();
						updatePlayPauseButtons(true);

						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}

						break;
					}

					default:
						break;
				}

				// After any state change the rows are redrawn so their state shown matches the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals(action)) {
				// Updates both the seek bar and the time text when the bar exists, otherwise only
				// the time text.
				if (seekBar != null) {
					int position =
						intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setTimeText(formatTime(position));
				} else {
					int position = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);

					setTimeText(formatTime(position));
				}
			} else if ("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
					intent.getStringExtra("com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track. While stopped with a real title on screen, a new
				// text blanks the title instead, for example a late title update arriving after
				// stop.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText =
						getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.pridetia.germanyradio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.pridetia.germanyradio.broadcast.ERROR".equals(action)) {
				String errorMessage =
					intent.getStringExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE");

				// Error messages replace the track title; a missing message leaves the title
				// unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
