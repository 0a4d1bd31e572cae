/*
 * Shows one radio playlist as a list with play, pause and stop controls, a track title and a time
 * display, and drives a bound playback service through command intents built from that service's
 * action names. The playlist is either built directly from resource arrays or loaded and expanded
 * by the playlist manager service, which hands results back through a static slot and local
 * broadcasts; PlaylistManagerReceiver then installs the new playlist in the list and in the
 * service. Playback state comes back through AudioServiceReceiver and a self-rescheduling position
 * updater, which update buttons, title, time and list rows only while this playlist is the
 * service's. onStart binds and registers the receivers and onStop releases them, so most service
 * work happens between the two. The per-row context menu sets ringtones after write-settings and
 * storage permission steps, shares track text, manages cached downloads and opens a track info
 * dialog.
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
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.text.format.DateUtils;

/**
 * Activity for one radio playlist. It implements the list adapter's click and track-menu
 * callbacks, so row taps arrive in onItemClick and per-row menus are built in
 * onCreateTrackContextMenu, and it handles the play, pause, stop, previous, next, shuffle and
 * repeat controls in onClick.
 */
public class Radio94793 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Background pass that reconciles each playlist track's cache entry with the files on disk and
     * with the playback service's current track, then refreshes the list if anything changed. The
     * activity field is read at the top of doInBackground, so it has to be assigned before
     * execute; onStop cancels the task held in cacheSyncTask.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity; its playlist, cacheService, audioService and trackList fields are all
         * reached through this reference.
         */
        Radio94793 activity;

        @Override
        protected final Object doInBackground( final Object... args) {
            final Playlist playlist = activity.playlist;

            // Becomes the task result: true when at least one cache entry's status or cached flag
            // was written during the walk.
            boolean modified = false;
            // Without a playlist or a connected cache service there is nothing to reconcile, and
            // the result stays false.
            if ((playlist != null) && (activity.cacheService != null)) {
                // Both settings are read once, so every track in this pass is judged against the
                // same values even if they change mid-walk.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // Get information about the stream that is playing, if any.
                if (activity.audioService != null) {
                    // True only when the playback service holds this same playlist. When it holds
                    // another one, the comparison target becomes AudioItem.empty(), and since the
                    // later checks also require isStreamActive, no track here is treated as the
                    // current stream.
                    final boolean isStreamActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem streamItem = isStreamActive?activity.audioService.getCurrentItem(): AudioItem.empty();
                    final int totalTracks = activity.playlist.size();
                    // Cancellation is polled once per track, so cancel(true) from onStop ends the
                    // walk at the next track; tracks already processed keep their updates.
                    for (int i = 0; i < totalTracks; ++i) {
                        // If the task is being cancelled, stop it now.
                        if (isCancelled()) {
                            break;
                        }

                        // Get information about this track.
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fileName = item.uri;
                            // The track's uri is the key for every cache service call below, even
                            // though it is named fileName; active marks the service's current
                            // track and only counts together with isStreamActive.
                            final boolean active = item.isSameAs(streamItem);

                            // Update the state of the cached file.
                            if (activity.cacheService.isTracked(fileName)) {
                                // Only uris the cache service tracks get the file checks;
                                // untracked tracks still reach the current-stream status update
                                // further down.
                                final CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                // For an entry already marked cached, the file check runs only
                                // when caching is enabled and the entry names a file; otherwise
                                // cacheFileExists stays false. With caching disabled, every cached
                                // entry in the playlist is therefore cleared on this pass.
                                if (cacheItem.cached) {
                                    // A custom entry whose cached file is missing
                                    // is reset.
                                    boolean cacheFileExists = false;
                                    if (cacheEnabled
                                        && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        final String cacheFilePath = activity.cacheService.getFilePath(
                                            cacheItem.fileName);
                                        final File cacheFile = new File(cacheFilePath);
                                        cacheFileExists = cacheFile.exists();
                                    }

                                    // Only a missing file changes the entry, so an intact cached
                                    // entry does not mark the pass as modified.
                                    if (!cacheFileExists) {
                                        activity.cacheService.setInCache(fileName, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry is marked as cached if its
                                    // file exists, otherwise its state is reset to NONE.
                                    boolean cacheFileExists = false;
                                    // A finished download not yet flagged as cached goes through
                                    // the same file check as above.
                                    if (cacheEnabled
                                        && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        final String cacheFilePath = activity.cacheService.getFilePath(
                                            cacheItem.fileName);
                                        final File cacheFile = new File(cacheFilePath);
                                        cacheFileExists = cacheFile.exists();
                                    }

                                    // If the file is present the entry is promoted to cached; if
                                    // not, its status falls back to NONE. Both outcomes count as a
                                    // modification, so a DOWNLOADED entry always leads to a list
                                    // refresh unless the task is cancelled.
                                    if (cacheFileExists) {
                                        activity.cacheService.setInCache(fileName, true);
                                    } else {
                                        activity.cacheService.setStatus(fileName,
                                            CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                // The state is taken from the cacheItem fetched at the start of
                                // this track.
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry starts its download here only when automatic
                                // downloading is on and the item is downloadable and not a live
                                // stream; otherwise it stays queued, and no modification is
                                // recorded either way.
                                if (autoDownload
                                    && (cacheState==CacheItem.CacheState.QUEUED)) {
                                    // Queued items are downloaded when automatic
                                    // downloading is enabled.
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                    || (cacheState==CacheItem.CacheState.STREAMING)) {
                                    // If it is not the active stream, update
                                    // the cache state to STOPPED.
                                    if (!isStreamActive || !active) {
                                        // A PLAYING or STREAMING marker on any track other than
                                        // the service's current one is stale, so it becomes
                                        // STOPPED; when another playlist is playing, every such
                                        // marker in this playlist is cleared this way.
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // Update the state of this item if it is the current stream.
                            if (isStreamActive && active) {
                                // Worked case: the service playing with isStreaming true writes
                                // STREAMING, playing with it false writes PLAYING, paused writes
                                // PAUSED; a stopped service writes nothing, so the entry keeps
                                // what the steps above left. This runs whether or not the uri was
                                // tracked.
                                boolean streamSet = false;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fileName,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fileName,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    streamSet = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    streamSet = true;
                                }

                                if (streamSet) {
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service there is no current track to compare with, so
                    // this loop repeats only the file checks above and leaves PLAYING, STREAMING
                    // and QUEUED entries alone.
                    final int totalTracks = activity.playlist.size();
                    for (int i = 0; i < totalTracks; ++i) {
                        // If the task is being cancelled, stop it now.
                        if (isCancelled()) {
                            break;
                        }
                        // Get information about this track.
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fileName = item.uri;
                            // Update the state of the cached file.
                            if (activity.cacheService.isTracked(fileName)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                if (cacheItem.cached) {
                                    // A custom entry whose cached file is missing
                                    // is reset.
                                    boolean cacheFileExists = false;
                                    if (cacheEnabled
                                        && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        final String cacheFilePath = activity.cacheService.getFilePath(
                                            cacheItem.fileName);
                                        final File cacheFile = new File(cacheFilePath);
                                        cacheFileExists = cacheFile.exists();
                                    }

                                    if (!cacheFileExists) {
                                        activity.cacheService.setInCache(fileName, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry is marked as cached if its
                                    // file exists, otherwise its state is reset to NONE.
                                    boolean cacheFileExists = false;
                                    if (cacheEnabled
                                        && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        final String cacheFilePath = activity.cacheService.getFilePath(
                                            cacheItem.fileName);
                                        final File cacheFile = new File(cacheFilePath);
                                        cacheFileExists = cacheFile.exists();
                                    }

                                    if (cacheFileExists) {
                                        activity.cacheService.setInCache(fileName, true);
                                    } else {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.cacheService;
            }

            // Boxed because the raw AsyncTask type passes results as Object.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute( final Object objResult) {
            // A null result is treated as unmodified, and a cancelled task leaves the list alone.
            final Boolean objModified = (Boolean) objResult;
            final boolean bModified = (objModified != null) ? objModified.booleanValue() : false;
            if (!isCancelled() && bModified) {
                if (activity.trackList != null) {
                    final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        // The whole list is rebound because the pass does not record which rows
                        // changed.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives playback broadcasts from the audio service. Every action is ignored while this
     * activity's playlist is not the service's playlist, so playback started from another playlist
     * never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String strAction = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            // The state extra has to be the exact name of an AudioService.PlaybackState constant;
            // Enum.valueOf throws for any other string, including null.
            if ("com.pridetia.germanyradio.broadcast.STATE_CHANGED".equals(strAction)) {
                final String strState = intent.getStringExtra("com.pridetia.germanyradio.extra.STATE");
                intent.getIntExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 0);

                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(
                    strState);
                switch (playbackState) {
                    // Preparing: the title comes from the service, the pause button is shown at
                    // once, blinking stops with the time visible, and progress and time reset to
                    // zero before any position arrives.
                    case Preparing: {
                        if (Radio94793.this.audioService != null) {
                            setTrackTitle(Radio94793.this.audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (Radio94793.this.currentTimeView != null) {
                                blinker.stop();
                                Radio94793.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Playing: updatePlaybackUi reads the position and schedules the
                    // progressUpdater loop; the blinker is stopped and the time view forced
                    // visible because a pause may have left it hidden mid-blink.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (Radio94793.this.currentTimeView != null) {
                                blinker.stop();
                                Radio94793.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }
                    // Paused: the play button returns and the blinker starts flashing the time
                    // view, which keeps its last value.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // onStop sets the progress bar field to null, so it is looked up again
                        // here before being reset.
                        if (Radio94793.this.progressBar == null) {
                            final SeekBar progressBar = (SeekBar) findViewById(
                                R.id.seekbar);
                            Radio94793.this.progressBar = progressBar;
                        }

                        if (Radio94793.this.progressBar != null) {
                            Radio94793.this.progressBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (Radio94793.this.currentTimeView != null) {
                                blinker.stop();
                                Radio94793.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // If an error message is shown, keep showing it.
                        if (Radio94793.this.statusText != null) {
                            // Worked case: statusText holding the no_track string leaves the title
                            // as is; any other text, an error message included, is replaced by an
                            // empty title. A null statusText skips both checks and leaves the
                            // title untouched.
                            if (!Radio94793.this.statusText.equals(
                                getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;
                    }
                }

                // update the list
                final RecyclerView.Adapter adapter = Radio94793.this.trackList.getAdapter();
                // Rows are redrawn so the list's play-state indicators follow the new state;
                // trackList is read without a null check and is set in onCreate.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.germanyradio.broadcast.POSITION_CHANGED".equals(strAction)) {
                // The position extra defaults to 0 when absent; the progress bar, when present,
                // takes the same value that the time text shows.
                if (Radio94793.this.progressBar != null) {
                    final int seekPosition = intent.getIntExtra(
                        "com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
                    Radio94793.this.progressBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra(
                        "com.pridetia.germanyradio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(strAction)) {
                // An empty or missing text becomes the no_track string further down.
                String strText = intent.getStringExtra("com.pridetia.germanyradio.extra.NOW_PLAYING_TEXT");

                // While the service is stopped, non-empty now-playing text is blanked unless the
                // current title is the no_track string; in every other state the text replaces the
                // title as sent.
                if (strText != null && strText.length() != 0) {
                    // If an error message is shown, don't replace it with the
                    // now playing text.
                    if (Radio94793.this.audioService != null) {
                        if (Radio94793.this.audioService.getState()==AudioService.PlaybackState.Stopped) {
                            if (Radio94793.this.statusText != null) {
                                if (!Radio94793.this.statusText.equals(
                                    getString(R.string.no_track))) {
                                    strText = "";
                                }
                            }
                        }
                    }
                } else {
                    strText = getString(R.string.no_track);
                }

                setTrackTitle(strText);
            } else if ("com.pridetia.germanyradio.broadcast.TRACK_CHANGED".equals(strAction)) {

            } else if ("com.pridetia.germanyradio.broadcast.ERROR".equals(strAction)) {
                // The message goes through setTrackTitle, so it also becomes statusText; a later
                // Stopped broadcast clears it unless it equals the no_track string.
                final String strErrorMessage = intent.getStringExtra("com.pridetia.germanyradio.extra.ERROR_MESSAGE");
                if (strErrorMessage != null) {
                    setTrackTitle(strErrorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( final Context context, final Intent intent) {
            final String strAction = intent.getAction();
            if (!"com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET".equals(strAction)) {
                "com.pridetia.germanyradio.SetRingtoneService.ERROR".equals(strAction);
            }
        }
    }

    /**
     * Handles results from the playlist manager service. The new playlist arrives through the
     * manager's static getCurrentPlaylist slot, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Loaded and expanded results take the same route: read the new playlist from the
         * manager's slot, apply the modes, hand it to the service and rebind the list.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String strAction = intent.getAction();
            if ("com.pridetia.germanyradio.Radio94793.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(strAction)) {
                // Computed before this.playlist is replaced, so it compares the service with the
                // playlist shown until now. It is also true when the service has no playlist at
                // all, in which case the new one is simply installed below.
                boolean isStreamMatch = false;
                if (Radio94793.this.audioService != null
                    && (Radio94793.this.audioService.getPlaylist() == null
                    || Radio94793.this.audioService.getPlaylist().isSamePlaylist(Radio94793.this.playlist))) {
                    isStreamMatch = true;
                }

                // Repeat is reset to OFF on every load, while the shuffle mode comes from
                // getPlaybackOrder, which prefers the value stored in preferences.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio94793.this.getPlaybackOrder();
                // A null slot means nothing was produced; the activity then keeps its previous
                // playlist and controls.
                final Playlist playlist = Radio94793_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio94793.this.playlist = playlist;
                    Radio94793.this.playlist.repeatMode = repeatMode;
                    Radio94793.this.playlist.shuffleMode = shuffleMode;

                    // replacePlaylistInService keeps the service's current track selected in the
                    // new list and copies its playback state across before the list is rebound.
                    Radio94793.this.replacePlaylistInService(Radio94793.this.playlist);

                    updateTrackList();
                    // savePlaylist writes the slot again with this same instance and asks the
                    // manager to persist it, so the saved file carries the modes just applied.
                    savePlaylist();
                    // When the service was on the old playlist, or had none, it is explicitly
                    // switched to the new instance; isStreamMatch can only be true if audioService
                    // was non-null when it was computed.
                    if (isStreamMatch){
                        Radio94793.this.audioService.setPlaylist(Radio94793.this.playlist);
                        Radio94793.this.audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // Restarts the blinker so a paused stream keeps flashing its time after the
                    // list is swapped.
                    if (Radio94793.this.audioService != null){
                        if (isPlaylistActive() && Radio94793.this.audioService.getState()
                            == AudioService.PlaybackState.Paused){
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }

                }
            } else if ("com.pridetia.germanyradio.Radio94793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(strAction)) {
                // Loading did not produce a playlist, so it is rebuilt from the resource arrays
                // through expandPlaylist, which also starts the refresh animation.
                expandPlaylist();
            } else if ("com.pridetia.germanyradio.Radio94793.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(strAction)) {
                // Same reconciliation as PLAYLIST_LOADED, except that nothing is saved here:
                // expandPlaylist already asked the manager to save after expanding.
                boolean isStreamMatch = false;
                if (Radio94793.this.audioService != null
                    && (Radio94793.this.audioService.getPlaylist() == null
                    || Radio94793.this.audioService.getPlaylist().isSamePlaylist(Radio94793.this.playlist))) {
                    isStreamMatch = true;
                }

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio94793.this.getPlaybackOrder();
                final Playlist playlist = Radio94793_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio94793.this.playlist = playlist;
                    Radio94793.this.playlist.repeatMode = repeatMode;
                    Radio94793.this.playlist.shuffleMode = shuffleMode;

                    Radio94793.this.replacePlaylistInService(Radio94793.this.playlist);

                    updateTrackList();
                    if (isStreamMatch){
                        Radio94793.this.audioService.setPlaylist(Radio94793.this.playlist);
                        Radio94793.this.audioService.playerType = 3;
                    }
                }

                // Runs whether or not a playlist arrived, ending the animation that expandPlaylist
                // began.
                stopRefreshAnimation();
            } else if ("com.pridetia.germanyradio.Radio94793.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(strAction)) {

            } else if ("com.pridetia.germanyradio.Radio94793.PlaylistManager.broadcast.ERROR".equals(strAction)) {
                // The status extra names a PlaylistStatus constant. Only an expansion error needs
                // UI work, stopping the refresh animation; load and save errors change nothing
                // here.
                final String strStatus = intent.getStringExtra("com.pridetia.germanyradio.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Shared by every instance of the activity; isParentReachable queries it.
     */
    private final static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Read in onCreateOptionsMenu: true keeps the share item, shown as an action when there is
     * room; false removes it.
     */
    private boolean showShareAction;

    /**
     * Last text passed to setTrackTitle. It is written to the saved state and restored in
     * onCreate, and the broadcast handlers compare it with the no_track string.
     */
    private String statusText;

    private static boolean initialized = true;

    /**
     * Obtained in onCreate; all three receivers are registered with it in onStart and unregistered
     * in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Context-menu capability switches. The constructor sets the three sound flags false and
     * canShare true; onCreateTrackContextMenu adds entries only for enabled ones, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean canSetRingtone;
    private boolean canSetNotificationSound;
    private boolean canSetAlarmSound;
    private boolean canShare;

    /**
     * The refresh action item exists only after onCreateOptionsMenu runs, so startRefreshAnimation
     * sets startProgressWhenReady when the item is missing and onCreateOptionsMenu starts the
     * animation once it finds the item.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshMenuItem stays null. It
     * is set for expandable playlists in onCreate and restored from saved state.
     */
    private boolean needRefresh;
    /**
     * -1 marks an accent color not yet resolved; onCreate fills it once from AppUtils, and it is
     * passed along when looking up the app name for share text.
     */
    int accentColor;
    /**
     * showingTrackInfo and the trackInfo fields below hold the content of track info dialog 2.
     * They go into the saved state so a recreated activity shows the dialog again with the same
     * text and scroll offset.
     */
    boolean showingTrackInfo;
    private boolean autoPlayFirst;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Visibility phase of the time view; flipped on every blinker tick that finds the view.
     */
    private boolean titleBlinkState;

    /**
     * Built in the constructor with a runnable that toggles the time view; started on pause and
     * stopped on play, prepare and stop. Its timing lives inside Blinker.
     */
    private Blinker blinker;
    protected LinearLayoutManager layoutManager;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoadTask cacheLoadTask;
    private Runnable progressUpdater;
    /**
     * The playlist shown in the list. It can be replaced by playlist manager broadcasts, or by the
     * service's own instance when the service already holds the same playlist.
     */
    private Playlist playlist;
    /**
     * Set when cacheConnection connects; every user checks it for null, and most fall back to
     * intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and read in onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Value compared by isNewHtml; a live-stream track whose uri equals it skips the info lookup
     * in onPrepareDialog and is shown without stream details. Saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastFailedHtml;
    /**
     * Track whose info is being fetched. A non-null value at restore marks that a fetch was under
     * way; it is cleared when the fetch completes, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task; the wait dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when the track resource arrays need expanding by the playlist manager. It chooses
     * between loading and direct building in onCreate, and gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * Ringtone choice waiting on a permission prompt: the request type (1, 2 or 3) and the track
     * index, each -1 when nothing is pending. Every refusal, cancel and permission result resets
     * both.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ServiceConnection playbackConnection;
    /**
     * Bound playback service; null until onServiceConnected and after onDestroy. Every command
     * intent takes its action name and target class from this instance.
     */
    private AudioService audioService;
    /**
     * True from a bindService call until onStop. onStart binds only when both this and
     * serviceBound are false, and onStop unbinds when either is true.
     */
    private boolean serviceBinding;
    protected RecyclerView trackList;
    /**
     * progressBar, currentTimeView and trackTitleView are looked up lazily by the helpers that use
     * them; onStop clears the title and progress bar so they are found again later.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType;
    /**
     * One toast is reused, so a new message replaces the text of the previous one.
     */
    private Toast toast;
    private int textColor;
    private int secondaryTextColor;
    private boolean serviceBound;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that built the
     * activity; showTrackInfo uses it to run dialog work on that thread.
     */
    private final Handler handler;
    /**
     * Track index requested through the "AutoPlayTrack" intent extra, -1 when none; consumed once
     * by onServiceConnected or updateTrackList.
     */
    private int autoPlayTrack;
    /**
     * Display rotation recorded in onCreate, -1 before that.
     */
    private int lastRotation;
    /**
     * Swatch color last reported to onToolbarSwatchReady, also applied as the controls'
     * background.
     */
    private int toolbarColor;

    /**
     * Sets the sentinels, then builds the service connections, the blinker and the progress
     * runnable; all of them capture this activity and read its fields when they fire.
     */
    public Radio94793() {
        super();
        this.accentColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both colors are overwritten by applyToolbarColors during onCreate when the toolbar theme
        // attribute resolves, or when a swatch text color is supplied.
        this.textColor = -536870913;
        this.secondaryTextColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.canSetRingtone = false;
        this.canSetNotificationSound = false;
        this.canSetAlarmSound = false;
        this.canShare = true;
        this.showShareAction = true;
        this.titleBlinkState = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder iBinder) {
                // The binder is this app's ServiceBinder, whose serviceReference yields the
                // service. serviceBound is set before the UI refresh so the calls that follow see
                // a live binding.
                final ServiceBinder binder = (ServiceBinder) iBinder;
                Radio94793.this.audioService = (AudioService) binder.serviceReference.get();
                Radio94793.this.serviceBound = true;
                updatePlaybackUi();
                if (Radio94793.this.audioService != null) {
                    // After a rebind, a service already paused on this playlist gets its blinking
                    // time back.
                    if (Radio94793.this.isPlaylistActive() && Radio94793.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio94793.this.blinker != null) {
                        Radio94793.this.blinker.start();
                    }
                }
                if (Radio94793.this.playlist != null && Radio94793.this.audioService != null) {
                    final Playlist servicePlaylist = Radio94793.this.audioService.getPlaylist();
                    // An empty service receives this activity's playlist, with auto-resume turned
                    // off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // If the service has no playlist, assign our playlist to it.
                        Radio94793.this.audioService.setPlaylist(Radio94793.this.playlist);
                        Radio94793.this.audioService.playerType = 3;
                        Radio94793.this.audioService.setAutoResume(false);
                    } else if (Radio94793.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio94793.this.playlist = servicePlaylist;
                        Radio94793.this.audioService.playerType = 3;
                        Radio94793.this.audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Radio94793.this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Auto-play only happens when the service is stopped, or paused on a different
                    // playlist.
                    final boolean isActivePlaylist = Radio94793.this.playlist.isSamePlaylist(Radio94793.this.audioService.getPlaylist());
                    // Worked case: reopening the screen while this playlist is paused gives
                    // isStopped false and isActivePlaylist true, so canAutoPlay is false and the
                    // paused track is not restarted; paused on a different playlist gives true.
                    final boolean canAutoPlay = Radio94793.this.audioService.isStopped() || (Radio94793.this.audioService.isPaused() && !isActivePlaylist);
                    // check if we should be playing a specific track
                    if (Radio94793.this.autoPlayTrack >= 0) {
                        // A requested track index takes priority over autoPlayFirst. Both flags
                        // are cleared whether or not playback started, so the request is used at
                        // most once per activity instance.
                        if (canAutoPlay) {
                            playTrack(Radio94793.this.autoPlayTrack);
                        }
                        Radio94793.this.autoPlayTrack = -1;
                        Radio94793.this.autoPlayFirst = false;
                        return;
                    }
                    if (Radio94793.this.autoPlayFirst) {
                        if (canAutoPlay) {
                            Radio94793.this.playTrack(0);
                        }
                        Radio94793.this.autoPlayFirst = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // Only the flag is cleared; audioService keeps the old reference until onDestroy.
                Radio94793.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder iBinder) {
                final ServiceBinder binder = (ServiceBinder) iBinder;
                // Selects and preloads the cache data files by name once the cache service is
                // reachable.
                Radio94793.this.cacheService = (AudioCacheService) binder.serviceReference.get();
                Radio94793.this.cacheBound = true;
                Radio94793.this.cacheService.selectFile("audio_cache.dat");
                Radio94793.this.cacheService.preloadFile("Radio94793_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Radio94793.this.cacheBound = false;
                Radio94793.this.cacheLoadTask = null;
            }
        };
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                // Each tick shows the time view if it was hidden and hides it if shown; when the
                // view is missing, the phase is not flipped.
                if (Radio94793.this.currentTimeView != null) {
                    if (Radio94793.this.titleBlinkState) {
                        Radio94793.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Radio94793.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Radio94793.this.titleBlinkState = !Radio94793.this.titleBlinkState;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // One update: writes the service position to the progress bar and time text, then
                // reposts itself after 1000 ms only while the service reports playing, so pausing
                // or stopping ends the loop by itself.
                if (Radio94793.this.audioService != null) {
                    if (Radio94793.this.progressBar != null) {
                        final int position = Radio94793.this.audioService.getPosition();
                        // -1 means the service has no position; the bar is given -1 and the time
                        // shows 0:00.
                        if (position != -1) {
                            Radio94793.this.progressBar.setProgress(position);
                            Radio94793.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Radio94793.this.progressBar.setProgress(position);
                            Radio94793.this.setCurrentTime("0:00");
                        }
                        if (Radio94793.this.audioService.isPlaying()) {
                            Radio94793.this.progressBar.postDelayed(this, 1000L);
                        }
                    } else {
                        final int position = Radio94793.this.audioService.getPosition();
                        if (position != -1) {
                            Radio94793.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Radio94793.this.setCurrentTime("0:00");
                        }
                        if (Radio94793.this.audioService.isPlaying()) {
                            // With no progress bar the loop posts through the time view, which
                            // setCurrentTime looked up just before.
                            Radio94793.this.currentTimeView.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text for one track. Worked case: title "Song", artist "Band", no album and year
     * "1999" give "Song (Band, 1999)"; a remote item then gets a space and its uri appended. With
     * no title the uri alone is used, and a null item, or one with neither title nor uri, gives
     * "".
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String strNowPlaying = title;
                // Parentheses appear only when at least one of artist, album or year is present,
                // and commas go only between the parts that exist.
                if (hasArtist || hasAlbum || hasYear) {
                    strNowPlaying += " (";
                    if (hasArtist) {
                        strNowPlaying += artist;
                        if (hasAlbum) {
                            strNowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            strNowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        strNowPlaying += album;
                        if (hasYear) {
                            strNowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        strNowPlaying += year;
                    }
                    strNowPlaying += ")";
                }
                // strNowPlaying always holds at least the title here, so remote items always get
                // the separating space before the uri.
                if (audioItem.isRemote()) {
                    if (strNowPlaying.length() > 0) {
                        strNowPlaying += " ";
                    }
                    strNowPlaying += audioItem.uri;
                }
                text = strNowPlaying;
            } else {
                // Without a title the text is the uri itself, with no remote check.
                final String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to format. Empty text is returned as is, so the
        // callers fall back to the app name.
        if (text.length() == 0) {
            return text;
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Lower-cases the literal, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * One preferences file holds both PLAYLIST_MODE and REPEAT_MODE for this screen.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pridetia.germanyradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolution order: the stored PLAYLIST_MODE name, then the current playlist's mode, then the
     * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = getAudioPreferences();
        final String storedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null) {
            if (Radio94793.this.playlist != null) {
                shuffleMode = Radio94793.this.playlist.shuffleMode;
            } else if (Radio94793.this.audioService != null) {
                shuffleMode = Radio94793.this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reports telephony unless the manager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager systemService = (TelephonyManager) getSystemService("phone");
        if (systemService != null) {
            if (systemService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Before API 23 there is no separate write-settings grant, so it is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True only when a service is bound, a playlist exists, and the service's playlist is the same
     * playlist by isSamePlaylist.
     */
    private boolean isPlaylistActive() {
        if (Radio94793.this.audioService != null) {
            if (Radio94793.this.playlist != null) {
                if (Radio94793.this.playlist.isSamePlaylist(Radio94793.this.audioService.getPlaylist())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * False for null and for a value equal to lastFailedHtml; every other string counts as new.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastFailedHtml);
    }

    /**
     * Worked case: isPlaying true with this playlist active hides play and shows pause; isPlaying
     * true for another playlist's playback, or false, shows play and hides pause. Buttons are
     * looked up on first use.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean isStreamActive = false;
        if (isPlaying) {
            if (isPlaylistActive()) {
                isStreamActive = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!isStreamActive) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!isStreamActive) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Does nothing unless this playlist is the service's. The title is taken from the service only
     * when trackTitleView is null, which holds before the first setTrackTitle, after playTrack and
     * after onStop. While playing, the progress loop is scheduled one second out.
     */
    private void updatePlaybackUi() {
        if (Radio94793.this.audioService != null) {
            if (isPlaylistActive()) {
                if (Radio94793.this.audioService.hasCurrentTrack()) {
                    if (Radio94793.this.trackTitleView == null) {
                        setTrackTitle(Radio94793.this.audioService.getNowPlayingText());
                    }
                    final int position = Radio94793.this.audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (Radio94793.this.audioService.isPlaying() && 
                        Radio94793.this.currentTimeView != null) {
                        Radio94793.this.currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // A service on this playlist but without a current track shows 0:00.
                    setCurrentTime("0:00");
                }
                updatePlayPauseButtons(Radio94793.this.audioService.isPlaying());
            }
        }
    }

    /**
     * Null and empty text are ignored; the toast is created lazily with empty text and then given
     * the message.
     */
    private void showToast(final String toastText) {
        if (toastText != null) {
            if (toastText.length() > 0) {
                if (Radio94793.this.toast == null) {
                    Radio94793.this.toast = Toast.makeText((Context) this, (CharSequence) "", Toast.LENGTH_SHORT);
                }
                if (Radio94793.this.toast != null) {
                    Radio94793.this.toast.setText((CharSequence) toastText);
                    Radio94793.this.toast.show();
                }
            }
        }
    }

    /**
     * Stores the choice first, because the rationale dialog and the permission result may need it
     * later. The ringtone type doubles as the permission request code, which
     * onRequestPermissionsResult maps back to a sound type.
     */
    private void requestPermissionAndSave(final int ringtoneType, final int trackIndex) {
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = trackIndex;

        final int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // Any value other than PERMISSION_GRANTED, which is 0, means the storage permission is
        // missing.
        if (permissionCheck != 0) {
            // When the system advises explaining the request, the confirm dialog asks first, and
            // only its positive button issues the request, reusing pendingRequestCode as the
            // request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            // Any refusal clears the pending choice, so a later result finds
                            // nothing to resume.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio94793.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio94793.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Radio94793.this.pendingRequestCode = -1;
                                Radio94793.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio94793.this.pendingRequestCode = -1;
                                Radio94793.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( final DialogInterface dialog) {
                        Radio94793.this.pendingRequestCode = -1;
                        Radio94793.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // Otherwise the system prompt is shown directly; the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
            }
        } else {
            // Already granted: menu choice 3 is passed as type 4 because getRingtoneTypeName
            // accepts only 1, 2 and 4; the pending choice is then cleared since it has been used.
            switch (ringtoneType) {
                case 1: {
                    this.startSetRingtoneService(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.startSetRingtoneService(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.startSetRingtoneService(trackIndex, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Sends one track to SetRingtoneService as the given sound type. Each failed precondition
     * shows a toast and returns: storage not mounted, no playlist, invalid index or missing item,
     * a live stream, or a ringtone request on a device without telephony.
     */
    private void startSetRingtoneService(final int trackIndex, final int ringtoneType) {
        final String strStorageState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(strStorageState)) {
            AudioItem item = null;
            if (Radio94793.this.playlist != null) {
                if (Radio94793.this.playlist.isValidIndex(trackIndex)) {
                    item = Radio94793.this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText((Context) this, (CharSequence) this.getString(R.string.unable_to_set_live_stream,
                            this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The telephony check applies only to type 1; notification and alarm sounds
                    // are allowed on devices without a phone.
                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText((Context) this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent ringtoneIntent = new Intent((Context) this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.AUDIO_FOLDER", Radio94793.this.playlist.folder);
                    ringtoneIntent.putExtra("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expands the refresh action view if the menu item exists; otherwise remembers to start once
     * onCreateOptionsMenu supplies it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action and cancels any deferred start, so a later menu creation will
     * not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Starts a background expansion of the playlist from the resource arrays. A descriptor
     * playlist with path, modes and owner is placed in the manager's static slot, and the intent
     * names the arrays and the file to save into afterwards; the result comes back as
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.pridetia.germanyradio.Radio94793.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio94793_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander((Context) this);
        expander.path = "Radio94793/radio_playlist_464467_504518_94793";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The owner is the activity's class name, the same value onCreate gives playlists it builds
        // directly.
        expander.ownerClassName = this.getClass().getName();
        // The slot has to be filled before startService, since the manager reads it there rather
        // than from the intent.
        Radio94793_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94793_track_files);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94793_track_titles);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94793_track_descriptions);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94793_track_types);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94793_playlist.json");
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Plays the track at position. The playlist index is moved first; the item is taken from the
     * adapter, so nothing is sent when the list has no adapter, the position has no item, or no
     * service is bound.
     */
    private void playTrack(final int position) {
        if (Radio94793.this.playlist != null) {
            Radio94793.this.playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) Radio94793.this.trackList.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null) {
            if (Radio94793.this.audioService != null) {
                // The service gets this playlist before the play intent, so TRACK_INDEX refers to
                // this list.
                Radio94793.this.audioService.setPlaylist(Radio94793.this.playlist);
                Radio94793.this.audioService.playerType = 3;
                Radio94793.this.audioService.setAutoResume(false);
                final Intent playIntent = new Intent(Radio94793.this.audioService.getPlayAction(), null, (Context) this, Radio94793.this.audioService.getClass());
                playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing the view makes updatePlaybackUi fetch the new title from the service on
                // its next run.
                Radio94793.this.trackTitleView = null;
                // If the binding dropped, the play intent is bound again and the UI refresh waits
                // for onServiceConnected; otherwise it runs now.
                if (!Radio94793.this.serviceBound) {
                    Radio94793.this.serviceBinding = true;
                    this.bindService(playIntent, Radio94793.this.playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON, passing maxSaveAge as the allowed age in
     * milliseconds: onCreate passes 0 when a track info dialog is showing or pending and one day
     * otherwise, onRestart one day. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxSaveAge) {
        final Intent intent = new Intent("com.pridetia.germanyradio.Radio94793.PlaylistManager.action.LOAD", null, this, Radio94793_PlaylistManager.class);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94793_playlist.json");
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSaveAge);
        this.startService(intent);
    }

    /**
     * The static slot is filled before startService because the manager reads the playlist to save
     * from there.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.pridetia.germanyradio.Radio94793.PlaylistManager.action.SAVE", null, (Context) this, Radio94793_PlaylistManager.class);
        intent.putExtra("com.pridetia.germanyradio.PlaylistManager.extra.FILENAME", "Radio94793_playlist.json");
        Radio94793_PlaylistManager.setCurrentPlaylist(Radio94793.this.playlist);
        this.startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's
    // current track selected when it belongs to the same playlist.
    private void replacePlaylistInService(final Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist,
        // the new one is installed directly.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist matches the activity's current one, the index search
                // is skipped and only the playback state is copied.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    // A service playing some unrelated playlist is left untouched and keeps its
                    // own list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Worked case: a service at index 4 whose item there equals its current item
                    // keeps 4; if they disagree, the new list is searched for the current item,
                    // then for its uri, so a track that moved from 4 to 5 after a reload is found
                    // at 5. An index the new list cannot hold, -1 included, leaves its index
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so the list rows and the saved state reflect whether the service is
                // playing, paused or stopped.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Clears the running task and pending item at once, then posts the dialog work to the handler.
     * Artist, album and year are set empty, so those sections stay hidden; only the title, the
     * stream details and the description are shown.
     */
    void showTrackInfo( final AudioItem item,  final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post((Runnable) new Runnable() {
                @Override
                public final void run() {
                    // The wait dialog 3 is removed rather than dismissed, so the managed dialog
                    // instance is discarded.
                    Radio94793.this.removeDialog(3);
                    String shoutcast = "";
                    if (shoutcastInfo != null) {
                        // The empty ShoutcastInfo instance, compared by identity, stands for no
                        // stream data; only real data adds the song title and the listener lines.
                        if (shoutcastInfo!=ShoutcastInfo.empty()) {
                            final String newLine = System.getProperty("line.separator");
                            // With a song title, the dialog title becomes the track title, a blank
                            // line and the song title.
                            if (shoutcastInfo.getSongTitle().length() > 0) {
                                Radio94793.this.trackInfoTitle = item.title + newLine + newLine + shoutcastInfo.getSongTitle();
                            } else {
                                Radio94793.this.trackInfoTitle = item.title;
                            }

                            // A non-zero status reads as online.
                            final String strStatus = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            shoutcast = strStatus + newLine + getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + newLine + getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + newLine + getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + newLine + getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
                        } else {
                            Radio94793.this.trackInfoTitle = item.title;
                        }
                    } else {
                        Radio94793.this.trackInfoTitle = item.title;
                    }

                    Radio94793.this.trackInfoShoutcast = shoutcast;
                    Radio94793.this.trackInfoArtist = "";
                    Radio94793.this.trackInfoAlbum = "";
                    Radio94793.this.trackInfoYear = "";
                    Radio94793.this.trackInfoDescription = item.description;
                    // The scroll offset is reset so newly fetched info opens at the top.
                    Radio94793.this.trackInfoScrollY = 0;

                    Radio94793.this.showingTrackInfo = true;
                    Radio94793.this.showDialog(2);
                    Radio94793.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Maps 1, 2 and 4 to string names; any other value throws IllegalArgumentException, so menu
     * choice 3 has to be converted to 4 before reaching here.
     */
    private String getRingtoneTypeName( final int type) {
        int resId;
        switch (type) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(resId);
    }

    /**
     * statusText is set even when no view exists yet, so the text still reaches the saved state.
     */
    private void setTrackTitle( String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime( final String time) {
        if (Radio94793.this.currentTimeView == null) {
            Radio94793.this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (Radio94793.this.currentTimeView != null) {
            Radio94793.this.currentTimeView.setText((CharSequence) time);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, then stores it under
     * PLAYLIST_MODE with a synchronous commit; the message is toasted only when non-empty.
     */
    private void setPlaybackOrder(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (Radio94793.this.playlist != null) {
            Radio94793.this.playlist.shuffleMode = shuffleMode;
        }

        Playlist serviceList = null;
        if (Radio94793.this.audioService != null) {
            serviceList = Radio94793.this.audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }

        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaybackOrder for REPEAT_MODE, except that the service receives the mode
     * through setRepeatMode rather than a field.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (Radio94793.this.audioService != null) {
            Radio94793.this.audioService.setRepeatMode(repeatMode);
        }

        if (Radio94793.this.playlist != null) {
            Radio94793.this.playlist.repeatMode = repeatMode;
        }

        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, as listIndex for
     * updateTrackList's scroll restore, plus the playlist's playback state name and current index.
     * Skipped entirely before onCreate has made the layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager == null) {
            return;
        }

        int index = 0;

        final int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition != RecyclerView.NO_POSITION) {
            index = firstVisiblePosition;
        }

        final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (Radio94793.this.playlist != null) {
                    editor.putString("playerState", Radio94793.this.playlist.playbackState.name());
                    editor.putInt("currentTrack", Radio94793.this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Binds the playlist to the list and restores the saved scroll row, then runs the same
     * one-time auto-play decision as onServiceConnected: whichever of the two first has both a
     * playlist and a service acts and clears the flags.
     */
    private void updateTrackList() {
        if (Radio94793.this.trackList == null) {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist, so the
        // RecyclerView keeps the same adapter instance.
        if (Radio94793.this.trackList.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, Radio94793.this.playlist, R.layout.audio_list_row_radio94793);
            Radio94793.this.trackList.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter2 = (PlaylistAdapter) Radio94793.this.trackList.getAdapter();
            if (adapter2 != null) {
                adapter2.setPlaylist(Radio94793.this.playlist);
            }
        }

        final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            final int index = pref.getInt("listIndex", 0);
            if (Radio94793.this.layoutManager != null) {
                Radio94793.this.layoutManager.scrollToPosition(index);
            }
        }

        if (Radio94793.this.playlist != null) {
            if (Radio94793.this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean isActivePlaylist = Radio94793.this.playlist.isSamePlaylist(Radio94793.this.audioService.getPlaylist());
                    // Same rule as onServiceConnected: start only when the service is stopped, or
                    // paused on a different playlist.
                    if (Radio94793.this.audioService.isStopped() || (Radio94793.this.audioService.isPaused() && !isActivePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else {
                    // With no auto-play request the method ends here, leaving autoPlayFirst false
                    // as it was.
                    if (!this.autoPlayFirst) return;
                    boolean isActivePlaylist = Radio94793.this.playlist.isSamePlaylist(Radio94793.this.audioService.getPlaylist());
                    if (Radio94793.this.audioService.isStopped() || (Radio94793.this.audioService.isPaused() && !isActivePlaylist)) {
                        playTrack(0);
                    }
                }
                this.autoPlayFirst = false;
            }
        }
    }

    /**
     * Both buttons report to the same click listener, which tells them apart by its which
     * argument; a back press or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener ok,
                                   final DialogInterface.OnCancelListener cancel) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, ok).setNegativeButton(android.R.string.cancel, ok).setOnCancelListener(cancel);
        builder.create().show();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the controls and list, restores saved dialog and refresh state, decides auto-play,
     * then obtains the playlist either through the playlist manager or by building it. Service
     * binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio94793_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The radio controls layout replaces the stub; if inflation yields nothing, the stub
            // is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons route to onClick; lookup is skipped when a field is already set.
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

        this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
        // Tells the RecyclerView that content changes do not change its own size.
        this.trackList.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager((Context) this);
        this.trackList.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAccentColor(this);
        }

        boolean needInfo = false;
        // Restores the info dialog contents, refresh flags and title saved by onSaveInstanceState;
        // a restored pending track info item means a fetch was in progress.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                needInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean isCreatedFromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent carries no AutoPlayTrack extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isCreatedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Worked cases: a first launch from the launcher gives true; a launch from the
        // notification, or any recreation, gives false.
        this.autoPlayFirst = (savedInstanceState == null) && !isCreatedFromNotification;

        // When the manager is neither loading nor expanding, an expandable playlist is loaded from
        // the saved file, and a fixed one is built directly from the resource arrays.
        if (!Radio94793_PlaylistManager.isLoadingOrExpanding(this)){
            // Decided from the track type and file arrays; the result selects the load path below.
            this.playlistExpandable = Playlist.isExpandable((Context) this,
                R.array.Radio94793_track_types, R.array.Radio94793_track_files);

            if (this.playlistExpandable){
                this.needRefresh = true;
                // needInfo is true when a fetch was pending at save time; then 0 is passed as the
                // maximum age instead of one day.
                final boolean expandImmediately = showingTrackInfo || needInfo;
                // Saved playlists older than one day are reloaded.
                loadPlaylist(expandImmediately?0L:DateUtils.DAY_IN_MILLIS);
            } else{
                // Fixed playlist: built synchronously from the four resource arrays with the same
                // path, modes and owner that expandPlaylist uses, then shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander((Context) this);
                expander.path = "Radio94793/radio_playlist_464467_504518_94793";

                final Playlist.PlaylistExpander expander2 = expander.addTracks((Context) this, R.array.Radio94793_track_files, R.array.Radio94793_track_titles, R.array.Radio94793_track_descriptions, R.array.Radio94793_track_types);
                expander2.source = Playlist.PlaylistSource.AUTOMATIC;
                expander2.shuffleMode = this.getPlaybackOrder();
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                expander2.ownerClassName = this.getClass().getName();
                this.playlist = expander2.build();
                this.updateTrackList();
            }
        } else{
            // While the manager is loading or expanding, this.playlist is set later by its
            // broadcasts. The flags are recomputed only on a fresh start; after recreation they
            // come from the saved state.
            if (savedInstanceState==null){
                this.playlistExpandable = Playlist.isExpandable((Context) this,
                    R.array.Radio94793_track_types, R.array.Radio94793_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // An expansion already in progress restarts the refresh animation, deferred until the
            // menu exists if needed.
            final boolean isExpanding = Radio94793_PlaylistManager.isExpanding(this);
            if (isExpanding){
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display!=null){
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Saves dialog contents, refresh flags and title for onCreate. The scroll offset is written
     * only while the info dialog is showing; otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Managed dialogs: 2 shows the collected track info and 3 is the wait dialog shown while a
     * fetch runs. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog( final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from((Context) this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder((Context) this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // Closing the dialog either way clears the flag, so a recreated activity
                        // does not show it again.
                        Radio94793.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( final DialogInterface dialog) {
                        Radio94793.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog dialog2 = new ProgressDialog((Context) this);
                dialog2.setMessage((CharSequence) this.getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( final DialogInterface dialog) {
                        // Cancelling the wait dialog stops the fetch and forgets the pending item;
                        // the dialog is removed only when a task was running.
                        if (Radio94793.this.trackInfoTask != null) {
                            Radio94793.this.trackInfoTask.cancel(true);
                            Radio94793.this.trackInfoTask = null;
                            Radio94793.this.pendingTrackInfoItem = null;
                            Radio94793.this.removeDialog(3);
                        }
                    }
                });
                dialog = dialog2;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs before each show. For 2 it fills the inflated view from the trackInfo fields; for 3 it
     * starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog( final int id,  final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (this.showingTrackInfo) {
                    if (this.trackInfoView != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        final String titleText = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                        final TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            titleTextView.setText((CharSequence) titleText);
                        }
                        final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                        final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                        final TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                        // Each section's heading, divider and text are shown together when its
                        // value is non-empty and hidden together otherwise.
                        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(this.trackInfoArtist);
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
                        final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                        final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                        final TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(this.trackInfoAlbum);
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
                        final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                        final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                        final TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(this.trackInfoYear);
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
                        final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(this.trackInfoShoutcast);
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
                        final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                        final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(this.trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(
                                    R.id.scrollview);
                                if (scroll != null) {
                                    // The scroll restore is posted so it runs after the text has
                                    // been laid out and the scroll view knows its content height.
                                    scroll.post((Runnable) new Runnable() {
                                        @Override
                                        public final void run() {
                                            scroll.scrollTo(0, Radio94793.this.trackInfoScrollY);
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
                break;
            }
            case 3: {
                final AudioItem item = this.pendingTrackInfoItem;
                // No item to look up: a later message, after the current show has finished,
                // removes the wait dialog and toasts that the track info could not be got.
                if (item == null) {
                    if (this.handler != null) {
                        this.handler.post(new Radio94793$18(this));
                    }
                } else if (item.type.isLiveStream()) {
                    // Live streams: a uri equal to lastFailedHtml skips the network request and
                    // shows the item without stream details.
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        // The task is kept in trackInfoTask so the wait dialog's cancel and
                        // onDestroy can stop it.
                        final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Radio94793$15(this, item));
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Other tracks: assets are read through a file descriptor, everything else
                    // through RemoteInfoTask with the uri.
                    this.pendingTrackInfoItem = item;
                    final TrackInfoCallback info = new Radio94793$16(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(info);
                        this.trackInfoTask = assetTask;
                        try {
                            final String filePath = item.uri;
                            final String folder = (this.playlist != null) ? this.playlist.folder : null;
                            String path;
                            // Worked case: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                            // null or empty folder opens "a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + filePath;
                            } else {
                                path = filePath;
                            }
                            final AssetFileDescriptor fd = this.getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task is never started; task and
                            // pending item are cleared and EmptyTrackInfoRunnable is posted with
                            // the item.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new EmptyTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(info);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the radio menu and adjusts share and refresh; the refresh item is captured here
     * because startRefreshAnimation needs it. The base class overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu( final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A start requested before the menu existed happens now.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Stops any info fetch and drops the service reference; the unbinding already happened in
        // onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Menu actions. Repeat items count as handled only with a playlist. Shuffle items apply the
     * mode but report unhandled, so the base class also sees them. Stop and refresh report handled
     * even when nothing was sent.
     */
    @Override
    public boolean onOptionsItemSelected( final MenuItem item) {
        boolean isItemHandled = false;
        final int id = item.getItemId();
        switch (id) {
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isItemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isItemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isItemHandled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                isItemHandled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                isItemHandled = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isItemHandled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll row is saved before expansion so updateTrackList can restore it when
                // the expanded list arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                isItemHandled = true;
                break;
            }
            case R.id.stop: {
                if (Radio94793.this.audioService != null) {
                    this.startService(new Intent(Radio94793.this.audioService.getStopAction(), null, (Context) this, Radio94793.this.audioService.getClass()));
                    isItemHandled = true;
                    break;
                }
                isItemHandled = true;
                break;
            }
            case R.id.share: {
                String strNowPlaying = "";
                // Share text: with a current track in the service, its now-playing text wrapped in
                // listening_to unless it is the no_track string, plus the uri for remote items;
                // otherwise the playlist's current item through buildNowPlayingText; if still
                // empty, listening_to with the app name.
                if (Radio94793.this.audioService != null && Radio94793.this.audioService.hasCurrentTrack()) {
                    final String strTitle = Radio94793.this.audioService.getNowPlayingText();
                    if (strTitle != null && strTitle.length() > 0
                        && !strTitle.equals(this.getString(R.string.no_track))) {
                        strNowPlaying = this.getString(R.string.listening_to, strTitle);
                    }

                    final AudioItem audioItem = Radio94793.this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (strNowPlaying.length() > 0) {
                            strNowPlaying += " ";
                        }
                        strNowPlaying += audioItem.uri;
                    }
                } else if (Radio94793.this.playlist != null &&
                    Radio94793.this.playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem = Radio94793.this.playlist.getCurrentItem();
                    strNowPlaying = this.buildNowPlayingText(audioItem);
                }
                if (strNowPlaying.length() == 0) {
                    strNowPlaying = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                }

                final Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", strNowPlaying);
                this.startActivity(sendIntent);
                isItemHandled = true;
                break;
            }
        }
        if (!isItemHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Control buttons. Play, pause and stop need a bound service. Previous and next use the
     * service when this playlist is active, and otherwise only move the playlist's own index and
     * redraw the list.
     */
    @Override
    public void onClick( final View v) {
        if (v != null) {
            final int id = v.getId();
            switch (id) {
                case R.id.play: {
                    if (Radio94793.this.audioService != null) {
                        // The service is given this playlist before the play intent, so playback
                        // starts at this playlist's current index, or 0 when there is no playlist.
                        Radio94793.this.audioService.setPlaylist(Radio94793.this.playlist);
                        Radio94793.this.audioService.playerType = 3;
                        final Intent playIntent = new Intent(Radio94793.this.audioService.getPlayAction(), null, (Context) this, Radio94793.this.audioService.getClass());
                        final int trackIndex = (Radio94793.this.playlist != null) ? Radio94793.this.playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
                        this.startService(playIntent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    break;
                }
                case R.id.pause: {
                    if (Radio94793.this.audioService != null) {
                        this.startService(new Intent(Radio94793.this.audioService.getPauseAction(), null, (Context) this, Radio94793.this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                case R.id.stop: {
                    if (Radio94793.this.audioService != null) {
                        this.startService(new Intent(Radio94793.this.audioService.getStopAction(), null, (Context) this, Radio94793.this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                case R.id.prev: {
                    if (this.isPlaylistActive()) {
                        this.startService(new Intent(Radio94793.this.audioService.getPrevAction(), null, (Context) this, Radio94793.this.audioService.getClass()));
                        break;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = Radio94793.this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                case R.id.next: {
                    if (this.isPlaylistActive()) {
                        this.startService(new Intent(Radio94793.this.audioService.getNextAction(), null, (Context) this, Radio94793.this.audioService.getClass()));
                        break;
                    }
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = Radio94793.this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggle: SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL,
                    // each with a toast.
                    final Playlist.ShuffleMode playbackOrder = this.getPlaybackOrder();
                    if (playbackOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        break;
                    }
                    this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist or no
                    // mode the cycle starts from OFF.
                    final Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and playback state are saved whenever the activity leaves the foreground.
        this.savePlaybackState();

        this.retainingConfig = false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Radio94793.activityHelper.isReachable(this, "material");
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
        return this.getString(R.string.Radio94793_activity_title);
    }

    /**
     * For expandable playlists, checks what the manager last did: after an expansion the list is
     * expanded again, after a save it is loaded with a one-day age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
            
            final PlaylistStatus status = Radio94793_PlaylistManager.readStatus(this);
            if (status==PlaylistStatus.EXPANDED){
                expandPlaylist();
            } else if (status==PlaylistStatus.SAVED){
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds to the playback service unless bound or binding, registers each receiver once, and
     * refreshes the controls. onStop undoes the binding and the registrations in the same pattern.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType((Context) this);
        if (!this.serviceBound) {
            if (!this.serviceBinding) {
                this.serviceBinding = true;
                // The binding intent uses the START action and carries the same player type value
                // that every other command here sets.
                final Intent startIntent = new Intent("com.pridetia.germanyradio.audio.action.START", null, (Context) this, AudioService.class);
                startIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
                this.bindService(startIntent, Radio94793.this.playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The null check prevents a second registration; onStop resets the field after
        // unregistering.
        if (Radio94793.this.audioReceiver == null) {
            final IntentFilter statusIntentFilter = new IntentFilter("com.pridetia.germanyradio.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.pridetia.germanyradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.pridetia.germanyradio.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.pridetia.germanyradio.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.pridetia.germanyradio.broadcast.ERROR");
            statusIntentFilter.addCategory("android.intent.category.DEFAULT");
            Radio94793.this.audioReceiver = new AudioServiceReceiver();
            if (Radio94793.this.audioReceiver != null) {
                Radio94793.this.broadcastManager.registerReceiver(Radio94793.this.audioReceiver, statusIntentFilter);
            }
        }

        if (Radio94793.this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.pridetia.germanyradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pridetia.germanyradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            Radio94793.this.ringtoneReceiver = new SetRingtoneReceiver();
            if (Radio94793.this.ringtoneReceiver != null) {
                Radio94793.this.broadcastManager.registerReceiver(Radio94793.this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (Radio94793.this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.pridetia.germanyradio.Radio94793.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pridetia.germanyradio.Radio94793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pridetia.germanyradio.Radio94793.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pridetia.germanyradio.Radio94793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pridetia.germanyradio.Radio94793.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            Radio94793.this.playlistReceiver = new PlaylistManagerReceiver();
            if (Radio94793.this.playlistReceiver != null) {
                Radio94793.this.broadcastManager.registerReceiver(Radio94793.this.playlistReceiver, playlistFilter);
            }
        }
        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, releases the binding and receivers,
     * forgets views to be looked up again, and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved before the activity leaves the screen, unless the
        // manager is saving or expanding.
        if (this.playlistExpandable) {
            if (!Radio94793_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is also called while a bind is still pending, since bindService was
        // already issued; both flags then reset so onStart binds afresh.
        if (serviceBound || serviceBinding) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (Radio94793.this.audioReceiver != null) {
            Radio94793.this.broadcastManager.unregisterReceiver(Radio94793.this.audioReceiver);
            Radio94793.this.audioReceiver = null;
        }

        if (Radio94793.this.ringtoneReceiver != null) {
            Radio94793.this.broadcastManager.unregisterReceiver(Radio94793.this.ringtoneReceiver);
            Radio94793.this.ringtoneReceiver = null;
        }

        if (Radio94793.this.playlistReceiver != null) {
            Radio94793.this.broadcastManager.unregisterReceiver(Radio94793.this.playlistReceiver);
            Radio94793.this.playlistReceiver = null;
        }

        // Dropped so the next use looks the views up again; a null title view also lets
        // updatePlaybackUi reload the title.
        Radio94793.this.trackTitleView = null;
        Radio94793.this.progressBar = null;

        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * The item id carries the track index and the group id the action; groups 1 to 4 and 6 match
     * the entries added in onCreateTrackContextMenu. A case that breaks without acting still
     * returns true at the end; only id -1 and unknown groups reach the base class.
     */
    @Override
    public boolean onContextItemSelected( final MenuItem item) {
        boolean isItemHandled = false;
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm: the write-settings grant is checked first, then
            // requestPermissionAndSave handles the storage permission; the group number travels on
            // as the pending request code.
            case 1: {
                if (this.canSetRingtone) {
                    if (this.canWriteSettings()) {
                        this.requestPermissionAndSave(1, index);
                        return true;
                    }

                    this.requestWriteSettingsPermission(1, index);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.canSetNotificationSound) {
                    if (this.canWriteSettings()) {
                        this.requestPermissionAndSave(2, index);
                        return true;
                    }

                    this.requestWriteSettingsPermission(2, index);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.canSetAlarmSound) {
                    if (this.canWriteSettings()) {
                        this.requestPermissionAndSave(3, index);
                        return true;
                    }

                    this.requestWriteSettingsPermission(3, index);
                    return true;
                }
                break;
            }
            case 4: {
                // Builds the share text for the chosen row with buildNowPlayingText, falling back
                // to listening_to with the app name; a missing item or playlist toasts instead.
                if (this.canShare) {
                    Intent intent = null;

                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String strNowPlaying = this.buildNowPlayingText(audioItem);
                            if (strNowPlaying.length() == 0) {
                                strNowPlaying = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", strNowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Pause applies only when the row is the service's current track on this playlist.
            case 16: {
                if (Radio94793.this.audioService != null) {
                    if (Radio94793.this.playlist != null) {
                        if (Radio94793.this.playlist.isSamePlaylist(Radio94793.this.audioService.getPlaylist()) && Radio94793.this.playlist.isCurrentIndex(index)) {
                            Radio94793.this.audioService.playerType = 3;
                            Radio94793.this.audioService.setAutoResume(false);
                            this.startService(new Intent(Radio94793.this.audioService.getPauseAction(), null, (Context) this, Radio94793.this.audioService.getClass()));
                            return true;
                        }
                    }
                }
                break;
            }
            case 17: {
                if (Radio94793.this.audioService != null) {
                    if (Radio94793.this.playlist != null) {
                        if (Radio94793.this.playlist.isSamePlaylist(Radio94793.this.audioService.getPlaylist()) && Radio94793.this.playlist.isCurrentIndex(index)) {
                            Radio94793.this.audioService.playerType = 3;
                            Radio94793.this.audioService.setAutoResume(false);
                            this.startService(new Intent(Radio94793.this.audioService.getStopAction(), null, (Context) this, Radio94793.this.audioService.getClass()));
                            return true;
                        }
                    }
                }
                break;
            }
            // Both groups play the row.
            case 14:
            case 15: {
                this.playTrack(index);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Resets the row's progress: for the service's current track also the playback
            // position, and the cache's stored progress for the url when a cache service exists.
            // The list is redrawn only when something was reset.
            case 18: {
                if (Radio94793.this.audioService != null) {
                    if (Radio94793.this.playlist != null) {
                        if (Radio94793.this.playlist.isSamePlaylist(Radio94793.this.audioService.getPlaylist()) && Radio94793.this.playlist.isCurrentIndex(index)) {
                            Radio94793.this.audioService.playerType = 3;
                            Radio94793.this.audioService.setAutoResume(false);
                            Radio94793.this.audioService.resetPosition();
                            if (Radio94793.this.cacheService != null) {
                                Radio94793.this.cacheService.setProgress(Radio94793.this.playlist.getUrl(index), 0);
                            }
                            isItemHandled = true;
                        } else{
                            if (Radio94793.this.cacheService != null) {
                                Radio94793.this.cacheService.setProgress(Radio94793.this.playlist.getUrl(index), 0);
                                isItemHandled = true;
                            }
                        }
                        if (isItemHandled) {
                            final RecyclerView.Adapter adapter = Radio94793.this.trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Download then play: a play intent for this row is wrapped in a PendingIntent and
            // handed over with the download, together with a PendingIntent that reloads the saved
            // playlist. Two IdGenerator values give the two PendingIntents different request
            // codes, so neither replaces the other. Without a connected cache service the request
            // goes as an intent to AudioCacheService.
            case 11: {
                if (Radio94793.this.playlist != null) {
                    final AudioItem audioItem = Radio94793.this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                final int requestId = IdGenerator.next();
                                final Playlist playlist = Radio94793.this.playlist;
                                final String title = audioItem.title;

                                final Intent playIntent = new Intent("com.pridetia.germanyradio.audio.action.PLAY", null, (Context) this, AudioService.class);
                                playIntent.putExtra("com.pridetia.germanyradio.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_MANAGER_PREFIX", Radio94793_PlaylistManager.getActionPrefix());
                                if (title != null) {
                                    if (!title.isEmpty()) {
                                        playIntent.putExtra("com.pridetia.germanyradio.extra.TITLE", title);
                                    }
                                }

                                final Intent playlistIntent = Radio94793_PlaylistManager.createLoadIntent((Context) this, "Radio94793_playlist.json");
                                playIntent.putExtra("com.pridetia.germanyradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService((Context) this, IdGenerator.next(), playlistIntent, 0));
                                final PendingIntent pendingIntent = PendingIntent.getService((Context) this, requestId, playIntent, 0);
                                if (pendingIntent != null) {
                                    if (Radio94793.this.cacheService != null) {
                                        Radio94793.this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        final Intent cacheIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                        this.startService(cacheIntent);
                                    }
                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                    return true;
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }
                break;
            }
            // Cancel needs a connected cache service; otherwise the case does nothing.
            case 13: {
                if (Radio94793.this.playlist != null && Radio94793.this.cacheService != null) {
                    final AudioItem audioItem = Radio94793.this.playlist.getItem(index);
                    if (audioItem != null) {
                        Radio94793.this.cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                    break;
                }
                break;
            }
            // Delete goes directly through the cache service when connected, otherwise as an
            // intent to AudioCacheService.
            case 19: {
                if (Radio94793.this.playlist != null) {
                    final AudioItem audioItem = Radio94793.this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (Radio94793.this.cacheService != null) {
                            Radio94793.this.cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                    break;
                }
                break;
            }
            // Download without playing; live streams and non-downloadable items are skipped.
            case 12: {
                if (Radio94793.this.playlist != null) {
                    final AudioItem audioItem = Radio94793.this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (Radio94793.this.cacheService != null) {
                                    Radio94793.this.cacheService.downloadFile(audioItem.uri);
                                    return true;
                                }
                                final Intent cacheIntent = new Intent("com.pridetia.germanyradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pridetia.germanyradio.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.pridetia.germanyradio.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                                return true;
                            }
                        }
                    }
                    break;
                }
                break;
            }
            // Stores the row as the pending item and shows the wait dialog, whose prepare step
            // starts the fetch.
            case 6: {
                if (Radio94793.this.playlist != null) {
                    final AudioItem audioItem = Radio94793.this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingTrackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                    return true;
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Negative indexes are ignored; any other tap plays the row.
     */
    @Override
    public void onItemClick( final int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu; each entry's item id is the row index, and its group id selects the
     * action in onContextItemSelected. Nothing is added for an invalid index, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        if (Radio94793.this.playlist != null) {
            if (Radio94793.this.playlist.isValidIndex(index)) {

                final AudioItem item = Radio94793.this.playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle((CharSequence) item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (Radio94793.this.canSetRingtone) {
                    if (this.hasTelephony()) {
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (Radio94793.this.canSetNotificationSound) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (Radio94793.this.canSetAlarmSound) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (Radio94793.this.canShare) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 come from requestPermissionAndSave; a grant starts the service with
     * sound type 1, 2 or 4 for the pending index, while a denial does nothing. The pending choice
     * is cleared after any result.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * 50 is the request code used when opening the write-settings screen. If the grant is now
     * present and a choice is pending, the flow continues to the storage permission step;
     * otherwise the pending choice is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1) {
                    if (pendingTrackIndex != -1) {
                        requestPermissionAndSave(pendingRequestCode, pendingTrackIndex);
                    }
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Remembers the choice and asks for confirmation; accepting opens the system write-settings
     * screen for this package with request code 50, handled in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pridetia.germanyradio"));
                        Radio94793.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Radio94793.this.pendingRequestCode = -1;
                        Radio94793.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio94793.this.pendingRequestCode = -1;
                        Radio94793.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel( final DialogInterface dialog) {
                Radio94793.this.pendingRequestCode = -1;
                Radio94793.this.pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int primaryTextColor) {
        // -1 means no swatch; the controls keep their background and only the text color is
        // applied.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(primaryTextColor);
    }

    /**
     * -1 asks for the text color of the toolbar theme; when that theme attribute does not resolve,
     * textColor keeps its current value. The secondary color is derived from the same theme, but
     * only textColor is applied to the play, pause and stop icons and to the title and time text.
     */
    private void applyToolbarColors( int primaryTextColor) {
        if (primaryTextColor == -1) {
            int baseThemeResId = ThemeUtils.resolveAttribute((Context) this, R.attr.toolbar_theme);
            if (baseThemeResId != 0) {
                primaryTextColor = ThemeUtils.getTextColor(ThemeUtils.getStyle((Context) this, baseThemeResId));
                this.textColor = primaryTextColor;
            }
        } else {
            this.textColor = primaryTextColor;
        }
        this.secondaryTextColor = this.textColor;

        int baseThemeResId = ThemeUtils.resolveAttribute((Context) this, R.attr.toolbar_theme);
        if (baseThemeResId != 0) {
            this.secondaryTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle((Context) this, baseThemeResId), this.textColor);
        }

        ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        ImageView stopIcon = (ImageView) this.findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
