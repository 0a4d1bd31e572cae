/*
 * Runs one radio screen. It shows a fixed track list, drives playback through a bound
 * AudioService, and reacts to local broadcasts from the audio service, the ringtone service and
 * this screen's playlist manager service. onCreate either builds the playlist at once from
 * resource arrays or asks the playlist manager to load or expand it. In the second case the result
 * arrives later in PlaylistManagerReceiver, which installs the playlist, hands it to the audio
 * service and builds the list. onStart binds the service and registers the receivers, and onStop
 * undoes both after saving the playlist. Whichever of the service connection or setupTrackList
 * first sees both a playlist and a service consumes any pending autoplay request, and context menu
 * groups route to track info, sound setting, sharing and cache actions.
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
import android.text.format.DateUtils;

public class Radio94772 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Shared by every instance of this screen. isParentReachable asks it, with the "material" key,
     * whether the toolbar may offer navigation up to a parent screen.
     */
    private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();

    private static boolean enabled = true;

    /**
     * -1 means the accent colour has not been resolved yet; onCreate fills it from AppUtils. It is
     * then passed to AppUtils.getAppName when a share falls back to the app name.
     */
    int accentColor = -1;

    /**
     * Primary colour from the toolbar swatch. onToolbarSwatchReady stores it and uses it as the
     * background of the music controls.
     */
    private int toolbarColor;
    /**
     * pendingRequestCode and pendingTrackIndex remember a sound-setting request (1 ringtone, 2
     * notification, 3 alarm, plus the row) while a permission dialog or the system settings screen
     * is open. -1 in either field means nothing is pending, and every outcome path resets both to
     * -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from the storage permission request codes 1 to 3, so the two callbacks never confuse each
     * other.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Re-read from PodcastPreferences on each onStart, so a player type changed elsewhere is
     * picked up when the screen returns.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the current toast instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Colour used to tint the play, pause and stop buttons and the title and time text.
     * applyThemeColor overwrites it whenever a colour is passed in or the toolbar theme resolves.
     */
    private int themeColor = -536870913;

    /**
     * Derived in applyThemeColor from themeColor and the toolbar theme's secondary colour. It
     * equals themeColor when no toolbar theme resolves.
     */
    private int themeAccentColor = -536870913;

    /**
     * These flags gate the ringtone, notification and alarm entries of the track context menu and
     * the matching handlers in onContextItemSelected. As set here, only the share entry and the
     * track info entry appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu keeps the toolbar share action and forces it onto the bar;
     * when false, it removes the action.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Set by audioServiceConnection once the binder arrives and cleared in onDestroy. It is not
     * cleared on disconnect, so most callers null-check it before each use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate so it exists before onStart registers the three receivers and before
     * onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and nulled in onStop. The
     * progress code falls back to updating only the time text while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * serviceBound turns true only in onServiceConnected. bindingRequested turns true as soon as
     * bindService is called, so onStart does not bind twice and onStop still unbinds when the
     * connection has not arrived yet.
     */
    private boolean serviceBound;
    private boolean bindingRequested;
    /**
     * Last text put into the track title view. It is kept even when the view is missing, saved
     * under StatusText, and shown again in onCreate after recreation.
     */
    private String statusText;

    /**
     * Visibility the next blinker tick applies to the time view. Each tick flips it, so the time
     * text blinks while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, which is the UI thread. Task callbacks post
     * dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second. The position goes to the seek bar when there is one and
     * always to the time text, and -1 (no position) shows as "0:00". The runnable re-posts itself
     * only while the service reports playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
        if (audioService != null) {
        if (seekBar != null) {
        int pos = audioService.getPosition();
        // The seek bar receives the raw value even when it is -1, and only the text is replaced
        // with "0:00".
        if (pos != -1) {
        seekBar.setProgress(pos);
        setCurrentTimeText(TimeFormatter.format(pos));
        } else {
        seekBar.setProgress(pos);
        setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
        }
        } else {
        // Without a seek bar only the time text is refreshed, and the next tick is scheduled on
        // the time view instead.
        int pos = audioService.getPosition();
        if (pos != -1) {
        setCurrentTimeText(TimeFormatter.format(pos));
        } else {
        setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
        currentTimeView.postDelayed(progressUpdater, 1000);
        }
        }
        }
        }
    };

    /**
     * The playlist this screen shows. It is swapped for the service's own object when both
     * describe the same playlist, and replaced when the playlist manager broadcasts a loaded or
     * expanded playlist.
     */
    private Playlist playlist;
    /**
     * True when the playlist comes from the manager service. It decides whether
     * onCreateOptionsMenu keeps the refresh action and is kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner is wanted before the options menu exists. onCreateOptionsMenu
     * starts the spinner once the refresh item is available, and the flag is saved with the
     * instance state.
     */
    private boolean progressPending;
    /**
     * autoPlayPending asks for row 0 on a fresh launch that did not come from a notification.
     * autoPlayTrack holds a row requested by the launching intent, or -1. Both are cleared by the
     * first autoplay check that has both a playlist and a service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * These fields hold the track info dialog's state and text. onSaveInstanceState saves them and
     * onCreate restores them, so dialog 2 can be rebuilt with the same content and scroll offset
     * after recreation.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackInfoItem;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last stream whose metadata request returned nothing. isNewUrl compares against it
     * so the same stream is not queried again. The field is volatile because the metadata callback
     * writes it.
     */
    volatile String lastFailedUrl;
    TrackInfoTask trackInfoTask;
    /**
     * True when the resource arrays describe a playlist that the manager service must load or
     * expand, instead of one built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set while the framework gathers non-configuration state and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * The blinker's tick toggles the time view's visibility. It is started when playback of this
     * playlist is paused and stopped again on Preparing, Playing and Stopped.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Bound cache service, or null. Cache actions call it directly when present and otherwise
     * start AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoadTask pendingCallback;

    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Adopts the bound service, syncs the controls, then reconciles playlists and runs any pending
     * autoplay. Reconciling happens only when a playlist already exists; otherwise the autoplay
     * request waits for setupTrackList.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder holds a reference to the service object, and the service is taken from
            // it. This works only because the service is bound in the same process.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            syncPlaybackUi();

            // Reconnecting while this playlist is paused resumes the blinking time display.
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The same test as in setupTrackList: autoplay only while stopped, or paused on
                // another playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // A service playlist that is null or empty counts as none. A non-empty one that
                // describes a different playlist is left in place, and this screen keeps its own.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // There is an active playlist. If it matches this one, sync it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Sharing the service's object keeps the current index and playback state
                        // the same on both sides. The adapter is pointed at the same object so the
                        // rows reflect them.
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        // Also update the track list if it needs it.
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        // The adapter may not exist yet if setupTrackList has not run;
                        // setupTrackList then creates it from the adopted playlist.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // There's no active playlist on the service, so start this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // An explicit row from the launching intent wins over the default row 0. Both
                // requests are cleared whether or not playback starts, so setupTrackList will not
                // repeat them. Example: the intent asks for row 4 while the service is playing
                // this playlist, so nothing starts and autoPlayTrack returns to -1.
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
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference, so later calls
            // still reach that object until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Once connected, the cache service is given the two cache file names this screen uses. A
     * disconnect also forgets any pending cache callback.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio94772_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // A callback queued for the old connection cannot be delivered after a disconnect.
            pendingCallback = null;
        }
    };

    /**
     * Resolves the shuffle mode in a fixed order: the PLAYLIST_MODE preference written by
     * setShuffleMode, then this playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getAudioPreferences();
        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        String storedMode = (sp != null) ? sp.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }

        // The fallbacks run only when no preference is stored. Example: no preference and no
        // playlist yet but a bound service in SHUFFLE gives SHUFFLE.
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

    /**
     * Loaded and expanded playlists are always given this repeat mode, OFF, when
     * PlaylistManagerReceiver installs them.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)". A shareable stream
     * then gets a space and its URL. With no title, only the URL is used. Non-empty text is
     * wrapped in the listening_to string; with neither, "" is returned.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Stays empty when the item is null or has neither a title nor a URI, which the caller
        // treats as "share the app name instead".
        String nowPlaying = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                // A track is loaded, and has a name.
                nowPlaying = audioItem.title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                // A field counts as present only when it is non-null and non-empty.
                boolean haveArtist = (artist == null || artist.length() <= 0) ? false : true;
                boolean haveAlbum = (album == null || album.length() <= 0) ? false : true;
                boolean haveYear = (year == null || year.length() <= 0) ? false : true;

                if (haveArtist || haveAlbum || haveYear) {
                    // Present fields are joined with ", " in artist, album, year order. Example:
                    // album "B" and year "2001" without an artist give " (B, 2001)".
                    String details = " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += (", " + album);
                        }
                        if (haveYear) {
                            details += (", " + year);
                        }
                    } else if (haveAlbum) {
                        details += album;
                        if (haveYear) {
                            details += (", " + year);
                        }
                    } else if (haveYear) {
                        details += year;
                    }
                    details += ")";

                    nowPlaying += details;
                }

                // Streams also get their url appended
                if (audioItem.isRemote()) {
                    // The space is added only when text precedes the URL. With a title present,
                    // the text is never empty here.
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }

            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                // An item without a title uses only its URI, whether or not it is remote.
                nowPlaying = audioItem.uri;
            }
        }

        // Example: with text "Song (A, 1999)", the listening_to format string is applied to it.
        // With an empty string, "" comes back unchanged.
        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Stores the request first, because a permission prompt answers asynchronously and the answer
     * handlers read the stored row. With storage permission already granted, the sound is set at
     * once and the request is cleared.
     */
    private void setTrackAsSound(int menuActionCode, int trackIndex) {
        pendingRequestCode = menuActionCode;
        pendingTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE is needed before SetRingtoneService is started. Without it, the
        // method returns early and leaves the pending request in place for the permission
        // callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Tell user why we need to write to external storage
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the menu action code (1, 2 or 3), which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Radio94772.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, drops the request so a
                                // later grant cannot act on a stale row.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Need to ask for permission. We'll get a response.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        menuActionCode);
            }
            // The sound is set later, in onRequestPermissionsResult, if the user grants access.
            return;
        }

        // Permission is granted. Continue as usual.
        switch (menuActionCode) {
            // 1, 2 and 3 map to the ringtone, notification and alarm types. Any other code does
            // nothing.
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The request is complete, so the pending pair is cleared.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The mode is applied to the service, this playlist and the REPEAT_MODE preference in turn.
     * commit writes the preference synchronously. The menu path passes a null message, so it
     * changes the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Missing preferences or editor only skip the persisting step; the in-memory changes above
        // still apply.
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // An empty or null message shows nothing.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Finds the time view lazily, because the controls are inflated from a stub and the view may
     * not exist at first use.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records which row is at the top of the list so setupTrackList can scroll back to it. When no
     * row is fully visible, NO_POSITION is stored as 0.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // These are this activity's private preferences, separate from the audio preferences
            // that hold the playlist and repeat modes.
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to write the playlist to Radio94772_playlist.json. The
     * playlist travels through a static holder on the manager class, not the intent, and it is set
     * before the service is started.
     */
    private void savePlaylist() {
        // Launch the playlist manager service
        Intent serviceIntent = new Intent("com.pridetia.germanyradio.Radio94772.PlaylistManager.action.SAVE",
                null,
                this,
                Radio94772_PlaylistManager.class);
        serviceIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94772_playlist.json");
        Radio94772_PlaylistManager.setCurrentPlaylist(playlist);

        // Execute the intent
        startService(serviceIntent);
    }

    /**
     * Starts a rebuild of the playlist from the four resource arrays. The holder receives a
     * skeleton playlist with path, modes and owner class, and the intent carries the array IDs.
     * SAVE_AFTER_EXPANDING asks for the result to be saved too. The outcome comes back as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // Launch the playlist manager service
        Intent serviceIntent = new Intent("com.pridetia.germanyradio.Radio94772.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio94772_PlaylistManager.class);

        // The skeleton uses the same path as the playlist built inline in onCreate. Its shuffle
        // mode follows getPlayMode, and repeat is OFF.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio94772/radio_playlist_464467_504518_94772";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio94772_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94772_track_files);
        serviceIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94772_track_titles);
        serviceIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94772_track_descriptions);
        serviceIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94772_track_types);
        serviceIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94772_playlist.json");
        serviceIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Execute the intent
        startService(serviceIntent);
        // Shows the refresh spinner, or marks it pending until the menu exists. PLAYLIST_EXPANDED
        // or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, distinct from
     * getPreferences, which holds the list position and playback snapshot.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pridetia.germanyradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio94772_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The helper decides, with the "material" key, whether up-navigation applies.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saving the list position on every pause lets setupTrackList restore it after the activity is
     * recreated or restarted.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        // Cleared after each pause; only onRetainCustomNonConfigurationInstance sets it.
        retainingConfig = false;
    }

    /**
     * Called during a configuration change, so the flag marks that the activity is being kept for
     * recreation.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 is the progress dialog shown while info is
     * fetched. Each is created once and reused, and the fetch itself happens in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll position.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Cancelling the progress dialog also cancels the running info task.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only a running task is cancelled. The pending item is cleared so
                        // onSaveInstanceState will not restore a fetch in progress.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Removing the managed dialog makes the next showDialog(3) create a
                            // new one.
                            removeDialog(3);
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
     * Fills the info dialog from the trackInfo fields before it shows, or starts a fetch when the
     * progress dialog is shown. A section whose text is null or empty has its heading, divider
     * line and text hidden.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Prepares only while an info result is being shown, so a dialog restored without data
            // is not filled.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable because the text has
                        // not been laid out yet when the dialog is prepared.
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Each showDialog(3) starts a fetch for pendingTrackInfoItem. With no item, a toast is
            // posted instead.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams get stream metadata, unless this URL already failed, in which case
                // the dialog opens straight away with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        ShoutcastInfoTask.ResultListener callback = new ShoutcastInfoTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo shoutcastInfo) {
                                // A null result marks the URL as failed so the next request skips
                                // the network. Empty metadata is substituted so the dialog still
                                // opens.
                                if (shoutcastInfo == null) {
                                    lastFailedUrl = item.uri;
                                    shoutcastInfo = ShoutcastInfo.empty();
                                }
                                showTrackInfo(item, shoutcastInfo);
                            }

                            @Override
                            public void onError(String url, int status) {
                            }
                        };

                        trackInfoTask = new ShoutcastInfoTask(callback);
                        trackInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Non-stream items get info from an asset or remote task. The callback ignores
                    // the returned info and shows only the item's own fields.
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, null);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty. Example: folder "radio" and file "a.mp3" give
                            // "radio/a.mp3", while a null or empty folder leaves "a.mp3".
                            String assetFilename = (folder != null && !"".equals(folder)) ?
                                    folder + "/" + filename : filename;
                            AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioex) {
                            // An asset that cannot be opened clears the fetch state, and a toast
                            // naming the track is posted.
                            ioex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Radio94772.this, getString(R.string.failed_get_track_info,
                                                item.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any item that is neither a live stream nor an asset is fetched by URI.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // The toast is posted through the handler rather than shown during dialog
                // preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getString(R.string.no_track_selected));
                        }
                    });
                }
            }
        }
    }

    /**
     * False for a null URL and for the URL that last failed. Example: after a failure on URL U,
     * isNewUrl(U) is false, and any other URL gives true.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastFailedUrl)) ? true : false;
    }

    /**
     * Turns a fetch result into the info dialog. The fetch state is cleared at once, and the view
     * work is posted to the handler because callers may be task callbacks. Artist, album and year
     * are always blanked here, so those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        final AudioItem item = audioItem;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastStatus = "";
                    // Only a real metadata object builds the status block; ShoutcastInfo.empty()
                    // is compared by identity and treated like null.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newLineChar = System.getProperty("line.separator");
                        // A current song title is placed under the track title after a blank line.
                        // Example: "Station" and "Song" give "Station", two line breaks, then
                        // "Song".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLineChar + newLineChar + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // Any non-zero status reads as online. The lines that follow fill the
                        // current and unique listener counts, peak, maximum and bitrate into their
                        // format strings.
                        builder.append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(newLineChar).append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
                        builder.append(newLineChar).append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
                        builder.append(newLineChar).append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
                        builder.append(newLineChar).append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
                        shoutcastStatus = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Fields are set before showDialog(2) because onPrepareDialog reads them.
                    trackInfoShoutcast = shoutcastStatus;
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

    /**
     * Applies the mode to this playlist and to the service's playlist (which may be the same
     * object), then persists it under PLAYLIST_MODE. getPlayMode reads that preference first from
     * then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // Each side is updated only if it exists.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Inflates the radio controls, wires the buttons and list, restores saved state and decides on
     * autoplay. It then gets the playlist either by building it inline or by asking the manager
     * service, depending on what the resource arrays need and whether the manager is busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio94772_activity_title);

        // The controls come from a stub. If inflation yields no view, the stub is hidden.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID makes the inflated controls keep the IDs from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is registered once here; onClick tells them apart by view ID.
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

        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // -1 marks an accent colour that has not been resolved yet.
        if (accentColor == -1) {
            // Resolved only once per instance, because the field starts at -1.
            accentColor = AppUtils.getAccentColor(this);
        }

        // True when a track-info fetch was running when the state was saved. It lowers the
        // playlist age limit passed below.
        boolean recreating = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null parcel means a fetch was interrupted. onPrepareDialog restarts it from
            // pendingTrackInfoItem when the progress dialog is shown again.
            if (pendingTrackInfoItem != null) {
                recreating = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title shown before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The launching intent may ask to autoplay a track.
        boolean launchedExternally = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the intent asked for no specific row.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            launchedExternally = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch not started from a notification autoplays row 0. Example: after a
        // rotation, savedInstanceState is non-null, so autoPlayPending is false.
        autoPlayPending = (savedInstanceState == null && !launchedExternally) ? true : false;

        // When the manager is idle, the playlist is obtained now. Otherwise the current load or
        // expand is left to finish and broadcast its result.
        if (!Radio94772_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio94772_track_types,
                    R.array.Radio94772_track_files);

            // Manager-backed playlists are requested through loadPlaylistIfStale. The result
            // arrives in PlaylistManagerReceiver, not here.
            if (playlistExpandable) {
                needRefreshAction = true;
                // DAY_IN_MILLIS is 86,400,000 ms. While a dialog shows or a fetch is being
                // restored, an age limit of 0 is passed instead.
                long ageMilliseconds = (showingTrackInfo || recreating) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylistIfStale(ageMilliseconds);
            } else {
                // Plain playlists are built synchronously from the four resource arrays, so the
                // list can be set up immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio94772/radio_playlist_464467_504518_94772";

                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Radio94772_track_files,
                        R.array.Radio94772_track_titles,
                        R.array.Radio94772_track_descriptions,
                        R.array.Radio94772_track_types);
                // Same settings as the expand path: automatic source, stored shuffle mode, repeat
                // OFF, and this class as owner.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlayMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                // The service may not be bound yet, in which case autoplay waits for
                // onServiceConnected.
                setupTrackList();
            }
        } else {
            // After recreation the restored flags are kept. Only a fresh start recomputes whether
            // the playlist is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio94772_track_types,
                        R.array.Radio94772_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If we were in the middle of expanding the list, continue the refresh behavior.
            if (Radio94772_PlaylistManager.isExpanding(this)) {
                // Keeps the spinner going for an expand still in progress; PlaylistManagerReceiver
                // stops it.
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Binds the audio service once, registers the three receivers each guarded against double
     * registration, and refreshes the controls. On first start the refresh has no effect because
     * the service has not connected yet.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The binding request stays marked until onStop, so repeated starts before the connection
        // arrives do not bind again.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;

            Intent serviceIntent = new Intent("com.pridetia.germanyradio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);

            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
            // audioServiceConnection.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receives state, now-playing text, position, track change and error broadcasts from the
        // audio service.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.germanyradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.germanyradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.germanyradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.germanyradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.germanyradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter ("com.pridetia.germanyradio.Radio94772.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.germanyradio.Radio94772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.germanyradio.Radio94772.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.germanyradio.Radio94772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.germanyradio.Radio94772.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // On a restart with the service still bound, this brings the controls up to date at once.
        syncPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only manager-backed playlists refresh here. An EXPANDED status triggers a new expand, and a
     * SAVED status reloads the saved file if it is more than a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // The ad refresh is also limited to manager-backed playlists.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus currentStatus = Radio94772_PlaylistManager.readStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (currentStatus == PlaylistStatus.SAVED) {
                // An age limit of one day, 86,400,000 ms.
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back, so the info dialog, a running fetch, the refresh
     * state and the status text survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is running; onCreate uses its presence to set recreating.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog so the description reopens at the same
        // place.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Keeps a requested spinner, the refresh action and the playlist source across recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the playlist, cancels the cache task, unbinds the service, unregisters the receivers
     * and drops view references. Each receiver field is nulled so onStart registers a fresh one.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // if we're saving or expanding, don't save the file just yet.
        if (playlistExpandable && !Radio94772_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding; an expand saves its result
            // itself.
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindingRequested covers a bind whose connection has not arrived yet, so that binding is
        // also released.
        if (serviceBound || bindingRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // syncPlaybackUi sets the title only while trackTitleView is null, so clearing it makes
        // the next sync refresh the title.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so a later menu creation does not restart the spinner.
        stopRefreshProgress();
    }

    /**
     * Cancels any info fetch so its callback does not show a dialog for a finished activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Each entry encodes its action in the group ID and the row in the item ID, which
     * onContextItemSelected decodes. Nothing is added for an invalid row.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 (track info) is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry also needs telephony hardware, as reported by hasTelephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Inflates the radio options menu, then keeps or removes the share and refresh actions
     * according to the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
        // The refresh item is kept only for manager-backed playlists. A spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            // Clearing the reference makes startRefreshProgress fall back to the pending flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles this menu's actions. Shuffle changes leave handled false, so the superclass sees
     * those items too, and any unmatched item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Always answers with the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_single:
                // Without a playlist the repeat items stay unhandled and fall through to the
                // superclass.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    switch (itemId) {
                        case R.id.repeat_mode_off:
                            mode = Playlist.RepeatMode.OFF;
                            break;
                        case R.id.repeat_mode_single:
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_all:
                        default:
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                    }

                    // A null message keeps menu changes silent, unlike the repeat indicator
                    // button.
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            // The list position is saved before the list is rebuilt, so setupTrackList can return
            // to it.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Chooses the share text in order: the service's now-playing text, then this
            // playlist's current item, then the app name.
            case R.id.share:
                String nowPlaying = "";

                // If a track is loaded in the audio service, share what's playing
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // The service's text is wrapped in listening_to unless it is empty or equals
                    // the no_track string, which is dropped.
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    } else {
                        nowPlaying = "";
                    }

                    // For a stream, the URL is appended even when the text was dropped. Example:
                    // with no usable text, the result is the URL alone.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        // It's a stream, so add the url.
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // We have a playlist with a current track. Share that...
                    AudioItem audioItem = playlist.getCurrentItem();
                    // Used only when no track is loaded in the service but this playlist has a
                    // current row.
                    nowPlaying = buildNowPlayingText(audioItem);
                }

                // Falls back to the app name when nothing else produced text.
                if (nowPlaying.length() == 0) {
                    // If nothing was loaded, just share the station name.
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);

                handled = true;
                break;
            // Stop is sent as a service command rather than called directly, so the service
            // handles it like any other stop request.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Play hands this playlist to the service before sending the play command. Previous and next
     * go to the service only when it holds this playlist; otherwise they move this playlist's own
     * index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", currentIndex);
                    serviceIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // Nothing plays here; only the highlighted row changes.
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles on getPlayMode's resolved value and shows a toast naming the new state.
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF. Each press moves OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when asked for and the service is
     * playing this playlist.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // Only show the pause button while this playlist is playing
        showPause = (showPause && isPlayingThisPlaylist()) ? true : false;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is stored even if the view cannot be found yet, so it can be saved and shown again
     * later.
     */
    private void setTrackTitle(String msg) {
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    /**
     * Plays a row through the service. The index is set on this playlist first. The item is taken
     * from the adapter, so with no adapter or no service nothing is sent.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        // The service is given this playlist with auto-resume off before the play command carrying
        // the row.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            serviceIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Forces the next syncPlaybackUi to rewrite the title for the new track.
            trackTitleView = null;

            // When the service is not bound, binding again lets onServiceConnected sync the
            // controls; otherwise they are synced now.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Creates or updates the adapter for the current playlist, scrolls to the saved row, and runs
     * any pending autoplay. The autoplay step applies the same stopped-or-paused-elsewhere test as
     * the service connection.
     */
    private void setupTrackList() {
        if (trackList == null) {
            return;
        }

        // Create or update the adapter
        if (trackList.getAdapter() == null) {
            // The activity acts as context and as both the click and context-menu listener for
            // rows.
            trackList.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio94772));
        } else {
            PlaylistAdapter pda = (PlaylistAdapter)trackList.getAdapter();
            if (pda != null) {
                pda.setPlaylist(playlist);
            }
        }

        // Scroll track list to where it was before.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Uses the row saved by savePlaybackPosition, or 0 when none is stored.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay waits until both the playlist and the service exist; the service connection
        // repeats this check.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The explicit row is dropped whether or not it was played.
                autoPlayTrack = -1;
            } else {
                // With no autoplay pending, the method returns here and leaves autoPlayPending as
                // it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }

            // Reached after either autoplay branch, so a request is consumed at most once.
            autoPlayPending = false;
        }
    }

    /**
     * Explains the need for the system write-settings permission. OK opens that settings screen
     * for this app, and the answer arrives in onActivityResult. Cancel or dismiss drops the
     * pending request.
     */
    private void setTrackAsSoundCheckWriteSettings(int menuActionCode, int trackIndex) {
        pendingRequestCode = menuActionCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The URI names this app's own package so the settings screen opens on its
                        // entry.
                        intent.setData(Uri.parse("package:com.pridetia.germanyradio"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before Android M the check does not exist, so the answer is always true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Returning from the settings screen retries the stored request if writing is now allowed. The
     * retry may still stop to ask for storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After getting write settings permission, try the menu command again.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            // Are we allowed to write ringtones?
            if (canWriteSettings()) {
                // We're allowed. Set the sound.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setTrackAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // If we're not allowed now, try again later if user selects it again.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the sound requests from setTrackAsSound. An empty result array, as on an
     * interrupted request, or a denial sets nothing. The pending pair is cleared after every
     * result, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Names the sound type for messages. Only the three supported types are accepted.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // We only support these types, so throw an exception if something else is requested
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * One listener serves both buttons and receives BUTTON_POSITIVE or BUTTON_NEGATIVE to tell
     * them apart. Dismissing the dialog by cancelling calls cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
     * valid and that it is not a live stream. A ringtone also requires telephony. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only
                        // ringtones are refused.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item ID is the row and the group ID the action. An ID of -1 carries no row and goes
     * straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Group 6 stores the item and shows the progress dialog, whose preparation starts the
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings access is checked first. Without it, the user is sent to the
                    // settings screen and the request is retried on return.
                    if (canWriteSettings()) {
                        setTrackAsSound(1, index);
                    } else {
                        setTrackAsSoundCheckWriteSettings(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(2, index);
                    } else {
                        setTrackAsSoundCheckWriteSettings(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(3, index);
                    } else {
                        setTrackAsSoundCheckWriteSettings(3, index);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Same text as the toolbar share for an item, with the app name used
                            // when the item gives no text.
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                // Nothing was loaded, so just share the station name.
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                return true;
            // Group 11 caches a downloadable, non-stream track and plays it once cached. It packs
            // a play intent for AudioService into a PendingIntent handed to the cache service.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct, since
                        // PendingIntents that differ only in extras would otherwise match the same
                        // one.
                        int requestId = IdGenerator.next();

                        Playlist currentPlaylist = playlist;

                        // Create the intent to play the track once it's cached
                        String trackTitle = audioItem.title;
                        Intent trackIntent = new Intent("com.pridetia.germanyradio.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        trackIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", index);
                        trackIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            trackIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        trackIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio94772_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            trackIntent.putExtra("com.pridetia.germanyradio.extra.TITLE", trackTitle);
                        }

                        // Intent to reload this activity's playlist
                        Intent rebuildIntent = Radio94772_PlaylistManager.createLoadIntent(this, "Radio94772_playlist.json");
                        // Also includes a PendingIntent that reloads this screen's saved playlist
                        // file, with its own fresh request code.
                        trackIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), rebuildIntent, 0));

                        PendingIntent trackPending = PendingIntent.getService(this,
                                requestId,
                                trackIntent,
                                0);

                        // Without a PendingIntent nothing is queued; the user is told the service
                        // could not be started.
                        if (trackPending == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service takes the request directly; otherwise the same
                        // request goes out as a start-service intent with autoplay extras.
                        if (audioCacheService != null) {
                            // queue it, and play it when it downloads
                            audioCacheService.download(audioItem.uri,
                                    false,
                                    true,
                                    trackPending);
                        } else {
                            Intent downloadIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT", trackPending);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Group 12 downloads without playing; the intent path sets AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Group 13 cancels only through a bound cache service; otherwise it does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause applies only when the service holds this playlist and the row is its current
            // track.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                return true;
            // Group 18 restarts a track from the beginning. For the current track of this
            // playlist, the service position is reset and the cached progress set to 0. For
            // another row, only the cached progress is reset, and only when the cache service is
            // bound.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean processed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        processed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
                        processed = true;
                    }

                    // The list is redrawn only if something was reset.
                    if (processed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Group 19 deletes the cached file, directly or through a start-service intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    // Moves the service to the new playlist, keeping its current track selected where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the new playlist is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // A service playlist that matches the current one is passed through. One that
                // matches neither the current playlist nor describes the new one is left in place,
                // and the method returns without handing over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the service's current item.
                    // Otherwise the current item is looked up in the new list by item, then by
                    // URI, and -1 remains if it is not found.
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
                    // An index that is not valid, such as -1, leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the rows show the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Expands the refresh action view. If the menu item does not exist yet, the request is
     * recorded in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // If we want to start the progress before the menu item is even created, use boolean.
            progressPending = true;
        }
    }

    /**
     * Collapses the refresh action view if there is one, and always clears the pending request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Set by onCreateOptionsMenu, or null when the refresh action was removed or the menu does not
     * exist yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * Syncs the controls only while the service holds this playlist. It sets the title if it is
     * not cached, the elapsed time, the once-a-second updater and the play/pause buttons.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 from the service means no position and is shown as "0:00".
                int pos = audioService.getPosition();
                setCurrentTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");

                // The polling chain starts only while playing; progressUpdater stops re-posting
                // itself once playback ends.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the playlist manager to load the saved file, passing the age limit the service should
     * accept. The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
     * expand.
     */
    private void loadPlaylistIfStale(long maxMilliseconds) {
        // Load the saved playlist.
        Intent serviceIntent = new Intent("com.pridetia.germanyradio.Radio94772.PlaylistManager.action.LOAD",
                null,
                this,
                Radio94772_PlaylistManager.class);

        serviceIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94772_playlist.json");
        serviceIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMilliseconds);
        startService(serviceIntent);
    }

    /**
     * False without a bound cache service or with a null or empty path. Otherwise the service maps
     * the cache name to a file path and the check is whether that file exists.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Negative rows are ignored; any other row is played.
     */
    @Override
    public void onItemClick(int row) {
        if (row < 0) {
            return;
        }

        playTrack(row);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * True only when the service and this playlist exist and the service's playlist describes the
     * same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) ? true : false;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE gives false.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ? true : false;
    }

    /**
     * A primary colour of -1 means no swatch, and the controls keep their background. The accent
     * colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Passing -1 makes applyThemeColor fall back to the toolbar theme.
        applyThemeColor(accentColor);
    }

    /**
     * Chooses the tint colour and applies it to the play, pause and stop buttons and to the title
     * and time text.
     */
    private void applyThemeColor(int accentColor) {
        if (accentColor == -1) {
            // No color given; take it from the toolbar theme, if there is one
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // When the toolbar theme does not resolve, themeColor keeps its previous value.
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeId));
                themeColor = accentColor;
            }
        } else {
            themeColor = accentColor;
        }

        // Starts from themeColor and is replaced by the theme's secondary colour when the theme
        // resolves.
        themeAccentColor = themeColor;
        int tintThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (tintThemeId != 0) {
            themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, tintThemeId), themeColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }

        button = (ImageView)findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pridetia.germanyradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces this one,
     * gets the default repeat mode and stored shuffle mode, is synced into the service and shown.
     * A missing saved playlist triggers an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.germanyradio.Radio94772.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or holds the previous one, and only then is the service switched to the
                // new object.
                final boolean currentIsActive = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) ?
                        true : false;
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode mode = getPlayMode();

                // The manager hands the result over through its static holder; a null result
                // leaves everything as it was.
                Playlist newPlaylist = Radio94772_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    // syncServicePlaylist runs before the list is built, so the new object already
                    // carries the service's current index and state.
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    // A loaded playlist is saved back after its modes are applied; the expanded
                    // branch below does not save.
                    savePlaylist();

                    if (currentIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();

                    // Resumes blinking if the new playlist is paused in the service.
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }

            } else if ("com.pridetia.germanyradio.Radio94772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist since it doesn't exist
                expandPlaylist();
            } else if ("com.pridetia.germanyradio.Radio94772.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case, and the spinner stops whether or not a
                // playlist was returned.
                final boolean currentIsActive = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) ?
                        true : false;
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode mode = getPlayMode();

                Playlist newPlaylist = Radio94772_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    setupTrackList();

                    if (currentIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("com.pridetia.germanyradio.Radio94772.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status name that is not a PlaylistStatus constant makes valueOf throw.
                String statusStr = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    if (status == PlaylistStatus.ERROR_LOADING) {
                    } else if (status == PlaylistStatus.ERROR_SAVING) {
                    } else if (status == PlaylistStatus.ERROR_EXPANDING) {
                        // Only an expand failure stops the spinner.
                        stopRefreshProgress();
                    }
                }
            }
        }
    }

    /**
     * Applies audio service broadcasts to the controls, but only while the service holds this
     * playlist. Broadcasts about any other playlist are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.pridetia.germanyradio.extra.STATE");
                    intent.getIntExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 0);
                    // The state arrives as the name of a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state) {
                        // Preparing shows the pause button, stops the blinker, keeps the time
                        // visible and resets the progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing resyncs the controls, which also restarts the once-a-second
                        // updater.
                        case Playing:
                            syncPlaybackUi();

                            updatePlayPauseButtons(true);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows the play button and starts the blinking time display.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        // Stopped resets progress, shows play, and steadies the time display. The
                        // title is cleared unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                if (currentTimeView != null) {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after any state change so their indicators follow.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals(action)) {
                    // The time text updates even without a seek bar.
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);

                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    } else {
                        int newPosition = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);

                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }

                } else if ("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. Non-empty text is blanked while the
                    // service is stopped and the title is not no_track. Example: stopped with
                    // title "Song", an incoming "Song" becomes "".
                    String text = intent.getStringExtra("com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                    setTrackTitle(text);
                } else if ("com.pridetia.germanyradio.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.pridetia.germanyradio.broadcast.ERROR".equals(action)) {
                    // Only non-null error messages replace the title.
                    String message = intent.getStringExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }

    }

    /**
     * Runs in the background to reconcile the cache service's records for each playlist row with
     * the files on disk and, when the audio service is bound, with the playback state. It returns
     * whether any record changed. The activity field is dereferenced directly, so it must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio94772 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean playlistDataRefreshed = false;
            // Without a bound cache service or a playlist, nothing is checked and false is
            // returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When caching is disabled, every cached file is treated as missing.
                boolean storageExists = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Playback state is synced only if the service holds this same playlist.
                    boolean synchronizePlayingState = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // An empty item matches no row, so no row is treated as current when the
                    // playlists differ.
                    AudioItem currentItem = (synchronizePlayingState) ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    // Fix the status of all items in the cache to agree with the playing status.
                    final int count = activity.playlist.size();
                    // The loop checks for cancellation between rows, so onStop can end it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean currentItemMatch = item.isSameAs(currentItem);
                        // Only URLs the cache service tracks have their records repaired.
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                // A record marked cached whose file is gone, or whose cache is
                                // disabled, is marked not cached.
                                if (!(storageExists && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setInCache(url, false);
                                    playlistDataRefreshed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download whose file exists becomes cached; one whose
                                // file is missing goes back to NONE. Either way the list needs a
                                // redraw.
                                if (storageExists && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setInCache(url, true);
                                } else {
                                    // Download failed, file not found
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                playlistDataRefreshed = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // With auto-download on, queued downloadable non-stream rows start
                            // downloading.
                            if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING)
                                    && (!synchronizePlayingState || !currentItemMatch)) {
                                // A row still marked playing or streaming is set to STOPPED when
                                // it is not the service's current item.
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                playlistDataRefreshed = true;
                            }
                        }

                        // Repair the status of the current item.
                        if (synchronizePlayingState && currentItemMatch) {
                            // The current row is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused. A stopped service leaves it unchanged.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                playlistDataRefreshed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                playlistDataRefreshed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the cached file index can be repaired.
                    final int count = activity.playlist.size();
                    // Without the audio service only the file checks run; playback states are not
                    // touched.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                if (!(storageExists && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setInCache(url, false);
                                    playlistDataRefreshed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageExists && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setInCache(url, true);
                                } else {
                                    // Download failed, file not found
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                playlistDataRefreshed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result is returned boxed because the task is declared with raw Object types.
            return new Boolean(playlistDataRefreshed);
        }

        @Override
        protected void onPostExecute(Object result) {
            final Boolean playlistDataRefreshed = (Boolean)result;

            // The list is redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            if (!isCancelled() && playlistDataRefreshed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
