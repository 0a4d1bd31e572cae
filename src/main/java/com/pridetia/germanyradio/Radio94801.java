/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending start-service intents to
 * a bound AudioService, keeping the play, pause, time and title controls in step through local
 * broadcasts. onStart binds the audio service and registers three receivers. onStop saves an
 * expandable playlist, cancels the cache sync task, unbinds and unregisters them. The playlist is
 * either built at once from resource arrays, or loaded or expanded by Radio94801_PlaylistManager,
 * which hands the result back through its static last-playlist slot plus a broadcast. Shuffle and
 * repeat modes live in a named preferences file, while scroll position and player state go to the
 * activity's own preferences. A per-track context menu leads to a track-info dialog filled by
 * background tasks, to sharing, to permission-gated ringtone setting and to cache or download
 * actions.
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

/**
 * An activity that plays audio in a simple playlist.
 **/
public class Radio94801 extends AndromoActivity implements View.OnClickListener, 
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Not read: the no-item case in onPrepareDialog posts Radio94801$18, which always toasts.
	 */
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one helper; only isParentReachable reads
	 * it.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    /**
     * Set to true when the framework asks for a non-configuration instance and reset to false in
     * onPause, so it is true only between a configuration-change retain and the next pause.
     */
    private boolean retainingInstance;
	/**
	 * True only for a fresh launch that did not come from the notification; whichever of the
	 * service connection or setupTrackList runs first with both a playlist and a service uses it
	 * up.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Together with pendingRequestValue, this remembers which ringtone-type request and which
	 * playlist index are waiting on a permission screen; -1 in both means nothing is pending, and
	 * every denial, cancel or completion resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;
    /**
     * Whether the playlist comes from the playlist manager (loaded or expanded) rather than being
     * built directly; it decides whether onStop saves and onRestart reloads, and it survives
     * rotation in the bundle.
     */
    private boolean playlistExpandable;
	
	/**
	 * The list of tracks; code that reads it assumes onCreate found it in the layout, since
	 * several calls dereference it without a null check.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's current playlist; once the service has it, the connection code may swap this
	 * reference for the service's own instance so both see the same index and state.
	 */
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so a quick second message replaces the text of the first
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	
	// Control bindings
	private int textColor = 0xdfffffff, toolbarTintColor = 0xdfffffff, toolbarColor, autoPlayTrack = -1;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils, and it is later passed to
     * AppUtils.getAppName for the share fallback text.
     */
    int accentColor = -1;
    /**
     * serviceBinding is raised before bindService returns a connection, so a second onStart or
     * playTrackAt does not bind twice while the first bind is still pending.
     */
    private boolean serviceBound = false, serviceBinding = false;

    /**
     * Looked up in onCreate and again lazily in updatePlayPauseButtons, which only toggles
     * visibility between play and pause.
     */
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Cached lookups; onStop clears trackTitleView, and playTrackAt clears it so the next
     * refreshPlaybackUi rewrites the title.
     */
    private TextView currentTimeView, trackTitleView;
    /**
     * Never assigned in onCreate; the Stopped branch of the broadcast receiver looks it up, and
     * onStop clears it again.
     */
    private SeekBar seekBar;
    /**
     * Flipped on each blink tick so the elapsed-time view alternates between visible and invisible
     * while paused.
     */
    private boolean blinkPhase = false;

    // Used to make status text persist across activity restarts
    private String statusText;

	// Context menu and options menu entries
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true;
    /**
     * Read in onCreateOptionsMenu: true pins the share item as an action with an icon, false
     * removes it.
     */
    private boolean shareMenuVisible = true;

	// Track info dialog
    boolean showingTrackInfo;
    /**
     * The inflated body of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
	/**
	 * The texts shown in the track-info dialog; each is saved to and restored from the bundle, and
	 * an empty one hides its whole section.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view, captured on save and reapplied after the
     * description is filled in.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched; it is saved as a parcelable so a lookup in progress
     * counts as a pending request after rotation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a candidate uri in isNewBadHtml; a live-stream lookup starts a Shoutcast
     * task only when the uri differs from this value.
     */
    volatile String lastBadHtml;
    
    // Services
	private AudioService audioService;
    private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask dialogHolder;
	private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
	/**
	 * Created with the activity on the main thread; lookup callbacks post dialog work to it so UI
	 * calls run on that thread.
	 */
	private final Handler handler = new Handler();
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction keeps the refresh item in the options menu. startProgressPending records
     * that a refresh animation was asked for before that menu item existed, so onCreateOptionsMenu
     * can start it later.
     */
    private boolean needRefreshAction, startProgressPending;
    /**
     * Rotation of the default display, taken in onCreate.
     */
    private int displayRotation = -1;
	
	/**
	 * Builds "radio_event" by lower-casing "Radio" and appending "_event".
	 */
	private static String getEventName() { return "Radio" .toLowerCase() + "_event"; }

    @Override protected void setContentView() { setContentView(R.layout.audio_main); }
	@Override protected String getActivityTypeForAnalytics() { return "Radio"; }
	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio94801_activity_title); }
	@Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean isToolbarEnabled() { return true; }
    /**
     * Asks the shared helper whether a parent of the "material" kind can be reached from this
     * activity.
     */
    @Override protected boolean isParentReachable() { return navigationHelper.isReachable(this, "material"); }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override public void onBackPressed() { super.onBackPressed(); }
    @Override protected void onUserLeaveHint() { }

    /**
     * A named file separate from getPreferences(MODE_PRIVATE), which holds listIndex, playerState
     * and currentTrack. This one stores only PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPreferences2() { return getSharedPreferences("com.pridetia.germanyradio.AudioActivity", MODE_PRIVATE); }

    /**
     * Precedence is saved preference first, then the playlist's own mode, then the service's mode,
     * then SEQUENTIAL. A stored name that matches no ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getPreferences2();
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) result = Playlist.ShuffleMode.valueOf(savedMode);
        if (result == null) {
            if ((playlist != null)) result = playlist.shuffleMode;
            else if (audioService != null) result = audioService.getShuffleMode();
            else result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Writes the mode to the activity playlist and to the service playlist, which may be the same
     * object, then persists it with a synchronous commit so getDefaultShuffleMode returns it at
     * once. A null or empty message skips the toast; menu choices pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) audioServicePlaylist.shuffleMode = mode;
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field. The
     * choice is also saved under REPEAT_MODE, and the toast follows the same empty-message rule as
     * setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Records the first fully visible row so setupTrackList can scroll back to it.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully shown, for example on
     * an empty list, and that is stored as 0. Player state and current index are stored only when
     * a playlist exists.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * On each bind the UI is redrawn first, then the playlists are reconciled, then any pending
     * autoplay is used up once, playing only on a stopped service or one paused on another list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder carries a reference to the service; if that reference is already gone,
        // audioService stays null and only the UI refresh runs, and it then does nothing.
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service already paused on this playlist resumes the blinking time display, as the
            // Paused broadcast would.
            if ((audioService != null) && isPlaybackActiveForPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) blinkTask.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no tracks simply takes this playlist. When it already holds the
                // same list, the activity adopts the service's instance and rebinds the adapter,
                // so the current index and state shown come from the service.
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // A track index from the launch intent takes priority over plain autoplay. Both
                // flags are cleared so a rebind does not replay. Playback starts only when the
                // service is stopped, or when it is paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: a launch intent with AutoPlayTrack 2 and a stopped service calls
                // playTrackAt(2); a service playing this same list skips the call, but both flags
                // are still cleared.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
        }
        // Only serviceBound is cleared; audioService keeps its last reference until onDestroy
        // nulls it.
        @Override public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it keeps the cache service, selects "audio_cache.dat" and preloads this
     * activity's own cache file; a disconnect drops the bound flag and the dialog holder.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio94801_cache.dat");
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            dialogHolder = null;
        }
    };

    /**
     * Each tick flips the time view's visibility, which makes the elapsed time flash while
     * playback is paused. The Paused state starts it, and Stopped, Preparing and Playing stop it
     * and leave the view visible.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkPhase ? View.VISIBLE : View.INVISIBLE);
                blinkPhase = !blinkPhase;
            }
        }
    });

    /**
     * Reads the position once per tick. -1 means no position is known and shows "0:00". The task
     * reposts itself after 1000 ms only while the service reports playing, so it ends by itself
     * after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int elapsedTime = audioService.getPosition();
                    if (elapsedTime != -1) {
                        seekBar.setProgress(elapsedTime);
                        setCurrentTimeText(TimeFormatter.format(elapsedTime));
                    } else {
                        seekBar.setProgress(elapsedTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    // Without a seek bar the repost goes through the time view instead, so the
                    // loop keeps running with only the text updating.
                    int elapsedTime = audioService.getPosition();
                    if (elapsedTime != -1)
                        setCurrentTimeText(TimeFormatter.format(elapsedTime));
                    else setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Called on return from the system write-settings screen. If the grant is now present, the
     * flow continues to the storage-permission step with the saved request and index; otherwise
     * the pending pair is cleared. Other request codes pass straight to super.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    // User gave permission to write system settings
                    if ((pendingRequestCode != -1) && (pendingRequestValue != -1))
                        requestStoragePermissionForRingtone(pendingRequestCode, pendingRequestValue);
                } else {
                    pendingRequestCode = -1;
                    pendingRequestValue = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Updates the controls from service broadcasts. Every action is ignored unless the service is
     * playing this activity's playlist, so another list's state cannot change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActiveForPlaylist()) return;
            if ("com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals(action)) {
            	String stateName = intent.getStringExtra("com.pridetia.germanyradio.extra.STATE");
                intent.getIntExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 0);
                // The state extra is parsed by enum name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                    	// onStop clears seekBar, so it is looked up again here before the reset to
                    	// zero.
                    	if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                    	if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTask != null) && (currentTimeView != null)) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // While preparing, the title is taken from the service and the pause button
                    // shows at once, before any audio plays.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if ((blinkTask != null) && (currentTimeView != null)) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    	if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing rereads title and position from the service through
                    // refreshPlaybackUi, which also restarts the one-second progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinkTask != null) && (currentTimeView != null)) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    	break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) blinkTask.start();
                        break;
                    default:
                        break;
                }
                // Any state change redraws all rows so per-track play and pause markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals(action)) {
            	if (seekBar != null) {
                    int elapsedTime = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
                	seekBar.setProgress(elapsedTime);
                	setCurrentTimeText(TimeFormatter.format(elapsedTime));
            	} else {
                    int elapsedTime = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(elapsedTime));
            	}
            } else if ("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// An empty text becomes no_track. A real text that arrives while the service is
            	// stopped and the title is not no_track becomes blank, so a stopped player does
            	// not show a stale title.
            	String nowPlayingText = intent.getStringExtra("com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT");
            	if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
            		nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
            	setTrackTitle(nowPlayingText);
            } else if ("com.pridetia.germanyradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pridetia.germanyradio.broadcast.ERROR".equals(action)) {
            	// An error message replaces the title line; a broadcast with no message leaves the
            	// title as it was.
            	String errorMessage = intent.getStringExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE");
            	if (errorMessage != null)
            		setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pridetia.germanyradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. LOADED and EXPANDED install getLastPlaylist as the
     * current list, NOT_LOADED starts an expansion, and ERROR stops the refresh spinner only for
     * an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.germanyradio.Radio94801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service's list with
                // the old local list; it is also true when the service has no list yet.
                boolean isSameAsAudioServicePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                // A loaded list always starts with repeat off and takes the shuffle mode from
                // getDefaultShuffleMode, whatever the file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist loadedPlaylist = Radio94801_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs before the adapter rebinds so the service's current track and
                    // state are already copied onto the new list when rows are drawn. The list is
                    // then saved back through the manager.
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    savePlaylist();
                    // Hands the new instance to the service again when it had played the old
                    // version of this list or had no list.
                    if (isSameAsAudioServicePlaylist) {
                        // Reset player state
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // A service paused on this list resumes blinking, the same as on connect.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlaybackActiveForPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinkTask != null)
                                    blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.pridetia.germanyradio.Radio94801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Create playlist to expand and save
                expandPlaylist();
            } else if ("com.pridetia.germanyradio.Radio94801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as LOADED but without a save call, since the expand request
                // already asked the manager to save. The spinner stops even when no playlist came
                // back.
                boolean isSameAsAudioServicePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist loadedPlaylist = Radio94801_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    if (isSameAsAudioServicePlaylist) {
                        // Reset player state
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.pridetia.germanyradio.Radio94801.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pridetia.germanyradio.Radio94801.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status name that is not a PlaylistStatus constant makes valueOf throw; only
                // ERROR_EXPANDING has a visible effect.
                String statusName = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's current track and state over to the given playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only with both a service and a new list. The lookup runs only when the service's
        // list is not the current local one yet is the same playlist as the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                    // The service list's own index is kept when its item matches the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by uri. Example: index 5 whose item differs from the
                    // playing track leads to indexOf; if that finds it at 6, index 6 is applied.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if ((currentTrackIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (currentTrackIndex == -1)
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                        } else currentTrackIndex = -1;
                    }
                    // An index of -1 or out of range is not applied, so the new list keeps its own
                    // index.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) newPlaylist.setCurrentIndex(currentTrackIndex);
                }
                // The service state is copied whenever the service has any list, even when no
                // index was carried over.
                newPlaylist.playbackState = audioService.getState();
            }
            // Whenever both a service and a new list exist, the service ends up holding the new
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reconciles each track's cache record with the file on disk and with current playback, in the
     * background. It returns whether any record changed so onPostExecute can redraw the rows.
     * owner must be set before execute, and the loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio94801 owner;

        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // Works out once whether the service is playing this list, so later checks per
                    // track do not ask again.
                    boolean isCurrentPlaylist = (owner.playlist.isSamePlaylist(owner.audioService.getPlaylist()));
                    // A placeholder item stands in when the service plays another list, so
                    // isSameAs() never sees null.
                    AudioItem currentTrack = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (owner.audioCacheService.isTracked(trackUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(trackUri);
                                // A cached record is dropped from the cache when caching is now
                                // off or its file name is empty or its file is missing.
                                if (cacheItem.cached) { // Item's file is cached
                                    boolean usesCache = cacheEnabled;
                                    boolean fileExists = ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (owner.audioCacheService != null) &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!usesCache || !fileExists) {
                                        // Cache configuration changed or file has been deleted
                                        owner.audioCacheService.setInCache(trackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item is not cached, but is marked as downloaded
                                    boolean usesCache = cacheEnabled;
                                    boolean fileExists = ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (owner.audioCacheService != null) &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (usesCache && fileExists)
                                        // Switched from downloaded to cached
                                        owner.audioCacheService.setInCache(trackUri, true);
                                    else
                                        // Tracked file was deleted from storage
                                        owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // Queued tracks are downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream. A PLAYING or
                                // STREAMING marker on a track that is not the current one of this
                                // list is reset to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        owner.audioCacheService.downloadFile(item.uri);
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        (!isCurrentPlaylist || !isCurrentTrack)) {
                                    owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused. A stopped service leaves its record
                            // unchanged.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    else {
                                        owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run. The continue statements
                    // skip setting changed for records that are already consistent or untracked
                    // states.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (owner.audioCacheService.isTracked(trackUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(trackUri);
                                if (cacheItem.cached) { // Item's file is cached
                                    boolean usesCache = cacheEnabled;
                                    boolean fileExists = ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (owner.audioCacheService != null) &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!usesCache || !fileExists) {
                                        // Cache configuration changed or file has been deleted
                                        owner.audioCacheService.setInCache(trackUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item is not cached, but is marked as downloaded
                                    boolean usesCache = cacheEnabled;
                                    boolean fileExists = ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (owner.audioCacheService != null) &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (usesCache && fileExists)
                                        // Switched from downloaded to cached
                                        owner.audioCacheService.setInCache(trackUri, true);
                                    else
                                        // Tracked file was deleted from storage
                                        owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            // Boxed so it can pass through the untyped AsyncTask result.
            return new Boolean(changed);
        }

        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the rows redraw only when the task was not cancelled and
         * something changed.
         */
        protected final void onPostExecute(Object result) {
            Boolean changed = ((Boolean) result);
            if (!isCancelled() && changed && (owner.recyclerView != null)) {
                // Update adapter to show modified icons
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

	/**
	 * Play hands this playlist to the service and sends the play action with the current index, or
	 * 0 when there is no playlist. Pause and stop send their actions. All of them need a bound
	 * service and do nothing without one.
	 */
	@Override public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
                    if (audioService != null) {
                    	audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    	intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    	intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
                    	startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
                    }
					break;
				case R.id.pause:
                    if (audioService != null) {
                    	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    	startService(intent);
                    }
                    break;
				case R.id.stop:
                    if (audioService != null) {
                    	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    	startService(intent);
                    }
					break;
                // When the service plays this list, previous and next go to the service. Otherwise
                // only the local current index moves and the rows redraw, with no playback.
                case R.id.prev:
                    if (isPlaybackActiveForPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    if (isPlaybackActiveForPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                // The toggle reads the saved preference through getDefaultShuffleMode, not the
                // playlist field, so it flips whatever mode was last persisted.
                case R.id.indicator_shuffle:
                    if (getDefaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
                    // current mode counts as OFF, so the first tap selects ONE_TRACK.
                    switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                        case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                        case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                        default: break;
                    }
                    break;
			}
		}
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    /**
     * Opaque white (0xffffffff) marks a missing body color, so the control bar keeps its
     * background. The accent is applied either way, where the same white tells applyToolbarColors
     * to use the theme.
     */
    @Override protected void onToolbarSwatchReady(int bodyColor, int accentColor) {
    	if (bodyColor != 0xffffffff) {
    		toolbarColor = bodyColor;
    		LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
    		if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
    	applyToolbarColors(accentColor);
    }

    /**
     * With the white marker the text color comes from the toolbar theme style, if one resolves.
     * Any other value is used directly. The tint is the theme's secondary color, falling back to
     * the text color, and the play, pause, stop icons and both texts are recolored.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == 0xffffffff) {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, resId));
                textColor = accentColor;
            }
        } else textColor = accentColor;
        toolbarTintColor = textColor;
        int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, resId), textColor);
        }
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
    	if (textView != null) {
    		textView.setTextColor(textColor);
    	}
		textView = (TextView) findViewById(R.id.time_current);
    	if (textView != null) textView.setTextColor(textColor);
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The text is stored before display so it survives rotation even when the view is not found.
     */
    private void setTrackTitle(String text) {
    	statusText = text;
    	if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
    	if (trackTitleView != null) trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
    	if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
    	if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Before API 23 write-settings is granted at install time, so no runtime check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Stores the request, then asks the user. OK opens the system write-settings screen for this
     * package, and the result comes back through onActivityResult. Cancel, the negative button or
     * dismissing the dialog clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestValue = itemIndex;
        String requestMessage = getString(R.string.write_settings_permission_request);
        showPermissionDialog(requestMessage, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.pridetia.germanyradio"));
                        startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        });
    }

    /**
     * Three paths: a rationale dialog whose OK button requests the permission, a direct request,
     * or, when the permission is already held, setting the sound at once and clearing the pending
     * pair. The first two finish in onRequestPermissionsResult.
     */
    private void requestStoragePermissionForRingtone(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestValue = itemIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String requestMessage = getString(R.string.file_save_permission_request);
                showPermissionDialog(requestMessage, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field, which was set on entry to this same requestCode.
                                ActivityCompat.requestPermissions(Radio94801.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE, }, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE_PERMISSION:
                    setAudioAsRingtone(itemIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION:
                    setAudioAsRingtone(itemIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND_PERMISSION:
                    setAudioAsRingtone(itemIndex, RINGTONE_TYPE_ALARM_SOUND);
                    break;
                default: break;
            }
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * The item index comes from pendingRequestValue, since the permission callback carries only
     * the request code. An empty grant array means the request was interrupted, and nothing is
     * set. The pending pair is cleared after every result, including codes handed to super.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED))
                    setAudioAsRingtone(pendingRequestValue, RINGTONE_TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED))
                    setAudioAsRingtone(pendingRequestValue, RINGTONE_TYPE_NOTIFICATION_SOUND);
                break;
            case REQUEST_CODE_SET_ALARM_SOUND_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED))
                    setAudioAsRingtone(pendingRequestValue, RINGTONE_TYPE_ALARM_SOUND);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by the button constant passed
     * in.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for the ringtone type a telephony-capable device. Each failure shows its own
     * toast. Example: an out-of-range position leaves item null and shows
     * error_could_not_get_selected_item. Otherwise SetRingtoneService gets the item, the playlist
     * folder and the type.
     */
    private void setAudioAsRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (ringtoneType == RINGTONE_TYPE_RINGTONE))
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the ringtone types 1, 2 and 4 to display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE: nameId = R.string.ringtone; break;
            case RINGTONE_TYPE_NOTIFICATION_SOUND: nameId = R.string.notification_sound; break;
            case RINGTONE_TYPE_ALARM_SOUND: nameId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Builds the controls, restores the track-info and refresh state, decides on autoplay, then
     * gets a playlist. If the manager is still busy it waits for the manager, if the list is
     * expandable it starts a load, and otherwise it builds the list from resource arrays.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio94801_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated control layout keep its own ids, so the play, pause and stop
            // lookups below find them.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) stub.setVisibility(View.GONE);
        }
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }
        boolean trackInfoRequested = false;
        // The restored values bring back the track-info dialog data, the title text and the
        // refresh-item state. A pending info item also counts as a request for track info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRequested = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) trackInfoRequested = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean launchedFromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: first launch from the launcher gives true; a rotation with saved state or a
        // launch from the notification gives false.
        autoPlayOnStart = !((savedInstanceState != null) || launchedFromNotification);
        // When the manager is already loading or expanding, no new request is sent. On a first
        // creation expandability is still computed, and the spinner starts if an expansion is
        // under way.
        if (Radio94801_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio94801_track_types, R.array.Radio94801_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio94801_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio94801_track_types, R.array.Radio94801_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 0 while track info is shown or requested, and otherwise 24 * 60
                // * 60 * 1000 = 86,400,000 ms.
                loadPlaylist(showingTrackInfo || trackInfoRequested ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A non-expandable list is built right away from the file, title, description and
                // type arrays, with repeat off and the saved shuffle mode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio94801/radio_playlist_464467_504518_94801";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                    R.array.Radio94801_track_files, R.array.Radio94801_track_titles, R.array.Radio94801_track_descriptions,
                    R.array.Radio94801_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getDefaultShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                setupTrackList();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Enable ad banner
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // The white marker makes the first coloring pass use the toolbar theme's text color.
        applyToolbarColors(0xffffffff);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is read only while the info dialog shows and its view exists; otherwise
     * the previously held value is not written.
     */
    @Override public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null) bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds with the START action and the player type extra, registers each receiver only if it is
	 * not already held, then redraws from the service. The redraw does nothing until the
	 * connection delivers the service, and onServiceConnected repeats it.
	 */
	@Override protected void onStart() {
		super.onStart();
        // The setting is reread on each start so changes made elsewhere apply.
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.germanyradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.germanyradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.germanyradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.germanyradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.germanyradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.germanyradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.pridetia.germanyradio.Radio94801.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.pridetia.germanyradio.Radio94801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.pridetia.germanyradio.Radio94801.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.pridetia.germanyradio.Radio94801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                "com.pridetia.germanyradio.Radio94801.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        refreshPlaybackUi();
	}

    @Override protected void onResume() {
		super.onResume();
    }

    /**
     * Saves list position and player state each time the activity leaves the foreground.
     */
    @Override protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

	/**
	 * A save is skipped while the manager is already saving or expanding. The order below releases
	 * the background task, service and receivers, then the cached views, so no late broadcast
	 * touches a stopped screen.
	 */
	@Override protected void onStop() {
		super.onStop();
        if (playlistExpandable && !Radio94801_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        // Unbinds even when the bind has not yet connected, and clears both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
        	unbindService(audioServiceConnection);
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
        // Cached views are dropped; later code looks them up again when needed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override protected void onDestroy() {
        // A running info lookup is cancelled so its callback does not open a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share becomes a pinned action with an icon or is removed. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle choices do not set handled, so they also reach super after changing the mode. Repeat
     * choices count as handled only when a playlist exists.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text is built from the service's now-playing text when it has a track,
                // with a remote item's uri appended. Otherwise it comes from describeTrack of the
                // local current item. When both are empty it is the listening_to text with the app
                // name. Example: a remote stream gives the listening_to text, a space, then the
                // stream uri.
                String listeningToText = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        listeningToText = getString(R.string.listening_to, trackTitle);
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && (item2.isRemote())) {
                        if (listeningToText.length() > 0) listeningToText += " ";
                        listeningToText += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    listeningToText = describeTrack(playlist.getCurrentItem());
                if (listeningToText.length() == 0)
                    listeningToText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Always shows no_current_track without moving the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A negative index from the adapter is ignored.
     */
    @Override public void onItemClick(int index) {
        if (index < 0) return;
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track position as its item id and the group id to choose the action,
     * which onContextItemSelected decodes. A null item still gets a generic header but no info
     * entry.
     */
    @Override public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasPhoneService()) {
                    menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 is not a track position, so such items go to super.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Shares the describeTrack text for the chosen row, falling back to the app name.
            // Returns true only when an intent was started; otherwise the method ends with true.
            case GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningToText = describeTrack(audioItem);
                            if (listeningToText.length() == 0)
                                listeningToText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Write-settings is secured first, then storage. Each of the three sound types follows
            // this same two-step route with its own request code.
            case GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(REQUEST_CODE_SET_RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE_PERMISSION, position);
                    }
                    return true;
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION, position);
                    }
                    return true;
                }
                break;
            case GROUP_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(REQUEST_CODE_SET_ALARM_SOUND_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND_PERMISSION, position);
                    }
                    return true;
                }
                break;
            case GROUP_PLAY_STREAM:
            case GROUP_PLAY_CACHED:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Builds a PLAY intent for the service with the track index, playlist id, manager
            // prefix, title and a pending intent that reloads the playlist file, then wraps it in
            // a pending intent that the cache service gets for autoplay after downloading.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // PendingIntents that differ only in extras count as equal, so a fresh
                        // request code from IdGenerator keeps each one separate.
                        int requestCode = IdGenerator.next();
                        Playlist fromList = playlist;
                        String title = audioItem.title;
                        Intent startIntent = new Intent("com.pridetia.germanyradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        startIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", position);
                        startIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
                        if (fromList != null)
                            startIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_ID", fromList.id);

                        startIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio94801_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                            startIntent.putExtra("com.pridetia.germanyradio.extra.TITLE", title);
                        Intent loadIntent = Radio94801_PlaylistManager.createLoadIntent(this,
                                "Radio94801_playlist.json");
                        startIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent
                                .getService(this, requestCode, startIntent, 0);
                        if (pendingIntent != null) {
                            String uri = audioItem.uri;
                            // With a bound cache service the download is asked for directly;
                            // otherwise a DOWNLOAD intent starts the service with the uri, the
                            // autoplay flag and the pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", uri);
                                serviceIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD_TO_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        String uri = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(uri);
                            return true;
                        }
                        Intent serviceIntent = new Intent(
                                "com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", uri);
                        serviceIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case GROUP_PAUSE:
                // Pause and stop act only when the chosen row is the current track of the list the
                // service is playing, and they turn off auto-resume before sending the action.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case GROUP_STOP:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case GROUP_RESET_TRACK:
                // For the playing track the service position and the cached progress are both
                // reset. For another track only the cached progress is reset, which needs the
                // cache service. The rows redraw after a reset.
                if ((audioService != null) && (playlist != null)) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent serviceIntent = new Intent(
                                "com.pridetia.germanyradio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            // Records the item and opens the progress dialog. onPrepareDialog then starts the
            // lookup for it, and true is returned even when no playlist or item exists.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
	}

    /**
     * True only when the service holds the same playlist as this activity.
     */
    private boolean isPlaybackActiveForPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The permission request codes; write-settings uses 50, which stays apart from the codes 1 to
     * 3 that carry the ringtone type through the permission flow.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
	private static final int REQUEST_CODE_SET_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND_PERMISSION = 3;

    /**
     * Values passed to SetRingtoneService as the type extra.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /**
     * Ids for the deprecated showDialog API; onCreateDialog builds each one once and
     * onPrepareDialog refills it on every show.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Context-menu group ids; only ringtone, notification, alarm, share and track info are added
	 * by onCreateTrackContextMenu.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD_TO_CACHE = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY_STREAM = 14;
	private static final int GROUP_PLAY_CACHED = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_TRACK = 18;
	private static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Asks the manager to read the saved playlist file with the given age limit; the answer comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxTimeMillisecs) {
        Intent intent = new Intent("com.pridetia.germanyradio.Radio94801.PlaylistManager.action.LOAD",
                null, this, Radio94801_PlaylistManager.class);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94801_playlist.json");
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTimeMillisecs);
        startService(intent);
    }

    /**
     * The playlist goes into the manager's static slot before the service starts, so it is in
     * place when the save action runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.germanyradio.Radio94801.PlaylistManager.action.SAVE",
                null, this, Radio94801_PlaylistManager.class);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94801_playlist.json");
        Radio94801_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * A device with no telephony manager is treated as having phone service; only PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

	/**
	 * Moves the playlist's current index first, then reads the item through the adapter. Without
	 * an adapter, item or service, nothing is played. The service gets the playlist with
	 * auto-resume off, and the play action carries the index. An unbound service is bound with the
	 * same intent; a bound one only triggers a redraw.
	 */
	private void playTrackAt(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
	    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    	intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", index);
	    	startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi write the new track's title.
            trackTitleView = null;
	    	if (!serviceBound) {
	        	serviceBinding = true;
	            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
	    	} else refreshPlaybackUi();
		}
	}

    /**
     * Runs only when the service plays this list. The title is rewritten only while the cached
     * view is null, the time shows the position or "0:00" for -1, and the one-second loop starts
     * when playing.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlaybackActiveForPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int elapsedTime = audioService.getPosition();
                setCurrentTimeText((elapsedTime != -1) ?
                        TimeFormatter.format(elapsedTime) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else setCurrentTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause shows only when the caller says playing and the service is on this list; otherwise
     * play shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playbackActive = isPlaying ? isPlaybackActiveForPlaylist() : false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playbackActive ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playbackActive ? View.VISIBLE : View.GONE);
    }

	/**
	 * The text is the title, with album, artist and year joined in parentheses when any exist,
	 * then the uri for a remote item. Example: title "Morning" with only artist "Band" gives
	 * "Morning (Band)". A track with no title uses its uri alone.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String trackName = item.title;
			if ((trackName != null) && (trackName.length() > 0)) {
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.year;
				boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
				boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
				boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));
				text = trackName;
				if (hasAlbum || hasArtist || hasYear) {
					text = trackName + " (";
					if (hasAlbum) {
						text += trackAlbum;
						if (hasArtist) text += ", " + trackArtist;
						if (hasYear) text += ", " + trackYear;
					} else if (hasArtist) {
						text += trackArtist;
						if (hasYear) text += ", " + trackYear;
					} else if (hasYear) {
						text += trackYear;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) text += " ";
					text += item.uri;
				}
			} else {
				String location = item.uri;
				if ((location != null) && (location.length() > 0))
					text = item.uri;
			}
		}
		// Only a non-empty description is wrapped in the listening_to format, so the callers can
		// fall back to the app name.
		if (text.length() > 0) text = getString(R.string.listening_to, text);
		return text;
	}

    /**
     * True only for a non-null value that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String badHtml) {
        if (badHtml != null) {
            if (!badHtml.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * May be called from a lookup callback, so the pending state is cleared at once and all dialog
     * work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem pendingTrackInfoItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The empty marker is compared by reference. Real metadata appends the
                    // stream's song title below the item title and builds the status, listener,
                    // peak, maximum and bitrate lines. Example: status 0 gives the offline line.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = pendingTrackInfoItem.title +
                                    lineSeparator + lineSeparator + info.getSongTitle();
                        else trackInfoTitle = pendingTrackInfoItem.title;
                        trackInfoShoutcast = getString((info.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners);
                        trackInfoShoutcast += lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners);
                        trackInfoShoutcast += lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        // No stream metadata available
                        trackInfoTitle = pendingTrackInfoItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied, which hides those sections, and the
                    // scroll position restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingTrackInfoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(pendingTrackInfoItem.uri);
                }
            });
        }
    }

    /**
     * Seeds the manager with a playlist built from the same path and modes, without the addTracks
     * step, then passes the resource array ids and asks it to save after expanding. The result
     * returns as PLAYLIST_EXPANDED or ERROR, and the spinner starts right away.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.germanyradio.Radio94801.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio94801_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio94801/radio_playlist_464467_504518_94801";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getDefaultShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio94801_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94801_track_files);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94801_track_titles);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94801_track_descriptions);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94801_track_types);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94801_playlist.json");
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Refresh action item
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards. It then
     * scrolls to the saved listIndex and uses up a pending autoplay when the service is already
     * bound. It returns early when no autoplay is pending.
     */
    private void setupTrackList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio94801));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // Position list
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean undeterminedOrIsNewPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                // Same rule as on connect: play only on a stopped service, or one paused on a
                // different list.
                if (audioService.isStopped() || (audioService.isPaused() && !undeterminedOrIsNewPlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean undeterminedOrIsNewPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !undeterminedOrIsNewPlaylist))
                    playTrackAt(0);
            } else return;
            autoPlayOnStart = false;
        }
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in startProgressPending
     * and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean isStopped = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            isStopped = false;
        }
        startProgressPending = isStopped;
    }

    /**
     * Also drops any remembered request so a later menu build does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * The progress dialog can be cancelled, which cancels the running lookup and removes the
     * dialog so the next request builds a fresh one.
     */
    @Override protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Radio94801.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            // The info dialog's OK and cancel both clear showingTrackInfo, so a later save does
            // not record it as open.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
						}
                    }).create();
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every show, including a reshow after rotation, so it rebuilds content from the saved
     * fields instead of from the tasks.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
            	// A dialog reshown after OK or cancel, or before the view exists, is left
            	// unfilled.
            	if (!showingTrackInfo || (trackInfoView == null)) return;
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            	if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
            			textView.setText(trackInfoTitle);
            		else textView.setText(getString(R.string.track_has_no_title));
            	}
            	// Each section's heading, rule and text are shown together when its value is
            	// non-empty and hidden together otherwise; the same pattern repeats for album,
            	// year, stream info and description.
            	View view = trackInfoView.findViewById(R.id.artist_heading);
        		View lineView = trackInfoView.findViewById(R.id.artist_line);
            	TextView textViewText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            	if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            		if (view != null) view.setVisibility(View.VISIBLE);
            		if (lineView != null) lineView.setVisibility(View.VISIBLE);
            		if (textViewText != null) {
                		textViewText.setText(trackInfoArtist);
                		textViewText.setVisibility(View.VISIBLE);
            		}
            	} else {
            		if (view != null) view.setVisibility(View.GONE);
            		if (lineView != null) lineView.setVisibility(View.GONE);
            		if (textViewText != null) textViewText.setVisibility(View.GONE);
            	}
            	view = trackInfoView.findViewById(R.id.album_heading);
        		lineView = trackInfoView.findViewById(R.id.album_line);
            	textViewText = (TextView) trackInfoView.findViewById(R.id.album_text);
            	if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            		if (view != null) view.setVisibility(View.VISIBLE);
            		if (lineView != null) lineView.setVisibility(View.VISIBLE);
            		if (textViewText != null) {
                		textViewText.setText(trackInfoAlbum);
                		textViewText.setVisibility(View.VISIBLE);
            		}
            	} else {
            		if (view != null) view.setVisibility(View.GONE);
            		if (lineView != null) lineView.setVisibility(View.GONE);
            		if (textViewText != null) textViewText.setVisibility(View.GONE);
            	}
            	view = trackInfoView.findViewById(R.id.year_heading);
        		lineView = trackInfoView.findViewById(R.id.year_line);
            	textViewText = (TextView) trackInfoView.findViewById(R.id.year_text);
            	if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            		if (view != null) view.setVisibility(View.VISIBLE);
            		if (lineView != null) lineView.setVisibility(View.VISIBLE);
            		if (textViewText != null) {
                		textViewText.setText(trackInfoYear);
                		textViewText.setVisibility(View.VISIBLE);
            		}
            	} else {
            		if (view != null) view.setVisibility(View.GONE);
            		if (lineView != null) lineView.setVisibility(View.GONE);
            		if (textViewText != null) textViewText.setVisibility(View.GONE);
            	}
            	view = trackInfoView.findViewById(R.id.shoutcast_heading);
        		lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            	textViewText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            	if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            		if (view != null) view.setVisibility(View.VISIBLE);
            		if (lineView != null) lineView.setVisibility(View.VISIBLE);
            		if (textViewText != null) {
                		textViewText.setText(trackInfoShoutcast);
                		textViewText.setVisibility(View.VISIBLE);
            		}
            	} else {
            		if (view != null) view.setVisibility(View.GONE);
            		if (lineView != null) lineView.setVisibility(View.GONE);
            		if (textViewText != null) textViewText.setVisibility(View.GONE);
            	}
            	view = trackInfoView.findViewById(R.id.description_heading);
        		lineView = trackInfoView.findViewById(R.id.description_line);
            	textViewText = (TextView) trackInfoView.findViewById(R.id.description_text);
            	if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            		if (view != null) view.setVisibility(View.VISIBLE);
            		if (lineView != null) lineView.setVisibility(View.VISIBLE);
            		if (textViewText != null) {
                		textViewText.setText(trackInfoDescription);
                		textViewText.setVisibility(View.VISIBLE);
                        // Posted so the scroll runs after layout, when the restored offset can be
                        // reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
            		}
            	} else {
            		if (view != null) view.setVisibility(View.GONE);
            		if (lineView != null) lineView.setVisibility(View.GONE);
            		if (textViewText != null) textViewText.setVisibility(View.GONE);
            	}
            	break;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams start a Shoutcast lookup only for a uri that isNewBadHtml accepts,
                // otherwise they show empty info at once. Assets are read through a file
                // descriptor, with the playlist folder prefixed when set. Other items use a remote
                // lookup.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            ShoutcastInfoTask.ResultListener callback = new Radio94801$15(this, item);
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[] { item.uri });
                        } else showTrackInfo(item, ShoutcastInfo.empty());
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback callback = new Radio94801$16(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String path = (playlist != null) ? playlist.folder : null;
                                if ((path != null) && !"".equals(path))
                                    uri = path + "/" + uri;
                                assetTask.execute(new AssetFileDescriptor[] {
                                        getAssets().openFd(uri) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio94801$17(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] { item.uri });
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Radio94801$18(this));
                }
                break;
        }
    }

    /**
     * For an expandable list the manager's saved status decides the next step: EXPANDED starts a
     * new expansion, and SAVED reloads the file with the 86,400,000 ms age limit.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio94801_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Marks that the instance is being kept across a configuration change before deferring to
     * super.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Loads the content ad into the same container that onCreate used.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
