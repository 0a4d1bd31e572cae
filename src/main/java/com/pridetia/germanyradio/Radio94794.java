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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import java.lang.ref.WeakReference;

/**
 * Receives the control-button clicks and the adapter's row-click and row-menu callbacks;
 * refreshPlaylistAdapter passes this instance to PlaylistAdapter for all three roles.
 */
public class Radio94794 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;

    /**
     * -1 means not yet chosen; onCreate replaces it with the accent colour, and it is passed to
     * AppUtils.getAppName when a share text has to fall back to the app name.
     */
    int themeColor = -1;

    /**
     * Which sound the user asked for while a permission prompt is open: 1 ringtone, 2
     * notification, 3 alarm, or -1 for none; the same number is used as the storage-permission
     * request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index of the pending request, not a type; it is set and cleared together
     * with pendingRequestCode, and onActivityResult resumes only when both differ from -1.
     */
    private int pendingRequestType = -1;

    // Player type from the podcast preferences:
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it stays null until the first
     * bind completes; every control path checks it before building an intent.
     */
    private AudioService audioService;
    /**
     * The playlist shown in the list; it is swapped for the service's own object when both are the
     * same playlist, and replaced when the playlist manager reports a loaded or expanded list.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * One Toast is kept and reused so a new shuffle or repeat announcement replaces the text
     * already on screen rather than queueing another toast.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Starting text colours; applyToolbarColors overwrites textColor from the theme or the toolbar
     * swatch, and textColorAlt is then derived from it.
     */
    private int textColor = -536870913;
    private int textColorAlt = -536870913;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * in the instance state and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * serviceBound becomes true in onServiceConnected; together with bindingInProgress it keeps
     * onStart from binding twice, and onStop unbinds when either is set so a bind still in flight
     * is also released.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    // Player control buttons:
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Feature switches for the track context menu: with these three false,
     * onCreateTrackContextMenu adds no ringtone, notification or alarm items, and the matching
     * onContextItemSelected branches do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled adds the share item to each row's menu; shareMenuEnabled keeps the share action
     * in the app bar.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the options menu keeps its refresh item; it is true for an expandable playlist,
     * which can be rebuilt from its resource arrays.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh progress should show but the menu item does not exist yet;
     * onCreateOptionsMenu replays it once the item is found, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Captured in onCreateOptionsMenu only when needRefreshAction is true; showRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * The three receivers are non-null exactly while registered: onStart creates and registers
     * each one only when it is null, and onStop unregisters and nulls it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // For caching of audio items:
    private boolean cacheBound;

    /**
     * Refreshes the seek bar and time once, then reposts itself one second later for as long as
     * the service reports playing, so it stops on its own after a pause or stop. A position of -1
     * shows "0:00"; otherwise TimeFormatter formats the position. It posts on the seek bar when
     * there is one and on the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each Blinker tick flips the time view between visible and invisible, making the time blink
     * while paused; the Preparing, Playing and Stopped broadcasts stop it and force the view back
     * to VISIBLE so it cannot be left hidden.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first tick hides the time and the second shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, on its thread; task callbacks post their dialog work here so the
     * dialogs are shown on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * True only on a fresh launch that did not come from the notification; whichever of
     * onServiceConnected and refreshPlaylistAdapter first has both a service and a playlist
     * consumes it and clears it.
     */
    private boolean autoPlayPending;

    // Track to play when the activity is launched:
    private int autoPlayTrackIndex = -1;

    /**
     * Recorded in onCreate from the default display; -1 until then.
     */
    private int displayRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio94794_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-cases the activity type, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Returns from the system write-settings screen opened by requestWriteSettingsPermission. If
     * the right is now granted and a request is pending, setAsRingtoneOrSound continues it, which
     * may still ask for storage permission; if not granted, the pending pair is cleared so a later
     * result cannot act on it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    setAsRingtoneOrSound(pendingRequestCode, pendingRequestType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds share text. A title with extra fields gives "Song (Album, Artist, 1999)"; without an
     * album, "Song (Artist, 1999)"; with only a year, "Song (1999)". A shareable URI is appended
     * after a space. An item with no title falls back to its URI. A null item, or one with neither
     * title nor URI, gives "", so the callers fall back to the app name.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;

                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                String descriptiveText = itemTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    descriptiveText = itemTitle + " (";
                    if (hasAlbum) {
                        descriptiveText += itemAlbum;
                        if (hasArtist) {
                            descriptiveText += ", " + itemArtist;
                        }
                        if (hasYear) {
                            descriptiveText += ", " + itemYear;
                        }
                    }
                    else if (hasArtist) {
                        descriptiveText += itemArtist;
                        if (hasYear) {
                            descriptiveText += ", " + itemYear;
                        }
                    }
                    else if (hasYear) {
                        descriptiveText += itemYear;
                    }
                    descriptiveText += ")";
                }
                if (item.isRemote()) {
                    result = (descriptiveText.length() > 0 ? descriptiveText + " " : descriptiveText) + item.uri;
                }
                else {
                    result = descriptiveText;
                }
            }
            else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        if (result.length() == 0) {
            return result;
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Records the pending pair first, because both the rationale dialog and
     * onRequestPermissionsResult read it back later. Without storage permission it either explains
     * and then asks, or asks straight away, using requestCode (1, 2 or 3) as the permission
     * request code so the result can be mapped back to a sound type. With the permission it sets
     * the sound at once and clears the pending pair; a requestCode outside 1 to 3 only clears it.
     */
    private void setAsRingtoneOrSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestType = trackIndex;
        if (ContextCompat.checkSelfPermission(Radio94794.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio94794.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK requests the permission; Cancel, any other button or
                // dismissing the dialog drops the pending request so nothing happens later.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio94794.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            }
            else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(Radio94794.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // Maps the menu group code to a RingtoneManager type, for example code 2 with track 5
            // sets track 5 as the notification sound.
            switch (requestCode) {
            case 1:
                setAsRingtoneOrSoundType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneOrSoundType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneOrSoundType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Needs mounted external storage and a valid track index. Live streams are refused, and so is
     * a ringtone when hasTelephony() is false. The work goes to SetRingtoneService; its
     * RINGTONE_SET and ERROR actions are the ones registered in onStart.
     */
    private void setAsRingtoneOrSoundType(int trackPosition, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            // Reads the field once into a local so the checks and getItem below work on one
            // playlist object.
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(trackPosition)) {
                    item = currentPlaylist.getItem(trackPosition);
                }
                if (item != null) {
                    // Live streams are refused because they have no finite file to set as a sound;
                    // the message names the requested sound type through getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Start service to set ringtone or sound:
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist's asset folder and the RingtoneManager type go to
                        // SetRingtoneService, which does the work in the background.
                        intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dispatches the player-control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // The service gets this playlist before the PLAY intent so the TRACK_INDEX extra
                // refers to it; the index is the playlist's current one, or 0 when there is no
                // playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null, Radio94794.this, audioService.getClass());
                    intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null, Radio94794.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null, Radio94794.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service already plays this playlist it moves to the previous track
                // itself; otherwise only the local selection moves and the list is redrawn, with
                // no playback started.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                                               null, Radio94794.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                // Same split as previous: the service advances when it plays this playlist, else
                // the local playlist advances with reason MANUAL and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                                               null, Radio94794.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles from the stored setting rather than the playlist: SEQUENTIAL becomes
                // SHUFFLE, and any other mode becomes SEQUENTIAL.
                Playlist.ShuffleMode playlistMode = getPlaylistModeSetting();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist the mode
                // counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
        // Menu items are added with the track index as item id and the action as group id, so the
        // id is read as a track index; -1 is passed to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            Intent intent;
            switch (groupId) {
            // Groups 14 and 15 both play the chosen track through playTrack.
            case 14:
            case 15:
                // Play the selected track:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track; autoResume is switched off first.
            case 16:
                // Pause the selected track if it is the current one:
                if (audioService != null && playlist != null) {
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isActive) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, Radio94794.this, audioService.getClass());
                        startService(playIntent);
                        return true;
                    }
                }
                break;
            case 17:
                // Stop the selected track if it is the current one:
                if (audioService != null && playlist != null) {
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isActive) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent playIntent = new Intent(audioService.getStopAction(), null, Radio94794.this, audioService.getClass());
                        startService(playIntent);
                        return true;
                    }
                }
                break;
            // Restarts the chosen track from the beginning: for the current track the service
            // position is reset, and the cache's saved progress for the URL is set to 0 whenever
            // the cache service is bound; the list is redrawn to show the change.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isActive) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        }
                        isActive = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        isActive = true;
                    }
                    if (isActive) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Downloads a downloadable, non-live track for offline use without playing it,
            // directly when the cache service is bound and through a DOWNLOAD intent to
            // AudioCacheService otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) { // Downloadable and not a live stream
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Downloads the track and plays it when the download completes: the PLAY intent
            // carries the track index, playlist id, manager action prefix, title and a
            // PendingIntent that reloads the saved playlist file, so the service can rebuild the
            // playlist even if this screen is gone.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) { // Downloadable and not a live stream
                        // A fresh request code from IdGenerator keeps this PendingIntent distinct
                        // from earlier ones, so an earlier download's play intent is not replaced.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        // The intent to start when track download is complete:
                        Intent playIntent = new Intent("com.pridetia.germanyradio.audio.action.PLAY",
                                                       null, Radio94794.this, AudioService.class);
                        playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_ID", playlist.id);
                        }
                        String actionPrefix = Radio94794_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.germanyradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio94794_PlaylistManager.createLoadIntent(this, Radio94794_PLAYLIST_FILENAME);
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        // Flag 0 means an existing PendingIntent with the same request code and
                        // intent would be reused as is.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when the PendingIntent could not be created; the item still
                        // counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; without it nothing is sent.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Deletes the cached copy of the track, directly or through a DELETE intent when the
            // cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Both branches store the item and show the progress dialog; onPrepareDialog then
            // chooses the fetch task by stream type.
            case 6:
                // Track info:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (!audioItem.type.isLiveStream()) { // Not a live stream
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                        else {
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
            // Asks for the write-settings right first when it is missing; the chosen track travels
            // in pendingRequestType until the grant comes back.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneOrSound(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneOrSound(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneOrSound(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            // Shares the row's description, falling back to "listening to" plus the app name when
            // describeItem gives an empty text.
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            // Every listed group that breaks out of the switch still reports the item as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the player controls and the track list, restores saved state and loads or builds the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio94794_activity_title);

        // The controls layout is inflated into the stub; with NO_ID the stub assigns no new id to
        // the inflated root.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Looked up after the stub is inflated so the ids inside the controls layout can be found;
        // each found button routes to onClick.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the default -1 is replaced, so a colour set earlier survives.
        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }
        boolean loadedData = false;
        boolean autoPlay = false;
        // loadedData becomes true when a track info dialog was showing or a fetch was pending,
        // which later makes loadPlaylist ask for a maximum age of 0 instead of one day (86,400,000
        // ms).
        if (savedInstanceState != null) {
            loadedData = savedInstanceState.getBoolean(SIS_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = loadedData;
            lastBadHtml = savedInstanceState.getString(SIS_KEY_LAST_BAD_HTML);
            gettingTrackInfo = savedInstanceState.getParcelable(SIS_KEY_GETTING_TRACK_INFO);

            if (gettingTrackInfo != null) {
                loadedData = true;
            }

            // Restore track info for dialog box:
            trackInfoTitle = savedInstanceState.getString(SIS_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SIS_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SIS_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SIS_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SIS_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SIS_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SIS_KEY_TRACK_INFO_SCROLL_Y, 0);

            // The saved status text is shown again at once so the title row is not blank before
            // the service reconnects.
            statusText = savedInstanceState.getString(SIS_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore refresh action state:
            refreshSpinning = savedInstanceState.getBoolean(SIS_KEY_REFRESH_SPINNING);

            needRefreshAction = savedInstanceState.getBoolean(SIS_KEY_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(SIS_KEY_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay happens only on a fresh launch that did not come from the notification, so a
        // rotation or a notification tap never restarts playback.
        autoPlay = savedInstanceState == null && !fromNotification;
        autoPlayPending = autoPlay;
        // When the manager is idle, an expandable playlist is loaded from its saved file and an
        // inline one is built at once from the resource arrays. When the manager is already
        // loading or expanding, its broadcast will deliver the playlist, so only the expandable
        // flag is computed on a first run and the refresh progress is shown while expanding.
        if (!Radio94794_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine whether the playlist is expandable:
            playlistIsExpandable = Playlist.isExpandable(this,
                                                         R.array.Radio94794_track_types,
                                                         R.array.Radio94794_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !loadedData ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else { // We have an inline list of tracks
                // Create a playlist from the track resources:
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio94794/radio_playlist_464467_504518_94794";
                Playlist.PlaylistExpander builder = expander.addTracks(this,
                                             R.array.Radio94794_track_files,
                                             R.array.Radio94794_track_titles,
                                             R.array.Radio94794_track_descriptions,
                                             R.array.Radio94794_track_types);
                // The inline playlist starts with the stored shuffle mode and repeat OFF, and is
                // tagged with this class as owner.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistModeSetting();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            if (savedInstanceState == null) { // App is running for first time
                playlistIsExpandable = Playlist.isExpandable(this,
                                                             R.array.Radio94794_track_types,
                                                             R.array.Radio94794_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio94794_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Posted when the getting-info dialog is prepared with no pending item: it removes the
     * progress dialog and shows a "no track" alert whose OK removes the dialog again.
     */
    protected static class NoTrackRunnable implements Runnable {
        private Radio94794 radio;

        protected NoTrackRunnable(Radio94794 radio) {
            this.radio = radio;
        }

        public void run() {
            // Remove the progress dialog:
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);

            android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(radio).
                    setMessage(R.string.no_track).
                    setCancelable(true)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Remove the error dialog:
                            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // Cancel the dialog:
                            dialog.cancel();
                        }
                    });
            android.app.AlertDialog alert = b.create();
            alert.show();
        }
    }

    /**
     * Shows the track info error alert after removing the progress dialog. Retry clears
     * lastBadHtml, so isNewTrackHtml accepts a live-stream URI again, restores the item as pending
     * and reshows the progress dialog, whose preparation starts a new fetch.
     */
    protected static class ErrorPostRunnable implements Runnable {
        private Radio94794 radio;
        private AudioItem item;

        public ErrorPostRunnable(Radio94794 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        public void run() {
            // Remove the progress dialog:
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);

            android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(radio).
                    setIcon(android.R.drawable.ic_dialog_alert).
                    setTitle(R.string.error_getting_track_info_title).
                    setMessage(R.string.error_getting_track_info).
                    setCancelable(true).
                    setPositiveButton(R.string.audio_context_menu_retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Remove the error dialog:
                            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            radio.lastBadHtml = null;
                            radio.gettingTrackInfo = item;

                            radio.showDialog(DIALOG_GETTING_TRACK_INFO);

                            // Cancel the dialog:
                            dialog.cancel();
                        }
                    }).
                    setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Remove the progress dialog:
                            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // Cancel the dialog:
                            dialog.cancel();
                        }
                    });

            android.app.AlertDialog alert = b.create();
            alert.show();
        }
    }

    /**
     * Result path for non-live items. Only whether trackInfo is null decides the outcome: non-null
     * shows the dialog built from the item with ShoutcastInfo.empty(), and null clears the task
     * and pending item and posts the error alert.
     */
    protected static class TrackInfoResultListener implements TrackInfoCallback {
        private Radio94794 radio;
        private AudioItem item;

        public TrackInfoResultListener(Radio94794 radio, AudioItem item) {
            super();
            this.radio = radio;
            this.item = item;
        }

        public void onTrackInfo(TrackInfo trackInfo) {
            if (trackInfo != null) {
                radio.showTrackInfo(item, ShoutcastInfo.empty());
            }
            else {
                radio.trackInfoTask = null;
                radio.gettingTrackInfo = null;
                if (radio.handler != null) {
                    radio.handler.post(new ErrorPostRunnable(radio, item));
                }
            }
        }
    }

    /**
     * Result path for live streams; both references are weak so the running task does not keep the
     * activity or the item alive. onResult passes the item through, which may be null once
     * collected.
     */
    protected static class ShoutcastResultListener implements ShoutcastInfoTask.ResultListener {
        private WeakReference<Radio94794> radioRef;
        private WeakReference<AudioItem> itemRef;

        public ShoutcastResultListener(Radio94794 radio, AudioItem item) {
            super();
            radioRef = new WeakReference<>(radio);
            itemRef = new WeakReference<>(item);
        }

        public void onResult(ShoutcastInfo shoutcastInfo) {
            assert(itemRef != null);
            Radio94794 radio = radioRef.get();
            assert(radio != null);
            radio.showTrackInfo(itemRef.get(), shoutcastInfo);
        }

        public void onError(String url, int status) {
            // Only statuses -1 and -3 keep the URL in lastBadHtml; onResult(null) follows and
            // shows the dialog.
            Radio94794 radio = radioRef.get();
            if (radio != null && (status == ShoutcastInfoTask.ERROR_BAD_URL || status == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE)) {
                radio.lastBadHtml = url;
            }
        }
    }

    /**
     * SHOW_TRACK_INFO inflates the layout once and keeps it in trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads the scroll from; OK or cancel clears
     * showingTrackInfo. GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel stops
     * the running task, drops the pending item and removes the dialog so the next showDialog
     * builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_SHOW_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(Radio94794.this).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (Radio94794.this.trackInfoTask != null) {
                        Radio94794.this.trackInfoTask.cancel(true);
                        Radio94794.this.trackInfoTask = null;
                        Radio94794.this.gettingTrackInfo = null;
                        Radio94794.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is pinned to the app bar with its icon or removed entirely. Refresh is kept only when
     * needRefreshAction is set, and its item is captured for showRefreshAction and
     * hideRefreshAction; a spin requested before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) { // Always show share in the app bar
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Hide or show refresh action:
        if (needRefreshAction) { // User may request a refresh
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) { // Playlist is currently expanding
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running info fetch and drops the pending item and service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the branches that set isHandled return true here; the shuffle items and the repeat
        // items without a playlist go on to the superclass.
        boolean isHandled = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio94794.this, audioService.getClass());
                startService(intent);
            }
            isHandled = true;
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
                isHandled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                isHandled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                isHandled = true;
            }
            break;
        // Saves the list position and playback state first, then rebuilds the playlist from its
        // resources with the refresh progress showing.
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            isHandled = true;
            break;
        case R.id.share:
            String description = "";
            // When the service has a current track, its now-playing text is used unless it is the
            // no_track string, and a remote item's URI is appended after a space; for example
            // "Song" with a remote URI gives listening_to("Song") followed by the URI. Otherwise
            // the local playlist's current item is described, and an empty result falls back to
            // the app name.
            if (audioService != null && audioService.hasCurrentTrack()) {
                // Share the now playing text and, if shareable, the URL:
                String currentTitle = audioService.getNowPlayingText();
                if (currentTitle != null && currentTitle.length() > 0) {
                    if (!currentTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, currentTitle);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += currentItem.uri;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    description = describeItem(item2);
                }
            }
            if (description.length() == 0) {
                description = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(intent);
            isHandled = true;
            break;
        // Only shows a "no current track" message.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            isHandled = true;
            break;
        }
        if (isHandled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Persists the list position and playback state each time the screen leaves the foreground,
     * and resets the flag that onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Called to prepare an existing Dialog before displaying it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        // Runs on every showDialog. Each of the five sections shows its heading, divider and text
        // only when its value is non-empty and is hidden with GONE otherwise; a missing title
        // shows track_has_no_title instead.
        case DIALOG_SHOW_TRACK_INFO:
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                           : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; trackInfoScrollY is 0 for a fresh dialog and the saved offset
                            // after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        // Starts the fetch for the pending item each time this dialog is shown: live streams use
        // ShoutcastInfoTask unless their URI was last reported bad, in which case the dialog is
        // shown at once with empty stream data; asset items read a file descriptor with
        // AssetInfoTask, and other items use RemoteInfoTask. With no pending item, the "no track"
        // alert is posted.
        case DIALOG_GETTING_TRACK_INFO: {
            if (gettingTrackInfo != null) {
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem.type.isLiveStream()) { // Live stream
                    if (isNewTrackHtml(audioItem.uri)) {
                        this.gettingTrackInfo = audioItem;

                        Radio94794.ShoutcastResultListener resultListener = new Radio94794.ShoutcastResultListener(this, audioItem);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(resultListener);
                        // The task is stored so cancelling the progress dialog or onDestroy can
                        // stop it.
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                    else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else { // Not a live stream
                    this.gettingTrackInfo = audioItem;

                    TrackInfoResultListener resultListener = new Radio94794.TrackInfoResultListener(this, audioItem);
                    if (audioItem.isAsset()) { // Audio item is an asset
                        AssetInfoTask task = new AssetInfoTask(resultListener);
                        trackInfoTask = task;
                        try {
                            // Asset path example: folder "Radio94794" and uri "intro.mp3" give
                            // "Radio94794/intro.mp3". A null or empty folder, or no playlist yet,
                            // uses the uri alone.
                            String fileToCreate = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileToCreate = folder + "/" + fileToCreate;
                            }
                            // openFd throws IOException, for example for a missing asset; that
                            // path clears the task and pending item and posts the retry alert.
                            AssetFileDescriptor afd = getAssets().openFd(fileToCreate);
                            task.execute(afd);
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Radio94794.ErrorPostRunnable(this, audioItem));
                            }
                        }
                    }
                    else { // Audio item is a remote file
                        RemoteInfoTask task = new RemoteInfoTask(resultListener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Radio94794.NoTrackRunnable(this));
                }
            }
            break;
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the ones setAsRingtoneOrSound passed as request codes, and
     * pendingRequestType holds the track index; a refused or cancelled request (empty results)
     * does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSoundType(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSoundType(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSoundType(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }
        // Cleared after every result, including codes handled by the superclass, so a stale
        // request cannot be resumed.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        // Coming back from stopped: an expandable playlist whose manager status is EXPANDED is
        // expanded again, SAVED reloads the file with a one-day maximum age, and any other status
        // leaves the list as it is.
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio94794_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
        // The instance is being retained across a configuration change:
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back; the scroll offset is captured only while the info
        // dialog is showing and its view exists.
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable(SIS_KEY_GETTING_TRACK_INFO, gettingTrackInfo);
        }

        outState.putString(SIS_KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SIS_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SIS_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SIS_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SIS_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SIS_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SIS_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SIS_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SIS_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SIS_KEY_REFRESH_SPINNING, refreshSpinning);
        outState.putBoolean(SIS_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SIS_KEY_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(SIS_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        // Binds with BIND_AUTO_CREATE unless a bind is done or in flight. The three receivers
        // listen only to local in-process broadcasts: playback state, now-playing text, position,
        // track and error from the service; ringtone results; and playlist manager results.
        // updatePlaybackUi then uses any service reference kept from an earlier start.
        super.onStart();

        // Determine player type to use:
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.pridetia.germanyradio.audio.action.START", null, Radio94794.this, AudioService.class);
            intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.germanyradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.germanyradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.germanyradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.germanyradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio94794.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.germanyradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio94794.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.germanyradio.Radio94794.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.germanyradio.Radio94794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.germanyradio.Radio94794.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.germanyradio.Radio94794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.germanyradio.Radio94794.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio94794.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // An expandable playlist is saved unless the manager is already saving or expanding. The
        // cache sync is cancelled, the service is unbound even if the bind had not completed, and
        // the receivers are removed.
        super.onStop();

        if (playlistIsExpandable && !Radio94794_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindingInProgress) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes setTrackTitle look them up again, and makes
        // updatePlaybackUi refresh the title on the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the layout of this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ignores null or empty text and reuses one Toast so messages replace each other.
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
     * With -1 the text colour comes from the toolbar theme's text colour; a theme attribute that
     * does not resolve (style id 0) keeps the previous value. textColorAlt starts equal to
     * textColor and becomes the theme's secondary colour when the style resolves. Play, pause,
     * stop, the title and the current time are tinted with textColor.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, styleId));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }
        this.textColorAlt = this.textColor;

        int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            textColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, styleId), this.textColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.textColor);
        }

        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Gives the localized name of a RingtoneManager type for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceID;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resourceID = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceID = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceID);
    }

    /**
     * Before API 23 the right to write system settings is granted with the app, so the check only
     * applies from Android M on.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A device whose TelephonyManager reports PHONE_TYPE_NONE has no phone radio; a missing
     * manager counts as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the pending pair, then lets the user open the system screen that grants this package
     * the write-settings right; onActivityResult resumes with request code 50. Cancel or dismissal
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.pridetia.germanyradio"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, then persists it
     * synchronously with commit; the stored value is what getPlaylistModeSetting returns later.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String announcement) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * The service is updated through its setter and the local playlist directly; the stored value
     * is written, but loaded and built playlists in this screen start with repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announcement) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * The cache file names are given to the cache service on connect; the playlist file name is
     * used for every load, save and expand request to the manager.
     */
    private final static String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private final static String Radio94794_CACHE_FILENAME = "Radio94794_cache.dat";
    private final static String Radio94794_PLAYLIST_FILENAME = "Radio94794_playlist.json";

    /**
     * Bundle keys for the instance state; they only have to match between onSaveInstanceState and
     * onCreate.
     */
    private final static String SIS_KEY_LAST_BAD_HTML = "LastBad7Html";
    private final static String SIS_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String SIS_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String SIS_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String SIS_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String SIS_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String SIS_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String SIS_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String SIS_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String SIS_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String SIS_KEY_REFRESH_SPINNING = "StartProgressWhenActionReady";
    private final static String SIS_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String SIS_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String SIS_KEY_STATUS_TEXT = "StatusText";

    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * The URI of the last stream whose status page was unusable; volatile makes a write from a
     * task callback visible to isNewTrackHtml, which then skips fetching that URI again.
     */
    volatile String lastBadHtml;

    private Radio94794.CacheSyncTask cacheSyncTask;
    private CacheLoadTask dataLoader;

    // Track info for dialog:
    private View trackInfoView;
    /**
     * Contents of the info dialog: filled by showTrackInfo, read by onPrepareDialog and carried
     * across recreation in the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; non-null from the menu choice until the result or
     * cancel. It is saved so a recreated activity that prepares the progress dialog again restarts
     * the fetch.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    private boolean playlistIsExpandable;
    private boolean retainingInstance;

    private AudioCacheService audioCacheService;
    boolean showingTrackInfo;

    /**
     * Background pass that reconciles the cache service's records with the files on disk and the
     * service's playback state for every playlist item; onPostExecute redraws the list only when
     * something changed and the task was not cancelled.
     */
    static final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio94794 activity;

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean usingAudioCache = CacheSettings.isCacheEnabled();
                boolean cacheForOffline = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingQueue = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, isCurrent is compared against
                    // AudioItem.empty() and is only acted on together with isPlayingQueue.
                    AudioItem currentAudioItem = isPlayingQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentAudioItem);
                        // A record marked cached whose file is gone is marked not cached; a
                        // DOWNLOADED record becomes cached when the file exists and falls back to
                        // NONE when it does not. The file only counts when caching is enabled and
                        // the file name is non-empty.
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) { // Item was cached
                                boolean fileCached = usingAudioCache && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileCached) { // Cached file does not exist
                                    activity.audioCacheService.setInCache(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                boolean fileCached = usingAudioCache && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&  new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileCached) {
                                    activity.audioCacheService.setInCache(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto download on, QUEUED downloadable items start downloading;
                            // a PLAYING or STREAMING record that is not the service's current
                            // track of this playlist becomes STOPPED, for example track 1 still
                            // marked PLAYING after the service moved to track 3.
                            if (cacheForOffline && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) { // Downloadable
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)) {
                                if (!isPlayingQueue || !isCurrent) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The current track's record follows the service: PLAYING or STREAMING
                        // while playing, depending on whether the service streams it, and PAUSED
                        // while paused.
                        if (isPlayingQueue && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (!activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    updated = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run, since there is no
                    // playback state to compare.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        // Audio service is not bound
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) { // Item was cached
                                boolean fileCached = usingAudioCache && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileCached) { // Cached file does not exist
                                    activity.audioCacheService.setInCache(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                boolean fileCached = usingAudioCache && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileCached) {
                                    activity.audioCacheService.setInCache(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // Reports whether any record changed, which decides the redraw in onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no usable file
        // exists (the max age is passed on as MAX_AGE_MILLISECS), and PlaylistManagerReceiver
        // reacts to either.
        Intent intent = new Intent("com.pridetia.germanyradio.Radio94794.PlaylistManager.action.LOAD",
                                   null, this, Radio94794_PlaylistManager.class);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", Radio94794_PLAYLIST_FILENAME);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, refreshes the controls and starts the
        // blink when this playlist is paused. A non-empty service playlist that matches ours
        // replaces the local object so list and service share it; an empty or missing one receives
        // ours. Autoplay then runs as described below.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service is established
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Use the service's playlist:
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else { // No existing playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the launch intent wins over the default first-track
                // autoplay. Either one starts only when the service is stopped, or paused on
                // another playlist, and is then cleared.
                boolean canAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference is kept.
            serviceBound = false;
        }
    };

    /**
     * Class for interacting with the main interface of the cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Selects the shared cache file and preloads this screen's own cache file as soon as the
        // cache service connects.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service is established
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
            audioCacheService.preloadFile(Radio94794_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            dataLoader = null;
        }
    };

    /**
     * Saves the scroll position of the list and the playlist's player state and current track.
     */
    private void savePlaylistState() {
        int index = 0;
        if (layoutManager == null) {
            return;
        }
        // The first completely visible row is stored; -1, when no row is fully visible, is stored
        // as 0. For example, with row 5 first fully visible, listIndex becomes 5 and
        // refreshPlaylistAdapter scrolls back to it.
        index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                Playlist currentPlaylist = playlist;
                if (currentPlaylist != null) {
                    AudioService.PlaybackState playerState = currentPlaylist.playbackState;
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // The player state and current index are stored under playerState and
                    // currentTrack in the activity's private preferences.
                    editor.putString("playerState", playerState.name());
                    editor.putInt("currentTrack", trackIndex);
                }
                editor.commit();
            }
        }
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The first call creates the adapter with this activity as its three listeners; later
        // calls only swap in the new playlist so the adapter is kept.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94794));
        }
        else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Restore the saved scroll position:
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Same autoplay rule as onServiceConnected, so whichever of the two runs second with both
        // a service and a playlist starts playback. For example, a launch with AutoPlayTrack 2 and
        // a stopped service plays track 2; a service playing this playlist is left alone, and both
        // requests are cleared either way.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    // Play the requested track if the service is stopped, or paused on another playlist:
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Play the first track if the service is stopped, or paused on another playlist:
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * The playlist index is set first, but the item comes from the adapter, so without an adapter
     * or a valid row nothing is played. The PLAY intent carries the track index; trackTitleView is
     * dropped so updatePlaybackUi reads the new title, and if the service is not bound the same
     * intent is used to bind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio94794.this, audioService.getClass());
                intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Shows the current playback time.
     */
    private void setCurrentTimeText(String timeText) {
        // The view is found once and cached; onStop does not clear this one.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * The dialog work is posted to handler, which belongs to the thread that created the activity.
     * The task and pending item are cleared at once, so the next
     * showDialog(DIALOG_GETTING_TRACK_INFO) starts a fresh fetch. A null shoutcastInfo is treated
     * like ShoutcastInfo.empty(): only the item title is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Post the updated message to the proper handler thread:
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Remove the progress dialog:
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText = "";
                    // Identity with ShoutcastInfo.empty() means no stream data. A song title is
                    // appended after a blank line, for example item title "Station" and song
                    // "Tune" give "Station", an empty line, then "Tune".
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        // Display shoutcast title, listeners, and bitrate:
                        String lineSeparator = System.getProperty("line.separator");
                        String shoutcastTitle = shoutcastInfo.getSongTitle();
                        if (shoutcastTitle.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    shoutcastTitle;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // status 0 reads as offline and any other value as online. The five
                        // lines are joined with the platform line separator, and the last one has
                        // none.
                        shoutcastText = getString(shoutcastInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;

                    // Tag fields are left empty; only the description is shown:
                    Radio94794.this.trackInfoArtist = "";
                    Radio94794.this.trackInfoAlbum = "";
                    Radio94794.this.trackInfoYear = "";
                    Radio94794.this.trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the dialog only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant; dismissing
     * the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener buttonClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows or hides the play and pause buttons in the player controls row.
     */
    private void updatePlayPauseButtons(boolean animate) {
        // Pause shows and play hides only when the argument is true and the service holds this
        // playlist; any other case shows play and hides pause.
        boolean isPlaying = animate && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set the message to be displayed by the track title text view.
     */
    private void setTrackTitle(String newTitle) {
        // Stored before the view lookup so the text survives in the instance state even when the
        // title view is missing.
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * False for a null URI or the URI last reported bad, for example when lastBadHtml equals the
     * stream URI the fetch is skipped.
     */
    private boolean isNewTrackHtml(String uri) {
        return uri != null &&
                !uri.equals(lastBadHtml);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Keys in the shared preferences file returned by getPrefs.
     */
    static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the activity-private preferences that hold
        // listIndex, playerState and currentTrack.
        String fileName = "com.pridetia.germanyradio" + "." + "AudioActivity";
        return getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    // Get desired playlist mode:
    private Playlist.ShuffleMode getPlaylistModeSetting() {
        Playlist.ShuffleMode nextMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String storedMode = prefs.getString(PLAYLIST_MODE, null);
            if (storedMode != null) {
                nextMode = Playlist.ShuffleMode.valueOf(storedMode);
            }
        }
        if (nextMode == null) {
            if (playlist != null) {
                nextMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                nextMode = audioService.getShuffleMode();
            }
            else {
                nextMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return nextMode;
    }

    /**
     * Receives broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action from intent to see what the message is:
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals(action)) {
                // Get state and player type from intent:
                String stateString = intent.getStringExtra("com.pridetia.germanyradio.extra.STATE");
                intent.getIntExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. Preparing shows the new
                // title and resets time and seek bar; Playing refreshes the controls; Paused
                // starts the blink; Stopped resets time and seek bar. Preparing, Playing and
                // Stopped also stop the blink and show the time; the list is redrawn after each.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                case Preparing:
                    // We're preparing to play a new track:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (currentTimeView != null && blinkTimer != null) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    // Playback of a track has started:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (currentTimeView != null && blinkTimer != null) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    // Playback of a track has been paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                case Stopped:
                    // Playback of a track has stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (currentTimeView != null && blinkTimer != null) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // After a stop the title is blanked unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            else if ("com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Update progress bar:
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0; for example a position that
                    // TimeFormatter formats as 1:05 is shown in the time view and moves the seek
                    // bar.
                    int position = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            else if ("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get updated track title if there is one:
                String nowPlayingText = intent.getStringExtra("com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped, other text is
                // replaced by an empty title unless no_track is showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.pridetia.germanyradio.broadcast.ERROR".equals(action)) {
                // Get error message if there is one:
                String errorMessage = intent.getStringExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE");
                // The error text takes the title's place and is kept as statusText like any other
                // title.
                if (errorMessage != null) {
                    // Display error message as track title:
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives broadcasts from the ringtone service.
     */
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
     * Puts the new playlist into the audio service, keeping the service's current track selected.
     */
    private void syncAudioServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Skips the index sync when the queue matches the current playlist, and when the queue
            // is a different playlist entirely it returns without handing anything over. Otherwise
            // the service's current item keeps its selection: the queue's index is reused while it
            // still points at that item; else the item, then its URI, is searched in the new
            // playlist. For example, the playing item moved from index 4 to 2 gives indexOf 2 and
            // setCurrentIndex(2).
            Playlist queuePlaylist = audioService.getPlaylist();
            if (queuePlaylist != null) {
                Playlist.ensureInitialized();
                if (!queuePlaylist.matches(playlist)) {
                    if (!queuePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int queueTrackIndex = queuePlaylist.getCurrentIndex();
                    if (queueTrackIndex == -1 ||
                            !AudioItem.areSame(queuePlaylist.getItem(queueTrackIndex),
                                                audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            queueTrackIndex = newPlaylist.indexOf(currentItem);
                            if (queueTrackIndex == -1) {
                                queueTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            queueTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(queueTrackIndex)) {
                        newPlaylist.setCurrentIndex(queueTrackIndex);
                    }
                }
                // The new playlist takes the service's playback state before it is handed to the
                // service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action from intent to see what the message is:
            String action = intent.getAction();
            // repairQueue is decided against the old playlist, before the field is replaced below,
            // so the service is re-pointed only when it had no playlist or was on this one. The
            // loaded list starts with repeat OFF and the stored shuffle mode, is synced to the
            // service, shown, saved again, and then refreshes the controls and the pause blink.
            if ("com.pridetia.germanyradio.Radio94794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Use the playlist the manager has loaded:
                boolean repairQueue = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        repairQueue = true;
                    }
                }
                Playlist.RepeatMode nextRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode nextShuffleMode = getPlaylistModeSetting();
                Playlist loadedPlaylist = Radio94794_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = nextRepeatMode;
                    playlist.shuffleMode = nextShuffleMode;
                    syncAudioServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (repairQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Blink the time display while paused:
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.pridetia.germanyradio.Radio94794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand resource tracks now that old playlist isn't available:
                expandPlaylist();
            }
            else if ("com.pridetia.germanyradio.Radio94794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Use the playlist the manager has expanded:
                boolean repairQueue = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        repairQueue = true;
                    }
                }
                Playlist.RepeatMode nextRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode nextShuffleMode = getPlaylistModeSetting();
                Playlist loadedPlaylist = Radio94794_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = nextRepeatMode;
                    playlist.shuffleMode = nextShuffleMode;
                    syncAudioServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (repairQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.pridetia.germanyradio.Radio94794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            }
            else if ("com.pridetia.germanyradio.Radio94794.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING changes anything,
                // by hiding the refresh progress.
                String errorMessage = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS");
                if (errorMessage != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorMessage);
                    switch (playlistStatus) {
                    case ERROR_LOADING:
                        break;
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

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        // The manager answers with PLAYLIST_SAVED, or ERROR with ERROR_SAVING.
        Intent intent = new Intent("com.pridetia.germanyradio.Radio94794.PlaylistManager.action.SAVE",
                                   null, this, Radio94794_PlaylistManager.class);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", Radio94794_PLAYLIST_FILENAME);
        // Hand the playlist to Radio94794_PlaylistManager instead of sending it in the Intent:
        Radio94794_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void expandPlaylist() {
        // Builds an empty playlist with the path, stored shuffle mode, repeat OFF and owner, hands
        // it to the manager through its static field, and sends the resource array ids so the
        // manager fills it; the refresh progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING.
        Intent intent = new Intent("com.pridetia.germanyradio.Radio94794.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Radio94794_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio94794/radio_playlist_464467_504518_94794";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistModeSetting();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio94794_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94794_track_files);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94794_track_titles);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94794_track_descriptions);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94794_track_types);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", Radio94794_PLAYLIST_FILENAME);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes, such as a row no longer in the adapter, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void showRefreshAction() {
        // Remember to show progress once the menu item exists:
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    private void hideRefreshAction() {
        // Collapses the progress when the item exists and always clears the pending flag so a
        // later menu build does not spin again.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void updatePlaybackUi() {
        // Acts only when the service holds this playlist. The title is refreshed only when
        // trackTitleView was dropped, by onStop or playTrack; a position of -1 shows "0:00", and
        // the one-second updater is scheduled while playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // Show title of track being played:
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Show current time:
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            // Show pause button if playing and play button if paused:
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
