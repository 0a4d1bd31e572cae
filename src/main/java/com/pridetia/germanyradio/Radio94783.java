/*
 * Runs the radio station screen: a RecyclerView of tracks built either directly from string-array
 * resources or by Radio94783_PlaylistManager, which loads, expands and saves a JSON playlist and
 * reports back through local broadcasts. Playback goes through a bound AudioService: onStart binds
 * it and registers the player, ringtone and playlist receivers, onServiceConnected reconciles the
 * local playlist with the one the service holds, and onStop saves, unbinds and unregisters in
 * turn. Receivers and a polling runnable push play state, position and now-playing text into the
 * control bar, gated on playlistIsPlaying so that playback of another list leaves this screen
 * alone. Track context menus lead to ringtone setting through a permission chain, sharing, cache
 * requests and a track-info dialog whose background lookups end in prepareTrackInfo on the
 * handler.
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
 * Listens to its own transport buttons and to the adapter's row-tap and track-menu callbacks. The
 * playlist field is the list the screen shows; it is swapped whenever the playlist manager
 * delivers a new list, and it can become the very object the audio service holds once
 * onServiceConnected adopts the service's copy.
 */
public class Radio94783 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * -1 marks the color as not yet chosen, and onCreate then fills it with the accent color. It
     * is passed to AppUtils.getAppName when a share falls back to the app name.
     */
    int themeColor = -1;

    /*
     * Constants
     */

    // saved instance state keys
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Key for lastBadHtml, so a recreated activity keeps skipping the stats lookup for the stream
     * URI recorded there (see isDifferentFromLastHtml).
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String STATUS_TEXT = "StatusText";

    // launch intent extras
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * When this extra is true, onCreate leaves autoPlayOnStart off, so opening the screen from the
     * notification does not start the first track.
     */
    private static final String FROM_NOTIFICATION = "fromNotification";

    // preferences
    private static final String PREFS_NAME = "com.pridetia.germanyradio.AudioActivity";
    /**
     * PLAYLIST_INDEX, PLAYER_STATE and CURRENT_TRACK go to getPreferences, the store private to
     * this activity, while the PREF_ keys below go to the named PREFS_NAME file through
     * getPlaybackPrefs; the two stores are separate.
     */
    private static final String PLAYLIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * These keys hold enum constant names; getPlaylistMode turns the stored shuffle name back with
     * ShuffleMode.valueOf, which throws IllegalArgumentException if the stored text is not a
     * constant name.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // playlist files
    private static final String PLAYLIST_FILENAME = "Radio94783_playlist.json";
    /**
     * Set as PlaylistExpander.path both when onCreate builds a static list and when expandPlaylist
     * hands a list to the manager, so lists from either path carry the same path.
     */
    private static final String PLAYLIST_PATH = "Radio94783/radio_playlist_464467_504518_94783";
    /**
     * Given to the cache service on connect: selectFile takes this name and preloadFile takes
     * CACHE_FILENAME.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Radio94783_cache.dat";
    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms, one day. The product is computed in int arithmetic and
     * stays well below Integer.MAX_VALUE (2,147,483,647) before widening to long. It is the
     * maximum age sent with load requests, except that onCreate sends 0 instead while a track-info
     * dialog is showing or pending.
     */
    private static final long TRACK_CACHE_THRESHOLD_MILLISECS = 60 * 60 * 24 * 1000;

    // playlist manager actions, broadcasts and extras
    private static final String ACTION_PLAYLIST_LOAD = "com.pridetia.germanyradio.Radio94783.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.pridetia.germanyradio.Radio94783.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.pridetia.germanyradio.Radio94783.PlaylistManager.action.SAVE";
    /**
     * These five actions are registered together in onStart and dispatched by
     * PlaylistManagerReceiver; the manager must broadcast these exact strings for the receiver to
     * react.
     */
    private static final String broadcastPlaylistLoaded = "com.pridetia.germanyradio.Radio94783.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String broadcastPlaylistNotFound = "com.pridetia.germanyradio.Radio94783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String broadcastPlaylistSaved = "com.pridetia.germanyradio.Radio94783.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String broadcastPlaylistExpanded = "com.pridetia.germanyradio.Radio94783.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String broadcastPlaylistError = "com.pridetia.germanyradio.Radio94783.PlaylistManager.broadcast.ERROR";
    /**
     * Extras sent to the playlist manager: loadPlaylistFile sends FILENAME and MAX_AGE,
     * expandPlaylist sends the four resource ids, FILENAME and SAVE_AFTER_EXPANDING, and
     * savePlaylist sends FILENAME.
     */
    private static final String PLAYLIST_EXTRA_FILENAME = "com.pridetia.germanyradio.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_EXTRA_MAX_AGE = "com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus constant name on error broadcasts; PlaylistManagerReceiver parses
     * it with valueOf.
     */
    private static final String PLAYLIST_EXTRA_STATUS = "com.pridetia.germanyradio.PlaylistManager.extra.STATUS";

    // audio service actions, broadcasts and extras
    private static final String ACTION_AUDIO_START = "com.pridetia.germanyradio.audio.action.START";
    /**
     * ACTION_AUDIO_START is the action on the bind intent in onStart; ACTION_AUDIO_PLAY is used
     * only in the pending play intent built for cache-and-play.
     */
    private static final String ACTION_AUDIO_PLAY = "com.pridetia.germanyradio.audio.action.PLAY";
    private static final String BROADCAST_ERROR = "com.pridetia.germanyradio.broadcast.ERROR";
    /**
     * AudioServiceReceiver is registered for these five broadcast actions in onStart and branches
     * on them in onReceive.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.pridetia.germanyradio.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.pridetia.germanyradio.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.pridetia.germanyradio.broadcast.TRACK_CHANGED";
    private static final String ERROR_MESSAGE = "com.pridetia.germanyradio.extra.ERROR_MESSAGE";
    private static final String SEEK_POSITION = "com.pridetia.germanyradio.extra.SEEK_POSITION";
    /**
     * Holds an AudioService.PlaybackState name; AudioServiceReceiver converts it with valueOf, so
     * sender and receiver must agree on the enum names.
     */
    private static final String STATE = "com.pridetia.germanyradio.extra.STATE";
    private static final String NOW_PLAYING_TEXT = "com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_PLAYER_TYPE = "com.pridetia.germanyradio.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.pridetia.germanyradio.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.pridetia.germanyradio.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.pridetia.germanyradio.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Assigned to audioService.playerType every time this screen hands a playlist to the service,
     * and sent as EXTRA_PLAYER_TYPE on the bind intent, the play button's intent and the
     * cache-and-play intent.
     */
    private static final int RADIO_PLAYER_TYPE = 3;

    // audio cache service actions and extras
    private static final String ACTION_DOWNLOAD = "com.pridetia.germanyradio.AudioCache.action.DOWNLOAD";
    /**
     * Used when the cache service is not bound: cache, cache-and-play and delete requests fall
     * back to starting AudioCacheService with these actions and the FROM_URI extra.
     */
    private static final String ACTION_DELETE = "com.pridetia.germanyradio.AudioCache.action.DELETE";
    private static final String AUDIO_CACHE_FROM_URI = "com.pridetia.germanyradio.extra.FROM_URI";
    private static final String AUTOPLAY = "com.pridetia.germanyradio.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT = "com.pridetia.germanyradio.extra.AUTOPLAY_INTENT";

    // set ringtone service actions and extras
    private static final String RINGTONE_SET = "com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.pridetia.germanyradio.SetRingtoneService.ERROR";
    /**
     * Extras for SetRingtoneService: the AudioItem parcel, the playlist folder and the
     * RingtoneManager type, all filled in by setAsRingtone.
     */
    private static final String RINGTONE_AUDIO_ITEM = "com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_AUDIO_FOLDER = "com.pridetia.germanyradio.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "com.pridetia.germanyradio.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Request code for the system write-settings screen; onActivityResult acts only on this code.
     * The ringtone callback ids are kept apart from it because they come back through
     * onRequestPermissionsResult instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Delay in milliseconds between progress updates; progressRunnable and refreshPlaybackUi
     * re-post at this interval only while the service reports playing.
     */
    private static final int PROGRESS_INTERVAL = 1000;

    // dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog:
     * DIALOG_GETTING_TRACK_INFO is the progress dialog that starts the lookup, DIALOG_TRACK_INFO
     * shows the result.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // permission request ids
    private static final int SET_RINGTONE_CALLBACK_ID = 1;
    /**
     * The callback ids 1, 2 and 3 serve three roles: permission request codes, the requestCode
     * argument of requestRingtoneSet, and the literal cases in its switch. Changing a value here
     * without changing those case labels would send a request to the wrong ringtone type or to
     * none.
     */
    private static final int SET_NOTIFICATION_CALLBACK_ID = 2;
    private static final int SET_ALARM_CALLBACK_ID = 3;

    // context menu groups
    private static final int TRACK_GROUP_ID = 6;
    /**
     * Context menu group ids say which action a menu item stands for, while the item id carries
     * the track position; onContextItemSelected dispatches on the group and reads the position
     * from the item id.
     */
    private static final int SET_RINGTONE_GROUP_ID = 1;
    private static final int SET_NOTIFICATION_GROUP_ID = 2;
    private static final int SET_ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int CACHE_AND_PLAY_GROUP_ID = 11;
    private static final int CACHE_TRACK_GROUP_ID = 12;
    private static final int CANCEL_CACHE_GROUP_ID = 13;
    private static final int PLAY_TRACK_GROUP_ID = 14;
    private static final int LOAD_TRACK_GROUP_ID = 15;
    private static final int PAUSE_TRACK_GROUP_ID = 16;
    private static final int STOP_TRACK_GROUP_ID = 17;
    private static final int REMOVE_TRACK_GROUP_ID = 18;
    private static final int DELETE_TRACK_GROUP_ID = 19;

    private static boolean enabled = true;

    /**
     * Static, so one helper is shared by all instances of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper navHelper = new AndromoActivity.ActivityHelper();

    /*
     * Persistent instance variables.  These will be preserved when the configuration changes 
     * (e.g. when the user rotates the display)
     */

    // indicates that this is the same instance of the activity, recreated after a configuration change
    private boolean retainingInstance = false;

    /*
     * UI components
     */

    // the audio track list
    private Playlist playlist;
    /**
     * Assigned in onCreate. refreshPlaylistView and CacheSyncTask check it for null; playTrack,
     * onClick and the receivers dereference it directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // the progress bar
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    // play, pause, and stop ImageButtons
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state, restored into the title view by onCreate, and compared against the
     * no_track string when the player stops or sends new now-playing text.
     */
    private String statusText;	// put this here to remember the text from the service

    /**
     * Ringtone request in flight: which callback id and which track, -1 in either meaning none.
     * Both are set before any dialog or permission request, read by onActivityResult and
     * onRequestPermissionsResult, and put back to -1 once the request finishes or is turned down.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one
     * showing instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Asks to start the first row once playlist and service are both ready; onCreate sets it only
     * for a fresh launch that did not come from the notification.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the AUTO_PLAY_TRACK extra, -1 for none. Whichever of onServiceConnected or
     * refreshPlaylistView first finds both playlist and service consumes it and resets it to -1,
     * whether or not the play rule let it start. It takes precedence over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;

    // the audio service
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding is set as soon as bindService
     * is called. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * Assigned only in cacheServiceConnection. Cache, cache-and-play and delete menu actions call
     * it directly when set and otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoadTask cacheSession;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set first thing in onCreate; each receiver registration in onStart and unregistration in
     * onStop goes through it, so these broadcasts stay inside the app process.
     */
    private LocalBroadcastManager localBroadcast;

    // foreground color tint 
    private int textColor = 0xdfffffff;
    /**
     * Defaults used until applyThemeColors replaces them from the toolbar theme or from the swatch
     * text color.
     */
    private int tintColor = 0xdfffffff;

    /**
     * Background color from the last toolbar swatch; onToolbarSwatchReady may run more than once
     * and overwrites it only when given a color other than -1.
     */
    private int swatchColor;
    /**
     * -1 until onCreate reads the default display's rotation; stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    // context menu enable state
    private boolean ringtoneEnabled = false;
    /**
     * Which ringtone-type entries the track context menu offers; onContextItemSelected checks the
     * same flag again before acting, so a menu item whose flag is off does nothing.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    // options menu visibility
    private boolean shareMenuVisible = true;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that menu drops
     * the refresh action; the spinner methods check it and defer through startProgressOnReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Cancelled and dropped in onStop; an AsyncTask runs once, so a new instance is needed for the
     * next sync.
     */
    private CacheSyncTask cacheSyncTask;

    // auto-refresh action availability and pending state
    private boolean needRefreshAction;
    /**
     * needRefreshAction decides whether the options menu keeps its refresh item;
     * startProgressOnReady records that the spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it. Both survive recreation through the saved instance state.
     */
    private boolean startProgressOnReady;

    // whether the playlist can be expanded
    private boolean playlistExpandable;

    // track info dialog state
    boolean showingTrackInfo;
    /**
     * Item whose track info is being fetched; non-null means the progress dialog is up. It is
     * saved as a parcel under GETTING_TRACK_INFO so onCreate counts the lookup as pending after
     * recreation, onPrepareDialog reads it to pick the lookup, and prepareTrackInfo clears it.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track-info dialog; onSaveInstanceState refreshes it from the live view
     * and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The running lookup task, if any: cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared by prepareTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the stream whose stats lookup failed last; isDifferentFromLastHtml compares against
     * it. volatile makes a write from any thread visible to the UI thread's reads.
     */
    volatile String lastBadHtml;

    /**
     * Next visibility the blink runnable applies to the time view; it starts false, so the first
     * blink hides the text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main thread's looper; track-info results and toasts are posted through it to run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the bound AudioService. On connect it refreshes the controls, then reconciles
     * playlists: if the service already holds the same list, the screen adopts the service's
     * instance and shows it in the adapter; if the service has no list, it gets this screen's.
     * Last, a pending auto-play request is handled.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iservice) {
            // get the service
            ServiceBinder binder = (ServiceBinder) iservice;
            // The reference is read through get(), and the playlist work below checks the result
            // for null before using it.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // refresh the UI with the current playback state
            hasTimeDisplay();
            // Needs audioService assigned above; without it refreshPlaybackUi would do nothing.
            refreshPlaybackUi();

            // check if we're paused
            if (audioService != null && playlistIsPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // connected to the service, update the playlist
            if (playlist != null && audioService != null) {
                // A null or empty service playlist means nothing is loaded there, so the local
                // list is pushed instead; a non-empty list that is not the same playlist is left
                // untouched.
                Playlist playlistPlaying = audioService.getPlaylist();

                if (playlistPlaying != null && playlistPlaying.size() != 0) {
                    // check if the playlists are the same
                    if (playlist.isSamePlaylist(playlistPlaying)) {
                        // Adopting the service's object keeps the current index and playback state
                        // in one place, so later index changes made here land in the service's
                        // list too.
                        playlist = playlistPlaying;
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoResume(isCachingEnabled());
                        isCachingEnabled();

                        // update the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlistPlaying);
                    }
                } else {
                    // if no audio playlist, load the local playlist
                    audioService.setPlaylist(playlist);
                    // The service had no list or an empty one, so the local list becomes the
                    // service's list before the auto-play check below.
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoResume(isCachingEnabled());
                }
                isCachingEnabled();

                // check if we should play a track: only when stopped, or paused on another
                // playlist, as in the list refresh
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit track from the launch intent wins over plain auto-play; the return
                // below skips the autoPlayOnStart check, and both flags are cleared either way.
                if (autoPlayTrack >= 0) {
                    // && binds tighter than ||, so the test reads: stopped, or paused on a
                    // different list. Example: the service is paused on this same list, so nothing
                    // starts and the pause is kept; if it is stopped, the requested track plays.
                    if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // Plain auto-play starts the first row under the same stopped-or-paused-elsewhere
                // rule.
                if (autoPlayOnStart) {
                    if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * When a binding with this connection comes up, the cache service is pointed at the shared
     * audio cache file first and then this screen's cache file is preloaded.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iservice) {
            // get the service
            ServiceBinder binder = (ServiceBinder) iservice;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
            audioCacheService.preloadFile(CACHE_FILENAME);
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The session belongs to the lost connection, so it is dropped together with it.
            cacheSession = null;
            isCachingEnabled();
        }
    };

    // blinks the time text while paused
    private Blinker blinkRunner = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time view between visible and invisible; stopBlinking forces it
            // back to VISIBLE, since a stop can land on a hidden phase.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // the progress bar runner
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls the service once per run. A position of -1 means none: the seek bar is set to
            // -1 as well and the time shows 0:00. The runnable re-posts itself only while the
            // service is playing, so pausing or stopping ends the loop without an explicit cancel.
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

                    // update the track progress if still playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, PROGRESS_INTERVAL);
                    // The seek-bar path posts its next run on the seek bar and returns; without a
                    // seek bar the loop continues below on the time view.
                    return;
                }

                hasTimeDisplay();
                // Same position rule as above, but the next run is posted on timeCurrentView,
                // which setTimeText has just looked up if it was not yet held.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(formatTime(pos));
                } else {
                    setTimeText("0:00");
                }

                // update the track progress if still playing
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressRunnable, PROGRESS_INTERVAL);
            }
        }
    };

    //
    // analytics and navigation
    //

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio94783_activity_title); }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getAnalyticsEventName()
    {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    // constant feature switches
    private static boolean hasSeekBar() {
        // Seek-bar updates in this class test the seekBar field for null rather than this switch.
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    /**
     * Caching is off in this activity. The service's auto-resume follows it on connect, and
     * playTrack passes false directly.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * PlaylistManagerReceiver applies this to each list it receives, so a freshly loaded or
     * expanded list starts with repeat OFF whatever setRepeatMode stored in preferences.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int position) {
        // refreshPlaybackUi calls TimeFormatter.format directly; both routes give the same text.
        return TimeFormatter.format(position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the system write-settings screen. If the permission is now held and a
        // request is pending, the flow continues into requestRingtoneSet, which may still ask for
        // storage permission; if not, the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // set the ringtone
                    requestRingtoneSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Called after the handling above for every request code, so the base class still sees
        // results it may own.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio94783_activity_title);

        // inflate the music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // Replaces the stub's placeholder with the radio control layout. With View.NO_ID as
            // inflated id, ViewStub leaves the inflated root's own id as the layout defines it.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedControls = musicControls.inflate();
            if (inflatedControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // get the music control buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Each button is looked up only if not yet held, and all three route taps to onClick,
        // which tells them apart by view id.
        if (playButton != null)
            playButton.setOnClickListener(Radio94783.this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(Radio94783.this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(Radio94783.this);

        // set the layout manager for the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView its own size does not depend on adapter contents, so item updates
        // need no full relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // set the theme color to start with
        if (themeColor == -1)
            themeColor = AppUtils.getAccentColor(this);

        // True when the track-info dialog was showing or its lookup was in flight before
        // recreation; the load request below then sends a max age of 0 instead of one day.
        boolean trackInfoPending;

        // restore instance state
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved item means the progress dialog was up, so the lookup counts as pending even
            // if the dialog flag was false.
            if (trackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // Restoring statusText also writes it into the title view right away.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            // Restored so a spinner requested before the recreation restarts once the new menu is
            // built.
            startProgressOnReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        // check if a track should be played
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 when the extra is absent; a value of 0 or more asks for that track once the
            // service and playlist are ready.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        // if there's no saved state and we didn't come here from a notification, enable auto-play on start
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is already loading, no second request is made here; the receiver
        // handles whatever the manager broadcasts.
        if (!Radio94783_PlaylistManager.isLoading(this)) {
            // check if this is an expandable playlist
            playlistExpandable = Playlist.isExpandable(Radio94783.this, R.array.Radio94783_track_types, R.array.Radio94783_track_files);
            // Expandable lists come from the manager: this asks it to load the saved JSON, and a
            // NOT_LOADED reply leads on to expandPlaylist. Example: a fresh launch sends
            // 86,400,000 ms; a recreation with the track-info dialog open sends 0.
            if (playlistExpandable) {
                needRefreshAction = true;

                // load the file
                loadPlaylistFile(
                        !showingTrackInfo && !trackInfoPending ? TRACK_CACHE_THRESHOLD_MILLISECS : 0L);
            } else {
                // create a playlist from the static data
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Static lists are built on the spot from the four string arrays and
                // refreshPlaylistView shows them at once, with no manager round trip.
                expander.path = PLAYLIST_PATH;
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio94783_track_files, R.array.Radio94783_track_titles, R.array.Radio94783_track_descriptions, R.array.Radio94783_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the saved preference. With none saved, playlist and
                // audioService are both still null in a new instance, so getPlaylistMode falls
                // back to SEQUENTIAL.
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // The owner is the class name, the same owner expandPlaylist gives, so lists from
                // both paths carry one owner.
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // if this activity was just created for the first time, check if this is an expandable playlist
            if (savedInstanceState == null) {
                // Only on first creation; after recreation these flags come back from the saved
                // state instead.
                playlistExpandable = Playlist.isExpandable(Radio94783.this, R.array.Radio94783_track_types, R.array.Radio94783_track_files);
                needRefreshAction = playlistExpandable;
            }

            // if the playlist is being expanded, start the spinner
            if (Radio94783_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // make the volume controls adjust the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load content ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display may be null, in which case displayRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // immediately apply the theme colors (before the toolbar swatch is loaded)
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Repeats the content-ad request made in onCreate for the same layout once delayed ads are
        // ready.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        // retain the swatch color (note: this function may be called multiple times)
        if (swatchColor != -1) {
            // -1 means the call carries no swatch; the controls keep their background and only the
            // text colors are applied again.
            this.swatchColor = swatchColor;

            // set the music controls background color
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.swatchColor);
        }

        // apply the theme colors over the swatch colors
        applyThemeColors(toolbarTextColor);
    }

    /**
     * True only when the service is connected and holds a playlist that isSamePlaylist the local one.
     * Broadcast handling and button state are gated on this, so playback of another list does not
     * change this screen.
     */
    private boolean playlistIsPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no runtime write-settings permission, so writing counts as
        // allowed; from API 23 on, Settings.System.canWrite decides.
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean phoneSupportsRingtone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as supporting ringtones; only PHONE_TYPE_NONE, a
        // device without a phone radio, is refused.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu item exists; before onCreateOptionsMenu has
     * run it only records the request in startProgressOnReady, which that method picks up.
     */
    private void startRefreshSpinner() {
        // start the intermediate progress spinner
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressOnReady = false;
        } else
            startProgressOnReady = true;
    }

    private void stopRefreshSpinner() {
        // cancel the progress spinner
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Clears the pending request even when there is no menu item, so a later menu build does
        // not start a spinner that was already stopped.
        startProgressOnReady = false;
    }

    private void startBlinking() {
        if (blinkRunner != null)
            blinkRunner.start();
    }

    private void stopBlinking() {
        // Stops only when the time view is known; the view is then forced VISIBLE so it does not
        // stay hidden if the blink was in its hidden phase.
        if (blinkRunner != null && timeCurrentView != null) {
            blinkRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes both progress and time text.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Acts only when the service is connected and holds this screen's list. The title is taken
     * from the service only when the title view reference is null, which happens after onStop or
     * playTrack cleared it, and the progress loop restarts on the time view if the service is
     * playing.
     */
    private void refreshPlaybackUi() {
        // refresh the UI based on the last state of the player
        if (audioService != null && playlistIsPlaying()) {
            // get the current position
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // Same -1-means-no-position rule as progressRunnable.
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                // update the track progress if still playing
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressRunnable, PROGRESS_INTERVAL);
            } else {
                setTimeText("0:00");
            }

            // enable play button or pause button
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean serviceIsPlaying) {
        // A service playing another list still shows the play button here.
        boolean playing = serviceIsPlaying && playlistIsPlaying();

        // set the image for the top-level pause/play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // bind the player service if necessary
        if (!serviceBound && !serviceBinding) {
            // Marked before the call so a further onStart does not issue a second bindService
            // while this one is pending.
            serviceBinding = true;
            Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            // The bind intent carries ACTION_AUDIO_START and the player type; playTrack may later
            // bind with a play intent instead.
            intent.putExtra(EXTRA_PLAYER_TYPE, RADIO_PLAYER_TYPE);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // listen for player broadcasts
        if (audioReceiver == null) {
            // Each receiver is created and registered only when its field is null; onStop
            // unregisters it and sets the field back to null, so each onStart registers it once.
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcast.registerReceiver(audioReceiver, filter);
        }

        // listen for SetRingtoneService broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
        }

        // listen for PlaylistManager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(broadcastPlaylistLoaded);
            filter.addAction(broadcastPlaylistNotFound);
            filter.addAction(broadcastPlaylistSaved);
            filter.addAction(broadcastPlaylistExpanded);
            filter.addAction(broadcastPlaylistError);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
        }

        // Does nothing until the service connects, and onServiceConnected calls it again then.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPause() {
        // Saves the list scroll position and playback state on each pause, so refreshPlaylistView
        // can scroll back to the row later.
        super.onPause();

        // save list position and playlist parameters
        savePlaybackPrefs();

        // reset the "returning from retaining an instance" flag
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are re-checked when the activity returns from stopped. If the
        // manager reports EXPANDED, expansion is requested again with its spinner; if SAVED, the
        // file is reloaded with the one-day limit; other statuses leave the current list in place.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio94783_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(TRACK_CACHE_THRESHOLD_MILLISECS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is recreating this activity; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending lookup item is stored; its presence makes onCreate treat the lookup as
        // pending.
        if (trackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while it shows; otherwise
        // no scroll key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressOnReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist
        if (playlistExpandable && !Radio94783_PlaylistManager.isSaving(this))
            savePlaylist();

        // cancel the cache sync task if it's running
        if (cacheSyncTask != null) {
            // For a cancelled AsyncTask onCancelled runs instead of onPostExecute, so no stale
            // adapter refresh follows.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null; // AsyncTask instances are single-use only
        }

        // Unbinds when connected or still binding. serviceBinding is reset along with it so the
        // next onStart binds again.
        if (serviceBound || serviceBinding) {
            // unbind the player service
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // cancel the broadcast receiver
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // cancel the SetRingtoneService broadcast receiver
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // cancel the PlaylistManager broadcast receiver
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // discard references to the track title and seek bar
        trackTitleView = null;
        // Dropping these views makes refreshPlaybackUi and setTrackTitle look them up again; a
        // null title view also makes refreshPlaybackUi pull the now-playing text from the service
        // on the next start.
        seekBar = null;

        // Leaves refreshMenuItem as is but clears any pending spinner request.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // cancel the track info retriever task
        if (trackInfoTask != null) {
            // cancel(true) may interrupt the lookup's worker thread; the field is cleared so
            // nothing later touches the task.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // clean up
        trackInfoItem = null;
        // Dropping the service reference makes playlistIsPlaying false for this instance; the
        // binding itself was already released in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int callbackId, String permissions[], int[] grantResults) {
        // Maps each callback id to its ringtone type. Only the first result is checked because one
        // permission is requested. The pending values are cleared afterwards in every case,
        // including a denial and ids passed to the base class.
        switch (callbackId) {
            case SET_RINGTONE_CALLBACK_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_CALLBACK_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_CALLBACK_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(callbackId, permissions, grantResults);
                break;
        }

        // clear the pending variables
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setTimeText(String text) {
        // Looks the time view up lazily; if the layout has none, the text is dropped.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Entry point once write-settings access is known. Without storage permission it either shows
     * a rationale dialog or asks directly, and returns; the permission result then resumes in
     * onRequestPermissionsResult. With permission it sets the ringtone at once.
     */
    private void requestRingtoneSet(int requestCode, int trackIndex) {
        // check if the external storage permission has been granted
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // if we don't have permission, show a dialog allowing the user to grant permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons and `which` tells them
                                // apart. OK requests the permission with pendingRequestCode, so
                                // the result's callback id names the ringtone type and
                                // pendingTrackIndex still names the track.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request the permission
                                        ActivityCompat.requestPermissions(
                                                Radio94783.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // clear the pending variables
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // clear the pending variables
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                // No rationale needed: the system dialog is shown directly and the pending values
                // stay set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        }

        // Permission already held. These case labels must stay equal to the SET_*_CALLBACK_ID
        // values. Example: a notification request arrives with requestCode 2 and sets
        // TYPE_NOTIFICATION.
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // clear the request code
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks for write-settings access through a confirm dialog. OK opens the system settings screen
     * for this app with startActivityForResult and the answer comes back in onActivityResult;
     * Cancel, back or any other button drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // open the system settings screen for this app
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.pridetia.germanyradio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onButtonClick,
                                   DialogInterface.OnCancelListener onCancel) {
        // Both buttons share onButtonClick, which must switch on the button id; a back press or
        // outside tap calls onCancel instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClick)
                .setNegativeButton(android.R.string.cancel, onButtonClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * -1 means no text color was supplied: textColor is then taken from the toolbar theme style
     * when the theme attribute resolves, and kept otherwise. tintColor starts from textColor and
     * becomes the theme's secondary color when the theme resolves. Play, pause and stop icons get
     * textColor with SRC_IN, which replaces the icon color while keeping its shape.
     */
    private void applyThemeColors(int toolbarTextColor) {
        // get the foreground color and change the text and icons to it
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                textColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarTheme));
        } else
            textColor = toolbarTextColor;

        tintColor = textColor;

        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, toolbarTheme), textColor);

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(textColor);
        TextView curTime = (TextView) findViewById(R.id.time_current);
        if (curTime != null)
            curTime.setTextColor(textColor);

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null)
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Ignores null or empty messages; otherwise reuses the single toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) in the activity's private
     * preferences, together with the playlist's playback state name and current index. commit
     * writes synchronously, so the values are stored when onPause returns.
     */
    private void savePlaybackPrefs() {
        // get the visible position
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;

            // save preferences
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PLAYLIST_INDEX, firstVisiblePosition);

                    // also save the playlist state
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Resolves the shuffle mode in order: saved preference, local playlist, service, then
     * SEQUENTIAL. Example: no saved mode and a loaded local list gives that list's own mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPlaybackPrefs().getString(PREF_PLAYLIST_MODE, null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Named preferences file for the shuffle and repeat settings, separate from the per-activity
     * store used by savePlaybackPrefs.
     */
    private SharedPreferences getPlaybackPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the local list and to the service's list, which may be the same object,
     * then persists the enum name so getPlaylistMode returns it next time. A null or empty message
     * skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences preferences = getPlaybackPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the mode on the service and on the local list, then persists its name under
     * PREF_REPEAT_MODE; a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences preferences = getPlaybackPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Asks the manager to load the saved JSON file within maxAgeMillisecs; its replies arrive in
     * PlaylistManagerReceiver, where NOT_LOADED leads on to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Radio94783_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE, maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Builds a list shell with path, source, modes and owner but no added tracks, parks it in the
     * manager with setLoadedPlaylist, and sends the track resource ids in the intent. The spinner
     * starts here and stops on the EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Radio94783_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio94783_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Radio94783_track_files);
        intent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Radio94783_track_titles);
        intent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio94783_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Radio94783_track_types);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The EXPANDED handler does not call savePlaylist; saving after expansion is requested
        // through this flag instead.
        intent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The list is parked in the manager's static slot before the service starts, so the save works
     * on the list current at this moment.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Radio94783_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Radio94783_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // hands a newly loaded playlist to the audio service, keeping the current track if it's the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service and carries over where playback is. If the service
        // holds a list that neither matches the local playlist nor isSamePlaylist newPlaylist, that list
        // is left alone and nothing is sent. Otherwise the current index is carried over when one
        // can be found, the service's player state is copied onto newPlaylist, and newPlaylist
        // replaces the service's list. With no service or a null newPlaylist nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list matches the local one, no index is carried over; only
                // the player state is copied below.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Example: the service's list has index 3, but the service now plays a
                    // different item. The item is then searched in newPlaylist, first with indexOf
                    // and then with indexOfUri; if found at 5, newPlaylist's index becomes 5. With
                    // no current item the index is -1 and left unset.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's player state is copied whether or not an index was carried, so the
                // new list reports playing or paused like the old one.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    /**
     * Creates the adapter on the first call and later swaps the playlist into it, then scrolls to
     * the row saved by savePlaybackPrefs. With playlist and service both present it applies the
     * pending auto-play request. The early returns leave autoPlayOnStart set, so
     * onServiceConnected can still act on it.
     */
    private void refreshPlaylistView() {
        // check for RecyclerView existence since this function may be called by
        // broadcast receivers before onCreate() is called
        if (recyclerView == null)
            return;

        // make sure the list view has a valid adapter
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94783));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // scroll to the appropriate position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPos = prefs.getInt(PLAYLIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listPos);
        }

        // Example: the static list is built in onCreate before onStart binds the service, so this
        // returns here and onServiceConnected performs the auto-play.
        if (playlist == null || audioService == null)
            return;

        // check if a track has been requested
        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                playTrack(autoPlayTrack);

            // The request is consumed even when the play rule declined it.
            autoPlayTrack = -1;
        } else {
            // check if we should auto-play this playlist
            if (!autoPlayOnStart)
                return;

            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                playTrack(0);
        }

        // reset the autoplay flag
        autoPlayOnStart = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets the index on the local playlist even when the adapter has no item for it. The service
     * is told only when the adapter has the item and audioService is set. Auto-resume is always
     * off here.
     */
    private void playTrack(int trackNum) {
        // set the playlist
        if (playlist != null)
            playlist.setCurrentIndex(trackNum);

        // The adapter's item doubles as the existence check; an index with no item leaves the
        // service untouched.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter == null ? null : adapter.getItem(trackNum);
        if (audioItem != null && audioService != null) {
            // set the track list for the audio service
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;
            audioService.setAutoResume(false);

            // start the audio service by issuing a "play" command
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio94783.this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackNum);
            startService(intent);

            // set the new track title
            trackTitleView = null;

            // If serviceBound is false, the play intent itself is used to bind again and the UI
            // refresh waits for onServiceConnected; trackTitleView was nulled above so that
            // refresh reloads the now-playing text.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and for the ringtone type a phone radio; each failure shows a toast and stops.
     * Example: a notification sound on a device without a phone radio passes, a ringtone does not.
     * The work itself is done by SetRingtoneService.
     */
    private void setAsRingtone(int trackNum, int ringtoneType) {
        // ensure that the external storage is mounted
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackNum))
                    item = playlist.getItem(trackNum);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!phoneSupportsRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // start the service to set the ringtone
            Intent intent = new Intent(Radio94783.this, SetRingtoneService.class);
            intent.putExtra(RINGTONE_AUDIO_ITEM, item);
            intent.putExtra(RINGTONE_AUDIO_FOLDER, playlist.folder);
            intent.putExtra(RINGTONE_TYPE, ringtoneType);

            startService(intent);
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                // Callers in this class pass only the three RingtoneManager types matched above.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". Album "B"
     * with year "1999" and no artist gives "Song (B, 1999)", and a year alone gives "Song (1999)".
     * URL items get a space and the URI appended. A blank title falls back to the URI. A null item,
     * or one with neither, yields an empty string, so callers fall back to the app name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // append the details in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    // Branch order: with an artist, album and year follow after commas; with
                    // neither artist nor album the year stands alone; with an album but no artist
                    // the album leads.
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        if (text.length() == 0)
            return text;
        // Non-empty text is wrapped in the listening_to format string; an empty result is returned
        // as is so callers can substitute the app name.
        return getString(R.string.listening_to, text);
    }

    /**
     * Needs the bound cache service to turn a cache file name into a path; without it, or with a
     * null or empty name, the file counts as missing.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URI returns false, so a live stream without a URI skips the stats lookup. Example:
     * lastBadHtml holds stream A's URI; stream B returns true and gets a lookup, A returns false.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Reconciles the cache service's records with the files on disk and with current playback, row
     * by row, off the UI thread, and reports whether anything changed so onPostExecute can redraw
     * the list. The activity field must be assigned before execute, since doInBackground
     * dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio94783 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean m_changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // get options if configured
                boolean cacheForListening = CacheSettings.isCacheEnabled();
                boolean downloadQueuedTracks = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // get current track if the current playlist is in progress
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, rows are compared with
                    // AudioItem.empty() rather than the service's track.
                    AudioItem curAudioItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // get the number of items in the playlist
                    int itemCount = activity.playlist.size();

                    // isCancelled is checked per row, so onStop's cancel stops the loop at the
                    // next row.
                    for (int i = 0; i < itemCount; i++) {
                        // check if we're no longer active
                        if (isCancelled())
                            break;

                        // try to get cached item corresponding to playlist item
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fileName = playlistItem.uri;
                            boolean isCurrentTrack = playlistItem.isSameAs(curAudioItem);
                            // Untracked rows get no record changes here; only the current-track
                            // status below may still apply to them.
                            if (activity.audioCacheService.isTracked(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                // A cached record is kept only if the listening cache is on and
                                // its file still exists.
                                if (cacheItem.cached) {
                                    // if the download file doesn't exist, revert the downloaded flag
                                    boolean exists = cacheForListening && activity.cacheFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setInCache(fileName, false);
                                        m_changed = true;
                                    }
                                }

                                // if the cached item's file has finished downloading, mark whether the file exists
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cacheForListening && activity.cacheFileExists(cacheItem.fileName);
                                    if (exists)
                                        activity.audioCacheService.setInCache(fileName, true);
                                    else
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    m_changed = true;
                                }

                                // download queued tracks if configured
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading only with auto-download on, and
                                // only when the item is downloadable and not a live stream.
                                // Otherwise a PLAYING or STREAMING record for a row that is not
                                // the service's current track on this list becomes STOPPED.
                                if (downloadQueuedTracks && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                } else {
                                    // check if the currently playing file is no longer playing
                                    if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) &&
                                            (!isSamePlaylist || !isCurrentTrack)) {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                        m_changed = true;
                                    }
                                }
                            }

                            // The current row's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it
                            // untouched.
                            if (isSamePlaylist && isCurrentTrack) {
                                // set the current track state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                    m_changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    m_changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // get the number of items in the playlist
                    int itemCount = activity.playlist.size();

                    // Without the audio service only the file checks run; no playback statuses are
                    // written.
                    for (int i = 0; i < itemCount; i++) {
                        // check if we're no longer active
                        if (isCancelled())
                            break;

                        // try to get cached item corresponding to playlist item
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fileName = playlistItem.uri;
                            if (activity.audioCacheService.isTracked(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.cached) {
                                    // if the download file doesn't exist, revert the downloaded flag
                                    boolean exists = cacheForListening && activity.cacheFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setInCache(fileName, false);
                                        m_changed = true;
                                    }
                                }

                                // if the cached item's file has finished downloading, mark whether the file exists
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cacheForListening && activity.cacheFileExists(cacheItem.fileName);
                                    if (exists)
                                        activity.audioCacheService.setInCache(fileName, true);
                                    else
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    m_changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(m_changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // check if the task was canceled
            if (isCancelled())
                return;

            // update everything if we finished properly
            Boolean changed = (Boolean) result;
            // A change redraws the whole list, since any row's record may have been touched.
            if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     * UI event handlers
     */
    @Override
    public void onClick(View v) {
        int id;
        if (v != null)
            id = v.getId();
        else
            return;

        if (id == R.id.play) {
            // Play hands this screen's list to the service and asks it to play the list's current
            // index, 0 when there is no local list. Pause and stop below act on whatever list the
            // service holds.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = RADIO_PLAYER_TYPE;

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio94783.this, audioService.getClass());
                int trackNum = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra(EXTRA_TRACK_INDEX, trackNum);
                intent.putExtra(EXTRA_PLAYER_TYPE, RADIO_PLAYER_TYPE);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio94783.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio94783.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // With this list playing, previous and next go to the service; otherwise only the
            // local index moves and the rows are redrawn, without starting playback.
            if (playlistIsPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, Radio94783.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (playlistIsPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Radio94783.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The current mode comes from getPlaylistMode, so the saved preference, not the list
            // field, decides the toggle. Example: SEQUENTIAL saved switches to SHUFFLE and shows
            // the shuffle-on toast.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
                    getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
                    getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the local
            // list's mode, or OFF when there is no list.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's list
     * with fresh repeat and shuffle modes, sync it into the service and redraw; LOADED also saves
     * it back. NOT_LOADED moves on to expansion, and of the errors only ERROR_EXPANDING changes
     * anything, by stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (broadcastPlaylistLoaded.equals(action)) {
                // figure out if the service should get the new playlist
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                Playlist.ShuffleMode localShuffleMode = getPlaylistMode();
                Playlist localPlaylist = Radio94783_PlaylistManager.getLoadedPlaylist();

                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = localShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded list, with the modes applied, is written back through the
                    // manager.
                    savePlaylist();

                    // syncServicePlaylist may already have handed the list over; this sets it
                    // again when the service had no list or held the previous local one.
                    if (updateService) {
                        // update the audio service's copy of the playlist in case it has changed
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }

                    // set the track title
                    hasSeekBar();
                    hasTimeDisplay();
                    refreshPlaybackUi();

                    // A list loaded while this playback is paused starts the blinking time display
                    // again.
                    if (audioService != null && playlistIsPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                    isCachingEnabled();
                }
            } else if (broadcastPlaylistNotFound.equals(action)) {
                // No usable saved file: the list is built from resources by expansion, with the
                // spinner shown.
                expandPlaylist();

            } else if (broadcastPlaylistExpanded.equals(action)) {
                // figure out if the service should get the new playlist
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                Playlist.ShuffleMode localShuffleMode = getPlaylistMode();
                Playlist localPlaylist = Radio94783_PlaylistManager.getLoadedPlaylist();

                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = localRepeatMode;
                    playlist.shuffleMode = localShuffleMode;
                    syncServicePlaylist(playlist);

                    // No savePlaylist here; saving after expansion is requested by the expand
                    // intent's SAVE_AFTER_EXPANDING extra.
                    refreshPlaylistView();

                    if (updateService) {
                        // update the audio service's copy of the playlist in case it has changed
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                    isCachingEnabled();
                }

                // cancel the spinner
                stopRefreshSpinner();

            } else if (broadcastPlaylistSaved.equals(action)) {
                // nothing to do
            } else if (broadcastPlaylistError.equals(action)) {
                String status = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Of the error statuses, only ERROR_EXPANDING stops the spinner; load
                            // and save errors change nothing on screen.
                            stopRefreshSpinner();
                            break;

                        case ERROR_LOADING:
                            // the file load operation failed
                            break;

                        case ERROR_SAVING:
                            // the file save operation failed
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!RINGTONE_SET.equals(action)) {
                RINGTONE_ERROR.equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Player broadcasts are ignored unless the service is connected and holds this screen's list.
     * State changes update the buttons, blinking and time display and redraw the rows; position
     * and now-playing broadcasts update the control bar; errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (playlistIsPlaying() == false)
                return;

            // handle state change
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateStr = intent.getStringExtra(STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must be an AudioService.PlaybackState constant name. valueOf throws
                // NullPointerException when the extra is missing and IllegalArgumentException for
                // an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // The buttons switch to the playing look already while preparing, so the
                        // pause button shows during buffering.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Any title text other than the no_track message is cleared when playback
                    // stops. Example: an error message set by BROADCAST_ERROR is wiped; a no_track
                    // message stays.
                    case Stopped:
                        // clear time
                        resetProgress();

                        // set play button
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // reset the error status if a track ended
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        // refreshPlaybackUi restarts the progress loop, which ends whenever the
                        // service stops playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pause keeps the last time on screen and blinks it until Preparing,
                        // Stopped or Playing stops the blinking.
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // update the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            // handle position change
            else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // Position broadcasts set the time directly; a missing SEEK_POSITION extra reads
                // as 0.
                if (seekBar != null) {
                    // update position
                    int pos = intent.getIntExtra(SEEK_POSITION, 0);
                    seekBar.setProgress(pos);
                    setTimeText(formatTime(pos));
                } else {
                    // update basic time view
                    hasTimeDisplay();
                    int pos = intent.getIntExtra(SEEK_POSITION, 0);
                    setTimeText(formatTime(pos));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                hasNowPlayingText();

                // get the now-playing text
                String stateStr = intent.getStringExtra(NOW_PLAYING_TEXT);

                // if the now-playing text is invalid, show "no track" message
                if (stateStr == null || stateStr.length() == 0)
                    stateStr = getString(R.string.no_track);

                // ignore the text when stopped and showing an error
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    stateStr = "";
                // Example: an empty or null text becomes the no_track message. When the player is
                // stopped and the title holds something other than no_track, the incoming text is
                // replaced by an empty string.
                setTrackTitle(stateStr);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                // get the error message
                String msg = intent.getStringExtra(ERROR_MESSAGE);
                // A null message leaves the title as it was.
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and restored
     * later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    //
    // context menu
    //

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each item's id is the row position, which onContextItemSelected uses to find the track
        // again.
        if (playlist != null && playlist.isValidIndex(position)) {
            // get the selected item
            AudioItem item = playlist.getItem(position);

            // setup the menu header
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is offered only for an existing item.
                menu.add(TRACK_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // add the menu options
            if (ringtoneEnabled && phoneSupportsRingtone())
                menu.add(SET_RINGTONE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(SET_NOTIFICATION_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(SET_ALARM_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(SHARE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items without an id belong to other menus and go to the base class.
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case TRACK_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // trackInfoItem must be set before showDialog, because onPrepareDialog
                        // reads it to choose and start the lookup.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case SET_RINGTONE_GROUP_ID:
                if (ringtoneEnabled) {
                    // Write-settings access comes first; once it is held, requestRingtoneSet
                    // handles the storage permission. Notification and alarm below follow the same
                    // chain.
                    if (canWriteSettings())
                        requestRingtoneSet(SET_RINGTONE_CALLBACK_ID, itemId);
                    else
                        requestWriteSettingsPermission(SET_RINGTONE_CALLBACK_ID, itemId);
                    return true;
                }
                break;
            case SET_NOTIFICATION_GROUP_ID:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestRingtoneSet(SET_NOTIFICATION_CALLBACK_ID, itemId);
                    else
                        requestWriteSettingsPermission(SET_NOTIFICATION_CALLBACK_ID, itemId);
                    return true;
                }
                break;
            case SET_ALARM_GROUP_ID:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestRingtoneSet(SET_ALARM_CALLBACK_ID, itemId);
                    else
                        requestWriteSettingsPermission(SET_ALARM_CALLBACK_ID, itemId);
                    return true;
                }
                break;
            case SHARE_GROUP_ID:
                if (shareEnabled) {
                    // generate the text to share
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            // An item that yields no text falls back to the app name.
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(Radio94783.this, themeColor));

                            // generate the intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    // if we generated an intent, start the share activity
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case CACHE_AND_PLAY_GROUP_ID:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    // Only downloadable, non-live items can be cached; others fall through without
                    // a message.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // create an intent to play the track when the download is complete
                        int requestCode = IdGenerator.next();
                        // The play intent carries the track index, player type, playlist id, the
                        // manager's action prefix, the title when present, and a service
                        // PendingIntent for the manager's load intent.
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, RADIO_PLAYER_TYPE);
                        if (currentPlaylist != null)
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio94783_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra(EXTRA_TITLE, title);
                        Intent loadIntent = Radio94783_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Each PendingIntent gets its own IdGenerator request code; with flags 0,
                        // an existing PendingIntent for an intent differing only in extras and
                        // with the same code would be returned with its old extras.
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi != null) {
                            // A bound cache service takes the download call directly; otherwise
                            // AudioCacheService is started with the download action, AUTOPLAY true
                            // and the pending play intent.
                            if (audioCacheService != null)
                                audioCacheService.download(selectedItem.uri, false, true, pi);
                            else {
                                Intent queueTrackIntent = new Intent(ACTION_DOWNLOAD,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                queueTrackIntent.putExtra(AUDIO_CACHE_FROM_URI, selectedItem.uri);
                                queueTrackIntent.putExtra(AUTOPLAY, true);
                                queueTrackIntent.putExtra(AUTOPLAY_INTENT, pi);
                                startService(queueTrackIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(Radio94783.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case CACHE_TRACK_GROUP_ID:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    // Same item rules as cache-and-play, but the download is queued without an
                    // autoplay intent.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(selectedItem.uri);
                        else {
                            Intent cacheIntent = new Intent(ACTION_DOWNLOAD,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(AUDIO_CACHE_FROM_URI, selectedItem.uri);
                            cacheIntent.putExtra(AUTOPLAY, false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case CANCEL_CACHE_GROUP_ID:
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(itemId);
                    if (cancelItem != null)
                        audioCacheService.cancelDownload(cancelItem.uri);
                }
                break;
            case PLAY_TRACK_GROUP_ID:
            // Play and load both start the track through playTrack.
            case LOAD_TRACK_GROUP_ID:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_TRACK_GROUP_ID:
                // Pause and stop act only when the item is the current track of the list the
                // service holds.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio94783.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case STOP_TRACK_GROUP_ID:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoResume(false);

                    // stop playing the current track
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio94783.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case REMOVE_TRACK_GROUP_ID:
                // Resets the item's saved progress, and also its position when it is the current
                // track of the playing list. Requires audioService.
                if (audioService != null && playlist != null) {
                    boolean playlistChanged = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        // reset the track if it's the current track
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        playlistChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        playlistChanged = true;
                    }

                    if (playlistChanged) {
                        // refresh the adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case DELETE_TRACK_GROUP_ID:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // Deletion goes to the bound cache service when available, otherwise
                        // through an ACTION_DELETE intent.
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        else {
                            Intent deleteIntent = new Intent(ACTION_DELETE,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(AUDIO_CACHE_FROM_URI, selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    //
    // options menu
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, keeps or removes the share and refresh items, and returns the base
        // class result.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item survives only when needRefreshAction is set; a spinner requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This screen always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first, then rebuilds the list from resources through
                // expansion.
                savePlaybackPrefs();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                    handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Share text comes from the service's now-playing text when it has a track, with
                // the URI appended for remote items; otherwise from the local current item through
                // buildNowPlayingText; if both give nothing, from the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, themeColor)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false for both shuffle items, so after the mode is set the item is
                // also passed to the base class.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    //
    // track info dialog
    //

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog can fill it on each
                // showing; OK and cancel both clear showingTrackInfo, which onSaveInstanceState
                // stores.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate progress dialog shown while the lookup runs; onPrepareDialog
                // starts the lookup each time it is shown.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel the track info retriever task
                        if (trackInfoTask != null) {
                            // Cancelling drops the task and item and removes the dialog, so the
                            // next request builds a fresh one; with no task the cancel leaves them
                            // as they are.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    // shows or hides a heading, divider and text of the track info dialog; returns the text view if shown
    private TextView showTrackInfoField(int headingId, int lineId, int textId, String text) {
        // Heading, divider and text share one visibility, VISIBLE only for non-empty text. The
        // return value is the text view when shown and null otherwise, so callers can tell whether
        // the field appeared.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        boolean hasText = text != null && text.length() > 0;
        int visibility = hasText ? View.VISIBLE : View.GONE;
        if (heading != null)
            heading.setVisibility(visibility);
        if (line != null)
            line.setVisibility(visibility);
        if (textView != null) {
            if (hasText)
                textView.setText(text);
            textView.setVisibility(visibility);
        }
        return hasText ? textView : null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The fields are filled only while showingTrackInfo is set, which prepareTrackInfo
            // does before showDialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));

                showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                TextView descriptionText = showTrackInfoField(R.id.description_heading, R.id.description_line,
                        R.id.description_text, trackInfoDescription);
                if (descriptionText != null) {
                    // restore the scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog content has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the lookup for the item: live streams get stats, assets are read through a
            // file descriptor, and other items are fetched by URI. Each branch stores its task in
            // trackInfoTask so a cancel can stop it.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live streams get listener stats from ShoutcastInfoTask unless this URI failed
                // last time. A lasting failure (-1, -3) records the URI; any failure still shows
                // the dialog, without stats.
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        ShoutcastInfoTask.ResultListener statsListener = new ShoutcastResultListener(this, audioItem);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(statsListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A stream recorded as failed, or one without a URI, skips the network lookup
                    // and gets the empty stats result, so the dialog opens without stats.
                    prepareTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }

                trackInfoItem = audioItem;
                TrackInfoCallback infoListener = new TrackInfoLoadCallback(this, audioItem);

                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a file descriptor; the dialog then shows the title and description only.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Task and item are cleared before posting, so a cancel of the progress
                        // dialog finds nothing to stop.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                            handler.post(new Radio94783$17(this, audioItem));
                        return;
                    }
                }

                // Items that are neither live streams nor assets are looked up by URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }

            // No item, for instance after a cancel, so the progress dialog is removed and a
            // toast tells that no track info could be got.
            if (handler != null)
                handler.post(new ShowUnableToastRunnable(this));
        }
    }

    /**
     * Closes the progress dialog and reports that the item could not be read.
     */
    private void showTrackInfoError() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(Radio94783.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }

    /**
     * ShoutcastInfo.empty() is compared by identity. With stats, the title gets two line breaks and
     * the song title, and the stats text lists status, listeners, peak, max and bitrate one per
     * line. Status 0 shows offline and anything else shows online. Artist, album and year are
     * emptied.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo stats) {
        String shoutcastInfo;
        if (stats != null && stats != ShoutcastInfo.empty()) {
            // line.separator is read from the system properties; two of them put a blank line
            // between the station title and the song title.
            String ln = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0 ? audioItem.title + ln + ln + stats.getSongTitle() : audioItem.title;
            shoutcastInfo = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ln +
                    getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + ln +
                    getString(R.string.metadata_peak_listeners, stats.peakListeners) + ln +
                    getString(R.string.metadata_max_listeners, stats.maxListeners) + ln +
                    getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

	/**
	 * Ends a lookup. Task and item are cleared at once on the calling thread, and the dialog
	 * switch is posted to the UI thread. There the progress dialog is removed, the fields are
	 * filled, the scroll resets to 0, and showingTrackInfo is set before showDialog, because
	 * onPrepareDialog fills the view only when that flag is set.
	 */
	void prepareTrackInfo(final AudioItem audioItem, final ShoutcastInfo stats) {
	    trackInfoTask = null;
	    trackInfoItem = null;
	
	    // post the dialog status
	    if (handler != null)
	        handler.post(new Runnable() {
	            @Override
	            public void run() {
	                removeDialog(DIALOG_GETTING_TRACK_INFO);
	                fillTrackInfo(audioItem, stats);
	                trackInfoScrollY = 0;
	                showingTrackInfo = true;
	                showDialog(DIALOG_TRACK_INFO);
	                isDifferentFromLastHtml(audioItem.uri);
	            }
	        });
	}
}
