/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and loads, expands and saves the playlist through
 * Radio94800_PlaylistManager. onCreate builds the controls and either builds a fixed playlist from
 * resource arrays or asks the manager to load a saved one. onStart binds the audio service and
 * registers three local receivers, and onStop unbinds them and writes an expandable playlist back.
 * Results from the services come back as local broadcasts: the manager's receiver replaces the
 * shared playlist field and refreshes the list, and the audio receiver updates title, time, seek
 * bar and play or pause buttons. Context menu actions cover track info dialogs, sharing, cache
 * downloads and setting a track as ringtone, notification or alarm sound. The ringtone actions
 * first pass through the write-settings and storage permission flows, with pendingAction and
 * pendingTrackIndex carrying the request across the system screens.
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
import android.text.format.DateUtils;

public class Radio94800 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it, with the "material" key, whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used there as the background of the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is saved in the instance state, and the receivers
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set when audioServiceConnection connects and cleared in onDestroy; while it is null, the
     * play, pause and stop controls do nothing.
     */
    private AudioService audioService;
    /**
     * Each receiver field is created and registered in onStart and unregistered and nulled in
     * onStop, so null means "not registered" and prevents a double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * When this is null, cache requests (download, delete) are sent to AudioCacheService as
     * startService intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate; all three receivers are registered through it, so they only see
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and dropped in onStop so that a sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once by onCreateDialog for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; it is saved with the state and reapplied
     * after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The track info fields hold the text of the info dialog; a fetch callback or showTrackInfo
     * fills them, and they survive recreation through the saved state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending, and it is saved as a
     * parcelable so a recreated screen knows a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URL by isNewBadHtml; when they are equal, the stream metadata is not
     * fetched. Being volatile, a write from any thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True only on a fresh launch that did not come from the notification; autoplay of track 0
     * depends on it, and it is cleared once autoplay has been considered.
     */
    private boolean startPlayback;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null when the refresh item was removed or the menu is not built yet; startRefreshing then
     * sets startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred "show refresh progress" request that onCreateOptionsMenu carries out once the
     * refresh item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists only.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; the dialog buttons clear it and it is saved across
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It is replaced when the manager loads or expands one, and on
     * connect it may be swapped for the service's own object so both share one index and state.
     */
    private Playlist playlist;
    private CacheLoadTask cacheStatusUpdater;
    /**
     * The seek bar, time view and title view are looked up lazily and nulled in onStop, so each
     * lookup after a restart finds the current views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not resolved yet; onCreate then fills it from AppUtils.
     */
    int accentColor = -1;
    /**
     * 1, 2 or 3 for ringtone, notification or alarm, as in setRingtoneAfterPermission's switch,
     * and -1 for none. It doubles as the permission request code, so onRequestPermissionsResult
     * can map the answer back.
     */
    private int pendingAction = -1;
    /**
     * Playlist position waiting for a permission answer; it is kept in step with pendingAction and
     * reset to -1 with it.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that a rapid series of messages replaces the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Default text color, kept until applyThemeColors takes the toolbar theme's text color.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set when bindService has been called but the connection has not arrived yet; it stops
     * onStart and playTrack from binding twice and tells onStop to unbind.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate the context menu entries and their handlers; with the values given here,
     * only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled on every blinker tick to alternate the visibility of the time text.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 once it has been acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Takes the cache service from the binder's reference and records the binding; on disconnect
     * the flag and the status updater are dropped.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Selects the shared cache file by name, then preloads this screen's own cache file.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio94800_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioCacheService keeps its reference.
            cacheServiceBound = false;
            cacheStatusUpdater = null;
        }
    };

    // makes the current time text blink while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick shows the time if blinkOn is set and hides it otherwise, then flips the flag,
        // so two ticks make one blink.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * playing, so the loop ends by itself after a pause or a stop. With a seek bar, the bar also
     * receives the position and carries the repost; otherwise the time view does.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 means the service has no position; the text then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // The bar receives -1 as it is; the platform clamps the progress to its
                        // minimum.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                    return;
                }

                // Without a seek bar only the time text is updated.
                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // The time view was looked up by setCurrentTimeText just above, so it carries
                    // the next tick.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Stores the ringtone request and asks the user to open the system write-settings screen. OK
     * starts that screen with request code 50, and onActivityResult retries the request if
     * permission was granted. Cancel, back or a touch outside drops the pending request.
     */
    private void requestWriteSettingsPermission(final int action, final int trackIndex) {
        pendingAction = action;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen directly at this app's entry.
                        writeSettings.setData(Uri.parse("package:com.pridetia.germanyradio"));
                        // 50 is the request code matched in onActivityResult.
                        startActivityForResult(writeSettings, 50);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // for neutral and negative buttons
                        pendingAction = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        // Cancelling by back or outside touch also clears the pending request, so a later result
        // cannot act on it.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingAction = -1;
                pendingTrackIndex = -1;
            }
        };

        showChoiceDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Sets a ringtone once storage write permission is held. Without permission it either explains
     * first (when the platform asks for a rationale) or requests directly, using the action 1 to 3
     * as request code; onRequestPermissionsResult then finishes. With permission it sets the sound
     * at once and clears the pending values.
     */
    private void setRingtoneAfterPermission(int action, int trackIndex) {
        pendingAction = action;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingAction equals the action passed in, so the request code
                                // again names the sound type.
                                ActivityCompat.requestPermissions(Radio94800.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingAction);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // for neutral and negative buttons
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingAction = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showChoiceDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        } else {
            // Permission has already been granted
            switch (action) {
                // 1 maps to the ringtone, 2 to the notification sound and 3 to the alarm sound;
                // any other action does nothing.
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

            // Cleared because the request was completed here and no permission answer will follow.
            pendingAction = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given maximum
     * age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver. onCreate passes 0 when the info dialog was open or a fetch was
     * pending, otherwise one day; onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.pridetia.germanyradio.Radio94800.PlaylistManager.action.LOAD", null, this,
                Radio94800_PlaylistManager.class);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94800_playlist.json");
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Shows fetched stream metadata for an item. The task and item are cleared at once so the
     * fetch counts as finished; the dialog work is posted to the handler and so runs on the UI
     * thread, whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // remove the progress dialog first
                    removeDialog(3);

                    // empty() is compared by reference, so only that exact instance, or null,
                    // means "no metadata".
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        final String NEW_LINE = System.getProperty("line.separator");

                        // With a song title the station and song are separated by a blank line,
                        // e.g. "Radio One" and "Song A" give "Radio One", an empty line, then
                        // "Song A".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackTitle = item.title + NEW_LINE + NEW_LINE + shoutcastInfo.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // A nonzero status reads as online; each statistic then goes on its own
                        // line, and the bitrate line has no trailing separator.
                        trackShoutcast = getString(shoutcastInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + NEW_LINE;
                        trackShoutcast += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners) + NEW_LINE;
                        trackShoutcast += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + NEW_LINE;
                        trackShoutcast += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + NEW_LINE;
                        trackShoutcast += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    // Streams have no artist, album or year, so these are blanked to keep values
                    // from an earlier track out of onPrepareDialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A new info dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog creates dialog 2 on first use, and onPrepareDialog fills it from
                    // the fields set above each time it is shown.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds an OK/Cancel dialog; both buttons share the click listener, which tells them apart by
     * the button constant, and cancel goes to the separate listener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Display rotation read in onCreate; -1 means it was not available.
     */
    private int lastRotation = -1;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configRetained;

    /**
     * Builds the "listening to" text. For example, title "Song", album "Best Of", year "1999" and
     * no language give "Song (Best Of, 1999)". A remote item then gets a space and its URL. With
     * no title the URL alone is used; with neither, an empty string is returned.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                result = item.title;

                String album = item.album;
                String year = item.year;
                // The item's artist field fills the language slot.
                String language = item.artist;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasLanguage = language != null && language.length() > 0;

                // The parentheses appear only when some part is present; with only a year, "Song"
                // becomes "Song (1999)".
                if (hasAlbum || hasYear || hasLanguage) {
                    result += " (";

                    if (hasAlbum) {
                        result += album;

                        if (hasYear) {
                            result += ", " + year;
                        }

                        if (hasLanguage) {
                            result += ", " + language;
                        }
                    } else if (hasYear) {
                        result += year;

                        if (hasLanguage) {
                            result += ", " + language;
                        }
                    } else if (hasLanguage) {
                        result += language;
                    }

                    result += ")";
                }

                // A remote item gets its URI after one space, e.g. "Song (1999) " followed by the
                // URI.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }

        // The text is wrapped in the listening_to string only when something was built; an empty
        // result stays empty so callers can fall back to the app name.
        if (result.length() > 0) {
            result = getString(R.string.listening_to, result);
        }

        return result;
    }

    /**
     * Shows pause only when the service is playing and holds this screen's playlist; in every
     * other case play is shown. The button views are looked up on first use.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (isPlaying && isPlayingPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml, e.g. any URL while lastBadHtml is
     * null; a null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        boolean result = false;

        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Chooses between a playlist loaded and expanded by the manager (true) and one built from
     * resource arrays (false); onStop, onRestart and the saved state depend on it.
     */
    private boolean playlistExpandable;

    // takes over the position and state of the playlist the audio service is currently playing
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                // Playlist state is initialized before the two playlists are compared.
                Playlist.ensureInitialized();

                // When the service's playlist matches ours, the new playlist keeps its own index;
                // otherwise it must be the same playlist or nothing at all is handed over.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentTrack = currentPlaylist.getCurrentIndex();

                    // The service's index is unusable when it is -1 or does not point at the item
                    // the service is playing; the item is then looked up in the new list, first as
                    // an item and then by URI.
                    if (currentTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem tempItem = audioService.getCurrentItem();

                        if (tempItem != null) {
                            currentTrack = newPlaylist.indexOf(tempItem);

                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(tempItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the new list's index as it
                    // is.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The playback state is copied only when the service already had a playlist.
                newPlaylist.playbackState = audioService.getState();
            }

            // With no playlist in the service, the new one is handed over without any index or
            // state copied.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows text in the reused toast; null or empty text shows nothing.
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
     * Checks in turn for mounted external storage, a playlist, a valid index, a non-live item and,
     * for the ringtone type only, a phone; each failure shows its own toast. The work itself is
     * done by SetRingtoneService, which receives the item, the playlist folder and the type, and
     * reports back through SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs phone service; notification and alarm sounds
                    // are allowed on devices without it.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM", item);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other value
     * throws.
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
     * Looks the time view up on first use; without that view in the layout the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as the RecyclerView's no-position value, is ignored.
        if (position >= 0) {
            playTrack(position);

            // These calls only compute analytics names; their results are not used here.
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the row position, and onContextItemSelected reads both back.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // Track info is offered only when the row has an item.
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires a phone, as setRingtone does for that type.
                if (ringtoneAllowed && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio94800_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * From API 23 (M) the app needs the system's write-settings grant; on earlier versions writing
     * is always allowed.
     */
    private boolean canWriteSettings() {
        boolean result = false;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Only a phone type of NONE counts as no phone service; a missing TelephonyManager counts as a
     * phone.
     */
    private boolean hasPhoneService() {
        boolean result = false;

        TelephonyManager telMgr =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 50, from requestWriteSettingsPermission, is handled; every result is
        // still passed to the base class.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // The retry needs both pending values, so a request that was already dropped
                    // does not resume.
                    if (pendingAction != -1 && pendingTrackIndex != -1) {
                        setRingtoneAfterPermission(pendingAction, pendingTrackIndex);
                    }
                } else {
                    pendingAction = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons and the shuffle and repeat indicators by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play
                if (audioService != null) {
                    // Our playlist is handed to the service before the play intent so that the
                    // service plays this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Without a playlist track 0 is requested; otherwise the playlist's current
                    // index is used.
                    int trackIndex = 0;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Stop
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous track
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Skip
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Change shuffle mode
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Change repeat mode
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;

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
    }

    /**
     * Handles the track context menu: the item id is the row position and the group id the action.
     * Groups 1 to 3 set sounds, 6 shows info, 4 shares, 12 and 11 download (11 also plays after
     * the download), 19 deletes the cached file, 13 cancels a download, 14 and 15 play, 16 pauses,
     * 17 stops and 18 resets the position. A position of -1 or an unknown group goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // With write-settings granted the storage check follows directly;
                        // otherwise the user is sent to the system screen first, and
                        // onActivityResult continues.
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            // Showing dialog 3 calls onPrepareDialog, which starts the fetch for
                            // trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);

                                // An item with neither title nor URI still shares a text that
                                // names the app.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppUtils.getAppName(Radio94800.this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // With the cache service bound, the download is requested
                                    // directly; otherwise a DOWNLOAD intent with autoplay off
                                    // starts the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    } else {
                                        Intent intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Each pending intent gets a fresh request code so it does not
                                    // replace an earlier pending intent that has the same intent.
                                    int requestCode = IdGenerator.next();
                                    Playlist currentPlaylist = playlist;
                                    String title = audioItem.title;

                                    // The play intent is held back as a pending intent and run
                                    // after the download. It carries the position, the playlist
                                    // id, the manager prefix, the title if any, and a pending
                                    // intent that reloads the playlist file.
                                    Intent playIntent = new Intent("com.pridetia.germanyradio.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", position);
                                    playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);

                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                                    }

                                    playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio94800_PlaylistManager.getPrefix());

                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.pridetia.germanyradio.extra.TITLE", title);
                                    }

                                    Intent loadIntent = Radio94800_PlaylistManager.createLoadIntent(this,
                                            "Radio94800_playlist.json");
                                    // The reload intent gets its own request code, separate from
                                    // the play intent's.
                                    playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);

                                    // Without a pending intent nothing is queued and a toast
                                    // reports the failure.
                                    if (pi != null) {
                                        if (audioCacheService != null) {
                                            // The argument after the URI is false, as the
                                            // AUTOPLAY=false of group 12, and the next one true;
                                            // the pending intent goes along as the play request.
                                            audioCacheService.download(audioItem.uri, false, true, pi);
                                        } else {
                                            Intent intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                            intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI",
                                                    audioItem.uri);
                                            intent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", true);
                                            intent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT",
                                                    pi);
                                            startService(intent);
                                        }

                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletes the item's cached file, directly or through a DELETE
                                // intent when the cache service is not bound.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.pridetia.germanyradio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.germanyradio.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it this does nothing.
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause (16) and stop (17) act only when the service holds this
                            // playlist and the row is its current track; auto resume is turned off
                            // before the intent is sent.
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoResume(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoResume(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean hasChanged = false;

                            // For the current track both the service position and the cached
                            // progress go back to 0. Another track only has its cached progress
                            // reset, which needs the cache service. The list is redrawn only if
                            // something changed.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoResume(false);
                                audioService.resetPosition();

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUrl(position), 0);
                                }

                                hasChanged = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUrl(position), 0);
                                    hasChanged = true;
                                }
                            }

                            if (hasChanged) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every handled group consumes the selection.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class creates the toolbar and content, so views can be looked up only after
        // this call.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio94800_activity_title);

        // The controls bar is inflated into the stub; setting the inflated id to NO_ID lets the
        // inflated layout keep its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows never change the list's own size, so the RecyclerView can skip relayout when its
        // content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(Radio94800.this);
        }

        boolean alreadyRetainedConfig = false;

        // Restores the dialog texts, flags and status text saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending fetch item means the fetch was interrupted by the recreation.
            alreadyRetainedConfig = trackInfoItem != null ? true : false;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved title is put back at once so the controls bar does not start blank.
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

        // A fresh start that did not come from the notification may autoplay track 0, once the
        // playlist and the service are both available.
        startPlayback = savedInstanceState == null && fromNotification == false;

        // If the manager is not loading or expanding, an expandable list is loaded from file and
        // offers a refresh action. A fixed list is built from the resource arrays at once.
        if (!Radio94800_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio94800_track_types,
                    R.array.Radio94800_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // With the info dialog open or a fetch pending the load asks for age 0, otherwise
                // one day.
                long maxAgeMillisecs = showingTrackInfo || alreadyRetainedConfig ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A fixed playlist is built at once from the four resource arrays, with the stored
                // shuffle mode and repeat off, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio94800/radio_playlist_464467_504518_94800";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Radio94800_track_files, R.array.Radio94800_track_titles,
                        R.array.Radio94800_track_descriptions, R.array.Radio94800_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh launch recomputes expandability; a recreated
            // screen keeps the restored flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio94800_track_types,
                        R.array.Radio94800_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion that is still running shows the refresh progress again.
            if (Radio94800_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // The rotation is stored only when a display is available, otherwise it stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its color from the toolbar theme.
        int primaryColor = -1;
        applyThemeColors(primaryColor);
    }

    /**
     * Picks the text color: an explicit color is used as given; -1 takes the toolbar theme's text
     * color, and without a theme the previous color stays. The parameter hides the toolbarColor
     * field, so that field is not changed here. The play, pause and stop icons are tinted and the
     * title and time texts recolored.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this,
                    R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarTheme));
                textColor = toolbarColor;
            }
        } else {
            textColor = toolbarColor;
        }

        // The secondary color defaults to the text color and is derived from the theme style when
        // there is one.
        secondaryColor = textColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, toolbarTheme),
                    textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(textColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);

        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Dialog 2 is the track info dialog, built around a view kept in trackInfoView; both OK and
     * cancel clear showingTrackInfo. Dialog 3 is the indeterminate progress shown while info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress cancels the running fetch and drops its item.
                        // removeDialog discards the dialog, so the next showDialog(3) builds a
                        // fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Shows share as a toolbar action or removes it. The refresh item is kept only when
     * needRefreshAction is set, and a startRefreshing call that was deferred because the item did
     * not exist yet is carried out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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
                startRefreshing();
            }
        } else {
            // With the item removed, startRefreshing falls back to its deferred flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps its callback from reaching this destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Shuffle items leave result false, so the base class also sees them; the repeat items
        // count as handled only when a playlist exists.
        int id = item.getItemId();

        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            result = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (id == R.id.refresh) {
            // The list position is saved before the refresh replaces the playlist.
            savePlaybackState();
            refreshPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            result = true;
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.share) {
            String text = "";

            // Share text comes from the service when it has a current track; its now-playing text
            // is skipped if it equals no_track, and a remote item's URI is appended after a space.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String nowPlaying = audioService.getNowPlayingText();

                if (nowPlaying != null && nowPlaying.length() > 0) {
                    if (nowPlaying.equals(getString(R.string.no_track)) == false) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null && audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += audioItem.uri;
                }
            } else {
                // Without a service track, the local current item is described, using
                // buildNowPlayingText.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
            }

            // An empty text falls back to "listening to" plus the app name.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppUtils.getAppName(Radio94800.this, accentColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);

            result = true;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Position, playback state and current index are saved each time the screen is paused.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The info dialog is filled only while showingTrackInfo is set. The title falls
                // back to track_has_no_title, and each of artist, album, year, stream statistics
                // and description is shown with its heading and divider or hidden as a whole when
                // empty.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                        if (textView != null) {
                            textView.setText(trackTitle != null && trackTitle.length() > 0 ?
                                    trackTitle : getString(R.string.track_has_no_title));
                        }

                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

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
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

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
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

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
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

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

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null) {
                                    // The scroll is posted so that it runs after the description
                                    // text has been laid out; an earlier scroll would be limited
                                    // by the old content height.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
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
                }
                break;
            case 3:
                // The item is null when the fetch already finished or was cancelled. The progress
                // dialog is then removed and a toast says the track info is unavailable.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;

                    if (!item.type.isLiveStream()) {
                        // This is an audio file
                        trackInfoItem = item;
                        // The callback is built from this activity and the item.
                        final TrackInfoCallback resultListener = new Radio94800$16(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(resultListener);
                            trackInfoTask = assetInfoTask;

                            try {
                                String fileToOpen = item.uri;
                                // Assets live under the playlist folder when it is non-empty, e.g.
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && "".equals(folder) == false) {
                                    fileToOpen = folder + "/" + fileToOpen;
                                }

                                AssetFileDescriptor assetFd = getAssets().openFd(fileToOpen);
                                assetInfoTask.execute(assetFd);
                            } catch (IOException ex) {
                                // A file that cannot be opened drops the fetch, and a fallback
                                // runnable for the item is posted instead.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            // Non-asset files are read from their URI by RemoteInfoTask.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(resultListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    } else {
                        // This is an internet stream
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            final ShoutcastInfoTask.ResultListener resultListener = new ShoutcastInfoResultListener(this, item);
                            ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(resultListener);
                            trackInfoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio94800$18(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types used in setRingtoneAfterPermission, and a grant
     * runs setRingtone for the pending row. Pending values are cleared afterwards for every code,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingAction = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist reacts: an expanded status starts a new expand and refresh,
        // a saved status reloads with a one-day maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio94800_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
        // Marks that the instance survives a configuration change; onPause clears it again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending fetch is saved so that a recreated screen loads with age 0.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is showing; otherwise the key is missing
        // and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on every start, as the preference may have changed while the screen was
        // hidden.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start; the START intent with the player type extra auto-creates the
        // service, and audioServiceConnection finishes the setup.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.pridetia.germanyradio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio service broadcasts cover state, now-playing text, position, track changes and
        // errors; all of them go to AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.germanyradio.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.germanyradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.germanyradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.germanyradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio94800.AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.germanyradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio94800.SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The manager's load, not-loaded, saved, expanded and error broadcasts go to
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pridetia.germanyradio.Radio94800.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.germanyradio.Radio94800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.germanyradio.Radio94800.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.germanyradio.Radio94800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.germanyradio.Radio94800.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio94800.PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService is not cleared in onStop, so after a restart this redraws from the
        // reference kept from before, until the new connection arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written out when the screen is hidden, unless the manager is
        // saving or expanding.
        if (playlistExpandable) {
            if (!Radio94800_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was requested but has not connected yet is also undone, so no connection
        // arrives after the screen is hidden.
        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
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

        // Views are forgotten so the next lookup after a restart finds them again.
        trackTitleView = null;
        seekBar = null;

        // The progress indicator is collapsed and any deferred start dropped; an expansion still
        // running is shown again by onCreate's isExpanding check.
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        // A swatch of -1 leaves the controls bar background unchanged; the text colors are
        // reapplied in either case.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService's result broadcasts, registered in onStart for the set and error
     * actions.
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
     * Asks the manager to expand the playlist from the resource arrays and save it afterwards. A
     * playlist built from the expander's settings is handed to the manager first, then the EXPAND
     * intent starts and the refresh progress shows. The result arrives as PLAYLIST_EXPANDED or an
     * ERROR broadcast.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.pridetia.germanyradio.Radio94800.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio94800_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio94800/radio_playlist_464467_504518_94800";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio94800_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio94800_track_files);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio94800_track_titles);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio94800_track_descriptions);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio94800_track_types);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94800_playlist.json");
        // Saving is requested as part of the expansion, so PLAYLIST_EXPANDED needs no separate
        // save.
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the list
     * position saved in onPause. It then starts the requested autoplay if the service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio94800);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // && binds tighter than ||, so autoplay runs when the service is stopped, or paused on
            // another playlist; it does not run while playing or while paused on this list.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() &&
                        isPlayingThisPlaylist == false) {
                    playTrack(autoPlayTrack);
                }

                // The autoplay request is used once whether or not it played.
                autoPlayTrack = -1;
            } else {
                if (startPlayback) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || audioService.isPaused() &&
                            isPlayingThisPlaylist == false) {
                        playTrack(0);
                    }
                } else {
                    // With nothing requested, the method returns before the flag reset.
                    return;
                }
            }

            // Reached only when the service is bound; otherwise startPlayback stays set and the
            // service connection handles it.
            startPlayback = false;
        }
    }

    private Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Private preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pridetia.germanyradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the stored shuffle mode first, then the playlist's mode, then the service's, and
     * SEQUENTIAL last. A stored name that matches no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getAudioPreferences();
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode result = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    /**
     * Applies the shuffle mode to the local playlist and to the one the service holds, stores its
     * name with a synchronous commit, and toasts the message if there is one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                preferencesEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, stores its name with a
     * synchronous commit, and toasts the message if there is one.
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
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                preferencesEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored as the list position; -1 (no such row) becomes
            // 0. refreshPlaylistView scrolls back to it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();

                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", listIndex);

                    // The playback state and current index are saved only when a playlist exists.
                    if (playlist != null) {
                        preferencesEditor.putString("playerState",
                                playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Takes the manager's results into this screen. Loaded and expanded playlists replace the
     * shared playlist field, get the default repeat and the stored shuffle mode, and are synced
     * with the service; only the loaded one is saved back here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.germanyradio.Radio94800.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service plays this list is decided against the old playlist, before
                // it is replaced; a service with no playlist counts as yes.
                boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode defaultRepeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode defaultShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio94800_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;

                    // The sync runs before the view refresh, so the list shows the service's
                    // current index.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    // The loaded list is written back, which stores the repeat and shuffle modes
                    // just applied.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // A service paused on this list restarts the time blinking.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.pridetia.germanyradio.Radio94800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist that could not be loaded is built by expansion instead.
                refreshPlaylist();
            } else if ("com.pridetia.germanyradio.Radio94800.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode defaultRepeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode defaultShuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio94800_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The progress stops whether or not an expanded playlist was available.
                stopRefreshing();
            } else if ("com.pridetia.germanyradio.Radio94800.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.pridetia.germanyradio.Radio94800.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Only an expand error stops the progress; load and save errors leave the
                    // screen as it is. An unknown status name makes valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            // nothing to do
                            break;
                        case ERROR_SAVING:
                            // nothing to do
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        String result = "Radio".toLowerCase() + "_event";
        return result;
    }

    /**
     * Set by audioServiceConnection and cleared on disconnect or in onStop; together with
     * bindRequested it decides whether to bind or unbind.
     */
    private boolean audioServiceBound = false;

    /**
     * On connect, the UI is refreshed and blinking resumes if paused. If the service holds the
     * same list, its playlist object is adopted; if it holds none or an empty one, it is given
     * ours. Finally any pending autoplay starts if the service is stopped, or paused on another
     * playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the reference inside the binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // A service playlist that is null or empty counts as none, and ours is handed
                // over.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // The service's own object is adopted so that the index and state it
                        // changes are what this screen shows.
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // As in refreshPlaylistView, autoplay starts only when the service is stopped, or
                // paused on another playlist.
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() &&
                        isPlayingThisPlaylist == false;

                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if (startPlayback) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    startPlayback = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Redraws time, title and buttons only when the service plays this playlist. The title is
     * taken from the service only while the title view is not yet looked up, which playTrack
     * forces by clearing it. The progress poll starts if the service is playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means the service has no position and shows as 0:00.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Remembers the text in statusText for the saved state and the receivers, then shows it if the
     * title view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the playlist index, gets the row's item through the adapter and, if there is one and
     * the service is bound, hands the playlist over and sends PLAY for the position. Without an
     * item or a service only the index changes.
     */
    private void playTrack(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = adapter.getItem(listIndex);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", listIndex);
                startService(intent);

                // reset track title view
                trackTitleView = null;

                if (!audioServiceBound) {
                    bindRequested = true;
                    // The same play intent is used for the binding, so the connection arrives and
                    // finishes the UI.
                    bindService(intent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    // Already bound: the UI is redrawn right away.
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * The list to write is handed over through setCurrentPlaylist before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.germanyradio.Radio94800.PlaylistManager.action.SAVE", null, this,
                Radio94800_PlaylistManager.class);
        // The manager reads the same file name that loadPlaylist and refreshPlaylist use.
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94800_playlist.json");
        Radio94800_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies audio service broadcasts to the controls, but only while the service holds this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState playerState;
                String stateString = intent.getStringExtra("com.pridetia.germanyradio.extra.STATE");
                intent.getIntExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 0);

                playerState = AudioService.PlaybackState.valueOf(stateString);

                // Each state sets the buttons and the time text: Stopped resets both, Preparing
                // shows the new title with a reset time, Playing redraws everything, and Paused
                // starts the blink.
                switch (playerState) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);

                        // The blink is stopped and the time is left visible, so a tick that hid it
                        // does not keep it hidden.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player clears the title unless it already shows no_track.
                        if (statusText != null) {
                            if (statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }
                        }

                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();

                        updatePlayButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Paused:
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn on every state change so each shows the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the time text follows the new position.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.pridetia.germanyradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.
                        getStringExtra("com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. When the service is stopped and the title does
                // not show no_track, the new text is blanked, e.g. a late title update after a
                // stop leaves the title empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (statusText.equals(getString(R.string.no_track)) == false) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.pridetia.germanyradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.
                        getStringExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE");

                // An error message replaces the title; a broadcast without one is ignored.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Expands the refresh item into its progress view, or, when the menu item does not exist yet,
     * sets startProgressWhenReady so that onCreateOptionsMenu starts it.
     */
    private void startRefreshing() {
        boolean startWhenReady = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startWhenReady = true;
        }

        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the progress view if there is one and drops any deferred start.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Reconciles the cache service's records with the files on disk and the player state, off the
     * UI thread. doInBackground reads everything through activity, so that field must be set
     * before execute. The result tells onPostExecute whether any record changed and the list needs
     * a redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio94800 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheOffline = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as current, so
                    // no row matches it.
                    final AudioItem currentAudioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int audioItemCount = activity.playlist.size();
                    result = false;

                    // Each loop checks isCancelled so that a cancel in onStop ends the scan early.
                    for (int i = 0; i < audioItemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String audioItemUrl = audioItem.uri;

                            boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);

                            if (activity.audioCacheService.isTracked(audioItemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioItemUrl);

                                // An entry marked cached is kept only if caching is enabled and
                                // its file exists; e.g. with caching off every cached entry is
                                // unmarked.
                                if (cacheItem.cached) {
                                    boolean reallyIsCached = cacheOffline &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!reallyIsCached) {
                                        activity.audioCacheService.setInCache(audioItemUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean reallyIsCached = cacheOffline &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (reallyIsCached) {
                                        activity.audioCacheService.setInCache(audioItemUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioItemUrl,
                                                CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, queued downloadable non-live items are
                                // started.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    boolean isActuallyPlaying = isPlayingThisPlaylist &&
                                            isCurrentTrack;

                                    if (isActuallyPlaying == false) {
                                        activity.audioCacheService.setStatus(audioItemUrl,
                                                CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's entry then follows the service: streaming or
                            // playing while it plays, paused while paused.
                            if (isPlayingThisPlaylist) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(audioItemUrl,
                                                    CacheItem.CacheState.STREAMING);
                                            result = true;
                                        } else {
                                            activity.audioCacheService.setStatus(audioItemUrl,
                                                    CacheItem.CacheState.PLAYING);
                                            result = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(audioItemUrl,
                                                CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the on-disk checks run; play states are left as they
                    // are.
                    final int audioItemCount = activity.playlist.size();
                    result = false;

                    for (int i = 0; i < audioItemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String audioItemUrl = audioItem.uri;

                            if (activity.audioCacheService.isTracked(audioItemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioItemUrl);

                                if (cacheItem.cached) {
                                    boolean reallyIsCached = cacheOffline &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!reallyIsCached) {
                                        activity.audioCacheService.setInCache(audioItemUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean reallyIsCached = cacheOffline &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (reallyIsCached) {
                                        activity.audioCacheService.setInCache(audioItemUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioItemUrl,
                                                CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    if (activity.audioCacheService != null) {
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean doRefresh = (Boolean) result;

            // A cancelled task never redraws, and neither does one that changed nothing.
            if (!isCancelled() && doRefresh.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
