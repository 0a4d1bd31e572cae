/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through AudioService and cached files through AudioCacheService, both reached by binding. The
 * playlist is either built at once from resource arrays, or loaded and expanded in the background
 * by Radio94795_PlaylistManager, which returns it through a static shared slot plus a local
 * broadcast. PlaylistManagerReceiver then swaps it in and syncs it to the service, while
 * AudioServiceReceiver keeps the title, time and buttons in step with playback. onStart binds the
 * service and registers all three receivers; onStop saves, unbinds and unregisters them, so
 * broadcasts reach the activity only while it is started. Track context menu entries carry the
 * action as the group id and the row position as the item id, and ringtone actions, track info
 * dialogs and downloads continue asynchronously through permission callbacks, tasks and services.
 */
package com.pridetia.germanyradio;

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

public class Radio94795 extends AndromoActivity
                               implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Ids for the legacy showDialog flow; onCreateDialog builds each dialog once and
     * onPrepareDialog refills it on every show.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    private static boolean ready = true;

    private int toolbarColor;
    /**
     * applyThemeColor, called from onCreate with -1, replaces this when the toolbar theme
     * attribute resolves to a nonzero style; otherwise the initial value is what the controls get
     * tinted with.
     */
    private int themeColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * Last text given to setTrackTitle; saved and restored with the instance state, and compared
     * with the no_track string to decide whether a stopped player clears the title.
     */
    private String statusText;
    /**
     * True while a refresh animation is owed but the menu item does not exist yet; saved as
     * "StartProgressWhenActionReady" so it survives recreation.
     */
    private boolean refreshing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists
     * only.
     */
    private boolean needRefresh;
    /**
     * True from showTrackInfo until the info dialog is dismissed by OK or cancel;
     * onSaveInstanceState uses it to decide whether to save the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * isNewHtml compares a live stream's uri with this; when equal, onPrepareDialog shows empty
     * Shoutcast info instead of starting a fetch. Volatile so a write made on another thread is
     * seen here.
     */
    volatile String lastBadHtml;

    /**
     * Item whose info is being fetched; set before showDialog(DIALOG_GETTING_TRACK_INFO_ID) and
     * cleared by showTrackInfo, the progress dialog's cancel, an asset open failure and onDestroy.
     * Saved as a parcelable so a rotation mid-fetch restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Visibility phase of the time text, flipped on each blinkTimer tick while playback is paused.
     */
    private boolean blinkOn = false;

    /**
     * Built with the no-argument constructor on the thread that creates the activity, so runnables
     * posted here run on the UI thread even when posted from a task's callback.
     */
    private final Handler handler = new Handler();

    // Layout elements
    protected RecyclerView recyclerView;
    /**
     * Read by savePlaylistState for the first fully visible row and used by setupPlaylistView to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated by onCreateDialog and filled by onPrepareDialog; onSaveInstanceState reads its
     * scroll view offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, restored by a posted scrollTo in
     * onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Cancelled and cleared in onStop so a running cache sync stops at its next isCancelled check.
     */
    private CacheSyncTask syncTask;

    /**
     * The trackInfo strings feed the info dialog; showTrackInfo fills them, the instance state
     * keeps them, and a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Looked up in onCreate, and looked up again lazily by updatePlayPauseButtons if still null.
     */
    private ImageButton playButton, pauseButton, stopButton;
    private TextView timeCurrentView;
    /**
     * Set to null in onStop and playTrack; updatePlaybackUi treats null as the cue to set the
     * title from the service again, and setTrackTitle looks the view up anew.
     */
    private TextView trackTitleView;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask playbackHelper;

    /**
     * serviceBound is true once the connection reports in; serviceBinding is true from the
     * bindService call. onStop unbinds when either is set, so a pending bind is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Feature switches for the context menu; with these initial values the menu offers track info
     * and share only, and onContextItemSelected ignores ringtone groups 1 to 3.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * True when the track arrays need the playlist manager to expand them; chooses between
     * background loading and building the playlist directly, and is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch not started from a notification; consumed once by setupPlaylistView
     * or onServiceConnected, whichever finds both the playlist and the service.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; when set it
     * takes precedence over autoPlayPending.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * One Toast reused by showToast so a new message replaces the text of the previous one.
     */
    private Toast toast = null;

    // Global playlist.
    private Playlist playlist;

    /**
     * Null until the menu is created, and null when the refresh item was removed, so
     * updateRefreshMenu and stopRefreshAnimation only touch a live item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Taken from the binders in the two ServiceConnections; audioService is cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * A non-null receiver means it is registered; onStart creates and registers each one and
     * onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Not looked up in onCreate; the Stopped branch of AudioServiceReceiver looks it up, and
     * onStop clears it.
     */
    private SeekBar seekBar;

    /**
     * Menu group (1 to 3) and track index carried across the asynchronous permission prompts; -1
     * means nothing pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils and the share fallback passes it
     * to getAppName.
     */
    int accentColor = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Different names for the same ringtone types we're managing.
    private String getRingtoneTypeName(int ringtoneType) {
        // Takes a RingtoneManager constant, not a menu group, and turns it into the display name
        // used in setAsRingtone's error toasts; any other value throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds the share text. For example, title "Song", no album, artist "Band" and year "1999"
     * give "Song (Band, 1999)". A remote item has a space and its uri appended. Without a title
     * only the uri is used. A null item gives "", so the callers fall back to the app name.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String info = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses appear only when at least one of album, artist or year is non-empty;
                // otherwise the bare title is used.
                if (hasAlbum || hasArtist || hasYear) {
                    info = title + " (";

                    // Album, artist and year follow in that order, comma-separated, skipping empty
                    // ones: album "A", artist "B", no year gives "Song (A, B)".
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist)
                            info += ", " + artist;
                        if (hasYear)
                            info += ", " + year;
                    } else {
                        if (hasArtist) {
                            info += artist;
                            if (hasYear)
                                info += ", " + year;
                        } else if (hasYear)
                            info += year;
                    }

                    info += ")";
                } else
                    info = title;

                // The uri goes after the closing parenthesis, so a remote "Song (Band)" with uri u
                // becomes "Song (Band) u".
                if (audioItem.isRemote())
                    info = (info.length() > 0 ? info + " " : info) + audioItem.uri;
            } else {
                // A null or empty uri leaves info empty here as well.
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0)
                    info = audioItem.uri;

            }
        }

        // Empty stays empty instead of becoming a listening_to string with nothing in it; both
        // callers test length() == 0 and substitute the app name.
        if (info.length() == 0)
            return info;

        // The description is inserted into the listening_to format string.
        return getString(R.string.listening_to, info);
    }

    // The request code is the context menu group: 1 = ringtone, 2 = notification sound, 3 = alarm.
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // Stored before any prompt so onRequestPermissionsResult can finish with the same track
        // and action after the system dialog returns.
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = trackIndex;

        // Writing a ringtone also needs external storage write access, checked separately from the
        // Settings.System permission handled in requestWriteSettingsPermission.
        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When Android wants a rationale, it is shown first and the real request is made only
            // after the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialoginterface, final int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the menu group, so the result
                                        // arrives in onRequestPermissionsResult under case 1, 2 or
                                        // 3.
                                        ActivityCompat.requestPermissions(Radio94795.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        // Any other button, here the negative one, drops the
                                        // pending request.
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Back or an outside touch drops the pending request too.
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                // Translates the menu group into the RingtoneManager constant that setAsRingtone
                // expects.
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

            // The work was done synchronously, so nothing is left pending.
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWithPermission; a denial or an empty grantResults does
        // nothing for that track.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, granted or not, including codes passed to
        // super.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    // Handler for AudioCacheService intents.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Asks Radio94795_PlaylistManager to read the saved playlist file; the outcome returns as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver. maxAgeMs goes through
     * unchanged as the max-age extra.
     */
    private void requestPlaylistLoad(long maxAgeMs) {
        // Start an IntentService to load the playlist.
        Intent intent = new Intent("com.pridetia.germanyradio.Radio94795.PlaylistManager.action.LOAD",
                null, this, Radio94795_PlaylistManager.class);

        // The same file name is used by savePlaylist, expandPlaylist and the load intent built for
        // download-and-play, so all of them address one file.
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94795_playlist.json");
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

        startService(intent);
    }

    // Handler for playlist intents from Radio94795_PlaylistManager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the manager's action; the loaded and expanded cases adopt the playlist
         * from the manager's shared slot.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.germanyradio.Radio94795.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean forceStart = false;

                // Decided before playlist is replaced: the service's playlist is compared with the
                // old one, and a service with no playlist also counts.
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)))
                    forceStart = true;    // If service has null playlist, it will use new one.

                // Repeat mode is reset to OFF; shuffle comes from getPlaylistShuffleMode, which
                // falls back to the old playlist's mode only when preferences hold none.
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaylistShuffleMode();

                // The manager hands the playlist over in memory rather than in the intent; a null
                // slot leaves the current playlist and UI as they are.
                Playlist sharedPlaylist = Radio94795_PlaylistManager.getSharedPlaylist();

                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Syncs the service first so the adapter, set up next, shows the service's
                    // current track.
                    syncServicePlaylist(playlist);

                    setupPlaylistView();
                    // A loaded playlist is written back through the manager; the expanded case
                    // skips this because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();

                    // Installs the new playlist even when syncServicePlaylist returned early, as
                    // long as the service held no playlist or the same one.
                    if (forceStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // A paused service comes back with its blinking time indicator after the list
                    // is rebuilt.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.pridetia.germanyradio.Radio94795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved file, the playlist is rebuilt from the resource arrays.
                Radio94795.this.expandPlaylist();
            } else if ("com.pridetia.germanyradio.Radio94795.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, without the save and the playback UI refresh.
                boolean forceStart = false;

                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)))
                    forceStart = true;    // If service has null playlist, it will use new one.

                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaylistShuffleMode();

                Playlist sharedPlaylist = Radio94795_PlaylistManager.getSharedPlaylist();

                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistView();

                    if (forceStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not the shared slot held a playlist, so the refresh spinner
                // never stays on after an expand finishes.
                Radio94795.this.stopRefreshAnimation();
            } else if ("com.pridetia.germanyradio.Radio94795.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action needed
            } else if ("com.pridetia.germanyradio.Radio94795.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name; valueOf throws IllegalArgumentException for a
                // name PlaylistStatus does not define.
                String status = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    // Only an expand error changes the UI, by stopping the refresh animation; load
                    // and save errors are absorbed.
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                        }
                        break;
                        case ERROR_EXPANDING:
                            Radio94795.this.stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // Handler for SetRingtone intents.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // If there's no error, nothing to do here.
            } else if ("com.pridetia.germanyradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist is first placed in the manager's
     * static slot, where the service reads it.
     */
    private void savePlaylist() {
        // Start an intent to save the playlist.

        Intent intent = new Intent("com.pridetia.germanyradio.Radio94795.PlaylistManager.action.SAVE",
                null, this, Radio94795_PlaylistManager.class);

        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94795_playlist.json");

        // Pass in a reference to the playlist here (since it's in-memory).
        Radio94795_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens while the service is unbound. A service with no playlist simply receives
        // newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // If the service's playlist already matches, its index is kept and only the
                // playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A different playlist is playing, so the service is left alone entirely,
                    // including the setPlaylist at the end.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is trusted only if it still points at the item actually
                    // playing; otherwise the item is searched in the new list by identity, then by
                    // uri. Example: the playing item was at 3 and the new list inserted one before
                    // it, so indexOf finds 4.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copied so code reading playlist.playbackState, such as savePlaylistState, sees
                // the service's state.
                newPlaylist.playbackState = audioService.getState();
            }

            // playerType 3 is the same value onStart sends as the PLAYER_TYPE extra.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Handler for state, position, now playing text, track and error broadcasts.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reflects service broadcasts in the title, time text, seek bar, buttons and list rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so another activity's playback does
            // not drive these controls.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pridetia.germanyradio.extra.STATE");
                intent.getIntExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting: the title comes from the service, the time shows
                    // 0:00 and blinking stops so the time stays visible.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The blinking time text is the paused indicator.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    // The seek bar is looked up lazily here, since onCreate does not set it and
                    // onStop clears it.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // Rows are redrawn so their per-track state follows the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Set seek bar position.
                if (seekBar != null) {
                    // The seek bar and the time text take the same position value; TimeFormatter
                    // turns it into text.
                    int position = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped is blanked, unless the title is no_track, which matches the Stopped
                // branch.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";

                setTrackTitle(text);
            } else if ("com.pridetia.germanyradio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.pridetia.germanyradio.broadcast.ERROR".equals(action)) {
                // Show the error message in place of the track title.
                String error = intent.getStringExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's, which can be different
     * objects, then persists it under PLAYLIST_MODE, where getPlaylistShuffleMode looks first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so only the shuffle indicator button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the repeat mode through the service setter and on the activity's playlist, then
     * persists it under REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Save it in SharedPreferences as well.
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument; the
        // cancel listener covers back and outside touches.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing only counts when the service is on this playlist, so exactly one of play and
        // pause is visible and play shows whenever another playlist is active.
        boolean playingCurrent = playing && isPlayingCurrentPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingCurrent) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingCurrent) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }

    }

    private boolean isNewHtml(String html) {
        // False for a null uri and for the uri stored in lastBadHtml; true otherwise.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk, the cache settings and
     * the service's current track, on a background thread. The activity field must be set before
     * execute, and the work reads the activity's fields from that thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio94795 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            boolean currentNetworkAllowed;
            boolean offlineNetworkAllowed;
            boolean currentPlaylist = false;

            // Both the playlist and a bound cache service are needed; otherwise nothing changes
            // and the result is false.
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // Both settings are read once per run, so a change midway applies on the next run.
                currentNetworkAllowed = CacheSettings.isCacheEnabled();
                offlineNetworkAllowed = CacheSettings.isAutoDownloadEnabled();

                String uri;
                CacheItem.CacheState cacheStatus;
                AudioItem currentTrack;
                boolean currentItem;
                CacheItem.CacheState cacheState;

                if (activity.audioService != null) {
                    // When the service plays another playlist, currentTrack is AudioItem.empty()
                    // and the current-item branch below is skipped because currentPlaylist is
                    // false.
                    currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Get the current track (URI)
                    currentTrack = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Cancel download, and remove local copies if file on disk is gone,
                    // network connection has changed, or item is not on current playlist.

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        // Checked on each item so cancel(true) from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            uri = audioItem.uri;
                            currentItem = audioItem.isSameAs(currentTrack);

                            // Untracked uris skip the cache checks but can still receive a
                            // playback status below.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A cached file counts only while the file exists and caching is
                                // enabled; either failing clears the cached flag.
                                if (cacheItem.cached) {
                                    // A cached file counts as present only while
                                    // CacheSettings.isCacheEnabled() is true. Turning the cache
                                    // off therefore clears the cached flag just as a deleted file
                                    // does.
                                    boolean fileExists = ((currentNetworkAllowed) && activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        activity.audioCacheService.setInCache(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    cacheStatus = cacheItem.state;

                                    // A DOWNLOADED entry not yet flagged cached is either marked
                                    // cached or reset to NONE, and both count as a change.
                                    if (cacheStatus == CacheItem.CacheState.DOWNLOADED) {
                                        // Remove cached item if file is missing.
                                        boolean fileExists = ((currentNetworkAllowed) && activity.audioCacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                        if (fileExists)
                                            activity.audioCacheService.setInCache(uri, true);
                                        else {
                                            // Either the file was removed or the network has become unavailable.
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                cacheState = cacheItem.state;

                                // Queued downloads start only with auto-download enabled, and only
                                // for downloadable items that are not live streams.
                                if (offlineNetworkAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start download if necessary.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // If item is not the current one, set state to STOPPED.
                                    if (!currentPlaylist || !currentItem) {
                                        // A PLAYING or STREAMING entry that is not the service's
                                        // current track is set to STOPPED.
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Only if this is the current item of the current playlist...
                            if (currentPlaylist && currentItem) {
                                // The current track takes STREAMING, PLAYING or PAUSED from the
                                // service; in any other service state its status is left as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, we have no current track.
                    // Cancel download, and remove local copies if file on disk is gone or network connection has changed.

                    int count = activity.playlist.size();

                    // Same pass without a service: no item is current, so only file presence and
                    // the DOWNLOADED promotion are reconciled.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            uri = audioItem.uri;

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean fileExists = ((currentNetworkAllowed) && activity.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    // An existing file leaves the entry as it is.
                                    if (fileExists)
                                        continue;

                                    activity.audioCacheService.setInCache(uri, false);
                                    changed = true;
                                } else {
                                    cacheStatus = cacheItem.state;

                                    if (cacheStatus == CacheItem.CacheState.DOWNLOADED) {
                                        // Remove cached item if file is missing.
                                        boolean fileExists = ((currentNetworkAllowed) && activity.audioCacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                        if (fileExists)
                                            activity.audioCacheService.setInCache(uri, true);
                                        else {
                                            // Either the file was removed or the network has become unavailable.
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    } else
                                        continue;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The flag tells onPostExecute whether the list needs redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;

            // Runs on the UI thread; a cancelled run or one with no changes leaves the list alone.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and reused; empty or null messages are
            // ignored.
            if (toast == null) toast = Toast.makeText(Radio94795.this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int color) {
        int attr;
        int theme;

        // -1 means take the text color from the toolbar theme style. onCreate passes -1 and
        // onToolbarSwatchReady passes its color.
        if (color == -1) {
            attr = R.attr.toolbar_theme;
            theme = ThemeUtils.resolveAttribute(this, attr);

            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, theme));

                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        // toolbarTextColor starts as themeColor and becomes the theme's secondary color when the
        // toolbar theme attribute resolves.
        toolbarTextColor = themeColor;

        attr = R.attr.toolbar_theme;
        theme = ThemeUtils.resolveAttribute(this, attr);

        if (theme != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, theme), themeColor);
        }

        ImageView v;

        // play, pause and stop are tinted with SRC_IN so only the icon shapes take the color; the
        // title and time text get the same color.
        v = (ImageView) findViewById(R.id.play);

        if (v != null)
            v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView) findViewById(R.id.pause);

        if (v != null)
            v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null)
            tv.setTextColor(themeColor);

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null)
            tv.setTextColor(themeColor);

        v = (ImageView) findViewById(R.id.stop);

        if (v != null) {
            v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service; serviceReference.get() can return null,
            // so audioService is checked below before use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            // Set up the UI based on current playback state and playlist state.
            updatePlaybackUi();

            // Reconnecting while paused on this playlist restarts the blinking time indicator.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // Check for synchronization if needed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If service has no playlist, set it to ours.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // An empty or missing service playlist is replaced by ours, with auto-resume
                    // turned off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                // See if it needs to be changed if playlist just loaded.
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // For the same playlist, the service's instance becomes the activity's, so
                    // both read one current index and state, and the adapter is pointed at it.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                }

                // If pending auto play track, switch to it
                boolean canStart = audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingCurrentPlaylist());
                // canStart, computed just above, is true when stopped, or paused on another
                // playlist, so an autoplay never interrupts playback of this one. Both pending
                // flags are cleared even when playback cannot start, so autoplay is tried once.
                if (pendingAutoPlayTrack >= 0) {
                    if (canStart)
                        playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                // If auto play is pending, start from the beginning
                else if (autoPlayPending) {
                    if (canStart)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service arrives through the same ServiceBinder shape as the playback
            // service.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;

            // Fixed cache data file names are given to the service as soon as it is bound.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio94795_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The helper is dropped along with the cache connection.
            playbackHelper = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay within this process; every receiver below is registered through
        // this instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio94795_activity_title);

        // The controls are inflated from radio_controls into the stub; if inflation yields
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep its own ids, which later findViewById calls rely
            // on.
            stub.setInflatedId(View.NO_ID);
            View includedView = stub.inflate();
            if (includedView == null) stub.setVisibility(View.GONE);
        }

        playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, so layout passes can skip
        // measuring it.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the -1 check keeps an already known value.
        if (accentColor == -1)
            accentColor = AppUtils.getAccentColor(this);

        Intent intent;

        boolean trackInfoShowing = false;

        // Restores the dialog, title and refresh flags; the keys must match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch interrupted by recreation also counts as showing track info, which affects
            // the load request below.
            if (pendingTrackItem != null)
                trackInfoShowing = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written back to the view at once.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        // Get autoplay info from intent, if not restarting after rotation.
        boolean fromNotification = false;
        // AutoPlayTrack is read on every create, but autoPlayPending is set only on a fresh launch
        // not opened from a notification.
        intent = getIntent();

        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        if (savedInstanceState == null && !fromNotification) {
            autoPlayPending = true;
        } else {
            autoPlayPending = false;
        }

        // If the manager is already loading or expanding, its broadcast will deliver the playlist
        // and no second request is made.
        if (!Radio94795_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio94795_track_types, R.array.Radio94795_track_files);

            if (playlistExpandable) {
                // Start an intent to read the playlist file, which will expand the playlist if necessary.
                needRefresh = true;
                // Example: after a rotation with the info dialog open, maxAgeMs is 0 instead of
                // DateUtils.DAY_IN_MILLIS.
                requestPlaylistLoad((showingTrackInfo || trackInfoShowing) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Create a playlist from res/arrays.xml, and add items to recycler view.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio94795/radio_playlist_464467_504518_94795";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio94795_track_files,
                        R.array.Radio94795_track_titles,
                        R.array.Radio94795_track_descriptions,
                        R.array.Radio94795_track_types
                );
                // Settings match those in expandPlaylist: AUTOMATIC source, shuffle from
                // preferences, repeat OFF and this class as owner.
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                // The playlist exists synchronously here, so setupPlaylistView can run and
                // autoplay at once.
                playlist = tracks.build();

                setupPlaylistView();
            }
        } else {
            // On recreation the flags come from the bundle; only a fresh start needs to recompute
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio94795_track_types, R.array.Radio94795_track_files);
                // Don't load or expand yet - the playlist manager notifies us when it is done.
                needRefresh = playlistExpandable;
            }

            // The refresh animation is requested now; without a menu item yet, updateRefreshMenu
            // only records it.
            if (Radio94795_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ad view.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The current rotation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }

        // Initial tint from the theme; onToolbarSwatchReady may tint again later.
        applyThemeColor(-1);
    }

    @SuppressLint("NewApi")
    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so recreation can restart an interrupted info fetch.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        // Save bad html so we don't try to get it again
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is showing; otherwise the key is omitted
        // and onCreate reads it back as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The info strings are saved whether or not the dialog is open, so the next show has the
        // same content.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio94795_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Return a reference to the parent class names list we will use if we
    // are using an ActivityHelper helper in this class.
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int color) {
        // -1 means no swatch, so the controls bar keeps its background; the color still goes to
        // applyThemeColor, where -1 means use the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        // Swatch text color re-tints the controls.
        applyThemeColor(color);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the toolbar with its own icon; when disabled it is removed from the
        // menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                // Set it to always
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // An animation requested before the menu existed is started now that the item is
        // available.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshing) {
                updateRefreshMenu();
            }
        } else {
            // Clearing the reference keeps the refresh helpers away from a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Let superclass add other applicable items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a preference change made elsewhere is applied.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to this playlist's playback service.
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService so a second onStart, or playTrack, does not bind twice
            // while the connection is pending.
            serviceBinding = true;

            Intent intent = new Intent("com.pridetia.germanyradio.audio.action.START",
                    null, Radio94795.this, AudioService.class);
            // The same player type value, 3, is written into the service's playerType after
            // binding.
            intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);

            bindService(intent, Radio94795.this.playbackConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if absent; onStop clears them, so every
        // start registers fresh ones.
        if (audioReceiver == null) {
            IntentFilter filter;

            // Receive state, track, time position, and error changed broadcasts.
            filter = new IntentFilter("com.pridetia.germanyradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.germanyradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.germanyradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.germanyradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter;

            // Receive ringtone set and error broadcasts.
            filter = new IntentFilter("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.germanyradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.pridetia.germanyradio.Radio94795.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.germanyradio.Radio94795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.germanyradio.Radio94795.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.germanyradio.Radio94795.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.germanyradio.Radio94795.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Bring the playback controls up to date.
        updatePlaybackUi();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder;

        // Activity caches each dialog by id until removeDialog, so this runs once per id while
        // onPrepareDialog runs on every showDialog.
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                int resourceId = R.layout.audio_track_info;
                // Kept in a field because onPrepareDialog fills the fields inside this view.
                trackInfoView = factory.inflate(resourceId, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d2, int whichButton) {
                                // Clearing the flag on OK or cancel keeps a recreated activity
                                // from reopening the dialog.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface d2) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID: {
                // Indeterminate because the info tasks report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task and removes the dialog so the
                // next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;

            default:
                // Other ids fall through to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView tv;

        // The dialog is refreshed only while showingTrackInfo is set and its view exists.
        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                // A missing title falls back to track_has_no_title.
                if (tv != null)
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : this.getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Heading, divider and text of each section are shown or hidden together,
                // depending on whether that string is non-empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // Posted so the scroll runs after the new text is laid out; a scroll made
                        // before layout would have no content height to scroll into.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            // Start a task to get the track info.
            final AudioItem item = pendingTrackItem;

            // Nothing to fetch. The removal and the unable_to_get_track_info toast are posted to
            // the handler rather than done while the dialog is still being prepared.
            if (item == null) {
                // Radio94795$18 is given this activity and posted to the handler.
                if (handler != null)
                    handler.post(new Radio94795$18(this));
                return;
            }

            // Live streams ask the server for Shoutcast info unless the uri equals lastBadHtml, in
            // which case empty info is shown right away.
            if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    pendingTrackItem = item;
                    // The download listener carries the activity and the item back to
                    // showTrackInfo when the fetch ends.
                    ShoutcastInfoTask remoteTask = new ShoutcastInfoTask(new ShoutcastDownloadListener(this, item));
                    trackInfoTask = remoteTask;
                    remoteTask.execute(item.uri);
                } else {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else {
                // Non-live items read tags either from a bundled asset or from the uri.
                pendingTrackItem = item;
                TrackInfoCallback listener = new TrackInfoLoadListener(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        // A non-empty playlist folder is joined in front: folder "music" and uri
                        // "a.mp3" give "music/a.mp3"; a null or empty folder leaves the uri alone.
                        String folder = playlist != null ? playlist.folder : null;
                        String filePath = item.uri;
                        if (folder != null && !"".equals(folder))
                            filePath = folder + "/" + filePath;
                        // openFd throws IOException when no such asset exists, handled just below.
                        assetTask.execute(getAssets().openFd(filePath));
                    } catch (IOException e) {
                        // On failure the pending state is cleared and TrackInfoDefaultsRunnable,
                        // built with this item, is posted to the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                            handler.post(new TrackInfoDefaultsRunnable(this, item));
                    }
                } else {
                    // Any non-asset uri is handed to RemoteInfoTask.
                    RemoteInfoTask uriTask = new RemoteInfoTask(listener);
                    trackInfoTask = uriTask;
                    uriTask.execute(item.uri);
                }
            }
        }
    }

    /**
     * The item id is the track's adapter position and the group id selects the action, matching
     * the groups added in onCreateTrackContextMenu. An id of -1 is not a track item and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        Intent intent;

        // -1 marks an item not created by onCreateTrackContextMenu.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group 6 only records the item and opens the progress dialog; onPrepareDialog starts the
        // actual fetch. true is returned even without a playlist.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                }
            }
            return true;
        }

        switch (groupId) {
            // Ringtone groups 1 to 3 first need Settings.System write access (API 23 and up), then
            // storage permission; each asynchronous path remembers the group and index.
            case 1:
                // Set as Ringtone item
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, index);
                    else {
                        requestWriteSettingsPermission(1, index);
                    }

                    return true;
                }
                break;
            case 2:
                // Set as Notification Sound item
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, index);
                    else {
                        requestWriteSettingsPermission(2, index);
                    }

                    return true;
                }
                break;
            case 3:
                // Set as Alarm item
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, index);
                    else {
                        requestWriteSettingsPermission(3, index);
                    }

                    return true;
                }
                break;
            // Sharing uses buildTrackDescription and falls back to the app name when it returns
            // empty; an item or playlist error shows a toast and falls through to return true.
            case 4:
                // Share item
                if (shareEnabled) {
                    AudioItem track;

                    intent = null;

                    if (playlist != null) {
                        track = playlist.getItem(index);

                        if (track != null) {
                            String text = buildTrackDescription(track);

                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download and then play: a PendingIntent to the service's PLAY action is handed to
            // the cache service, which fires it when the file is ready, even if this activity is
            // gone by then.
            case 11:
                // Download item and play it when ready
                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Distinct request codes from IdGenerator keep separate PendingIntents
                        // from replacing each other, since Android matches PendingIntents by
                        // request code and intent.
                        int requestCode = IdGenerator.next();

                        Playlist p = playlist;
                        String itemTitle = audioItem.title;

                        PendingIntent audioPlayIntent;

                        Intent serviceIntent = new Intent("com.pridetia.germanyradio.audio.action.PLAY", null, Radio94795.this, AudioService.class);
                        serviceIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);

                        if (p != null) {
                            serviceIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_ID", p.id);
                        }

                        // The manager prefix and a PendingIntent that reloads the playlist file
                        // let the service rebuild the playlist before playing the index.
                        serviceIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX", Radio94795_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            serviceIntent.putExtra("com.pridetia.germanyradio.extra.TITLE", itemTitle);
                        }

                        Intent playlistIntent = Radio94795_PlaylistManager.createLoadIntent(Radio94795.this, "Radio94795_playlist.json");
                        int loadCode = IdGenerator.next();

                        PendingIntent playlistLoadIntent = PendingIntent.getService(Radio94795.this, loadCode, playlistIntent, 0);

                        serviceIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                        audioPlayIntent = PendingIntent.getService(Radio94795.this, requestCode, serviceIntent, 0);

                        if (audioPlayIntent != null) {
                            // Bound: the cache service is called directly. Unbound: a DOWNLOAD
                            // intent carries the same uri and autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, audioPlayIntent);
                            } else {
                                // If audio cache isn't bound, issue a download intent.
                                intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT", audioPlayIntent);

                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download item
                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download without autoplay, through the bound service or, failing
                        // that, a DOWNLOAD intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            // If audio cache isn't bound, issue a download intent.
                            intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                // Cancel download item
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start the track through playTrack.
            case 14:
            case 15:
                // Play item
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16:
                // Pause item
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    intent = new Intent(audioService.getPauseAction(),
                            null, Radio94795.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop item
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    intent = new Intent(audioService.getStopAction(),
                            null, Radio94795.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets progress: the current track is reset in the service and in the cache; any
            // other track in the cache only. Rows are redrawn only if something was reset.
            case 18:
                // Reset the item's playback progress
                if (audioService != null && playlist != null) {
                    boolean reset = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
                        reset = true;
                    }

                    if (reset) {
                        // Update recycler view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is unbound.
            case 19:
                // Delete item
                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // If audio cache isn't bound, issue a delete intent.
                            intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Groups that ended in break, such as a disabled share, are still reported as handled.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position, playback state and current index are written on every pause.
        savePlaylistState();
        configChanging = false;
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
        // Marks a configuration change in progress; onPause sets it back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
        // SAVED one reloads if older than a day.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio94795_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist if it is too old.
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so two writes of the same file
        // do not overlap.
        if (playlistExpandable && !Radio94795_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // A background sync is stopped before the services go away.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBinding) {
            // Unbinding also releases a bind still in progress.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Receivers go with the binding, so nothing reacts to broadcasts while stopped.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again after the next start; the refresh animation is dropped
        // with them.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled before super.onDestroy, and pendingTrackItem and audioService
        // are released.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        int id = item.getItemId();

        switch (id) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                // Show toast for goto current track when no track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            // Saves the scroll position first, since expanding replaces the list contents.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            // handled stays false for shuffle, so super.onOptionsItemSelected also receives these
            // items.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(newMode, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(newMode, null);
            }
            break;

            // Repeat items are handled only when a playlist exists; otherwise they go to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;

            // Sharing prefers the service's now-playing text, with the uri added for remote items;
            // otherwise it describes this playlist's current item.
            case R.id.share:
                String text = "";

                // Decide if we are listening to live stream or a saved item.
                if (audioService != null &&
                        audioService.hasCurrentTrack()) {
                    // The no_track placeholder is not shared as a title.
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();

                    // Example: title "News" and remote uri u give the listening_to text for
                    // "News", then a space, then u.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";

                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildTrackDescription returns "" for a null item, which leads to the
                    // fallback below.
                    AudioItem curTrack = playlist.getCurrentItem();
                    text = buildTrackDescription(curTrack);
                }

                // Empty text falls back to listening_to with the app name.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            // Stop is sent as an intent to the service; the item is handled even while unbound.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, Radio94795.this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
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
     * Called when an info fetch ends; pending state is cleared at once, and the dialog work is
     * posted to the UI thread because callers may run elsewhere.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    String desc = "";
                    // Compared by identity with ShoutcastInfo.empty(), so only a real result
                    // builds the Shoutcast section.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title "Station" and song "Song" give "Station", two line
                        // separators, then "Song"; an empty song title leaves only "Station".
                        trackInfoTitle =
                                info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;

                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, max listeners and bitrate.
                        desc = getString(
                                (info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                        ) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are emptied so their sections are hidden; the
                    // description comes from the item.
                    trackInfoShoutcast = desc;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the fields instead of
                    // skipping them.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Remembers the group and index, then explains why the system write settings screen is needed
     * before opening it.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialoginterface, final int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package uri opens this app's write settings page; request
                                // code 50 brings the user back through onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.germanyradio"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                // resultCode is not consulted; write access is checked again, and if granted the
                // flow continues to the storage permission step with the remembered group and
                // index.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1)
                        setRingtoneWithPermission(pendingPermissionType, pendingPermissionIndex);
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, as with an empty list, becomes 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == RecyclerView.NO_POSITION)
                pos = 0;

            // getPreferences is private to this activity, separate from the shared player
            // preferences.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    // Playback state and current index are stored only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    // Refresh playlist UI.
    private void setupPlaylistView() {
        // Creates the adapter on first use and afterwards only points it at the current playlist,
        // then restores the saved scroll position.
        if (recyclerView == null) return;

        int position = -1;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(Radio94795.this,
                    Radio94795.this, Radio94795.this, playlist, R.layout.audio_list_row_radio94795));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            position = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        // Autoplay needs both the playlist and the service; without the service,
        // onServiceConnected handles it instead.
        if (playlist == null || audioService == null) return;

        // A pending track wins over general autoplay; neither interrupts this playlist when it is
        // already playing or paused.
        if (pendingAutoPlayTrack >= 0) {
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrent)) {
                playTrack(pendingAutoPlayTrack);
            }

            pendingAutoPlayTrack = -1;
        } else if (autoPlayPending) {
            // Autoplay starts from the first track.
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrent)) {
                playTrack(0);
            }
        } else
            return;

        // Reached after either branch, so autoplay is tried at most once.
        autoPlayPending = false;
    }

    /**
     * Marks the track current, hands the playlist to the service and starts the PLAY action for
     * that index; binds if needed.
     */
    private void playTrack(int index) {
        // Set even if the service is missing, so the list reflects the choice.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;
        // The item comes from the adapter; a missing item or service stops here after the index
        // change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
            item = ((PlaylistAdapter) adapter).getItem(index);

        if (item == null || audioService == null) return;

        // The service always receives this playlist first, so the index in the intent refers to
        // it.
        audioService.setPlaylist(playlist);

        // Ensure the player type is set correctly.
        audioService.playerType = 3;
        audioService.setAutoResume(false);

        String action = audioService.getPlayAction();
        Intent intent = new Intent(action,
                null, Radio94795.this, audioService.getClass());
        intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", index);

        startService(intent);

        // A null view makes the next updatePlaybackUi set the title from the service.
        trackTitleView = null;

        // Bind to the service if necessary.
        if (!serviceBound) {
            // The same PLAY intent is used for binding; onServiceConnected then updates the UI.
            serviceBinding = true;

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Otherwise set up the UI.
        else
            updatePlaybackUi();
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only with a bound service whose playlist is the same as this activity's.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlaybackUi() {
        // Nothing is shown for another playlist's playback.
        if (audioService == null || !isPlayingCurrentPlaylist())
            return;

        if (audioService.hasCurrentTrack()) {
            // The title is taken from the service only after the view reference was reset;
            // otherwise the broadcast text stands.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();

            // -1 means no position yet and shows 0:00.
            if (position != -1) {
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                setCurrentTimeText("0:00");
            }

            // Schedule progress updater Runnable if necessary
            if (audioService.isPlaying() && timeCurrentView != null) {
                // Starts the once-a-second progress loop when playing and the time view exists.
                timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup so the text survives in the instance state even without a
        // view.
        statusText = title;

        // Set the title so it is visible in the UI
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * ringtoneType here is a RingtoneManager constant, not a menu group. The source must be on
     * mounted external storage. Live streams are refused, and TYPE_RINGTONE is refused when
     * hasTelephony() returns false.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // Make sure we can access the source file, at a minimum.
        // If so, call on a service to set it as the ringtone
        String externalStorageState = Environment.getExternalStorageState();

        // The storage check comes first; unmounted storage gives an error naming the ringtone
        // type.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem audioItem = null;

            if (playlist != null) {
                // An invalid index leaves audioItem null and shows the selected-item error.
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    // Disallow live streams for ringtones, and also
                    // disallow on Wi-Fi only devices (will not set ringtone).
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Without a phone radio only notification and alarm sounds can be set.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type; its outcome returns as a broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);

                        intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(int adapterPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (adapterPosition < 0)
            return;

        playTrack(adapterPosition);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action number as the group and the adapter position as the item id,
     * which onContextItemSelected decodes. The ringtone entry also requires hasTelephony().
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int adapterPosition) {
        // Nothing is added for an invalid row, so no menu entries appear.
        if (playlist == null || !playlist.isValidIndex(adapterPosition))
            return;

        boolean titleSet = false;

        AudioItem audioItem = playlist.getItem(adapterPosition);
        if (audioItem != null) {
            String title = audioItem.title;
            menu.setHeaderTitle(title);
            titleSet = true;

            // Track info is offered only when the row has an item.
            menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
        }

        if (!titleSet)
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also requires telephony, matching the check in setAsRingtone.
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the background; the result comes back as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // Start an intent to start expanding the playlist.
        Intent intent = new Intent("com.pridetia.germanyradio.Radio94795.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio94795_PlaylistManager.class);

        // The expander settings match the direct build in onCreate.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio94795/radio_playlist_464467_504518_94795";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The built playlist must be in the shared slot before the service starts, since the
        // intent carries only resource ids.
        Radio94795_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94795_track_files);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94795_track_titles);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94795_track_descriptions);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94795_track_types);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94795_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED case in the receiver does
        // not save again.
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The refresh animation runs until PLAYLIST_EXPANDED or an expand error stops it.
        updateRefreshMenu();
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private SharedPreferences getPlayerPreferences() {
        // Shuffle and repeat preferences live in this named file, shared by name, unlike the
        // getPreferences file used for scroll state.
        return getSharedPreferences("com.pridetia.germanyradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        // The stored preference wins; valueOf throws IllegalArgumentException if the stored name
        // is not a ShuffleMode.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);

        // Fallback order: the activity's playlist, then the service, then SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private static String getAnalyticsEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Starts the refresh animation, or remembers to start it once the menu item exists.
    private void updateRefreshMenu() {
        // onCreateOptionsMenu calls back here when refreshing is set and the item exists; the flag
        // is also saved across recreation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    private void stopRefreshAnimation() {
        // The flag is cleared even without a menu item, so a later menu creation does not start
        // the animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshing = false;
    }

    // Blink timer listener.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        // Each tick toggles the time text between visible and invisible; blinkOn tracks the next
        // phase.
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) timeCurrentView.setVisibility(View.VISIBLE);
                else timeCurrentView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    private void setCurrentTimeText(String text) {
        // The view is looked up lazily and kept for later calls.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    // Periodic event to update elapsed time when playing.
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Reschedules itself every second while the service plays and stops once it does not;
            // a missing service ends the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    // Without a seek bar only the time text updates, and the loop continues on the
                    // time view's queue.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        Intent intent;

        // Buttons send actions to the service as intents; prev and next move the selection locally
        // when this playlist is not active.
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    // Ensure the player type is set correctly.
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(),
                            null, Radio94795.this, audioService.getClass());
                    // Plays the playlist's current index, or 0 without a playlist.
                    intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, Radio94795.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, Radio94795.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // If AudioService is running and this playlist is playing,
                // send it the previous action; else goto previous item.
                if (isPlayingCurrentPlaylist()) {
                    // The service moves within its own playlist, which is this one.
                    intent = new Intent(audioService.getPrevAction(), null, Radio94795.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Only the selection moves, without starting playback; rows are redrawn to
                    // show it.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                // If AudioService is running and this playlist is playing,
                // send it the next action; else goto next item.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, Radio94795.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL marks a user-initiated advance.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles based on the effective mode, so a stored preference decides the current
                // state.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(
                            R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                            R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Without a playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Cycle: OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each with its
                // toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                                R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                                R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(
                                R.string.repeat_is_off));
                        break;
                }
                break;

            default:
                break;
        }
    }
}
