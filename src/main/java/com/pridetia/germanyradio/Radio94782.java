/*
 * Runs a radio screen that lists a playlist's tracks in a RecyclerView, with transport buttons and
 * a per-track context menu, while playback happens in a bound AudioService and downloads in a
 * bound AudioCacheService. The playlist comes from Radio94782_PlaylistManager: onCreate asks it to
 * load or expand, and PlaylistManagerReceiver swaps the result into the playlist field, syncs it
 * to the playback service and redraws the list. Service state flows back through
 * AudioServiceReceiver broadcasts and a one-second position updater. onStart binds and registers
 * receivers, and onStop saves the playlist, unbinds and unregisters, so those calls stay paired.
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
 * Acts as the click listener for the transport buttons and as the row-click and context-menu
 * listener that PlaylistAdapter calls back into, so row taps and long-presses land in onItemClick
 * and onCreateTrackContextMenu.
 */
public class Radio94782 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Reports the fixed type label "Radio" to the base activity's analytics hooks; getEventName
     * builds its lowercase event name from an equal literal.
     */
    @Override
    protected String getActivityTypeForAnalytics() {

        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        // Uses the same string resource that onCreate passes to setToolbarTitle, so the analytics
        // title matches the toolbar title.
        return getString(R.string.Radio94782_activity_title);
    }


    /**
     * Returning false opts this screen out of the base class's custom window color handling;
     * toolbar colors are applied through onToolbarSwatchReady and applyThemeColors.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {

        // Parent activity class names are read from a string array resource, so the parent list
        // can change without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper instance is shared by every Radio94782 instance for the check in
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {

        // Asks the shared helper whether a parent is reachable under the "material" key; the
        // answer comes from the helper, not from state held in this activity.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int rgbPrimary, int rgbText) {

        // A primary color of -1 means there is no swatch color; toolbarColor and the controls
        // background then keep their previous values, but applyThemeColors still runs so the text
        // color is resolved.
        if (rgbPrimary != -1) {
            toolbarColor = rgbPrimary;

            // Set music_controls color
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            // The controls view may be absent, for example when no view in the layout carries this
            // id, so the background is set only when the lookup finds it.
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }

        // rgbText is passed through unchanged; a value of -1 makes applyThemeColors fall back to
        // the toolbar theme's text color.
        applyThemeColors(rgbText);
    }

    /**
     * Last primary color from onToolbarSwatchReady; it changes only when the swatch color is not
     * -1.
     */
    private int toolbarColor;
    /**
     * Accent color, -1 until onCreate fills it from AppUtils.getAccentColor; it is passed to
     * AppUtils.getAppName when the share text falls back to the app name.
     */
    int themeColor = -1;

    // Service connection to the audio service
    private boolean serviceBound;
    /**
     * Playback service taken from the binder in onServiceConnected and set back to null in
     * onDestroy. It is not cleared on disconnect, so a non-null reference does not prove the
     * binding is still live.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null test in onStart keeps each one from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Fetched in onCreate; onStart and onStop use it to register and unregister the receivers, so
     * it has to be set before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Download and cache service, set when cacheServiceConnection connects. The cache actions in
     * the context menu fall back to starting the service with an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    // AsyncTasks
    private CacheLoadTask progressTask;
    /**
     * Reconciliation task, cancelled with interruption and nulled in onStop. Its activity field
     * has to be assigned before execute, because doInBackground reads everything through it.
     */
    private PlaylistCacheTask refreshTask;

    // Views for dialogs
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo and the task listeners fill them,
     * onPrepareDialog displays them, and onSaveInstanceState with onCreate carry them across
     * recreation so the dialog can reappear with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Material Design
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Item whose track info is being fetched. The context menu sets it before showing the progress
     * dialog, onPrepareDialog reads it to start the fetch, and showTrackInfo or a cancel clears
     * it. A non-null value restored from the bundle marks the start as a configuration change.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask currentTask;
    /**
     * Refresh item captured in onCreateOptionsMenu; it is null before the menu exists or when the
     * refresh action is removed, which is why startRefreshProgress may have to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Activity's own playlist. It can be replaced by the service's playlist object when both are
     * the same playlist, or by a newly loaded or expanded one from the manager.
     */
    private Playlist playlist;
    boolean showingTrackInfo;
    /**
     * Volatile so a value written on one thread is seen by others. When a live stream's URI equals
     * this value, onPrepareDialog opens the info dialog without starting a metadata fetch.
     */
    volatile String lastFailedHtml;
    /**
     * Set when refresh progress is requested before the menu item exists; onCreateOptionsMenu then
     * starts the indicator. It is saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; it is set true when the playlist can
     * be expanded.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist the manager can expand; it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Play the first track once both the service and the playlist are present; it is set only on a
     * fresh start that was not launched from the notification.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * Sound request waiting for a permission or settings round trip. The type holds one of the
     * three PERMISSION_ request codes, not a RingtoneManager type, and -1 in either field means
     * nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // Views
    private SeekBar seekBar;
    /**
     * Views are looked up lazily and cached; onStop clears trackTitleView and seekBar so they are
     * found again after the next start.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. The receivers
     * compare it with the no-track string, and it is saved in the instance state.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already shown
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Near-opaque white defaults, replaced by the swatch or the toolbar theme in applyThemeColors.
     */
    private int textColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
     * while the first connection is still pending.
     */
    private boolean serviceBindRequested = false;

    /**
     * Feature switches for the context menu. They decide which entries onCreateTrackContextMenu
     * adds, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;

    /**
     * Phase of the blinking time display, flipped on each run of the blinker's runnable.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it from background work run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    // See "AutoPlayTrack" intent extra
    private int autoPlayTrackIndex = -1;

    /**
     * Dialog ids for showDialog and permission request codes belong to separate APIs, so the
     * overlapping values 2 and 3 do not clash. The permission codes 1, 2 and 3 also select
     * ringtone, notification and alarm in requestStorageAndSetSound and
     * onRequestPermissionsResult.
     */
    private static final int PROGRESS_DIALOG_SHOWTRACKINFO = 2;
    private static final int PROGRESS_DIALOG_GET_URL = 3;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    @Override
    public void onItemClick(int index) {

        // Denote invalid position index
        if (index < 0) return;

        // Selecting a row both moves the playlist cursor and starts playback through playTrackAt.
        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id carries the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and the item id carries the row position,
     * which onContextItemSelected decodes. An invalid position leaves the menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Track info is offered only when the row has an item; without one the header
                // falls back to a generic title.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; the notification and alarm entries need
            // only their switch.
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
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
     * Background pass over the playlist that reconciles the cache service's records with files on
     * disk and, when a playback service is present, with what it is playing. It returns whether
     * any record changed, and onPostExecute redraws the list only in that case.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio94782 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            // With no playlist or no cache service nothing is checked and the task reports no
            // change.
            Playlist currentPlaylist = activity.playlist;
            boolean change = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When offline saving is off, every exists test below is false, so cached entries
                // are cleared and downloaded ones reset. Example: cached true with saveOffline
                // false marks the URI not cached and sets change.
                boolean saveOffline = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not the one playing, the placeholder AudioItem.empty()
                    // stands in; the state update further down also requires playingThisPlaylist,
                    // so it never runs in that case.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked once per item, so a cancel from onStop ends the
                        // loop at the next track.
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameAsCurrentItem = item.isSameAs(currentItem);

                            // Only tracked URIs are reconciled; an untracked current item can
                            // still have its playing state set below.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag whose file is missing on disk is cleared.
                                if (cacheItem.cached) {
                                    boolean exists = saveOffline && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setInCache(uri, false);
                                        change = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = saveOffline && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setInCache(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    change = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading when auto download is on, except
                                // items that cannot be downloaded and live streams.
                                if (autoCache && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    // Mark as stopped unless this is the item currently playing
                                    if (!playingThisPlaylist || !sameAsCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        change = true;
                                    }
                                }
                            }

                            // The current item's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // record unchanged.
                            if (playingThisPlaylist && sameAsCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    change = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    change = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file reconciliation runs; playing states
                    // are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        if (!activity.audioCacheService.isTracked(uri)) continue;

                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.cached) {
                            boolean exists = saveOffline && activity.isCachedFilePresent(cacheItem.fileName);
                            // A cached entry whose file still exists needs no change.
                            if (exists) continue;
                            activity.audioCacheService.setInCache(uri, false);
                        } else {
                            // Only DOWNLOADED entries are promoted or reset here; entries in other
                            // states are skipped.
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

                            boolean exists = saveOffline && activity.isCachedFilePresent(cacheItem.fileName);
                            if (exists) {
                                activity.audioCacheService.setInCache(uri, true);
                            } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        change = true;
                    }
                }
            }

            // Boxed so the raw AsyncTask can hand it to onPostExecute, which unboxes it.
            return new Boolean(change);
        }

        @Override
        protected final void onPostExecute(Object change) {

            // A cancelled task or an unchanged result leaves the list alone; otherwise the whole
            // adapter is notified because several rows may have changed.
            if (!isCancelled() && ((Boolean) change).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    // Service connection for the audio service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // On connection this stores the service, refreshes the now-playing UI, resumes blinking if
        // the service is paused on this playlist, reconciles the two playlists and then tries
        // auto-play, in that order.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The service instance is read from the binder's serviceReference; the checks below
            // still test it for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service has no playlist yet, hand it ours. If the service's
            // playlist matches ours, adopt the service's playlist.
            if (playlist != null && audioService != null) {
                // An empty service takes our playlist; a matching one replaces ours so both sides
                // share one object, and the adapter is pointed at it. Both branches set the player
                // type value 3 used throughout and turn auto resume off.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    // Show the service's playlist in the list
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // Auto-play is attempted here and in refreshPlaylistView, because either the
                // service or the playlist may become ready first. Whichever runs with both present
                // clears the flags, so a track starts at most once per launch. As there, a track
                // starts only when the service is stopped, or paused on another playlist.
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 2 and a stopped service, track 2 starts;
                // with the service paused on this playlist nothing starts, yet both flags are
                // still cleared.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // Service connection for the audio download/cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The cache service is pointed at the shared cache file first and then asked to
            // preload this screen's own cache file, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio94782_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheServiceBound = false;
            // The progress task reference is dropped together with the cache service.
            progressTask = null;
        }
    };

    // Toggles the visibility of the current time to make it blink
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run shows the time if blinkVisible is true and hides it otherwise, then flips the
        // flag, so successive runs alternate. stopBlinking forces the view visible again because a
        // stop can land on a hidden phase.
        @Override
        public void run() {

            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable positionUpdater = new Runnable() {
        // Reschedules itself one second later only while the service reports playing, so the chain
        // ends by itself on pause or stop. A position of -1 shows 0:00. With a seek bar the next
        // run is posted on it; without one the time view posts it.
        @Override
        public void run() {

            // Nothing updates until the service is connected.
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Radio94782.this.positionUpdater, 1000L);
                }
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTime(TimeFormatter.format(position));
            } else {
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                currentTimeView.postDelayed(Radio94782.this.positionUpdater, 1000L);
            }
        }
    };

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing along the maximum
     * age. The reply is a broadcast: PLAYLIST_LOADED installs the playlist, and
     * PLAYLIST_NOT_LOADED makes the receiver expand it instead. onCreate passes 0 after a
     * recreation with track info pending or showing, and 24 hours otherwise.
     */
    private void loadPlaylist(long tooOldMillis) {

        Intent loadPlaylist = new Intent("com.pridetia.germanyradio.Radio94782.PlaylistManager.action.LOAD", null,
                this, Radio94782_PlaylistManager.class);
        loadPlaylist.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94782_playlist.json");
        loadPlaylist.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", tooOldMillis);
        startService(loadPlaylist);
    }


    // Expand the playlist at run time
    private void expandPlaylist() {

        // Starts a rebuild of the playlist from the track resource arrays. An empty pending
        // playlist with path, source, saved shuffle mode and repeat OFF goes into the manager's
        // static slot, then the service gets the array resource ids (not their contents), the file
        // name and a request to save afterwards. Progress runs until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING broadcast stops it.
        Intent expandPlaylist = new Intent("com.pridetia.germanyradio.Radio94782.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio94782_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio94782/radio_playlist_464467_504518_94782";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from the preference chain in getCurrentPlaylistMode, while repeat is reset
        // to OFF on every expansion.
        expander.shuffleMode = getCurrentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // Pass the pending playlist to the playlist manager
        Radio94782_PlaylistManager.setCurrentPlaylist(expander.build());

        int uriStringsID = R.array.Radio94782_track_files;
        expandPlaylist.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", uriStringsID);
        int titleStringsID = R.array.Radio94782_track_titles;
        expandPlaylist.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", titleStringsID);
        int descriptionStringsID = R.array.Radio94782_track_descriptions;
        expandPlaylist.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionStringsID);
        int playerTypesID = R.array.Radio94782_track_types;
        expandPlaylist.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", playerTypesID);

        expandPlaylist.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94782_playlist.json");
        expandPlaylist.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylist);

        // Started after the request is sent; if the menu is not built yet, the start is deferred
        // through startProgressWhenReady.
        startRefreshProgress();
    }

    /**
     * Shows the current playlist, restores the scroll position and, once playlist and service both
     * exist, performs the pending auto-play. The adapter is created on the first call and reused
     * afterwards through setPlaylist.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94782));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore listIndex
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            // listIndex is written by savePlaybackState to the activity-private preferences; a
            // missing value scrolls to row 0.
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If either side is missing, the auto-play flags stay set so onServiceConnected can act on
        // them later.
        if (playlist == null || audioService == null) return;

        // Play the auto play track index, or the first item if auto play is pending.
        if (autoPlayTrackIndex >= 0) {
            // A track is started only when the service is stopped, or paused on another playlist. A
            // service paused on this playlist keeps its paused track.
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrackAt(autoPlayTrackIndex);
            }

            // The index is consumed whether or not a track started, and autoPlayPending is cleared
            // at the end as well, so an explicit index takes the place of playing the first track.
            autoPlayTrackIndex = -1;
        } else {
            // Example: no index, autoPlayPending true and a stopped service start track 0.
            if (!autoPlayPending) return;

            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrackAt(0);
            }
        }

        autoPlayPending = false;
    }

    /**
     * Shared preferences file, separate from the activity-private getPreferences file that holds
     * the list position. It stores PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences("com.pridetia.germanyradio.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getCurrentPlaylistMode() {

        // Precedence: the saved preference, then the current playlist's mode, then the service's
        // mode, else SEQUENTIAL.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode != null) return shuffleMode;

        if (playlist != null) {
            return playlist.shuffleMode;
        } else if (audioService != null) {
            return audioService.getShuffleMode();
        }

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, then
     * persists its name so later expansions and loads pick it up through getCurrentPlaylistMode. A
     * null or empty message suppresses the toast, which the options menu relies on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String newVal) {

        // Update the pending playlist before the save, when it will be needed.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Update the service's playlist if there is one.
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) audioPlaylist.shuffleMode = shuffleMode;

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before the next read.
                editor.commit();
            }
        }

        if (newVal != null && newVal.length() > 0) showToast(newVal);
    }

    /**
     * Applies a repeat mode to the service and to the activity's playlist and stores its name
     * under REPEAT_MODE; the toast follows the same empty-message rule as setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String newVal) {

        if (audioService != null) audioService.setRepeatMode(mode);

        // Update the pending playlist
        if (playlist != null) playlist.repeatMode = mode;

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (newVal != null && newVal.length() > 0) showToast(newVal);
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * holds this playlist; for example, a service playing another playlist still leaves play
     * visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

        ImageButton view;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        view = playButton;
        if (view != null) {
            if (playingThisPlaylist) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        view = pauseButton;
        if (view != null) {
            if (playingThisPlaylist) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the playlist cursor to index, then, if the adapter has an item there and the service
     * is connected, hands the playlist to the service and sends it a play intent for that index.
     * The cursor moves even when playback cannot start.
     */
    private void playTrackAt(int index) {

        if (playlist != null) playlist.setCurrentIndex(index);

        // recyclerView must exist here; onCreate assigns it without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null || audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoResume(false);

        // Action and target class come from the service instance, and TRACK_INDEX tells it which
        // track to start.
        Intent playService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playService.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", index);
        startService(playService);

        // Clear due to a new track starting
        trackTitleView = null;

        // If the binding was lost, the same play intent is reused to bind again; otherwise the UI
        // is refreshed at once. Nulling trackTitleView first makes updateNowPlaying fetch the new
        // title, because it sets the title only while that field is null.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(playService, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }

    /**
     * True only when both sides exist and the service's playlist is the same playlist as ours.
     */
    private boolean isPlayingThisPlaylist() {

        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Refreshes title, time and buttons from the service, but only while it is playing this
     * playlist; otherwise the UI is left as it is.
     */
    private void updateNowPlaying() {

        if (audioService == null || !isPlayingThisPlaylist()) return;

        if (audioService.hasCurrentTrack()) {
            // The title is set here only after the view reference has been cleared; between track
            // changes the broadcasts keep it current.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
            // Starts the one-second position chain while playing; a paused or stopped service
            // shows a fixed time.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(positionUpdater, 1000L);
            }
        } else {
            setCurrentTime("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void startBlinking() {

        if (blinker != null) blinker.start();
    }

    private void stopBlinking() {

        // The view is made visible again after stopping, since the last run may have hidden it.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {

        // Looks the seek bar up again if onStop cleared it, then zeroes both bar and time.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private boolean isCachedFilePresent(String path) {

        // False for a null or empty name or an unbound cache service; otherwise the cache service
        // resolves the name to a path, which is checked on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Hands the new playlist to the audio service, keeping the service's current track position.
    private void syncServicePlaylist(Playlist newPlaylist) {

        // With no service or no new playlist nothing is handed over. When the service has no
        // playlist, the new one is given to it directly without copying any index or state.
        if (audioService == null || newPlaylist == null) return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureInitialized();
            // If the service's playlist matches the activity's field, which callers have already
            // set to the new playlist, the index is left alone. If it does not match and is a
            // different playlist, the service keeps what it has.
            if (!servicePlaylist.matches((Object) playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

                // If the service's current track is invalid or doesn't match the item it is
                // playing, look for the playing item in the new playlist.
                int currentIndex = servicePlaylist.getCurrentIndex();
                // Example: the service's index is 4 but its item 4 is not the playing item, and
                // the new playlist holds that item at 2; indexOf finds 2, falling back to a URI
                // match, and the new cursor moves to 2. An index not valid in the new playlist is
                // not applied.
                if (currentIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem servicePlaying = audioService.getCurrentItem();
                    if (servicePlaying != null) {
                        currentIndex = newPlaylist.indexOf(servicePlaying);
                        if (currentIndex == -1) {
                            // Match tracks by URL.
                            currentIndex = newPlaylist.indexOfUri(servicePlaying.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            // Copies the service's playback state onto the new playlist so its rows show it.
            newPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Handles the transport and indicator buttons by view id. Play, pause and stop send intents to
     * the connected service; prev and next go through the service when it holds this playlist and
     * otherwise only move the local cursor and redraw, without starting playback.
     */
    @Override
    public void onClick(View view) {

        if (view == null) { return; }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the index sent is 0.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            // isPlayingThisPlaylist being true implies audioService is set, so the service calls
            // here need no extra null test.
            if (playingThisPlaylist) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {

            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (playingThisPlaylist) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // Toggle the shuffle indicator
            Playlist.ShuffleMode mode = getCurrentPlaylistMode();
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Cycle the repeat indicator
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the cycle
            // starts from OFF, so the first tap sets ONE_TRACK.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // Invoked from the async tasks after metadata retrieval.
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        // Mark task complete
        currentTask = null;
        // Called when a fetch finishes, possibly off the UI thread. The task fields are cleared at
        // once, and all view work is posted to the main-thread handler.
        pendingTrackItem = null;

        // Do onscreen stuff on UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(PROGRESS_DIALOG_GET_URL);

                    String shoutcastText;
                    // Without metadata the title is the item's own title and the metadata section
                    // stays empty.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song title "Song" give "Station",
                            // two line separators, then "Song".
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status shows online and zero shows offline, followed by
                        // listener counts, peak, maximum and bitrate, one per line.
                        shoutcastText = (info.status != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + newLine + getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                                + newLine + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                                + newLine + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                                + newLine + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // on this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields above must be set before showDialog, because onPrepareDialog
                    // reads them while preparing the dialog.
                    showDialog(PROGRESS_DIALOG_SHOWTRACKINFO);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    private boolean isDifferentFromLastHtml(String html) {

        // True when the URI is non-null and differs from lastFailedHtml; a null lastFailedHtml
        // makes every non-null URI count as different.
        return (html != null && !html.equals(lastFailedHtml));
    }

    /**
     * Receives the storage permission reply. Request codes 1, 2 and 3 map to ringtone,
     * notification and alarm, and an empty result array, as on a cancelled prompt, does nothing.
     * The pending track is read first and the pending fields are cleared afterwards for every
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Note: If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending actions
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Back from the write-settings screen. The result code is ignored; permission is checked
        // again directly, and if granted the saved request continues with the storage step, which
        // clears the pending fields itself.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                    requestStorageAndSetSound(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                // Clear pending actions
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws, and the callers
     * here pass only the three types.
     */
    private String getSoundTypeName(int ringtoneType) {

        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * requestType is both the permission request code and the selector for the sound type. If
     * storage permission is held the sound is set at once; if a rationale should be shown a
     * confirm dialog asks first; otherwise the system prompt opens directly. Its answer arrives in
     * onRequestPermissionsResult with the same code.
     */
    private void requestStorageAndSetSound(int requestType, int trackIndex) {

        // Save requested actions for later
        pendingRingtoneType = requestType;
        // Saved before any branch so the dialog and permission callbacks can use them later.
        pendingTrackPosition = trackIndex;

        int permissionResult = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
            switch (requestType) {
                case PERMISSION_WRITE_EXTERNAL_STORAGE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear pending actions
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // The pending type saved above is used as the request code, so
                                    // onRequestPermissionsResult picks the matching sound type.
                                    ActivityCompat.requestPermissions(Radio94782.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    // Clear pending actions
                                    pendingRingtoneType = -1;
                                    pendingTrackPosition = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Clear pending actions
                            pendingRingtoneType = -1;
                            pendingTrackPosition = -1;
                        }
                    });
        } else {

            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestType);
        }
    }

    /**
     * Asks the user to allow writing system settings. On OK the system screen for this package
     * opens with REQUEST_CODE_WRITE_SETTINGS, and onActivityResult resumes the request with the
     * saved type and track.
     */
    private void requestWriteSettingsAndSet(int requestType, int trackIndex) {

        // Save pending actions for later
        pendingRingtoneType = requestType;
        pendingTrackPosition = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.germanyradio"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Clear pending actions
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear pending actions
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * The same listener is attached to both buttons, so it has to switch on which; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positive,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, positive).setNegativeButton(android.R.string.cancel, positive)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Set the clip as a sound of the given type
    private void setAsSound(int trackIndex, int ringtoneType) {

        // Checks run in order: storage mounted, playlist present, item found at a valid index, not
        // a live stream, and for ringtones a phone. The first failure shows a toast and returns.
        // When all pass, the item, the playlist folder and the type go to SetRingtoneService.
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        // Get the item from the current playlist of this activity
        if (playlist != null) {
            // An invalid index leaves item null, which leads to the could-not-get-item toast
            // below.
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Don't allow live streams to be set as sounds.
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        } else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setRingtoneIntent);
    }

    private boolean canWriteSettings() {

        boolean canWriteSettings = true;
        // Before Android M (API 23) there is no such runtime check, so writing settings counts as
        // allowed.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    // Return true if the device has telephony
    private boolean isCellularPhone() {

        // A device without telephony reports PHONE_TYPE_NONE and is not treated as a phone; a
        // missing TelephonyManager counts as a phone.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // If no TelephonyManager then assume this is a mobile device.
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showToast(String msg) {

        // Null or empty messages are ignored; the single toast is created on first use.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setCurrentTime(String text) {

        // Looks the view up lazily; if the layout has none, the text is dropped without error.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Resolves textColor and secondaryColor and tints the play, pause and stop buttons and the
     * title and time texts. An rgbText of -1 means no swatch: the toolbar theme's text color is
     * used when the attribute resolves, otherwise the current textColor stays.
     */
    private void applyThemeColors(int rgbText) {

        if (rgbText == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeId));
            }
        } else {
            textColor = rgbText;
        }

        // Set secondary color
        secondaryColor = textColor;

        // secondaryColor starts as textColor and is replaced by the theme's secondary color when
        // the toolbar theme resolves.
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, themeId), textColor);
        }

        ImageView btn;

        btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    private void setTrackTitle(String msg) {

        // statusText is updated even when the view is missing, so it can still be saved and
        // compared.
        statusText = msg;

        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(msg);
    }



    ////////////////////////////////////////////////////////////////////////////////////
    // Button handlers
    ////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The menu item id carries the row position and the group id the action; an id of -1 goes
        // to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Cases that break instead of returning still reach the final return true, so the event is
        // consumed even when a disabled switch or a missing playlist stops the action; only the -1
        // id and unknown groups reach the superclass.
        switch (groupId) {
            case 1:		// Set as ringtone
                if (ringtoneEnabled) {
                    // Write-settings permission is asked for first; the storage step follows once
                    // it is granted.
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(PERMISSION_WRITE_EXTERNAL_STORAGE, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(PERMISSION_WRITE_EXTERNAL_STORAGE, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:		// Set as notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:		// Set as alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
                    }
                    return true;
                }
                break;
            case 4:		// Share
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String msg = buildListeningText(selectedItem);
                            // An item with neither title nor URI yields empty text, so the app
                            // name is shared instead.
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 6: {   // Show track info
                if (playlist == null) break;
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem == null) break;

                selectedItem.type.isLiveStream();
                // Storing the item and showing the progress dialog is all that happens here;
                // onPrepareDialog for that dialog starts the fetch.
                pendingTrackItem = selectedItem;
                showDialog(PROGRESS_DIALOG_GET_URL);
                break;
            }
            case 11: {  // Cache and play
                if (playlist == null) break;
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) break;

                // Cache and play: a PendingIntent for the PLAY action is built and given to the
                // cache service, so playback of this track can start after the download. Each
                // PendingIntent gets its own IdGenerator.next() request code, because
                // PendingIntents that differ only in extras are otherwise matched as the same one.
                int requestCode = IdGenerator.next();
                final Playlist p = playlist;
                String label = selectedItem.title;

                // Wait for the cache service to download before playing.
                Intent playIntent = new Intent("com.pridetia.germanyradio.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
                if (p != null) playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_ID", p.id);
                playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio94782_PlaylistManager.getActionPrefix());
                if (label != null && !label.isEmpty()) {
                    playIntent.putExtra("com.pridetia.germanyradio.extra.TITLE", label);
                }

                // Provide an intent so the audio service can launch the playlist manager later
                Intent loadIntent = Radio94782_PlaylistManager.createLoadIntent(this, "Radio94782_playlist.json");
                // Nested PendingIntent that lets the audio service ask the playlist manager to
                // reload this screen's playlist file.
                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                PendingIntent autoPlayIntent =
                        PendingIntent.getService(this, requestCode, playIntent, 0);

                // A null PendingIntent means nothing can be scheduled; the user is told and the
                // event is still consumed.
                if (autoPlayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                if (audioCacheService != null) {
                    audioCacheService.download(selectedItem.uri, false, true, autoPlayIntent);
                } else {
                    // Cache service isn't running, so start it to download.
                    Intent downloadIntent =
                            new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                    // Without a bound cache service, it is started with a DOWNLOAD intent that
                    // carries the same autoplay PendingIntent.
                    downloadIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", selectedItem.uri);
                    downloadIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(downloadIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 12: {  // Cache
                if (playlist == null) break;
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) break;

                if (audioCacheService != null) {
                    // Plain caching uses the same item checks as cache-and-play but no autoplay
                    // intent; the fallback intent sets AUTOPLAY false.
                    audioCacheService.downloadFile(selectedItem.uri);
                } else {
                    // Cache service isn't running, so start it to download.
                    Intent downloadIntent =
                            new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", selectedItem.uri);
                    downloadIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            case 13: {  // Stop caching
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist == null || audioCacheService == null) break;
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem == null) break;

                audioCacheService.cancelDownload(selectedItem.uri);
                return true;
            }
            case 14:
            case 15:
                // Groups 14 and 15 both start the track, the same as a row tap.
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:    // Pause
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:    // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case 18: {  // Clear position
                if (audioService == null || playlist == null) break;

                boolean refresh = false;
                // On the service's current track the playback position is reset along with the
                // cached progress; on other rows only the cached progress is zeroed, which needs
                // the cache service.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    audioService.resetPosition();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                    }
                    refresh = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                    refresh = true;
                }

                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {  // Remove download
                if (playlist == null) break;
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem == null) break;

                if (audioCacheService != null) {
                    // Deleting falls back to a DELETE intent when the cache service is not bound.
                    audioCacheService.deleteCachedFile(selectedItem.uri);
                } else {
                    // Cache service isn't running, so start it to delete the cache entry.
                    Intent deleteIntent =
                            new Intent("com.pridetia.germanyradio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", selectedItem.uri);
                    startService(deleteIntent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the share text. For example, title "Song" with artist "A" and album "B" gives "Song
     * (A, B)". Missing parts are left out with their commas, remote items add their URI, and an
     * empty title falls back to the URI alone. With neither, an empty string is returned.
     */
    private String buildListeningText(AudioItem item) {

        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }

                trackTitle = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        // Empty text is returned as is rather than wrapped in listening_to, so callers can test
        // for length 0 and fall back to the app name.
        if (trackTitle.length() == 0) return trackTitle;
        return getString(R.string.listening_to, trackTitle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        // handled decides whether the superclass also sees the item: the shuffle items leave it
        // false, so they set the mode silently and then pass through, and the repeat items stay
        // false when there is no playlist.
        switch (item.getItemId()) {

            case R.id.goto_current_track:

                handled = true;
                // This item shows the no-current-track toast whatever the playback state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:

                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.shuffle_mode_off:

                handled = false;
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                // A null message suppresses the toast.
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                handled = false;
                if (!(playlist != null)) break;
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (!(playlist != null)) break;
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (!(playlist != null)) break;
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
                break;

            case R.id.share:
                handled = true;

                String msg = "";
                // The service's current title is used unless it is the no-track text. Remote items
                // add their URI. With no service track, the playlist's current item is used, and
                // an empty result falls back to the app label.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) msg += " ";
                        msg += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        msg = buildListeningText(playlist.getCurrentItem());
                    }
                }
                // An empty result from either path falls back to the app name, so the shared text
                // is never empty.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                break;

            case R.id.refresh:
                handled = true;

                // Save current track number and list position
                savePlaybackState();

                // Reload
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled and pass-through items go on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Puts the activity's playlist in the manager's static slot, then sends SAVE with the same
     * file name that loadPlaylist reads.
     */
    private void savePlaylistFile() {

        Intent saveIntent = new Intent("com.pridetia.germanyradio.Radio94782.PlaylistManager.action.SAVE", null,
                this, Radio94782_PlaylistManager.class);
        saveIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94782_playlist.json");
        Radio94782_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void savePlaybackState() {

        if (layoutManager == null) return;

        // The first fully visible row is stored, with -1 (no such row) stored as 0, so
        // refreshPlaylistView can scroll back to it.
        int firstAdapterIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstAdapterIndex == -1) firstAdapterIndex = 0;
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref == null) return;

        SharedPreferences.Editor editor = pref.edit();
        if (editor == null) return;

        // Save the list index so user's scroll position is not lost
        editor.putInt("listIndex", firstAdapterIndex);

        // Playback state and track index are written only when a playlist exists.
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // State is saved on every pause, so the list position survives leaving and returning.
        savePlaybackState();

        retainedForConfigChange = false;
    }

    private String getEventName() {

        String webtype = "Radio";

        // The result is "radio_event".
        return webtype.toLowerCase() + "_event";
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainedForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are refreshed on restart.
        if (!playlistExpandable) return;

        AdManager.refresh();

        // The manager's last status decides the refresh: EXPANDED re-expands, SAVED reloads with a
        // 24-hour (86,400,000 ms) maximum age, and any other status does nothing.
        PlaylistStatus status = Radio94782_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(1000 * 60 * 60 * 24);    // 24 hours
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Re-read on each start so a changed preference takes effect.
        streamType = PodcastPreferences.getPlayerType(this);

        // on first run or rotation, bind service
        if (!serviceBound && !serviceBindRequested) {
            // The flag is set before bindService so a second onStart before the connection arrives
            // does not bind again. The START intent carries the player type value 3 used
            // throughout.
            serviceBindRequested = true;

            Intent intent = new Intent("com.pridetia.germanyradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register events
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null; onStop
            // unregisters and nulls it, so there is one registration per start.
            IntentFilter filter = new IntentFilter("com.pridetia.germanyradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.germanyradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.germanyradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.germanyradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.germanyradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.germanyradio.Radio94782.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.germanyradio.Radio94782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.germanyradio.Radio94782.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.germanyradio.Radio94782.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.germanyradio.Radio94782.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes from the service if it is already connected; otherwise onServiceConnected does
        // this later.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // The playlist is saved unless the manager is busy saving or expanding it.
        if (playlistExpandable && !Radio94782_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (refreshTask != null) {
            // Cancelled with interruption so the per-item isCancelled checks stop the loop.
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Unbinding also covers a bind that was requested but not yet connected, since bindService
        // already registered the connection.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Cached views are cleared so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {

        // Cancels any running info fetch; audioService is nulled so later callbacks find no
        // service.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Expands the refresh item's action view as a progress indicator or, before the menu exists,
     * sets startProgressWhenReady so onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress() {

        // Show the progress indicator in the action bar.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared so a later menu rebuild does not restart the indicator.
        startProgressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the toolbar with its icon, or removed when shareMenuShown is false.
        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here, then any deferred progress start is replayed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument variant with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Managed dialogs are created once per id until removeDialog, while onPrepareDialog runs
        // on every show; that split puts building here and filling and task start in
        // onPrepareDialog.
        if (id == PROGRESS_DIALOG_GET_URL) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    // Cancelling the progress dialog cancels the task and drops the pending item;
                    // removeDialog makes the next request build a fresh dialog.
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingTrackItem = null;

                        // Force prompt to refresh.
                        Radio94782.this.removeDialog(PROGRESS_DIALOG_GET_URL);
                    }
                }
            });
            return progressDialog;
        } else if (id == PROGRESS_DIALOG_SHOWTRACKINFO) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return
                    new android.support.v7.app.AlertDialog.Builder(this)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both OK and cancel clear showingTrackInfo, so the dialog is
                                    // not brought back after recreation.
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
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, metadata, description) shows its heading, divider and
        // text only when the text is non-empty; otherwise all three are hidden.
        if (id == PROGRESS_DIALOG_SHOWTRACKINFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track-has-no-title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumDivider != null) albumDivider.setVisibility(View.GONE);
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearDivider != null) yearDivider.setVisibility(View.GONE);
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog's layout pass,
                        // restoring the saved offset.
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG_GET_URL) {

            // Start background task to load the track info
            final AudioItem item = pendingTrackItem;
            // Starts the fetch for the pending item. Live streams get a metadata task unless their
            // URI equals lastFailedHtml, in which case the dialog opens right away with empty
            // metadata.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        ShoutcastInfoTask.ResultListener listener = new ShoutcastInfoListener(this, item);

                        pendingTrackItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        currentTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // For non-streams the remote or asset file's tags (artist, album, year) are
                    // shown with the playlist's title and description.
                    pendingTrackItem = item;
                    // Remote files use RemoteInfoTask on the URI; assets use AssetInfoTask on a
                    // descriptor opened under the playlist folder. Example: folder "sounds" and
                    // URI "a.mp3" open "sounds/a.mp3", while a null or empty folder opens the URI
                    // as is.
                    TrackInfoCallback listener = new TrackInfoReceiver(this, item);

                    if (!item.isAsset()) {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        currentTask = task;
                        task.execute(item.uri);
                    } else {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        currentTask = task;
                        try {
                            String folderPath = playlist != null ? playlist.folder : null;
                            String filePath = item.uri;
                            if (folderPath != null && !"".equals(folderPath)) {
                                filePath = folderPath + "/" + item.uri;
                            }

                            AssetFileDescriptor assets = getAssets().openFd(filePath);
                            task.execute(assets);
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the task is dropped and a fallback
                            // runnable is posted to the handler instead.
                            ioe.printStackTrace();

                            currentTask = null;
                            pendingTrackItem = null;

                            // The dialog shows the playlist's title and description only.
                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    }
                }
            } else {    // No item, so close the dialog and tell the user.

                // With no pending item, an error runnable is posted to the handler instead of
                // starting a fetch.
                if (handler != null) {
                    handler.post(new TrackInfoErrorToast(this));
                }
            }

        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the new playlist with repeat OFF
     * and the saved shuffle mode, sync it to the service and redraw; NOT_LOADED falls back to
     * expanding; ERROR stops the progress indicator only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.pridetia.germanyradio.Radio94782.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Replace playlist with incoming
                boolean playingThisPlaylist = false;
                // Computed before the playlist field is replaced, so it compares against the old
                // playlist; a service with no playlist also counts.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingThisPlaylist = true;
                }

                Playlist.ShuffleMode shuffleMode;
                Playlist.RepeatMode repeatMode;

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getCurrentPlaylistMode();

                Playlist newPlaylist = Radio94782_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;

                    // Set modes on pending playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs after the field is set, so the matches test inside compares the
                    // service's playlist with the new one.
                    syncServicePlaylist(playlist);

                    // Refresh the list to show the loaded values
                    refreshPlaylistView();

                    // A loaded playlist is written back to the file straight away.
                    savePlaylistFile();

                    // When the flag computed earlier is set, the service gets the new playlist
                    // even if syncServicePlaylist left it alone.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // Resumes blinking if the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.pridetia.germanyradio.Radio94782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded from file is rebuilt from resources.
                expandPlaylist();

            } else if ("com.pridetia.germanyradio.Radio94782.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playingThisPlaylist = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingThisPlaylist = true;
                }

                Playlist.ShuffleMode shuffleMode;
                Playlist.RepeatMode repeatMode;

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getCurrentPlaylistMode();

                Playlist newPlaylist = Radio94782_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;

                    // Set modes on pending playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh the list to show the expanded values
                    refreshPlaylistView();

                    // No save here; the expansion request already asked the manager to save
                    // afterwards.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress stops even when no playlist came back.
                stopRefreshProgress();

            } else if ("com.pridetia.germanyradio.Radio94782.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf needs an exact PlaylistStatus name; only ERROR_EXPANDING stops the
                    // progress indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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

            if (!"com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.germanyradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Mirrors playback broadcasts into the controls. Every broadcast is ignored while the service
     * holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.germanyradio.extra.STATE");
                intent.getIntExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and a zero time, Stopped resets progress and shows play,
                // Playing refreshes from the service, and Paused shows play and blinks the time.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped track's title is cleared unless the no-track text is already
                        // showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after any state change so the row states follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                int position = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                }
                setCurrentTime(TimeFormatter.format(position));
            } else if ("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Non-empty text is blanked
                // while the service is stopped and the title is not the no-track text, which
                // matches the Stopped case.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.pridetia.germanyradio.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE");
                if (error != null) {
                    // An error message replaces the title; a null message leaves it as it is.
                    setTrackTitle(error);
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout that onCreate preloads.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // These keys must match the literals onCreate reads; renaming one side alone loses that
        // value on restore.
        final String KEY_PENDING_GET_TRACK_INFO = "GettingTrackInfo";
        final String KEY_LAST_BAD_HTML = "LastBad7Html";
        final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
        final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
        final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
        final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
        final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
        final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
        final String KEY_NEED_REFRESH_MENU = "NeedRefreshAction";
        final String KEY_PLAYLIST_CAN_REFRESH = "PlaylistIsExpandable";
        final String KEY_STATUS_TEXT = "StatusText";

        // Save the pending AudioItem so track info can be fetched again after a config change.
        if (pendingTrackItem != null) {
            // Its presence on restore marks a configuration change in onCreate, which reloads the
            // playlist with a maximum age of 0.
            outState.putParcelable(KEY_PENDING_GET_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastFailedHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollLayout = trackInfoView.findViewById(R.id.scrollview);
            if (scrollLayout != null) {
                trackInfoScrollY = scrollLayout.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save current action state
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_MENU, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_CAN_REFRESH, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void setContentView() {

        final int contentId = R.layout.audio_main;
        // Installs the audio_main layout, which holds the controls stub and the recycler.
        setContentView(contentId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get a LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The broadcast manager is fetched first so onStart can register receivers; the title uses
        // the same resource as the analytics title.
        setToolbarTitle(R.string.Radio94782_activity_title);

        // Set up to respond to interaction with playback controls
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated with radio_controls, and NO_ID keeps the inflated root's own id. If
        // inflation returns null the stub is hidden.
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View inflatedView = controls.inflate();
            if (inflatedView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop are wired here, each routing to onClick.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) { playButton.setOnClickListener(this); }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) { stopButton.setOnClickListener(this); }

        // No null check follows, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            // Filled only while it is still -1.
            themeColor = AppUtils.getAccentColor(this);
        }

        // Restore track info state
        boolean configChanged = false;
        // Restores the info dialog contents, the pending item and the action flags; configChanged
        // is true when a pending item comes back.
        if (savedInstanceState != null) {
            Bundle bundle = savedInstanceState;
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastFailedHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            configChanged = pendingTrackItem != null;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                // A restored status text is shown at once.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Get any pending intents
        boolean dontAutoPlay = false;
        if (intent != null) {
            // The AutoPlayTrack extra counts only on a fresh start, so recreation does not start a
            // track again; fromNotification suppresses auto-play of the first track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            dontAutoPlay = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play only on a fresh start that didn't come from the notification.
        autoPlayPending = savedInstanceState == null && !dontAutoPlay;

        // Start loading the current playlist
        if (!Radio94782_PlaylistManager.isExpanding(this)) {

            // With no expansion running, the track resources decide the path: expandable playlists
            // are loaded from file, and the rest are built here synchronously.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio94782_track_types, R.array.Radio94782_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load data file if not recent
                long maxAgeMillis = showingTrackInfo || configChanged ?
                        0 : 1000 * 60 * 60 * 24;    // 24 hours
                // The maximum age is 0 when the info dialog was showing or a fetch was pending,
                // and 24 hours (86,400,000 ms) otherwise.
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist is built from the resource arrays in place and shown at once,
                // with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio94782/radio_playlist_464467_504518_94782";
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Radio94782_track_files,
                        R.array.Radio94782_track_titles, R.array.Radio94782_track_descriptions,
                        R.array.Radio94782_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getCurrentPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        } else {

            // While an expansion is running, a fresh start computes the flags here; after
            // recreation they come from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction =
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio94782_track_types, R.array.Radio94782_track_files);
            }

            // Show the transient indicator
            if (Radio94782_PlaylistManager.isExpanding(this)) {
                // Progress is shown only if the manager is still expanding.
                startRefreshProgress();
            }
        }

        // Allow volume keys to set playback volume for activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Preload ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is recorded when a display is available.
        if (display != null) lastRotation = display.getRotation();

        // A value of -1 makes the controls use the toolbar theme's colors until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }
}
