/*
 * Runs a radio playlist screen that plays tracks through a bound AudioService and keeps a track
 * list and a control bar in step with it. onCreate builds the playlist at once from resource
 * arrays, or asks Radio94777_PlaylistManager to load or expand a saved JSON copy. The manager's
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts then replace `playlist`, push it into the
 * service and refresh the adapter. onStart binds the service and registers the local receivers,
 * and onStop undoes both, so state changes arrive only while the screen is visible. Context menus,
 * the options menu and two managed dialogs handle ringtone setting behind permissions, sharing and
 * a track-info view filled by background metadata tasks.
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
 * Three roles meet in one class: it handles clicks on the control-bar buttons, row clicks from
 * PlaylistAdapter, and the adapter's long-press requests to build a per-track context menu. Most
 * state is shared through fields, so the lifecycle order onCreate, onStart, onStop, onDestroy
 * decides which fields are valid at any moment.
 */
public class Radio94777 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean defaultFlag = true;
    /**
     * One static helper is shared by every instance. isParentReachable passes it this activity and
     * the key "material".
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

    /**
     * Builds the event key from two literals. "Radio".toLowerCase() gives "radio", and appending
     * "_event" gives "radio_event". No instance state is read, so every caller gets the same
     * string.
     */
    private static String buildEventName() {
        final String containerName = "Radio".toLowerCase();

        final String eventSuffix = "_event";

        return containerName + eventSuffix;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation depends on the shared helper's check for the "material" key, not on any
        // field of this activity.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the string-array resource activity_000_classes, so
        // changing the parent chain is a resource edit.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio94777_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        // The superclass runs first, then the content ad is loaded into contentAdLayout. onCreate
        // makes the same loadContentAd call, so both paths fill the same container.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Turns AudioService broadcasts into UI updates. It is registered in onStart and unregistered
     * in onStop, so it runs only while the activity is started. Each action name must also be
     * added to the IntentFilter built in onStart, or it is never delivered.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A broadcast about another screen's playlist would otherwise overwrite this screen's
            // title, buttons and timer. Such broadcasts are dropped before any action is examined,
            // and that includes errors.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.pridetia.germanyradio.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // The STATE extra must hold the exact name of a PlaybackState constant.
                // Enum.valueOf throws on a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // The blinker may have left the elapsed time INVISIBLE in mid-cycle.
                        // Stopping it without forcing VISIBLE could leave the time hidden.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so the view is looked up again here. On a layout
                        // without a seek bar it stays null, and only the time text is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // statusText holds whatever setTrackTitle last set. The title is blanked
                        // only when it shows something other than the no_track text, so a "no
                        // track" message survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // syncPlaybackUi reads the position, updates the title when needed, and
                        // posts progressRunnable so the time starts ticking again.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // While paused, the elapsed time blinks. Playing, Stopped and Preparing
                        // each stop the blinker and force the time VISIBLE again.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // The rows are rebound after every state change so they can redraw for the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes to the seek bar as progress and to TimeFormatter for the
                    // label. Both branches read the same SEEK_POSITION extra with a default of 0,
                    // so a missing extra shows 0:00.
                    int position = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no_track string. A non-empty text
                // that arrives while the service is Stopped is replaced by "", unless the title
                // already shows no_track. This keeps a stale "listening to" line from reappearing
                // after a stop.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.pridetia.germanyradio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.pridetia.germanyradio.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE");
                // A null error message leaves the current title alone. Any other message replaces
                // it until the next title update.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Handles binding to AudioService. It is bound from onStart and from playTrack, and unbound in
     * onStop whenever serviceBound or bindingStarted is set.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder, and the service instance is read from its
            // serviceReference. Binding to a service whose binder is not a ServiceBinder would
            // throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The UI can reflect the service only now that audioService is set. Before the
            // connection, syncPlaybackUi returns at once.
            syncPlaybackUi();

            // Blinking is activity state, so after a rebind (for example after rotation) it
            // restarts here if this playlist is paused.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The same test as in refreshPlaylistAdapter: autoplay only while stopped, or
                // paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist);
                // Three cases are handled. If the service has no tracks, it takes this playlist.
                // If it holds the same playlist, this activity adopts the service's instance, so
                // both see one current index and state. If it holds some other playlist, that
                // playlist is left in place and only autoplay may switch it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack index wins over the generic autoPlayPending, which
                // plays track 0. Both are consumed here, so refreshPlaylistAdapter does not play
                // the same request a second time when a playlist arrives later.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Handles binding to AudioCacheService. Once connected, the cache service is told to select
     * the shared file audio_cache.dat and then to preload this screen's own Radio94777_cache.dat,
     * in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called when the connection with the service is established.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.preloadFile("Radio94777_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Any cache progress task is dropped with the connection, because it depends on the
            // cache service.
            progressTask = null;
        }
    };

    // Toggles the visibility of the elapsed time while it blinks.
    private Blinker blinkTimer = new Blinker(new Runnable() {

        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it. Starting from false, the ticks go
            // INVISIBLE, VISIBLE, INVISIBLE and so on. A null time view skips the tick without
            // flipping.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            // Polls the service once a second for the playback position. It reposts itself only
            // while isPlaying() is true, so the loop ends by itself on pause or stop and has to be
            // posted again from syncPlaybackUi.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none. The label then shows "0:00",
                    // and the seek bar receives -1, which ProgressBar clamps to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Without a seek bar the loop runs on the time view instead. setTimeText has
                    // just looked that view up, so the repost uses the same view that was updated.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Copies the service's state into the UI, but only when the service is playing this activity's
     * playlist. Otherwise nothing changes. The title is written only while trackTitleView is null,
     * which is the case after playTrack or onStop clears it, so a title set by a broadcast is not
     * overwritten on every sync.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()){
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                // Example: a position of 75000 is formatted by TimeFormatter. A position of -1
                // shows "0:00" without calling the formatter.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // The final button state comes from isPlaying(). updatePlayPauseButtons checks the
            // playlist again, so a track playing from another screen's playlist still shows the
            // play button here.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Null until onServiceConnected runs, and null again after onDestroy. Every use is guarded,
     * apart from paths already behind isPlayingThisPlaylist, which checks it.
     */
    private AudioService audioService;

    private AudioCacheService audioCacheService;

    /**
     * Player-type value written to audioService.playerType and to EXTRA_PLAYER_TYPE each time this
     * screen hands a playlist or a play request to the service.
     */
    private static final int PLAYER_TYPE_STREAM = 3;

    /**
     * Extra keys shared with AudioService and AudioCacheService intents. The receiving services
     * read them under these exact strings.
     */
    private static final String EXTRA_TRACK_INDEX = "com.pridetia.germanyradio.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.pridetia.germanyradio.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.pridetia.germanyradio.extra.FROM_URI";

    /**
     * Context-menu group ids, matched in onContextItemSelected. They must stay clear of 1 to 4 and
     * 6, which onCreateTrackContextMenu uses for ringtone, notification, alarm, share and track info.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_DOWNLOADING_CANCEL = 13;
    private static final int CONTEXT_MENU_PLAY_CACHED = 14;
    private static final int CONTEXT_MENU_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;

    /**
     * Ids for the managed dialogs. onCreateDialog builds them and onPrepareDialog fills them. Id 3
     * is the progress dialog shown while track info is fetched, and id 2 is the result.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_REFRESHING = 3;

    /**
     * This shared preferences file keeps the shuffle and repeat modes. The list index, playback
     * state and selected track go to getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.pridetia.germanyradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Keys in the two preference files. The first three are written by savePlaybackState, and the
     * last two by setRepeatMode and setShuffleMode.
     */
    private static final String PREFERENCE_LIST_INDEX = "listIndex";
    private static final String PREFERENCE_PLAYER_STATE = "playerState";
    private static final String PREFERENCE_SELECTED_TRACK = "currentTrack";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Storage path given to PlaylistExpander in onCreate and in expandPlaylist, so both builders
     * refer to the same stored playlist.
     */
    private static final String PLAYLIST_STORAGE_NAME = "Radio94777/radio_playlist_464467_504518_94777";

    /**
     * Extra keys read by Radio94777_PlaylistManager. The four resource-id extras name the parallel
     * arrays of files, titles, descriptions and types that expandPlaylist sends.
     */
    private static final String PLAYLIST_MANAGER_MEDIA_LIST_RES = "com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_TITLES_RES = "com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_DESCRIPTIONS_RES = "com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_TYPES_RES = "com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_FILENAME_EXTRA = "com.pridetia.germanyradio.PlaylistManager.extra.FILENAME";
    /**
     * One JSON file name is used for load, save, expand and the deferred load intent. Changing it
     * in one place only would make later loads miss the saved playlist.
     */
    private static final String PLAYLIST_MANAGER_PLAYLIST_FILENAME = "Radio94777_playlist.json";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced wholesale when the playlist manager broadcasts a loaded or expanded playlist. It
     * may be the very instance the service holds, after onServiceConnected adopts it.
     */
    private Playlist playlist;

    /**
     * Both stay null while the activity is stopped. onStart creates and registers them, and onStop
     * unregisters them and sets them to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * View references are looked up lazily, because the controls come from a ViewStub.
     * trackTitleView and seekBar are reset in onStop and playTrack so that the next access looks
     * them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Cancelled and cleared in onStop, so a background cache pass does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheLoadTask progressTask;

    /**
     * Set as soon as bindService is called, before the connection arrives. onStart uses it to
     * avoid a second bind, and onStop unbinds when either it or serviceBound is set.
     */
    private boolean bindingStarted = false;
    private boolean serviceBound = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
     */
    private boolean configurationRetained;

    private boolean cacheBound;

    /**
     * True on a fresh launch that did not come from a notification. It is consumed by the first
     * autoplay attempt in onServiceConnected or refreshPlaylistAdapter.
     */
    private boolean autoPlayPending;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int swatchColor;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and restored in onCreate, and
     * the Stopped checks compare it with the no_track string.
     */
    private String statusText;
    private boolean blinkVisible = false;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending ringtone request.
     */
    static final int STATUS_PICK_SOUND = 50;

    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils, and it is passed to getAppName
     * when building fallback share text.
     */
    int accentColor = -1;

    /**
     * Gate both the context-menu entries in onCreateTrackContextMenu and their handling in
     * onContextItemSelected, so a flag has to be turned on for both to take effect.
     */
    private boolean ringtoneEnabled = false;
    private boolean alarmEnabled = false;
    private boolean notificationEnabled = false;
    private boolean shareEnabled = true;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The handler is created with the activity and posts dialog changes from the track-info flow
     * back to its own looper.
     */
    private final Handler handler = new Handler();

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". When
     * isRemote() is true, a space and the url follow. Without a title only the url is used; with
     * neither, "" is returned; other text is formatted into listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Appends the non-empty details in parentheses, separated by commas.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder builder = new StringBuilder(title).append(" (");
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum) {
                            builder.append(", ").append(album);
                        }
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }
                    title = builder.append(")").toString();
                }

                text = audioItem.isRemote()
                        ? (title.length() > 0 ? title + " " : title) + audioItem.uri
                        : title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // listening_to takes the text as its format argument. An empty text stays "", so callers
        // can test length() == 0 and use their own fallback, as the share handlers do.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Maps a RingtoneManager type constant to a display label for error toasts. Any other value
     * throws IllegalArgumentException, so callers must pass TYPE_ALARM, TYPE_RINGTONE or
     * TYPE_NOTIFICATION, not the menu codes 1 to 3.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Preconditions, checked in order: external storage mounted, a playlist present, a valid track
     * index, a track that is not a live stream, and for ringtones hasTelephony() true. Each failure
     * shows a toast and stops. On success the item and the playlist folder go to
     * SetRingtoneService, which does the work asynchronously.
     */
    private void setRingtoneForTrack(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range index yields null instead of an exception, and it is reported
                // with the same toast as a missing item.
                AudioItem audioItem = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String errorText = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // hasTelephony treats a missing TelephonyManager as present, so only a device
                    // that reports PHONE_TYPE_NONE is refused. Notification and alarm sounds skip
                    // this check.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item and the playlist folder travel as extras. The folder is needed
                    // because asset tracks are addressed relative to it, as in onPrepareDialog.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorText = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ringtoneType here is a menu code: 1 for ringtone, 2 for notification, 3 for alarm. It is
     * also used as the permission request code, so onRequestPermissionsResult can map the grant
     * back to the sound type. The pending fields carry the request across the dialog and the
     * permission round trip.
     */
    private void requestTrackAsSound(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingRequestTrack = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request waits for the dialog. OK asks for the
            // permission with the stored code, and Cancel or dismissal clears both pending values
            // so a later grant does nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio94777.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // With storage permission already granted, the code maps straight to a type: 1 to
            // TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM. Any other code is ignored,
            // and the pending values are cleared in every case.
            switch (ringtoneType) {
                case 1:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Explains the need, then opens the system screen where the user can let this package change
     * system settings. The answer arrives in onActivityResult under STATUS_PICK_SOUND, which
     * continues with requestTrackAsSound using the stored code and track.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingRequestTrack = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app directly
                                // instead of the list of all apps.
                                intent.setData(Uri.parse("package:com.pridetia.germanyradio"));
                                startActivityForResult(intent, STATUS_PICK_SOUND);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the `which` argument. The cancel
     * listener covers back presses and taps outside the dialog, which otherwise would leave the
     * pending request set.
     */
    private void showPermissionDialog(String string,
                                      final DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(string)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * A receiver for Broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A receiver for Broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.pridetia.germanyradio.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Checks whether the audio service is playing the same playlist this activity wants to play.
     *
     * @return true if the audio service and the activity are playing the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Example: if the service plays another screen's playlist, playing=true still shows the
        // play button here. When both views exist, exactly one of play and pause is visible.
        playing = playing && isPlayingThisPlaylist();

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

    private void setTimeText(String text) {
        // The view is looked up on first use and then kept. On a layout without time_current,
        // calls quietly do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so the text is still saved and
        // restored with instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The playlist index moves first, even if nothing is then played. Play starts only when the
     * adapter has an item at that index and the service is connected. The service gets this
     * playlist, and a play intent carries the index. Clearing trackTitleView makes the following
     * syncPlaybackUi write the new title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_STREAM;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            trackTitleView = null;

            // If the connection is not yet up, bindService with the same intent makes sure
            // onServiceConnected runs, and that callback does the UI sync. Otherwise the sync
            // happens at once.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * Sources are tried in order: the saved PLAYLIST_MODE preference, then playlist.shuffleMode,
     * then the service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            String savedMode = settings.getString(PREFERENCE_PLAYLIST_MODE, null);
            if (savedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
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
     * The mode is written to this activity's playlist and to the service's playlist, which can be
     * a different object, so a running playback follows the change at once. commit() writes the
     * preference synchronously before the toast shows.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save in the preferences.
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The repeat mode goes through the service's setter and onto the local playlist, and is
     * persisted under REPEAT_MODE. A null or empty toastText skips the toast, which the
     * options-menu paths rely on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save in the preferences.
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Toast toast = null;

    /**
     * Updates the current Toast if it exists, or creates a new Toast.
     * This way you only see at most one Toast from this activity.
     *
     * @param text the new text to display.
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

    /**
     * Starting colors, used until applyToolbarColors resolves real ones.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * -1 means "use the toolbar theme's text color". -1 is also the ARGB value of opaque white, so
     * an explicit white cannot be passed. If the theme attribute does not resolve, primaryColor
     * keeps its previous value. secondaryColor is derived from the same toolbar style.
     */
    private void applyToolbarColors(int argbColor) {
        if (argbColor == -1) {
            final int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                argbColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeId));

                primaryColor = argbColor;
            }
        } else {
            primaryColor = argbColor;
        }

        secondaryColor = primaryColor;
        final int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, themeId), primaryColor);
        }

        // Play, pause, track title, time and stop all get primaryColor. Icons are tinted with
        // SRC_IN, which keeps their shape and replaces their color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // The swatch color paints the control bar background, and -1 leaves it unchanged. The
        // accent is passed on as is, so -1 there falls back to the theme color.
        if (color != -1) {
            swatchColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(accentColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is obtained first, because onStart registers receivers with
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio94777_activity_title);

        // The controls come from a ViewStub. setInflatedId(View.NO_ID), which is View.NO_ID, keeps the
        // root id of the inflated layout. The buttons are looked up afterwards because they exist
        // only once the stub is inflated.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons exist only after the stub above has been inflated, so this lookup must come
        // after it.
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

        // recyclerView is used without a null check here and in later handlers, so the audio_main
        // layout must contain the recycler id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // These locals record whether the track-info dialog was open or being fetched before
        // recreation. onCreate uses them to choose the playlist max age.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastFailedHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a metadata fetch was in progress. gettingTrackInfo keeps
            // the reload from forcing a fresh playlist while that dialog flow resumes.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the refresh-progress and menu flags, so the refresh item and its spinner
            // come back as they were when the options menu is rebuilt.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no explicit track. A value of 0 or more is
            // played once the service and the playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from the launcher gives true, recreation after rotation gives false
        // because savedInstanceState is non-null, and a launch from a notification gives false.
        autoPlayPending = savedInstanceState == null && !startedFromNotification;

        // If the manager is already loading or expanding, no second load is started, and its
        // broadcast will deliver the playlist. The flags are computed only on a fresh start, since
        // a recreated activity already restored them.
        if (Radio94777_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio94777_track_types,
                        R.array.Radio94777_track_files);
            }
            if (Radio94777_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }

        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio94777_track_types,
                    R.array.Radio94777_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The age limit is one day, except when a track-info dialog was showing or being
                // fetched, in which case 0 is passed.
                long maxAge = !showingTrackInfo && !gettingTrackInfo
                        ? DateUtils.DAY_IN_MILLIS
                        : 0L;

                startPlaylistLoad(maxAge);

            } else {
                // A playlist that cannot be expanded is built synchronously from the four parallel
                // resource arrays, shown at once, and never sent to the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_STORAGE_NAME;
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(
                        this,
                        R.array.Radio94777_track_files,
                        R.array.Radio94777_track_titles,
                        R.array.Radio94777_track_descriptions,
                        R.array.Radio94777_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The display's current rotation is recorded in displayRotation; -1 remains when no
            // default display is available.
            displayRotation = display.getRotation();
        }

        // Theme colors are applied now. onToolbarSwatchReady may later replace them with
        // swatch-based colors.
        applyToolbarColors(-1);
    }

    /**
     * The playlist is passed through the manager's static current-playlist slot before the service
     * starts, because the intent carries only the file name. Reversing the order could save
     * whatever playlist was there before.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.germanyradio.Radio94777.PlaylistManager.action.SAVE",
                null,
                this,
                Radio94777_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, PLAYLIST_MANAGER_PLAYLIST_FILENAME);
        Radio94777_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean playlistExpandable;

    /**
     * The expander here has path and modes but no tracks. The manager gets the track data as
     * resource ids and saves the result itself because of SAVE_AFTER_EXPANDING. PLAYLIST_EXPANDED
     * therefore does not call savePlaylist again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.germanyradio.Radio94777.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio94777_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_STORAGE_NAME;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio94777_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(PLAYLIST_MANAGER_MEDIA_LIST_RES, R.array.Radio94777_track_files);
        intent.putExtra(PLAYLIST_MANAGER_TITLES_RES, R.array.Radio94777_track_titles);
        intent.putExtra(PLAYLIST_MANAGER_DESCRIPTIONS_RES, R.array.Radio94777_track_descriptions);
        intent.putExtra(PLAYLIST_MANAGER_TYPES_RES, R.array.Radio94777_track_types);
        intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA, PLAYLIST_MANAGER_PLAYLIST_FILENAME);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean progressPending;

    /**
     * When the menu is not built yet, the request is remembered in progressPending, and
     * onCreateOptionsMenu replays it once refreshMenuItem exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private static final String PLAYLIST_MANAGER_MAX_AGE = "com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Those reach
     * this activity only while it is started, since the receiver is registered in onStart.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.pridetia.germanyradio.Radio94777.PlaylistManager.action.LOAD",
                null,
                this,
                Radio94777_PlaylistManager.class);

        intent.putExtra(PLAYLIST_MANAGER_FILENAME_EXTRA,
                PLAYLIST_MANAGER_PLAYLIST_FILENAME);

        intent.putExtra(PLAYLIST_MANAGER_MAX_AGE, maxAge);

        startService(intent);
    }

    /**
     * The first call creates the adapter with this activity as item-click, context-menu and
     * context listener. Later calls only swap the playlist. An early return without a recycler
     * also skips the autoplay step below.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio94777));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll the list to the last recorded position.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // The scroll position comes from the activity-private preferences written by
            // savePlaybackState, defaulting to the top.
            int listIndex = settings.getInt(PREFERENCE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Deferred autoplay, for a playlist that loaded after the service connected. It plays only
        // if the service is stopped, or is paused on some other playlist, so a track already
        // playing from this list is not restarted. The flags are cleared either way, so the
        // attempt is made only once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private boolean isCachedFilePresent(String path) {
        // False when the cache service is not bound or the path is null or empty. Otherwise the
        // answer depends on whether the local file from getFilePath exists.
        return audioCacheService != null
                && path != null
                && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * At both call sites newPlaylist is the freshly assigned `playlist` field. If the service
     * holds a different playlist, it is left alone. Otherwise the new list inherits the service's
     * current index and playback state, and then replaces the service's list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null) {
                Playlist.ensureInitialized();
                if (!playlistFromService.matches(playlist)) {
                    if (!playlistFromService.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The current track of the active playlist must become the new current track.
                    int currentIndex = playlistFromService.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is actually playing. Example: if index 4 holds item X and the
                    // service plays X, index 4 is kept. If it plays Y, Y is looked up in the new
                    // list, first by item and then by uri.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(
                                    playlistFromService.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves the new
                    // playlist's current index untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service has no playlist or it matched. The service then plays from
            // newPlaylist with this screen's player type.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, so 0 is stored. The playback state is stored by
            // enum name next to the current index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCE_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREFERENCE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFERENCE_SELECTED_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // onRetainCustomNonConfigurationInstance sets this flag again when the activity is being
        // recreated for a configuration change.
        configurationRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves persistent state. This is called after onPause().
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Every key written here is read back in onCreate under the same string, so renaming a key
        // on one side loses that state.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastFailedHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing. Otherwise
        // trackInfoScrollY is not written, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View child = trackInfoView.findViewById(R.id.scrollview);
            if (child != null) {
                trackInfoScrollY = child.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only an expandable playlist is persisted, and not while the manager is already saving or
        // expanding, since that could start a second write.
        if (playlistExpandable && !Radio94777_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindingStarted is checked too, because a bind that has not connected yet must still be
        // unbound or the connection leaks.
        if (serviceBound || bindingStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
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

        // These view references are dropped so they are looked up again after a restart.
        // hideRefreshProgress also clears progressPending.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    // Called when the Activity becomes visible.
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so a preference changed elsewhere takes
        // effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent carries this screen's player type. BIND_AUTO_CREATE creates the service
        // if it is not running.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.pridetia.germanyradio.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered at most once per start, because onStop sets the references
        // back to null. Only the listed actions are delivered, so a new broadcast handled in a
        // receiver also needs its action added here.
        if (audioServiceReceiver == null) {
            // Create a new filter
            IntentFilter intentFilter = new IntentFilter("com.pridetia.germanyradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.germanyradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.germanyradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.germanyradio.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Create a new filter
            IntentFilter intentFilter = new IntentFilter("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.germanyradio.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Create a new filter
            IntentFilter intentFilter = new IntentFilter("com.pridetia.germanyradio.Radio94777.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.germanyradio.Radio94777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.germanyradio.Radio94777.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.germanyradio.Radio94777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.germanyradio.Radio94777.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Redraws from whatever state the service is in. Before the first connection audioService
        // is null, and the call does nothing.
        syncPlaybackUi();
    }

    private int displayRotation = -1;

    /**
     * A receiver for Broadcasts from the PlaylistManagerService.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.germanyradio.Radio94777.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced. It is true when the service has no
                // playlist or holds the old copy of this one, so the service is moved onto the new
                // instance only in those cases.
                boolean isPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager passes the loaded playlist through its static slot. A null there
                // leaves the current playlist and UI unchanged.
                Playlist savedPlaylist = Radio94777_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    // Every load resets repeat to OFF and takes shuffle from getPlaylistMode.
                    // Shuffle therefore survives a reload, but repeat does not.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // The loaded playlist is written back at once.
                    savePlaylist();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }

                    syncPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.pridetia.germanyradio.Radio94777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays, which also shows
                // the refresh progress.
                expandPlaylist();

            } else if ("com.pridetia.germanyradio.Radio94777.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist savedPlaylist = Radio94777_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }

                // Progress is hidden whether or not the manager supplied a playlist, so the
                // spinner cannot stay up after an empty expansion.
                hideRefreshProgress();

            } else if ("com.pridetia.germanyradio.Radio94777.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {


            } else if ("com.pridetia.germanyradio.Radio94777.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorCode = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS");
                if (errorCode != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only expansion errors need the spinner hidden, since load and save errors
                    // start no progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // Nothing to do.
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * -1 means no explicit track. onCreate overwrites it from the AutoPlayTrack extra.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the activity restarts, the manager's last status decides the action. EXPANDED
        // triggers a fresh expansion, SAVED reloads with a one-day age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio94777_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play hands this playlist to the service and restarts at its current index,
                    // or at 0 without a playlist. Nothing happens before the service connects.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);

                        startService(intent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays this playlist, prev and next go through the service.
                    // Otherwise only the local current index moves, and the rows redraw to show
                    // it.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(),
                                null,
                                this,
                                audioService.getClass());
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
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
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
                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so a click turns it off.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each click cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. Without a playlist the
                    // cycle starts from OFF, so the first click asks for ONE_TRACK.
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
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position and the group id is the action, as added in
        // onCreateTrackContextMenu. Item id -1 goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 is the track-info entry. The item is stored as pendingTrackItem and the progress
        // dialog is shown, and its onPrepareDialog starts the metadata fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_ID_REFRESHING);
                }
            }
            return true;
        }

        // Groups 1 to 3 check the write-settings permission first and the storage permission
        // second, inside requestTrackAsSound. The group number doubles as the sound code those
        // methods expect.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestTrackAsSound(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestTrackAsSound(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestTrackAsSound(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Share text comes from the item's title, details and URL. With no
                            // usable text it falls back to "listening to" plus the app name. A
                            // missing item or playlist shows a toast and sends nothing.
                            String sharingText = buildNowPlayingText(audioItem);
                            if (sharingText.length() == 0) {
                                sharingText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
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
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one, and a later download could replace an earlier download's
                        // play request.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Plays the track once the download has finished.
                        Intent playIntent = new Intent("com.pridetia.germanyradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio94777_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.germanyradio.extra.TITLE", title);
                        }
                        // A separate PendingIntent to reload the saved playlist travels inside the
                        // play intent together with the playlist id and the manager prefix.
                        Intent loadIntent = Radio94777_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_MANAGER_PLAYLIST_FILENAME);
                        playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent starts the service with AUTOPLAY true and the play
                            // PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                downloadIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues a plain download with no autoplay, either directly or through a
                        // DOWNLOAD intent with AUTOPLAY false. Live streams and items that are not
                        // downloadable are skipped.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            downloadIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOADING_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Cached and streamed play share playTrack, so the choice between them is left to the
            // service.
            case CONTEXT_MENU_PLAY_CACHED:
            case CONTEXT_MENU_STREAM:
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only when that row is the service's current track in this
                // playlist. For any other row the menu choice does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_RESTART:
                // Restarting the current track resets the service position and the cached
                // progress. For another track only the cached progress is reset, which needs the
                // cache service. The rows redraw only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletion goes directly to a bound cache service, or otherwise through a
                        // DELETE intent that carries the item's uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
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

    /**
     * Hold a sound request, a menu code and a track index, across permission dialogs and the
     * settings screen. -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request codes 1 to 3 are the sound codes from requestTrackAsSound. Each maps to its
        // RingtoneManager type and acts on the stored track only if the first result is a grant.
        // The pending fields are cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // After the settings screen the permission is checked again. Without it the request is
        // dropped. With it, and with both pending values set, the storage-permission step runs
        // next.
        if (requestCode == STATUS_PICK_SOUND) {
            if (!canWriteSettings()) {
                // Clear any pending track from the first permission we asked for.
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            } else if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
                requestTrackAsSound(pendingRequestCode, pendingRequestTrack);
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Dialog content, filled by showTrackInfo, shown by onPrepareDialog, and saved and restored
     * with instance state so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    int trackInfoScrollY;

    private boolean canWriteSettings() {
        // Below API 23 the app can always write system settings, so the settings screen is needed
        // only from Android M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Kept so that onPrepareDialog can fill the inflated layout and onSaveInstanceState can read
     * its scroll position.
     */
    private View trackInfoView;
    boolean showingTrackInfo;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is always shown as an action when it is visible. The refresh item stays
        // only when needRefreshAction is set, and its reference lets pending progress appear now.
        if (shareMenuVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }

        } else {
            refreshMenuItem = null;
            // Don't show the refresh button if the remote playlist was not configured.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean supRetVal = super.onPrepareOptionsMenu(menu);
        return supRetVal;
    }

    volatile String lastFailedHtml;

    /**
     * True for a non-null uri that differs from lastFailedHtml. For a live stream whose uri equals
     * it, onPrepareDialog skips the network fetch and shows the dialog without stream details.
     */
    private boolean isNewFailedHtml(String html) {
        return html != null && !html.equals(lastFailedHtml);
    }

    /**
     * The item whose info is being fetched. It is saved as a parcelable, and its presence on
     * restore marks a fetch that was in progress.
     */
    AudioItem pendingTrackItem;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // Handled items return true. Unhandled ones, the shuffle items included, fall through to
        // the superclass.
        boolean successful = true;
        switch (item.getItemId()) {
            case R.id.share:
                String sharingText = "";
                // The service's current track comes first. Its now-playing text is used unless it
                // equals no_track, and a remote item's URL is appended after a space. Without a
                // service track, the playlist's current item is used. Example: no title and no
                // current item fall back to "listening to" plus the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            sharingText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (sharingText.length() > 0) {
                            sharingText += " ";
                        }
                        sharingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (sharingText.length() == 0) {
                    sharingText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
                startActivity(shareIntent);
                break;

            case R.id.refresh:
                // The list position is saved before the expansion, so refreshPlaylistAdapter can
                // scroll back to it once PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                successful = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                successful = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    successful = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    successful = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    successful = false;
                }
                break;

            default:
                successful = false;
                break;
        }

        if (!successful) {
            successful = super.onOptionsItemSelected(item);
        } else {
            successful = true;
        }
        return successful;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                {
                    // The inflated view is kept in trackInfoView. onCreateDialog runs once per id
                    // until removeDialog, so onPrepareDialog fills this same view each time.
                    LayoutInflater layoutInflater = LayoutInflater.from(this);
                    trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                    return new android.support.v7.app.AlertDialog.Builder(this)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialogInterface) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }

            case DIALOG_ID_REFRESHING:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog stops the fetch and drops the pending item.
                    // removeDialog makes the next showDialog build a new dialog, which starts a
                    // new fetch.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (currentMetadataTask != null) {
                                currentMetadataTask.cancel(true);
                                currentMetadataTask = null;
                                pendingTrackItem = null;

                                removeDialog(DIALOG_ID_REFRESHING);
                            }
                        }
                    });
                    return progressDialog;
                }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The metadata task in flight. It is set in onPrepareDialog and cleared by showTrackInfo, by
     * cancelling the dialog and by onDestroy.
     */
    TrackInfoTask currentMetadataTask;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog, so the track-info content is filled here
        // rather than in onCreateDialog.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                // The dialog is filled only while it is meant to be shown and its view exists.
                // Each of artist, album, year, stream info and description shows its heading,
                // divider and text when non-empty, and hides all three otherwise.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                    TextView textView;
                    View view1;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String trackText = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        textView.setText(trackText);
                    }
                    View view;
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    view1 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view1 != null) {
                            view1.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    view1 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view1 != null) {
                            view1.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    view1 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view1 != null) {
                            view1.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view1 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view1 != null) {
                            view1.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    view1 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied in a post, so it takes effect
                                // after the new text has been laid out. Scrolling at once could be
                                // clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (view1 != null) {
                            view1.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                break;

            case DIALOG_ID_REFRESHING:
                // Starts the fetch for the stored item. A live stream uses the stream-info task,
                // but only for a uri that differs from lastFailedHtml. An asset item uses
                // AssetInfoTask, and any other item uses RemoteInfoTask. Each result comes back
                // through a listener bound to this activity and the item.
                AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewFailedHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;

                            final AudioItem finalItem = audioItem;
                            ShoutcastInfoTask.ResultListener infoListener =
                                    new Radio94777ResultListener(this, finalItem);
                            ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(infoListener);
                            currentMetadataTask = shoutcastInfoTask;

                            shoutcastInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;

                        final AudioItem finalItem1 = audioItem;
                        TrackInfoCallback onMetadataAvailableListener =
                                new Radio94777TrackInfoCallback(this, finalItem1);

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(onMetadataAvailableListener);
                            currentMetadataTask = assetInfoTask;

                            // Asset tracks are opened relative to the playlist folder. Example:
                            // folder "music" and uri "a.mp3" open "music/a.mp3". An empty or null
                            // folder opens the uri as given.
                            try {
                                String trackName = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    trackName = folder + "/" + trackName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(trackName);

                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});

                            } catch (IOException e) {
                                // On failure the fetch state is cleared, and the progress dialog
                                // gives way to the track info with the title and description only.
                                e.printStackTrace();

                                currentMetadataTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Radio94777ShowInfoRunnable(this, finalItem1));
                                }
                            }

                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(onMetadataAvailableListener);
                            currentMetadataTask = remoteInfoTask;

                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed through a post rather
                    // than while it is being prepared, and a toast says the track info is
                    // unavailable.
                    if (handler != null) {
                        handler.post(new Radio94777TrackInfoFailure(this));
                    }
                }
                break;

            default:
                return;
        }
    }

    /**
     * The fetch state is cleared at once. The dialog work is posted to the handler, which removes
     * the progress dialog, fills the fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        currentMetadataTask = null;
        pendingTrackItem = null;

        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_ID_REFRESHING);

                    // No info at all, or the ShoutcastInfo.empty() result (compared by reference),
                    // shows only the item title with an empty stream section.
                    boolean safelyBadFile = shoutcastInfo == null
                            || shoutcastInfo == ShoutcastInfo.empty();

                    if (safelyBadFile) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String LINE_SEPARATOR = System.getProperty("line.separator");

                        // A non-zero status shows as online, and 0 as offline. The listener counts
                        // and the bitrate are formatted into separate lines.
                        String status = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners));
                        String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners));
                        String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners));
                        String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));

                        // Example: a stream titled "Radio" and playing "Song" gives "Radio", two
                        // line separators, then "Song". An empty song title leaves the item title
                        // alone.
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                                ? audioItem.title + LINE_SEPARATOR + LINE_SEPARATOR + shoutcastInfo.getSongTitle()
                                : audioItem.title;
                        trackInfoShoutcast = status + LINE_SEPARATOR +
                                currentListeners + LINE_SEPARATOR +
                                peakListeners + LINE_SEPARATOR +
                                maxListeners + LINE_SEPARATOR +
                                bitrate;
                    }

                    // This path has no artist, album or year, so those fields are blanked and
                    // their sections hide. The scroll offset is reset to 0 for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    isNewFailedHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Any running fetch is cancelled so that its result does not arrive for a destroyed
        // activity. audioService is dropped without unbinding, since onStop already unbound.
        if (currentMetadataTask != null) {
            currentMetadataTask.cancel(true);
            currentMetadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored. Any other index goes to playTrack, which checks it
        // against the adapter.
        if (index < 0) {
            return;
        }

        playTrack(index);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry carries the track position as its item id and its action as its group id,
        // which onContextItemSelected reads back. Nothing is added for an invalid position. The
        // ringtone entry also needs hasTelephony(), the same check that setRingtoneForTrack
        // applies.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // The track-info entry uses group 6 and is added whenever the row has an item. The
                // other entries also depend on their feature flags.
                final int always = 6;
                menu.add(always, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                final int ringtone = 1;
                menu.add(ringtone, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                final int notification = 2;
                menu.add(notification, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                final int alarm = 3;
                menu.add(alarm, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                final int share = 4;
                menu.add(share, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean shareMenuVisible = true;

    private boolean hasTelephony() {
        // Only a TelephonyManager that reports PHONE_TYPE_NONE means no telephony. A missing
        // manager counts as telephony being present.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void setContentView() {
        // The superclass calls this hook to set the content layout. The control stub, recycler and
        // ad container used in onCreate must therefore exist in audio_main.
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * doInBackground and onPostExecute read through this reference without a null check, so it
         * must be assigned before execute.
         */
        Radio94777 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Whether the cache is enabled and whether auto-download is on are read once per
                // pass.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, a placeholder item is used. Every use of
                    // isCurrent is paired with playingThisPlaylist, so the placeholder never marks
                    // a row as current.
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Each tracked item is brought in line with its file. An item
                                // marked cached whose file is gone, or whose cache is disabled, is
                                // unmarked. A DOWNLOADED item not yet marked is marked if its file
                                // exists, and otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setInCache(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setInCache(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. Any other service state leaves
                            // it as it is.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the cached flags are reconciled. Rows that already
                    // agree with their files are skipped by continue, so changed is set only after
                    // a write.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setInCache(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setInCache(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when the pass finished without being cancelled and
            // actually changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
