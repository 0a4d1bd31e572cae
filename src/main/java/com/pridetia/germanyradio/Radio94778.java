/*
 * Runs a radio screen: a track list with play, pause and stop controls that drive a separately
 * bound audio playback service. The playlist reaches the screen in one of two ways. A playlist
 * manager service can load it, or expand it from resource arrays, and report back through local
 * broadcasts; otherwise onCreate builds it straight from resource arrays. Either way it is then
 * reconciled with whatever playlist the player already holds. The fields playlist and audioService
 * are shared by most methods, and the pending-item, pending-permission and auto-play fields carry
 * work from one callback to a later one. onStart binds the service and registers the receivers
 * that keep title, time and buttons in step with the player, and onStop saves, unbinds and
 * unregisters, so player updates reach the screen only between those two calls.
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
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.text.format.DateUtils;

/**
 * An activity that plays streaming radio.
 */
public class Radio94778 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener {

    private static boolean sVerbose = true;

    /**
     * Static, so it is shared by every instance of this activity; in this class it is consulted
     * only by isParentReachable.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Set from the toolbar swatch title colour in onToolbarSwatchReady and used as the background
     * of the music controls bar; it stays 0 until a swatch arrives with a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so that
     * onSaveInstanceState can store it and onCreate can put it back; the audio receiver also
     * compares it with the no_track string to decide whether to clear the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy, so nearly every
     * use is guarded by a null check; while it is null, controls that need the player do nothing.
     */
    private AudioService audioService;
    /**
     * Registered in onStart only while this field is null and unregistered and nulled in onStop,
     * so a non-null value means the receiver is currently registered; the ringtone and playlist
     * receivers below follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /*
    * Cached downloads
    */
    private boolean cacheServiceBound;
    /**
     * Filled by cacheServiceConnection; when it is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with a DOWNLOAD or DELETE
     * intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a background sync never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog for dialog 2 and reused by every later onPrepareDialog,
     * which fills its text views; onSaveInstanceState reads its scroll position while the dialog
     * is showing.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; it is saved across recreation, reset to 0 whenever
     * showTrackInfo opens fresh info, and applied through a posted scrollTo once the description
     * is laid out.
     */
    int trackInfoScrollY;

    /**
     * The five trackInfo strings are written together by fillTrackInfo, stored and restored under
     * matching bundle keys, and read by onPrepareDialog for dialog 2, where a null or empty value
     * hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; it is non-null while the progress dialog 3 is in use, is
     * cleared when the result is shown or the fetch is cancelled, and is saved as GettingTrackInfo
     * so a recreated activity fetches again.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled and in onDestroy;
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared with a live stream's uri in isNewUrl: an equal value makes onPrepareDialog show
     * empty stream info at once instead of starting a network fetch. It is saved under the key
     * LastBad7Html.
     */
    volatile String lastFailedUrl;

    /**
     * True when the playlist comes through Radio94778_PlaylistManager rather than straight from
     * the resource arrays; it decides whether onStop saves the playlist and whether onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification, and cleared
     * after the first auto-play decision in onServiceConnected or updateTrackList, so the first
     * track is started at most once.
     */
    private boolean autoPlayFirst;
    /**
     * Set true when the activity retains state across a configuration change and back to false in
     * onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh spinner can be requested before the options menu exists; startProgressWhenReady
     * remembers such a request and onCreateOptionsMenu honours it, while needRefreshAction decides
     * whether the refresh item is kept in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True from the moment showTrackInfo shows dialog 2 until its OK button or cancel clears it;
     * it also selects a zero max age for the playlist load in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. When the player already holds the same playlist,
     * onServiceConnected replaces this field with the player's instance, so index and mode changes
     * made through either reference then reach both.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects, since a request against a gone service can no
     * longer complete.
     */
    private CacheLoadTask pendingCacheRequest;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet chosen; onCreate replaces it with the app accent colour, and it is passed
     * to AppUtils.getAppName when building share text.
     */
    int themeColor = -1;

    // pending permission request support
    private int pendingPermissionType = -1;
    /**
     * Permission type 1, 2 or 3 stands for ringtone, notification sound or alarm sound and doubles
     * as the permission request code; -1 in either field means no sound change is waiting for a
     * permission answer.
     */
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so a quick series of messages replaces the text of the one on screen
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /*
    * Theme colors
    */
    private int primaryThemeColor = 0xdfffffff;
    /**
     * Defaults until applyThemeColors runs from onCreate and again when the toolbar swatch is
     * ready.
     */
    private int secondaryThemeColor = 0xdfffffff;

    private boolean serviceBound = false;
    /**
     * serviceBindRequested is set before bindService returns, so onStart does not bind twice while
     * the connection is still pending; onStop unbinds if either flag is set and then clears both.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the matching context-menu entries and also the handlers in
     * onContextItemSelected, so an entry with its flag off neither appears nor acts.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * Flipped on every blink tick; the view is hidden when the flag is false and shown when it is
     * true.
     */
    private boolean trackInfoBlinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread, which dialog work requires.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed by
     * onServiceConnected or updateTrackList, whichever first has both a playlist and a bound
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Once bound, it reconciles the service's playlist with this one: a same non-empty player
     * playlist is adopted with its position kept, while an empty or missing one receives this
     * activity's playlist. After that, any pending auto-play is started if the player allows it.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // audioService can still come out null here, which is why every following step tests
            // it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            hasTimeDisplay();
            // Broadcasts sent while unbound were not received, so the title, time and play/pause
            // buttons are brought up to date from the service now.
            updatePlaybackUi();

            // A player already paused on this playlist resumes the blinking time display that
            // marks the paused state.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                // The same test as in updateTrackList: auto-play only while stopped, or paused on
                // another playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(playerPlaylist));
                // The playlists are reconciled only here. When the player holds a different
                // non-empty playlist, neither side is changed; the player only receives this
                // activity's playlist once playTrack or the play button hands it over.
                if ((playerPlaylist != null) && (playerPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(playerPlaylist)) {
                        // audio service already has this playlist, so use that one and don't reset the position
                        playlist = playerPlaylist;

                        // The same value 3 is written wherever this activity hands a playlist to
                        // the player, and it is sent as the PLAYER_TYPE extra in play intents.
                        audioService.playerType = 3;
                        audioService.setAutoResume(isAutoPlayEnabled());
                        isAutoPlayEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    // player doesn't have a playlist yet, or it's empty, so just set it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(isAutoPlayEnabled());
                }

                isAutoPlayEnabled();

                // An explicit track from the intent takes precedence over playing the first track;
                // both requests are cleared and the early return skips the first-track check.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }

                if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder shape as the play service: the service instance is read from the
            // binder's serviceReference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Tells the cache service which data file to use and preloads the file named after
            // this activity before any cache call is made.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio94778_cache.dat");

            isAutoPlayEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;

            // A request aimed at the gone service can no longer complete, so it is dropped.
            pendingCacheRequest = null;

            isAutoPlayEnabled();
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, making the time blink
     * while playback is paused. From the initial false flag, the first tick hides the view and
     * sets the flag to true, and the next tick shows it again. stopBlinking leaves the view
     * visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (trackInfoBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                trackInfoBlinkVisible = !trackInfoBlinkVisible;
            }
        }
    });

    /**
     * Updates the time display once and, while the player is playing, schedules itself again 1000
     * ms later on the view it updated. It therefore stops by itself when playback stops. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // With a seek bar, both the bar and the text are updated and rescheduling hangs
                // off the seek bar; the code below handles a screen with only the time text.
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio94778.this.progressUpdater, 1000L);
                    }
                    return;
                }

                hasTimeDisplay();

                int progress = audioService.getPosition();
                if (progress != -1) {
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio94778.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. A title is followed by whichever of artist, album and
     * year are non-empty, in brackets and comma-separated, and then by the uri for a remote track.
     * Title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". With no title the
     * uri is used alone, and with neither the result is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean showArtist = (artist != null) && (artist.length() > 0);
                boolean showAlbum = (album != null) && (album.length() > 0);
                boolean showYear = (year != null) && (year.length() > 0);

                // Each optional part is included only when non-empty, so no empty brackets or
                // stray commas appear; album and year are each prefixed with ", " only when
                // something precedes them.
                if (showArtist || showAlbum || showYear) {
                    title += " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) {
                            title += ", " + album;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showAlbum) {
                        title += album;
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showYear) {
                        title += year;
                    }
                    title += ")";
                }

                // add url if the track url is a full web url
                if (item.isRemote()) {
                    // Unlike the titled case, the uri-only branch below adds the uri whether or
                    // not the item is remote.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowPlaying = title;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        // The text is wrapped in the listening_to format only when the item gave something, so
        // an empty result lets the callers fall back to the app name.
        if (nowPlaying.length() > 0) {
            nowPlaying = getString(R.string.listening_to, nowPlaying);
        }

        return nowPlaying;
    }

    /**
     * Records the sound type and track index, then makes sure external storage may be written
     * before setting the sound. If the permission is missing it either explains and asks, or asks
     * at once, using the sound type as request code, and finishes in onRequestPermissionsResult.
     * If the permission is already held it sets the sound now and clears the pending fields.
     */
    private void checkPermissionAndSetSound(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The platform reports that the user declined before, so an explanation dialog comes
            // first; OK asks again, while Cancel or dismissing drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // explain why the permission is needed, then ask again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Reads the field rather than the parameter because this
                                        // runs later from the dialog; the field still holds the
                                        // type recorded above.
                                        ActivityCompat.requestPermissions(Radio94778.this, new String[]{
                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                        }, pendingPermissionType);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // The request code equals the sound type, so onRequestPermissionsResult can map codes
            // 1, 2 and 3 back to ringtone, notification or alarm.
            ActivityCompat.requestPermissions(this, new String[]{
                    "android.permission.WRITE_EXTERNAL_STORAGE"
            }, permissionType);
            return;
        }

        // Types other than 1, 2 and 3 change nothing but still clear the pending request below.
        switch (permissionType) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillisecs
     * along with the request. The answer arrives as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver; in the second case the playlist is expanded
     * from the resource arrays.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent serviceIntent = new Intent("com.pridetia.germanyradio.Radio94778.PlaylistManager.action.LOAD", null, this,
                Radio94778_PlaylistManager.class);
        serviceIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94778_playlist.json");
        serviceIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(serviceIntent);
    }

    /**
     * Completes an info fetch: the task and pending item are cleared at once, and the dialog work
     * is posted to the main thread. There the progress dialog 3 is removed, the info fields are
     * filled, the scroll is reset and the info dialog 2 is shown. onPrepareDialog also calls it
     * directly with empty stream info for a live stream whose uri matches lastFailedUrl.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the cached progress dialog rather than just hiding it,
                    // so the next showDialog(3) builds a fresh one.
                    removeDialog(3);

                    fillTrackInfo(item, shoutcastInfo);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to this activity's playlist and to the player's, which may be the
     * same object, and stores its name under PLAYLIST_MODE. getPlaylistMode reads that stored
     * value first. A null or empty message, as the options menu passes, shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist playerPlaylist;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        } else {
            playerPlaylist = null;
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the player through its setter and on this activity's playlist, then
     * stores the mode name under REPEAT_MODE. Loaded and expanded playlists are given
     * getDefaultRepeatMode rather than this stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the fields that dialog 2 displays. With stream info, the title becomes the item title,
     * two line separators and the current song, or just the item title when the song is empty. The
     * stream text lists online status, current and unique listeners, peak, maximum and bitrate on
     * separate lines. Artist, album and year are always blanked, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcast;

        // A null or the empty() info takes the plain branch, which leaves the stream text empty
        // and hides that section of the dialog.
        if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : item.title;

            StringBuilder builder = new StringBuilder();

            // Any non-zero status counts as online; 0 shows offline.
            String status = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            builder.append(status).append(lineSeparator);

            String listeners = getString(R.string.metadata_current_listeners,
                    Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners));
            builder.append(listeners).append(lineSeparator);

            String peak = getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners));
            builder.append(peak).append(lineSeparator);

            String max = getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners));
            builder.append(max).append(lineSeparator);

            String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
            builder.append(bitrate);

            shoutcast = builder.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by whichButton, while back or a touch
     * outside goes to cancelListener, so callers must reset their pending state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows pause in place of play only when the player is playing and holds this activity's
     * playlist; playing some other playlist still shows play. Buttons are looked up lazily and a
     * missing button is skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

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
     * Constant false for this screen.
     */
    private static boolean isSeekSupported() {
        return false;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the
     * service maps the name to a full path and the file must exist on disk.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * True for a non-null uri that differs from lastFailedUrl; a null uri gives false. With
     * lastFailedUrl null, any non-null uri counts as new.
     */
    private boolean isNewUrl(String url) {
        if ((url != null) && !url.equals(lastFailedUrl)) {
            return true;
        }

        return false;
    }

    /**
     * On Android 6 and later, changing a system sound needs the write-settings permission, which
     * is granted on a system settings screen rather than through a dialog. OK opens that screen
     * for this package with request code 50, and onActivityResult resumes with the storage check.
     * Cancel or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent permitIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: scheme makes the settings screen open directly on
                                // this app's entry.
                                permitIntent.setData(Uri.parse("package:com.pridetia.germanyradio"));
                                startActivityForResult(permitIntent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the player while carrying over what the player is doing. If the player
     * has a playlist that does not match this activity's and is not the same playlist as
     * newPlaylist, nothing is changed. Otherwise the current track's index is looked up in
     * newPlaylist, and the player's playback state is copied onto it before it is handed over.
     * With no player playlist, newPlaylist is handed over unchanged.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.ensureInitialized();
                if (!playerPlaylist.matches(playlist)) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        // playlists don't match, so don't change anything
                        return;
                    }

                    // the player's current index may be stale, so look the current track up in the new playlist
                    int index = playerPlaylist.getCurrentIndex();
                    // The player's index is trusted only if the item there is the one actually
                    // playing. For example, if index 4 now holds another track, the playing item
                    // is searched for in newPlaylist, first as an item and then by uri; a track
                    // that is not found gives -1.
                    if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri); // try to match by url
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // don't restore invalid index
                    if (newPlaylist.isValidIndex(index)) {
                        // An index of -1, or one outside newPlaylist, leaves the new playlist's
                        // own current index in place.
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getState();  // use player's current state
            }
            // Reached also when the player had no playlist at all, so a newly loaded list always
            // reaches a bound player.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages; the single Toast is created lazily with empty text and then
     * retitled for each message.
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

    /**
     * Constant true for this screen.
     */
    private static boolean hasTimeDisplay() {
        return true;
    }

    /**
     * Picks the primary colour and tints the controls with it. -1 means the swatch has no colour,
     * so the toolbar theme's text colour is used if the theme attribute resolves; otherwise the
     * previous colour stays. The secondary colour starts equal to the primary and is derived from
     * the toolbar theme when there is one. Play, pause, stop, title and time views are tinted with
     * the primary colour.
     */
    private void applyThemeColors(int swatchBackgroundColor) {
        if (swatchBackgroundColor == -1) {
            // no custom color in toolbar swatch, so use theme color
            int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                primaryThemeColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarThemeAttr));
            }
        } else {
            primaryThemeColor = swatchBackgroundColor;
        }

        secondaryThemeColor = primaryThemeColor;

        int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            secondaryThemeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, toolbarThemeAttr), primaryThemeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryThemeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryThemeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order: storage mounted, a playlist, a valid index, not a live stream, and for
     * ringtones a phone radio. Each failure shows a long toast naming the sound type and stops.
     * When all pass, the item, the playlist folder and the RingtoneManager type go to
     * SetRingtoneService, which does the work.
     */
    private void setTrackAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Only ringtones need telephony; notification and alarm sounds can be set on a
                // device without a phone radio.
                if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and the text is dropped if the layout has no time view.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Constant true for this screen.
     */
    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Moves this playlist to the chosen index and asks the player to play it. The playlist is
     * handed over first so the service plays from this activity's list, and auto-resume is turned
     * off for an explicit choice. If the service is not bound yet, binding is requested and the
     * connection callback refreshes the UI; otherwise the UI is refreshed here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter; if no adapter or no item exists, nothing is sent to
        // the player even though the playlist index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Clearing the cached title view makes updatePlaybackUi, which writes the title only
            // when this view is null, show the new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playServiceConnection, BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Stores the text before touching the view so it survives into saved state even when no title
     * view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Constant false, so setAutoResume(false) is what onServiceConnected passes to the player.
     */
    private static boolean isAutoPlayEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException. Callers in this class pass only ringtone, notification or alarm.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager service. A
     * descriptor with the fixed path, automatic source, current shuffle mode, repeat off and this
     * class as owner is published through setCurrentPlaylist before the service starts. The intent
     * names the four track arrays and asks for the result to be saved. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.pridetia.germanyradio.Radio94778.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio94778_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio94778/radio_playlist_464467_504518_94778";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio94778_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio94778_track_files);
        serviceIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio94778_track_titles);
        serviceIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio94778_track_descriptions);
        serviceIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio94778_track_types);
        serviceIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94778_playlist.json");
        serviceIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startRefreshSpinner();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use and swapping its playlist
     * afterwards, then scrolls to the row saved by saveListState. A pending auto-play follows. For
     * example, with autoPlayTrack 2 and a stopped player, track 2 starts and both auto-play
     * requests are cleared.
     */
    private void updateTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94778));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Uses the per-activity preferences, not the shared audio preferences file; 0 is the first
        // row when nothing was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending auto-play starts only when the player is stopped, or paused on a different
        // playlist. A paused player on this same playlist is left paused. autoPlayTrack is
        // consumed in either case.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without an auto-play request nothing is cleared or started.
                if (!autoPlayFirst) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            // Runs after either branch, so a pending first-track play is also dropped once an
            // explicit track has been handled.
            autoPlayFirst = false;
        }
    }

    /**
     * One named preferences file holds the shuffle and repeat modes, separate from the
     * per-activity file that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pridetia.germanyradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins. Without one, the activity's playlist mode is used, then the
     * player's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        String storedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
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
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state name and current index. The values go to the per-activity preferences that
     * updateTrackList reads back. Nothing is saved before the list has a layout manager.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True only when both exist and the player holds the same playlist as this activity; most
     * player-driven UI updates depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Forces the time view visible after stopping so it never stays hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Write-settings became a user-granted permission on Android 6 (API 23); earlier versions
     * grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing telephony manager is treated as having a phone; only a reported PHONE_TYPE_NONE
     * counts as no phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view if the menu already exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Zeroes the seek bar, if the layout has one, and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears startProgressWhenReady in every case, so a menu created later does not restart a
     * spinner that was already stopped.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the player holds this playlist. With a current track it fills the title
     * if the view cache was cleared, shows the position, and schedules progressUpdater 1000 ms
     * later while playing. Without a track it shows 0:00. It always sets the play/pause buttons
     * from the player state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();
                setCurrentTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist through the manager's static holder before starting the SAVE
     * service, so the service saves that object to the JSON file.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.pridetia.germanyradio.Radio94778.PlaylistManager.action.SAVE", null, this,
                Radio94778_PlaylistManager.class);
        serviceIntent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94778_playlist.json");

        Radio94778_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Starts the blink ticks; stopBlinking ends them.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Negative positions, as a list sends for a row with no position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. The group id names the action and the item id carries the
     * list position, which onContextItemSelected reads back. The info entry appears only when the
     * item exists, and the ringtone entry only on devices with a phone radio. An invalid position
     * leaves the menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio94778_activity_title);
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
        // The parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen. If the permission is now granted
     * and a sound change is pending, the storage check runs again; otherwise the pending request
     * is dropped. The superclass is called for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    checkPermissionAndSetSound(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar. Play hands this playlist to the player and starts the current
     * index, or 0 with no playlist; pause and stop just send the service's action. Prev and next
     * go to the player when it holds this playlist, and otherwise only move the local index and
     * redraw the list. The shuffle indicator toggles, and the repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);

                    startService(playIntent);

                    getAnalyticsEventName();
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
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
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // A stored mode, even from before this playlist existed, decides which way the
                // toggle goes, because getPlaylistMode reads preferences first.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the list position and the group id chooses the action. An id of -1, or an
     * unknown group, goes to the superclass, and any handled group returns true. The sound groups
     * 1 to 3 first check write-settings and then the storage permission. The cache groups call the
     * bound cache service directly or fall back to intents sent to AudioCacheService.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            track.type.isLiveStream();

                            // Only the item is recorded here; onPrepareDialog for dialog 3 starts
                            // the actual fetch.
                            pendingItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    // Write-settings is checked before storage, because
                    // requestWriteSettingsPermission returns through onActivityResult, which then
                    // runs the storage check.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        // Share text comes from getNowPlayingText, and an item that yields nothing
                        // falls back to the app name inside the same listening_to format.
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String nowPlaying = getNowPlayingText(selectedItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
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
                    break;

                case 11:
                    // buffer and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Buffer and play: a download is requested that, once finished, fires
                            // a pending PLAY intent for this track. IdGenerator.next gives each
                            // pending intent its own request code. The platform treats pending
                            // intents with equal request codes and matching intents as one, and
                            // extras are not compared, so shared codes could make a later track
                            // reuse an earlier track's extras.
                            int requestCode = IdGenerator.next();
                            Playlist activePlaylist = playlist;
                            String title = selectedItem.title;

                            // intent that starts playback once the item has been downloaded
                            Intent playIntent = new Intent("com.pridetia.germanyradio.audio.action.PLAY", null, this, AudioService.class);
                            // The index, playlist id and manager prefix let the service find this
                            // playlist again after the download even if the activity has gone; the
                            // title is added only when non-empty.
                            playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);

                            if (activePlaylist != null) {
                                playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_ID", activePlaylist.id);
                            }
                            playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio94778_PlaylistManager.getActionPrefix());

                            // only pass title if valid
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.pridetia.germanyradio.extra.TITLE", title);
                            }

                            // pending intent to load current playlist
                            Intent loadIntent = Radio94778_PlaylistManager.createLoadIntent(this, "Radio94778_playlist.json");
                            // The nested pending intent lets the service reload the saved playlist
                            // file itself.
                            playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound, the download is started directly;
                                // otherwise the DOWNLOAD intent carries the same pending intent,
                                // with AUTOPLAY set to true.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", selectedItem.uri);
                                    serviceIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(serviceIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // Returns at once, after the error toast, when no pending intent
                                // could be created.
                                return true;
                            }
                        }
                    }
                    break;

                case 12:
                    // buffer
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Download only: the direct call and the intent fallback both leave
                            // out auto-play.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // cancel buffering
                    if ((playlist != null) && (audioCacheService != null)) {
                        // Cancelling needs the bound cache service; without it this group does
                        // nothing.
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(trackIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // pause
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        // Pause and stop act only when this track is the current one of the
                        // player's playlist and the player holds this playlist, so acting on
                        // another row changes nothing.
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(actionIntent);
                    }
                    break;

                case 17:
                    // stop
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(actionIntent);
                    }
                    break;

                case 18:
                    // reset playback position
                    if ((audioService != null) && (playlist != null)) {
                        // When the track is current in the player, both the player position and
                        // the stored cache progress are reset. Otherwise only the cache progress
                        // is reset, and only if the cache service is bound. The list is redrawn
                        // only when something was reset.
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            audioService.resetPosition();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // delete buffered file
                    if (playlist != null) {
                        // Deletion needs only the item; a DELETE intent is sent when the cache
                        // service is not bound.
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", selectedItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen and decides where the playlist comes from. It inflates the controls,
     * wires the buttons and the list, and restores the dialog and title state from a saved bundle.
     * It reads the auto-play extras, then either starts a playlist load or builds the list from
     * the resource arrays. A load that is already running is left to finish.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio94778_activity_title);

        // inflate audio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated layout root with its own id instead of giving it one from
            // the stub.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip a full relayout when rows change but its own size does
        // not.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }

        boolean dataValid = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // dataValid becomes true when an info dialog was showing or a fetch was pending, which
            // selects a zero max age for the load below.
            dataValid = showingTrackInfo;

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                dataValid = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A restored activity or a launch from a notification never auto-plays the first track; an
        // AutoPlayTrack extra is still honoured.
        autoPlayFirst = (savedInstanceState == null) && !fromNotification;

        // When no load is running, an expandable playlist is loaded from the manager. Otherwise
        // the playlist is built right here from the four resource arrays and shown at once. When a
        // load is already running, its broadcast will deliver the playlist.
        if (!Radio94778_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio94778_track_types, R.array.Radio94778_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start passes DAY_IN_MILLIS; a restore with the info dialog showing or a
                // fetch pending passes 0.
                loadPlaylist(!showingTrackInfo && !dataValid ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio94778/radio_playlist_464467_504518_94778";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio94778_track_files,
                        R.array.Radio94778_track_titles, R.array.Radio94778_track_descriptions,
                        R.array.Radio94778_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();
                updateTrackList();
            }
        } else {
            // After a restore these flags came from the bundle, so they are computed only on a
            // fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio94778_track_types,
                        R.array.Radio94778_track_files);
            }

            // A running expansion keeps its spinner going across recreation.
            if (Radio94778_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so theme colours are used until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track info view with an OK button, and 3 is an
     * indeterminate progress dialog. Managed dialogs are created once and cached until
     * removeDialog, while onPrepareDialog runs on every showDialog, so the content is filled
     * there.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling also stops the fetch and drops the pending item, then removes
                        // the dialog so the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Puts the share item in the action bar with its icon whenever showShareAction is set. The
     * refresh item is kept only when needRefreshAction is set and is remembered for the spinner. A
     * spinner request made before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A delayed ad load also refreshes the content ad in this screen's layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the pending item and service reference; the binding itself
     * was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; items it does not handle go to the superclass. The two shuffle
     * items leave handled false, so the superclass sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so the rebuilt list scrolls back to
                // the same row in updateTrackList.
                saveListState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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

            // With a current track in the player, the text is its now-playing title, unless that
            // title is empty or the no_track text, plus the uri for a remote item. Otherwise the
            // text comes from this playlist's current item. If both give nothing, the app name is
            // shared. For example, title "Song" on a remote stream gives the listening_to text for
            // "Song" followed by a space and the uri.
            case R.id.share: {
                String nowPlaying = "";

                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Saves the list position every time the screen leaves the foreground, so it is ready for the
     * next updateTrackList.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    /**
     * Dialog 3 starts the fetch for pendingItem. Dialog 2 copies the info fields into the view,
     * hiding each section whose text is null or empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View view;
        String text;

        switch (id) {
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get stream metadata unless the uri failed before, in which case
                    // empty info is shown at once without a network call.
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;

                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoResultListener(this, item));
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);

                        // Bundled assets are opened from the APK. With playlist folder "radio" and
                        // uri "a.mp3", the opened path is "radio/a.mp3"; a null or empty folder
                        // leaves the uri as it is.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                String url = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                // When the asset cannot be opened, the fetch state is cleared and
                                // a default info display is posted, so the progress dialog does
                                // not wait forever.
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new DefaultTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, as after a restore where the fetch had finished, the
                    // dialog is removed in a later post rather than during its own prepare step,
                    // and a toast says the track info is unavailable.
                    if (handler != null) {
                        handler.post(new TrackInfoFailureRunnable(this));
                    }
                }
                break;

            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view was
                // inflated.
                if (showingTrackInfo && (trackInfoView != null)) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View viewArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (viewArtistLine != null) {
                            viewArtistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (viewArtistLine != null) {
                            viewArtistLine.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    View viewAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (viewAlbumLine != null) {
                            viewAlbumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (viewAlbumLine != null) {
                            viewAlbumLine.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    View viewYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (viewYearLine != null) {
                            viewYearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (viewYearLine != null) {
                            viewYearLine.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View viewShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (viewShoutcastLine != null) {
                            viewShoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (viewShoutcastLine != null) {
                            viewShoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    View viewDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (viewDescriptionLine != null) {
                            viewDescriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted rather than applied at once because the
                            // description text has not been laid out yet, and ScrollView clamps
                            // scrollTo to its content height.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (viewDescriptionLine != null) {
                            viewDescriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types used in checkPermissionAndSetSound. A grant sets
     * the pending track as that sound, while a denial, or empty results from an interrupted
     * request, does nothing. The pending request is cleared afterwards for every code, including
     * ones handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only a manager-backed playlist is refreshed. EXPANDED status reruns the expansion and
        // SAVED reloads the file with a one-day max age; other statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio94778_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // mark.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state that onCreate restores under the same keys. The dialog scroll is read from
     * the live view only while the info dialog is showing, and the pending item is stored only
     * when a fetch is in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent unless bound or already binding. It registers
     * the three local receivers that are not yet registered, then refreshes the playback UI. Pairs
     * with onStop, which undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent playIntent = new Intent("com.pridetia.germanyradio.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);

            bindService(playIntent, playServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.pridetia.germanyradio.Radio94778.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.germanyradio.Radio94778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.germanyradio.Radio94778.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.germanyradio.Radio94778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.germanyradio.Radio94778.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is already saving it, so changes made on this
        // screen persist before it becomes invisible.
        if (playlistExpandable && !Radio94778_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds while a bind is still pending too; both flags are cleared so the next onStart
        // binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playServiceConnection);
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

        // The cached title and seek bar views are dropped, so later calls look them up again and
        // updatePlaybackUi rewrites the title on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBackgroundColor) {
        // A title colour of -1 means the swatch has none and leaves the controls bar background
        // unchanged; the background colour goes to applyThemeColors either way.
        if (swatchTitleColor != -1) {
            toolbarColor = swatchTitleColor;

            LinearLayout mediaController = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaController != null) {
                mediaController.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchBackgroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Applies the playlist manager's results. A loaded or expanded playlist replaces this
     * activity's playlist, gets the default repeat mode and the stored shuffle mode, is reconciled
     * with the player and is shown. Not loaded starts an expansion. An expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.germanyradio.Radio94778.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, because the comparison needs the
                // old playlist; a player with no playlist also counts.
                boolean playing = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist receivedPlaylist = Radio94778_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    updateTrackList();

                    // The loaded playlist is saved straight back so the saved file carries the
                    // modes just applied.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekSupported();
                    hasTimeDisplay();
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    isAutoPlayEnabled();
                }
                return;
            }

            if ("com.pridetia.germanyradio.Radio94778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same as the loaded case but without saving or refreshing the playback UI; the
            // spinner is stopped even when no playlist was delivered.
            if ("com.pridetia.germanyradio.Radio94778.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist receivedPlaylist = Radio94778_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    updateTrackList();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isAutoPlayEnabled();
                }

                stopRefreshSpinner();
                return;
            }

            // PLAYLIST_SAVED needs no action; for ERROR only an expansion failure changes the UI,
            // by stopping the spinner.
            if (!"com.pridetia.germanyradio.Radio94778.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.germanyradio.Radio94778.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }

    /**
     * Mirrors player events into the title, time, buttons and list, ignoring every event while the
     * player holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.germanyradio.extra.STATE");
                intent.getIntExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 0);

                // Preparing shows pause early and zeroes the time. Stopped resets it and clears
                // the title unless it already shows no_track. Playing refreshes from the service.
                // Paused shows play and starts the time blinking.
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
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        isSeekSupported();
                        hasTimeDisplay();
                        updatePlaybackUi();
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

                // Every state change redraws the list rows so per-row play indicators follow the
                // player.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The position defaults to 0 when the extra is missing; with no seek bar only the text
            // is updated.
            if ("com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                    return;
                }

                hasTimeDisplay();

                int currentPosition = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
                return;
            }

            // Missing or empty text shows no_track. Non-empty text that arrives while the player
            // is stopped blanks the title, unless the title already shows no_track.
            if ("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();

                String nowPlaying = intent.getStringExtra("com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
                return;
            }

            // TRACK_CHANGED is ignored here; an ERROR with a message shows that message in the
            // title.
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
     * Checks the cache state of every playlist item against the files on disk and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads this activity's playlist
         * and services from the worker thread without checking it.
         */
        Radio94778 activity;

        /**
         * Reconciles each tracked playlist item's cache record with the files on disk and, when a
         * player is bound, with what it is playing. The loop stops early once the task is
         * cancelled. The result tells onPostExecute whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean dirty = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playerMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player holds another playlist, items are compared with
                    // AudioItem.empty(); the status writes below also require playerMatch.
                    AudioItem currentPlayerTrack = playerMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int totalItems = activity.playlist.size();

                    for (int index = 0; (index < totalItems) && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;

                            boolean currentPlayerItem = item.isSameAs(currentPlayerTrack);

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A record marked cached is cleared when caching is off or its
                                // file is gone; a DOWNLOADED record becomes cached if its file
                                // exists and drops back to NONE if not.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // sanity check cached status
                                        activity.audioCacheService.setInCache(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setInCache(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);  // if not found, go back to none
                                    }
                                    dirty = true;
                                }

                                CacheItem.CacheState playlistStatus = cacheItem.state;

                                // A queued item starts downloading only with auto-download on and
                                // only if it is downloadable and not a live stream.
                                if (autoDownloadEnabled && (playlistStatus == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((playlistStatus == CacheItem.CacheState.PLAYING) || (playlistStatus == CacheItem.CacheState.STREAMING))
                                        && (!playerMatch || !currentPlayerItem)) {
                                    // only stop if not currently playing
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    // A record left as PLAYING or STREAMING for a track that is
                                    // not the player's current one is marked STOPPED.
                                    dirty = true;
                                }
                            }

                            // compare each item against current player item
                            if (playerMatch && currentPlayerItem) {
                                // The player's current item is set to STREAMING, PLAYING or PAUSED
                                // from the live player state; a stopped player leaves its record
                                // as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the cached flag is reconciled; playing states are
                    // left alone.
                    int totalItems = activity.playlist.size();

                    for (int index = 0; (index < totalItems) && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // A cached record whose file still exists needs no change
                                        // and does not mark the result dirty.
                                        continue;
                                    }
                                    // sanity check cached status
                                    activity.audioCacheService.setInCache(url, false);
                                } else {
                                    // Records that are neither cached nor DOWNLOADED are skipped
                                    // without being marked dirty.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setInCache(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);  // if not found, go back to none
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed because AsyncTask is used here without type parameters, so the result travels
            // as an Object.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            // The list is redrawn only when records changed and the task was not cancelled.
            if (!isCancelled() && dirty && (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
