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

/**
 * Listens for clicks on the control buttons and on list rows, and builds each row's context menu
 * through the PlaylistAdapter callbacks.
 */
public class Radio94786 extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.TrackMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares it; only isParentReachable reads it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Request code for the system write-settings screen; onActivityResult resumes a pending
     * set-as-sound request only when this code comes back.
     */
    private static final int REQUEST_SET_WRITE_SETTINGS = 50;

    /**
     * Stored in audioService.playerType and in play intents whenever this activity hands its
     * playlist to the service.
     */
    private static final int PLAYER_TYPE_PLAYLIST = 3;

    /**
     * Dialog ids for the managed-dialog calls: GETTING_TRACK_INFO shows a progress dialog, and
     * onPrepareDialog starts the info lookup for pendingItem from it; TRACK_INFO shows the
     * collected fields.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. onContextItemSelected picks the action by group, while the item id
     * carries the row position. The values 1 to 3 match the literal type codes used by
     * startSetAsSound and the permission request codes checked in onRequestPermissionsResult.
     */
    private static final int MENU_RINGTONE_GROUP = 1;
    private static final int MENU_NOTIFICATION_GROUP = 2;
    private static final int MENU_ALARM_GROUP = 3;
    private static final int MENU_SHARE_GROUP = 4;
    private static final int MENU_INFO_GROUP = 6;
    /**
     * Groups for per-row download, playback and cache actions; onContextItemSelected handles each
     * of them against the row index held in the item id.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int MENU_DOWNLOAD_GROUP = 12;
    private static final int MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int MENU_PLAY_GROUP = 14;
    private static final int MENU_PLAY_AUDIO_GROUP = 15;
    private static final int MENU_PAUSE_GROUP = 16;
    private static final int MENU_STOP_GROUP = 17;
    private static final int MENU_REPLAY_GROUP = 18;
    private static final int MENU_UNCACHE_GROUP = 19;

    /**
     * Playlist file name sent to the playlist manager for every load, save and expand request, and
     * used by createLoadIntent.
     */
    private static final String PLAYLIST_FILENAME = "Radio94786_playlist.json";
    /**
     * Named preferences that hold the shuffle and repeat modes. They are kept apart from
     * getPreferences, the activity-private store that holds the list position, player state and
     * current track.
     */
    private static final String PREFS_NAME = "com.pridetia.germanyradio.AudioActivity";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The PREF_LIST_INDEX, PREF_PLAYER_STATE and PREF_CURRENT_TRACK keys are written by
     * savePlaybackState into getPreferences, and setupAdapter reads the list index back from
     * there.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when the audio service connects and cleared in onDestroy. It is null until the first
     * connection, so each use checks it first.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set before bindService is called so that onStart and playTrack do not bind
     * twice while the connection is pending. onStop unbinds when either flag is set and resets
     * both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder hands the service out through serviceReference.get(), and the later
            // checks treat a null result as no service.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // The UI is refreshed first so the controls show the service's current state before
            // any playlist handover or autoplay below.
            refreshPlaybackUi();

            // When the service was left paused on this playlist, the time text blinks to show the
            // pause.
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Playlist handover: a service with no playlist, or an empty one, gets this activity's
            // playlist. If the service already holds the same playlist, the activity adopts the
            // service's object so both share one instance, and the adapter is pointed at it. A
            // different non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Computed after the handover, so a service that just received this playlist
                // counts as loaded. For example, a stopped service may autoplay, a service paused
                // on another playlist is taken over, and a playing service is not interrupted.
                boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistLoaded);
                // A track index from the launch intent outranks the generic play-first-track
                // request. Both requests are cleared whether or not they played, so a later
                // reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else {
                    if (autoPlayOnStart) {
                        if (canAutoPlay) {
                            playTrack(0); // play first track by default
                        }
                        autoPlayOnStart = false;
                    }
                }


            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound = false;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The cache service is reached through the same ServiceBinder pattern; once it is set,
            // the menu handlers call it directly instead of sending start intents.
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            // We want a "general" cache file
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio94786_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing dialogHandle together with the bound flag leaves no link to a load task
            // from the lost connection.
            cacheServiceBound = false;
            dialogHandle = null;
        }
    };

    /**
     * Each receiver is created and registered with localBroadcastManager in onStart, and
     * unregistered and set to null in onStop, so a non-null value means it is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Replaced when the playlist manager reports a loaded or expanded playlist, and possibly the
     * same object the audio service holds; see onServiceConnected.
     */
    private Playlist playlist;

    /**
     * Cancelled and dropped in onStop; while it runs it reads this activity's playlist and
     * services through its owner field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the track resource arrays need expanding. It decides whether onCreate asks the
     * manager to load or builds the list directly, and whether onStop and onRestart save or reload
     * the playlist.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; setupAdapter or
     * onServiceConnected uses it once and clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in each onPause.
     */
    private boolean configRetained;

    /**
     * Kept from onCreateOptionsMenu so the refresh spinner can be started and stopped later; it is
     * null when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spin is requested before the menu exists; onCreateOptionsMenu starts the spin
     * once the item does exist, and the flag survives recreation through the saved state.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * is expandable.
     */
    private boolean refreshNeeded;

    /**
     * True while the track info dialog is up; the dialog's OK and cancel listeners clear it, and
     * it is saved across recreation.
     */
    boolean showingTrackInfo;
    private CacheLoadTask dialogHandle;
    /**
     * The inflated body of the track info dialog, read again by onPrepareDialog and by
     * onSaveInstanceState to get the scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved in onSaveInstanceState and restored in
     * onPrepareDialog with a posted scrollTo after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text the info dialog shows. showTrackInfo fills them before it
     * calls showDialog, onPrepareDialog copies them into the views, and they are saved with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. While it is non-null, a lookup is pending; it is
     * stored as a Parcelable so a lookup still in progress survives recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, cancelled when its progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares an item's URI with this value; when they are equal, the live-stream info
     * lookup shows the dialog with empty info instead of starting a task.
     */
    volatile String lastHtml;
    /**
     * -1 until onCreate resolves the app's default color. AppUtils.getAppName uses it for share text.
     */
    int defaultColor = -1;
    /**
     * pendingType and pendingIndex carry a set-as-sound request across permission dialogs and
     * activity results; -1 means none, and every outcome path resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the shown text.
     */
    private Toast toast = null;

    /**
     * Semi-transparent white until applyThemeColor replaces it with the toolbar's title color or
     * the theme's text color.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeAccent = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * These views are looked up lazily with findViewById and cached. onStop clears trackTitleView
     * and seekBar so they are looked up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * The last text given to setTrackTitle, saved across recreation and compared with the no_track
     * string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Per-action switches for the row context menu: ringtone, notification and alarm are off and
     * share is on, so only the info and share entries are added unless these change.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Phase of the blinker: each tick applies it and then flips it.
     */
    private boolean textBlinkOn = false;

    /**
     * Created with the activity, so the runnables it posts, the dialog removal and display in
     * showTrackInfo among them, run on the thread that created the activity.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra; -1 means no request.
     */
    private int autoPlayTrack = -1;

    // Toggles the current time text on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (textBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after applying makes ticks alternate, so a tick that shows the text is
                // followed by one that hides it.
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and time text to the service position and reposts itself every second
     * while the service reports playing; once it stops playing the chain ends until
     * refreshPlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, so the time reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Reposted on the seek bar when there is one, otherwise on the time view
                    // below, so the chain goes on with whichever view exists.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar, only the time text is updated.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int titleTextColor) {
        // -1 means no toolbar color was taken from the swatch, so the controls keep their
        // background; the text tint below is still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // The title color is passed on even when it is -1, and applyThemeColor then falls back to
        // the theme.
        applyThemeColor(titleTextColor);
    }

    /**
     * Works out themeColor from the given title color or, when that is -1, from the toolbar
     * theme's text color. It derives themeAccent from the theme's secondary color, with themeColor
     * as the default, and tints play, pause, stop, the title and the time text with themeColor.
     */
    private void applyThemeColor(final int titleTextColor) {
        if (titleTextColor == -1) {
            // Getting theme color didn't work, so use fallback
            final int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // A zero attribute means the toolbar theme could not be resolved, so themeColor keeps
            // its earlier value.
            if (attr != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, attr));
            }
        } else {
            themeColor = titleTextColor;
        }
        // The accent starts equal to themeColor and only changes when the theme attribute
        // resolves.
        themeAccent = themeColor;

        final int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (attr != 0) {
            themeAccent = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, attr), themeColor);
        }

        // Any of these views may be missing from the inflated controls, so each one is checked
        // before it is tinted.
        ImageView itemView = (ImageView) findViewById(R.id.play);
        if (itemView != null) {
            itemView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        itemView = (ImageView) findViewById(R.id.pause);
        if (itemView != null) {
            itemView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        itemView = (ImageView) findViewById(R.id.stop);
        if (itemView != null) {
            itemView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached for the "material"
        // style.
        return activityHelper.isReachable(this, "material");
    }

    private static String getEventName() {
        // Lower-cases "Radio" and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio94786_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Attaches a PlaylistAdapter on first use, or points the existing one at the current playlist.
     * It then scrolls to the saved list position and starts any pending autoplay when the service
     * is already bound; when the service is not yet bound, onServiceConnected runs the same
     * autoplay check later.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this, // item click listener
                    this, // context menu listener
                    playlist,
                    R.layout.audio_list_row_radio94786
            );

            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Defaults to row 0, the top, when no position was saved.
            int listIndex = settings.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay happens only when the service is stopped, or is paused on a different
        // playlist. A service that is playing, or paused on this playlist, is not interrupted. The
        // request is cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // The explicit track request clears autoPlayTrack here and autoPlayOnStart below,
                // so at most one autoplay happens.
                boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded)) {
                    playTrack(0); // play first track by default
                }
            } else  {
                // With no autoplay request pending there is nothing to clear, so the method ends
                // before the flag reset.
                return;
            }

            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The saved preference decides first. Without one, the playlist's own mode is used, then the
     * service's mode, and SEQUENTIAL last. For example, a saved "SHUFFLE" wins even if the
     * playlist says SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that is
     * not a ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String savedMode = getPrefs().getString(PREF_PLAYLIST_MODE, null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Writes the mode to this activity's playlist and to the service's playlist, which may be a
     * different object, so both follow the choice. It then saves the mode with a synchronous
     * commit and shows the toast only for non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the service through its setter and on the local playlist, then saves it.
     * Loaded or expanded playlists are reset to OFF by PlaylistManagerReceiver whatever is stored
     * here.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its playback state name and
     * current index. It is called from onPause and before a manual refresh, so a rebuilt list can
     * scroll back to the same row.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example while the list is empty, and
            // is stored as row 0.
            if (scrollPosition == -1) {
                scrollPosition = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, scrollPosition);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist as this activity; false before binding.
     */
    private boolean isPlaybackActive()
    {
        boolean active = false;

        if (audioService != null && playlist != null) {
            Playlist playlistInUse = audioService.getPlaylist();
            active = playlist.isSamePlaylist(playlistInUse);
        }

        return active;
    }

    /**
     * Type codes 1, 2 and 3 mean ringtone, notification and alarm. Without storage permission, the
     * request is kept in pendingType and pendingIndex and the type is passed as the permission
     * request code, so onRequestPermissionsResult can tell the kinds apart. With permission, the
     * ringtone service starts at once.
     */
    private void startSetAsSound(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the dialog explains first; OK goes on to
            // the system request, and Cancel, dismissal or any other button drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                }

                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Radio94786.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                    break;
                                }

                                default:
                                {
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // A type outside 1 to 3 starts nothing, but the pending request is still cleared
            // below.
            switch (type) {
                case 1:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private boolean canWriteSettings()
    {
        // Android 6.0 (API 23) and later need the user's write-settings grant; earlier versions
        // always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package. onActivityResult picks the request up again when the user comes back.
     */
    private void requestWriteSettings(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Limits the settings screen to this app's package.
                                intent.setData(Uri.parse("package:com.pridetia.germanyradio"));
                                startActivityForResult(intent, REQUEST_SET_WRITE_SETTINGS);
                                break;
                            }

                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code is not checked; what counts is whether writing is now allowed. If so,
        // the stored request goes back through startSetAsSound, which may still ask for storage
        // permission; otherwise the request is dropped.
        if (requestCode == REQUEST_SET_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    startSetAsSound(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog any other way reaches cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Sets up the views and list, restores state, reads the autoplay extras, then either asks the
     * playlist manager to load or builds the playlist straight from resources, and finally sets
     * volume keys, the ad, the rotation and the theme tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean showInfo = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio94786_activity_title);

        // Fills the control stub with the radio controls layout. With View.NO_ID as the inflated
        // id, the inflated root keeps the id from its own layout.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View tabs = vs.inflate();
            if (tabs == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached and gets this activity as its click
        // listener.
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

        // The layout is expected to contain the list, which is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; later calls keep the value already set.
        if (defaultColor == -1) {
            defaultColor = AppUtils.getAccentColor(this);
        }

        // Each key read here is written under the same name in onSaveInstanceState, so renaming
        // one requires renaming the other.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means an info lookup was under way, so showInfo later disables
            // the playlist age check.
            if (pendingItem != null) {
                showInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the previous title text back into the view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // AutoPlayTrack asks for one track index; -1 when absent.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch autoplays: a recreation such as a rotation has saved state, and a
        // launch from the notification sets fromNotification, so both give false.
        autoPlayOnStart = savedInstanceState == null && fromNotification == false;

        // When the manager is idle, this decides whether to load the playlist file or build the
        // playlist from resources; when it is busy, the result will arrive by broadcast.
        if (!Radio94786_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio94786_track_types,
                    R.array.Radio94786_track_files
            );

            if (playlistExpandable) {
                refreshNeeded = true;

                boolean checkTimeStamp = !showingTrackInfo && !showInfo;

                // The maximum age is 1*60*60*24*1000 = 86,400,000 ms, one day. It drops to 0 while
                // a track info dialog is showing or being restored.
                loadPlaylist(checkTimeStamp ? 1 * 60 * 60 * 24 * 1000 : 0);
            } else {
                // Create a playlist for user using preset audio files of unknown types
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Folder path for the resource-built tracks; expandPlaylist uses the same path.
                expander.path = "Radio94786/radio_playlist_464467_504518_94786";

                // Adds tracks from the four resource arrays, files, titles, descriptions and
                // types, which are matched by position.
                final Playlist.PlaylistExpander resourceExpander = expander.addTracks(
                        this,
                        R.array.Radio94786_track_files,
                        R.array.Radio94786_track_titles,
                        R.array.Radio94786_track_descriptions,
                        R.array.Radio94786_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();

                // The adapter is set up right after the build; autoplay waits for
                // onServiceConnected if the service is not bound yet.
                playlist = resourceExpander.build();

                setupAdapter();
            }
        } else {
            // After a recreation, playlistExpandable and refreshNeeded were restored from saved
            // state, so they are only recomputed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio94786_track_types,
                        R.array.Radio94786_track_files
                );
                refreshNeeded = playlistExpandable;
            }

            // An expansion already running keeps the refresh spinner going; if the menu is not
            // built yet this only sets refreshSpinning.
            if (Radio94786_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            // Rotation at creation time, when a display is available.
            lastRotation = display.getRotation();
        }

        // -1 selects the theme fallback colors until onToolbarSwatchReady supplies real ones.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad into the same layout again once delayed ad loading is ready.
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Shows share as an always-visible action when shareVisible is set and removes it otherwise.
     * Keeps refresh only when refreshNeeded is set, and starts a spin that was asked for before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning == true) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class variant gets the inflater and the menu and is told false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Actions that set handled return true at once; actions that leave it false, including both
     * shuffle entries, go on to super.onOptionsItemSelected, whose answer becomes the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share: {
                String msg = "";

                // While the service has a track, the message uses its now-playing text unless that
                // is the no_track placeholder, and appends the stream URI for remote items. For
                // example, with title X and a remote item the message is the listening_to text for
                // X, a space, then the URI.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + item2.uri;
                    }
                } else {
                    // Without a current service track, the playlist's selected item gives the
                    // text.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        msg = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // When nothing gave any text, the share falls back to the listening_to text with
                // the app name.
                if (msg.length() == 0) {
                    String appName = AppUtils.getAppName(this, defaultColor);
                    msg = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // The repeat entries only count as handled when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.refresh: {
                // The list position is saved before expanding, so the rebuilt list can scroll back
                // to it.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // A stop request goes to the service as a start intent with its stop action.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (handled == false) {
            if (super.onOptionsItemSelected(item))
                return true;
        } else {
            return true;
        }

        return false;
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, as for an invalid row, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The header shows the track title with an info entry, or the generic title when the row has
     * no item. The ringtone entry also needs a phone radio, and every entry uses the row position
     * as its item id.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(MENU_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }


        if (ringtoneAllowed && isPhoneCapable()) {
            menu.add(MENU_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(MENU_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(MENU_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(MENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }


    /**
     * The item id is the row position and the group id selects the action. Id -1, or an unknown
     * group, goes to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean trackEvent = false;
        int listIndex = item.getItemId();

        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_RINGTONE_GROUP:
                if (ringtoneAllowed) {
                    // When settings can be written the request goes ahead; otherwise
                    // requestWriteSettings stores it and it resumes in onActivityResult.
                    if (canWriteSettings()) {
                        startSetAsSound(1, listIndex);
                    } else {
                        requestWriteSettings(1, listIndex);
                    }
                }
                break;

            case MENU_NOTIFICATION_GROUP:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startSetAsSound(2, listIndex);
                    } else {
                        requestWriteSettings(2, listIndex);
                    }
                }
                break;

            case MENU_ALARM_GROUP:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startSetAsSound(3, listIndex);
                    } else {
                        requestWriteSettings(3, listIndex);
                    }
                }
                break;

            // Pause and stop only act when the service holds this playlist and the chosen row is
            // its current track, so a menu on another row does nothing.
            case MENU_PAUSE_GROUP: {
                if (audioService != null) {
                    boolean validRequest = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex) : false;

                    if (validRequest) {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case MENU_STOP_GROUP: {
                if (audioService != null) {
                    boolean validRequest = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex) : false;

                    if (validRequest) {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case MENU_CANCEL_DOWNLOAD_GROUP:
            {
                // Cancelling a download only works while the cache service is set; there is no
                // intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case MENU_DOWNLOAD_GROUP:
            {
                // Live streams and items that cannot be downloaded are skipped. The bound cache
                // service is called directly, otherwise a DOWNLOAD start intent is sent with
                // autoplay off.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Download and play wraps a PLAY intent for this row in a PendingIntent, with a nested
            // PendingIntent that reloads the playlist file, and hands it to the cache download so
            // playback can start when the download finishes.
            case MENU_DOWNLOAD_AND_PLAY_GROUP:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // IdGenerator gives each PendingIntent a fresh request code, so the play
                        // intent and the load intent do not replace earlier ones that have the
                        // same action and component.
                        int requestId = IdGenerator.next();
                        // The field is captured once; it is known non-null from the check above.
                        final Playlist playlistToPlay = playlist;
                        final String trackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.pridetia.germanyradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", listIndex);
                        playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);

                        if (playlistToPlay != null) {
                            playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_ID", playlistToPlay.id);
                        }

                        // The manager's action prefix travels with the play intent.
                        playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX", Radio94786_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.pridetia.germanyradio.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Radio94786_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                        // PendingIntent.getService can return null; that case shows the
                        // audio-service error toast and skips the analytics flag.
                        if (pendingPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT", pendingPlayIntent);

                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Uncaching removes the stored copy through the bound service or through a DELETE
            // start intent.
            case MENU_UNCACHE_GROUP:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;
            }

            case MENU_SHARE_GROUP:
            {
                Intent sendIntent = null;

                // Row sharing uses buildNowPlayingText for the chosen row, not the playing track,
                // and falls back to the app name when that text is empty.
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);

                        if (audioItem != null) {
                            String msg = buildNowPlayingText(audioItem);
                            if (msg.length() == 0) {
                                String appName = AppUtils.getAppName(this, defaultColor);
                                msg = getString(R.string.listening_to, appName);
                            }

                            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }

                break;
            }

            // Both play groups start the chosen row through playTrack and count as an analytics
            // event.
            case MENU_PLAY_GROUP:
            case MENU_PLAY_AUDIO_GROUP:
                playTrack(listIndex);
                trackEvent = true;
                break;

            // On the current track of the active playlist, replay resets the service position and
            // the cached progress; on any other row only the cached progress goes back to 0, and
            // only while the cache service is set. The list is redrawn when either reset happened.
            case MENU_REPLAY_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;

                    boolean validRequest = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
                    if (validRequest) {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(listIndex), 0);
                        }

                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(listIndex), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Stores the item and opens the progress dialog; onPrepareDialog for that dialog then
            // starts the actual lookup.
            case MENU_INFO_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Analytics names are only read for plays and successful download-and-play requests.
        if (trackEvent == true) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Binds the audio service with a START intent and BIND_AUTO_CREATE unless a binding exists or
     * is pending. Registers the three local receivers, and refreshes the controls, which does
     * nothing until the service is bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.pridetia.germanyradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts go to AudioServiceReceiver through LocalBroadcastManager, so
            // only broadcasts sent inside this process arrive.
            IntentFilter filter = new IntentFilter("com.pridetia.germanyradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.germanyradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.germanyradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.germanyradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter
                );
            }
        }

        if (setRingtoneReceiver == null) {
            // Set and error broadcasts from the ringtone service.
            IntentFilter filter = new IntentFilter("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.germanyradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        filter
                );
            }
        }

        if (playlistManagerReceiver == null) {
            // Results from the playlist manager; PlaylistManagerReceiver handles loaded, not
            // loaded, expanded and error, and ignores saved.
            IntentFilter filter = new IntentFilter("com.pridetia.germanyradio.Radio94786.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.germanyradio.Radio94786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.germanyradio.Radio94786.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.germanyradio.Radio94786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.germanyradio.Radio94786.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        filter
                );
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Does nothing unless the service is playing this playlist. It sets the title only while the
     * title view is not cached, shows the position or 0:00, starts the one-second progress updates
     * if playing, and updates the play and pause buttons.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    // trackTitleView is null right after onStop or playTrack clears it, so the
                    // title is set again on the next refresh.
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1? TimeFormatter.format(position) : "0:00");

                boolean playing = audioService.isPlaying();
                if (playing && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only when isPlaying is true and the service holds this playlist; in
     * every other case play shows. For example, playing another playlist shows play here.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        boolean playbackActive = isPlaying && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playbackActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playbackActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking()
    {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also makes the time text visible, so a stop during a hidden blink phase does not
     * leave it hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed, moves it to 0 and shows 0:00.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * True only with the cache service set and a non-empty name, when the path the cache service
     * builds from that name exists on disk.
     */
    private boolean cacheFileExists(String filePath)
    {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    // Hands the new playlist to the service, keeping the track that is currently playing selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Playlist.ensureInitialized runs before matches and isSamePlaylist are called.
                Playlist.ensureInitialized();

                // When the service playlist matches the current field, the new one is handed over
                // without changing its index. When the service holds an unrelated playlist,
                // nothing is handed over and the method returns.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept only if its item is still the service's current
                    // item; otherwise the current item is searched in the new playlist, by item
                    // and then by URI. For example, a track moved from row 3 to row 5 is still
                    // selected at row 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not found, -1, is not valid, so the new playlist keeps its own
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state so its rows show the same
                // state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters every receiver, forgets the cached title view and seek bar,
     * and stops the refresh spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            boolean saveRequired = !Radio94786_PlaylistManager.isSavingOrExpanding(this);

            if (saveRequired) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens after a real connection or while binding, and both flags reset so the
        // next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these makes the next refreshPlaybackUi look them up again and set the title
        // again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {

        // The info task is cancelled before super.onDestroy, so a finished lookup does not post
        // into a destroyed activity through showTrackInfo.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Mirrors the keys read in onCreate. The scroll offset is read live from the dialog's scroll
     * view only while the info dialog is showing; otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For an expandable playlist, the manager status picked up on return decides the next step:
     * EXPANDED starts another expansion, and SAVED reloads the file with a 24*60*60*1000 =
     * 86,400,000 ms (one day) maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio94786_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }

        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback state every time the activity leaves the
        // foreground.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance's data; onPause clears the
        // mark again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request codes 1, 2 and 3 are the set-as-sound types that startSetAsSound passed on, and
     * pendingIndex gives the row. A grant starts the ringtone service; whatever the outcome, the
     * pending request is cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onClick(View v)
    {
        String msg;

        if (v == null) return;

        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play hands this playlist to the service and asks for its current index, or 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", playlist != null ?
                                    playlist.getCurrentIndex() :
                                    0
                    );
                    intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.prev:
            {
                // While the service plays this playlist, previous and next are sent to the
                // service; otherwise only the local selection moves and the list is redrawn to
                // show it.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.next:
            {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.indicator_shuffle: {
                // The toggle reads the mode through getPlaylistMode, so the saved preference
                // decides which way it flips.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                // A missing playlist or repeat mode counts as OFF. Each tap moves OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF, with a toast for the new mode.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF: {
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                        break;
                    }

                    case ONE_TRACK: {
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                        break;
                    }

                    case ALL_TRACKS: {
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, msg);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and OK or cancel clears showingTrackInfo.
     * Cancelling the progress dialog cancels a running lookup and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater inflater;

        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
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
            }


            case DIALOG_ID_GETTING_TRACK_INFO: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface infoDialog) {
                        // Only a running lookup is cancelled and cleared here; with no task, the
                        // dialog is just dismissed by the cancel.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }

                    }
                });
                return dialog;
            }

        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog call, so the dialog always shows the trackInfo fields as they are
     * at that moment and refills the views even when a cached dialog is reused.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title falls back to the track_has_no_title text.
                        String txt = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title);
                        textView.setText(txt);
                    }

                    View artistHeading      = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine         = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section, with its heading, divider and text, is shown only when its
                    // field is non-empty and hidden otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading      = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine         = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is restored only when the description is
                            // shown. It is posted so it runs after layout, when the content height
                            // is known.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Starts the lookup for pendingItem. A live stream whose URI differs from lastHtml
            // gets a stream info task, and one that matches shows the dialog with empty info.
            // Other items read tag data from a bundled asset or from the remote URI.
            case DIALOG_ID_GETTING_TRACK_INFO:
            {
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;

                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            // The task reports back through a Radio94786$15 built with this
                            // activity and the item.
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Radio94786$15(this, audioItem));
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        TrackInfoCallback listener = new Radio94786$16(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try {
                                String assetPath = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path puts the playlist folder first when it is
                                // non-empty. For example, folder "music" and URI "a.mp3" give
                                // "music/a.mp3"; an empty or null folder leaves "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // a Radio94786$17 built with the item is posted.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Radio94786$17(this, audioItem));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, as after a restore that
                    // lost it, so the progress dialog is closed and a toast says no track info
                    // was found.
                    if (handler != null) {
                        handler.post(new Radio94786$18(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * False for a null URL; otherwise true unless it equals lastHtml.
     */
    private boolean isNewHtml(final String urlFrom)
    {
        boolean validUrl = false;

        if (urlFrom != null) {
            validUrl = !urlFrom.equals(lastHtml);
        }

        return validUrl;
    }

    /**
     * Clears the lookup state at once, then posts the dialog work. That work removes the progress
     * dialog, fills the trackInfo fields from the item and the stream info, and opens the info
     * dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // The stream info is compared by reference with ShoutcastInfo.empty(); only
                    // other objects produce the status and listener lines.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // The song title follows the track title after a blank line, for
                            // example "Track", "", "Song".
                            trackInfoTitle = audioItem.title + newLine + newLine + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        int status = shoutcastInfo.status;
                        int current = shoutcastInfo.currentListeners;
                        // uniqueListeners fills the second number of the current listeners line,
                        // after currentListeners.
                        int max = shoutcastInfo.uniqueListeners;
                        int peak = shoutcastInfo.peakListeners;
                        int maxListeners = shoutcastInfo.maxListeners;
                        int bitrate = shoutcastInfo.bitrate;

                        // Any non-zero status is shown as online, and 0 as offline.
                        int statusStringId = status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

                        shoutcast = getString(statusStringId)                       + newLine +
                                getString(R.string.metadata_current_listeners, current, max)  + newLine +
                                getString(R.string.metadata_peak_listeners, peak) + newLine +
                                getString(R.string.metadata_max_listeners, maxListeners)       + newLine +
                                getString(R.string.metadata_bitrate, bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, which hides those sections; the
                    // description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Opened only after the fields are set, because onPrepareDialog reads them.
                    showDialog(DIALOG_ID_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Asks the playlist manager to expand the resource arrays into the playlist file and save it
     * afterwards. Before the service is started, it stores an expander-built playlist with the
     * same folder path, AUTOMATIC source, saved shuffle mode and repeat OFF through
     * setLoadedPlaylist. The result comes back as PLAYLIST_EXPANDED, and the spinner starts here.
     */
    private void expandPlaylist()
    {
        final Intent playlistFunction = new Intent(
                "com.pridetia.germanyradio.Radio94786.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio94786_PlaylistManager.class
        );

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio94786/radio_playlist_464467_504518_94786";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio94786_PlaylistManager.setLoadedPlaylist(expander.build());

        playlistFunction.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94786_track_files);
        playlistFunction.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94786_track_titles);
        playlistFunction.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94786_track_descriptions);
        playlistFunction.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94786_track_types);
        playlistFunction.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Expansion asks the manager to save afterwards, so the PLAYLIST_EXPANDED branch of
        // PlaylistManagerReceiver does not save again.
        playlistFunction.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistFunction);
        startRefreshAnimation();
    }

    /**
     * Stores the current playlist with the manager through setLoadedPlaylist, then sends the SAVE
     * request for the same file name.
     */
    private void savePlaylist()
    {
        final Intent playlistFunction = new Intent(
                "com.pridetia.germanyradio.Radio94786.PlaylistManager.action.SAVE",
                null,
                this,
                Radio94786_PlaylistManager.class
        );
        playlistFunction.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio94786_PlaylistManager.setLoadedPlaylist(playlist);

        startService(playlistFunction);
    }

    /**
     * maxAge is in milliseconds and goes to the manager as MAX_AGE_MILLISECS with the LOAD
     * request; results come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        final Intent playlistFunction = new Intent(
                "com.pridetia.germanyradio.Radio94786.PlaylistManager.action.LOAD",
                null,
                this,
                Radio94786_PlaylistManager.class
        );
        playlistFunction.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistFunction.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistFunction);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and that a ringtone request is on a phone-capable
     * device. Each failed check shows its own toast; otherwise the item, folder and type go to
     * SetRingtoneService.
     */
    private void startSetRingtoneService(int trackNumber, int type)
    {
        AudioItem audioItem = null;
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackNumber)) {
                    audioItem = playlist.getItem(trackNumber);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // are allowed without one.
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    service.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    service.putExtra("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(service);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display string; any other value throws
     * IllegalArgumentException, and the callers here only pass the three RingtoneManager types.
     */
    private String getRingtoneTypeName(int type)
    {
        int id;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private void setTrackTitle(String text)
    {
        // The text is stored even when the view is missing, so onSaveInstanceState still keeps it.
        this.statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds the share text from the title, with album, artist and year in parentheses in that
     * order, separated by ", ". A remote item then gets a space and its URI. For example, title
     * Song, album A and year 1999 give "Song (A, 1999)". Without a title the URI alone is used,
     * and the result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String title = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String details = trackTitle + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    trackTitle = details + ")";
                }

                if (audioItem.isRemote()) {
                    title = (trackTitle.length() > 0? trackTitle + " " : trackTitle) + audioItem.uri;
                } else {
                    title = trackTitle;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = audioItem.uri;
                }
            }

        }

        // With neither title nor URI the text stays empty, so callers fall back to the app name.
        if (title.length() == 0) {
            return title;
        }
        String text = getString(R.string.listening_to, title);

        return text;
    }

    /**
     * True when the telephony service is unavailable; false only when it reports PHONE_TYPE_NONE.
     */
    private boolean isPhoneCapable()
    {
        boolean capable = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            capable = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return capable;
    }

    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0) {
            // The single Toast is made once with empty text and then only updated and shown again.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * refreshSpinning, and onCreateOptionsMenu starts the spin later.
     */
    private void startRefreshAnimation()
    {
        boolean valid = refreshMenuItem != null;

        if (valid) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        refreshSpinning = !valid;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // The pending-spin flag is always cleared, even when no menu item exists.
        refreshSpinning = false;
    }

    /**
     * Selects the track in the playlist and reads it from the adapter. It needs both the item and
     * the service, then hands the playlist over, sends a PLAY intent with the index, and binds
     * with that same intent if not yet bound; otherwise it refreshes the controls at once.
     */
    private void playTrack(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }

        AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(trackNumber);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", trackNumber);

            startService(intent);

            // Clearing the cached title view makes the next refreshPlaybackUi set the new title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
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

    /**
     * Replaces the playlist when the manager reports a load or an expansion, starts an expansion
     * when no saved playlist loaded, and stops the spinner on expand errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean useNewPlaylist = false;

            if ("com.pridetia.germanyradio.Radio94786.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, since it compares the service's playlist
                // with the old one; it is true when the service has no playlist or holds the same
                // one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    useNewPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio94786_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Loaded playlists always start with repeat OFF and take the saved shuffle
                    // mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // A freshly loaded playlist is written back to the file straight away.
                    savePlaylist();

                    if (useNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }

                    refreshPlaybackUi();

                    // A service paused on this playlist makes the time text blink, as on connect.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.pridetia.germanyradio.Radio94786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expansion.
                expandPlaylist();
                return;
            }

            if ("com.pridetia.germanyradio.Radio94786.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    useNewPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio94786_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();

                    if (useNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // Saved results need nothing here. For errors, the STATUS extra is read with
            // PlaylistStatus.valueOf, and only ERROR_EXPANDING stops the spinner.
            if (!"com.pridetia.germanyradio.Radio94786.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.germanyradio.Radio94786.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this playlist. Otherwise it updates
     * buttons, blinking, progress and title from state, position, now-playing and error
     * broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.germanyradio.extra.STATE");
                intent.getIntExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 0);

                // valueOf expects the STATE extra to be the name of an AudioService.PlaybackState.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, the controls already show pause and the progress resets to
                    // 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // A stop blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so each row's indicator follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }

                int position = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }

            if ("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the no_track placeholder. Non-empty text is
                // blanked when the service is stopped and the title is not already that
                // placeholder.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }

            // TRACK_CHANGED falls through with no effect; ERROR shows its message, when present,
            // as the title.
            if (!"com.pridetia.germanyradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.germanyradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for each row of the owner's playlist with the files
     * on disk and with the audio service's state, off the main thread. owner has to be set before
     * execute, and the Boolean result tells onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio94786 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;

            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // Cache keeping and auto-download are read once, before the loop.
                boolean isKeepingCache = CacheSettings.isCacheEnabled();
                boolean isDownloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean playlistActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When this playlist is not the active one, AudioItem.empty() is used as the
                    // current item, so the isCurrent comparison against each row uses that value.
                    AudioItem currentItem = playlistActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    changed = false;

                    // The loop checks isCancelled on each pass, so onStop's cancel stops it
                    // between rows.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            // Only URIs the cache service already tracks are adjusted.
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // An entry marked cached loses the mark when caching is off or
                                    // its file is gone.
                                    if (!(isKeepingCache && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setInCache(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isKeepingCache && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setInCache(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item is downloadable and not live. A PLAYING or STREAMING
                                // record for a row that is not the active current track becomes
                                // STOPPED.
                                if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isCurrent)) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The active current track gets STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused; in any other state its record
                            // is left as is.
                            if (playlistActive && isCurrent) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                owner.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the cached flags are checked against the
                    // files and the caching setting.
                    int size = owner.playlist.size();
                    changed = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (isKeepingCache && owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setInCache(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isKeepingCache && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setInCache(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
