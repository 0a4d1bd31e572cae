/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Radio94791_PlaylistManager. That manager reports back through local broadcasts, and
 * PlaylistManagerReceiver then swaps in the new playlist and syncs it with the service. onStart
 * binds the service and registers the receivers, and onStop undoes both. The service connection
 * callback refreshes the controls and may start playback once per launch. The track context menu
 * routes its group ids to ringtone setting (through write-settings and storage permission steps),
 * sharing, a track info dialog and cache downloads, while several paths share the playlist,
 * audioService and the pending request code and track index pair.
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
import android.text.format.DateUtils;

/**
 * Acts as the click listener for the transport buttons, as the row click target for
 * PlaylistAdapter, and as the builder of each row's context menu, so the adapter is constructed
 * with this instance three times.
 */
public class Radio94791 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean controlsVisible = true;

    /**
     * Static, so every instance of this activity shares one helper; it is read only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * Assigned in onCreate; playTrack, onClick and the receivers dereference it without a null
     * check, so they rely on onCreate having run first.
     */
    protected RecyclerView tracksList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * -1 means no color yet; onCreate replaces it with the app accent color, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int themeColor;
    private int toolbarColor;
    private Playlist playlist;
    private CacheLoadTask pendingRequest;
    /**
     * The request code and track index form a pair that survives permission prompts and the
     * write-settings screen. 1, 2 and 3 mean ringtone, notification and alarm, and -1 in either
     * field means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * True only on a fresh launch that did not come from a notification; the service connection
     * callback or updateTrackList consumes it once so that a later rebinding does not restart
     * playback.
     */
    private boolean shouldAutoPlay;
    private boolean wasRetained;
    /**
     * The track info dialog state; these fields are written to the instance bundle and read back
     * in onCreate so that the dialog reappears with the same text after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The vertical scroll offset of the dialog's ScrollView; it is reapplied by a posted scrollTo,
     * because the scroll range exists only after layout.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Non-null while track info is being fetched for this item; it is saved as a Parcelable so
     * that a recreated activity knows a request was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URI equal to this value makes the live stream branch of onPrepareDialog skip the network
     * fetch and show empty stream info. It is saved and restored under the key "LastBad7Html", and
     * volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing, so that
     * onSaveInstanceState can store it and the Stopped handling can compare against it.
     */
    private String statusText;
    private View trackInfoView;

    /**
     * True when the track resource arrays describe a playlist that the manager must expand; it
     * decides between loading through the manager and building the playlist directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item at all; when false the item is
     * removed from the menu.
     */
    private boolean refreshActionPending;
    /**
     * Set when the refresh progress should show but the menu item does not exist yet, so
     * onCreateOptionsMenu can expand the action view once the item is found.
     */
    private boolean startProgressPending;
    private MenuItem refreshMenuItem;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;

	private PlayerType streamMode;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
    private boolean titleBlinkOn;
    private Toast toast;
	private int foregroundColor;
	private int tintColor;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding marks a
     * bindService call still in flight; onStart checks both so it does not bind twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuVisible;
    /**
     * Created in the constructor and so tied to the thread that builds the activity; showTrackInfo
     * and the info fetch error paths post their dialog work through it.
     */
    private final Handler handler;
	private int displayRotation;
    /**
     * A track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed once in the same places as shouldAutoPlay and takes precedence over it.
     */
    private int autoPlayTrack;

    /**
     * Sets every default before any lifecycle method runs. The two color literals serve only until
     * applyThemeColors reads the theme, and both service connections are created here so that
     * onStart and onStop always pass the same connection object.
     */
    public Radio94791() {
        themeColor = -1;
        streamMode = PlayerType.STREAM;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
		toast = null;
		foregroundColor = 0xDFFFFFFF;
		tintColor = 0xDFFFFFFF;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareMenuVisible = true;
		titleBlinkOn = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;

        audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder exposes the service through serviceReference; get() may yield null,
                // which the null checks on audioService further down handle.
                ServiceBinder serviceBinder = (ServiceBinder)service;
                audioService = (AudioService)serviceBinder.serviceReference.get();
                serviceBound = true;

                // Runs before the playlist reconciliation below, so the buttons and time reflect
                // the service's state right away; it does nothing unless the service already holds
                // this playlist.
                updateUiFromService();

                // When the service is paused on this playlist, blinking the time view tells the
                // user playback can resume.
                if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }

                // A service with no playlist is given ours. A service already holding the same
                // playlist is kept, and the activity adopts the service's instance so that the
                // current index and state shown in the list match playback. A service playing some
                // other playlist is left untouched.
                if (playlist != null && audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // Every path in this activity that hands the service a playlist writes the
                        // player type value 3 as well.
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                    } else {
                        boolean match = playlist.isSamePlaylist(serviceList);
                        if (match) {
                            // The adapter is repointed as well, otherwise the rows would still
                            // read the replaced Playlist object.
                            playlist = serviceList;
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)tracksList.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    }

                    // autoPlayTrack, from the launching intent, takes precedence over
                    // shouldAutoPlay. Both are cleared after one use so a later reconnect, such as
                    // after onStop and onStart, does not restart playback. Either one starts only
                    // when the service is stopped, or paused on another playlist.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For example, a service stopped on any playlist, or paused on a different
                    // one, lets auto play start; a service paused on this playlist does not, so
                    // the user's paused position is kept.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaying);
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        shouldAutoPlay = false;
                    } else if (shouldAutoPlay) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        shouldAutoPlay = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy
                // sets it to null.
                serviceBound = false;
            }
        };

        cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder serviceBinder = (ServiceBinder)service;
                audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
                cacheBound = true;
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preloadFile("Radio94791_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                pendingRequest = null;
            }
        };
    }

    /**
     * Each run flips the time view between visible and hidden, so repeated runs make it blink. The
     * Paused state starts the blinker, and the Playing, Preparing and Stopped states stop it and
     * force the view visible again, because a stop could land on the hidden phase.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Reads the service position and shows it as text, with -1 meaning no position and showing
     * "0:00". It reposts itself every 1000 ms only while the service reports playing, so the loop
     * ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    // The branch with a SeekBar also moves the bar; the other branch updates only
                    // the text.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        progressBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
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
     * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)", and with album "B" as well, "Song (A, B, 1999)". A shareable link adds a space and
     * the URI. A track without a title uses its URI. A null item, or one with neither, gives "", so
     * the callers fall back to the app name.
     */
    private String buildListeningText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String albumInfo = trackTitle + " (";
                    if (hasArtist) {
                        albumInfo += artist;
                        if (hasAlbum) {
                            albumInfo += ", " + album;
                        }
                        if (hasYear) {
                            albumInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        albumInfo += album;
                        if (hasYear) {
                            albumInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        albumInfo += year;
                    }
                    albumInfo += ")";
                    trackTitle = albumInfo;
                }
                // A remote URI is appended after the formatted title, so the shared text carries a
                // link the receiver can open.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                trackName = trackTitle;
            } else {
                String title = item.uri;
                if (title != null && title.length() > 0) {
                    trackName = item.uri;
                }
            }
        }

        // The empty result goes back unwrapped so that callers can test its length and substitute
        // the app name.
        if (trackName.length() == 0) {
            return trackName;
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Stores the request first, because after a permission prompt the result arrives in
     * onRequestPermissionsResult, which reads pendingTrackIndex rather than the arguments. The
     * request code is reused as the permission request code, so codes 1 to 3 select the ringtone
     * type on both paths.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Radio94791.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale path explains the need in a confirm dialog first; only OK sends the
            // system request, and Cancel, back or any other button clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio94791.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        return;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // With storage permission already granted, the ringtone is set at once and the pending
            // pair is cleared, since no callback will read it; a code other than 1 to 3 sets
            // nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON file, passing maxAge in
     * milliseconds as the age limit the manager applies. The outcome arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast, and the latter leads to refreshPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.pridetia.germanyradio.Radio94791.PlaylistManager.action.LOAD", null, Radio94791.this, Radio94791_PlaylistManager.class);
        loadIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94791_playlist.json");
        loadIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Receives a fetched result. It clears the task and pending item right away, so a later save
     * does not record a finished request as still running, then posts the UI work to the handler.
     * That work removes progress dialog 3, fills the info fields and shows dialog 2, which
     * onPrepareDialog then populates.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The empty sentinel is compared by identity; it is what onPrepareDialog
                    // passes for a URI matching lastBadHtml, so that case shows only the item's
                    // title and description.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // The item title and the stream's current song title are joined with a
                            // blank line between them, for example "Station", an empty line, then
                            // "Song".
                            trackTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // A nonzero status selects the online text; the listener, peak, maximum
                        // and bitrate lines follow, each on its own line.
                        String stateStr = Radio94791.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackShoutcast = stateStr + lineSep + Radio94791.this.getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + lineSep + Radio94791.this.getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + lineSep + Radio94791.this.getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + lineSep + Radio94791.this.getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those rows for fetched info.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which is why every caller's listener switches on the button
     * id it receives.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the caller says playback is active and the service holds
     * this playlist; otherwise the play button shows. Passing false always shows play, and the two
     * buttons are never visible together.
     */
    private void updatePlayPauseButtons(boolean enablePlayPause) {
        boolean enablePause = enablePlayPause && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the request, then offers to open the system write-settings screen for this package.
     * It starts that screen with request code 50, and onActivityResult checks again and resumes
     * through setRingtoneWithPermission. Cancel or back clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            writeSettingsIntent.setData(Uri.parse("package:com.pridetia.germanyradio"));
                            startActivityForResult(writeSettingsIntent, 50);
                            return;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Reuses a single Toast so that rapid messages replace each other's text instead of queueing;
     * null or empty text shows nothing.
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
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The group id of each entry names the action and the item id carries the track index,
        // which onContextItemSelected decodes. An invalid index or missing playlist leaves the
        // menu empty, and a null item gets a generic header and no info entry.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasTelephony, the same rule that setRingtone
            // applies.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            // Notification and alarm entries need only their allow flags; all three flags start
            // false in the constructor.
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // A negative index from the adapter means no usable row, so nothing plays.
        if (index < 0) {
            return;
    	}
        
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Looks the view up lazily and caches it; a layout without the view silently drops the text.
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
     * A themeColor of -1 takes the text color of the toolbar theme style, and any other value is
     * used as is; a theme without the attribute keeps the previous foregroundColor. onCreate
     * passes -1, and onToolbarSwatchReady passes the swatch foreground.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, resId));
            }
        } else {
            foregroundColor = themeColor;
        }

        tintColor = foregroundColor;
        int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, resId), foregroundColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            // SRC_IN keeps each icon's alpha and replaces its pixels with the color, so the icon
            // shape stays while the tint changes.
            image.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(foregroundColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(foregroundColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Refuses live streams and needs external storage to be mounted. The ringtone type itself
     * needs hasTelephony to be true, while notification and alarm sounds do not. The work
     * is done in SetRingtoneService, and its outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so any other storage state shows
        // the no-external-storage message naming the ringtone type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent ringtoneIntent = new Intent(Radio94791.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted and anything else throws; every caller in
     * this class passes one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * statusText is written before the view lookup so that the saved state keeps the title even
     * when the view is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Moves the playlist's current index even when nothing can play. Playback starts only when the
     * adapter yields an item and the service is known, in which case the service gets the playlist
     * and a play intent carrying the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)tracksList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio94791.this, audioService.getClass());
            playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropping the cached title view makes updateUiFromService set the title again from
            // the service, because it only writes the title when trackTitleView is null.
            trackTitleView = null;
                // When the service is not yet bound, binding with the same play intent lets
                // onServiceConnected refresh the UI; when it is bound, the UI is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateUiFromService();
                }
            }
    }

    /**
     * Builds a playlist with only path and modes, unlike the non-expandable branch of onCreate
     * which adds tracks, and stores it as the manager's current playlist. It then asks the manager
     * to expand it from the four resource arrays and save the result to JSON. The outcome arrives
     * as PLAYLIST_EXPANDED or ERROR, and the refresh progress is shown meanwhile.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.pridetia.germanyradio.Radio94791.PlaylistManager.action.EXPAND", null, Radio94791.this.getApplicationContext(), Radio94791_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio94791/radio_playlist_464467_504518_94791";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist parsedPlaylist = expander.build();
        Radio94791_PlaylistManager.setCurrentPlaylist(parsedPlaylist);
        expandIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94791_track_files);
        expandIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94791_track_titles);
        expandIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94791_track_descriptions);
        expandIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94791_track_types);
        expandIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94791_playlist.json");
        expandIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
    	updateRefreshAction();
    }

    private void updateTrackList() {
        if (tracksList == null) {
            return;
        }

        // The adapter is created once and later given each new playlist, so the list keeps its
        // layout manager and scroll state.
        if (tracksList.getAdapter() == null) {
            tracksList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94791));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)tracksList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position written by savePlaybackState; without a saved value the
        // list scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int currentTrackIndex = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(currentTrackIndex);
            }
        }

        // Auto play runs here only when the service is already bound; otherwise the flags survive
        // for onServiceConnected. The autoPlayTrack branch falls through to clear shouldAutoPlay
        // as well, and with neither flag set the method returns early.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (shouldAutoPlay) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            shouldAutoPlay = false;
        }
    }

    /**
     * A shared preferences file used for shuffle and repeat modes, distinct from getPreferences,
     * which is private to this activity and holds the list scroll index and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.germanyradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins; without one, the playlist's mode, then the service's, then
     * SEQUENTIAL is used. For example, with no stored value and no playlist but a bound service in
     * SHUFFLE, the result is SHUFFLE. valueOf throws if the stored name is not a constant of the
     * enum.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), along with the
     * playlist's playback state and current index. commit writes synchronously, so the values are
     * on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (listLayoutManager != null) {
            int scrollIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1) {
                scrollIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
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
     * True whenever the service holds a playlist that isSamePlaylist matches, in any playback
     * state including paused and stopped; receivers and UI updates use it to ignore another
     * playlist's playback.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needed no runtime grant, so the check passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Defaults to true when no TelephonyManager is available and is false only for
     * PHONE_TYPE_NONE, the devices without a phone radio.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tPhone = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tPhone != null) {
            result = (tPhone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Expands the refresh action view as progress when the menu item exists; otherwise it sets
     * startProgressPending so onCreateOptionsMenu does it once the item is found.
     */
    private void updateRefreshAction() {
    	if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
    	} else {
    		startProgressPending = true;
    	}
    }

    /**
     * Clears the pending flag on both branches, so a menu built later does not show stale
     * progress.
     */
    private void hideRefreshAction() {
    	if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	startProgressPending = false;
    }

    /**
     * Does nothing unless the service holds this playlist. It shows the position (-1 shows
     * "0:00"), starts the progress loop while playing and sets the buttons. The title is written
     * only when the title view has not been looked up, which happens after playTrack or onStop
     * cleared it.
     */
    private void updateUiFromService() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }

                // Each call posts a new progress run while playing; that run keeps rescheduling
                // itself at one second intervals.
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
     * The manager reads the playlist from its static current slot, so the slot is set before the
     * save intent starts the service.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.pridetia.germanyradio.Radio94791.PlaylistManager.action.SAVE", null, Radio94791.this, Radio94791_PlaylistManager.class);
        saveIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94791_playlist.json");
        Radio94791_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, which may be the same
     * object, then persists it so that getShuffleMode prefers it from then on. An empty toast text
     * is skipped.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Changes the service first, so a track ending now follows the new mode, then the local
     * playlist, then the stored REPEAT_MODE value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Any non-null string that differs from lastBadHtml counts as new; when lastBadHtml is null,
     * every non-null URI does.
     */
    private boolean isNewHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    /**
     * Resolves the name through the cache service's path and checks that the file exists on disk;
     * it is false when there is no cache service or the name is null or empty.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist already matches the activity's playlist, its index
                // is left alone. Otherwise the index is recomputed only if the new playlist is the
                // same playlist, and for a different one the method returns and the service keeps
                // its own.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while its item equals the service's
                    // current item. If not, the current item is looked up in the new playlist by
                    // identity and then by URI; for example, a reordered reload that moves the
                    // playing URI from row 2 to row 5 selects row 5, and a missing item leaves the
                    // index unset.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Carries the service's playback state into the new playlist, so row states stay
                // correct after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio94791_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. The grant is checked again on
        // return, because the user may leave the settings screen without granting it, and the
        // stored request resumes only when both pending values are set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
		if (view != null) {
			int id =  view.getId();
			// Play restarts the activity's playlist in the service at its current index, or 0 when
			// there is no playlist, and overrides whatever playlist the service held.
			if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio94791.this, audioService.getClass());
                    playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
			} else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio94791.this, audioService.getClass());
                    startService(pauseIntent);
                }
			} else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio94791.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service.
                // Otherwise only the local index moves and the list is redrawn, so the highlighted
                // row changes without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, Radio94791.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = tracksList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio94791.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio94791.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = tracksList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio94791.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
			} else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the effective mode from
                // getShuffleMode rather than only the playlist field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				} 
			} else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and a missing playlist
                // or mode counts as OFF, so the first tap turns on single-track repeat.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
			}
		}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String title = "";
        // The menu item id carries the track index and the group id selects the action. The ids
        // are set in onCreateTrackContextMenu and by the adapter's track menu. An id of -1 is not a
        // track and is passed to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        int groupId = item.getGroupId();
        // Groups 1 to 3 take the write-settings step first when that grant is missing, then the
        // storage step in setRingtoneWithPermission. A disallowed type breaks out of the switch
        // and still returns true at the end.
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareAllowed) {
                    AudioItem item2 = null;
                    if (playlist != null) {
                        item2 = playlist.getItem(index);
                        if (item2 != null) {
                            // The share text falls back to the app name when the item has neither
                            // title nor URI; a null item or playlist only shows a toast.
                            title = buildListeningText(item2);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(Radio94791.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio94791.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        // The item is stored before showDialog(3), because onPrepareDialog of the
                        // progress dialog reads pendingTrackInfoItem to start the fetch.
                        pendingTrackInfoItem = item2;
                        showDialog(3);
                    }
                }
                return true;

            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    // Download then play is offered only for downloadable, non-live items. The
                    // cache service fires the prepared play intent when the file is ready.
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // PendingIntents whose request codes and intents match are merged by the
                        // system, so fresh ids from IdGenerator keep each download's play and load
                        // intents separate.
                        final int uid = IdGenerator.next();
                        final Playlist playlistCopy = playlist;
                        final String trackTitle = item2.title;
                        Intent playIntent = new Intent("com.pridetia.germanyradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
                        if (playlistCopy != null) {
                            // The playlist id, the manager prefix and a pending load intent go
                            // with the play request, so the service can reload this playlist if it
                            // no longer holds it when the download finishes.
                            playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX", Radio94791_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.pridetia.germanyradio.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio94791_PlaylistManager.createLoadIntent(this, "Radio94791_playlist.json");
                        playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, uid, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, it is called directly; otherwise a
                            // DOWNLOAD intent with the same URI and autoplay data starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", item2.uri);
                                serviceIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;

            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    // Plain download, without autoplay, for downloadable non-live items; it uses
                    // the bound cache service when available and otherwise an intent with AUTOPLAY
                    // set to false.
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item2.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", item2.uri);
                            serviceIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                return true;

            case 13:
                // Cancelling needs the bound cache service; without it the selection is consumed
                // and nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                if (audioService != null && playlist != null) {
                    boolean result = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause and stop act only on the row that is the current track of the
                    // service's playlist, so choosing them on any other row does nothing.
                    if (result && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio94791.this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                return true;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean result = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (result && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio94791.this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                return true;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean result = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSelectedItem = false;
                    // Resetting the current track also rewinds the service. Any other row only has
                    // its saved cache progress zeroed, which needs the cache service, and the list
                    // redraws so the progress shown on the row updates.
                    if (result && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        isSelectedItem = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
                        isSelectedItem = true;
                    }
                    if (isSelectedItem) {
                        RecyclerView.Adapter adapter = tracksList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            // Delete goes to the bound cache service or, without it, to the
                            // service by a DELETE intent with the item's URI.
                            audioCacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", item2.uri);
                            startService(serviceIntent);
                            return true;
                        }
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio94791_activity_title);

        // The controls layout is inflated into the stub at runtime; NO_ID keeps the stub's own id,
        // so onToolbarSwatchReady can find the controls under R.id.music_controls.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        tracksList = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change,
        // which suits the frequent notifyDataSetChanged calls.
        tracksList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        tracksList.setLayoutManager(listLayoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }
        boolean trackInfoRequested = false;
        // Restores the track info dialog state, the title text and the refresh flags; a saved
        // pending item also counts as a track info request, even when the dialog itself was not
        // showing.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoRequested = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto play starts only on a fresh launch that did not come from a notification. A
        // recreation or a return from the now-playing notification must not restart the stream.
        shouldAutoPlay = (savedInstanceState == null && !fromNotification);
        // When the manager is idle, an expandable playlist is loaded from its saved JSON with a
        // one-day age limit, or with 0 when track info is being restored. A non-expandable one is
        // built directly from the four resource arrays and shown at once.
        if (!Radio94791_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio94791_track_types, R.array.Radio94791_track_files);
            if (playlistExpandable) {
                refreshActionPending = true;
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio94791/radio_playlist_464467_504518_94791";
                expander = expander.addTracks(this, R.array.Radio94791_track_files, R.array.Radio94791_track_titles, R.array.Radio94791_track_descriptions, R.array.Radio94791_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updateTrackList();
            }
        } else {
            // When the manager is already loading or expanding, its result arrives as a broadcast
            // after onStart registers the receiver. Only a fresh launch computes the expandable
            // flag again, since a restore has it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio94791_track_types, R.array.Radio94791_track_files);
                refreshActionPending = playlistExpandable;
            }
            if (Radio94791_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors start from the toolbar theme; onToolbarSwatchReady later recolors with the swatch
        // foreground.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each id is created once and then prepared in onPrepareDialog on every
        // show, so dialog 2 is filled there and dialog 3 starts its fetch there.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Radio94791.this);
                return dialogBuilder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so that
                // the next showDialog(3) builds a fresh one; without a running task the cancel
                // only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced to show as an icon in the toolbar; when shareMenuVisible is false it is
        // removed instead.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.pridetia.germanyradio.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and cached only for expandable playlists, and a progress
        // request made before the menu existed is applied now.
        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps a late result from posting dialogs to a finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                    // This entry always answers with the no-current-track message.
                    Toast.makeText(Radio94791.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll state is saved before the reload, so updateTrackList can restore it
                // when the expanded playlist arrives.
                savePlaybackState();
                    refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleModeOff = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleModeOff, null);
                break;

            case R.id.share:
                String listeningKey = "";
                // Sharing prefers the service's now-playing text, skipping the placeholder
                // no_track text, and appends a remote item's URI. Without a current track it uses
                // the playlist's current item, and as a last resort the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(Radio94791.this.getString(R.string.no_track))) {
                        listeningKey = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningKey.length() > 0) {
                            listeningKey += " ";
                        }
                        listeningKey += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningKey = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningKey.length() == 0) {
                    listeningKey = getString(R.string.listening_to, AppUtils.getAppName(Radio94791.this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningKey);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio94791.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        wasRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fills the info dialog from the track fields. Each section's heading, divider
                // line and text are shown only when its text is non-empty and are set to GONE
                // otherwise, so they take no space; a missing title shows the no-title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : Radio94791.this.getString(R.string.track_has_no_title));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted because the ScrollView has no scroll range
                            // until the new text has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, Radio94791.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            break;

        // Every show of the progress dialog starts a fetch for pendingTrackInfoItem. Live streams
        // fetch stream status unless the URI matches lastBadHtml, in which case they show empty
        // info at once. Assets read a file descriptor, and other items fetch remotely by URI.
        case 3:
            AudioItem currentItem = pendingTrackInfoItem;
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    if (isNewHtml(currentItem.uri)) {
                        pendingTrackInfoItem = currentItem;
                        ShoutcastCallback callback = new ShoutcastCallback(this, currentItem);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { currentItem.uri });
                    } else {
                        showTrackInfo(currentItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = currentItem;
                    TrackCallback trackCallback = new TrackCallback(this, currentItem);
                    if (currentItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackCallback);
                        trackInfoTask = assetTask;
                        try {
                            String filter = currentItem.uri;
                            String audioDir = playlist != null ? playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when it is set,
                            // for example folder "a" and URI "b.mp3" open "a/b.mp3".
                            if (audioDir != null && !"".equals(audioDir)) {
                                filter = audioDir + "/" + filter;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { Radio94791.this.getAssets().openFd(filter) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackNotFoundRunnable(this, currentItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(trackCallback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { currentItem.uri });
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so a no-item message is posted.
                if (handler != null) {
                    handler.post(new NoItemRunnable(this));
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the requests from setRingtoneWithPermission, and the track comes from
        // pendingTrackIndex. An empty result array, as when the prompt is interrupted, sets
        // nothing. The pending pair is cleared after every result.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable playlist, the manager's status decides the next step:
        // EXPANDED starts a new expansion and SAVED reloads the file with a one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio94791_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // These keys must match those read in onCreate character for character.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type preference each time the activity becomes visible.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with player type 3; the connection callback then
        // reconciles playlists and may auto play.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.pridetia.germanyradio.audio.action.START", null, Radio94791.this, AudioService.class);
            startIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and set to null in onStop, so the pairs stay
        // balanced across repeated start and stop cycles.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.pridetia.germanyradio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.pridetia.germanyradio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.pridetia.germanyradio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.pridetia.germanyradio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.pridetia.germanyradio.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.pridetia.germanyradio.Radio94791.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.pridetia.germanyradio.Radio94791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.pridetia.germanyradio.Radio94791.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.pridetia.germanyradio.Radio94791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.pridetia.germanyradio.Radio94791.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Refreshes from a service that is still bound; right after a new bind the service is not
        // known yet, so onServiceConnected does this again.
        updateUiFromService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio94791_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in flight, and both flags are reset so that onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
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

        // Cached views are dropped so that they are looked up again after restart, and the title
        // is then reset from the service.
        trackTitleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int foreground) {
        // A swatch of -1 leaves the controls background as it is, but the foreground is still
        // applied.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foreground);
    }

    @Override
    protected void onUserLeaveHint() {
        
    }
    
    @Override
    protected void setContentView() {
        
            setContentView(R.layout.audio_main);
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist's playback are ignored, so this screen reflects
            // only its own playlist.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.pridetia.germanyradio.extra.STATE");
                intent.getIntExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or not a constant of the enum.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    case Playing:
                        updateUiFromService();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                // The blinker is stopped and the view forced visible, because a
                                // stop could land on the hidden phase.
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar is looked up here, so later progress runs and position
                        // broadcasts also move it.
                        if (progressBar == null) {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Clears a leftover track title on stop but keeps the no_track text.
                        if (statusText != null && !statusText.equals(Radio94791.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // After any state change the list redraws so each row's playing or paused state
                // matches the service.
                RecyclerView.Adapter adapter = tracksList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // A missing position extra reads as 0 and shows "0:00".
                    int position = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackName = intent.getStringExtra("com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is blanked while the
                // service is stopped and the title shows anything but the placeholder; for
                // example, a late "Song" after Stopped leaves the title empty.
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Radio94791.this.getString(R.string.no_track))) {
                    trackName = "";
                }

                setTrackTitle(trackName);
            } else if ("com.pridetia.germanyradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pridetia.germanyradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // An error message replaces the title; a null message leaves the title as it
                    // was.
                    setTrackTitle(errorMessage);
                }
            }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.germanyradio.Radio94791.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the loaded playlist is decided before playlist
                // is replaced, by comparing with the old one: a service with no playlist or with
                // the same playlist gets the new one.
                boolean loadNewPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        loadNewPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio94791_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // A loaded playlist always starts with repeat OFF and takes the effective
                    // shuffle mode; it is synced with the service, shown and saved back.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    updateTrackList();
                    savePlaylist();

                    if (loadNewPlaylist) {
                        // loadNewPlaylist is true only when audioService was non-null, so this
                        // dereference has its check.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateUiFromService();
                    // Resumes blinking when the service is paused on the newly loaded playlist, as
                    // onServiceConnected does.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.pridetia.germanyradio.Radio94791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is expanded from the resource arrays
                // instead.
                refreshPlaylist();
            } else if ("com.pridetia.germanyradio.Radio94791.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, without the save, since the expand request
                // already asked the manager to save; the refresh progress then ends.
                boolean loadNewPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        loadNewPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio94791_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    updateTrackList();

                    if (loadNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.pridetia.germanyradio.Radio94791.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pridetia.germanyradio.Radio94791.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra names a PlaylistStatus constant, and only an expansion
                    // error ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    final class CacheSyncTask extends AsyncTask {
        Radio94791 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int j = 0; j < playlistSize && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setInCache(trackUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setInCache(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !sameItem)) {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            if (isCurrentPlaylist && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    AudioCacheService audioCacheService;
                                    CacheItem.CacheState cacheState;
                                    if (activity.audioService.isStreaming()) {
                                        audioCacheService = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    audioCacheService.setStatus(trackUri, cacheState);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistSize = activity.playlist.size();
                    for (int j = 0; j < playlistSize && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.audioCacheService.isTracked(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setInCache(trackUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setInCache(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated && activity.tracksList != null) {
                RecyclerView.Adapter adapter = activity.tracksList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
